/*
 * Shows one user's profile as a list of card rows. The position of each row is held in index
 * fields that initItemIndexsAndCount recomputes from the cached UserBean, the from-type and the
 * profile type read from the launching intent. onCreate fetches the bean, asks it for posts and
 * newer data, and registers a UserBean broadcast observer; a matching update re-runs the row
 * layout, refreshes the action bar and dismisses the progress dialog. SettingsAdapter picks each
 * row's layout by comparing its position with those indexes, while the communication row and the
 * overflow popup switch between unblock, accept, add friend, chat and call actions. Server replies
 * arrive through DigiJsonHttpResponseHandler callbacks, and the progress dialog is shown and
 * dismissed only through MyHandler messages.
 */
package com.fenlabex.view.profile;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.telephony.PhoneNumberUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.ChatMsgInfoManager;
import com.fenlabex.baseinfo.ChatSessionInfo;
import com.fenlabex.baseinfo.ChatSessionInfoManager;
import com.fenlabex.baseinfo.ContactFriendInfo;
import com.fenlabex.baseinfo.ContactFriendInfoManager;
import com.fenlabex.baseinfo.FriendInfoManager;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.baseinfo.NewFriendInfo;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.baseinfo.UserInfoManager;
import com.fenlabex.baseinfo.WebRTCManager;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.settings.ui.BaseSettingsAlertDialogFragment;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.task.ITaskResultListener;
import com.fenlabex.task.UnBlockUserTask;
import com.fenlabex.ui.DigiPopupWindow;
import com.fenlabex.ui.dialog.ListDialogFragment;
import com.fenlabex.ui.dialog.ListDialogListener;
import com.fenlabex.utils.AVC;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.DefaultAvatarUtils;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;
import com.fenlabex.view.activity.LaunchActivity;
import com.fenlabex.view.chat.Chat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.frakbot.imageviewex.ImageViewNext;

/**
 * This activity provides a card-like panel to display user profile.
 * */
public class ProfileCard extends DigiBaseActivity {

	public static final int FOLLOW_REQUEST_REQ = 18001;

	/**
	 * Keys for the launching intent's extras. onCreate reads them with name(), so callers must put
	 * USER_ID, TYPE and FROM as int extras under exactly these strings.
	 */
	public enum IntentParam {
		USER_ID, TYPE, FROM
	}
	/**
	 * info of the user shown on this card
	 * */
	private UserBean mUserBean;
	/**
	 * id of the user shown on this card.
	 * */
	private int mUserId;
	/** profile type. */
	private int mProfileType;
	/**
	 * Default for TYPE when the extra is absent; it equals neither 9 nor 22, the only profile
	 * types that the menu and the communication row test for.
	 */
	private static final int PROFILE_TYPE_UNAVALIABLE = -1;
	/**
	 * input from type.
	 * */
	private int mInputFromType;
	/**
	 * Default for FROM when the extra is absent. With this value initItemIndexsAndCount leaves out
	 * both from rows, and the UserBean receiver replaces it with the bean's from_type once an
	 * update for this user arrives.
	 */
	private static final int INPUTFROM_TYPE_UNAVALIABLE = -1;
	/**
	 *list count and all lists items type & index
	 * */
	private int mListItemCount;
	/**
	 * Positions of divider rows. getView checks this list before any named index, so a position
	 * stored here always renders as a divider.
	 */
	private List<Integer> mListItemSimpleDivider = new ArrayList<Integer>();
	/**
	 * This and the following indexes are ListView positions assigned by initItemIndexsAndCount. A
	 * row that is left out gets LIST_ITEM_INDEX_UNAVAILABLE (-1), which no real position can
	 * equal.
	 */
	private int mListitemUserprofileIndex;
	private static final int LIST_ITEM_INDEX_UNAVAILABLE = -1;
	private int mListitemSignatureIndex;
	private int mListitemFromInfoIndex;
	private int mListitemFromIndex;
	/**
	 * Row with up to three post pictures; tapping it opens Profile.
	 */
	private int mListitemSpaceIndex;
	/**
	 * Always the last position, holding the chat buttons or a single action button.
	 */
	private int mListitemCommunicationIndex;

	/** ListView for profile. */
	private ListView mLvSettings;
	/** list adapter. */
	private BaseAdapter mSettingsAdapter;

	/**
	 * handler for handling message.
	 * */
	MyHandler<ProfileCard> mHandler = new MyHandler<ProfileCard>(this);
	/**
	 * Holds the activity through a WeakReference so queued messages do not keep a finished card
	 * reachable; each case fetches the referent and does nothing once it is gone. It is built with
	 * the no-argument Handler constructor during field initialisation, so it runs on the thread
	 * that constructs the activity.
	 */
	private static class MyHandler<K_Activity extends ProfileCard> extends
			Handler {

		public static final int MSG_WHAT_PROGRESSBAR_SHOW = 10;
		public static final int MSG_WHAT_PROGRESSBAR_DISMISS = 11;
		WeakReference<K_Activity> mProfileCardActivity;

		public MyHandler(K_Activity profileCard) {
			mProfileCardActivity = new WeakReference<K_Activity>(profileCard);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Codes 0 and 1 both rebuild the rows. getPostList receives this handler in onCreate,
			// so any message it sends with those codes arrives here.
			switch (msg.what) {
			//update UI
			case 0:
			case 1: {
				K_Activity settingsActivity = mProfileCardActivity.get();
				if (settingsActivity == null) break;
				settingsActivity.invalidateListItemViews();
				break;
			}
			//show waiting dialog
			case MSG_WHAT_PROGRESSBAR_SHOW: {
				K_Activity settingsActivity = mProfileCardActivity.get();
				if (settingsActivity == null) break;
				((ProfileCard) settingsActivity).showProgressDialog();
				break;
			}
			//dismiss waiting dialog
			case MSG_WHAT_PROGRESSBAR_DISMISS: {
				K_Activity settingsActivity = mProfileCardActivity.get();
				if (settingsActivity == null) break;
				((ProfileCard) settingsActivity).dismissProgressDialog();
				break;
			}
			default:
				break;
			}
		}
	};

