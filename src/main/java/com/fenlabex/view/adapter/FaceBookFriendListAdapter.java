/*
 * Shows Facebook friends with the same first-letter headers, "Add"/"Added" labels and invite
 * checkboxes as the contact adapter, with each row keyed by Facebook id. setDataList stores the
 * list and rebuilds the parallel sort-key array that getView reads, so the list should be replaced
 * only through it. Selections are exact Facebook-id strings, and setDataList does not re-filter
 * them. onCheckChange and selectAll refresh the list and call the optional listener.
 * removeFromSelectedList, addToInviteDoneList and setSelectedList change state without refreshing.
 */
package com.fenlabex.view.adapter;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlabex.utils.DefaultAvatarUtils;
import com.fenlabex.view.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import net.frakbot.imageviewex.ImageViewNext;

public class FaceBookFriendListAdapter extends BaseAdapter {
	
	
	/**
	 * Holds one Facebook friend. getView reads its fields directly rather than through the
	 * getters.
	 */
	public static class DataType 
	{
		private String mName;
		private String mFacebookId;
		private String mSortKey;
		private boolean mIsFriend;
		private boolean mIsHasDigiAccount;
		private int mDigiId;
		private String mIconUrl;
		
		public String getName() {
			return mName;
		}
		public void setName(String mName) {
			this.mName = mName;
		}
		public String getFacebookId() {
			return mFacebookId;
		}
		public void setFacebookId(String mFacebookId) {
			this.mFacebookId = mFacebookId;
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
		public boolean isHasDigiAccount() {
			return mIsHasDigiAccount;
		}
		public void setIsHasDigiAccount(boolean mIsHasDigiAccount) {
			this.mIsHasDigiAccount = mIsHasDigiAccount;
		}
		public int getDigiId() {
			return mDigiId;
		}
		public void setDigiId(int mDigiId) {
			this.mDigiId = mDigiId;
		}
		public String getIconUrl() {
			return mIconUrl;
		}
		public void setIconUrl(String mIconUrl) {
			this.mIconUrl = mIconUrl;
		}
	}
	
	/**
	 * serialVersionUID keeps the serialized form's version fixed for this list type.
	 */
	public static class DataListType extends ArrayList<DataType> {

		// For java.io.Serializable
		static final long serialVersionUID = 0L;
	} 
	

	public final class ViewHolder {
		
		public ImageView avatar_iv;					
		public TextView nickname_tv;
		public TextView friendStateTextView;
		
		public TextView last_msg_tv;
		public Drawable defaultDrawable;
	}

	/**
	 * Same meaning as in the contact adapter: rows with these keys get only the "joined" header,
	 * and only at position 0.
	 */
	public static final char FRIEND_SORT_KEY = '+';
	public static final char DIGI_SORT_KEY = '!';
	
	private DataListType mDataList = new DataListType();
		
	public static interface OnIconClickListener
	{
		void OnClickIcon(View v, DataType item);
	}
	
	private OnIconClickListener mIconClickListener;
	
	public OnIconClickListener getOnIconClickListener() {
		return mIconClickListener;
	}

	public void setOnIconClickListener(OnIconClickListener mIconClickListener) {
		this.mIconClickListener = mIconClickListener;
	}

	private class MyOnIconClickListener implements View.OnClickListener
	{
		public DataType mItem;

		
		@Override
		public void onClick(View v) {
			if(mIconClickListener != null)
			{
				mIconClickListener.OnClickIcon(v, mItem);
			}
		}
	}

		

	/**
	 * Holds one entry per list position, with the uppercased first character of the sort key or 0
	 * for an empty key. A null key throws NullPointerException.
	 */
	private int []sortKeyArray;

	private void initSortKeys() {
		this.sortKeyArray = new int[mDataList.size()];
		int i = mDataList.size();
		for (int j = 0; j < i; j++) {
			
			DataType item = (DataType)mDataList.get(j);
			String sortkey = item.mSortKey;
			if (sortkey.length() <= 0) {
				this.sortKeyArray[j] = 0;
			} else {
				this.sortKeyArray[j] = sortkey.toUpperCase().charAt(0);
			}
		}
	}

	public FaceBookFriendListAdapter() {
	}

	public final int[] getSortKey() {
		return this.sortKeyArray;
	}

	public DataListType getDataList() {
		return mDataList;
	}
	
	/**
	 * Only rebuilds the sort keys; existing selections are kept as they are.
	 */
	public void setDataList(DataListType mFriendList) {
		this.mDataList = mFriendList;
		this.initSortKeys();
	}
	
	
	
	//Invite control
	private HashSet<String> mSelectedList = new HashSet<String>();
	/**
	 * Ids in this set make getView disable the row's checkbox.
	 */
	private HashSet<String> mInviteDoneList = new HashSet<String>();
		
	private OnSelectedUserChangedListener mSelectedUserChangedListener;
	
	public OnSelectedUserChangedListener getSelectedUserChangedListener() {
		return mSelectedUserChangedListener;
	}

	public void setSelectedUserChangedListener(
			OnSelectedUserChangedListener mSelectedUserChangedListener) {
		this.mSelectedUserChangedListener = mSelectedUserChangedListener;
	}

