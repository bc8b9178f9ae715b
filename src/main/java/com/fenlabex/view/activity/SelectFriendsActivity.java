package com.fenlabex.view.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.fenlabex.baseinfo.FriendInfoManager;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.view.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * A list of the user's friends to tick; the menu's OK hands the ticked ones (mSelectedUsers) to
 * onClickOk of the subclass.
 */
public class SelectFriendsActivity extends ContactListBaseActivity {

	public static class ItemType {
		public UserBean mUser;
		String mSortKey;
	}

	protected HashSet<ItemType> mSelectedUsers = new HashSet<ItemType>();

	@Override
	protected int getContentViewLayout() {
		return R.layout.select_friends;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initList();
	}

	/** Fills the list with the friends, by name. */
	protected void initList() {
		List<ItemType> list = new ArrayList<ItemType>();
		for (FriendInfoManager.ItemType friend : FriendInfoManager.getSingleton().getDataList()) {
			ItemType item = new ItemType();
			item.mUser = friend.getUser();
			item.mSortKey = item.mUser.getShowName() == null ? "" : item.mUser.getShowName();
			list.add(item);
		}
		Collections.sort(list, new Comparator<ItemType>() {
			public int compare(ItemType a, ItemType b) {
				return a.mSortKey.compareToIgnoreCase(b.mSortKey);
			}
		});
		configListUI((ListView) findViewById(R.id.select_friends_lv), list);
	}

	protected void onClickOk() {
	}

	@Override
	protected String getItemSortKey(Object item) {
		return ((ItemType) item).mSortKey;
	}

	@Override
	protected boolean isSeachKeyMatch(Object item, String keyword) {
		return ((ItemType) item).mSortKey.toUpperCase().contains(keyword.toUpperCase());
	}

	@Override
	protected View getItemView(int position, View convertView, ViewGroup parent) {
		CheckBox box = convertView instanceof CheckBox ? (CheckBox) convertView : new CheckBox(this);
		ItemType item = (ItemType) getListViewAdapter().getItem(position);
		box.setOnCheckedChangeListener(null);
		box.setText(item.mUser.getShowName());
		box.setChecked(mSelectedUsers.contains(item));
		box.setTag(item);
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				if (isChecked) {
					mSelectedUsers.add((ItemType) button.getTag());
				} else {
					mSelectedUsers.remove(button.getTag());
				}
			}
		});
		return box;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_friend_to_chat_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.ok) {
			onClickOk();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