	/** show progress dialog. */
	Dialog mProgressDialog;
	
	@Override
	protected int getContentViewLayout() {
		return R.layout.profilecard_layout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActionBar();

		// initItemIndexsAndCount further down reads mUserBean's fields, so the intent must carry
		// extras with USER_ID for the card to lay out.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// A missing USER_ID falls back to 0, and the bean is taken from UserInfoManager for
			// that id.
			mUserId = bundle.getInt(IntentParam.USER_ID.name(), 0);
			mUserBean = UserInfoManager.getSingleton().getUser(mUserId);
			mInputFromType = bundle.getInt(IntentParam.FROM.name(),
					INPUTFROM_TYPE_UNAVALIABLE);
			mProfileType = bundle.getInt(IntentParam.TYPE.name(),
					PROFILE_TYPE_UNAVALIABLE);
			// Requests posts starting at 0 with mHandler as the reply target, then forces a fresh
			// load. Updates for this user that come as UserBean broadcasts are handled by the
			// receiver that addReceivers registers.
			mUserBean.getPostList(getApp(), 0, mHandler);
			 mUserBean.forceLoadNewest();
		}
		initActionBar();
		// The receiver compares each broadcast's user id with mUserId when it is delivered.
		addReceivers();
		// Listeners are built before the adapter exists because getView attaches them to the
		// communication row.
		initiateButtonListeners();
		// Indexes must be ready before setAdapter, since getCount returns mListItemCount.
		initItemIndexsAndCount();
		mLvSettings = (ListView) findViewById(R.id.lv_profilecard);
		mLvSettings.setBackgroundColor(Color.WHITE);
		mSettingsAdapter = new SettingsAdapter();
		mLvSettings.setAdapter(mSettingsAdapter);
		mLvSettings.setOnItemClickListener(mOnItemClickListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Recomputes the rows and the title each time the card comes back to the front, so bean
		// changes made while it was hidden are shown.
		invalidateListItemViews();
		initActionBar();
	}

	@Override
	protected void onDestroy() {
		// Removes the observer added in addReceivers, so the broadcast centre stops calling into
		// this activity.
		BroadcastCenter.getInstance().removeObserver(mUserReceiver, BroadcastId.UserBean);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (LogUtility.isEnable()) {
			LogUtility.trace(toString());
		}

		// Returns true whenever the outer test passes, even when nothing was inflated. The local
		// isFriend only controls inflation and is true for a listed friend, for any profile type
		// other than 9, or for type 9 with from-type 4, 6 or 15. Example: type 9 from 8 with no
		// friendship returns true but inflates no menu.
		boolean show = false;

		// No option menu for the service account (10000), for oneself,
		// or for profile type 22 while the user is not followed.
		boolean isMySelf = mUserBean.getId() == LoginInfo.getSingleton().getId();
		if (mUserBean.getId() != 10000
				&& (!isMySelf)
				&& (mProfileType != 22 || mUserBean.isFollowed > 0)) {

			boolean isFriend = false;
			if (FriendInfoManager.getSingleton().isFriend(mUserBean.getId())) {
				isFriend = true;

			} else if (mProfileType == 9) {
				if (mInputFromType == 4
						|| mInputFromType == 6
						|| mInputFromType == 15) {
					isFriend = true;
				}
			} else {
				isFriend = true;
			}

			if (isFriend) {
				getMenuInflater().inflate(R.menu.profile_card_menu, menu);
			}
			show = true;
		}

		return show;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Returning false for the service account keeps the menu from being shown even when
		// onCreateOptionsMenu inflated it.
		boolean show = false;
		if (mUserBean.getId() != 10000) {
			if (LogUtility.isEnable()) {
				LogUtility.trace(toString());
			}
			show = true;
		}
		return show;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		switch (itemId) {
		case android.R.id.home:
			finish();
			break;

		case R.id.over_flow: {
			// The popup items are re-filtered before every showing so they match the current block
			// and friend state. The x offset of the root view's width and the y offset of minus
			// its height place the popup at the anchor's right edge, raised by its height.
			View itemView = getRootView();
			initOptionMenuPopupWindow();
			mOptionMenuPopupWindow.showAsDropDown(itemView, itemView.getWidth(),
					-itemView.getHeight());
			break;
		}

		default:
			break;
		}

		return true;
	}

	/**
	 * Created lazily once; the item views below are kept so their visibility can be switched on
	 * later calls.
	 */
	private DigiPopupWindow mOptionMenuPopupWindow;

	View mItemRename = null;
	View mItemLine_1 = null;
	View mItemUnfriend = null;
	View mItemLine_2 = null;
	View mItemBlock = null;
	View mItemLine_3 = null;
	View mItemUnblock = null;

