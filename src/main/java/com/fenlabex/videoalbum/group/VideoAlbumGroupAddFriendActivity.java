/*
 * Lets the user pick friends for a video album group and returns their ids to the caller. Rows are
 * built in onDataListChanged from the friend manager's data whenever a friend-info broadcast
 * arrives. They are sorted by catalog key and given one letter header per run, and ids passed in
 * the launching intent are preselected in onCreate. Row clicks reach onClick through the adapter,
 * which changes the selection and refreshes the done action. The done action is shown only while
 * something is selected; it packs the selected ids into the result intent under the same key used
 * for input, then finishes.
 */
package com.fenlabex.videoalbum.group;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.internal.view.SupportMenuItem;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenlabex.baseinfo.FriendInfoManager;
import com.fenlabex.receiver.UIBroadcastCenterReceiver;
import com.fenlabex.ui.dialog.BaseDialogFragment;
import com.fenlabex.ui.dialog.EditTextDialogFragment;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.Utils;
import com.fenlabex.videoalbum.VideoAlbumGroupAddFriendListAdapter;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Acts as the adapter's row listener; only the short-click callback changes anything.
 */
public class VideoAlbumGroupAddFriendActivity extends DigiBaseActivity implements VideoAlbumGroupAddFriendListAdapter.OnItemClickListener {

    /**
     * Using Menu.FIRST as the id lets onOptionsItemSelected tell the done item apart from items
     * the base activity handles.
     */
    private static final int DONE_ITEM_ID = Menu.FIRST;
    private ListView mListView;
    private VideoAlbumGroupAddFriendListAdapter mListAdapter;
    private SupportMenuItem mDoneItem;
    private ImageView mDoneView;

    /**
     * Ordinals are used as result codes, so Success is 1, which Android also defines as
     * RESULT_FIRST_USER; callers must compare against ResultCode.Success.ordinal() rather than
     * RESULT_OK (-1).
     */
    public enum ResultCode {
        None,
        Success,
    }

    /**
     * Names serve as intent extra keys: UserIdList carries an ArrayList<Integer> of user ids both
     * into onCreate and back out of done().
     */
    public enum IntentParam {
        UserIdList,
    }

