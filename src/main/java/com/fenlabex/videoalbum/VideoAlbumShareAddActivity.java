/*
 * Hosts the share-add picker. It reads the selected items, the temporary upload list and the local
 * flag from the launching intent, and uses empty lists for any that are missing. On first creation
 * it hands them to a VideoAlbumShareAddFragment placed in R.id.container. After recreation no new
 * fragment is added, because the fragment manager restores the existing one with its saved bundle.
 * On destroy the activity unbinds itself from the VideoAlbumManager service.
 */
package com.fenlabex.videoalbum;

import android.os.Bundle;

import com.fenlabex.videoalbum.service.VideoAlbumManager;
import com.fenlabex.videoalbum.service.VideoAlbumUploadInfo;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.FragmentStackActivity;

import java.util.ArrayList;

public class VideoAlbumShareAddActivity extends FragmentStackActivity {
	
	public enum ResultCode {
		None,
		Success,
	}
	public enum IntentParam {
		DataList,
		IsLocal,
		TempList,
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //data list must not be null
        ArrayList<VideoAlbumUploadInfo> shareDataList = getIntent().getParcelableArrayListExtra(IntentParam.DataList.name());
        ArrayList<VideoAlbumUploadInfo> tempUploadList = getIntent().getParcelableArrayListExtra(IntentParam.TempList.name());
        if(shareDataList == null) {
        	shareDataList = new ArrayList<VideoAlbumUploadInfo>();
        }
        if(tempUploadList == null) {
        	tempUploadList = new ArrayList<VideoAlbumUploadInfo>();
        }
        // Defaults to false when the extra is absent, which makes the fragment list uploaded items
        // instead of local ones.
        boolean isLocal = getIntent().getBooleanExtra(IntentParam.IsLocal.name(), false);
        
        setTheme(R.style.Theme_TMessages_Gallery);
        setContentView(R.layout.application_layout);
        
        if(savedInstanceState == null) {
        	VideoAlbumShareAddFragment localAlbumFragment = new VideoAlbumShareAddFragment();
        	localAlbumFragment.setSelectedDataList(shareDataList);
        	localAlbumFragment.setTempUploadList(tempUploadList);
        	localAlbumFragment.setIsLocal(isLocal);
        	getSupportFragmentManager().beginTransaction().replace(R.id.container, localAlbumFragment
					, localAlbumFragment.getTag()).commitAllowingStateLoss();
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