	/**
	 * Adds the four items and three separator lines only on the first call. Every call then
	 * reapplies visibility, because block and friend state can change between showings.
	 */
	private void initOptionMenuPopupWindow() {
		if (mOptionMenuPopupWindow == null) {
			mOptionMenuPopupWindow = new DigiPopupWindow(this);
			mItemRename = mOptionMenuPopupWindow.addTextItem(
					getString(R.string.profile_rename));
			mItemRename.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The alias dialog receives user_id and the current display name. Its dismiss
					// and task-finish callbacks both rebuild the rows, and finish also refreshes
					// the title so a new alias appears.
					ProfileCardAliasAlertDialog dialog = new ProfileCardAliasAlertDialog();
					Bundle arguments = new Bundle();
					arguments.putInt("user_id",
							mUserBean.getId());
					arguments.putString(
							"alias_name",
							mUserBean.getDisplayName());
					dialog.setArguments(arguments);
					dialog.setOnDismissListener(new BaseSettingsAlertDialogFragment.OnDismissListener() {
						
						@Override
						public void onDismiss() {
							invalidateListItemViews();
						}
					});
					dialog.setOnAsyncTaskFinishListener(new BaseSettingsAlertDialogFragment.OnAsyncTaskFinishListener() {
						
						@Override
						public void onFinish() {
							invalidateListItemViews();
							initActionBar();
						}
					});
					dialog.show(getSupportFragmentManager(), null);
					mOptionMenuPopupWindow.dismiss();
				}
			});
			mItemLine_1 = mOptionMenuPopupWindow.addLine();
			mItemUnfriend = mOptionMenuPopupWindow.addTextItem(getString(
					R.string.profile_unfriend));
			mItemUnfriend.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showProgress();
					// Deletes the friendship on the server. The bean flag and FriendInfoManager
					// are cleared, and the card is closed, only when the reply has no system error
					// code; otherwise the error message is shown in an alert.
					NetworkEngine.getSingleton().deleteFriend(
						mUserBean.getId() + "",
							new DigiJsonHttpResponseHandler() {

								@Override
								public void onFinish(FastJSONObject result) {
									dismissProgress();
									if (result != null
											&& (!ERROR_CODE
													.hasSystemErrorCode(result))) {
										DialogBuilder
												.showToast(R.string.common_done);
										mUserBean.isFriend = 0;
										FriendInfoManager.getSingleton()
												.delById(mUserBean.getId());
										finish();
									} else {
										DialogBuilder
												.alert(ProfileCard.this,
														ERROR_CODE
																.getSystemErrorMsg(
																		getApplicationContext(),
																		result),
														getString(R.string.app_tip));
									}
								}
							});
					mOptionMenuPopupWindow.dismiss();
				}
			});
			mItemLine_2 = mOptionMenuPopupWindow.addLine();
			mItemBlock = mOptionMenuPopupWindow.addTextItem(getString(
					R.string.chat_block_friend));
			mItemBlock.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The block dialog is given mUserId. Both of its callbacks rebuild the rows,
					// so the communication row reflects whatever block state the dialog leaves in
					// the bean.
					ProfileCardBlockAlertDialog dialog = new ProfileCardBlockAlertDialog();
					Bundle arguments = new Bundle();
					arguments.putInt("user_id",
							mUserId);
					dialog.setArguments(arguments);
					dialog.setOnDismissListener(new BaseSettingsAlertDialogFragment.OnDismissListener() {
						
						@Override
						public void onDismiss() {
							invalidateListItemViews();
						}
					});
					dialog.setOnAsyncTaskFinishListener(new BaseSettingsAlertDialogFragment.OnAsyncTaskFinishListener() {
						
						@Override
						public void onFinish() {
							invalidateListItemViews();
						}
					});
					dialog.show(getSupportFragmentManager(), null);
					mOptionMenuPopupWindow.dismiss();
				}
			});
			mItemLine_3 = mOptionMenuPopupWindow.addLine();
			mItemUnblock = mOptionMenuPopupWindow.addTextItem(
					getString(R.string.unblock));
			mItemUnblock.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showProgress();
					// Runs UnBlockUserTask with the id as a string and 0. UnBlockTaskCallback
					// dismisses the progress dialog and clears isBlocked on success.
					new UnBlockUserTask(ProfileCard.this, mUserBean.getId()
							+ "", 0).execute(new UnBlockTaskCallback());
					mOptionMenuPopupWindow.dismiss();
				}
			});
		}

		// A blocked user gets only the Unblock item. Otherwise Block is shown, plus Rename and
		// Unfriend with their separators when FriendInfoManager lists the user as a friend; the
		// third separator stays hidden in both cases.
		if (mUserBean.isBlocked) {
			mItemRename.setVisibility(View.GONE);
			mItemLine_1.setVisibility(View.GONE);
			mItemUnfriend.setVisibility(View.GONE);
			mItemLine_2.setVisibility(View.GONE);
			mItemBlock.setVisibility(View.GONE);
			mItemLine_3.setVisibility(View.GONE);
			mItemUnblock.setVisibility(View.VISIBLE);

		} else {
			if (FriendInfoManager.getSingleton().isFriend(
					mUserBean.getId())) {
				mItemRename.setVisibility(View.VISIBLE);
				mItemLine_1.setVisibility(View.VISIBLE);
				mItemUnfriend.setVisibility(View.VISIBLE);
				mItemLine_2.setVisibility(View.VISIBLE);
			}else{
				mItemRename.setVisibility(View.GONE);
				mItemLine_1.setVisibility(View.GONE);
				mItemUnfriend.setVisibility(View.GONE);
				mItemLine_2.setVisibility(View.GONE);
			}
			mItemBlock.setVisibility(View.VISIBLE);
			mItemLine_3.setVisibility(View.GONE);
			mItemUnblock.setVisibility(View.GONE);
		}

	}

	/**
	 * initiate action bar.
	 * */
	public void initActionBar() {

		// Returns early when no bean was loaded, which also skips preparing the popup.
		if (mUserBean == null) {
			return;
		}

		// update UI
		try {
			// Title choice: a trimmed non-empty screen name wins. Otherwise a trimmed name that
			// differs from the trimmed original name is used, and otherwise the original name.
			// Example: screen name "  Bob " gives "Bob".
			String strTitle = null;
			String aliasName = null;
			String realOriginalName = mUserBean.getOriginalName(); //user name
			String screenName = mUserBean.getScreen_name(); // alias name
			String name = mUserBean.getName();

			// trim
			if (screenName != null) {
				screenName = screenName.trim();
				if (screenName.length() > 0) {
					aliasName = screenName;
				}
			}

			// Example: screen name empty, name "Rob" and original "Robert" gives the title "Rob";
			// name "Robert" gives "Robert". When the original name is null, the name is never used
			// as the alias.
			if (aliasName == null && name != null) {
				name = name.trim();
				if (name.length() > 0 && realOriginalName != null) {
					realOriginalName = realOriginalName.trim();
					if (!name.equals(realOriginalName)) {
						aliasName = name;
					}
				}
			}

			// show original name by default
			strTitle = realOriginalName; // user_name
			// show the alias if there is one
			if (aliasName != null) {
				strTitle = aliasName; //alias name
			}

			ActionBar actionBar = getSupportActionBar();
			actionBar.setTitle(strTitle);

			// The online subtitle is set only when AVC.isAlpha() is true: a nonzero onlined shows
			// Online, a last_seen of 0 shows Offline, and any other value shows last_seen
			// formatted by Utils.formatDateOnline.
			if (AVC.isAlpha()) {
				String strOnlineStatus = null;
				if (mUserBean.onlined != 0) {
					strOnlineStatus = getString(R.string.Online);
				} else if (mUserBean.last_seen == 0) {
					strOnlineStatus = getString(R.string.Offline);
				} else {
					strOnlineStatus = Utils.formatDateOnline(mUserBean.last_seen);
				}
				actionBar.setSubtitle(strOnlineStatus);
			}

		} catch (Exception e) {
			// Any exception while setting the title is only printed, and the popup below is still
			// prepared.
			e.printStackTrace();
		}

		// Every title refresh also re-filters the popup items against the latest bean state.
		initOptionMenuPopupWindow();
	}

	/**
	 * invalidate the views in the listview.
	 * */
	public void invalidateListItemViews() {
		// Does nothing until onCreate has created the ListView. Indexes are recomputed first, so
		// getCount and getView see the new layout when the adapter notifies.
		if (mLvSettings != null) {
			initItemIndexsAndCount();
			mSettingsAdapter.notifyDataSetChanged();
			mLvSettings.invalidateViews();
		}
	}

	/**
	 * init the type and index of each item in the list.
	 * */
	public void initItemIndexsAndCount() {
		// Assigns positions in order, and each optional row takes a divider after it. Example with
		// a description, from-type 4 and posts: profile 0, signature 1, divider 2, from-info 3,
		// divider 4, from 5, divider 6, pictures 7, communication 8, count 9. Without posts,
		// divider 6 is removed and communication becomes 6, count 7.
		mListItemCount = 0;
		mListItemSimpleDivider.clear();
		mListitemUserprofileIndex = mListItemCount++;
		if (mUserBean.description != null
				&& mUserBean.description.length() > 0) {
			mListitemSignatureIndex = mListItemCount++;
			mListItemSimpleDivider.add(mListItemCount++);
		} else {
			mListitemSignatureIndex = LIST_ITEM_INDEX_UNAVAILABLE;
		}
		if (mInputFromType != INPUTFROM_TYPE_UNAVALIABLE) {
			switch (mInputFromType) {
			case 4:
				mListitemFromInfoIndex = mListItemCount++;
				mListItemSimpleDivider.add(mListItemCount++);
				break;
			case 6:
				// From-type 6 gets a from-info row only when the bean's mobile number passes
				// isGlobalPhoneNumber and a contact exists for mUserBean.mobile. That is the
				// contact which getView and the click handler look up again.
				if (PhoneNumberUtils.isGlobalPhoneNumber(mUserBean
						.getMobileNumber())
						&& ContactFriendInfoManager.getSingleton()
								.getContactInfo(mUserBean.mobile) != null) {
					mListitemFromInfoIndex = mListItemCount++;
					mListItemSimpleDivider.add(mListItemCount++);
				} else {
					mListitemFromInfoIndex = LIST_ITEM_INDEX_UNAVAILABLE;
				}
				break;
			default:
				mListitemFromInfoIndex = LIST_ITEM_INDEX_UNAVAILABLE;
				break;
			}

			// The from row appears for 4, 6 and 15, even when the from-info row for 6 was left
			// out.
			if (mInputFromType == 4
					|| mInputFromType == 6
					|| mInputFromType == 15) {
				mListitemFromIndex = mListItemCount++;
				mListItemSimpleDivider.add(mListItemCount++);
			} else {
				mListitemFromIndex = LIST_ITEM_INDEX_UNAVAILABLE;
			}
		} else {
			mListitemFromInfoIndex = LIST_ITEM_INDEX_UNAVAILABLE;
			mListitemFromIndex = LIST_ITEM_INDEX_UNAVAILABLE;
		}
		if (mUserBean.postList != null && !mUserBean.postList.isEmpty()) {
			mListitemSpaceIndex = mListItemCount++;
		} else {
			mListitemSpaceIndex = LIST_ITEM_INDEX_UNAVAILABLE;
			// drop a trailing divider
			if (mListItemSimpleDivider.remove(Integer.valueOf(mListItemCount - 1))) {
				mListItemCount--;
			}
		}
		// Communication is always last, so the count is at least 2 (profile and communication).
		mListitemCommunicationIndex = mListItemCount++;
	}

	/**
	 * adapter for the profile list.
	 *
	 * */
	class SettingsAdapter extends BaseAdapter {

		/**
		 * Count, items and ids all come from the index fields; the item and the id are just the
		 * position.
		 */
		@Override
		public int getCount() {
			return mListItemCount;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is never reused, and each call inflates a fresh layout chosen by
			// position. This means a recycled row of one layout cannot be filled as another.
			View view = null;
			if (mListItemSimpleDivider.contains(position)) {
				view = getLayoutInflater().inflate(
						R.layout.profilecard_listitem_divider, null);
			} else if (position == mListitemUserprofileIndex) {
				view = getLayoutInflater().inflate(
						R.layout.profilecard_listitem_userprofile, null);

				ImageViewNext ivAvatar = (ImageViewNext) view
						.findViewById(R.id.iv_avatar);

				TextView tvUesrname = (TextView) view
						.findViewById(R.id.tv_uesrname);
				ImageView tvGender = (ImageView) view
						.findViewById(R.id.iv_gender);

				TextView tvDidinumber = (TextView) view
						.findViewById(R.id.tv_diginumber);

				TextView tvAlias = (TextView) view.findViewById(R.id.tv_alias);

				ImageViewNext ivBackground = (ImageViewNext) view
						.findViewById(R.id.iv_background);

				String strBackGround = mUserBean.getBackgroud();
				ivBackground.loadFromDiskOrUrl(strBackGround, null);

				String avatarUrl = mUserBean.getLargeHeadUrl();
				// A default avatar drawable is set before the large head image loads, so a slow or
				// failed load still leaves a picture.
				ivAvatar.setImageResource(DefaultAvatarUtils.getDefaultDrawableId(
						MyUserInfo.getSingleton().getId()));
				ivAvatar.loadFromDiskOrUrl(avatarUrl, null);
				tvUesrname.setText(mUserBean.getOriginalName());
				// Gender 1 shows the female icon, 2 the male icon, and any other value hides the
				// icon.
				switch (mUserBean.gender) {
				case 1:
					tvGender.setVisibility(View.VISIBLE);
					tvGender.setImageResource(R.drawable.ico_card_female);
					break;
				case 2:
					tvGender.setVisibility(View.VISIBLE);
					tvGender.setImageResource(R.drawable.ico_card_male);
					break;
				default:
					tvGender.setVisibility(View.GONE);
					break;
				}

				String digiNumStr = mUserBean.getId() + "";
				tvDidinumber.setText(getString(R.string.didi_number) + " : " + digiNumStr);

				if (mUserBean.getScreen_name() != null && mUserBean.getScreen_name().length() > 0) {
					tvAlias.setText(getString(R.string.alias_text, mUserBean.getScreen_name()));
					tvAlias.setVisibility(View.VISIBLE);
				} else if (mUserBean.getName() != null && !mUserBean.getName().equals(mUserBean.getRealOriginalName())) {
					tvAlias.setText(getString(R.string.alias_text, mUserBean.getName()));
					tvAlias.setVisibility(View.VISIBLE);
				} else {
					tvAlias.setVisibility(View.GONE);
				}
				// the alias line is always hidden
				tvAlias.setVisibility(View.GONE);

			} else if (position == mListitemSignatureIndex) {
				view = getLayoutInflater().inflate(
						R.layout.profilecard_listitem_signature, null);
				TextView tvSignatureValue = (TextView) view
						.findViewById(R.id.tv_signature_value);
				tvSignatureValue.setText(mUserBean.description);
			} else if (position == mListitemFromInfoIndex) {
				view = getLayoutInflater().inflate(
						R.layout.profilecard_listitem_frominfo, null);
				TextView tvFrominfoKey = (TextView) view
						.findViewById(R.id.tv_frominfo_key);
				TextView tvFrominfoValue = (TextView) view
						.findViewById(R.id.tv_frominfo_value);
				String strFromInfoKey = null;
				String strFromInfoValue = null;
				// From-type 4 pairs the facebook label with fb_name. From-type 6 pairs the mobile
				// label with the contact name plus the number, and leaves the value null if the
				// contact lookup fails at this point.
				switch (mInputFromType) {
				case 4:
					strFromInfoKey = getString(R.string.facebook);
					strFromInfoValue = mUserBean.fb_name;
					break;
				case 6:
					strFromInfoKey = getString(
							R.string.myaccount_mobile_number);
					ContactFriendInfo contactBean = ContactFriendInfoManager
							.getSingleton().getContactInfo(mUserBean.mobile);
					if (contactBean != null) {
						strFromInfoValue = contactBean.getName() + " "
								+ mUserBean.mobile;
					}
					break;
				default:
					break;
				}
				tvFrominfoKey.setText(strFromInfoKey);
				tvFrominfoValue.setText(strFromInfoValue);
			} else if (position == mListitemFromIndex) {
				view = getLayoutInflater().inflate(
						R.layout.profilecard_listitem_from, null);
				ImageView ivFromValue = (ImageView) view
						.findViewById(R.id.iv_from_value);
				TextView tvFromValue = (TextView) view
						.findViewById(R.id.tv_from_value);
				// Icon and text both come from Utils helpers keyed by the from-type.
				ivFromValue.setImageResource(Utils
						.getFromImgId(mInputFromType));
				tvFromValue.setText(Utils.getFromStrNoPrefix(view.getContext(), mInputFromType));
			} else if (position == mListitemSpaceIndex) {
				view = getLayoutInflater().inflate(
						R.layout.profilecard_listitem_space, null);
				List<ImageViewNext> ivSpaceValuePics = new ArrayList<ImageViewNext>();
				ivSpaceValuePics.add((ImageViewNext) view
						.findViewById(R.id.iv_space_value_pic1));
				ivSpaceValuePics.add((ImageViewNext) view
						.findViewById(R.id.iv_space_value_pic2));
				ivSpaceValuePics.add((ImageViewNext) view
						.findViewById(R.id.iv_space_value_pic3));

				// Shows at most three pictures. Example: 5 posts fill all three slots; 2 posts
				// fill slots one and two and hide the third. Each shown slot is tagged with its
				// bmiddle_pic URL.
				int availablePicCount = 0;
				if (mUserBean.postList != null) {
					int count = mUserBean.postList.size();
					if (count <= 3) {
						availablePicCount = count;
					} else {
						availablePicCount = 3;
					}
				}

				for (int location = 0; location < availablePicCount; location++) {
					ivSpaceValuePics.get(location).setVisibility(View.VISIBLE);
					ivSpaceValuePics.get(location).setTag(mUserBean.postList.get(location).bmiddle_pic);
					ivSpaceValuePics.get(location).loadFromDiskOrUrl(mUserBean.postList.get(location).bmiddle_pic, null);
				}

				// Unused slots are hidden and cleared of both tag and image, so no earlier picture
				// stays behind.
				for (int location = availablePicCount; location < 3; location++) {
					ivSpaceValuePics.get(location).setVisibility(View.GONE);
					ivSpaceValuePics.get(location).setTag(null);
					ivSpaceValuePics.get(location).setImageDrawable(null);
				}

			} else if (position == mListitemCommunicationIndex) {
				/****
				 * for communication layout:
				 * 1, blocked user: the button unblocks him;
				 * 2, self, service account or friend: show the chat buttons;
				 * 3, otherwise: the button accepts his request or adds him
				 *    as a friend, depending on the profile type.
				 ****/
				view = getLayoutInflater().inflate(
						R.layout.profilecard_listitem_communication, null);
				ViewGroup llChat = (ViewGroup) view
						.findViewById(R.id.ll_chat);
				TextView tbButton = (TextView) view
						.findViewById(R.id.tv_button);
				// Both controls start hidden, and at most one branch below reveals one of them.
				llChat.setVisibility(View.GONE);
				tbButton.setVisibility(View.GONE);

				// prepare variables
				boolean isBlocked = mUserBean.isBlocked;
				boolean isSelf = mUserId == LoginInfo.getSingleton().getId();
				boolean isServiceId = mUserId == 10000;
				boolean isFriend = FriendInfoManager.getSingleton().isFriend(
						mUserId);

				// show variables
				// blocked
				if (isBlocked) {
					tbButton.setText(getString(R.string.unblock));
					tbButton.setBackgroundResource(R.drawable.btn_style_red);
					tbButton.setOnClickListener(mUnlockButtonOnClickListener);
					tbButton.setVisibility(View.VISIBLE);

				} else if (isSelf || isServiceId || isFriend) { // self, service account or friend
					ImageButton ibChatMsgButton = (ImageButton) llChat
							.findViewById(R.id.ib_chat_msg);
					View vDivider1 = (View) llChat
							.findViewById(R.id.v_divider_1);
					ImageButton ibChatAudioButton = (ImageButton) llChat
							.findViewById(R.id.ib_chat_audio);

					// For the logged-in user only the message button stays; the divider and the
					// audio call button are hidden.
					if (mUserId == LoginInfo.getSingleton().getId()) {
						vDivider1.setVisibility(View.GONE);
						ibChatAudioButton.setVisibility(View.GONE);
					}
					ibChatMsgButton
							.setOnClickListener(mChatMsgButtonOnClickListener);
					ibChatAudioButton
							.setOnClickListener(mChatAudioButtonOnClickListener);
					llChat.setVisibility(View.VISIBLE);

				} else if (!isFriend) { // not friend
					// Profile types 22 and 9 show Accept; any other type shows Add friend.
					if (mProfileType == 22
							|| mProfileType == 9) {
						tbButton.setText(getString(R.string.accept));
						tbButton.setBackgroundResource(R.drawable.btn_style_green);
						tbButton.setOnClickListener(mAcceptFriendButtonOnClickListener);

					} else {
						tbButton.setText(getString(R.string.add_friend));
						tbButton.setBackgroundResource(R.drawable.btn_style_green);
						tbButton.setOnClickListener(mAddFriendButtonOnClickListener);
					}
					tbButton.setVisibility(View.VISIBLE);
				}

				if(view == null) {
					view = new View(ProfileCard.this);
				}
			}
			return view;
		}

		@Override
		public boolean isEnabled(int position) {
			// Only the from-info row for from-types 4 and 6, and the picture row, are clickable.
			// Disabling the others keeps onItemClick from firing for them.
			boolean isEnable = true;
			if (position == mListitemFromInfoIndex) {
				switch (mInputFromType) {
				case 4:
					isEnable = true;
					break;
				case 6:
					isEnable = true;
					break;
				default:
					isEnable = false;
					break;
				}
			} else if (position == mListitemSpaceIndex) {
				isEnable = true;
			} else {
				isEnable = false;
			}
			return isEnable;
		}
	}

	/**
	 * show progress dialog.
	 * */
	private void showProgressDialog() {
		// Created only when none is showing, so repeated SHOW messages do not stack dialogs.
		// Cancelling posts a DISMISS message, so the field is cleared through the same path.
		if (mProgressDialog == null) {
			mProgressDialog = DialogBuilder.showProgress(this,
					getString(R.string.app_tip),
					getString(R.string.app_waiting), true,
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							mHandler.sendEmptyMessage(
									MyHandler.MSG_WHAT_PROGRESSBAR_DISMISS);
						}
					});
		}
	}

	private void dismissProgressDialog() {
		// The platform throws IllegalArgumentException when the dialog's window is no longer
		// attached; it is caught and printed here. The field is cleared either way, so the next
		// show creates a new dialog.
		if (mProgressDialog != null) {
			try {
				mProgressDialog.dismiss();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			mProgressDialog = null;
		}
	}

	public void showProgress() {
		// Both methods only post to mHandler, so the dialog is always touched on the handler's
		// thread, whichever thread calls them.
		mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_PROGRESSBAR_SHOW);
	}

	public void dismissProgress() {
		mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_PROGRESSBAR_DISMISS);
	}

	private View.OnClickListener mUnlockButtonOnClickListener;
	private View.OnClickListener mAcceptFriendButtonOnClickListener;
	private View.OnClickListener mAddFriendButtonOnClickListener;
	private View.OnClickListener mChatMsgButtonOnClickListener;
	private View.OnClickListener mChatAudioButtonOnClickListener;

	/**
	 * Each listener is created only once. They read mUserId, mUserBean and the type fields at
	 * click time, so later changes to those fields take effect.
	 */
	private void initiateButtonListeners() {
		if (mUnlockButtonOnClickListener == null) {
			mUnlockButtonOnClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showProgress();
					// Sends the id with "0" to setBlackListUser. isBlocked is cleared only on a
					// reply without a system error code, and the rows are rebuilt on success and
					// on failure.
					NetworkEngine.getSingleton().setBlackListUser(
							mUserId + "", "0", new DigiJsonHttpResponseHandler() {

								@Override
								public void onFinish(FastJSONObject content) {
									dismissProgress();
									if (content != null
											&& (!ERROR_CODE
													.hasSystemErrorCode(content))) {
										DialogBuilder.showToast(R.string.unblock_successfully);
										mUserBean.isBlocked = false;
									} else {
										DialogBuilder.showToast(R.string.failed);
									}
									invalidateListItemViews();
								}
							});
				}
			};
		}

		if (mAcceptFriendButtonOnClickListener == null) {
			mAcceptFriendButtonOnClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Type 22 replies to the follow with 1 and, on success, sets isFollowed and
					// RESULT_OK for the caller. Type 9 replies through the bean, with the
					// from-type converted by NewFriendInfo.UserFromType.
					if (mProfileType == 22) {
						showProgress();
						NetworkEngine.getSingleton().replyFollow(
								mUserId + "", 1, new DigiJsonHttpResponseHandler() {

									@Override
									public void onFinish(FastJSONObject content) {
										dismissProgress();
										if (content != null
												&& (!ERROR_CODE
														.hasSystemErrorCode(content))) {
											DialogBuilder.showToast(R.string.common_done);
											mUserBean.isFollowed = 1;
											setResult(RESULT_OK);
											invalidateListItemViews();
										} else {
											DialogBuilder
													.alert(ProfileCard.this,
															ERROR_CODE
																	.getSystemErrorMsg(
																			getApplicationContext(),
																			content),
															getString(R.string.app_tip));
										}
									}
								});
					} else if (mProfileType == 9) {
						showProgress();
						mUserBean.replySayHi(ProfileCard.this, NewFriendInfo.UserFromType.convertToServerType(mInputFromType),
								new ITaskResultListener() {

									@Override
									public void onResult(FastJSONObject obj) {
										// On success the bean is marked as a friend and added to
										// FriendInfoManager, that manager's UI is refreshed, and
										// then the rows are rebuilt.
										if (!ERROR_CODE.hasSystemErrorCode(obj)) {
											dismissProgress();
											mUserBean.isFriend = 1;
											FriendInfoManager friendList = FriendInfoManager.getSingleton();
											friendList.addFriend(mUserBean);
											FriendInfoManager.getSingleton().updateUI();
											invalidateListItemViews();
											DialogBuilder.showToast(R.string.common_done);
										} else {
											DialogBuilder.showToast(R.string.failed);
										}
									}
								});
					}
				}
			};
		}
		if (mAddFriendButtonOnClickListener == null) {
			mAddFriendButtonOnClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The add-friend dialog receives user_id and user_fromtype. Both of its
					// callbacks refresh the title and the rows.
					BaseSettingsAlertDialogFragment dialog = new ProfileCardAddFriendAlertDialog();

					Bundle args = new Bundle();
					args.putInt("user_id",
							mUserId);
					args.putInt(
							"user_fromtype",
							mInputFromType);
					dialog.setArguments(args);

					dialog.setOnDismissListener(new BaseSettingsAlertDialogFragment.OnDismissListener() {

						@Override
						public void onDismiss() {
							initActionBar();
							invalidateListItemViews();
						}
					});

					dialog.setOnAsyncTaskFinishListener(new BaseSettingsAlertDialogFragment.OnAsyncTaskFinishListener() {

						@Override
						public void onFinish() {
							initActionBar();
							invalidateListItemViews();
						}
					});

					dialog.show(getSupportFragmentManager(), null);
				}
			};
		}
		if (mChatMsgButtonOnClickListener == null) {
			mChatMsgButtonOnClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Creates or reuses a single-chat session keyed by the user's id and stores
					// its name and icon. It then starts LaunchActivity's CHAT action with the
					// session's server id and type; CLEAR_TOP removes activities above an existing
					// instance in the task.
					ChatSessionInfo info = ChatSessionInfoManager.getSingleton().createOrGetSessionByServerId(mUserBean.getId(), ChatSessionInfo.Type.Single);
					info.setName(mUserBean.getDisplayName());
					info.setIcon(mUserBean.profile_image_url);
					info.saveToDataBase();

					Intent intent = new Intent(ProfileCard.this, LaunchActivity.class);
					intent.setAction(LaunchActivity.Action.CHAT.name());
					intent.putExtra(LaunchActivity.IntentParam.IsAnim.name(), LaunchActivity.IsActive());
					intent.putExtra(Chat.IntentParam.ServerSessionId.name(), info.getServerId());
					intent.putExtra(Chat.IntentParam.Type.name(), info.getType());
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					LaunchActivity.startFragment(ProfileCard.this, intent);
				}
			};
		}
		if (mChatAudioButtonOnClickListener == null) {
			mChatAudioButtonOnClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Starts an audio call to this bean through WebRTCManager.
					WebRTCManager.getSingleton().call(mUserBean, WebRTCManager.CallType.Audio);
				}
			};
		}
	}

	private class UnBlockTaskCallback implements ITaskResultListener {

		@Override
		public void onResult(FastJSONObject result) {
			// Handles the popup's Unblock task result: it dismisses progress and clears isBlocked
			// only when the result is non-null and has no system error code.
			dismissProgress();
			if (result != null && (!ERROR_CODE.hasSystemErrorCode(result))) {
				DialogBuilder.showToast(R.string.unblock_successfully);
				mUserBean.isBlocked = false;
			} else {
				DialogBuilder.showToast(R.string.failed);
			}
		}
	}

	/**
	 * broadcast receive for this activity.
	 *
	 * */
	class InvalidateViewsListItemReceiver implements BroadcastCenter.Receiver {

		@Override
		public void onReceive(BroadcastId id, Object... args) {
			// Rebuilds the rows before the title for every broadcast it receives, whatever its id.
			invalidateListItemViews();
			initActionBar();
		}
	}

	private void setUserBeanAlias(int userId, final String strAlias) {

		showProgress();
		// Sends the alias with commentUser. On success the bean's screen name is set and copied to
		// the cached friend entry. Stored chat messages are then renamed to the new display name,
		// with any failure only printed so the forced reload still runs.
		NetworkEngine.getSingleton().commentUser(userId, strAlias,
				new DigiJsonHttpResponseHandler() {

					@Override
					public void onFinish(FastJSONObject response) {
						if (response != null
								&& (!ERROR_CODE
										.hasSystemErrorCode(response))) {
							mUserBean.setScreen_name(strAlias);
							UserBean friend = FriendInfoManager
									.getSingleton()
									.getFriendById(
											mUserBean
													.getId());
							if (friend != null) {
								friend.setScreen_name(mUserBean
										.getScreen_name());
							}

							//Modify the name of chat history under same session
							int userId;
							try {
								userId = mUserBean.getId();
								ChatMsgInfoManager.getSingleton()
								.getDbHelper()
								.renameMsg(
										userId,
										mUserBean.getDisplayName());
							} catch (Exception e) {
								e.printStackTrace();
							}
							mUserBean.forceLoadNewest();
						}

					}
				});
	}

	private BroadcastCenter.Receiver mUserReceiver;

	private void addReceivers(){
		// The receiver is kept in mUserReceiver so onDestroy can remove it. It expects args[0] to
		// be a Bundle holding the user id under UpdateUI_Param.UserId and ignores other users. On
		// a match it takes the bean's from_type if the intent gave none, then rebuilds rows and
		// title and dismisses progress.
		BroadcastCenter.getInstance().addObserver(mUserReceiver = new BroadcastCenter.Receiver() {

			@Override
			public void onReceive(BroadcastId id, Object... args) {
				if (args != null) {
					Bundle bundle = (Bundle) args[0];
					int tempUserId = bundle.getInt(UserBean.UpdateUI_Param.UserId.name(), 0);
					if (tempUserId == mUserId) {
						if (mInputFromType == INPUTFROM_TYPE_UNAVALIABLE) {
							mInputFromType = mUserBean.from_type;
						}
						invalidateListItemViews();
						initActionBar();
						dismissProgress();
					}
				}
			}
		}, BroadcastId.UserBean);
	}

	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Only rows enabled by isEnabled reach this listener. For from-type 4 the from-info
			// row offers fb_name as the alias; for from-type 6 it offers a phone call or the
			// contact's name as the alias.
			if (position == mListitemFromInfoIndex) {
				switch (mInputFromType) {
					case 4:
						String dialogTitle = getString(R.string.misc_from_facebook_friend_no_prefix) + " " + '"' + mUserBean.fb_name + '"';
						String[] itemStrs = { getString(R.string.set_as_digisocial_alias) };

						ListDialogFragment.show(getSupportFragmentManager(),
								dialogTitle, itemStrs, new ListDialogListener() {

									@Override
									public void onListItemSelected(String value, int number) {
										if (getString(R.string.set_as_digisocial_alias).equals(value)) {
											String strAlias = mUserBean.fb_name;
											setUserBeanAlias(mUserId, strAlias);
										}

									}
								});

						break;
					case 6:
						final ContactFriendInfo contactBean = ContactFriendInfoManager.getSingleton()
								.getContactInfo(mUserBean.mobile);

						// The title leaves out the quoted name when the contact lookup returns
						// null.
						dialogTitle = getString(R.string.misc_from_mobile_friend_no_prefix)
						+ (contactBean == null ? "" : " " + '"' + contactBean.getName() + '"');
						itemStrs = new String[] { getString(R.string.make_a_call),
								getString(R.string.set_as_digisocial_alias) };

						ListDialogFragment.show(getSupportFragmentManager(),
								dialogTitle, itemStrs, new ListDialogListener() {

									@Override
									public void onListItemSelected(String value, int number) {
										if (getString(R.string.make_a_call).equals(value)) {
											String strMobileNumber = mUserBean.getMobileNumber();
											 // Starting android.intent.action.CALL dials at once
											 // and needs the CALL_PHONE permission.
											 Intent phoneIntent = new Intent(
										            "android.intent.action.CALL",
										            Uri.parse("tel:" + strMobileNumber));
								            startActivity(phoneIntent);
										} else if (getString(R.string.set_as_digisocial_alias).equals(value)) {
											String strAlias = ContactFriendInfoManager
													.getSingleton()
													.getContactInfo(
															mUserBean.mobile)
													.getName();
											setUserBeanAlias(mUserId, strAlias);
										}
									}
								});
						break;
					default:
						break;
				}
			} else if (position == mListitemSpaceIndex) {
				// The picture row opens Profile using the literal keys USER_ID and type rather
				// than IntentParam.
				Intent intent = new Intent(ProfileCard.this, Profile.class);
				intent.putExtra("USER_ID", mUserId);
				intent.putExtra("type", mProfileType);
				startActivity(intent);
			}
		}
	};
}
