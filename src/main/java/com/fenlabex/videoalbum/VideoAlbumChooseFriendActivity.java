/*
 * Lets the user pick friends from a searchable list grouped under catalog headers, then save the
 * picks as a new named group that is returned to the caller. onCreate seeds the adapter's
 * selection from ids in the intent. The list content is built by onDataListChanged, which runs on
 * each search text change, on search collapse and on every FriendInfo broadcast. Each tap toggles
 * a friend, and the action bar title shows the selection count. The done item opens RenameDialog,
 * which stores the group and finishes this activity with a Success result; a success coming back
 * from the EditGroup request is forwarded the same way.
 */
package com.fenlabex.videoalbum;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.fenlabex.videoalbum.VideoAlbumChooseFriendListAdapter.ItemType;
import com.fenlabex.videoalbum.VideoAlbumChooseFriendListAdapter.ItemType.Type;
import com.fenlabex.videoalbum.VideoAlbumChooseFriendListAdapter.OnItemClickListener;
import com.fenlabex.videoalbum.group.VideoAlbumEditGroupActivity;
import com.fenlabex.videoalbum.group.VideoAlbumGroupDatabaseHelper;
import com.fenlabex.videoalbum.group.VideoAlbumGroupMetaData;
import com.fenlabex.videoalbum.group.VideoAlbumGroupMetaData.UserInfo;
import com.fenlabex.videoalbum.group.VideoAlbumGroupMetaData.UserInfoList;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;
import com.fenlabex.view.view.DigiSearchView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Set;

public class VideoAlbumChooseFriendActivity extends DigiBaseActivity implements OnItemClickListener {

	public static final String SHARE_ALL_FRIEND = "share_all_friend";
	public static final String SHARE_ONLY_ME = "share_only_me";
	/**
	 * Of the share types, only SHARE_FRIEND_LIST changes behaviour here: it makes onCreate
	 * preselect the ids passed under IntentParam.UserIdList.
	 */
	public static final String SHARE_FRIEND_LIST = "share_friend_list";

	private static final int DONE_ITEM_ID = 1;
	
	private ListView mListView;	
	private VideoAlbumChooseFriendListAdapter mListAdapter;

	private DigiSearchView mSearchView;
	private String mSearchKey;		
	private SupportMenuItem mSearchItem, mDoneItem;
	private ImageView mDoneView;		
	
	/**
	 * The enum names are used as intent extra keys, so renaming a constant changes its key.
	 */
	public enum IntentParam {
		ShareType,
		UserIdList
	}
	/**
	 * Request and result codes are the enum ordinals (EditGroup is 1 and Success is 1), so
	 * reordering the constants changes the numbers that are compared.
	 */
	public enum RequestCode {
		None,
		EditGroup
	}

	public enum ResultCode {
		None,
		Success
	}
		
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		
		mListView = (ListView)findViewById(R.id.list);
		mListAdapter = new VideoAlbumChooseFriendListAdapter();
		mListView.setAdapter(mListAdapter);		
		Intent intent = getIntent();
		
		// Preselect the friends passed in by the caller.
		String shareType = intent.getStringExtra(IntentParam.ShareType.name());
		if (shareType != null && shareType.equals(SHARE_FRIEND_LIST)) {
			ArrayList<Integer> userIdList = intent.getIntegerArrayListExtra(IntentParam.UserIdList.name());
			if (userIdList != null) {
				for (Integer id : userIdList) {
					ItemType item = new ItemType();
					item.setType(ItemType.Type.Friend);
					item.setUserId(id);
					mListAdapter.selectItem(item);
				}
			}
		}
		
		mListAdapter.setOnItemLongClickListener(this);
		
