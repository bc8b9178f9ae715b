/*
 * Shares text and picture files from a ShareActivity.ShareInfo with the selected friends. After
 * confirmation, createChat finds the session. The hook sends the text first, then each file in
 * list order as a picture, and finishes with Success.
 */
package com.fenlabex.view.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.fenlabex.baseinfo.ChatSessionInfo;
import com.fenlabex.view.R;

public class CreateChatForShareActivity extends CreateChatActivity {
	public enum ResultCode {None, Success}
	
	private ShareActivity.ShareInfo mShareInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mShareInfo = getIntent().getParcelableExtra(ShareActivity.IntentParam.ShareInfo.name());
		// Without share info there is nothing to send, so the screen closes right away.
		if (mShareInfo==null) {
			finish();
			return;
		}
	}

	public class OnDialogYesListener implements
			DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {

			createChat();
		}
	}

	@Override
	protected void onClickOk() {
		new AlertDialog.Builder(this).setTitle(R.string.send_to_)
				.setMessage(getSelectedNames())
				.setNegativeButton(R.string.no, null)
				.setPositiveButton(
						R.string.yes, new OnDialogYesListener()).show()
				.setCanceledOnTouchOutside(true);
	}
	
	@Override
	protected void processChatSessionInfo(ChatSessionInfo session) {
		if (session==null) return;
		// Text and files are each optional, so sharing with neither still reports Success.
		if (mShareInfo.getText()!=null) {
			session.sendText(mShareInfo.getText());
		}
		if (mShareInfo.getFilePaths()!=null) {
			for (String path : mShareInfo.getFilePaths()) {
				session.sendPictureFile(path);
			}
		}
		setResult(ResultCode.Success.ordinal());
		finish();
	}

}
