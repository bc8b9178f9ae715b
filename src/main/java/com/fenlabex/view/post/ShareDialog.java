/*
 * Shares a PostBean to Facebook and Twitter by starting RepostTask with the stored token of each
 * network. show starts with the network of the logged-in account, asks once whether the user wants
 * to share there (the app keeps the answer), checks for a token, offers a login if none is stored,
 * and then moves on once to the other network. On the second network only the stored preference
 * decides, with no question asked, and the goonShare flag keeps the chain from going back.
 * shareToFB and shareToTW share directly with a type given by the caller. setPostBean must be
 * called first, since both share paths read postBean.id.
 */
package com.fenlabex.view.post;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.FacebookInfo;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.baseinfo.PostBean;
import com.fenlabex.task.ITaskResultListener;
import com.fenlabex.task.RepostTask;
import com.fenlabex.task.ShareStatusTask;
import com.fenlabex.view.activity.DigiBaseActivity;
import com.fenlabex.utils.AVC;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;
import com.fenlabex.view.TwitterLogin;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.util.Map;

public class ShareDialog {

	private PostBean postBean;
	/**
	 * "3" marks the automatic flow from show; shareToFB and shareToTW store the caller's type
	 * here, and the Facebook login callbacks read it to decide whether to record a preference.
	 */
	private String share_type = "3";
	
	public Facebook facebook = null;
	/**
	 * Reset to true by show and cleared the first time any step moves on to the other network, so
	 * each show chains to the second network at most once.
	 */
	boolean goonShare = true;
	private DigiBaseActivity activity;
	private DigiApplication app;
	
	public ShareDialog(DigiBaseActivity activity) {
		this.activity = activity;
		this.app = (DigiApplication) activity.getApplicationContext();
	}
	
	public void setPostBean(PostBean pb) {
		this.postBean = pb;
	}

	public void show() {
		if(LoginInfo.getSingleton() != null) {
			goonShare = true;
			// Phone-number and DigiID accounts take the same Twitter-first path, while other types
			// and a null LoginInfo do nothing.
			switch(LoginInfo.getSingleton().getAccoutType()) {
			case Facebook:
				showFB();
				break;
			case Twitter:
				showTwitter();
				break;
			case PhoneNumber:
				showTwitter();
				break;
			case DigiID:
				showTwitter();
				break;
			default:
				break;
			}
		}
	}
	
