/*
 * Builds the About screen: links to a FAQ page, a feedback screen and a store rating page, shows
 * the app version, and offers an update button whose behaviour depends on AVC.compile_version.
 * Release builds show the plain version name and rely on NewVersionReceiver, registered through
 * addUpdateViewReceiver, to show or hide the button when version info arrives. Alpha builds always
 * show the button and open a fixed beta page. Other builds hide it. The click handler repeats the
 * same build check, so the button's action matches the build type.
 */
package com.fenlabex.ui.more;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenlabex.baseinfo.NewVersionInfo;
import com.fenlabex.receiver.UIBroadcastCenterReceiver;
import com.fenlabex.utils.AVC;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;
import com.global.context.helper.GlobalContextHelper;

public class AboutActivity extends DigiBaseActivity {
    private TextView about_version_name_txt;
    private TextView about_update_to_latest_btn;

    @Override
    protected int getContentViewLayout() {
        return R.layout.about;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setTitle(R.string.setting_about);
        View faq = this.findViewById(R.id.faq);
        faq.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-vendor.example/about/faq.php")));
            }
        });
        View feedback = this.findViewById(R.id.feedback);
        feedback.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(getBaseContext(), CommentFeedback.class));
            }
        });
        View rate = this.findViewById(R.id.rate);
        rate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The rate URL is used as a format pattern, and the package name fills its
                // placeholder.
                String rateUrl = String.format(AVC.getRateUrl(), "com.fenlabex.view");
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(rateUrl)));
            }
        });
        // show version
        about_version_name_txt = (TextView) this.findViewById(R.id.about_version_name_txt);
        // Non-release builds append the version code; for example, name 2.1 and code 45 display as
        // 2.1-45.
        if (AVC.compile_version == AVC.CompileVersion.release) {
            about_version_name_txt.setText(GlobalContextHelper.getSingleton().getVersionName());
        } else {
            about_version_name_txt.setText(GlobalContextHelper.getSingleton().getVersionName() + "-"
                    + GlobalContextHelper.getSingleton().getVersionCode());
        }
        //update to latest
        about_update_to_latest_btn = (TextView) this.findViewById(R.id.about_update_to_latest_btn);
        about_update_to_latest_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AVC.compile_version == AVC.CompileVersion.release) {
                    // Release builds open a download only when the stored version info says this
                    // is not the newest version; the download path is appended to the API host.
                    if (!NewVersionInfo.getSingleton().isNewestVersion()) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AVC.getApiHost() + NewVersionInfo.getSingleton().getDownloadUrl())));
                    }
                } else if (AVC.compile_version == AVC.CompileVersion.alpha) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.app-vendor.example/app/android/beta/latest.html")));
                }
            }
        });

        // Release builds leave the button's visibility to NewVersionReceiver; the other builds set
        // it here once.
        if (AVC.compile_version == AVC.CompileVersion.release) {
            addUpdateViewReceiver(new NewVersionReceiver());
        } else if (AVC.compile_version == AVC.CompileVersion.alpha) {
            about_update_to_latest_btn.setVisibility(View.VISIBLE);
            about_update_to_latest_btn.setText("Update");
        } else {
            // INVISIBLE hides the button but keeps its space in the layout.
            about_update_to_latest_btn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Updates the button when a NewVersionInfo broadcast arrives, reading the singleton rather
     * than the broadcast arguments.
     */
    class NewVersionReceiver extends UIBroadcastCenterReceiver {
        @Override
        public BroadcastId getActionName() {
            return BroadcastId.NewVersionInfo;
        }

        @Override
        public void onReceive(BroadcastId id, Object... args) {
            // Hidden when the app is current; otherwise shown with the new version's name, so name
            // 3.0 gives "Update to v3.0".
            about_update_to_latest_btn.setVisibility(NewVersionInfo.getSingleton().isNewestVersion() ? View.INVISIBLE : View.VISIBLE);
            if (!NewVersionInfo.getSingleton().isNewestVersion()) {
                about_update_to_latest_btn.setText("Update to v" + NewVersionInfo.getSingleton().getName());
            }
        }
    }
}
