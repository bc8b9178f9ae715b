/*
 * Lays out the profile header's row of tiles and sends their clicks to actions for the shown user.
 * initUI creates one MyProfileBtn per kind, adds each to the inflated row and attaches one shared
 * listener. initData then fills in the counts and shows either the friend actions or the
 * add-friend action. Clicks open lists, a chat, the rename screen or dialogs, and the
 * delete-friend and say-hi helpers call the network engine and report the result. userBean is set
 * only by initData, so initData must run before any tile is clicked.
 */
package com.fenlabex.view.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.ChatSessionInfo;
import com.fenlabex.baseinfo.ChatSessionInfoManager;
import com.fenlabex.baseinfo.FriendInfoManager;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngineImpl;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.IMenuDialogSelectedCallBack;
import com.fenlabex.view.R;
import com.fenlabex.view.chat.Chat;

/*
 * 
 * 头部的关注数字等按钮
 *
 */
public class MyProfileBtns extends LinearLayout {

	private Context context;

	public MyProfileBtn btn_fans;
	public MyProfileBtn btn_follow;
	public MyProfileBtn btn_chat;
	public MyProfileBtn btn_addfriend;
	public MyProfileBtn btn_unfriend;
	public MyProfileBtn btn_rename;
	public MyProfileBtn btn_block;

	public UserBean userBean;

	private LinearLayout btns_view;

