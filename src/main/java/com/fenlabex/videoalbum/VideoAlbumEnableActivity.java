/*
 * Turns on the video album: a button tap shows a wait dialog and asks NetworkEngine to enable the
 * album, with this activity as the callback. On success the flag is saved locally, the
 * first-enable service starts, and the activity replaces itself with the chat album screen or the
 * album screen, depending on the IsFromChat extra. On failure only the dialog is dismissed and the
 * user stays on this screen.
 */
package com.fenlabex.videoalbum;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.videoalbum.service.VideoAlbumService;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;

public class VideoAlbumEnableActivity extends DigiBaseActivity implements 
		View.OnClickListener, 
		NetworkEngine.EnableVideoAlbumCallback {

/**
 * ChatVideoAlbum is compared by ordinal in onActivityResult, so its request code value is 1.
 */
public enum RequestCode {
	None,
	ChatVideoAlbum
}

public enum IntentParam {
	IsFromChat
}

private Dialog progressDlg;
private boolean isFromChat;

@Override
protected int getContentViewLayout() {
	return R.layout.video_album_enable;
}

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	// Defaults to false, which leads to the album screen after enabling.
	isFromChat = getIntent().getBooleanExtra(IntentParam.IsFromChat.name(), false);
	
	View mBtEnableVideoAlbum = findViewById(R.id.video_album_bt_enable);
	mBtEnableVideoAlbum.setOnClickListener(this);
}

@Override
public void applySelfActionBar() {
	super.applySelfActionBar();
	getSupportActionBar().setTitle(R.string.cloud_album_title);
}

@Override
public void onClick(View v) {
	// The dialog is created only if none is showing, so repeated taps do not stack dialogs, though
	// each tap sends another request.
	createWaitPorgressDialog();
	NetworkEngine.getSingleton().enableVideoAlbum(this,
			this);
}

@Override
public void onVideoAlbumEnable(boolean enable) {
	// The dialog is dismissed on both outcomes; a false result leaves the activity open with no
	// further action.
	removeProgressDlg();
	if (enable) {
		MyUserInfo.getSingleton().setVideoAlbumEnable(true);
		MyUserInfo.getSingleton().saveToLocal();
		VideoAlbumService.start4VideoAlbumFirstEnable(VideoAlbumEnableActivity.this);
		if (isFromChat) {
			Intent intent = new Intent(this, ChatVideoAlbumActivity.class);
			// The chat album result is forwarded straight to this activity's caller.
			intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			startActivity(intent);
			finish();
		} else {
			Intent intent = new Intent(this, VideoAlbumActivity.class);
			startActivity(intent);
			finish();
		}
	}
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	
	// Passes the chat album's result on to this activity's own caller and closes.
	if (requestCode == RequestCode.ChatVideoAlbum.ordinal()) {
		setResult(resultCode, data);
		finish();
	}
}

private void removeProgressDlg() {
	if (progressDlg != null) {
		progressDlg.dismiss();
		progressDlg = null;
	}
}

private void createWaitPorgressDialog() {
	if (progressDlg == null) {
		progressDlg = DialogBuilder.showProgress(this,
			getString(R.string.app_tip),
			getString(R.string.app_waiting),
			false,
			new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				// Cancelling the wait dialog also calls LoginInfo to cancel all pending login and
				// register work.
				removeProgressDlg();
				LoginInfo.getSingleton().cancelAllLoginAndRegister();
			}
		});
	}
}

}
