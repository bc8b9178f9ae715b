/*
 * Edits the user's display name, capped at 30 characters, and saves it from the done menu item.
 * SaveInfoTask sends the field's text through NetworkEngine. Only after a reply without errors
 * does it copy the text into MyUserInfo, the local cache and the chat message database, then close
 * the screen.
 */
package com.fenlabex.view.setting;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.ChatMsgInfoManager;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.ui.more.DIGITextWatcher;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;

/**
 * 设置界面：更新个人信息
 * 
 */
public class UpdateName extends DigiBaseActivity {

	private EditText content;
	private TextView wordCount;
	private int maxCount = 30;
	private String userName;

	@Override
	protected int getContentViewLayout() {
		return R.layout.profilecard_dialog_view_rename;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.common_name);

		content = (EditText) findViewById(R.id.content);
		content.setSelection(content.length());

		wordCount = (TextView) findViewById(R.id.wordcount);

		userName = MyUserInfo.getSingleton().getName();
		// Example: a 35-character stored name shows only its first 30 characters, so saving
		// without editing sends the shortened name.
		if (userName.length() > maxCount) {
			userName = userName.substring(0, maxCount);
		}
		DIGITextWatcher watcher = new DIGITextWatcher(content, wordCount, maxCount);
		watcher.initForCheckRightBtn(this);
		// The watcher is added before setText so it also counts the loaded name.
		content.addTextChangedListener(watcher);
		content.setText(userName);
		if (userName != null) {
			content.setSelection(userName.length());
		}

		getApp().showSoftKeyBoard(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getApp().hideSoftKeyBoard(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.settings_done_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.settings_done_menu) {
			new SaveInfoTask().execute(content.getText().toString());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	class SaveInfoTask {

		public void execute(String ... info) {
			doInBackground(info);
		}

		protected void doInBackground(String ... param)  {
			// With no argument nothing is sent, and onPostExecute(null) then returns without any
			// change.
			if (param.length == 0) {
                onPostExecute( null );
				return;
			}
			String msg = param[0];
			NetworkEngine.getSingleton().updateMyNickName(msg, new DigiJsonHttpResponseHandler() {
                @Override
                public void onFinish(FastJSONObject content) {
                    SaveInfoTask.this.onPostExecute(content);
                }
            });
		}

		protected void onPostExecute(FastJSONObject result) {
			// Failures return silently: no alert is shown and the screen stays open.
			if (result == null || ERROR_CODE.hasSystemErrorCode(result) ) {
				return;
			}

			// The saved name is read from the field when the reply arrives.
			MyUserInfo.getSingleton().setName(content.getText().toString());
			MyUserInfo.getSingleton().setOriginName(content.getText().toString());
			updateLoaclCache("name", content.getText().toString());
			getApp().hideSoftKeyBoard(UpdateName.this);
			finish();
            // Passes the login id and the new name to the chat database's renameMsg. It still runs
            // after finish(), because finish() only schedules the activity to close.
            ChatMsgInfoManager.getSingleton().getDbHelper().renameMsg(LoginInfo.getSingleton().getId(),content.getText().toString());
		}
	}

}
