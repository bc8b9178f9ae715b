/*
 * Shows contacts in a list with section headers, avatars and invite check boxes, and tracks which
 * contacts the user has ticked. setDataList stores the rows and precomputes one header character
 * per row into sortKeyArray. The inner Adapter reads that array to decide where a section header
 * goes. Ticking a box goes through onCheckChange into mSelectedList and notifies
 * OnSelectedUserChangedListener; selectAll does the same in bulk. Rows are drawn against
 * mSelectedList and mInviteDoneList, so after replacing the data or either set,
 * notifyDataSetChanged must be called to redraw.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

public class DigiContactFriendListView extends ListView {
	/**
	 * Rows whose sort key starts with this or FRIEND_SORT_KEY get no letter header; only when such
	 * a row is first in the list does it show the single "joined" header.
	 */
	public static final char DIGI_SORT_KEY = '!';// 已有账号的联系人
	public static final char FRIEND_SORT_KEY = '+';// 朋友

	public static class DigiContactInfo {
		/**
		 * 联系人名字
		 */
		private String mName;
		/**
		 * 手机号或邮箱
		 */
		private String mPhoneNumberOrEmail;
		/**
		 * 排序的key,单字符
		 */
		private String mSortKey;
		/**
		 * 已经是好友了
		 */
		private boolean mIsFriend;

		/**
		 * 是否有账号
		 */
		private boolean mIsHadDigiAccount;

		/**
		 * 头像
		 */
		private String mIconUrl;
		private int mId;
		private boolean mIsNumber;

		public String getName() {
			return mName;
		}

		public void setName(String name) {
			mName = name;
		}

		public String getPhoneNumberOrEmail() {
			return mPhoneNumberOrEmail;
		}

		public void setPhoneNumberOrEmail(String phoneNumber) {
			mPhoneNumberOrEmail = phoneNumber;
		}

		public String getSortKey() {
			return mSortKey;
		}

		public void setSortKey(String sortKey) {
			mSortKey = sortKey;
		}

		public boolean isFriend() {
			return mIsFriend;
		}

		public void setIsFriend(boolean isFriend) {
			mIsFriend = isFriend;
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

		public void setId(int id) {
			this.mId = id;
		}

		public boolean isNumber() {
			return mIsNumber;
		}

		public void setIsNumber(boolean isNumber) {
			this.mIsNumber = isNumber;
		}

		/**
		 * Matches when id, number flag and name are equal and the shorter phone/email appears
		 * inside the longer one, so "13800001111" matches "+8613800001111". All four strings must
		 * be non-null. This is an overload taking DigiContactInfo, so explicit calls such as the
		 * one in setDataList use it, while HashSet membership still uses the inherited Object
		 * equality.
		 */
		public boolean equals(DigiContactInfo o) {
			if (mId != o.mId || mIsNumber != o.mIsNumber)
				return false;
			if (!mName.equals(o.mName))
				return false;

			String bigStr, smallStr;
			bigStr = mPhoneNumberOrEmail;
			smallStr = o.mPhoneNumberOrEmail;
			if (mPhoneNumberOrEmail.length() < o.mPhoneNumberOrEmail.length()) {
				bigStr = o.mPhoneNumberOrEmail;
				smallStr = mPhoneNumberOrEmail;
			}
			return bigStr.contains(smallStr);
		}
	}

	/**
	 * Element type of the list and sets below; adds nothing to DigiContactInfo.
	 */
	public static class DataType extends DigiContactInfo {

	}

	public static class DataListType extends ArrayList<DataType> {
	}

	public static class DataSetType extends HashSet<DataType> {
	}

	/**
	 * 用户头像点击事件回调函数
	 * 
	 */
	public interface OnIconClickListener {
		public void OnClickIcon(View v, DigiContactInfo item);
	}

	public interface OnSelectedUserChangedListener {
		public void onChanged();
	}

	private DataListType mDataList = new DataListType();

	private Adapter mAdapter = new Adapter();
	/**
	 * Contacts ticked for invitation, holding the same instances as mDataList; setDataList rebinds
	 * it whenever the list is replaced.
	 */
	private DataSetType mSelectedList = new DataSetType();
	/**
	 * Contacts whose check box is drawn disabled; filled only through setInviteDoneList.
	 */
	private DataSetType mInviteDoneList = new DataSetType();
	private OnIconClickListener mIconClickListener;
	private OnSelectedUserChangedListener mSelectedUserChangedListener;
	private HashMap<String, Bitmap> mUriBitmapMap = new HashMap<String, Bitmap>();

	public DigiContactFriendListView(Context context) {
		super(context);
	}

	public DigiContactFriendListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The adapter is attached only once inflation from a layout finishes, so a view built in code
	 * through a constructor gets no adapter from this class.
	 */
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

	public void setOnIconClickListener(OnIconClickListener l) {
		mIconClickListener = l;
	}

	/**
	 * One entry per row of mDataList, rebuilt only by setDataList, so editing the list returned by
	 * getDataList in place leaves it out of step with the rows.
	 */
	private int[] sortKeyArray;

	private void initSortKeys() {
		sortKeyArray = new int[mDataList.size()];

		for (int i = 0; i < mDataList.size(); i++) {
			DataType info = mDataList.get(i);

			String sortkey = info.getSortKey();

			// An empty key stores 0, which never equals a real character, so that row gets its own
			// header block; a null key throws here.
			if (sortkey.length() <= 0) {
				sortKeyArray[i] = 0;
			} else {
				// Keeps only the uppercased first character: "bob" stores 'B', while "!" stores
				// '!' unchanged.
				sortKeyArray[i] = sortkey.substring(0, 1).toUpperCase().charAt(0);
			}
		}
	}

	/**
	 * A new instance is made on every bind, so a recycled row's icon reports the contact it
	 * currently shows.
	 */
	private class MyOnIconClickListener implements OnClickListener {
		public DigiContactInfo mItem;

		public void onClick(View v) {
			if (mIconClickListener != null) {
				mIconClickListener.OnClickIcon(v, mItem);
			}
		}
	}

	class Adapter extends BaseAdapter {

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final DataType item = getDataList().get(position);

			// Builds a row only when there is nothing to recycle. Its child views are cached by
			// name in a map kept as the row's tag, and the check box listener is attached once and
			// reads the contact from the box's tag when the event fires.
			if (convertView == null) {

				convertView = View.inflate(getContext(), R.layout.digi_contact_friend_item, null);

				Map<String, Object> vset = new TreeMap<String, Object>();
				TextView catalog = (TextView) convertView.findViewById(R.id.contactitem_catalog);
				TextView nick = (TextView) convertView.findViewById(R.id.mobile_friend_name);
				TextView facebookid = (TextView) convertView.findViewById(R.id.mobile_friend_phone_num);
				ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

				CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.facebook_invite_check_box);
				View addTextView = convertView.findViewById(R.id.text_add);
				View addedTextView = convertView.findViewById(R.id.text_added);

				vset.put("catalog", catalog);
				vset.put("nick", nick);
				vset.put("facebookid", facebookid);
				vset.put("icon", icon);
				vset.put("checkBox", checkBox);
				vset.put("addTextView", addTextView);
				vset.put("addedTextView", addedTextView);

				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						DataType info = (DataType) buttonView.getTag();
						onCheckChange(info, isChecked);
					}
				});

				convertView.setTag(vset);

			}

			final Map<String, Object> vset = (Map<String, Object>) convertView.getTag();
			final TextView catalog = (TextView) vset.get("catalog");
			final TextView nick = (TextView) vset.get("nick");
			final TextView facebookid = (TextView) vset.get("facebookid");
			final ImageView icon = (ImageView) vset.get("icon");

			final CheckBox checkBox = (CheckBox) vset.get("checkBox");
			final View addTextView = (View) vset.get("addTextView");
			final View addedTextView = (View) vset.get("addedTextView");

			// Tagged before setChecked below, because setChecked fires the listener, which must
			// see this row's contact rather than the one the recycled row showed before.
			checkBox.setTag(item);

			icon.setVisibility(View.GONE);

			if (item.isHadDigiAccount()) {
				icon.setVisibility(View.VISIBLE);
				icon.setImageResource(R.drawable.default_avatar);
				// Clearing the tag makes any avatar load still pending for this recycled row
				// discard its result.
				icon.setTag(null);
			}
			String iconUrl = item.getIconUrl();
			if (item.isHadDigiAccount() && iconUrl != null) {
				icon.setImageResource(R.drawable.default_avatar);
				if (iconUrl != "" && iconUrl.startsWith("http")) {
					// 异步加载头像
					final String url = iconUrl;
					// Each load stamps the icon with a fresh timestamp; if the row is rebound
					// before the image arrives, the tag changes and the callback below drops the
					// stale bitmap.
					final long avatarTag = System.currentTimeMillis();
					icon.setTag(avatarTag);
					AsyncImageLoader.getSingleton().loadDrawable(url, icon, 128, 128, new AsyncImageLoader.ImageCallback() {
						public void imageLoaded(Bitmap imageDrawable, ImageView imageView, String imageUrl) {
							if (imageDrawable != null && imageView != null && imageView.getTag() != null
									&& ((Long) imageView.getTag()).longValue() == avatarTag) {
								imageView.setImageBitmap(imageDrawable);
							}
						}
					});
				}
			}

			MyOnIconClickListener listener = new MyOnIconClickListener();
			listener.mItem = item;
			icon.setOnClickListener(listener);

			catalog.setVisibility(View.GONE);
			{
				int sortKey = sortKeyArray[position];
				// A header appears only where the sort key differs from the previous row. For keys
				// '!','!','+','A','A','B', row 0 shows "joined", row 2 ('+') shows nothing, row 3
				// shows "A" and row 5 shows "B".
				if (position == 0 || position > 0 && sortKey != sortKeyArray[position - 1]) {
					if (((sortKey == DIGI_SORT_KEY || sortKey == FRIEND_SORT_KEY) && position == 0)) {
						catalog.setVisibility(View.VISIBLE);
						catalog.setText(R.string.contact_info_joined);
					} else if (sortKey != DIGI_SORT_KEY && sortKey != FRIEND_SORT_KEY) {
						catalog.setVisibility(View.VISIBLE);
						catalog.setText(String.valueOf((char) sortKey));
					}
				}
			}

			nick.setText(item.getName());
			facebookid.setText(item.getPhoneNumberOrEmail());

			checkBox.setVisibility(View.VISIBLE);
			checkBox.setEnabled(true);

			// Contacts with an account get no check box; invited ones get a disabled box; others
			// mirror mSelectedList.
			if (item.isHadDigiAccount()) {
				checkBox.setVisibility(View.GONE);
			} else {

				if (mInviteDoneList.contains(item)) {
					checkBox.setEnabled(false);
				} else {
					checkBox.setChecked(mSelectedList.contains(item));
				}
			}

			addTextView.setVisibility(View.GONE);
			addedTextView.setVisibility(View.GONE);

			// "Added" marks existing friends, "add" marks account holders who are not yet friends,
			// and plain contacts show neither.
			if (item.isFriend()) {
				addedTextView.setVisibility(View.VISIBLE);
			} else if (item.isHadDigiAccount()) {
				addTextView.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

		public final class ViewHolder {
			public ImageView avatar_iv;
			public TextView nickname_tv;
			public TextView last_msg_tv;
			public Drawable defaultDrawable;
		}

		public int getCount() {
			return getDataList().size();
		}

		public Object getItem(int position) {
			return getDataList().get(position);
		}

		public long getItemId(int position) {
			return position;
		}

	};

	final public int[] getSortKey() {
		return sortKeyArray;
	}

	public DataListType getDataList() {
		return mDataList;
	}

	/**
	 * Does not redraw by itself; notifyDataSetChanged must follow.
	 */
	public void setDataList(DataListType data) {
		mDataList = data;
		initSortKeys();
		{
			// mSelectedList holds object references, so each previously ticked contact is swapped
			// for its match in the new list via the content equals above; contacts absent from the
			// new list, such as filtered ones, are dropped.
			DataSetType t = mSelectedList;
			mSelectedList = new DataSetType();

			// 选中了，但被过滤了
			for (DataType temp : t) {
				for (DataType info : mDataList) {
					if (temp.equals(info)) {
						mSelectedList.add(info);
					}
				}
			}
		}
	}

	/**
	 * Also reached from setChecked while rows are bound, so the listener can fire without any real
	 * change in the selection.
	 */
	public void onCheckChange(DataType info, boolean isChecked) {
		if (isChecked) {
			mSelectedList.add(info);
		} else {
			mSelectedList.remove(info);
		}

		if (mSelectedUserChangedListener != null) {
			mSelectedUserChangedListener.onChanged();
		}
	}

	public void selectAll(boolean select) {
		// Clears first, so passing false empties the selection; passing true selects every contact
		// without an account, the only rows with a check box.
		mSelectedList.clear();

		if (select) {
			// 全选
			for (int i = 0; i < mDataList.size(); i++) {
				DataType obj = mDataList.get(i);
				if (!obj.isHadDigiAccount()) {
					mSelectedList.add(obj);
				}
			}
		}

		notifyDataSetChanged();

		if (mSelectedUserChangedListener != null) {
			mSelectedUserChangedListener.onChanged();
		}
	}

	public DataSetType getSelectedList() {
		return mSelectedList;
	}

	/**
	 * Replaces the set without redrawing or notifying the listener; call notifyDataSetChanged
	 * afterwards.
	 */
	public void setSelectedList(DataSetType mSelectedList) {
		this.mSelectedList = mSelectedList;
	}

	public OnSelectedUserChangedListener getSelectedUserChangedListener() {
		return mSelectedUserChangedListener;
	}

	public void setSelectedUserChangedListener(OnSelectedUserChangedListener mSelectedUserChangedListener) {
		this.mSelectedUserChangedListener = mSelectedUserChangedListener;
	}

	public DataSetType getInviteDoneList() {
		return mInviteDoneList;
	}

	public void setInviteDoneList(DataSetType mInvitedList) {
		this.mInviteDoneList = mInvitedList;
	}

}
