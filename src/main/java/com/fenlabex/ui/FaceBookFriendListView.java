/*
 * ListView of friend rows with letter section headers, an invite checkbox on each row and a
 * clickable icon. setDataList replaces the rows and rebuilds sortKeyArray, one key per row, and
 * getView compares each key with the one above it to decide where headers go. Checkbox changes and
 * selectAll keep a set of selected facebook ids and notify OnSelectedUserChangedListener, while
 * ids in the invite-done set are drawn with disabled checkboxes. Icon taps are forwarded with the
 * row's item to OnIconClickListener, and avatars load asynchronously with tag checks so that
 * recycled rows keep the right image.
 */
package com.fenlabex.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlabex.view.R;
import com.fenlabex.view.modules.AsyncImageLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

public class FaceBookFriendListView extends ListView  {
	/**
	 * getView matches these same characters: rows whose key starts with one of them get the joined
	 * label only at position 0 and no letter header anywhere else.
	 */
	public static final char FRIEND_SORT_KEY = '+';
	public static final char DIGI_SORT_KEY = '!';

	static public interface OnSelectedUserChangedListener {
		void onChanged();
	}

	static public interface OnIconClickListener {
		public void OnClickIcon(View view, DataType item);
	}
	
	/**
	 * One row: display name, facebook id, icon URL, sort key and flags. The sort key must be
	 * non-null, because initSortKeys reads its length.
	 */
	static public class DataType {
		private String mName;
		private String mFacebookId;

		private String mIconUrl;
		private String mSortKey;
		private boolean mIsFriend;
		private boolean mIsHasDigiAccount;
		private int mDigiId;
		public String getName() {
			return mName;
		}
		public void setName(String name) {
			this.mName = name;
		}
		public String getFacebookId() {
			return mFacebookId;
		}
		public void setFacebookId(String eid) {
			this.mFacebookId = eid;
		}
		public String getSortKey() {
			return mSortKey;
		}
		public void setSortKey(String key) {
			this.mSortKey = key;
		}
		public boolean isFriend() {
			return mIsFriend;
		}
		public void setIsFriend(boolean isFriend) {
			this.mIsFriend = isFriend;
		}
		public boolean isHasDigiAccount() {
			return mIsHasDigiAccount;
		}
		public void setIsHasDigiAccount(boolean isHasDigiAccount) {
			this.mIsHasDigiAccount = isHasDigiAccount;
		}
		public int getDigiId() {
			return mDigiId;
		}
		public void setDigiId(int digiId) {
			this.mDigiId = digiId;
		}
		public String getIconUrl() {
			return mIconUrl;
		}
		public void setIconUrl(String iconUrl) {
			this.mIconUrl = iconUrl;
		}
	}

	static public class DataListType extends ArrayList<DataType> {
		static final long serialVersionUID = 0L;
	}

	private DataListType mDataList = new DataListType();
	private Adapter mAdapter = new Adapter();
	/**
	 * Facebook ids of the rows checked for invitation; selectAll adds only rows where
	 * isHasDigiAccount is false.
	 */
	private HashSet<String> mSelectedList = new HashSet<String>();
	/**
	 * Ids that getView draws with a disabled checkbox. addToInviteDoneList adds to this set, and
	 * nothing here removes from it.
	 */
	private HashSet<String> mInviteDoneList = new HashSet<String>();
	/**
	 * Holds one entry per mDataList row, parallel by index, and is rebuilt only by setDataList.
	 */
	private int[] sortKeyArray;
	private OnIconClickListener mIconClickListener;
	private OnSelectedUserChangedListener mSelectedUserChangedListener;

	public FaceBookFriendListView(Context context) {
		super(context);
	}