		// Rebuilds the list whenever a FriendInfo broadcast arrives; until then, or until the
		// search changes, the adapter holds only what this method seeded.
		addUpdateViewReceiver(new FriendsInfoReceiver());
		
	}



	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.clear();

		// Collapsing the previous search item fires its collapse listener, which clears the search
		// key and rebuilds the full list before the menu is inflated again.
		if (mSearchItem != null && mSearchItem.isActionViewExpanded()) {
			mSearchItem.collapseActionView();
		}	

		MenuInflater inflater = getMenuInflater();


		inflater.inflate(R.menu.select_friend_menu, menu);

		mSearchItem = (SupportMenuItem) menu.findItem(R.id.menu_item_search);

		mSearchView = (DigiSearchView) mSearchItem.getActionView();
		mSearchView.setOnQueryTextListener(new DigiSearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String s) {
				return true;
			}

			@Override
			public boolean onQueryTextChange(String s) {
				// All whitespace is stripped from the query, e.g. "an na" becomes "anna", before
				// it is used as the filter key.
				mSearchKey = s.replaceAll("\\s*", "");
				onDataListChanged();
				return true;
			}

		});
		
		mSearchItem.setSupportOnActionExpandListener(new MenuItemCompat.OnActionExpandListener() {
			
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				
				getSupportActionBar().setIcon(R.drawable.ic_action_logo);

				return true;
			}
			
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				mSearchKey = null;
				onDataListChanged();
				return true;
			}
		});						

		super.onCreateOptionsMenu(menu);
		// Sets the title to the current selection count as soon as the menu is built.
		updateDoneItem();
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {            
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.done:
			Set<ItemType> selectSet = mListAdapter.getSelectSet();
			boolean select = !selectSet.isEmpty();

			// With nothing selected, the tap is still consumed but does nothing.
			if (select) {
				done();
			}
			break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}



	private void done() {
		Set<ItemType> selectedSet = mListAdapter.getSelectSet();

		if (null == selectedSet || selectedSet.isEmpty())
            {return;}
		
		// The type of the first selected item decides the path; only a Friend selection builds a
		// group, and any other type leaves the screen as it is.
		ItemType slected = selectedSet.iterator().next();
		ItemType.Type selectedType = slected.getType();

		if (selectedType == ItemType.Type.Friend) {
			UserInfoList userList = new UserInfoList();
			for (ItemType itemInfo : selectedSet) {
				UserInfo userInfo = new UserInfo();
				userInfo.setId(itemInfo.getUserId());
				userList.add(userInfo);
			}
			
			// Id 0 marks the group as not yet stored, so the dialog adopts the id returned by the
			// database; "group" is the default name offered for editing.
			VideoAlbumGroupMetaData groupInfo = new VideoAlbumGroupMetaData(0L, "group", userList);
			RenameDialog dialog = new RenameDialog (groupInfo);
			dialog.show(getSupportFragmentManager(), null);
		}
		
	}
	
	
	public static class RenameDialog extends EditTextDialogFragment {
		
		private VideoAlbumGroupMetaData mGroupInfo;
		
		/**
		 * The public no-argument constructor lets the framework recreate the dialog; its state
		 * then comes only from the arguments bundle.
		 */
		public RenameDialog() {
		}

		/**
		 * The group is carried in the arguments rather than a field so that it survives
		 * recreation; build reads it back.
		 */
		private RenameDialog (VideoAlbumGroupMetaData groupInfo) {
			Bundle args = new Bundle();
			args.putParcelable(VideoAlbumEditGroupActivity.IntentParam.GroupInfo.name(), groupInfo);
			setArguments(args);
		}

		@Override
		public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
			super.build(builder);
			mGroupInfo = getArguments().getParcelable(VideoAlbumEditGroupActivity.IntentParam.GroupInfo.name());
			getEditText().setText(mGroupInfo.getName());
			builder.setTitle(R.string.common_name);
			builder.setPositiveButton(R.string.common_ok, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A blank or whitespace-only name just closes the dialog without saving; a
					// non-empty name is stored, returned as a Success result, and finishes the
					// host activity before dismiss runs.
					final String txt = getEditText().getText().toString().trim();
					if (txt.length() > 0) {
						mGroupInfo.setName(txt);
						VideoAlbumGroupDatabaseHelper helper = new VideoAlbumGroupDatabaseHelper(getActivity());
						long id = helper.insert(mGroupInfo);
						// A new group takes the id returned by insert, so the result carries the
						// stored id rather than 0.
						if (mGroupInfo.getId() == 0) {
							mGroupInfo.setId(id);
						}

						Intent data = new Intent();
						data.putExtra(VideoAlbumEditGroupActivity.IntentParam.GroupInfo.name(), mGroupInfo);
						getActivity().setResult(ResultCode.Success.ordinal(), data);
						getActivity().finish();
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


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A successful EditGroup result is passed straight up with the same data, and this screen
		// closes too.
		if (requestCode == RequestCode.EditGroup.ordinal()
				&& resultCode == VideoAlbumEditGroupActivity.ResultCode.Success.ordinal()) {
			setResult(VideoAlbumChooseFriendActivity.ResultCode.Success.ordinal(), data);
			finish();
		}
	}


	public void updateDoneItem() {
		int num = mListAdapter.getSelectSet().size();
		// For example, three selected friends give a title of "3" followed by the selected string.
		String numstr = String.format("%s", num);
		String selected = getString(R.string.selected);
		getSupportActionBar().setTitle(numstr + " " + selected);
	}
	
	@Override
	protected int getContentViewLayout() {
		return R.layout.video_album_choose_friend;
	}

	public void onDataListChanged() {

		LinkedList<ItemType> itemList = new LinkedList<ItemType>();		
		ItemType item;

		// Builds fresh rows from the friend manager's data on each call; with a search key, only
		// names containing it (case-sensitive) are kept.
		FriendInfoManager.DataList dataList = FriendInfoManager.getSingleton().getDataList();

		for (FriendInfoManager.ItemType info : dataList) {

			String img = info.getUser().getLargeHeadUrl();
			String name = info.getUser().getDisplayName();

			item = new ItemType();
			item.setType(Type.Friend);
			item.setText(name);	
			item.setCatalogText(Utils.getSortKey2(name));				
			item.setIconUrl(img);
			item.setUserId(info.getUser().getId());

			if (mSearchKey != null && !TextUtils.isEmpty(mSearchKey)) {
				if (item.getText().contains(mSearchKey)) {
					itemList.add(item);
				}
			} else {
				itemList.add(item);
			}
		}


		// Sort by type, then by catalog key with '#' entries last.
		Collections.sort(itemList, new Comparator<ItemType>() {

			@Override
			public int compare(ItemType object1, ItemType  object2) {


				// The default of -1 is what the case of a non-'#' key against a '#' key returns,
				// which places the '#' key after.
				int result = -1;

				ItemType.Type type1 = object1.getType();
				ItemType.Type type2 = object2.getType();


				// Different types sort by enum ordinal, so all items of an earlier-declared type
				// come first.
				if (type1 != type2)
				{return type1.ordinal() < type2.ordinal() ? -1 : 1;}

				String k1 = object1.getCatalogText();
				String k2 = object2.getCatalogText();

				if (!TextUtils.isEmpty(k1) && !TextUtils.isEmpty(k2)) {
					char c1 = k1.charAt(0);
					char c2 = k2.charAt(0);

					if (c1 == '#' && c2 != '#')
                        {return 1;}

					if (c1 != '#' && c2 == '#')
                        {return result;}
				}

				// When both keys are empty the display names decide, by plain char order, e.g.
				// "Bob" sorts before "ann".
				if (TextUtils.isEmpty(k1) && TextUtils.isEmpty(k2)) {
					String name1 = object1.getText();
					String name2 = object2.getText();
					result = name1.compareTo(name2);
				} else {
					result = k1.compareTo(k2);
				}								

				return result;
			};
		});

		// After sorting, each friend key is cut to its first character, e.g. "zhang" becomes "z",
		// so neighbours sharing a letter can be grouped below.
		for (ItemType data : itemList) {				
			if (data.getType() == Type.Friend) {
				data.setCatalogText(data.getCatalogText().substring(0, 1));				
			}
		}

		// Keep the catalog header only on the first item of each group.
		ItemType catelogItem = null;

		for (ItemType data : itemList) {				
			if (data.getType() != Type.Friend)
                {continue;}

			if (catelogItem == null) {
				catelogItem = data;
			} else {
				String catalog1 = data.getCatalogText();
				String catalog2 = catelogItem.getCatalogText();

				// Later items with the same letter lose their key, e.g. keys a, a, b become a,
				// null, b.
				if (catalog1.equals(catalog2)) {
					data.setCatalogText(null);
				} else {
					catelogItem = data;
				}	
			}
		}

		// Search results go to the adapter's separate search list, while the unfiltered result
		// goes through setDataList.
		if (mSearchKey != null && !TextUtils.isEmpty(mSearchKey)) {
			mListAdapter.setSearchDataList(itemList);
		} else {
			mListAdapter.setDataList(itemList);
		}
		
		mListAdapter.notifyDataSetChanged();
	}


	class FriendsInfoReceiver extends UIBroadcastCenterReceiver {

		@Override
		public BroadcastId getActionName() {
			return BroadcastId.FriendInfo;
		}

		@Override
		public void onReceive(BroadcastId action, Object... args) {
			onDataListChanged();
		}

	}


	@Override
	public boolean onLongClick(View view, int pos, ItemType  info) {
		// Returning false leaves long presses unconsumed.
		return false;
	}


	@Override
	public void onClick(View view, int pos, ItemType  info) {
		
		// Toggles the tapped friend, then refreshes the count in the title.
		mListAdapter.selectItem(info);
		
		updateDoneItem();
		
	}



	@Override
	public void onBackPressed() {


		// Back first closes an open search, which also restores the unfiltered list; only the next
		// press leaves the screen.
		if (mSearchItem != null && mSearchItem.isActionViewExpanded()) {
			mSearchItem.collapseActionView();
		} else {
			super.onBackPressed();
		}
	}
	

	@Override
	public void applySelfActionBar() {
		
		super.applySelfActionBar();

		getSupportActionBar().setIcon(R.drawable.ic_action_logo);
	}

}
