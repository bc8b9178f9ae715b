/*
 * Lets the logged-in user post their number to a Facebook feed. Tapping the Facebook row starts
 * authorization. On success it builds the feed-dialog parameters from string resources plus the id
 * held by LoginInfo, opens the "feed" dialog, and closes the activity once that dialog completes.
 * The login result comes back through onActivityResult, which must hand it to the same Facebook
 * instance for the authorize callbacks to run. The other share rows and two separators are hidden
 * when the screen is created.
 */
package com.fenlabex.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.fenlabex.baseinfo.FacebookInfo;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.view.activity.DigiBaseActivity;
import com.fenlabex.utils.AVC;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

// SHARE DIGI NUMBER FACEBOOK CLASS.
public class ShareDigi extends DigiBaseActivity{

    /**
     * One session object per activity; authorize, dialog and authorizeCallback all go through this
     * instance, so the result forwarded in onActivityResult reaches the listener passed to
     * authorize.
     */
    Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");

    @Override
    protected int getContentViewLayout()
    {
        // Layout id given to DigiBaseActivity; the findViewById lookups in onCreate expect it to
        // contain the three share rows and their separators.
        return R.layout.share_digi_number;
    }

    //-------------------------Life Cycle functions---------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.share_digi_number);

        LinearLayout share_tofacebook = (LinearLayout)findViewById(R.id.sharetofacebookll);
        share_tofacebook.setOnClickListener(new View.OnClickListener(){
            // share digi number on clicked
            @Override
            public void onClick(View v) {
                // Requests the permissions listed in AVC; the listener below is called only after
                // the login flow returns through onActivityResult.
                facebook.authorize(ShareDigi.this, AVC.FACEBOOK_PERMISSIONS, new FacebookInfo.MyDialogListener() {
                    // share facebook user info at Facebook complete.
                    @Override
                    public void onComplete(String access_token, long expires) {
                        Bundle params = new Bundle();
                        params.putString("link", getString(R.string.share_digi_facebook_link));
                        params.putString("picture", getString(R.string.share_digi_facebook_picture));
                        params.putString("name", getString(R.string.share_digi_facebook_name));
                        params.putString("caption", getString(R.string.share_digi_facebook_caption));

                        // The id is the format argument of the description resource, so an id of
                        // 1234 appears as 1234 inside the posted description text.
                        int digiNo = LoginInfo.getSingleton().getId();
                        params.putString("description", getString(R.string.share_digi_facebook_description, digiNo));
                        params.putString("message", getString(R.string.share_digi_facebook_message));
                        // Reuses the authorized session to show the feed dialog filled with the
                        // bundle built above.
                        ShareDigi.this.facebook.dialog(ShareDigi.this, "feed", params, new Facebook.DialogListener() {
                            @Override
                            public void onComplete(Bundle values) {
                                // Only a completed post closes the screen; errors and cancels in
                                // this dialog leave the activity open.
                                finish();
                            }

                            @Override
                            public void onFacebookError(FacebookError e) {
                            }

                            @Override
                            public void onError(DialogError e) {
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                    }

                    @Override
                    public void onFacebookError(FacebookError error) {
                        // inform the user so the sharing can be tried again
                        DialogBuilder.alert(ShareDigi.this, error.toString(), "Facebook");
                    }

                    @Override
                    public void onError(DialogError e) {
                        // inform the user so the sharing can be tried again
                        DialogBuilder.alert(ShareDigi.this, e.toString(), "Facebook");
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled login is only logged, so the user stays here and can tap the
                        // row again.
                        Log.i("facebook.authorize", "Cancel");
                    }

                });
            }

        });

        LinearLayout share_to_twitter = (LinearLayout)findViewById(R.id.sharetotwitterll);
        share_to_twitter.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            }
        });


        LinearLayout share_to_google = (LinearLayout)findViewById(R.id.sharetogooglell);
        share_to_google.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            }
        });

        // Only the Facebook row stays visible; the other two rows keep their listeners but cannot
        // be tapped while GONE.
        share_to_twitter.setVisibility(View.GONE);
        share_to_google.setVisibility(View.GONE);

        // Separators under the first two rows are hidden as well.
        findViewById(R.id.sharetofacebookll_bottom_sp).setVisibility(View.GONE);
        findViewById(R.id.sharetotwitterll_bottom_sp).setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        Log.d("FACEBOOK TEST", "onActivityResult :\n");

        // Completes the login started by authorize; without this call the authorize listener above
        // would never receive its result.
        facebook.authorizeCallback(requestCode, resultCode, data);
    }
}