	public FaceBookFriendListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Attaches the adapter once the view has been inflated from XML.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		setScrollingCacheEnabled(false);
		setAdapter(mAdapter);
	}


	public Object getItem(int position) {
		return mAdapter.getItem(position);
	}

	public void notifyDataSetChanged() {
		mAdapter.notifyDataSetChanged();
	}

	public OnIconClickListener getOnIconClickListener() {
		return mIconClickListener;
	}

	public void setOnIconClickListener(OnIconClickListener clickListener) {
		this.mIconClickListener = clickListener;
	}
	
	/**
	 * Stores the character code of each row's uppercased first sort-key character, or 0 for an
	 * empty key; for example, "smith" gives 'S', which is 83. A null key would throw here.
	 */
	private void initSortKeys() {
		sortKeyArray = new int[mDataList.size()];
		int dataSize = mDataList.size();
		int i = 0;
		while (i < dataSize) {
			DataType item = mDataList.get(i);
			String js = item.getSortKey();
			if (js.length() <= 0) {
				sortKeyArray[i] = 0;
			} else {
				sortKeyArray[i] = (int) (js.toUpperCase().charAt(0));
			}
			++i;
		}
	}

	public final int[] getSortKey() {
		return sortKeyArray;
	}

	public DataListType getDataList() {
		return mDataList;
	}

	/**
	 * Lists that change size must be set through this method rather than edited through
	 * getDataList, because getView indexes sortKeyArray by position and only this method rebuilds
	 * it. It doesn't notify the adapter, so call notifyDataSetChanged afterwards to redraw.
	 */
	public void setDataList(DataListType dataList) {
		this.mDataList = dataList;
		initSortKeys();
	}

	/**
	 * Each row's checkbox listener calls this, including when getView's setChecked changes a
	 * recycled checkbox's state, so it can run during scrolling as well as on taps.
	 */
	public void onCheckChange(String facebookId, boolean isSelected) {
		if (isSelected) {
			mSelectedList.add(facebookId);
		} else {
			mSelectedList.remove(facebookId);
		}

		if (mSelectedUserChangedListener != null) {
			mSelectedUserChangedListener.onChanged();
		}
	}

	/**
	 * Clears the selection and, when selecting, adds only rows where isHasDigiAccount is false,
	 * the only rows that show a checkbox. It then redraws so the checkboxes match and notifies the
	 * listener once.
	 */
	public void selectAll(boolean isSelected) {
		mSelectedList.clear();
		if (isSelected) {
			for (int n = 0; n < mDataList.size(); n++) {
				DataType u = (DataType) mDataList.get(n);
				if (!u.isHasDigiAccount())
					mSelectedList.add(u.getFacebookId());
			}
		}

		notifyDataSetChanged();

		if (mSelectedUserChangedListener != null) {
			mSelectedUserChangedListener.onChanged();
		}
	}

	public HashSet<String> getSelectedList()
	{
		return mSelectedList;
	}
	/**
	 * Stores the given set itself, so later selection changes also change the caller's set.
	 */
	public void setSelectedList(HashSet<String> mSelectedList) {
		this.mSelectedList = mSelectedList;
	}

	public OnSelectedUserChangedListener getSelectedUserChangedListener() {
		return mSelectedUserChangedListener;
	}

	public void setSelectedUserChangedListener(OnSelectedUserChangedListener listener) {
		this.mSelectedUserChangedListener = listener;
	}

	/**
	 * Per-row icon listener that keeps the item it was bound with and forwards to
	 * mIconClickListener only if one is set.
	 */
	private class MyOnIconClickListener implements OnClickListener {
		public DataType mItem;
		@Override
		public void onClick(View view) {
			if (mIconClickListener != null) {
				mIconClickListener.OnClickIcon(view, mItem);
			}
		}
	}

	/**
	 * Removes one id without notifying the selection listener or redrawing.
	 */
	public void removeFromSelectedList(String sphoneNumber) {
		mSelectedList.remove(sphoneNumber);
	}

	public void addToInviteDoneList(String sphoneNumber) {
		mInviteDoneList.add(sphoneNumber);
	}

	public HashSet<String> getInviteDoneList() {
		return mInviteDoneList;
	}

	/**
	 * Builds row views from mDataList; item ids are simply positions.
	 */
	class Adapter extends BaseAdapter {
		public final class ViewHolder {
			public TextView nickname_tv;
			public TextView last_msg_tv;
			public Drawable defaultDrawable;
			public ImageView avatar_iv;
			public TextView friendStateTextView;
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
			return position;
		}

		@SuppressWarnings("unchecked")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			DataType item = mDataList.get(position);

			TextView catalog;
			TextView nick;
			TextView facebookid;
			ImageView icon;
			CheckBox checkBox;
			View addTextView;
			View addedTextView;
			if (convertView == null) {
				convertView = inflate(getContext(), R.layout.facebook_friend_item, null);

				// Row subviews are cached by name in a map kept as the view's tag, and read back
				// below when the view is recycled.
				Map<String, Object> vset = new TreeMap<String, Object>();
				catalog = (TextView) convertView.findViewById(R.id.contactitem_catalog);
				nick = (TextView) convertView.findViewById(R.id.mobile_friend_name);
				facebookid = (TextView) convertView.findViewById(R.id.mobile_friend_phone_num);
				icon = (ImageView) convertView.findViewById(R.id.icon);
				checkBox = (CheckBox) convertView.findViewById(R.id.facebook_invite_check_box);
				addTextView = convertView.findViewById(R.id.text_add);
				addedTextView = convertView.findViewById(R.id.text_added);

				vset.put("catalog", catalog);
				vset.put("nick", nick);
				vset.put("facebookid", facebookid);
				vset.put("icon", icon);
				vset.put("checkBox", checkBox);
				vset.put("addTextView", addTextView);
				vset.put("addedTextView", addedTextView);

				// Added once per inflated row. It reads the id from the checkbox's tag, so a
				// recycled checkbox reports the row it currently shows.
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						onCheckChange((String) buttonView.getTag(), isChecked);
					}
				});

				convertView.setTag(vset);
			}
			else {
				Map<String, Object> vset = (Map<String, Object>) convertView.getTag();
				catalog = (TextView) vset.get("catalog");
				nick = (TextView) vset.get("nick");
				facebookid = (TextView) vset.get("facebookid");
				icon = (ImageView) vset.get("icon");
				checkBox = (CheckBox) vset.get("checkBox");	
				addTextView = (View) vset.get("addTextView");
				addedTextView = (View) vset.get("addedTextView");
			}

			String szFBID = item.getFacebookId();
			// The tag must be set before setChecked below, because setChecked can fire the
			// listener, which reads this tag.
			checkBox.setTag(szFBID);


			MyOnIconClickListener iconListener = new MyOnIconClickListener();
			iconListener.mItem = item;
			icon.setOnClickListener(iconListener);
			// setOnClickListener makes the icon clickable, so rows without an account switch that
			// off afterwards; a recycled icon becomes clickable again on its next bind.
			if(!item.isHasDigiAccount()){				
				icon.setClickable(false);
			}

			catalog.setVisibility(View.GONE);
			// A header appears only where the key differs from the row above. For example, keys
			// '+', '+', 'A', 'B' give the joined label on row 0, "A" on row 2 and "B" on row 3.
			int sortKey = sortKeyArray[position];
			if (position == 0 || (position > 0 && sortKey != sortKeyArray[position - 1])) {
				if ((sortKey == '!' || sortKey == '+') && position == 0) {
					catalog.setVisibility(View.VISIBLE);
					catalog.setText(R.string.contact_info_joined);
				} else if (sortKey == '!' || sortKey == '+') {
				} else {
					catalog.setVisibility(View.VISIBLE);
					catalog.setText(String.valueOf((char) sortKey));
				}
			}

			nick.setText(item.getName());
			facebookid.setVisibility(View.GONE);
			addTextView.setVisibility(View.GONE);
			addedTextView.setVisibility(View.GONE);
			
			// Friends show the added marker, non-friends with an account show the add marker, and
			// other rows show neither.
			if (item.isFriend())
				addedTextView.setVisibility(View.VISIBLE);
			else if (item.isHasDigiAccount())
				addTextView.setVisibility(View.VISIBLE);
			
			// Rows with an account have no checkbox, invited rows show a disabled one, and the
			// rest reflect mSelectedList.
			if (item.isHasDigiAccount()) {
				checkBox.setVisibility(View.GONE);
			} else {
				checkBox.setVisibility(View.VISIBLE);

				if (mInviteDoneList.contains(szFBID)) {
					checkBox.setVisibility(View.VISIBLE);
					checkBox.setEnabled(false);
				} else {
					checkBox.setEnabled(true);
					checkBox.setVisibility(View.VISIBLE);
					checkBox.setChecked(mSelectedList.contains(szFBID));
				}
			}

			// Resetting the tag and image clears a recycled row, so a load still pending for its
			// old row fails the tag check below.
			icon.setTag("");
			icon.setImageResource(R.drawable.default_avatar);
			
			String iconUrl = item.getIconUrl();
			if (iconUrl != null && iconUrl.length() > 0) {
				if(iconUrl.startsWith("http"))
				{
					// Each bind tags the icon with a fresh timestamp, and the callback sets the
					// bitmap only if that tag still matches, so a load that finishes after the
					// view was rebound is dropped. URLs that don't start with http keep the
					// default avatar.
					final long avatarTag = System.currentTimeMillis();
					icon.setTag(avatarTag);
					AsyncImageLoader.getSingleton().loadDrawable(iconUrl,
							icon, 128, 128,
							new AsyncImageLoader.ImageCallback() {
								@Override
								public void imageLoaded(Bitmap imageDrawable,
										ImageView imageView, String imageUrl) {
									if (imageDrawable != null && imageView != null
											&& imageView.getTag() instanceof Long) {
										long tag = (Long) imageView.getTag();
										if(tag == avatarTag)
											imageView.setImageBitmap(imageDrawable);
									}
								}
							});
				}
				icon.setVisibility(View.VISIBLE);					
			}

			return (convertView);
		}

	}

}
