/*
 * Edits a friend's remark name. The screen loads the current name from the intent, limits input to
 * maxCount characters, and on save sends the text with the user id through the network engine. On
 * success it returns the new name under USER_NAME with result code 1800 and closes. On failure it
 * shows the error and stays open.
 */
package com.fenlabex.view.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngineImpl;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.ui.DigiBaseActivity;
import com.fenlabex.ui.more.DIGITextWatcher;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;

/**
 * 修改好友备注名
 */
public class ReName extends DigiBaseActivity {

	private int maxCount = 30;

	private EditText content;
	private String myName;
	private TextView wordCount;
	private int userId;
	private String userName;

	@Override
	protected int getContentViewLayout() {
		return R.layout.profile_rename;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setTitle(R.string.profile_rename);

		content = (EditText) findViewById(R.id.content);
		content.setSelection(content.length());
		wordCount = (TextView) findViewById(R.id.wordcount);

		userId = getIntent().getIntExtra("USER_ID", 0);
		userName = getIntent().getStringExtra("USER_NAME");
		// The incoming name is cut to the limit, so a 40-character name keeps only its first 30
		// characters.
		if (userName != null && userName.length() > maxCount) {
			userName = userName.substring(0, maxCount);
		}

		final DIGITextWatcher tw = new DIGITextWatcher(content, wordCount,
				maxCount);
		tw.isEnableEmpty = true;
		tw.initForCheckRightBtn(this);
		// The watcher is attached before setText, so the prefilled name already passes through it.
		// The selection after setText moves the cursor to the end of the name.
		content.addTextChangedListener(tw);
		content.setText(userName);
		if (userName != null) {
			content.setSelection(userName.length());
		}
		
		setRightStrIdAndListener(R.string.app_save, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				asyncSendRename();
			}
		});
		getApp().showSoftKeyBoard(ReName.this);
		// The save button starts hidden once the keyboard has been requested.
		getTitleSubclass().setRightBtnVisibility(View.INVISIBLE);
	}

	/** 发送修改后的名称 */
	private void asyncSendRename() {
		getApp();
		// userId is 0 when the intent carried no USER_ID. The title progress icon is hidden on
		// both outcomes. On success the incoming intent is reused as the result, with USER_NAME
		// replaced by the edited text.
		NetworkEngineImpl.getSingleton().commentUser(userId,
				content.getText().toString(),
				new DigiJsonHttpResponseHandler() {

					@Override
					public void onFinish(FastJSONObject httpContent) {
						hideTitleProgressIcon();
						FastJSONObject result = httpContent;
						if (result != null
								&& !ERROR_CODE.hasSystemErrorCode(result)) {
							setResult(
									1800,
									getIntent().putExtra("USER_NAME",
											content.getText().toString()));
							ReName.this.finish();
						} else {
							DialogBuilder.alert(ReName.this, ERROR_CODE
									.getSystemErrorMsg(
											ReName.this.getApplicationContext(),
											result), ReName.this
									.getString(R.string.app_tip));
						}

					}
				});
	}
}
