/*
 * Lists the user's friends and starts an audio call with the one the user taps. parseDataList
 * turns FriendInfoManager's entries into DataType rows and sorts them by name. updateDataList then
 * hands the rows to the base list fragment, which calls back into getItemView, isSeachKeyMatch and
 * getItemSortKey. A FriendInfo broadcast rebuilds the whole list. Row clicks are mapped past the
 * header views to a friend id, and the call goes out through WebRTCManager.
 */
package com.fenlabex.view.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlabex.baseinfo.FriendInfoManager;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.baseinfo.UserInfoManager;
import com.fenlabex.baseinfo.WebRTCManager;
import com.fenlabex.receiver.UIBroadcastCenterReceiver;
import com.fenlabex.ui.MsgHintTextView;
import com.fenlabex.utils.AVC;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.DefaultAvatarUtils;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import net.frakbot.imageviewex.ImageViewNext;

public class CallFriendFragment extends ListBaseFragment {
	DataListType mDataList = new DataListType();
	private ListView mListView;
	
	public static class DataListType extends ArrayList<DataType> {
		public static final long serialVersionUID = 0L;
	}

	@Override
	public final View getItemView(int position, View convertView, ViewGroup parent) {
		// Rows are read from the adapter rather than mDataList, so the adapter decides what is
		// shown, for example a filtered view.
		DataType item = (DataType) getListViewAdapter().getItem(position);
		if (convertView == null) {
			convertView = View.inflate(getActivity(), R.layout.friends_item, null);

			// The row's child views are cached in a map, keyed by name and stored as the view tag,
			// so recycled rows skip findViewById.
			Map<String, Object> h = new TreeMap<String, Object>();

			View catalog = convertView.findViewById(R.id.catalog_view);
			TextView catalog_text = (TextView) convertView.findViewById(R.id.catalog_text);
			ImageViewNext avatar = (ImageViewNext) convertView.findViewById(R.id.friend_avatar);
			TextView name = (TextView) convertView.findViewById(R.id.friend_name);
			TextView info = (TextView) convertView.findViewById(R.id.friend_info);
			MsgHintTextView unreadNum = (MsgHintTextView) convertView.findViewById(R.id.message_listview_item_newcount);
			
			h.put("catalog", catalog);
			h.put("catalog_text", catalog_text);
			h.put("avatar", avatar);
			h.put("name", name);
			h.put("info", info);
			h.put("unreadNum", unreadNum);

			convertView.setTag(h);
		}
		Map<String, Object> ret = (Map<String, Object>) convertView.getTag();
		View catalog = (View) ret.get("catalog");
		TextView catalog_text = (TextView) ret.get("catalog_text");
		ImageViewNext avatar = (ImageViewNext) ret.get("avatar");
		TextView name = (TextView) ret.get("name");
		TextView info = (TextView) ret.get("info");
		MsgHintTextView unreadNum = (MsgHintTextView) ret.get("unreadNum");
		
		int[] catalog_array = getListViewAdapter().getSortKeys();
		// A letter header appears only on the first row of each run of equal sort keys. For keys
		// 65,65,66 the rows show "A", nothing and "B", and a key of 0 shows no header.
		if (position == 0 || (position > 0 && catalog_array[position] != catalog_array[position - 1])) {
			if(catalog_array[position] == 0){
				catalog.setVisibility(View.GONE);
			}else{
				catalog.setVisibility(View.VISIBLE);
				String temp_c = String.valueOf((char) catalog_array[position]);
				catalog_text.setText(temp_c);
			}
		} else {
			catalog.setVisibility(View.GONE);
		}
		// The info line is hidden first, so a recycled row never keeps an older friend's status
		// text.
		info.setVisibility(View.GONE);
		if (item.getInfo() != null) {
			info.setVisibility(View.VISIBLE);
			info.setText(item.getInfo());
		}

		String icon_url = item.getIconUrl();
		int icon_id = item.getIconId();
		avatar.setVisibility(View.GONE);
		// The avatar starts with a default picture chosen from the friend's id. A URL load or a
		// bundled icon id then replaces it, so the default stays while a load is pending or when
		// neither is present.
		avatar.setImageResource(DefaultAvatarUtils.getDefaultDrawableId(item.getId()));
		avatar.setVisibility(View.VISIBLE);
		
		if (icon_url != null && !icon_url.equals("")) {
			avatar.loadFromDiskOrUrl(icon_url, null);
		} else if (icon_id != 0) {
			avatar.setImageResource(icon_id);
		}
		name.setText(item.getName());
		unreadNum.setNum(0);
		
		return convertView;
	}

