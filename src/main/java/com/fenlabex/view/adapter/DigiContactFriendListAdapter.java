/*
 * Shows a contact list of names with a phone number or email, grouped under first-letter headers,
 * with an invite checkbox for contacts without an account and an "Add" or "Added" label for those
 * with one. setDataList stores the list and builds a parallel array of first-character sort keys,
 * which getView reads to decide where a header appears. That array matches the list only when the
 * list is replaced through setDataList. The selected set of phone-or-email strings is shared by
 * onCheckChange, selectAll, setSelectedList and getView. Changes to it refresh the list and call
 * an optional listener.
 */
package com.fenlabex.view.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlabex.utils.DefaultAvatarUtils;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.view.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import net.frakbot.imageviewex.ImageViewNext;

public class DigiContactFriendListAdapter extends BaseAdapter
{
	/**
	 * Entries whose sort key starts with either of these characters get no letter header; only
	 * position 0 shows the "joined" header for them.
	 */
	public static final char FRIEND_SORT_KEY = '+';
	public static final char DIGI_SORT_KEY = '!';
	
	/**
	 * Holds one contact's data. getId() decides which entries setDataList and setSelectedList keep
	 * selected: non-zero ids in the first, zero in the second.
	 */
	public static class DigiContactInfo
	{
		private String mName;
		private String mPhoneNumberOrEmail;
		private String mSortKey;
		private boolean mIsFriend;
		private boolean mIsHadDigiAccount;
		private String mIconUrl;
		private int mId;
		private boolean mIsNumber;
		
		public String getName() {
			return mName;
		}
		public void setName(String mName) {
			this.mName = mName;
		}
		public String getPhoneNumberOrEmail() {
			return mPhoneNumberOrEmail;
		}
		public void setPhoneNumberOrEmail(String mPhoneNumber) {
			this.mPhoneNumberOrEmail = mPhoneNumber;
		}
		public String getSortKey() {
			return mSortKey;
		}
		public void setSortKey(String mSortKey) {
			this.mSortKey = mSortKey;
		}
		public boolean isFriend() {
			return mIsFriend;
		}
		public void setIsFriend(boolean mIsFriend) {
			this.mIsFriend = mIsFriend;
		}
		public boolean isHadDigiAccount() {
			return mIsHadDigiAccount;
		}
		public void setIsHadDigiAccount(boolean mIsHadDigiAccount) {
			this.mIsHadDigiAccount = mIsHadDigiAccount;
		}
		public String getIconUrl() {
			return mIconUrl;
		}
		public void setIconUrl(String mIconUrl) {
			this.mIconUrl = mIconUrl;
		}
		public int getId() {
			return mId;
		}
		public void setId(int mId) {
			this.mId = mId;
		}
		public boolean isNumber() {
			return mIsNumber;
		}
		public void setIsNumber(boolean mIsNumber) {
			this.mIsNumber = mIsNumber;
		}
	}
	/**
	 * Element type of the adapter's list; it adds nothing to DigiContactInfo.
	 */
	public static class DataType extends DigiContactInfo 
	{
	
	}
	
	public static class DataListType extends ArrayList<DataType> 
	{
		
	}
	
	/**
	 * A set of phone-or-email strings, used both for selected contacts and for contacts already
	 * invited.
	 */
	public static class DataSetType extends HashSet<String>
	{
		
	}
	
	public final class ViewHolder {	
		public ImageView avatar_iv;						
		public TextView nickname_tv;		
		public TextView last_msg_tv;
		public Drawable defaultDrawable;
	}

	public static interface OnIconClickListener
	{
		void OnClickIcon(View v, DigiContactInfo info);
	}
	
	public static interface OnSelectedUserChangedListener
	{
		void onChanged();
	}
	
	private OnIconClickListener mIconClickListener;
	
	public OnIconClickListener getOnIconClickListener() {
		return mIconClickListener;
	}

	public void setOnIconClickListener(OnIconClickListener mIconClickListener) {
		this.mIconClickListener = mIconClickListener;
	}

	/**
	 * Forwards a click to the listener from setOnIconClickListener together with the contact in
	 * mItem. With no listener set, the click does nothing.
	 */
	private class MyOnIconClickListener implements View.OnClickListener
	{
		public DigiContactInfo mItem;

		public void onClick(View v) 
		{
			if(mIconClickListener != null)
			{
				mIconClickListener.OnClickIcon(v, mItem);
			}
		};
	}

		
	/**
	 * mSelectedList holds the phone or email of each checked contact. mInviteDoneList holds those
	 * whose checkbox getView disables.
	 */
	private DataListType mDataList = new DataListType();
	private DataSetType mSelectedList = new DataSetType();
	private DataSetType mInviteDoneList = new DataSetType();
	
		
	/**
	 * Holds one entry per list position, at the same index. Each value is the uppercased first
	 * character of the sort key, or 0 for an empty key.
	 */
	private int []sortKeyArray;
	private HashMap<String, Bitmap> mUriBitmapMap = new HashMap<String, Bitmap>();
	
