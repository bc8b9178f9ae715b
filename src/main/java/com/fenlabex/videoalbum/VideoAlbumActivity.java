/*
 * Hosts the video album screen. On first creation it places a VideoAlbumFragment in the container,
 * and on re-creation it leaves the fragment manager to restore that fragment. On destroy it
 * unbinds the VideoAlbumManager service.
 */
package com.fenlabex.videoalbum;

import android.os.Bundle;

import com.fenlabex.videoalbum.service.VideoAlbumManager;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.FragmentStackActivity;

public class VideoAlbumActivity extends FragmentStackActivity {
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
           
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_TMessages_Gallery);
	    setContentView(R.layout.application_layout);
	    
	    if (savedInstanceState == null)
	    {
		    VideoAlbumFragment mVideoAlbumFragment = new VideoAlbumFragment();   	 
		    getSupportFragmentManager()
		    .beginTransaction()
		    .replace(R.id.container, mVideoAlbumFragment, mVideoAlbumFragment.getTag())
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
		
		// Refreshes the menu and the action bar each time the screen comes back to the foreground.
		supportInvalidateOptionsMenu();
		updateActionBar();
	}

}