	@Override
	protected int getContentViewLayout() {
		return R.layout.friends;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View retView = super.onCreateView(inflater, container, savedInstanceState);
		// The flag is read from the arguments but is not used anywhere below.
		boolean isEanbleLeftBackBtn = false;

		Bundle args = getArguments();
		if (args != null) {
			isEanbleLeftBackBtn = args.getBoolean(IntentParams.ENABLE_LEFT_BACK_BUTTON.name());
		}

		mListView = (ListView) retView.findViewById(R.id.friend_lv);
		mListView.setScrollingCacheEnabled(false);
		mListView.setOnItemClickListener(mListItemClickListener);
		mListView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				DigiApplication.getSingleton().hideSoftKeyBoard(getActivity());
				// Returning false hides the keyboard without consuming the touch, so scrolling and
				// item clicks still work.
				return false;
			}
		});

		configListUI(retView, mListView, mDataList, false);
		addUpdateViewReceiver(new FriendsInfoReceiver());
		return retView;
	}

	AdapterView.OnItemClickListener mListItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
			// List positions include header views. Taps on headers, or beyond the last friend such
			// as on footers, are ignored, and the rest are shifted by the header count before
			// lookup.
			if (position < mListView.getHeaderViewsCount()) {
				return;
			}
			if (position >= getDataList().size() + mListView.getHeaderViewsCount()) {
				return;
			}
			DataType item = (DataType) getListViewAdapter().getItem(position - mListView.getHeaderViewsCount());
			DataType.Type type = item.getType();
			// An id of 0 means there is no user to call, so no call is placed.
			if (item.getId() != 0) {
				call(item.getId());
			}
			return;
		}
	};

	public enum IntentParams {
		ENABLE_LEFT_BACK_BUTTON,
	}

	public static class DataType {
		private Type mType;
		private int mId;
		private int mIconId;
		private String mName;
		private String mInfo;
		private String mIconUrl;
		private String mSortKey;

		public enum Type {
			Friend,
		};

		public DataType.Type getType() {
			return mType;
		}

		public void setType(DataType.Type type) {
			mType = type;
		}

		public int getId() {
			return mId;
		}

		public void setId(int Id) {
			mId = Id;
		}

		public int getIconId() {
			return mIconId;
		}

		public void setIconId(int IconId) {
			mIconId = IconId;
		}

		public String getName() {
			return mName;
		}

		public void setName(String Name) {
			mName = Name;
		}

		public String getIconUrl() {
			return mIconUrl;
		}

		public void setIconUrl(String IconUrl) {
			mIconUrl = IconUrl;
		}

		public String getSortKey() {
			return mSortKey;
		}

		public void setSortKey(String SortKey) {
			mSortKey = SortKey;
		}

		public String getInfo() {
			return mInfo;
		}

		public void setInfo(String info) {
			this.mInfo = info;
		}
	};

	public DataListType parseDataList() {
		DataListType tempList = new DataListType();
		FriendInfoManager.DataList friendList = FriendInfoManager.getSingleton().getDataList();
		for (int i = 0; i < friendList.size(); i++) {
			FriendInfoManager.ItemType friendItem = friendList.get(i);
			String name = friendItem.getUser().getDisplayName();
			DataType item = new DataType();
			item.setName(name);
			item.setIconUrl(friendItem.getUser().profile_image_url2);
			item.setId(friendItem.getUser().getId());
			// Online status text is filled in only when AVC.isAlpha() is true; otherwise info
			// stays null and getItemView hides that line. A nonzero last_seen is formatted as a
			// date.
			if(AVC.isAlpha()){
				if (friendItem.getUser().onlined != 0) {
					item.setInfo(getString(R.string.Online));
				} else{
					if (friendItem.getUser().last_seen == 0) {
						item.setInfo(getString(R.string.Offline));
					} else {
						String statusStr = Utils.formatDateOnline(friendItem.getUser().last_seen);
						item.setInfo(statusStr);
					}
				}
			}
			item.setType(DataType.Type.Friend);
			// Each sort key is empty, so the comparator below orders these rows by display name
			// alone.
			item.setSortKey("");

			tempList.add(item);
		}

		Collections.sort(tempList, new Comparator<DataType>() {
			public int compare(DataType object1, DataType object2) { // 实现接口中的方法
				int result = -1;
				String k1 = object1.getSortKey();
				String k2 = object2.getSortKey();
				DataType.Type type1 = object1.getType();
				DataType.Type type2 = object2.getType();
				// The type ordinal decides first. Among rows of the same type, when both keys are
				// non-empty, a key starting with '#' sorts after any key that does not.
				if (type1 != type2) {
					if (type1.ordinal() < type2.ordinal()) {
						result = -1;
					} else {
						result = 1;
					}
				} else {
					if (!TextUtils.isEmpty(k1) && !TextUtils.isEmpty(k2)) {
						char c1 = k1.charAt(0);
						char c2 = k2.charAt(0);
						if (c1 == '#' && c2 != '#') {
							return 1;
						} else if (c1 != '#' && c2 == '#') {
							return -1;
						}
					}
					// 两个key都为空时，只比较名字
					if (TextUtils.isEmpty(k1) && TextUtils.isEmpty(k2)) {
						String name1 = object1.getName();
						String name2 = object2.getName();
						result = name1.compareTo(name2);
					} else {
						// When only one key is empty, the empty string compares lowest and that
						// row sorts first.
						result = k1.compareTo(k2);
					}
				}
				return result;
			}
		});
		return tempList;
	}

	@Override
	protected boolean isSeachKeyMatch(Object o, String key) {
		// The match is a case-insensitive substring test on name and sort key, or a plain
		// substring of the decimal id; key "12" matches id 3125.
		key = key.toLowerCase();
		DataType item = (DataType) o;
		String name = item.getName().toLowerCase();
		String sortKey = item.getSortKey().toLowerCase();
		String id = "" + item.getId();
		return name.contains(key) || sortKey.contains(key) || id.contains(key);
	}

	@Override
	protected String getItemSortKey(Object o) {
		return ((DataType) o).getSortKey();
	}

	private void updateUI() {
		updateListView();
	}

	private void updateListView() {
		// The list is rebuilt from FriendInfoManager and replaced, not edited in place, before it
		// goes to the base class.
		mDataList = parseDataList();
		updateDataList(mDataList);
	}

	class FriendsInfoReceiver extends UIBroadcastCenterReceiver {

		@Override
		public BroadcastId getActionName() {
			return BroadcastId.FriendInfo;
		}

		@Override
		public void onReceive(BroadcastId type, Object... args) {
			updateUI();
		}
	}

	public void call(int uid) {
		// Places an audio-only call to the user that UserInfoManager holds for this id.
		UserBean user = UserInfoManager.getSingleton().getUser(uid);
		WebRTCManager.getSingleton().call(user, WebRTCManager.CallType.Audio);
	}
}
