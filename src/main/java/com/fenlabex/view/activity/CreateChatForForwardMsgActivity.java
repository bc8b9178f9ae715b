/*
 * Forwards an existing message to the selected friends. Pressing OK asks for confirmation first,
 * and only Yes starts createChat. The hook then forwards the message whose id came in the launch
 * intent, sets Success and closes.
 */
package com.fenlabex.view.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.fenlabex.baseinfo.ChatSessionInfo;
import com.fenlabex.view.R;

public class CreateChatForForwardMsgActivity extends CreateChatActivity {
	
	public enum ResultCode {None, Success}
	public enum IntentParam {ForwardServerMsgId}
	
	private int mForwardServerMsgId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing extra gives 0, which the hook treats as nothing to forward.
		mForwardServerMsgId = getIntent().getIntExtra(IntentParam.ForwardServerMsgId.name(), 0);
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
		new AlertDialog.Builder(this).setTitle(R.string.really_want_to_forward)
				.setMessage(getSelectedNames())
				.setNegativeButton(R.string.no, null)
				.setPositiveButton(
						R.string.yes, new OnDialogYesListener()).show()
				.setCanceledOnTouchOutside(true);
	}
	
	@Override
	protected void processChatSessionInfo(ChatSessionInfo session) {
		// A null session comes from the group path's first call or from a failed single chat, so
		// nothing is sent yet.
		if ((mForwardServerMsgId==0) || (session==null)) return;
		session.sendForwardMsg(mForwardServerMsgId);
		
		setResult(ResultCode.Success.ordinal());
		finish();
	}

}