	/**
	 * For example, sort key "smith" gives 'S' (83). A null sort key throws NullPointerException.
	 */
	private void initSortKeys() {
		sortKeyArray = new int[mDataList.size()];
		for (int j = 0; j < mDataList.size(); j++) {
			DataType info = mDataList.get(j);
			String sortkey = info.getSortKey();
			if (sortkey.length() <= 0) {
				sortKeyArray[j] = 0;
			} else {
				sortKeyArray[j] = sortkey.toUpperCase().charAt(0);
			}
		}
	}
	
	public DigiContactFriendListAdapter() {
	}
	/**
	 * Returns the adapter's own array, so a caller that writes to it changes the headers getView
	 * draws.
	 */
	public final int[] getSortKey() {
		return sortKeyArray;
	}

	public DataListType getDataList() {
		return mDataList;
	}
	
	/**
	 * Replaces the list, rebuilds the sort keys, then keeps only the selections that still match
	 * an entry.
	 */
	public void setDataList(DataListType dataList) 
	{
		this.mDataList = dataList;
		initSortKeys();

		//load selected items
		DataSetType 		tempSelectedList = new DataSetType();
		// Works on a copy, because mSelectedList is cleared and refilled inside the loop.
		tempSelectedList.addAll(mSelectedList);
		mSelectedList.clear();
		
		for(String item : tempSelectedList)
		{
			for(DataType item2 : mDataList)
			{
				// A selection matches when it equals the entry's value or contains it. For
				// example, "+15551234" matches an entry "5551234", and the entry's own value is
				// what gets stored. An empty entry value matches any selection.
				if(item2.getId() != 0 && (item.contains(item2.getPhoneNumberOrEmail())|| item2.getPhoneNumberOrEmail().equals(item)))
				{
					mSelectedList.add(item2.getPhoneNumberOrEmail());
				}
			}
		}
	}
	
