/*
 * Sends a sticker to the selected friends. The sticker comes as a parcelable in the launch intent.
 * A Yes in the confirmation dialog starts createChat, and once a real session reaches the hook the
 * sticker is sent, Success is set and the screen closes.
 */
package com.fenlabex.view.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.fenlabex.baseinfo.ChatSessionInfo;
import com.fenlabex.baseinfo.EmoticonBean;
import com.fenlabex.view.R;

public class CreateChatForSendOpenStickerActivity extends CreateChatActivity {
	public enum ResultCode {
		None, Success
	}

	public enum IntentParam {
		StickerInfo
	}

	private EmoticonBean mEmoticonBean;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Can be null if the caller gave no sticker, in which case the hook never sends anything.
		mEmoticonBean = getIntent().getParcelableExtra(
				IntentParam.StickerInfo.name());
	}

	public class OnDialogYesListener implements DialogInterface.OnClickListener {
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
				.setPositiveButton(R.string.yes, new OnDialogYesListener())
				.show().setCanceledOnTouchOutside(true);
	}

	@Override
	protected void processChatSessionInfo(ChatSessionInfo session) {
		// Skips the null session from the group path's first call; the real session comes later
		// through onActivityResult.
		if ((mEmoticonBean == null) || (session == null))
			return;
		session.sendOpenSticker(mEmoticonBean.getId(),
				mEmoticonBean.getSmallUrl(),
				mEmoticonBean.getSticker_width(),
				mEmoticonBean.getSticker_height(),
				mEmoticonBean.getBigUrl());

		setResult(ResultCode.Success.ordinal());
		finish();
	}

}
