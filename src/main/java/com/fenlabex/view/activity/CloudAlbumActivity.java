/*
 * Switches between a disabled panel and an enabled panel of the cloud album, inflated straight
 * into the root view rather than from a content layout. The enable button only sets the flag in
 * CloudAlbumInfoManager. The visible panel changes when a CloudAlbumInfo broadcast reaches the
 * receiver, which reads the flag again. The photo state view opens MyPhotosActivity.
 */
package com.fenlabex.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.fenlabex.baseinfo.CloudAlbumInfoManager;
import com.fenlabex.receiver.UIBroadcastCenterReceiver;
import com.fenlabex.ui.DigiRootView;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.view.R;

public class CloudAlbumActivity extends DigiBaseActivity
{
	private View mEnableView;
	private View mDisableView;
	private View mMyPhotoStateView;
	private ListView mListView;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		DigiRootView rootView = getRootView();
		LayoutInflater inflater = getLayoutInflater();
		
		mDisableView = inflater.inflate(R.layout.cloud_album_disable, null);
		// -1, -1 are MATCH_PARENT width and height, so each panel fills the root view.
		rootView.addView(mDisableView, -1, -1);
		
		// Added after the disabled panel, so it is drawn on top while both are visible.
		mEnableView = inflater.inflate(R.layout.cloud_album_enable, null);
		rootView.addView(mEnableView, -1, -1);
		
		View enableButton = findViewById(R.id.enable_button);
		enableButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// No view is changed here; the panels switch when the receiver handles the next
				// CloudAlbumInfo broadcast.
				CloudAlbumInfoManager.getSingleton().setEnable(true);
			}
		});
		
		mMyPhotoStateView = findViewById(R.id.my_photo_state);
		mMyPhotoStateView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(getBaseContext(), MyPhotosActivity.class));
			}
		});
		
		addUpdateViewReceiver(new UpdateEnableReceiver());
	}
	
	@Override
    protected int getContentViewLayout()
    {
		return -1;
    }
	
	public class UpdateEnableReceiver extends UIBroadcastCenterReceiver
	{
		@Override
		public BroadcastId getActionName()
		{
			return BroadcastId.CloudAlbumInfo;
		}

		@Override
		public void onReceive(BroadcastId id, Object... obj)
		{
			// Both panels are hidden first, so exactly one is visible after each broadcast.
			mDisableView.setVisibility(View.GONE);
			mEnableView.setVisibility(View.GONE);
			
			if (CloudAlbumInfoManager.getSingleton().isEnable())
			{
				mEnableView.setVisibility(View.VISIBLE);
			}
			else
			{
				mDisableView.setVisibility(View.VISIBLE);
			}
		}
	}
}