	/**
	 * Toggles the contact: if add returns false the value was already there, so it is removed. The
	 * listener runs before the list refresh.
	 */
	public void onCheckChange(DataType info)
	{
		if(!mSelectedList.add(info.getPhoneNumberOrEmail()))
		{
			mSelectedList.remove(info.getPhoneNumberOrEmail());
		}
		
		if(mSelectedUserChangedListener != null)
		{
			mSelectedUserChangedListener.onChanged();
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * Selects only contacts without an account, because getView hides the checkbox for the others.
	 * Unlike onCheckChange, the refresh happens before the listener call.
	 */
	public void selectAll(boolean isSelect)
	{
		mSelectedList.clear();
		if(isSelect)
		{
			for(int i = 0; i < mDataList.size(); i++)
			{
				DataType obj = mDataList.get(i);
				if(!obj.isHadDigiAccount())
				{
					mSelectedList.add(obj.getPhoneNumberOrEmail());
				}
			}
		}
		notifyDataSetChanged();
		
		if(mSelectedUserChangedListener != null)
		{
			mSelectedUserChangedListener.onChanged();
		}
	}
	
	
	/**
	 * Returns the live set, so changes through it affect getView directly.
	 */
	public DataSetType getSelectedList() {
		return mSelectedList;
	}

	/**
	 * Copies only matches to entries whose id is 0, using the same contains-or-equals test as
	 * setDataList. It reads mDataList, so call setDataList first. It neither refreshes the list
	 * nor calls the listener.
	 */
	public void setSelectedList(DataSetType selectSet) 
	{
		this.mSelectedList.clear();
		LogUtility.trace("dataList_size: " + mDataList.size());
		
		for(String item : selectSet)
		{
			for(DataType item2 : mDataList)
			{
				if(item2.getId() == 0 && (item.contains(item2.getPhoneNumberOrEmail())|| item2.getPhoneNumberOrEmail().equals(item)))
				{
					mSelectedList.add(item2.getPhoneNumberOrEmail());
				}
			}
		}
	}

	private OnSelectedUserChangedListener mSelectedUserChangedListener;
	
	public OnSelectedUserChangedListener getSelectedUserChangedListener() {
		return mSelectedUserChangedListener;
	}

	public void setSelectedUserChangedListener(
			OnSelectedUserChangedListener mSelectedUserChangedListener) {
		this.mSelectedUserChangedListener = mSelectedUserChangedListener;
	}

	public DataSetType getInviteDoneList() {
		return mInviteDoneList;
	}

	public void setInviteDoneList(DataSetType mInviteDoneList) {
		this.mInviteDoneList = mInviteDoneList;
	}

	/**
	 * Reuses convertView when the list supplies one. Otherwise it inflates the row and caches its
	 * child views in a map stored as the row's tag.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		
		DataType info = getDataList().get(position);
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(), R.layout.digi_contact_friend_item, null);
			Map<String, Object> vset = new TreeMap<String, Object>();

			View catalog = convertView.findViewById(R.id.catalog_view);
			TextView catalogText = (TextView) convertView.findViewById(R.id.catalog_text);
			TextView nick = (TextView) convertView.findViewById(R.id.mobile_friend_name);
			TextView facebookid = (TextView) convertView.findViewById(R.id.mobile_friend_phone_num);
			ImageViewNext icon = (ImageViewNext) convertView.findViewById(R.id.icon);
			CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.facebook_invite_check_box);
			View addTextView = convertView.findViewById(R.id.text_add);
			View addedTextView = convertView.findViewById (R.id.text_added);

			vset.put("catalog", catalog);
			vset.put("catalog_text", catalogText);
			vset.put("nick", nick);
			vset.put("facebookid", facebookid);
			vset.put("icon", icon);
			vset.put("checkBox", checkBox);
			vset.put("addTextView", addTextView);
			vset.put("addedTextView", addedTextView);
			
			convertView.setTag(vset);
		}

		Map<String, Object> vset = (Map<String, Object>) convertView.getTag();
		View catalog = (View) vset.get("catalog");
		TextView catalogText = (TextView) vset.get("catalog_text");
		TextView nick = (TextView) vset.get("nick");
		TextView facebookid = (TextView) vset.get("facebookid");
		ImageViewNext icon = (ImageViewNext) vset.get("icon");
		CheckBox checkBox = (CheckBox) vset.get("checkBox");
		View addTextView = (View) vset.get("addTextView");
		View addedTextView = (View) vset.get("addedTextView");
		
		checkBox.setTag(info);
		// Shows the icon only for contacts with an account. The default avatar chosen from the id
		// is set first, and a URL load then replaces it.
		icon.setVisibility(View.GONE);
		if(info.isHadDigiAccount()){
			icon.setVisibility(View.VISIBLE);
		}
		
		icon.setImageResource(DefaultAvatarUtils.getDefaultDrawableId(info.getId()));		
		
		String iconUrl = info.getIconUrl();
		
		if(info.isHadDigiAccount() && iconUrl != null)
		{					
			icon.loadFromDiskOrUrl(iconUrl, null);
		}
		
		MyOnIconClickListener iconListener = new MyOnIconClickListener();
		iconListener.mItem = info;
		
		catalog.setVisibility(View.GONE);
		// A header appears at position 0 and wherever the key differs from the previous row's key.
		// For example, keys '!','!','A','A','B' give "joined" at 0, "A" at 2 and "B" at 4.
		int sortKey = sortKeyArray[position];
		if (position == 0 || (position > 0 && sortKey != sortKeyArray[position - 1])) 
		{
			// A switch from one special key to the other after position 0 shows no header.
			if (sortKey == DigiContactFriendListAdapter.DIGI_SORT_KEY || sortKey == DigiContactFriendListAdapter.FRIEND_SORT_KEY) 
			{
				if (position == 0) 
				{
					catalog.setVisibility(View.VISIBLE);
					catalogText.setText(R.string.contact_info_joined);
				}
			} 
			else 
			{
				catalog.setVisibility(View.VISIBLE);
				catalogText.setText(String.valueOf((char) sortKey));
			}
		}
		nick.setText(info.getName());
		
		facebookid.setText(info.getPhoneNumberOrEmail());
		
		//"Add" "Added" "Invite" check
		
		checkBox.setVisibility(View.VISIBLE);
		// Account holders get no checkbox. Invited contacts get a disabled one, and the rest are
		// checked by the same contains-or-equals match against the selections.
		if(info.isHadDigiAccount())
		{
			checkBox.setVisibility(View.GONE);
		}
		else
		{
			if(!mInviteDoneList.contains(info.getPhoneNumberOrEmail()))
			{				
				checkBox.setEnabled(true);
				boolean isFind = false;
				for(String item : mSelectedList)
				{
					if(item.contains(info.getPhoneNumberOrEmail()) || info.getPhoneNumberOrEmail().equals(item))
					{
						isFind = true;
						break;
					}
				}
				
				checkBox.setChecked(isFind);
			}
			else
			{
				checkBox.setEnabled(false);
			}
		}
		
		addTextView.setVisibility(View.GONE);
		addedTextView.setVisibility(View.GONE);

		// A friend shows "Added". An account holder who is not a friend shows "Add". Everyone else
		// shows neither label.
		if (info.isFriend()) 
		{
			addedTextView.setVisibility(View.VISIBLE);
		} 
		else if (info.isHadDigiAccount()) 
		{
			addTextView.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	public int getCount() {
		return getDataList().size();
	}

	public Object getItem(int position) {
		return getDataList().get(position);
	}

	/**
	 * Uses the position as the id, so ids are not stable when the list changes.
	 */
	public long getItemId(int position) {
		return position;
	}
	
}
