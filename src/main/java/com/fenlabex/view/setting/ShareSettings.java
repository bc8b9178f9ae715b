/*
 * Lets the user switch sharing to Facebook and Twitter on or off, keeping the toggles, the
 * MyUserInfo singleton, the app's stored preference and the server in step. Turning a toggle on
 * first looks for a stored login. If there is none, a dialog offers to connect, and the outcome of
 * that login decides the final state. setShareFB and setShareTW are where a choice is applied, and
 * the onlyChange flags let them move a toggle without re-entering its listener. Twitter login
 * returns through onActivityResult with request code 2013, and every activity result is also
 * forwarded to the Facebook SDK.
 */
package com.fenlabex.view.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.FacebookInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.task.ITaskResultListener;
import com.fenlabex.task.ShareStatusTask;
import com.fenlabex.utils.AVC;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.TwitterLogin;
import com.fenlabex.view.activity.DigiBaseActivity;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.util.Map;

/**
 * 分享设置
 */
public class ShareSettings extends DigiBaseActivity{
	private ToggleButton share_fb_btn = null;
	private ToggleButton share_twitter_btn = null;
	private MyUserInfo userMySelf = null;
	
	Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	/**
	 * Set just before a programmatic setChecked so the matching listener skips that one change.
	 * The listener clears it, so it is only set when the state will really change, which the
	 * isChecked comparisons around each use ensure.
	 */
	boolean onlyChangeTWUI = false;
	boolean onlyChangeFBUI = false;

	@Override
	protected int getContentViewLayout() {
		return R.layout.setting_share;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.sharing);
		
		initGUI();
		initData();

