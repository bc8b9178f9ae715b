/*
 * Asks for a name for a new group chat and creates it on the server. The ids, user JSON and
 * suggested name come from CreateChatActivity. OK is shown only while the trimmed name is not
 * empty. A successful server reply makes and saves a Discuss session and returns its server id and
 * type as the Success result. The mIsCreating flag and a progress dialog guard the request while
 * it is in flight.
 */
package com.fenlabex.view.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.baseinfo.ChatSessionInfo;
import com.fenlabex.baseinfo.ChatSessionInfoManager;
import com.fenlabex.baseinfo.Container.IntegerSet;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;

public class CreateTempChatActivity extends DigiBaseActivity {
	private EditText mNameText;
	private MenuItem mOkItem;
	/**
	 * Set while a create request is in flight so that repeated OK taps send only one request; the
	 * network callback clears it.
	 */
	private boolean mIsCreating;
	private Dialog mProgressDlg;

	@Override
	public int getContentViewLayout() {
		return R.layout.create_temp_chat_layout;
	}

	public enum ResultCode {
		None, Success
	}

	/**
	 * The first three carry input from the caller; ServerSessionId and Type carry the result back.
	 */
	public enum IntentParam {
		Ids, UsersJson, Name,
		ServerSessionId, Type
	}

	@Override
	public void onCreate(Bundle savedIntanceState) {
		super.onCreate(savedIntanceState);

		mNameText = (EditText) findViewById(R.id.text);
		String name = getIntent().getStringExtra(IntentParam.Name.name());
		mNameText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				updateOkItem();
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		// Setting the text after adding the listener runs updateOkItem, but the menu item may not
		// exist yet, so onCreateOptionsMenu calls updateOkItem again.
		mNameText.setText(name);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_friend_to_chat_menu, menu);
		mOkItem = menu.findItem(R.id.ok);
		updateOkItem();
		return true;
	}

	private void updateOkItem() {
		if (mOkItem != null) {
			String text = mNameText.getText().toString();
			// A name of only spaces counts as empty and hides OK.
			mOkItem.setVisible(!TextUtils.isEmpty(text.trim()));
		}
	}

	private void onClickOk() {
		if (mIsCreating)
			return;
		mIsCreating = true;

		final String name = mNameText.getText().toString().trim();
		if (TextUtils.isEmpty(name))
			return;

		final String ids = getIntent().getStringExtra(IntentParam.Ids.name());
		final String usersJsonStr = getIntent().getStringExtra(
				IntentParam.UsersJson.name());
		// The user JSON is parsed now and later stored on the session as its name list.
		final FastJSONArray usersJson = JSON.parseArray(usersJsonStr);

		String discName = Utils.getTempId();
		final IntegerSet tempChatUserIDList = new IntegerSet();
		ChatSessionInfo
				.setUserIdListByString(ids, tempChatUserIDList);

		// The client session key is built from the current time in milliseconds.
		final String sendTo = "clientSessionId:" + System.currentTimeMillis();

		createWaitPorgressDialog();
		NetworkEngine.getSingleton().updateDiscName(sendTo,
				tempChatUserIDList.toString(),
				"" + System.currentTimeMillis(), discName, name,
				new DigiJsonHttpResponseHandler() {
					@Override
					public void onFinish(FastJSONObject content) {
						mIsCreating = false;
						removeProgressDlg();

						// On a null reply or a system error code the screen stays open, and
						// because mIsCreating was already cleared the user can tap OK again.
						if ((content == null)
								|| (ERROR_CODE.hasSystemErrorCode(content))) {
							return;
						}
						int serverId = content.optInt("discId");
						// A reply without a nonzero discId is ignored and the screen stays open.
						if (serverId != 0) {
							ChatSessionInfo session = ChatSessionInfoManager
									.getSingleton().createOrGetSessionByServerId(
											serverId, ChatSessionInfo.Type.Discuss);
							session.setUserIdListByString(ids);
							session.setUserNameList(usersJson);
							session.saveToDataBase();

							Intent intent = new Intent();
							intent.putExtra(
									IntentParam.ServerSessionId.name(),
									session.getServerId());
							intent.putExtra(IntentParam.Type.name(),
									session.getType());
							// The session saved just above is what CreateChatActivity looks up
							// from these two extras.
							setResult(ResultCode.Success.ordinal(), intent);
							finish();
						}
					}
				});
	}

	private void removeProgressDlg() {
		if (mProgressDlg != null) {
			mProgressDlg.dismiss();
			mProgressDlg = null;
		}
	}

	/**
	 * Reuses an existing dialog, so at most one progress dialog is shown at a time.
	 */
	private void createWaitPorgressDialog() {
		if (mProgressDlg == null) {
			mProgressDlg = DialogBuilder.showProgress(this,
					getString(R.string.app_tip),
					getString(R.string.app_waiting), false,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							removeProgressDlg();
							LoginInfo.getSingleton().cancelAllLoginAndRegister();
						}
					});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
		boolean isHandled = true;
		switch (paramMenuItem.getItemId()) {
		case R.id.ok:
			onClickOk();
			break;
		default:
			isHandled = super.onOptionsItemSelected(paramMenuItem);
		}
		return isHandled;
	}
}
