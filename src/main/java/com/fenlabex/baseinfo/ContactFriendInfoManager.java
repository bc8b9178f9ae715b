/*
 * Keeps one app-wide list of phone contacts matched to server users, refreshed through
 * NetworkEngine and announced with a ContactFriendInfo broadcast. loadNewest sets a loading flag
 * and requests data. The GetDataListener callbacks refill the shared list in place, clear the flag
 * and broadcast. A refresh starts when the phone contacts provider changes, and once when a
 * UserBean update for the current user arrives. Static helpers read device contacts, read the
 * saved uploaded list from the database and pick the contacts still to upload. The class also
 * builds and launches SMS invitations.
 */
package com.fenlabex.baseinfo;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.Fragment;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONException;
import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.data.db.DataHelper;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.service.WebLog;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.R;
import com.global.context.helper.GlobalContextHelper;
import com.ralrelix.didi.dao.DbUploadedContact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

public class ContactFriendInfoManager implements
		NetworkEngine.GetDataListener<ContactFriendInfoManager.ContactFriendInfoList>,
		BroadcastCenter.Receiver {
	/**
	 * Upper bound on the size of the list getNeedUploadList returns.
	 */
	private static final int MAX_UPLOAD_NUM = 100;
	private static final String LOGTAG = "ContactFriendInfo";

	/**
	 * Created eagerly, so the constructor registers the contacts observer on first use of the
	 * class, and GlobalContextHelper must already hold a context by then.
	 */
	private final static ContactFriendInfoManager sSingleton = new ContactFriendInfoManager();

	public static ContactFriendInfoManager getSingleton() {
		return sSingleton;
	}

	/**
	 * Contact list that converts to and from the JSON array form kept in the database, one object
	 * per entry, in list order.
	 */
	public static class ContactFriendInfoList extends
			ArrayList<ContactFriendInfo> {
		public static final long serialVersionUID = 0;

		public void toDbJson(FastJSONArray obj) {
			for (ContactFriendInfo info : this) {
				FastJSONObject temp = new FastJSONObject();
				info.toDbJson(temp);

				obj.add(temp);
			}
		}

		/**
		 * Appends the parsed entries after any already in the list rather than replacing them.
		 */
		public void fromDbJson(FastJSONArray obj) {
			for (int i = 0; i < obj.size(); i++) {
				FastJSONObject temp = obj.optJSONObject(i);

				ContactFriendInfo info = new ContactFriendInfo();
				info.fromDbJson(temp);

				this.add(info);
			}
		}
	}

	/**
	 * The same instance is returned by getDataList and refilled in place by the callbacks, so
	 * callers holding it see later updates.
	 */
	private ContactFriendInfoList mDataList = new ContactFriendInfoList();

	/**
	 * Stops a second request while one is in flight; loadNewest sets it and only onGetData or
	 * onGetDataError clear it.
	 */
	private boolean mIsLoading = false;

	private ContactFriendInfoManager() {

		Uri uri = Uri
				.parse("content://com.android.contacts/data/phones");
		GlobalContextHelper.getContext().getContentResolver()
				.registerContentObserver(uri, true, new ContentObserver(null) {
					@Override
					public void onChange(boolean selfChange) {
						loadNewest();
					}
				});
	}

	@Override
	public void onReceive(BroadcastId id, Object... args) {
		if (id == BroadcastId.UserBean) {
			// The UserBean broadcast is expected to carry a Bundle as its first argument.
			Bundle bundle = (Bundle) args[0];

			int tempUserId = 0;
			// A bundle without the UserId key yields 0.
			tempUserId = bundle.getInt(UserBean.UpdateUI_Param.UserId.name(), 0);
			if (tempUserId == MyUserInfo.getSingleton().getId()) {

				loadNewest();

				// Unregistering after the first match means later UserBean updates do not start
				// more loads.
				BroadcastCenter.getInstance().removeObserver(this, id);
			}
		}
	}

	public ContactFriendInfoList getDataList() {
		return mDataList;
	}

	public boolean ismIsLoading() {
		return mIsLoading;
	}

	// 返回不含好友和自己的通讯录列表
	public ContactFriendInfoList getDataListExcludeFriends() {
		// An id of 0 marks a contact with no matched user, so those are always kept; the others
		// are dropped when they are a friend or the current user.
		ContactFriendInfoList retList = new ContactFriendInfoList();

		for (ContactFriendInfo contactFriendInfo : mDataList) {
			int id = contactFriendInfo.getId();
			if (id != 0 && FriendInfoManager.getSingleton().isFriendOrMe(id)) {
				continue;
			}

			retList.add(contactFriendInfo);
		}

		return retList;
	}

	public ContactFriendInfo getContactInfo(String mobile) {
		if (mobile != null) {
			for (int j = 0; j < mDataList.size(); j++) {
				ContactFriendInfo info = mDataList.get(j);
				// Suffix match, so a query "+8613800000000" finds a stored "13800000000"; the
				// first match in list order wins.
				if (mobile.endsWith(info.getPhone())) {
					return info;
				}
			}
		}
		return null;
	}

	/**
	 * Reads every phone row sorted by sort_key. Rows with an empty name or number, or whose
	 * normalization throws, are skipped. A failed query gives an empty list.
	 */
	public static ContactFriendInfoList loadLocalList() {
		ContactFriendInfoList retList = new ContactFriendInfoList();

		Uri uri = Uri
				.parse("content://com.android.contacts/data/phones");
		final String[] projection = new String[] { Phone._ID,
				Phone.DISPLAY_NAME, Phone.NUMBER, "sort_key" };

		Cursor cursor = null;
		try {
			cursor = GlobalContextHelper.getContext()
					.getContentResolver()
					.query(uri, projection, null, null,
							"sort_key COLLATE LOCALIZED asc");
		} catch (Throwable e) {
			LogUtility.warn(e);
		}
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String name = cursor.getString(1);
				String number = cursor.getString(2);

				if (name != null && name.length() > 0 && number != null
						&& number.length() > 0) {
					try {
						String realNumber = Utils.normalizeMobileNumber(number);

						ContactFriendInfo match = new ContactFriendInfo();

						match.setName(name);
						match.setPhone(realNumber);

						retList.add(match);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
			try {
				cursor.close();
			} catch (Throwable e) {
				LogUtility.error(e);
			}
		}

		return retList;
	}

	/**
	 * Name and phone are always set; id, icon and friend flag only when a user object is present
	 * and passes the reg_state check.
	 */
	public static ContactFriendInfo parseNetContactInfo(FastJSONObject obj)
			throws FastJSONException {
		ContactFriendInfo match = new ContactFriendInfo();

		match.setName(obj.optString("name"));
		match.setPhone(obj.optString("iphone"));

		FastJSONObject user = obj.optJSONObject("user");
		// reg_state 11 的用户不当作已注册用户
		if (user != null
				&& user.optInt("reg_state") != 11) {
			match.setId(user.optInt("id"));

			// Falls back to profile_image_url2 when profile_image_url is absent.
			match.setIconUrl(user.optString("profile_image_url", null));
			if (match.getIconUrl() == null) {
				match.setIconUrl(user.optString("profile_image_url2", null));
			}

			match.setIsFriend(user.optInt("isFriend") != 0);
		}

		return match;
	}

	/**
	 * Gives an empty list when there is no saved row or its cache is null.
	 */
	public static ContactFriendInfoList loadUploadedSuccessList() {
		ContactFriendInfoList uploadedList = new ContactFriendInfoList();
		DbUploadedContact dbInfo = DataHelper.getUploadedContactList();
		if (dbInfo != null) {
			String cache = dbInfo.getCache();
			if (cache != null) {
				FastJSONArray array = JSON.parseArray(cache);
				uploadedList.fromDbJson(array);
			}
		}
		return uploadedList;
	}
	
	/**
	 * Two queries: visible contacts that have a phone number, then their mobile-type numbers.
	 * Returns null below SDK 5 or when either query fails, and an empty list when no contact
	 * qualifies.
	 */
	public static ContactFriendInfoList loadLocalListNew(){
		ContactFriendInfoList dataList = null;
		if (Build.VERSION.SDK_INT < 5) {
			
		} else {
			dataList = new ContactFriendInfoList();
			ContentResolver cr = GlobalContextHelper.getContext().getContentResolver();
			
			Cursor cursor = null;
			try {
				String queryStr;
				Uri contentUri;
				String[] projection;
				contentUri = Contacts.CONTENT_URI;
				queryStr = Contacts.IN_VISIBLE_GROUP + "= '1' AND " + Contacts.HAS_PHONE_NUMBER+"=1";
				projection = new String[]{Contacts.DISPLAY_NAME, Contacts._ID};
				String colsStr = "";
				for (int i=0; i<projection.length; i++) {
					colsStr += (" " + projection[i]);
				}
				cursor = cr.query(contentUri, projection, queryStr, null, null);	
			}catch(Throwable e) {
				LogUtility.warn(e);
			}
			if (cursor == null) {
				dataList =  null;
			}else {
				int nameFieldColumnIndex = cursor.getColumnIndex(Contacts.DISPLAY_NAME);
				int idFieldColumnIndex = cursor.getColumnIndex(Contacts._ID);
				// Maps contact id to display name so the second query's rows can be named.
				HashMap<Long, String> contactInfoMap = new HashMap<Long, String>();
				while (cursor.moveToNext()) {
					long id = cursor.getLong(idFieldColumnIndex);
					String name = cursor.getString(nameFieldColumnIndex);
					contactInfoMap.put(id, name);
				}
				
				try {
					cursor.close();
				} catch(Throwable e) {
					LogUtility.warn(e);
				}
				
				if (!contactInfoMap.isEmpty()) {
					// Builds the IN list, for example ids 3 and 7 become "(3,7)", in HashMap
					// iteration order.
					String idsStr = "(";
					Set<Long> tempInfos = contactInfoMap.keySet();
					Iterator<Long> iter = tempInfos.iterator();
					while (iter.hasNext()) {
						idsStr += String.valueOf(iter.next());
						if (iter.hasNext()) {
							idsStr += ",";
						}
					}
					idsStr += ")";
					
					Cursor phoneCursor = null;
					try {
						phoneCursor = cr.query(Phone.CONTENT_URI,
								new String[]{Phone.CONTACT_ID, Phone.NUMBER},
								Phone.CONTACT_ID + " in " + idsStr + " AND " + Phone.TYPE + "=" + Phone.TYPE_MOBILE, null, null);
					}catch(Throwable e) {
						LogUtility.warn(e);
					}
					if (phoneCursor == null) {
						dataList = null;
					}else {
						int idIndex = phoneCursor.getColumnIndex(Phone.CONTACT_ID);
						int numberIndex = phoneCursor.getColumnIndex(Phone.NUMBER);
						
						// Unlike loadLocalList, a normalization exception here is not caught per
						// row.
						while (phoneCursor.moveToNext()) {
							long id = phoneCursor.getLong(idIndex);
							String phoneNumber = phoneCursor.getString(numberIndex);
							phoneNumber = Utils.normalizeMobileNumber(phoneNumber);
							String name = contactInfoMap.get(id);
							
							ContactFriendInfo contactInfo = new ContactFriendInfo();
							contactInfo.setName(name);
							contactInfo.setPhone(phoneNumber);
							
							// Linear scan with isEquals keeps one entry per equal contact, for
							// example one person whose mobile number is listed twice.
							boolean isRepeat = false;
							for (ContactFriendInfo item : dataList) {
								if (item.isEquals(contactInfo)) {
									isRepeat = true;
									break;
								}
							}
							
							if (!isRepeat) {
								dataList.add(contactInfo);
							}
						}
						
						try {
							phoneCursor.close();
						}catch(Throwable e) {
							LogUtility.warn(e);
						}
					}
				}
				
			}
		}
		return dataList;
	}
	
	/**
	 * Walks localList in order and keeps entries not isEquals to any uploaded one, stopping at
	 * MAX_UPLOAD_NUM. For example 250 local and 30 uploaded gives the first 100 new ones.
	 */
	public static ContactFriendInfoList getNeedUploadList(ContactFriendInfoList localList, ContactFriendInfoList uploadedSuccessList) {
		ContactFriendInfoList list = new ContactFriendInfoList();
		
		for (ContactFriendInfo info : localList) {
			// Checked before adding, so the result never exceeds MAX_UPLOAD_NUM entries.
			if (list.size() >= MAX_UPLOAD_NUM) {
				break;
			} else {
				boolean isFindUploaded = false;
				for (ContactFriendInfo uploadedInfo : uploadedSuccessList) {
					if (uploadedInfo.isEquals(info)) {
						isFindUploaded = true;
						break;
					}
				}
				if (!isFindUploaded) {
					list.add(info);
				}
			} 
		}
		
		return list;
	}

	public void startInviteMobileFriendActivity(Fragment fragment,
			int requestCode, String contacts, int num) {
		// A null recipient string becomes an empty "smsto:" address.
		if (contacts == null) {
			contacts = "";
		}

		Random random = new Random();
		// Picks one of the six templates, 0 to 5, at random.
		int rand_num = random.nextInt(6);
		String inviteSms = getDefaultSMSContent(rand_num);

		Intent localIntent = new Intent("android.intent.action.SENDTO",
				Uri.parse("smsto:" + contacts));
		localIntent.putExtra("sms_body", inviteSms);
		localIntent.putExtra("exit_on_sent", true);
		// Only launches when some activity can handle the intent, and the result comes back to the
		// fragment under requestCode.
		if (Utils.checkSystemIntent(fragment.getActivity(), localIntent)) {//检查是否有Activity能处理，否则可能没有短信客户端
			fragment.startActivityForResult(localIntent, requestCode);
		}
	}
	/**
	 * Maps rand_num 0 to 5 to a template and a number appended to the invite link. Case 5 also
	 * inserts the user's name, empty if unset. Any other value returns an empty string.
	 */
	public String getDefaultSMSContent(int rand_num) {
		String uname = MyUserInfo.getSingleton().getName();
		if (Utils.isEmpty(uname)) {
			uname = "";
		}
		String link = "http://invite.example/re?";
		int num = 0;
		String SMSContent = "";
		switch (rand_num) {
		case 0:
			num = 12;
			SMSContent = GlobalContextHelper.getContext().getString(R.string.invite_sms1, link + num);
			break;
		case 1:
			num = 4;
			SMSContent = GlobalContextHelper.getContext().getString(R.string.invite_sms2, link + num);
			break;

		case 2:
			num = 5;
			SMSContent = GlobalContextHelper.getContext().getString(R.string.invite_sms3, link + num);
			break;
		case 3:
			num = 10;
			SMSContent = GlobalContextHelper.getContext().getString(R.string.invite_sms4, link + num);
			break;
		case 4:
			num = 11;
			SMSContent = GlobalContextHelper.getContext().getString(R.string.invite_sms5, link + num);
			break;
		case 5:
			num = 13;
			SMSContent = GlobalContextHelper.getContext().getString(R.string.invite_sms6, uname, link + num);
			break;
		}
		// Logs the choice only when a case matched, since num stays 0 otherwise.
		if (num > 0) {
			WebLog.getSingleton().sendSMSStatis(rand_num, num);
		}
		return SMSContent;
	}

	/**
	 * Cached data fills the list but leaves mIsLoading set, as the network request is still
	 * pending.
	 */
	@Override
	public void onGetDataCache(ContactFriendInfoList cache) {
		mDataList.clear();
		mDataList.addAll(cache);
		updateUI();
	}

	@Override
	public void onGetData(ContactFriendInfoList data) {
		mIsLoading = false;

		mDataList.clear();
		mDataList.addAll(data);

		updateUI();
	}

	@Override
	public void onGetDataError(ERROR_CODE.ErrorInfo errorInfo) {
		mIsLoading = false;
		updateUI();
	}

	/**
	 * Calls while a request is in flight are ignored, and the flag is cleared only by a callback.
	 */
	public void loadNewest() {
		if (!mIsLoading) {
			mIsLoading = true;

			boolean isBindMobile = MyUserInfo.getSingleton().getIsBindMobile(
					GlobalContextHelper.getContext());
			NetworkEngine.getSingleton().getContactFriendInfo(isBindMobile,
					this);
		}
	}

	/**
	 * Listeners must read the new contents through getDataList, since the broadcast carries no
	 * arguments.
	 */
	public void updateUI() {
		BroadcastCenter.getInstance().send(BroadcastId.ContactFriendInfo);
	}
}