	public MyProfileBtns(Context context) {
		super(context);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.profile_top_btns, this,
				true);
		initUI();
	}

	public MyProfileBtns(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.profile_top_btns, this,
				true);
		initUI();
	}

	public DigiApplication getApp() {
		return (DigiApplication) context.getApplicationContext();
	}

	/**
	 * Each tile gets its kind right after it is created, so the count setters in initData act on
	 * the right tile. Tiles appear in the row in the order they are added. clickListener is
	 * already assigned at this point, because field initializers run before the constructor body.
	 */
	public void initUI() {
		btns_view = (LinearLayout) findViewById(R.id.btns_view);

		btn_fans = new MyProfileBtn(context);
		btn_fans.initUI(MyProfileBtn.TYPE_FANS);
		btn_follow = new MyProfileBtn(context);
		btn_follow.initUI(MyProfileBtn.TYPE_FOLLOWING);
		btn_chat = new MyProfileBtn(context);
		btn_chat.initUI(MyProfileBtn.TYPE_CHAT);
		btn_addfriend = new MyProfileBtn(context);
		btn_addfriend.initUI(MyProfileBtn.TYPE_ADDFRIEND);
		btn_unfriend = new MyProfileBtn(context);
		btn_unfriend.initUI(MyProfileBtn.TYPE_DELFRIEND);
		btn_rename = new MyProfileBtn(context);
		btn_rename.initUI(MyProfileBtn.TYPE_RENAME);
		btn_block = new MyProfileBtn(context);
		btn_block.initUI(MyProfileBtn.TYPE_BLOCK);

		btns_view.addView(btn_fans);
		btns_view.addView(btn_follow);
		btns_view.addView(btn_chat);
		btns_view.addView(btn_addfriend);
		btns_view.addView(btn_unfriend);
		btns_view.addView(btn_rename);
		btns_view.addView(btn_block);

		btn_fans.setOnClickListener(clickListener);
		btn_follow.setOnClickListener(clickListener);
		btn_chat.setOnClickListener(clickListener);
		btn_addfriend.setOnClickListener(clickListener);
		btn_unfriend.setOnClickListener(clickListener);
		btn_rename.setOnClickListener(clickListener);
		btn_block.setOnClickListener(clickListener);
	}

	public void initData(UserBean ub) {
		userBean = ub;

		// Each count becomes a string by concatenation, so 12 becomes "12". Each setter writes
		// only on the tile whose kind matches.
		btn_fans.setFans(userBean.fans_count + "");
		btn_follow.setFollowing(userBean.followers_count + "");

		// Only isFriend == 1 counts as a friend: chat, unfriend and rename show, and add-friend is
		// GONE. Any other value gives the reverse. GONE takes a tile out of the row's layout. The
		// block tile is not touched here, so it keeps its current visibility.
		if (ub.isFriend == 1) {
			btn_chat.setVisibility(View.VISIBLE);
			btn_addfriend.setVisibility(View.GONE);
			btn_unfriend.setVisibility(View.VISIBLE);
			btn_rename.setVisibility(View.VISIBLE);
		} else {
			btn_chat.setVisibility(View.GONE);
			btn_addfriend.setVisibility(View.VISIBLE);
			btn_unfriend.setVisibility(View.GONE);
			btn_rename.setVisibility(View.GONE);
		}

	}

	View.OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// View does not override equals, so each test compares identity with a stored tile.
			if (v.equals(btn_fans)) {
				fans();
			} else if (v.equals(btn_follow)) {
				follow();
			} else if (v.equals(btn_chat)) {
				chat();
			} else if (v.equals(btn_addfriend)) {
				addFriend();
			} else if (v.equals(btn_unfriend)) {
				unfriend();
			} else if (v.equals(btn_rename)) {
				rename();
			} else if (v.equals(btn_block)) {
				block();
			}
		}
	};

	private void fans() {
		Intent intent = new Intent(context, FansList.class);
		intent.putExtra("fans", userBean.fans_count + "");
		intent.putExtra("userId", userBean.getId());
		context.startActivity(intent);
	}

	private void follow() {
		Intent intent = new Intent(context, FollowList.class);
		intent.putExtra("follows", userBean.followers_count + "");
		intent.putExtra("userId", userBean.getId());
		context.startActivity(intent);
	}

	private void chat() {
		ChatSessionInfo info = ChatSessionInfoManager.getSingleton()
				.createSessionByServerId(userBean.getId(), ChatSessionInfo.Type.Single);
		info.saveToDataBase();
		Intent intent = new Intent(context, Chat.class);
		intent.putExtra(Chat.IntentParam.ClientSessionId.name(), info.getClientId());
		context.startActivity(intent);
	}

	/*
	 * 添加好友
	 */
	private void addFriend() {
		final EditText inputMsg = new EditText(context);
		AlertDialog sayHiDialog = new AlertDialog.Builder(context)
				.setTitle(R.string.profile_sayhi_txt).setView(inputMsg)
				.setPositiveButton(R.string.app_send, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface sayHiDialog, int which) {
						String txt = inputMsg.getText().toString();
						new SayhiTask().execute(txt);
					}
				}).setNegativeButton(R.string.common_cancel, null).create();
		// Shows the keyboard as soon as the dialog opens, so the greeting can be typed at once.
		// The cancel button has no listener and only dismisses the dialog.
		sayHiDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		sayHiDialog.show();
	}

	private void unfriend() {
		Dialog dialog = new AlertDialog.Builder(context)
				.setIcon(R.drawable.menu_exit)
				.setTitle(R.string.address_delcontact)
				.setPositiveButton(R.string.common_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								new DeleteUserTask().execute();
							}
						}).setNegativeButton(R.string.common_cancel, null)
				.create();
		dialog.show();
	}

	private void rename() {
		Intent intent = new Intent(context, ReName.class);
		intent.putExtra("USER_ID", userBean.getId());
		// The cast below requires the context to be an Activity. ReName answers request 1800 with
		// result code 1800 and puts the edited name under USER_NAME.
		intent.putExtra("USER_NAME", userBean.getName());
		((Activity) context).startActivityForResult(intent, 1800);
	}

	private void block() {
		String title = context.getString(R.string.profile_block_title);
		String ok_txt = context.getString(R.string.common_ok);
		String block_txt = context.getString(R.string.profile_block_alse_repork);
		String[] items = new String[] { block_txt };
		IMenuDialogSelectedCallBack selectedCallBack = new IMenuDialogSelectedCallBack() {

			@Override
			public void onMenuSelected(int selectedItem) {

			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

			}
		};
		// This cast also requires the context to be an Activity. The menu offers a single item
		// built from the block text.
		DialogBuilder.show((Activity) context, title, items, ok_txt, false,
				selectedCallBack, cancelListener);
	}

	private class DeleteUserTask {
		/**
		 * Calls doInBackground directly on the calling thread; this class starts no thread of its
		 * own, and the outcome arrives through the response handler.
		 */
		public void execute() {
			this.doInBackground();
		}

		protected void doInBackground(String... params) {
			NetworkEngineImpl.getSingleton().deleteFriend(
					userBean.getId() + "", new DigiJsonHttpResponseHandler() {

						@Override
						public void onFinish(FastJSONObject content) {
							FastJSONObject result = content;
							// Success needs a non-null reply with no system error code. On success
							// the friend is removed from FriendInfoManager, isFriend is set to 0
							// and initData runs again, which hides chat, unfriend and rename and
							// shows add-friend. Any other reply shows an alert with the system
							// error message.
							if (result != null
									&& !ERROR_CODE
											.hasSystemErrorCode(result)) {
								DialogBuilder
										.showToast(R.string.common_done);
								FriendInfoManager.getSingleton().delById(
										userBean.getId());
								userBean.isFriend = 0;
								initData(userBean);
							} else {
								DialogBuilder.alert((Activity) context,
										ERROR_CODE.getSystemErrorMsg(context,
												result), context
												.getString(R.string.app_tip));
							}
						}
					});
		}

	}

	class SayhiTask {
		public void execute(String... info) {
			this.doInBackground(info);
		}

		protected void doInBackground(String... params) {
			// params[0] is the greeting typed in the dialog, and it may be empty.
			NetworkEngineImpl.getSingleton().sayHi(userBean.getId() + "",
					params[0], "", new DigiJsonHttpResponseHandler() {

						@Override
						public void onFinish(FastJSONObject content) {
							onPostExecute(content);
						}
					});
		}

		protected void onPostExecute(FastJSONObject result) {
			// A null reply or a system error code shows the error alert and returns before the
			// status is read.
			if (result == null || ERROR_CODE.hasSystemErrorCode(result)) {
				DialogBuilder.alert((Activity) context, ERROR_CODE
						.getSystemErrorMsg(context, result), context
						.getString(R.string.app_tip));
				return;
			}
			// Only a status equal to "true" counts as sent, and any other value shows the failure
			// toast. Anything thrown while the status is read is caught and ignored, so no toast
			// appears.
			try {
				if (result.getString("status").equals("true")) {// 发送成功了
					DialogBuilder.showToast(R.string.common_done);
				} else {
					DialogBuilder.showToast(R.string.doing_fail);
				}
			} catch (Throwable e) {
			}

		}
	}
}