	public void shareToFB(final String type) {
		// Kept in share_type because, if a login is needed, getFaceBookToken shares later with
		// this type.
		share_type = type;
		String fb_token = FacebookInfo.getSingleton().getAccessToken(activity.getApplicationContext());
		if(fb_token == null || fb_token.length() == 0) {
			DialogBuilder.alert(activity, R.string.share_fb_login_txt, R.string.share_fb_login_title, R.string.common_cancel, R.string.connect_btn_text,
            		new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int which) {
    						}
    					},
    					new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int which) {
    							getFaceBookToken();
    						}
    					});

		} else {
			doShareFb(fb_token, type);
		}
	}
	
	public void shareToTW(final String type) {
		share_type = type;
		String tw_token = null;
		String tw_secret = null;
		Map<String, String> info = TwitterLogin.readSessionInfo(activity.getApplicationContext());
		if(info != null) {
			tw_token = info.get("oauth_token");
			tw_secret = info.get("oauth_token_secret"); 
		}

		if(tw_token == null || tw_token.length() == 0 || tw_secret == null || tw_secret.length() == 0) {
			DialogBuilder.alert(activity, R.string.share_twitter_login_txt, R.string.share_twitter_login_title, R.string.common_cancel, R.string.connect_btn_text,
            		new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int which) {
    						}
    					},
    					new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int which) {
    							Intent intent = new Intent(activity, TwitterLogin.class);
    							// Request code 2015 marks an explicit share, where
    							// checkTwitterTokenValid uses 2014; the login result comes back to
    							// the activity's onActivityResult.
    							activity.startActivityForResult(intent, 2015);
    						}
    					});
			
		} else { 
			doShareTwitter(tw_token, tw_secret, type);
		}
		
	}
	
	/**
	 * type is the network key "fb" or "tw" and flag is "1" or "0"; the server reply is only
	 * logged.
	 */
	private void saveShareStatusToServer(String type, String flag) {
		new ShareStatusTask(activity, type, flag).execute(new ITaskResultListener() {
			public void onResult(FastJSONObject obj) {
				Log.d("digi",  "ShareDialog saveShareStatusToServer() obj=" + obj);
			}
		});
	}
	
	/**
	 * Records the choice in three places: on the server, in the in-memory MyUserInfo, and in the
	 * app's saved settings.
	 */
	private void setShareFB(boolean isShare) {
		saveShareStatusToServer("fb", isShare? "1":"0");
		MyUserInfo.getSingleton().share_fb = isShare?"1":"0";
		app.saveLikeShareToFB(isShare);
	}
	
	public void setShareTW(boolean isShare) {
		saveShareStatusToServer("tw", isShare?"1":"0");
		MyUserInfo.getSingleton().share_tw = isShare?"1":"0";
		app.saveLikeShareToTW(isShare);
	}
	
	private void showTwitter() {
		share_type = "3";
		// The first time, the user is asked: No records false and moves on to Facebook, while Yes
		// goes on to the token check, which records the preference itself.
		if(!app.getAskedShareTW()) { 

			DialogBuilder.alert(activity, R.string.share_twitter_title, R.string.share_twitter_login_title, R.string.app_no, R.string.app_yes, new DialogInterface.OnClickListener() { 
				@Override 
				public void onClick(DialogInterface dialog, int which) {
					setShareTW(false); 
					if(goonShare) { 
						goonShare = false;
						checkNeedShareToFacebook();
					}
				}
			}, new DialogInterface.OnClickListener() { 
				@Override 
				public void onClick(DialogInterface dialog, int which) {
					checkTwitterTokenValid();
				}
			} );
		} else { 
			if(app.getLikeShareToTW()) { 
				checkTwitterTokenValid();
			} else { 
				if(goonShare) { 
					goonShare = false;
					checkNeedShareToFacebook();
				}
			}
		}
	}
	
	/**
	 * With both Twitter token and secret present it records true, shares with type "3" and moves
	 * on to Facebook; otherwise Cancel records false and moves on, while Connect opens the login
	 * screen with no chaining here.
	 */
	private void checkTwitterTokenValid() { 
		String tw_token = null;
		String tw_secret = null;
		Map<String, String> info = TwitterLogin.readSessionInfo(activity.getApplicationContext());
		if(info != null) {
			tw_token = info.get("oauth_token");
			tw_secret = info.get("oauth_token_secret"); 
		}

		if(tw_token == null || tw_token.length() == 0 || tw_secret == null || tw_secret.length() == 0) {
			DialogBuilder.alert(activity, R.string.share_twitter_login_txt, R.string.share_twitter_login_title, R.string.common_cancel, R.string.connect_btn_text,
            		new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int which) {
    							setShareTW(false); 
    							if(goonShare) { 
									goonShare = false;
									checkNeedShareToFacebook();
								}
    						}
    					},
    					new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int which) {
    							Intent intent = new Intent(activity, TwitterLogin.class);
    							activity.startActivityForResult(intent, 2014);
    						}
    					});
			
		} else { 
			setShareTW(true);
			doShareTwitter(tw_token, tw_secret, "3");
			if(goonShare) { 
				goonShare = false;
				checkNeedShareToFacebook();
			}
		}
	}
	
	/**
	 * Used on the way from Facebook, so Twitter is only shared to if an earlier answer was yes,
	 * with no question asked.
	 */
	private void checkNeedShareToTwitter() { 
		if(app.getLikeShareToTW()) { 
			checkTwitterTokenValid();
		}
	}
	
	/**
	 * Needs both token and secret to be non-empty, and passes an empty Facebook token so only
	 * Twitter is used.
	 */
	public void doShareTwitter(String tw_token, String tw_secret, String share_type) { 
		if(tw_token != null && tw_token.length() != 0 && tw_secret != null && tw_secret.length() != 0) {
			new RepostTask(activity, postBean.id, "", "0", "", tw_token,tw_secret, share_type).execute(new ITaskResultListener() {
				public void onResult(FastJSONObject obj) {
					 Log.d("ShareDialog", "ShareTwitter result:" +  obj.toString());
				}
			});
			// Moves on right after starting the task, without waiting for its result.
			if(goonShare) { 
				goonShare = false;
				checkNeedShareToFacebook();
			}
		}  
	}
	
	/**
	 * Mirrors showTwitter with Facebook first: No records false and moves on to Twitter, Yes goes
	 * to the token check, and later calls follow the stored preference.
	 */
	private void showFB() {
		share_type = "3";
		if(!app.getAskedShareFB()) { 

			DialogBuilder.alert(activity, R.string.share_fb_title, R.string.share_fb_login_title, R.string.app_no, R.string.app_yes, new DialogInterface.OnClickListener() { 
				@Override 
				public void onClick(DialogInterface dialog, int which) {
					setShareFB(false); 
					if(goonShare) { 
						goonShare = false;
						checkNeedShareToTwitter();
					}
				}
			}, new DialogInterface.OnClickListener() { 
				@Override 
				public void onClick(DialogInterface dialog, int which) {
					checkFacebookTokenValid();
				}
			} );
		} else {
			if(app.getLikeShareToFB()) { 
				checkFacebookTokenValid();
			} else { 
				if(goonShare) { 
					goonShare = false;
					checkNeedShareToTwitter();
				}
			}
		} 
	}
	
	/**
	 * For example, on a Facebook account whose user chose to share with a token stored, this
	 * records true, shares, clears goonShare and calls checkNeedShareToTwitter, whose Twitter
	 * share then finds goonShare false and does not come back.
	 */
	private void checkFacebookTokenValid() { 
		String fb_token =  FacebookInfo.getSingleton().getAccessToken(activity.getApplicationContext());
		if(fb_token == null || fb_token.length() == 0) {
			
			DialogBuilder.alert(activity, R.string.share_fb_login_txt, R.string.share_fb_login_title, R.string.common_cancel, R.string.connect_btn_text,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
							setShareFB(false); 
							
							if(goonShare) { 
								goonShare = false;
								checkNeedShareToTwitter();
							}
						}
					},
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							getFaceBookToken();
						}
					});
			
		} else {
			setShareFB(true); 
			doShareFb(fb_token, "3");
			if(goonShare) {
				goonShare = false;
				checkNeedShareToTwitter();
			}
		}
	}
	
	private void checkNeedShareToFacebook() { 
		if(app.getLikeShareToFB()) { 
			checkFacebookTokenValid();
		}
	}
	
	/**
	 * The Facebook instance is fetched once and reused by later calls.
	 */
	private void getFaceBookToken() {
		if(facebook == null) {
			facebook = FacebookInfo.getSingleton().getFacebook();
		}
        facebook.authorize(activity, AVC.FACEBOOK_PERMISSIONS, new FacebookInfo.MyDialogListener() {
        		@Override
        		public void onComplete(String token, long expires) {
                	
                	String fb_token = token;
                	// In the automatic flow the yes preference is recorded even if the returned
                	// token is empty, but sharing only happens with a non-empty token.
                	if(share_type.equals("3")) { 
                		setShareFB(true); 
                		if(fb_token != null && fb_token.length() > 0) {
	                		doShareFb(fb_token, "3");
                		}
                	} else { 
                		if(fb_token != null && fb_token.length() > 0) {
	                		doShareFb(fb_token, share_type);
                		}
                	}
                	
                	// Moves on to Twitter only after a completed login; errors and cancel below do
                	// not chain.
                	if(goonShare) {
        				goonShare = false;
        				checkNeedShareToTwitter();
        			}
                 }

                @Override
                public void onFacebookError(FacebookError e) {
                	DialogBuilder.alert(activity, e.toString(), "Facebook");
                }

                @Override
                public void onError(DialogError e) {
                	DialogBuilder.alert(activity, e.toString(), "Facebook");
                }

                @Override
                public void onCancel() {
                	Log.d("facebook.authorize", "Cancel");
                	
                	// A cancel counts as no only in the automatic flow; after an explicit
                	// shareToFB nothing is recorded.
                	if(share_type.equals("3")) {
	                	setShareFB(false); 
                	}
                }
            });
	}
	
	private void doShareFb(String fb_token, String share_type) { 
		if(fb_token != null && fb_token.length() > 0) {
        	// Passes the Facebook token with an empty Twitter token and secret, so only Facebook
        	// is used.
        	new RepostTask(activity, postBean.id, "", "0", fb_token, "","", share_type)
			.execute(new ITaskResultListener() {
				@Override 
				public void onResult(FastJSONObject obj) {
					 Log.d("ShareDialog", "ShareFacebook result:" +  obj.toString());
				}
			});
        }
	}
	
	
}