    /**
     * Ordinals serve as request codes, so EditGroup is 1; onActivityResult reacts only to that
     * code.
     */
    public enum RequestCode {
        None,
        EditGroup,
    }

    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);

        mListView = (ListView) findViewById(R.id.list);
        mListAdapter = new VideoAlbumGroupAddFriendListAdapter();
        mListView.setAdapter(mListAdapter);

        Intent intent = getIntent();
        // Each preselected id becomes a Friend item carrying only a user id, with no name or icon,
        // marking the selection before any rows exist.
        ArrayList<Integer> userIds = intent.getIntegerArrayListExtra(IntentParam.UserIdList.name());
        if (userIds != null) {
            for (Integer userId : userIds) {
                VideoAlbumGroupAddFriendListAdapter.ItemType item = new VideoAlbumGroupAddFriendListAdapter.ItemType();
                item.setType(VideoAlbumGroupAddFriendListAdapter.ItemType.Type.Friend);
                item.setUserId(userId);
                mListAdapter.selectItem(item);
            }

        }

        // Despite the setter's name, the listener registered here receives both the click and
        // long-click callbacks (see onClick and onLongClick below).
        mListAdapter.setOnItemLongClickListener(this);

        // The list stays empty until a friend-info broadcast triggers onDataListChanged; nothing
        // here fills it directly.
        addUpdateViewReceiver(new FriendsInfoReceiver());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu paramMenu) {
        // The item shows a custom action view, so taps land on mDoneView's click listener; that
        // path and onOptionsItemSelected both call done().
        mDoneItem = (SupportMenuItem) paramMenu.add(0, DONE_ITEM_ID, 0, null);
        mDoneItem.setShowAsAction(SupportMenuItem.SHOW_AS_ACTION_ALWAYS);
        mDoneItem.setActionView(R.layout.share_action_item_layout);
        mDoneView = (ImageView) mDoneItem.getActionView().findViewById(R.id.share);
        mDoneView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                done();
            }
        });

        // Sets the initial state from the current selection; before this menu exists
        // updateDoneItem does nothing because mDoneItem is null.
        updateDoneItem();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        if (item.getItemId() == DONE_ITEM_ID) {
            done();
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    /**
     * Does nothing with an empty selection. Only the first selected item's type is checked before
     * every item is treated as a friend. Ids are copied into UserInfo objects and then back into a
     * plain list, in the selection set's iteration order.
     */
    private void done() {
        Set<VideoAlbumGroupAddFriendListAdapter.ItemType> selectedSet = mListAdapter.getSelectSet();
        if (selectedSet == null || selectedSet.isEmpty()) {
            return;
        }

        VideoAlbumGroupAddFriendListAdapter.ItemType item = selectedSet.iterator().next();
        VideoAlbumGroupAddFriendListAdapter.ItemType.Type itemType = item.getType();
        if (itemType == VideoAlbumGroupAddFriendListAdapter.ItemType.Type.Friend) {
            VideoAlbumGroupMetaData.UserInfoList userInfoList = new VideoAlbumGroupMetaData.UserInfoList();
            for (Iterator<VideoAlbumGroupAddFriendListAdapter.ItemType> i = selectedSet.iterator(); i.hasNext();) {
                VideoAlbumGroupAddFriendListAdapter.ItemType itemInfo = i.next();
                VideoAlbumGroupMetaData.UserInfo userInfo = new VideoAlbumGroupMetaData.UserInfo();
                userInfo.setId(itemInfo.getUserId());

                userInfoList.add(userInfo);
            }
            List<Integer> userIds = new ArrayList<Integer>();
            for (Iterator<VideoAlbumGroupMetaData.UserInfo> i = userInfoList.iterator(); i.hasNext();) {
                VideoAlbumGroupMetaData.UserInfo userInfo = i.next();
                int userId = userInfo.getId();
                userIds.add(userId);
            }
            Intent data = new Intent();
            // The cast holds because userIds was created as an ArrayList just above.
            data.putIntegerArrayListExtra(IntentParam.UserIdList.name(), (ArrayList<Integer>) userIds);

            // Returns ResultCode.Success.ordinal(), i.e. 1, not RESULT_OK.
            setResult(ResultCode.Success.ordinal(), data);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes a successful edit-group result unchanged to this activity's own caller and closes
        // this screen too; other results are ignored.
        if (requestCode == RequestCode.EditGroup.ordinal()) {
            if (resultCode == VideoAlbumEditGroupActivity.ResultCode.Success.ordinal()) {
                setResult(ResultCode.Success.ordinal(), data);
                finish();
            }
        }
    }

    /**
     * Called after every selection change and from onCreateOptionsMenu; the null check covers
     * clicks that arrive before the menu is created. With an empty selection the done view is
     * hidden, disabled and its image cleared.
     */
    public void updateDoneItem() {
        if (mDoneItem != null) {
            boolean enable = !mListAdapter.getSelectSet().isEmpty();
            mDoneView.setVisibility(enable ? View.VISIBLE : View.GONE);
            mDoneView.setEnabled(enable);
            if (!enable) {
                mDoneView.setImageDrawable(null);
            } else {
                mDoneView.setImageResource(R.drawable.ic_action_accept);
            }
        }
    }

    @Override
    protected int getContentViewLayout() {
        return R.layout.video_album_choose_friend;
    }

    /**
     * Registered in onCreate; every FriendInfo broadcast rebuilds the whole list, whatever values
     * it carries.
     */
    class FriendsInfoReceiver extends UIBroadcastCenterReceiver {

        @Override
        public BroadcastId getActionName() {
            return BroadcastId.FriendInfo;
        }

        @Override
        public void onReceive(BroadcastId broadcastId, Object... values) {
            onDataListChanged();
        }
    }

    /**
     * Rebuilds the rows from FriendInfoManager's current data and sorts them. It then turns the
     * catalog text into one-character section headers that show only on the first row of each
     * letter, and hands the list to the adapter.
     */
    public void onDataListChanged() {
        List<VideoAlbumGroupAddFriendListAdapter.ItemType> newList = new LinkedList<VideoAlbumGroupAddFriendListAdapter.ItemType>();
        FriendInfoManager.DataList friendDataList = FriendInfoManager.getSingleton().getDataList();
        for (Iterator<FriendInfoManager.ItemType> iterator = friendDataList.iterator(); iterator.hasNext();) {
            FriendInfoManager.ItemType friendInfo = iterator.next();
            String iconUrl = friendInfo.getUser().getLargeHeadUrl();
            String name = friendInfo.getUser().getDisplayName();
            VideoAlbumGroupAddFriendListAdapter.ItemType listItem = new VideoAlbumGroupAddFriendListAdapter.ItemType();
            listItem.setType(VideoAlbumGroupAddFriendListAdapter.ItemType.Type.Friend);
            listItem.setText(name);
            // The catalog text starts as the full sort key from Utils.getSortKey2 and is cut to
            // its first character only after sorting, so the sort still compares whole keys.
            listItem.setCatalogText(Utils.getSortKey2(name));
            listItem.setIconUrl(iconUrl);
            listItem.setUserId(friendInfo.getUser().getId());
            newList.add(listItem);
        }
        // For items of the same type, when both keys are non-empty, a key starting with '#' sorts
        // after one that does not, e.g. '#abc' after 'bob'. Otherwise the keys are compared as
        // strings, falling back to the display text when both keys are empty. Items of different
        // types are ordered by enum ordinal.
        Collections.sort(newList, new Comparator<VideoAlbumGroupAddFriendListAdapter.ItemType>() {
            @Override
            public int compare(VideoAlbumGroupAddFriendListAdapter.ItemType object1, VideoAlbumGroupAddFriendListAdapter.ItemType object2) {
                if (object1.getType() == object2.getType()) {
                    String key1 = object1.getCatalogText();
                    String key2 = object2.getCatalogText();
                    // 按照首字母排序
                    if (TextUtils.isEmpty(key1) == false && TextUtils.isEmpty(key2) == false) {
                        char ch1 = key1.charAt(0);
                        char ch2 = key2.charAt(0);
                        // #往后排
                        if (ch1 == '#' && ch2 != '#') {
                            return 1;
                        } else if (ch1 != '#' && ch2 == '#') {
                            return -1;
                        }
                    }

                    if (TextUtils.isEmpty(key1) && TextUtils.isEmpty(key2)) {// 如果都为空按text排序
                        return object1.getText().compareTo(object2.getText());
                    } else {
                        // 否则按catalog排序
                        return key1.compareTo(key2);
                    }
                } else {
                    return object1.getType().ordinal() < object2.getType().ordinal() ? -1 : 1;
                }
            }
        });

        // Example: sorted keys 'amy', 'ann', 'ben' become 'a', 'a', 'b'.
        for (Iterator<VideoAlbumGroupAddFriendListAdapter.ItemType> iterator = newList.iterator(); iterator.hasNext();) {
            VideoAlbumGroupAddFriendListAdapter.ItemType item = iterator.next();
            if (item.getType() == VideoAlbumGroupAddFriendListAdapter.ItemType.Type.Friend) {
                item.setCatalogText(item.getCatalogText().substring(0, 1));
            }
        }
        // catelogItem tracks the first row of the current letter, and later rows with the same
        // letter get null catalog text, so 'a', 'a', 'b' become 'a', null, 'b' and each header
        // appears once. This relies on the sort having grouped equal letters together.
        VideoAlbumGroupAddFriendListAdapter.ItemType catelogItem = null;
        for (Iterator<VideoAlbumGroupAddFriendListAdapter.ItemType> iterator = newList.iterator(); iterator.hasNext();) {
            VideoAlbumGroupAddFriendListAdapter.ItemType item = iterator.next();
            if (item.getType() == VideoAlbumGroupAddFriendListAdapter.ItemType.Type.Friend) {
                if (catelogItem == null || !item.getCatalogText().equals(catelogItem.getCatalogText())) {
                    catelogItem = item;
                } else {
                    item.setCatalogText(null);
                }
            }
        }

        mListAdapter.setDataList(newList);
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Dialog for naming a group: it saves the group through VideoAlbumGroupDatabaseHelper and
     * returns it to the hosting activity under VideoAlbumEditGroupActivity's GroupInfo key. The
     * constructor is private, so only code inside this activity class can create it.
     */
    public static class RenameDialog extends EditTextDialogFragment {

        private VideoAlbumGroupMetaData mGroupInfo;

        private RenameDialog(VideoAlbumGroupMetaData groupInfo) {
            mGroupInfo = groupInfo;
        }

        @Override
        public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
            super.build(builder);
            // Prefills the field with the group's current name.
            getEditText().setText(mGroupInfo.getName());

            builder.setTitle(R.string.profile_sayhi_txt);
            builder.setPositiveButton(R.string.send, new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    String txt = getEditText().getText().toString().trim();
                    // A name that is blank after trimming only closes the dialog; nothing is saved
                    // or returned.
                    if (txt.length() > 0) {
                        mGroupInfo.setName(txt);
                        VideoAlbumGroupDatabaseHelper dataHelper = new VideoAlbumGroupDatabaseHelper(getActivity());
                        // insert updates when the group already has an id and otherwise adds a
                        // row; only a new group (id 0) takes the returned row id, so the returned
                        // extra carries its database id.
                        long id = dataHelper.insert(mGroupInfo);
                        if (mGroupInfo.getId() == 0) {
                            mGroupInfo.setId(id);
                        }

                        Intent intent = new Intent();
                        intent.putExtra(VideoAlbumEditGroupActivity.IntentParam.GroupInfo.name(), mGroupInfo);
                        // Finishes the hosting activity with ResultCode.Success.ordinal(), which
                        // is 1.
                        getActivity().setResult(ResultCode.Success.ordinal(), intent);
                        getActivity().finish();
                    }
                    dismiss();

                }
            });
            builder.setNegativeButton(R.string.common_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    dismiss();
                }
            });

            return builder;
        }

    }

    @Override
    public boolean onLongClick(View view, int pos, VideoAlbumGroupAddFriendListAdapter.ItemType info) {
        // Returning false leaves long clicks unhandled.
        return false;
    }

    @Override
    public void onClick(View view, int pos, VideoAlbumGroupAddFriendListAdapter.ItemType info) {
        // The selection change goes through the adapter, then the done action is refreshed to
        // match.
        mListAdapter.selectItem(info);
        updateDoneItem();
    }

}
