/*
 * Shows the user's video-album groups, passed in under DataList, and opens either the friend
 * chooser to create a group or the edit screen for a tapped group. Both child screens are started
 * for a result. When one returns Success, its data is passed straight up to this screen's caller
 * and the screen closes. The list is built from mDataList only in onCreate, so any edits are seen
 * by the caller and are not redrawn here.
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

import com.fenlabex.videoalbum.VideoAlbumChooseFriendActivity;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;

import java.util.ArrayList;
import java.util.LinkedList;

public class VideoAlbumEditGroupListActivity extends DigiBaseActivity implements VideoAlbumEditGroupListAdapter.OnItemClickListener {
    private ListView mListView;
    private VideoAlbumEditGroupListAdapter mListAdapter;

    private SupportMenuItem mDoneItem;
    private static int DONE_ITEM_ID = 1;
    private ImageView mDoneView;

    /**
     * The ordinals serve as request codes: CreateGroup is 1 and EditGroup is 2.
     */
    public static enum RequestCode {
        None,
        CreateGroup,
        EditGroup,
    }

    public static enum ResultCode {
        None,
        Success,
    }

    public static enum IntentParam {
        DataList,
    }

    private ArrayList<VideoAlbumGroupMetaData> mDataList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The DataList extra is required, because onDataListChanged iterates it without a null
        // check.
        mDataList = getIntent().getParcelableArrayListExtra(IntentParam.DataList.name());

        mListView = (ListView)findViewById(R.id.list);
        mListAdapter = new VideoAlbumEditGroupListAdapter();
        mListView.setAdapter(mListAdapter);
        mListAdapter.setOnItemLongClickListener(this);

        onDataListChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The create button sits in a custom action view on a menu item with id DONE_ITEM_ID (1)
        // that is always shown; its clicks go to the button's listener and not to
        // onOptionsItemSelected.
        SupportMenuItem mShareMenuItem = (SupportMenuItem)menu.add(0, DONE_ITEM_ID, 0, null);
        mShareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mShareMenuItem.setActionView(R.layout.complete_action_item_layout);
        Button mShareView=(Button) mShareMenuItem.getActionView().findViewById(R.id.share);
        mShareView.setText(R.string.common_create);
        mShareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getBaseContext(), VideoAlbumChooseFriendActivity.class);
                startActivityForResult(intent, RequestCode.CreateGroup.ordinal());
            }
        });

        getSupportActionBar().setTitle(R.string.feed_my_groups);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns at once while mDoneItem is null; otherwise the accept icon is shown and enabled only
     * while the adapter has a selection.
     */
    public void updateDoneItem() {
        if (mDoneItem == null) return;
        boolean hasData = !mListAdapter.getSelectSet().isEmpty();
        mDoneView.setVisibility(!hasData ? View.GONE : View.VISIBLE);
        mDoneView.setEnabled(hasData);
        if (!hasData) {
            mDoneView.setImageDrawable(null);
        } else {
            mDoneView.setImageResource(R.drawable.ic_action_accept);
        }
    }

    @Override
    protected int getContentViewLayout() {
        return R.layout.video_album_choose_friend;
    }

    public void onDataListChanged() {
        LinkedList<VideoAlbumEditGroupListAdapter.ItemType> itemList = new LinkedList<VideoAlbumEditGroupListAdapter.ItemType>();
        // Each group becomes a Group row with the shared group icon; no other kind of row is added
        // here.
        for (VideoAlbumGroupMetaData friendInfo : mDataList) {
            VideoAlbumEditGroupListAdapter.ItemType item = new VideoAlbumEditGroupListAdapter.ItemType();
            item.setType(VideoAlbumEditGroupListAdapter.ItemType.Type.Group);
            item.setGroupInfo(friendInfo);
            item.setIconId(R.drawable.ic_share_group);
            itemList.add(item);
        }

        mListAdapter.setDataList(itemList);
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onLongClick(View view, int pos, VideoAlbumEditGroupListAdapter.ItemType info) {
        return false;
    }

    @Override
    public void onClick(View view, int pos, VideoAlbumEditGroupListAdapter.ItemType info) {
        // A CreateGroup row opens the same friend chooser as the action-bar button, and any other
        // row opens the editor on that row's group.
        if (info.getType() == VideoAlbumEditGroupListAdapter.ItemType.Type.CreateGroup) {
            Intent intent = new Intent(getBaseContext(), VideoAlbumChooseFriendActivity.class);
            startActivityForResult(intent, RequestCode.CreateGroup.ordinal());
        } else {
            Intent intent = new Intent(getBaseContext(), VideoAlbumEditGroupActivity.class);
            intent.putExtra(VideoAlbumEditGroupActivity.IntentParam.GroupInfo.name(), info.getGroupInfo());
            startActivityForResult(intent, RequestCode.EditGroup.ordinal());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both branches compare against VideoAlbumEditGroupActivity's Success ordinal, which is 1.
        // A child that closes without calling setResult returns 0, so this screen stays open.
        if (requestCode == RequestCode.CreateGroup.ordinal()) {
            if (resultCode == VideoAlbumEditGroupActivity.ResultCode.Success.ordinal()) {
                setResult(ResultCode.Success.ordinal(), data);
                finish();
            }
        } else if (requestCode == RequestCode.EditGroup.ordinal()) {
            if (resultCode == VideoAlbumEditGroupActivity.ResultCode.Success.ordinal()) {
                setResult(ResultCode.Success.ordinal(), data);
                finish();
            }
        }
    }
}
