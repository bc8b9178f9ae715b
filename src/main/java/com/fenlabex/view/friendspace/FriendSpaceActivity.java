/*
 * Shows a friend feed in a FriendSpaceListView backed by FriendSpaceAdapter, with the user's own
 * name and avatar from MyUserInfo above it. Each onResume asks FollowManager to load data and
 * refreshes the list. When a FollowLoadFinished broadcast reaches the receiver registered in
 * onCreate, status flags are copied from its Bundle and the list is refreshed again. The post_feed
 * menu item opens FriendSpaceSendFeedActivity and passes it the screen width in pixels.
 */
package com.fenlabex.view.friendspace;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.receiver.UIBroadcastCenterReceiver;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;
import com.fenlabex.view.adapter.FriendSpaceAdapter;
import com.fenlabex.view.social.FollowManager;

import net.frakbot.imageviewex.ImageViewNext;

public class FriendSpaceActivity extends DigiBaseActivity {
	private FriendSpaceListView mListView;
	
	private boolean isEnd = false; //是否请求到底
	private boolean isSuccess = true; //是否请求成功
	private boolean isSwitch = false;
	
	private String error_msg = "";
	
	private FriendSpaceAdapter listViewAdapter;
	public FollowManager manager;
	
	@Override
	protected int getContentViewLayout() {
		return R.layout.friend_space_body;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The receiver handles FollowLoadFinished broadcasts by calling setListView.
		createReceiver(); //创建广播接收者
		
		mListView = (FriendSpaceListView)findViewById(R.id.friend_space_body_lv);
		
		manager = new FollowManager(this);
		
		mListView.scrollTo(0, 0);
		
		// The width is in raw pixels, read from the default display's metrics.
		listViewAdapter = 
			new FriendSpaceAdapter(this, getScreenWidthInPixel());
		
		mListView.setAdapter(listViewAdapter);
		
		//填入自己信息
		TextView userName_tv = (TextView) findViewById(R.id.fs_username);
		userName_tv.setText(MyUserInfo.getSingleton().getName());
		
		ImageViewNext userHead_iv = (ImageViewNext) findViewById(R.id.fs_headicon);
		userHead_iv.loadFromDiskOrUrl(MyUserInfo.getSingleton().profile_image_url, null);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		//加载刷新好友动向的页面
		manager.loadData(6);
		// Refreshes right after the load request. The finished broadcast triggers another refresh
		// once the data arrives.
		setListView();
	}

	private void createReceiver() {
		addUpdateViewReceiver(new FeedbackUIReceiver());
	}
	
	/**
	 * The adapter is normally created in onCreate, so this usually only calls
	 * notifyDataSetChanged. The null branch builds it the same way.
	 */
	private void setListView() {
		if (listViewAdapter == null) {
			listViewAdapter = 
				new FriendSpaceAdapter(this, getScreenWidthInPixel());
			mListView.setAdapter(listViewAdapter);
		}else {
			listViewAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 获取屏幕宽度像素
	 */
	private int getScreenWidthInPixel()
	{
		// Pixels, not dp: a display 1080 pixels wide returns 1080 whatever its density.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Log.i("Epist", "dm.widthPixels = " + dm.widthPixels);
		
		return dm.widthPixels;
	}

	@Override
	public void applySelfActionBar() {
		super.applySelfActionBar();
		getSupportActionBar().setTitle(R.string.friend_space);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		this.getMenuInflater().inflate(R.menu.friend_space_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = false;
		
		// Only post_feed is handled here. Any other item goes to the base class, and its return
		// value is passed back.
		switch (item.getItemId())
		{
		
		case R.id.post_feed: {
			Intent intent = new Intent();
			// The send-feed screen receives the width under the "ScreenWidth" key.
			intent.putExtra("ScreenWidth", getScreenWidthInPixel());		
			intent.setClass(this, FriendSpaceSendFeedActivity.class);
			startActivity(intent);
			ret = true;
			break;
		}
		
		
		default:
			ret = super.onOptionsItemSelected(item);
			
		}
		
		return ret;
	}
	
	class FeedbackUIReceiver extends UIBroadcastCenterReceiver
	{
		@Override
		public BroadcastId getActionName()
		{
			return BroadcastId.FollowLoadFinished;
		}

		@Override
		public void onReceive(BroadcastId id, Object... args)
		{
			// Precondition: when args is non-null, its first element must be a Bundle, or the cast
			// fails.
			if (args != null) 
			{
				Bundle bundle = (Bundle)args[0];
				bundle.getInt("type", 6);
				// Missing keys default to not at the end and success.
				isEnd = bundle.getBoolean("isEnd", false);
				isSuccess = bundle.getBoolean("isSuccess",true);
				error_msg = bundle.getString("error_msg");
				
				setListView();
				
			}
		}
	}
}
