/*
 * Hosts a ChatVideoAlbumFragment in the gallery-themed container. It also defines the result code
 * and intent key the fragment uses to return chosen items. onDestroy unbinds this activity from
 * VideoAlbumManager's service before the superclass teardown, and onResume refreshes the options
 * menu and action bar.
 */
package com.fenlabex.videoalbum;

import android.os.Bundle;

import com.fenlabex.videoalbum.service.VideoAlbumManager;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.FragmentStackActivity;

public class ChatVideoAlbumActivity extends FragmentStackActivity {
    private ChatVideoAlbumFragment mLocalAlbumFragment;
    /**
     * The fragment returns Success.ordinal() (1) as the result code; None is 0.
     */
    public enum ResultCode {
        None,
        Success,
    }

    public enum IntentParam {
        DataList,
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_TMessages_Gallery);
        setContentView(R.layout.application_layout);
        // The fragment is replaced on every create, including when the activity is recreated from
        // saved state.
        mLocalAlbumFragment = new ChatVideoAlbumFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, mLocalAlbumFragment, mLocalAlbumFragment.getTag())
                .commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        VideoAlbumManager.getInstance().unbindService(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        supportInvalidateOptionsMenu();
        updateActionBar();
    }
}