        TextView tvShareOnFacebook = (TextView) findViewById(R.id.tv_share_on_facebook);
        TextView tvShareOnTwitter = (TextView) findViewById(R.id.tv_share_on_twitter);
	}

	
	private void initData() {
		userMySelf = MyUserInfo.getSingleton();

		// "-1" means there is no server value yet, so the app's locally stored preference is used
		// and becomes "1" or "0".
		if (userMySelf.share_fb.equals("-1")) {
			boolean shareFB = this.getApp().getLikeShareToFB();
			userMySelf.share_fb = (shareFB ? "1" : "0");
		}
		if (userMySelf.share_tw.equals("-1")) {
			boolean shareTW = this.getApp().getLikeShareToTW();
			userMySelf.share_tw = (shareTW ? "1" : "0");
		}
		boolean fbCheck = "1".equals(userMySelf.share_fb);
		if(share_fb_btn.isChecked()!=fbCheck){
			onlyChangeFBUI = true;
			share_fb_btn.setChecked( fbCheck );
		}
		
		boolean twCheck = "1".equals( userMySelf.share_tw );
		if(share_twitter_btn.isChecked()!=twCheck){
			onlyChangeTWUI = true;
			share_twitter_btn.setChecked( twCheck );
		}
	}
	
	/**
	 * Applies a choice everywhere: the user field, the server, the local preference, then the
	 * toggle. Example: Cancel in the login dialog calls setShareTW(false) while the toggle is
	 * still checked. The flag is set, and setChecked(false) makes the listener return without
	 * calling setShareTW again.
	 */
	private void setShareTW(boolean isShare){
		userMySelf.share_tw = isShare ? "1" : "0";
		saveShareStatusToServer( "tw", userMySelf.share_tw );
		getApp().saveLikeShareToTW(isShare);
		if(share_twitter_btn.isChecked()!=isShare){
			onlyChangeTWUI = true;
			share_twitter_btn.setChecked(isShare);
		}
	}
	
	private void setShareFB(boolean isShare){
		userMySelf.share_fb = isShare ? "1" : "0";
		saveShareStatusToServer( "fb", userMySelf.share_fb );
		getApp().saveLikeShareToFB(isShare);
		if(share_fb_btn.isChecked()!=isShare){
			onlyChangeFBUI = true;
			share_fb_btn.setChecked(isShare);
		}
	}

	private void initGUI() {
		share_fb_btn = (ToggleButton) findViewById( R.id.share_fb_btn);
		share_twitter_btn = (ToggleButton) findViewById( R.id.share_twitter_btn);

		share_fb_btn.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A programmatic change from initData or setShareFB. Consuming the flag and
				// returning avoids rechecking the token or saving a second time.
				if (onlyChangeFBUI) {
					onlyChangeFBUI = false;
					return;
				}
				if (isChecked) {
					checkFacebookTokenValid();
				} else {
					setShareFB( false );
				}
			}
		});

		share_twitter_btn.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (onlyChangeTWUI) {
					onlyChangeTWUI = false;
					return;
				}
				if (isChecked) {
					checkTwitterTokenValid();
				} else {
					setShareTW( false );
				}
			}
		});
	}

	private void checkFacebookTokenValid(){
		String fb_token = FacebookInfo.getSingleton().getAccessToken(getApplicationContext() );
		// A null or empty token means no Facebook session, so login is offered; otherwise sharing
		// is enabled at once.
		if ( null == fb_token || 0 == fb_token.length() ) {
			// Login
			DialogBuilder.alert(this, R.string.share_fb_login_txt,
					R.string.facebook, R.string.common_cancel, R.string.connect_btn_text,
					new DialogInterface.OnClickListener() {
						// Cancel
						public void onClick(DialogInterface dialog, int id) {
							setShareFB( false );
						}
					},
					new DialogInterface.OnClickListener() {
						// Connect
						public void onClick(DialogInterface dialog, int id) {
							getFaceBookToken();
						}
					});
		} else {
			setShareFB( true );
		}
	}
	private void checkTwitterTokenValid(){
		String tw_token = null;
		String tw_secret = null;
		Map<String, String> info = TwitterLogin.readSessionInfo(this.getApplicationContext());
		if ( null != info ) {
			tw_token = info.get("oauth_token");
			tw_secret = info.get("oauth_token_secret");
		}
		// Both the token and the secret must be non-empty. A missing session map counts as not
		// logged in.
		if ( null == tw_token || 0 == tw_token.length() ||
				null == tw_secret || 0 == tw_secret.length() ) {
			// Login
			DialogBuilder.alert(this, R.string.share_twitter_login_txt,
					R.string.twitter, R.string.common_cancel, R.string.connect_btn_text,
					new DialogInterface.OnClickListener() {
						// Cancel
						public void onClick(DialogInterface dialog, int id) {
							setShareTW( false );
						}
					},
					new DialogInterface.OnClickListener() {
						// Connect
						public void onClick(DialogInterface dialog, int id) {
							getTwitterToken();
						}
					});
		} else {
			setShareTW( true );
		}
	}

	private void getFaceBookToken(){
		facebook.authorize( this, AVC.FACEBOOK_PERMISSIONS,
				new FacebookInfo.MyDialogListener() {
					@Override
					public void onComplete( String token, long expire ) {
						// Only completion and cancel change the setting. SDK or dialog errors just
						// show an alert and leave the stored setting as it was.
						setShareFB( true );
					}

					@Override
					public void onFacebookError(FacebookError e) {
						DialogBuilder.alert( ShareSettings.this, e.toString(), "Facebook" );
					}

					@Override
					public void onError( DialogError e ) {
						DialogBuilder.alert( ShareSettings.this, e.toString(), "Facebook" );
					}

					@Override
					public void onCancel() {
						Log.d("facebook.authorize", "Cancel");
						setShareFB( false );
					}
				});
	}

	private void getTwitterToken(){
		Intent intent = new Intent(this, TwitterLogin.class);
		// Request code 2013 is matched in onActivityResult.
		startActivityForResult(intent, 2013);
	}

	private void saveShareStatusToServer( String type, String flag ) {
		// The result listener is empty, so the server's reply is not checked.
		new ShareStatusTask( this, type, flag ).execute(new ITaskResultListener() {
			@Override
			public void onResult(FastJSONObject result) {
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case 2013: // Twitter login request
			if ( null != data ) {
				String tw_token = data.getStringExtra("oauth_token");
				String tw_secret = data.getStringExtra("oauth_token_secret");
				// Success needs a non-empty token and secret in the result Intent. Anything else,
				// including a null Intent, turns Twitter sharing off.
				if ( null != tw_token && 0 < tw_token.length() &&
						null != tw_secret && 0 < tw_secret.length() ) { // Login success
					setShareTW( true );
				} else {
					setShareTW( false );
				}
			} else {
				setShareTW( false );
			}
			break;
		}
		
		// Callback for FB 
		if(facebook!=null){
			// Called for every request code, after the Twitter branch, so the Facebook SDK can
			// complete a login started by authorize.
			facebook.authorizeCallback(requestCode, resultCode, data);
		}
	}
}