	/**
	 * Does not refresh the list or call the listener, so the caller must call
	 * notifyDataSetChanged.
	 */
	public void removeFromSelectedList(String szFacebookId)
	{
		mSelectedList.remove(szFacebookId);
	}
	
	/**
	 * The disabled checkbox appears only after the next refresh, since this method does not call
	 * notifyDataSetChanged.
	 */
	public void addToInviteDoneList(String szFacebookId)
	{	
		mInviteDoneList.add(szFacebookId);
	}

	public HashSet<String> getInviteDoneList()
	{
		return mInviteDoneList;
	}
	
	public static interface OnSelectedUserChangedListener
	{
		void onChanged();
	}
	
	/**
	 * Toggles the id: a failed add means it was present, so it is removed. The listener runs
	 * before the refresh.
	 */
	public void onCheckChange(String szFacebookId)
	{
		if(!mSelectedList.add(szFacebookId))
		{
			mSelectedList.remove(szFacebookId);
		}
		
		if(mSelectedUserChangedListener != null)
		{
			mSelectedUserChangedListener.onChanged();
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * Selects only friends without an account, whose checkbox getView shows. The refresh comes
	 * before the listener call.
	 */
	public void selectAll(boolean isSelect)
	{
		mSelectedList.clear();

		if(isSelect)
		{
			int i = 0;
			for(; i < mDataList.size() ; i ++)
			{
				DataType item = mDataList.get(i);
				if(!item.isHasDigiAccount())
				{
					mSelectedList.add(item.getFacebookId());
				}
			}
		}
		
		notifyDataSetChanged();
		
		if(mSelectedUserChangedListener != null)
		{
			mSelectedUserChangedListener.onChanged();
		}
	}
	
	public HashSet<String> getSelectedList() {
		return mSelectedList;
	}

	/**
	 * Stores the caller's set itself, so later toggles change that same set. No refresh is made.
	 */
	public void setSelectedList(HashSet<String> mSelectedList) {
		this.mSelectedList = mSelectedList;
	}

	/**
	 * Inflates and caches the row's views in a tag map only when there is no convertView to reuse.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		DataType item = mDataList.get(position);
		if(convertView == null)
		{
			convertView = View.inflate(parent.getContext(), R.layout.facebook_friend_item, null);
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

		String szFBID = item.getFacebookId();
		// The tag is the Facebook id string, unlike the contact adapter, which tags the whole
		// entry.
		checkBox.setTag(szFBID);
		MyOnIconClickListener iconListener = new MyOnIconClickListener();
		iconListener.mItem = item;
		
		
		if(!item.mIsHasDigiAccount)
		{
			icon.setClickable(false);
		}
		
		catalog.setVisibility(View.GONE);
		// Header rule: show one at position 0 and where the key changes from the previous row. For
		// example, keys 'A','A','B' give "A" at 0 and "B" at 2.
		int sortKey = sortKeyArray[position];
		if (position == 0 || (position > 0 && sortKey != sortKeyArray[position - 1])) {
			if (sortKey == FaceBookFriendListAdapter.DIGI_SORT_KEY || sortKey == FaceBookFriendListAdapter.FRIEND_SORT_KEY) 
			{
				if (position == 0) {
					catalog.setVisibility(View.VISIBLE);
					catalogText.setText(R.string.contact_info_joined);
				}
			} else {
				catalog.setVisibility(View.VISIBLE);
				catalogText.setText(String.valueOf((char) sortKey));
			}
		}
		nick.setText(item.mName);
		
		
		
		// The id is never shown, so the second text line stays hidden.
		facebookid.setVisibility(View.GONE);
		
		//"Add" "Added" "Invite" check
		
		addTextView.setVisibility(View.GONE);
		addedTextView.setVisibility(View.GONE);

		if (item.mIsFriend) 
		{
			addedTextView.setVisibility(View.VISIBLE);
		} 
		else if (item.mIsHasDigiAccount) 
		{
			addTextView.setVisibility(View.VISIBLE);
		}
		

		// Account holders get no checkbox. For the others it is disabled once invited, or
		// otherwise checked when the id is in mSelectedList by exact match.
		if(item.mIsHasDigiAccount)
		{
			checkBox.setVisibility(View.GONE);

		}
		else 
		{
			checkBox.setVisibility(View.VISIBLE);
			
			if(!mInviteDoneList.contains(szFBID))
			{
				
				checkBox.setEnabled(true);
				checkBox.setVisibility(View.VISIBLE);
				checkBox.setChecked(mSelectedList.contains(szFBID));
			}
			else
			{
				checkBox.setVisibility(View.VISIBLE);
				checkBox.setEnabled(false);
			}
		}
		
		// Sets the default avatar for the id, then asks ImageViewNext to load from disk or the URL
		// when the URL is non-empty.
		icon.setImageResource(DefaultAvatarUtils.getDefaultDrawableId(item.mDigiId));		
		
		String iconUrl = item.mIconUrl;
		
		if(iconUrl != null && iconUrl.length() > 0)
		{					
			icon.setVisibility(View.VISIBLE);
			icon.loadFromDiskOrUrl(iconUrl, null);
		}
		
		return convertView;
	}

	@Override
	public int getCount() {
		return getDataList().size();
	}

	@Override
	public Object getItem(int position) {
		return getDataList().get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the position as the id, so ids do not stay with a friend when the list changes.
		return position;
	}
	
}
