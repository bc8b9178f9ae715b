/*
 * Lets the user choose whom a video album is shared with: all friends, only themselves, or one
 * saved group. The starting choice arrives as ShareType and GroupInfo extras and is preselected on
 * the adapter. LoadDataTask then reads the saved groups from the database, and onDataListChanged
 * builds the rows from them. Tapping a row makes it the only selection, while the edit-groups row
 * opens the group editor, whose result updates mDataList and the selection. finish returns the
 * selection through the same two extras.
 */
package com.fenlabex.videoalbum.group;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.internal.view.SupportMenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenlabex.videoalbum.group.VideoAlbumChooseGroupListAdapter.ItemType;
import com.fenlabex.videoalbum.group.VideoAlbumChooseGroupListAdapter.OnItemClickListener;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VideoAlbumChooseGroupActivity extends DigiBaseActivity implements OnItemClickListener{
	/**
	 * String values carried in the ShareType extra, both in the starting intent and in the result
	 * built by finish.
	 */
	public static final String SHARE_ALL_FRIEND = "share_all_friend";
	public static final String SHARE_ONLY_ME = "share_only_me";
	public static final String SHARE_GROUP = "share_group";

	public static final int I_SHARE_ALL_FRIEND = 1;
	public static final int I_SHARE_ONLY_ME = 4;
	public static final int I_SHARE_FRIEND_LIST = 6;

	/**
	 * Extra keys are the constant names from name(), for example "ShareType".
	 */
	public enum IntentParam {
		ShareType, GroupInfo;
	}
	
	/**
	 * Passed as ordinal(), so EditGroupList is sent as request code 1.
	 */
	public enum RequestCode {
		None, EditGroupList;
	}

	/**
	 * finish sends ordinal(): None is 0, the same value as Activity.RESULT_CANCELED, and Success
	 * is 1.
	 */
	public enum ResultCode {
		None, Success;
	}

	private ListView mListView;
	private VideoAlbumChooseGroupListAdapter mListAdapter;
	/**
	 * Groups loaded from the database. It is null until LoadDataTask finishes, and
	 * onActivityResult then changes it in place.
	 */
	private ArrayList<VideoAlbumGroupMetaData> mDataList;

	private SupportMenuItem mDoneItem;
	private ImageView mDoneView;
	private static final int DONE_ITEM_ID = 1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mListView = (ListView) findViewById(R.id.list);

		Intent intent = getIntent();

		mListAdapter = new VideoAlbumChooseGroupListAdapter();
		mListView.setAdapter(mListAdapter);

		// The preselection is made before any rows exist. ItemType.equals later matches it against
		// the rows built by onDataListChanged by type and, for groups, by group id. A missing or
		// unknown share type leaves nothing selected.
		String shareType = intent.getStringExtra(IntentParam.ShareType.name());
		if (shareType != null) {
			if (shareType.equals(SHARE_GROUP)) {
				VideoAlbumGroupMetaData groupInfo = intent
						.getParcelableExtra(IntentParam.GroupInfo.name());
				if (groupInfo != null) {
					VideoAlbumChooseGroupListAdapter.ItemType itemType = new VideoAlbumChooseGroupListAdapter.ItemType();
					itemType.setType(VideoAlbumChooseGroupListAdapter.ItemType.Type.Group);
					itemType.setGroupInfo(groupInfo);
					mListAdapter.selectItem(itemType);
				}
			} else if (shareType.equals(SHARE_ALL_FRIEND)) {
				VideoAlbumChooseGroupListAdapter.ItemType itemType = new VideoAlbumChooseGroupListAdapter.ItemType();
				itemType.setType(VideoAlbumChooseGroupListAdapter.ItemType.Type.AllFriend);
				mListAdapter.selectItem(itemType);
			} else if (shareType.equals(SHARE_ONLY_ME)) {
				VideoAlbumChooseGroupListAdapter.ItemType itemType = new VideoAlbumChooseGroupListAdapter.ItemType();
				itemType.setType(VideoAlbumChooseGroupListAdapter.ItemType.Type.Me);
				mListAdapter.selectItem(itemType);
			}
		}

		// The adapter forwards row taps to this activity through this one listener.
		mListAdapter.setOnItemLongClickListener(this);

		// Rows appear only after the database query finishes; until then the list stays empty.
		new LoadDataTask().execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void applySelfActionBar() {
		super.applySelfActionBar();

		getSupportActionBar().setTitle(R.string.friendspace_sharewith);
	}

	/**
	 * Shows and enables the accept icon only while a selection exists, and clears its drawable
	 * when hidden. Nothing happens while mDoneItem is null.
	 */
	public void updateDoneItem() {
		if (mDoneItem == null)
			return;
		boolean enabled = !mListAdapter.getSelectSet().isEmpty();
		mDoneView
				.setVisibility((enabled ? View.VISIBLE : View.GONE));
		mDoneView.setEnabled(enabled);
		if (!enabled) {
			mDoneView.setImageDrawable(null);
		} else {
			mDoneView.setImageResource(R.drawable.ic_action_accept);
		}
	}

	@Override
	protected int getContentViewLayout() {
		return R.layout.video_album_choose_friend;
	}

	/**
	 * Rebuilds every row from mDataList in a fixed order: All friends, Only me, one row per group,
	 * then the edit-groups row. With two saved groups the adapter gets five rows, and with
	 * mDataList still null it gets three.
	 */
	public void onDataListChanged() {
		LinkedList<VideoAlbumChooseGroupListAdapter.ItemType> dataList = new LinkedList<VideoAlbumChooseGroupListAdapter.ItemType>();
		VideoAlbumChooseGroupListAdapter.ItemType itemType;
		itemType = new VideoAlbumChooseGroupListAdapter.ItemType();
		itemType.setType(VideoAlbumChooseGroupListAdapter.ItemType.Type.AllFriend);
		itemType.setText(getString(R.string.videoalbum_all_friends));
		dataList.add(itemType);

		itemType = new VideoAlbumChooseGroupListAdapter.ItemType();
		itemType.setType(VideoAlbumChooseGroupListAdapter.ItemType.Type.Me);
		itemType.setText(getString(R.string.only_me));
		dataList.add(itemType);

		if (mDataList != null) {
			for (VideoAlbumGroupMetaData friendInfo : mDataList) {
				VideoAlbumChooseGroupListAdapter.ItemType item = new VideoAlbumChooseGroupListAdapter.ItemType();
				item.setType(VideoAlbumChooseGroupListAdapter.ItemType.Type.Group);
				item.setIconId(R.drawable.ic_share_group);
				item.setGroupInfo(friendInfo);
				dataList.add(item);
			}
		}

		itemType = new VideoAlbumChooseGroupListAdapter.ItemType();
		itemType.setType(VideoAlbumChooseGroupListAdapter.ItemType.Type.CreateGroup);
		itemType.setText(getString(R.string.feed_edit_groups));
		itemType.setIconId(R.drawable.ic_edit_group);
		dataList.add(itemType);

		mListAdapter.setDataList(dataList);
		mListAdapter.notifyDataSetChanged();

	}
	
	@Override
	public boolean onLongClick(View view, int pos,
			ItemType info) {
		return false;
	}
	
	@Override
	public void onClick(View view, int pos,
			ItemType info) {
		// The edit-groups row opens the editor with the current groups and never becomes the
		// selection. Any other row replaces the current selection.
		if(info.getType() == ItemType.Type.CreateGroup){
			Intent intent = new Intent(this, VideoAlbumEditGroupListActivity.class);
			if(mDataList != null) intent.putParcelableArrayListExtra(VideoAlbumEditGroupListActivity.IntentParam.DataList.name(), mDataList);
			startActivityForResult(intent, RequestCode.EditGroupList.ordinal());
		}
		else{
			mListAdapter.selectItem(info);
			updateDoneItem();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a Success result from the group editor is handled; every other result leaves the
		// list unchanged.
		if(requestCode == RequestCode.EditGroupList.ordinal()){
			if(resultCode == VideoAlbumEditGroupListActivity.ResultCode.Success.ordinal()){
				boolean isDelete = data.getBooleanExtra(VideoAlbumEditGroupActivity.IntentParam.IsDelete.name(), false);
				VideoAlbumGroupMetaData groupInfo = data.getParcelableExtra(VideoAlbumEditGroupActivity.IntentParam.GroupInfo.name());
				VideoAlbumGroupMetaData findGroupInfo = null;
				// Finds the stored group with the same id as the returned one, so its old copy can
				// be replaced or dropped.
				for(VideoAlbumGroupMetaData tmpGroupInfo : mDataList){
					if(tmpGroupInfo.getId() == groupInfo.getId()){
						findGroupInfo = tmpGroupInfo;
						break;
					}
				}
				if(findGroupInfo != null) mDataList.remove(findGroupInfo);
				// An edited or new group is appended to the end of mDataList, so it is listed
				// after the other groups, and it becomes the selection.
				if(isDelete == false){
					mDataList.add(groupInfo);
					ItemType itemType = new ItemType();
					itemType.setType(ItemType.Type.Group);
					itemType.setGroupInfo(groupInfo);
					mListAdapter.selectItem(itemType);
				}
				else{
					// For a deletion the rows are rebuilt first, so the deleted group's row is
					// gone. If that group was selected, the contains check fails and All friends
					// is selected instead.
					onDataListChanged();
					List<ItemType> dataList = mListAdapter.getDataList();
					if(!mListAdapter.getSelectSet().isEmpty() && !dataList.contains(mListAdapter.getSelectSet().iterator().next())){
						ItemType itemType = new ItemType();
						itemType.setType(ItemType.Type.AllFriend);
						mListAdapter.selectItem(itemType);
					}
				}
				// Rebuilds the rows again so they match the updated mDataList and selection.
				onDataListChanged();
			}
		}
	}
	
	@Override
	public void finish() {
		// Expects at most one selected item. With none selected, the result is None.
		if (mListAdapter.getSelectSet().isEmpty()) {
			setResult(ResultCode.None.ordinal());
			super.finish();
			return;
		}
		// Only the first item in the set is used; selectItem keeps the set to a single entry.
		ItemType itemType = mListAdapter.getSelectSet().iterator().next();
		Intent intent = new Intent();

		if (itemType.getType() == VideoAlbumChooseGroupListAdapter.ItemType.Type.AllFriend) {
			intent.putExtra(IntentParam.ShareType.name(), SHARE_ALL_FRIEND);
		} else if (itemType.getType() == VideoAlbumChooseGroupListAdapter.ItemType.Type.Me) {
			intent.putExtra(IntentParam.ShareType.name(), SHARE_ONLY_ME);
		} else if (itemType.getType() == VideoAlbumChooseGroupListAdapter.ItemType.Type.Group) {
			intent.putExtra(IntentParam.ShareType.name(), SHARE_GROUP);
			intent.putExtra(IntentParam.GroupInfo.name(), itemType.getGroupInfo());
		}
		// With a selection, the result is Success, even when the item type matches none of the branches
		// above.
		setResult(ResultCode.Success.ordinal(), intent);
		super.finish();
	}
	
	/**
	 * Loads the saved groups off the main thread while a progress dialog is shown.
	 */
	private class LoadDataTask extends AsyncTask<Void, Void, Void> {
		ArrayList<VideoAlbumGroupMetaData> mLoadedDataList;
		Dialog mProgressDlg;

		private void removeProgressDlg() {
			if (mProgressDlg != null) {
				mProgressDlg.dismiss();
				mProgressDlg = null;
			}
		}

		private void createWaitPorgressDialog() {
			if (mProgressDlg != null)
				return;
			// Cancelling the dialog only dismisses it. The query keeps running and its result is
			// still applied.
			mProgressDlg = DialogBuilder.showProgress(VideoAlbumChooseGroupActivity.this,
					VideoAlbumChooseGroupActivity.this.getString(R.string.app_tip), VideoAlbumChooseGroupActivity.this.getString(R.string.app_waiting), false,
					new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							removeProgressDlg();
						}
					});
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			createWaitPorgressDialog();
		}

		@Override
		protected Void doInBackground(Void... params) {
			VideoAlbumGroupDatabaseHelper helper = new VideoAlbumGroupDatabaseHelper(
					VideoAlbumChooseGroupActivity.this);
			// Kept in a field; AsyncTask makes values written in doInBackground visible to
			// onPostExecute.
			mLoadedDataList = helper.queryList();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Once the activity is finishing, the dialog removal and the row rebuild are both
			// skipped.
			if (!VideoAlbumChooseGroupActivity.this.isFinishing()) {
				removeProgressDlg();
				mDataList = mLoadedDataList;
				onDataListChanged();
			}
		}
	}
}
