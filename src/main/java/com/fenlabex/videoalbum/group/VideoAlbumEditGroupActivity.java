/*
 * Edits one video-album group's name and members, then saves or deletes it when the screen closes.
 * onCreate takes the group from the launching intent and keeps a clone of it so later changes can
 * be detected, and onDataListChanged rebuilds the rows from mGroupInfo after each edit, whether
 * from the rename dialog or the add-friend result. Tapping a row marks a member in the adapter's
 * select set, and the title shows how many members remain once the marked ones are removed.
 * finish() runs done(), which drops the marked members and writes the group, unless discard() has
 * already deleted it and cleared mNeedDone. Results go back to the caller through setResult with
 * the GroupInfo extra, plus IsDelete when the group was deleted.
 */
package com.fenlabex.videoalbum.group;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.internal.view.SupportMenuItem;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlabex.ui.dialog.BaseDialogFragment;
import com.fenlabex.ui.dialog.DigiDialogFragment;
import com.fenlabex.ui.dialog.DigiDialogListener;
import com.fenlabex.ui.dialog.EditTextDialogFragment;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class VideoAlbumEditGroupActivity extends DigiBaseActivity implements VideoAlbumGroupFriendListAdapter.OnItemClickListener {
    private ListView mUserList;
    private VideoAlbumGroupFriendListAdapter mListAdapter;

    private SupportMenuItem mDoneItem;
    private static int DONE_ITEM_ID = 1;
    private ImageView mDoneView;

    /**
     * Request codes travel as ordinals, so AddFriend is sent as 1.
     */
    public static enum RequestCode {
        None,
        AddFriend,
    }

    /**
     * Success.ordinal() is 1 and None is 0; 0 is also the resultCode a caller gets when no result
     * was set, so None and a plain back-out look the same.
     */
    public static enum ResultCode {
        None,
        Success,
    }

    public static enum IntentParam {
        GroupInfo,
        IsDelete,
    }

    private VideoAlbumGroupMetaData mGroupInfo;
    /**
     * Snapshot taken in onCreate; done() compares against it to decide whether a stored group
     * needs writing again.
     */
    private VideoAlbumGroupMetaData mOldGroupInfo;

    private TextView mNameTextView;
    private Button mShareView;

    /**
     * Cleared by discard() so that finish() skips done() and does not write the deleted group
     * back.
     */
    private boolean mNeedDone = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The caller must supply the GroupInfo extra; without it mGroupInfo is null and the clone
        // call below throws.
        mGroupInfo = getIntent().getParcelableExtra(IntentParam.GroupInfo.name());
        mOldGroupInfo = mGroupInfo.clone();

        mNameTextView = (TextView)findViewById(R.id.text);
        final View btn_selected_linear=findViewById(R.id.btn_selected_linear);

        btn_selected_linear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog starts from the name currently displayed, which onDataListChanged
                // keeps equal to mGroupInfo's name.
                RenameDialog dialog = new RenameDialog(mNameTextView.getText().toString());
                dialog.show(getSupportFragmentManager(), null);
            }
        });

        findViewById(R.id.delete).setVisibility(View.GONE);

        mUserList = (ListView)findViewById(R.id.list);
        mListAdapter = new VideoAlbumGroupFriendListAdapter();
        mListAdapter.setOnItemLongClickListener(this);
        mUserList.setAdapter(mListAdapter);

        onDataListChanged();
    }

    @Override
    public void applySelfActionBar() {
        super.applySelfActionBar();
        updateTitle();
    }

    public void updateTitle() {
        if (mGroupInfo != null && mListAdapter != null) {
            // Marked members count as already gone: a group of 5 with 2 selected shows "Name(3)".
            // The guard covers calls made before onCreate has set both fields.
            int num = mGroupInfo.getUserInfoList().size() - mListAdapter.getSelectSet().size();
            getSupportActionBar().setTitle(mGroupInfo.getName() + "(" + num + ")");
        }
    }

    /**
     * The public no-argument constructor lets the fragment manager recreate the dialog; the name
     * is kept in the arguments bundle rather than a field so it survives that recreation.
     */
    public static class RenameDialog extends EditTextDialogFragment {
        private static final String ARG_NAME = "name";
        private VideoAlbumEditGroupActivity mOwner;
        private String mName;

        public RenameDialog() {
        }

        private RenameDialog(String name) {
            Bundle args = new Bundle();
            args.putString(ARG_NAME, name);
            setArguments(args);
        }

        @Override
        public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
            super.build(builder);
            // The owner is looked up from the hosting activity at build time rather than passed to
            // the constructor, so a recreated dialog still reaches the live activity.
            mOwner = (VideoAlbumEditGroupActivity) getActivity();
            mName = getArguments().getString(ARG_NAME);

            getEditText().setText(mName);

            builder.setPositiveButton(R.string.common_ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Blank or whitespace-only input leaves the name unchanged, but the dialog
                    // still closes.
                    String txt = getEditText().getText().toString().trim();
                    if (txt.length() > 0) {
                        mOwner.mGroupInfo.setName(txt);
                        mOwner.onDataListChanged();
                    }
                    dismiss();
                }
            });
            builder.setNegativeButton(R.string.common_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            return builder;
        }
    }

    /**
     * Deletes the group from the database and reports it back with IsDelete set to true. It does
     * not finish the activity itself, so callers follow it with finish() or are already inside
     * finish(), as done() is.
     */
    public void discard() {
        mNeedDone = false;

        VideoAlbumGroupDatabaseHelper helper = new VideoAlbumGroupDatabaseHelper(this.getBaseContext());
        helper.delete(mGroupInfo);

        Intent intent = new Intent();
        intent.putExtra(IntentParam.GroupInfo.name(), mGroupInfo);
        intent.putExtra(IntentParam.IsDelete.name(), true);
        setResult(ResultCode.Success.ordinal(), intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_group_menu, menu);

        updateTitle();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;

        // Discard asks for confirmation first; only the positive button deletes the group and
        // closes the screen.
        switch (item.getItemId()) {
            case R.id.item_discard:
                DigiDialogFragment.createBuilder(getBaseContext(), getSupportFragmentManager())
                        .setPositiveButtonText(R.string.app_confirm)
                        .setNegativeButtonText(R.string.common_cancel)
                        .setDialogListener(new DigiDialogListener() {
                            @Override
                            public void onPositiveButtonClicked(int requestCode) {
                                discard();
                                finish();
                            }

                            @Override
                            public void onNegativeButtonClicked(int requestCode) {
                            }
                        })
                        .setMessage(R.string.feed_comfirm_delete_group)
                        .show();
                break;
            case R.id.item_add:
                Intent intent = new Intent(this.getBaseContext(), VideoAlbumGroupAddFriendActivity.class);
                // The current member ids go out in the UserIdList extra; the list returned under
                // the same key replaces the members in onActivityResult.
                intent.putExtra(VideoAlbumGroupAddFriendActivity.IntentParam.UserIdList.name(), mGroupInfo.getUserIdList());
                startActivityForResult(intent, RequestCode.AddFriend.ordinal());
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    @Override
    public boolean onLongClick(View view, int pos, VideoAlbumGroupFriendListAdapter.ItemType info) {
        return false;
    }

    @Override
    public void onClick(View view, int pos, VideoAlbumGroupFriendListAdapter.ItemType info) {
        // Selection lives in the adapter; the title is refreshed so that its count follows each
        // tap.
        mListAdapter.selectItem(info);
        updateDoneItem();
        updateTitle();
    }

    /**
     * Runs from finish(). Each member is tested against the selection through one reused Friend
     * item whose user info is swapped in, so selectSet.contains uses the adapter item's equality.
     * Example: with members A, B and C and only B selected, A and C remain; with all three
     * selected the list becomes empty and the group is deleted instead of saved.
     */
    private void done() {
        Set<VideoAlbumGroupFriendListAdapter.ItemType> selectSet = mListAdapter.getSelectSet();
        if (!selectSet.isEmpty()) {
            VideoAlbumGroupFriendListAdapter.ItemType tempItem = new VideoAlbumGroupFriendListAdapter.ItemType();
            tempItem.setType(VideoAlbumGroupFriendListAdapter.ItemType.Type.Friend);
            VideoAlbumGroupMetaData.UserInfoList newUserInfoList = new VideoAlbumGroupMetaData.UserInfoList();
            VideoAlbumGroupMetaData.UserInfoList userInfoList = mGroupInfo.getUserInfoList();
            for (VideoAlbumGroupMetaData.UserInfo userInfo : userInfoList) {
                tempItem.setUserInfo(userInfo);

                if (!selectSet.contains(tempItem)) {
                    newUserInfoList.add(userInfo);
                }
            }

            mGroupInfo.setUserInfoList(newUserInfoList);
        }

        if (mGroupInfo.getUserInfoList().isEmpty()) {
            discard();
        } else if (mGroupInfo.getId() == 0 || !mGroupInfo.equals(mOldGroupInfo)) {
            VideoAlbumGroupDatabaseHelper helper = new VideoAlbumGroupDatabaseHelper(this.getBaseContext());
            long id = helper.insert(mGroupInfo);
            if (mGroupInfo.getId() == 0) {
                mGroupInfo.setId(id);
            }

            Intent intent = new Intent();
            intent.putExtra(IntentParam.GroupInfo.name(), mGroupInfo);
            setResult(ResultCode.Success.ordinal(), intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RequestCode.AddFriend.ordinal() && resultCode == VideoAlbumGroupAddFriendActivity.ResultCode.Success.ordinal()) {
            // The returned ids replace the whole member list, and each new UserInfo carries only
            // its id.
            ArrayList<Integer> userIdList = data.getIntegerArrayListExtra(VideoAlbumGroupAddFriendActivity.IntentParam.UserIdList.name());
            VideoAlbumGroupMetaData.UserInfoList userInfoList = new VideoAlbumGroupMetaData.UserInfoList();
            for (int userId : userIdList) {
                VideoAlbumGroupMetaData.UserInfo userInfo = new VideoAlbumGroupMetaData.UserInfo();
                userInfo.setId(userId);
                userInfoList.add(userInfo);
            }
            mGroupInfo.setUserInfoList(userInfoList);
            onDataListChanged();
            updateTitle();
        }
    }

    public void updateDoneItem() {
        if (mDoneItem == null) return;
    }

    @Override
    protected int getContentViewLayout() {
        return R.layout.video_album_edit_group;
    }

    /**
     * Rebuilds every row from mGroupInfo and hands the rows to the adapter's setDataList.
     */
    public void onDataListChanged() {
        mNameTextView.setText(mGroupInfo.getName());

        VideoAlbumGroupMetaData.UserInfoList userInfoList = mGroupInfo.getUserInfoList();
        List<VideoAlbumGroupFriendListAdapter.ItemType> itemList = new ArrayList<VideoAlbumGroupFriendListAdapter.ItemType>();
        for (VideoAlbumGroupMetaData.UserInfo userInfo : userInfoList) {
            VideoAlbumGroupFriendListAdapter.ItemType item = new VideoAlbumGroupFriendListAdapter.ItemType();
            item.setType(VideoAlbumGroupFriendListAdapter.ItemType.Type.Friend);
            item.setUserInfo(userInfo);
            itemList.add(item);
        }

        mListAdapter.setDataList(itemList);
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public void finish() {
        // done() must call setResult before super.finish() so that its result reaches the caller.
        if (mNeedDone) {
            done();
        }

        super.finish();
    }
}
