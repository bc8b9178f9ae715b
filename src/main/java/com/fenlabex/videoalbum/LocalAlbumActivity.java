/*
 * Hosts a LocalAlbumFragment in the gallery-themed container. onDestroy unbinds this activity from
 * VideoAlbumManager's service before the superclass teardown, and onResume refreshes the options
 * menu and action bar.
 */
package com.fenlabex.videoalbum;

import android.os.Bundle;

import com.fenlabex.videoalbum.service.VideoAlbumManager;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.FragmentStackActivity;

public class LocalAlbumActivity extends FragmentStackActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_TMessages_Gallery);
        setContentView(R.layout.application_layout);
        // Adds the fragment only on a fresh start. On recreation the fragment manager restores the
        // existing fragment, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            LocalAlbumFragment localAlbumFragment = new LocalAlbumFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, localAlbumFragment, localAlbumFragment.getTag())
                    .commitAllowingStateLoss();
        }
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
