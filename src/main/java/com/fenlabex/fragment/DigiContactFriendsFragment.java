/*
 * Shows the device's contacts as a selectable list and invites the chosen ones by SMS or email
 * through the system's compose apps. While the fragment is resumed, a broadcast receiver rebuilds
 * the list from ContactFriendInfoManager with parseData and pushes it into the list view. Each
 * rebuild, and each selection change, refreshes the invite button's label and enabled state.
 * inviteFriends splits the selection into phone numbers and email addresses. The phone numbers go
 * to an SMS composer whose result comes back through onActivityResult. The alphabet scroll bar
 * jumps the list to the first entry whose sort key starts with the touched letter.
 */
package com.fenlabex.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.fenlabex.baseinfo.ContactFriendInfo;
import com.fenlabex.baseinfo.ContactFriendInfoManager;
import com.fenlabex.baseinfo.FriendInfoManager;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.service.WebLog;
import com.fenlabex.ui.AlphabetScrollBar;
import com.fenlabex.ui.DigiContactFriendListView;
import com.fenlabex.ui.DigiContactFriendListView.DataType;
import com.fenlabex.ui.DigiContactFriendListView.DigiContactInfo;
import com.fenlabex.ui.DigiContactFriendListView.OnSelectedUserChangedListener;
import com.fenlabex.ui.IAlphabetScrollBarListenter;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.profile.ProfileCard;
import com.global.context.helper.GlobalContextHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DigiContactFriendsFragment extends Fragment {
	public static final String SORT_KEY="sort_key";
	private AlphabetScrollBar alphabetScrollBar;
	LocalContactInfoReadFinishReceiver mReceiver;
	DigiContactFriendListView.DataListType mDataList = new DigiContactFriendListView.DataListType();
	private DigiContactFriendListView mListView;
	private CheckBox mAllCheckBox;
	private Button mInviteButton;
	private PendingIntent mSendPendingIntent;
	Dialog mLoadingDialog;
	OnIconClickListener mOnIconClickListener = new OnIconClickListener();
	/**
	 * True only until the first onResume after a creation with no saved state; it limits the
	 * automatic SMS composer launch to that first resume.
	 */
	boolean mIsFristCreate;

	public class OnIconClickListener implements
			DigiContactFriendListView.OnIconClickListener {

		@Override
		public void OnClickIcon(View v, DigiContactInfo item) {
		}
	}

	private View.OnClickListener mOnButtonInviteListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			inviteFriends();
		}
	};

	private OnCheckedChangeListener mOnCheckBoxAllListener = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			mListView.selectAll(isChecked);
		}
	};

	private OnSelectedUserChangedListener mOnSelectedUserChangedListener = new OnSelectedUserChangedListener() {

		@Override
		public void onChanged() {
			// With one contact selected the singular template is used and with two or more the
			// plural one, each formatted with the count; with zero the button is disabled and gets
			// its default label.
			int selectedCount = mListView.getSelectedList().size();
			if (selectedCount>0) {
				mInviteButton.setEnabled(true);
				String result = "";
				if (selectedCount>1) {
					result = DigiContactFriendsFragment.this.getString(R.string.invite_num_friends);
				} else {
					result = DigiContactFriendsFragment.this.getString(R.string.invite_num_friend);
				}
				String strButton = String.format(result, selectedCount);
				mInviteButton.setText(strButton);
			} else {
				mInviteButton.setEnabled(false);
				mInviteButton.setText(R.string.contact_search_account_recommend_friend);
			}
		}
	};

	public DigiContactFriendsFragment()
	{

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIsFristCreate = (savedInstanceState == null);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter(
				ContactFriendInfoManager.ON_INFO_CHANGED);
		mReceiver = new LocalContactInfoReadFinishReceiver();
		this.getActivity().registerReceiver(mReceiver, filter);
		// Calls the receiver directly with null arguments so the list is built at once instead of
		// waiting for a broadcast; onReceive ignores both arguments.
		mReceiver.onReceive(null, null);

		// On a fresh creation with no contacts, opens the SMS composer with no recipients;
		// mobileNum 0 keeps this launch out of the statistics.
		if(mDataList==null || ( mDataList.isEmpty() && mIsFristCreate) )
		{
			startInviteMobileFriendActivity(null,0);
		}
		
		mIsFristCreate = false;
	}

	@Override
	public void onPause() {
		// Pairs with the registration in onResume, so each resume registers exactly one receiver.
		this.getActivity().unregisterReceiver(mReceiver);
		mReceiver = null;
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
		// Any exception during setup is only printed, so the returned view may be null or only
		// partly wired.
		try {
			view = inflater
					.inflate(
							R.layout.digi_contact_friends_fragment,
							container, false);

			mListView = (DigiContactFriendListView) view
					.findViewById(R.id.contact_friend_lv);
			mListView.setSelectedUserChangedListener(mOnSelectedUserChangedListener);
			mListView.setOnIconClickListener(mOnIconClickListener);
			setupListView();
			View emptyView = view.findViewById(R.id.empty);
			mListView.setEmptyView(emptyView);
			alphabetScrollBar = (AlphabetScrollBar) view.findViewById(R.id.address_scrollbar);
			BaseListhScrollKeyChangedListener selectCallBack = new BaseListhScrollKeyChangedListener();
			alphabetScrollBar.setCallback(selectCallBack);

			mInviteButton = (Button) view.findViewById(R.id.button_invite);
			mInviteButton.setOnClickListener(mOnButtonInviteListener);

			mAllCheckBox = (CheckBox) view.findViewById(R.id.checkbox_all);
			mAllCheckBox.setOnCheckedChangeListener(mOnCheckBoxAllListener);

			// Sets the button's initial disabled state and label before the user selects anything.
			mOnSelectedUserChangedListener.onChanged();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return view;
	}

	private void inviteFriends() {
		DigiContactFriendListView.DataSetType infos = mListView.getSelectedList();
		Iterator<DataType> iter = infos.iterator();
		String phoneNumbersStr = new String();
		int mobileNum = 0;
		ArrayList<DataType> emailInfos = new ArrayList<DataType>();
		while (iter.hasNext()) {
			DataType info = iter.next();
			// Phone numbers are joined with commas, for example two selected numbers 123 and 456
			// give "123,456" with mobileNum 2; every other entry is treated as an email address.
			if( info.isNumber() == true )
			{
				if (phoneNumbersStr.length() > 0)
					phoneNumbersStr += ",";
				phoneNumbersStr += info.getPhoneNumberOrEmail();
				mobileNum++;
			} else {
				emailInfos.add(info);
			}
		}

		// A mixed selection launches both the email composer and the SMS composer.
		if (emailInfos.size() > 0) {
			String inviteSms = this.getString(R.string.invite_sms1, LoginInfo
					.getSingleton().getId());
			Intent localIntent = new Intent("android.intent.action.SENDTO",
					Uri.parse("mailto:"));
			String[] recipients = new String[emailInfos.size()];
			for (int i = 0; i < emailInfos.size(); i++) {
				recipients[i] = emailInfos.get(i).getPhoneNumberOrEmail();
			}
			localIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
			localIntent.putExtra(android.content.Intent.EXTRA_TEXT, inviteSms);
			// Starts the activity only if Utils.checkSystemIntent accepts the intent.
			if (Utils.checkSystemIntent(getActivity(), localIntent)) {
				startActivityForResult(localIntent, 0);
			}
		}

		if (phoneNumbersStr.length() > 0) {
			startInviteMobileFriendActivity(phoneNumbersStr,mobileNum);
		}
	}

	public void startInviteMobileFriendActivity(String strNumbers, int mobileNum) {

		// A null becomes an empty string, giving a bare "smsto:" URI, so the user chooses the
		// recipients in the SMS app.
		if(strNumbers==null)
			strNumbers="";
		
		// The value 9 selects the case 9 template in getDefaultSMSContent, and the same value is
		// sent with the statistics.
		int rand_num = 9;
		if(mobileNum>0)
			WebLog.getSingleton().sendSMSStatis(rand_num, mobileNum);

		String inviteSms = this.getDefaultSMSContent(rand_num);
		Intent localIntent = new Intent("android.intent.action.SENDTO",
				Uri.parse("smsto:"+strNumbers));
		localIntent.putExtra("sms_body", inviteSms);
		localIntent.putExtra("exit_on_sent", true); 
		if (Utils.checkSystemIntent(this.getActivity(), localIntent)) {
			// The request code is the ordinal of InviteMobile, and onActivityResult compares
			// against that same ordinal.
			startActivityForResult(localIntent,RequestCode.InviteMobile.ordinal());
			registerSmsObserver();
		}
	}

	private PendingIntent addSmsSendReceiver() {
		String SENT_SMS_ACTION = "SENT_SMS_ACTION";

		// 创建广播Intent
		Intent sentIntent = new Intent(SENT_SMS_ACTION);
		// 设置需要PendingIntent对象执行的操作和相关信息
		PendingIntent sentPI = PendingIntent.getBroadcast(
				GlobalContextHelper.getContext(), 0, sentIntent, 0);

		// 动态注册一个广播接收器，用于监听短信发送状态
		GlobalContextHelper.getContext().registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				LogUtility.trace("send mobile invite: " + this.getResultCode()
						+ " " + intent);

				// 判断短信是否发送成功
				switch (this.getResultCode()) {
				case Activity.RESULT_OK:

					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:

					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:

					break;
				}
			}
		}, new IntentFilter(SENT_SMS_ACTION));

		return sentPI;
	}

	// 发送短信息
	private void sendSmsMessage(String destinationAddress, String text,
			PendingIntent sentIntent, PendingIntent deliveryIntent) {
		// 获取短信管理器
		android.telephony.SmsManager smsManager = android.telephony.SmsManager
				.getDefault();

		// 根据短信内容的长度，获取拆分之后的内容列表
		List<String> divideContents = smsManager.divideMessage(text);
		for (String sms : divideContents) {
			// 调用发送短信方法
			smsManager.sendTextMessage(destinationAddress, null, sms,
					sentIntent, deliveryIntent);
		}
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode,
			Intent paramIntent) {
		super.onActivityResult(requestCode, resultCode, paramIntent);

		// Only the SMS composer's result is handled; the email composer uses request code 0, which
		// equals None's ordinal.
		if (requestCode == RequestCode.InviteMobile.ordinal()) {
			LogUtility.trace("send mobile invite: " + resultCode + " "
					+ paramIntent);
			unregisterSmsObserver();
		}
	}

	private static SmsObserver sObserver = null;

	private void registerSmsObserver() {
		if (DigiContactFriendsFragment.sObserver == null) {
		}
	}

	private static void unregisterSmsObserver() {
		if (DigiContactFriendsFragment.sObserver != null) {

		}
	}

	public static class SmsObserver extends ContentObserver {

		public SmsObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			LogUtility.trace("send mobile invite: " + selfChange);
			unregisterSmsObserver();
		}
	}

	private void setupListView() {
		// Item clicks are ignored when the position falls outside mDataList.
		mListView.setScrollingCacheEnabled(false);
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				if (position >= 0 && position < mDataList.size()) {
					DataType item = (DataType) mListView.getItem(position);
					boolean hadAccount = item.isHadDigiAccount();
					item.isFriend();
					// Contacts who have an account open their ProfileCard. For any other row, a
					// click toggles the row's checkbox, taken from the map in the row view's tag,
					// but only if that checkbox is enabled.
					if (hadAccount) {
						Intent intent = new Intent(DigiContactFriendsFragment.this
								.getActivity(), ProfileCard.class);
						try {
							intent.putExtra("USER_ID",
									item.getId());
							intent.putExtra("FROM",
									6);
						} catch (Exception e) {
							LogUtility.error(e);
						}
						DigiContactFriendsFragment.this.startActivity(intent);
					} else {
						@SuppressWarnings("unchecked")
						Map<String, Object> map = (Map<String, Object>) view
								.getTag();
						CheckBox checkBox = (CheckBox) map
								.get("checkBox");
						if (checkBox.isEnabled())
							checkBox.setChecked(!checkBox.isChecked());
					}
				}
			}
		});
	}

	/**
	 * @功能 滚动选定触发的事件
	 */
	class BaseListhScrollKeyChangedListener implements
			IAlphabetScrollBarListenter {
		@Override
		public final void selected(String key) {
			setSelected(key);
		}
	}

	/**
	 * @功能 设置选中滚动条中的位置
	 * @param key
	 */
	private void setSelected(String key)
	{
        // The search key scrolls to the top. Any other key is matched by its first character
        // against the list view's sort keys, and the list selects one past the first matching
        // index; if no key matches, nothing moves.
        if(! getString(R.string.scroll_bar_search).equals(key))
		{
        	char keyChar = key.charAt(0);
        	int[] sortKeys = mListView.getSortKey();
        	for ( int i = 0 ; i < sortKeys.length ; ++i )
        	{
        		if (keyChar==sortKeys[i])
        		{
        			int position = i+1;
        			mListView.setSelection(position);
        			break;
        		}
        	}
		}
        else
        {
        	mListView.setSelection(0);
        }
	}
	
	/**
	 * The ordinals are used as request codes, so reordering these constants changes the codes.
	 */
	private enum RequestCode {
		None, 
		InviteMobile
	}

	private void createLoadingDialog() {
		// Creates the dialog only when none exists; destroyLoadingDialog clears the field so a
		// later call can create a new one.
		if (mLoadingDialog == null) {
			mLoadingDialog = DialogBuilder.showProgressNotCancel(
					getActivity(), getString(R.string.app_tip),
					getString(R.string.app_loading_data), true);
		}
	}

	private void destroyLoadingDialog() {
		// Does nothing when no dialog is showing.
		if (mLoadingDialog != null) {
			mLoadingDialog.dismiss();
			mLoadingDialog = null;
		}
	}

	/**
	 * @功能 订阅”联系人信息读取完毕”后执行的操作
	 */
	class LocalContactInfoReadFinishReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 关闭正在获取数据的对话框
			destroyLoadingDialog();
			// 更新界面
			mDataList = parseData();

			// 更新listView的内容
			mListView.setDataList(mDataList);
			mListView.notifyDataSetChanged();
			mOnSelectedUserChangedListener.onChanged();
			// 在列表数据不为空的情况下显示快速定位栏
			if (alphabetScrollBar != null) {
				// The scroll bar is hidden first and shown again only when the rebuilt list has
				// entries.
				alphabetScrollBar.setVisibility(View.INVISIBLE);
				if (!mListView.getDataList().isEmpty())
					alphabetScrollBar.setVisibility(View.VISIBLE);
			}
		}
	}

	private DigiContactFriendListView.DataListType parseData() {
		ContactFriendInfoManager.ContactFriendInfoList list = ContactFriendInfoManager
				.getSingleton().getDataList();

		DigiContactFriendListView.DataListType result = new DigiContactFriendListView.DataListType();

		for (int i = 0; i < list.size(); ++i) {
			// Each entry starts as a phone contact that is not a friend and has no account; a
			// nonzero id below overrides this.
			DigiContactFriendListView.DataType item = new DigiContactFriendListView.DataType();
			ContactFriendInfo bean = list.get(i);
			item.setName(bean.getName());
			item.setPhoneNumberOrEmail(bean.getPhone());
			item.setIconUrl(bean.getIconUrl());
			item.setIsNumber(true);
			item.setIsFriend(false);
			item.setIsHadDigiAccount(false);
			
			String upperName = bean.getName().toUpperCase();
			String key = upperName;
			// An empty name reads as a space, so its key becomes "#" and is never empty, which the
			// comparator's charAt(0) relies on.
			char ch = key.length()>0?key.charAt(0):(' ');
			if(ch>='A' && ch<='Z')
			{
				
			}
			else
			{
				key = "#"+upperName;
			}
			item.setSortKey(key);
			
			// Account holders get the key "!" plus the name as given, and friends among them get
			// "+" plus the upper-cased name. Friendship is taken from the contact record or from
			// FriendInfoManager.
			if (bean.getId() != 0) {
				item.setIsHadDigiAccount(true);
				item.setSortKey("!"+item.getName());
				item.setId(bean.getId());
				item.setIconUrl(bean.getIconUrl());
				if (list.get(i).isFriend()) {
					item.setSortKey("+"+upperName);
					item.setIsFriend(true);
				} else if (FriendInfoManager.getSingleton().isFriend(
						bean.getId())) {
					item.setSortKey("+"+upperName);
					item.setIsFriend(true);
				}
			}
			result.add(item);
		}
		
		Collections.sort(result, new Comparator<DataType>() 
		{
			public int compare(DataType arg0, DataType arg1) 
			{
				String k1 = arg0.getSortKey();
				String k2 = arg1.getSortKey();
				//排序总是把"#"号放在最后面
				if ( k1.charAt(0)!='#' && k2.charAt(0)=='#' )
				{
					return -1;
				}
				else if ( k1.charAt(0)=='#' && k2.charAt(0)!='#' )
				{
					return 1;
				}
				else
				{
					return k1.compareTo(k2);
				}
			}
		});
		
		return result;
	}

	private String getDefaultSMSContent(int rand_num) {
		int uid = MyUserInfo.getSingleton().getId();
		String uname = MyUserInfo.getSingleton().getName();
		// Empty names are replaced with "" so that the name templates never receive them
		// unchanged.
		if (Utils.isEmpty(uname)) {
			uname = "";
		}

		// rand_num is appended as the query of the invite link.
		String link = "http://invite.example/re?" + rand_num;

		String SMSContent = "";
		// Each case formats a different template with the name, id or link in its own argument
		// order. Case 9 appends the link on a new line after a fixed message. Values 8 and any
		// unlisted value return an empty message.
		switch (rand_num) {
		case 0:
			SMSContent = this
					.getString(R.string.invite_sms1,uname,link);
			break;
		case 1:
			SMSContent = this
					.getString(R.string.invite_sms2, uid , link);
			break;
		case 2:
			SMSContent = this
					.getString(R.string.invite_sms3, uname , link);
			break;
		case 3:
			SMSContent = this
					.getString(R.string.invite_sms4, link);
			break;

		case 4:
			SMSContent = this
					.getString(R.string.invite_sms5,link);
			break;
		case 5:
			SMSContent = this
					.getString(R.string.invite_sms6,link);
			break;
		case 6:
			SMSContent = this.getString(R.string.invite_sms7, link , uname);
			break;

		case 7:
			SMSContent = this.getString(R.string.invite_sms8, link);
			break;
			
		case 9:
			SMSContent = this
					.getString(R.string.Hey__try_DiDi___Free_Calls_Free_Texts_)+"\n"+link;
			break;

		default:
			break;
		}
		return SMSContent;
	}
}
