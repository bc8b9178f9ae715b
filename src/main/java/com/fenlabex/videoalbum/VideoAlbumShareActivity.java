/*
 * Hosts the share screen: it reads the items to share, a temporary upload list and a local flag
 * from the intent, using empty lists when an extra is absent, and hands them to a new
 * VideoAlbumShareFragment.
 */
package com.fenlabex.videoalbum;

import android.os.Bundle;

import com.fenlabex.videoalbum.service.VideoAlbumUploadInfo;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.FragmentStackActivity;

import java.util.ArrayList;

public class VideoAlbumShareActivity extends FragmentStackActivity {

public enum ResultCode {
	None,
	SendSuccess
}

public enum IntentParam {
	DataList,
	IsLocal,
	TempList
}

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	setTheme(R.style.Theme_TMessages_Share);
	
	setContentView(R.layout.application_layout);
	
	boolean isLocal = getIntent().getBooleanExtra(IntentParam.IsLocal.name(), false);
	
	ArrayList<VideoAlbumUploadInfo> infoList = getIntent()
	.getParcelableArrayListExtra(IntentParam.DataList.name());
	
	ArrayList<VideoAlbumUploadInfo> infoList2 = getIntent()
	.getParcelableArrayListExtra(IntentParam.TempList.name());
	
	if (infoList == null) {
		infoList = new ArrayList<VideoAlbumUploadInfo> ();
	}
	
	if (infoList2 == null) {
		infoList2 = new ArrayList<VideoAlbumUploadInfo> ();
	}

	// Runs only on first creation; after recreation the fragment manager restores the existing
	// fragment, so adding another here would duplicate it.
	if (savedInstanceState == null){
		VideoAlbumShareFragment fragment = new VideoAlbumShareFragment();
		fragment.setShareDataList(infoList);
		fragment.setTempUploadList(infoList2);
		fragment.setIsLocal(isLocal);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, fragment, fragment.getTag()).commitAllowingStateLoss();
	}
	
}

@Override
protected void onResume() { 
	super.onResume();
	// Rebuilds the options menu and action bar each time the screen returns to the foreground.
	supportInvalidateOptionsMenu();
	updateActionBar();
}



}
