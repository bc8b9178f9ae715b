/*
 * Shows a swipeable pager of media items passed in through the launching intent. GIF entries are
 * dropped and the start page is shifted to match. Each page is a ComplexImageView built by the
 * inner adapter. Selecting a page, or finishing the load of the page on screen, rebuilds an
 * ACTION_SEND intent for the current item and gives it to the action bar's share provider.
 * setPrimaryItem posts a message to a weakly held handler, which retitles the action bar as "n of
 * total". The save action copies the item in the background to a free file name under a public
 * external directory, then shows a toast and asks the media scanner to index the file.
 */
package com.fenlabex.multiplemedia.image.gallery;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenlabex.multiplemedia.util.ConstantsUtility;
import com.fenlabex.multiplemedia.view.ComplexImageView;
import com.fenlabex.multiplemedia.view.GalleryViewPager;
import com.fenlabex.multiplemedia.view.PZSImageView;
import com.fenlabex.multiplemedia.mediaitem.IMediaItem;
import com.fenlabex.multiplemedia.mediaitem.MediaItem;
import com.fenlabex.multiplemedia.mediaitem.common.CommonMediaItem;
import com.fenlabex.multiplemedia.mediaitem.common.MediaItemUtility;
import com.fenlabex.settings.preference.SettingsSharePreferences;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.frakbot.imageviewex.ImageViewNext;

public class ImageGalleryActivity extends DigiBaseActivity {

	protected static final String TAG = "ImageGalleryActivity";

	private List<IMediaItem> mMediaItems;
	private ComplexImageView.OnImageLoadListener mOnImageLoadListener;
	/**
	 * Null when no item list came in and after leaving through back or home; getCurrentItem then
	 * returns null.
	 */
	LocalPagerAdapter<IMediaItem> mPagerAdapter;
	/**
	 * When true, the menu offers only saving and skips the choice by mime type.
	 */
	private boolean withoutBottom;
	
    /**
     * The handler reaches the activity only through a WeakReference, so a queued refresh message
     * does not keep a destroyed activity alive; a cleared reference turns the message into a
     * no-op.
     */
    MyHandler<ImageGalleryActivity> myHandler = new MyHandler<ImageGalleryActivity>(ImageGalleryActivity.this);
    private static class MyHandler<A extends ImageGalleryActivity> extends Handler{
    	public static final int MSG_WHAT_REFRESH_IMAGEVIEWER_INFO = 1;
    	
    	WeakReference<A> mImageGallryActivity;
    	public 	MyHandler(A imageGallryActivity){
    		mImageGallryActivity = new WeakReference<A>(imageGallryActivity);
    	}
    
    	@Override
    	public void handleMessage(Message msg){
    		super.handleMessage(msg);
    		// Only the refresh message is handled; any other what value is ignored after the base
    		// handling.
    		switch(msg.what){
    			case MSG_WHAT_REFRESH_IMAGEVIEWER_INFO:{
    				A imageGallryActivity = mImageGallryActivity.get();
    				if (imageGallryActivity == null) break;
    				imageGallryActivity.refreshImageViewerInfo();
    				break;
    			}
    		}
    	}
    }
	
	@Override
	protected int getCustomThemeId() {
		return R.style.Theme_TMessages_Gallery;
	}

	@Override
	protected int getContentViewLayout() {
		return R.layout.gallery_layout;
	}

	@Override
	protected void onDestroy() {
		// Resets the orientation request from the landscape preference, replacing the SENSOR
		// request made in onResume.
		boolean isSpport = SettingsSharePreferences.getSingleInstance().isLandscapeSupported();
		if (isSpport) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}
		super.onDestroy();
	}

	/**
	 * Start page taken from the intent, lowered by one for each GIF at or before it; used only
	 * when no nonzero position was saved.
	 */
	private int mPositionAdjust;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: views must exist before initiateViews uses the pager, and the items and
		// load listener must be set before the adapter builds pages that use both.
		super.onCreate(savedInstanceState);
		
		findViews();
		mMediaItems = getMediaItemsFromSourceIntent(getIntent());
		initOnImageLoadListener();
		
		initiateViews(savedInstanceState);
		setViewsOnXXXListeners();
	}

	private void initOnImageLoadListener(){
		mOnImageLoadListener = new ComplexImageView.OnImageLoadListener() {

			@Override
			public void onLoadCompleted(ComplexImageView view, MediaItem item) {
				// Identity check: neighbouring off-screen pages also finish loading, but only the
				// item on screen may replace the share intent.
				if(getCurrentItem() == item){
					Intent shareIntent = createShareIntent(item);
					setShareActionProviderIntent(shareIntent);
				}
			}
		};
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	@Override
	public boolean enableSwipeGesture() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Detaching and dropping the adapter makes getCurrentItem return null from here on.
		mViewPager.setAdapter(null);
		mPagerAdapter = null;
		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stored under the same key the intent uses; initiateViews reads it back.
		super.onSaveInstanceState(outState);
		if (mViewPager != null) {
			int position = mViewPager.getCurrentItem();
			outState.putInt("MEDIA_ITEM_POSITION", position);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		if(withoutBottom){
			inflater.inflate(R.menu.gallery_save_only_menu, menu);
		}else{
			final IMediaItem ci = getCurrentItem();
			if(ci != null){
				String mimeType = ci.getMimeType();
				if(null != mimeType){
					mimeType = mimeType.trim();
					final String mimeTypeAll = ConstantsUtility.getMimeTypeAll(mimeType);
					if(null != mimeTypeAll){
						if(mimeTypeAll.equalsIgnoreCase("video/*")){
							inflater.inflate(R.menu.gallery_video_menu, menu);
						}else if(mimeTypeAll.equalsIgnoreCase("image/*")){
							inflater.inflate(R.menu.gallery_menu, menu);
						}else{
							inflater.inflate(R.menu.gallery_menu, menu);
						}
					}
				}
			}
		}
		
		// The share provider is fetched again each time the menu is built and given the intent for
		// the current page; a null intent is passed on as is.
		final MenuItem shareItem = menu.findItem(R.id.action_share);
		mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
		IMediaItem currentItem = getCurrentItem();
		Intent shareIntent = createShareIntent(currentItem);
		setShareActionProviderIntent(shareIntent);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		processSelectedMenu(itemId);
		return true;
	}

	@Override
	public void openOptionsMenu() {
		super.openOptionsMenu();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// fixLayout forces the pager to lay its pages out again for the new configuration.
		fixLayout();
	}

	private ViewPager mViewPager;
	private View mBottomView;
	private ImageView mShareButton;
	private ShareActionProvider mShareActionProvider;

	private void findViews() {
		mViewPager = (ViewPager) findViewById(R.id.gallery_view_pager);
		mBottomView = findViewById(R.id.gallery_view_bottom_view);
		mShareButton = (ImageView) mBottomView.findViewById(R.id.gallery_view_share_button);
	}

	private void initiateViews(Bundle savedInstanceState) {
		initiateActionBar();

		// 20 dp page gap in pixels, e.g. density 2.0 gives 40 px.
		int pid = (int) (getResources().getDisplayMetrics().density * 20);
		mViewPager.setPageMargin(pid);
		// Keeps one page on each side alive, so the neighbours load ahead of a swipe.
		mViewPager.setOffscreenPageLimit(1);
		if(null != mMediaItems){
			mPagerAdapter = new LocalPagerAdapter<IMediaItem>();
			mPagerAdapter.setMediaItems(mMediaItems);
			mViewPager.setAdapter(mPagerAdapter);
			int position = 0;
			if (savedInstanceState != null) {
				position = savedInstanceState.getInt("MEDIA_ITEM_POSITION", 0);
			}
			// A saved 0 looks the same as nothing saved, so the start derived from the intent is
			// used instead, e.g. intent position 3 with one GIF at index 1 gives 2.
			if (position == 0) {
				position = mPositionAdjust;
			}
			mViewPager.setCurrentItem(position);
			mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrollStateChanged(int arg0) {

				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {

				}

				@Override
				public void onPageSelected(int position) {
					// The pager already reports the new position here, so getCurrentItem returns
					// the newly selected item.
					IMediaItem currentItem = getCurrentItem();
					Intent shareIntent = createShareIntent(currentItem);
					setShareActionProviderIntent(shareIntent);
				}
			});
		}
	}

	protected void setShareActionProviderIntent(final Intent shareIntent){
		if(mShareActionProvider != null){
			mShareActionProvider.setShareIntent(shareIntent);
		}
	}
	
	private Intent createShareIntent(IMediaItem currentItem){
		Uri uri = null;
		Intent shareIntent = null;
		if(null != currentItem){
			final String mimeType = ConstantsUtility.getMimeTypeAll(currentItem.getMimeType());
			if(mimeType != null){
				String targetUrl = null;
				
				String originUrl = currentItem.getUrl();
				String targetUrlCandidate = currentItem.getUrlBySource(originUrl);
				if(null != targetUrlCandidate){
					String trimmedCandidate = targetUrlCandidate.trim();
					if(trimmedCandidate.startsWith(File.separator)){
						targetUrl = trimmedCandidate;
					}else if(trimmedCandidate.toLowerCase(Locale.getDefault()).startsWith("file://")){
						targetUrl = trimmedCandidate.substring("file://".length());
					}else if(mimeType.equals("image/*")){
						targetUrl = ImageViewNext.getDefaultDrawableCacheManager().getFileCacheManager().getCacheFilePath(targetUrlCandidate);
					}
				}
				
				if(null != targetUrl){
					File file = new File(targetUrl);
					if(file.exists()){
						uri = Uri.fromFile(file);
					}
				}
			}
			if(null != uri){
				shareIntent = new Intent(); 
				shareIntent.setAction(Intent.ACTION_SEND); 
				shareIntent.setType(mimeType); 
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri); 
			}
		}
		return shareIntent;
	}
	
	private void initiateActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setTitle(getString(R.string.Gallery));
		actionBar.show();
	}
	
	private void setViewsOnXXXListeners() {
		if (mShareButton != null) {
			mShareButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					IMediaItem currentItem = getCurrentItem();
					if(null == currentItem){
						return;
					}
					String originUrl = currentItem.getUrl();
					String targetUrl = currentItem.getUrlBySource(originUrl);
					if(null != targetUrl){
						targetUrl = targetUrl.trim();
						String systemPath = null;
						if(targetUrl.startsWith(File.separator)){
							systemPath = targetUrl;
						}else if(targetUrl.startsWith("file://")){
							systemPath = targetUrl.substring("file://".length());
						}
						if(systemPath != null){
							File file = new File(systemPath);
							if (file.exists()) {
								Intent intent = new Intent(Intent.ACTION_SEND);
								intent.setType("image/jpeg");
								intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
								startActivity(intent);
							}
						}
					}
				}
			});
		}
	}
	
	// Nudges the pager once before the next draw so its pages are laid out again.
	private void fixLayout() {
		if (mViewPager != null) {
			ViewTreeObserver viewTreeObserver = mViewPager.getViewTreeObserver();
			viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

				@Override
				public boolean onPreDraw() {
					// A one-pixel fake drag triggers a relayout of the pages. The listener removes
					// itself so it runs once, and returning false cancels the current draw so the
					// next one uses the new layout.
					mViewPager.beginFakeDrag();
					if (mViewPager.isFakeDragging()) {
						mViewPager.fakeDragBy(1f);
						mViewPager.endFakeDrag();
					}
					mViewPager.getViewTreeObserver().removeOnPreDrawListener(this);
					return false;
				}
			});
		}
	}

	private void processSelectedMenu(int itemId) {
		switch (itemId) {
		// The home arrow behaves like back: it detaches the adapter and finishes.
		case android.R.id.home:
			mViewPager.setAdapter(null);
			mPagerAdapter = null;
			finish();
			break;
		case R.id.gallery_menu_save:
			IMediaItem currentItem = getCurrentItem();
			// Saving runs on a background task so disk and network work stays off the main thread.
			saveMediaItem(currentItem);
			break;
		default:
			break;
		}

	}

	/**
	 * Reads the media items from the intent, leaving out GIFs and shifting the start position accordingly.
	 */
	private List<IMediaItem> getMediaItemsFromSourceIntent(Intent intent) {
		List<IMediaItem> mediaItems = null;
		if(null != intent){
			try{
				mediaItems = new ArrayList<IMediaItem>();
				//get position
				int position = intent.getIntExtra("MEDIA_ITEM_POSITION", 0);
				mPositionAdjust = position;
				List<CommonMediaItem> mis = intent.getParcelableArrayListExtra("MEDIA_ITEM_ARRAYLIST");
				if(null != mis){
					// index counts every original entry, GIFs included, so it can be compared with
					// the intent position. For example, with GIFs at 0 and 5 and position 3, only
					// index 0 lowers the start, to 2, which is where original item 3 sits in the
					// filtered list. If the position itself is a GIF, the start lands on the item
					// before it.
					int index = -1;
					for(CommonMediaItem mi : mis){
						IMediaItem iMediaItem = MediaItemUtility.convert(mi);
						index++;
						String url = iMediaItem.getUrl();
						// Entries with a null URL are kept; the extension test trims and
						// lower-cases first.
						if(null != url && url.trim().toLowerCase().endsWith(".gif")){
							if(index <= position){
								mPositionAdjust --;
							}
						}else{
							mediaItems.add(iMediaItem);
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return mediaItems;
	}
	
	public void refreshImageViewerInfo(){
		// Gives e.g. "3 <Of> 7" for the third of seven pages; runs through the handler after each
		// setPrimaryItem.
		int mediaItemsCount = mViewPager.getAdapter().getCount();
		int currentItem = mViewPager.getCurrentItem();
		final ActionBar supportActionBar = getSupportActionBar();
		String title = String.format("%d %s %d", currentItem + 1, getString(R.string.Of), mediaItemsCount);
		supportActionBar.setTitle(title);
	}
	
	private IMediaItem getCurrentItem(){
		IMediaItem currentItem = null;
		if(null != mPagerAdapter){
			List<IMediaItem> mediaItems = mPagerAdapter.getMediaItems();
			if(null != mediaItems){
				int location = mViewPager.getCurrentItem();
				// An out-of-range pager position yields null rather than an exception.
				if(location >=0 && location < mediaItems.size()){
					currentItem = mediaItems.get(location);
				}
			}
		}
		return currentItem;
	}
	
	public void topBtn() {
		// Toggles the action bar each call.
		boolean isShowing = getSupportActionBar().isShowing();
		if (isShowing) {
			getSupportActionBar().hide();
		} else {
			getSupportActionBar().show();
		}
	}

	private void startViewAnimation(final View panel, boolean show) {
		Animation trans;
		// Hiding slides the panel down by its own height over 400 ms and sets it INVISIBLE at the
		// end so it stays hidden. Showing starts one height below, makes it visible at the start
		// and takes 100 ms.
		if (!show) {
			trans = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
			trans.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					panel.setVisibility(View.INVISIBLE);
				}
			});
			trans.setDuration(400);

		} else {

			trans = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			trans.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					panel.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
			trans.setDuration(100);
		}
		panel.startAnimation(trans);
	}

	private void saveMediaItem(IMediaItem mediaItem){
		CopyAsyncTask cat = new CopyAsyncTask();
		cat.execute(mediaItem);
	}
	
	private String getMediaItemPathSaveTo(IMediaItem mediaItem){
		String targetFilePath = null;
		
		if(null != mediaItem){
			String url = mediaItem.getUrlBySource(mediaItem.getUrl());
			if(null != url){
				String dirPath = null;
				String targetDirPath = null;
				String state = Environment.getExternalStorageState();
				if(Environment.MEDIA_MOUNTED.equals(state)){
					String dir = null;
					String mimeTypeAll = mediaItem.getMimeType();
					if(null != mimeTypeAll){
						mimeTypeAll = mimeTypeAll.trim();
						mimeTypeAll = ConstantsUtility.getMimeTypeAll(mimeTypeAll);
						if(null != mimeTypeAll){
							if(mimeTypeAll.equals("*/*")){
								dir = Environment.DIRECTORY_DOWNLOADS;
							}else if(mimeTypeAll.equals("audio/*")){
								dir = Environment.DIRECTORY_MUSIC;
							}else if(mimeTypeAll.equals("video/*")){
								dir =  Environment.DIRECTORY_MOVIES;
							}else if(mimeTypeAll.equals("image/*")){
								dir =  Environment.DIRECTORY_PICTURES;
							}
						}else{
							dir = Environment.DIRECTORY_DOWNLOADS;
						}
					}else{
						dir = Environment.DIRECTORY_DOWNLOADS;
					}
					
					dirPath = Environment.getExternalStoragePublicDirectory(dir).getPath();
					targetDirPath = dirPath + File.separator + getString(R.string.app_name);
				}else{
					Log.d(TAG, "getMediaItemFileSaveTo. External storage is not mounted READ/WRITE.");
				}
				
				int indexOfSeparator = url.lastIndexOf(File.separatorChar);
				if(indexOfSeparator >= 0){
					String fileName = url.substring(indexOfSeparator + 1, url.length());
					targetFilePath = targetDirPath + File.separator + fileName;
					int lastIndexOf = fileName.lastIndexOf('.');
					String name;
					String suffix = null;
					if(lastIndexOf >= 0){
						name = fileName.substring(0, lastIndexOf);
						suffix = fileName.substring(lastIndexOf + 1);
					}else{
						name = fileName;
					}
					int index = 0; 
					// Tries suffixes until a name is free, e.g. photo.jpg, then photo(1).jpg,
					// photo(2).jpg; a name with no dot becomes photo(1).
					while(true){
						File file = new File(targetFilePath);
						if(file.exists()){
							String findName = null;
							index ++;
							if(null != suffix){
								findName = name + "(" + index + ")" + "." + suffix;
							}else{
								findName = fileName + "(" + index + ")";
							}
							targetFilePath = targetDirPath + File.separator + findName;
						}else{
							break;
						}
					}
				}
			}
		}
		
		return targetFilePath;
	}
	
	private boolean copyFile(String sourceFileUrl, String targetFilePath){
		boolean result = false;
		if(null != sourceFileUrl){
			sourceFileUrl = sourceFileUrl.trim();
			if(sourceFileUrl.startsWith("/")){//from file to file
				result = copyFileFromDiskToDisk(sourceFileUrl, targetFilePath);
			}else if(sourceFileUrl.startsWith("http://") || sourceFileUrl.startsWith("https://") || sourceFileUrl.startsWith("ftp://")){
				String firstCandidate = ImageViewNext.getDefaultDrawableCacheManager().getFileCacheManager().getCacheFilePath(sourceFileUrl);
				if(null != firstCandidate){
					firstCandidate = firstCandidate.trim();
					File file = new File(firstCandidate);
					if(!file.exists()){
						firstCandidate = null;
					}
				}
				if(null != firstCandidate){
					result = copyFileFromDiskToDisk(firstCandidate, targetFilePath);
				}else{
					//from url to file
					result = copyFileFromUrlToDisk(sourceFileUrl, targetFilePath);
				}
			}else{
				Log.w(TAG, "copyFile. unsupported for source : " + sourceFileUrl);
			}
		}
		return result;
	}

	private boolean copyFileFromDiskToDisk(String sourceFileUrl, String targetFilePath){
		boolean result = false;
		if(null != sourceFileUrl && null != targetFilePath){
			//target directory
			File targetFile = new File(targetFilePath);
			// Creates missing parent folders before opening the output stream, which would
			// otherwise fail.
			if(!targetFile.exists()){
				File targetParentFile = targetFile.getParentFile();
				if(!targetParentFile.exists()){
					targetParentFile.mkdirs();
				}
			}
			
			FileChannel inputChannel = null;
			FileChannel outputChannel = null;
			try {
				inputChannel = new FileInputStream(sourceFileUrl).getChannel();
				outputChannel = new FileOutputStream(targetFilePath).getChannel();
				// A single transferFrom may move fewer bytes than asked; comparing against the
				// source size reports that as failure.
				if(outputChannel.transferFrom(inputChannel, 0, inputChannel.size()) == inputChannel.size()){
					result = true;
				}else{
					result = false;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}finally {
				// Each channel is closed separately so a failure closing one still closes the
				// other.
				if(null != inputChannel){
					try {
						inputChannel.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(null != outputChannel){
					try {
						outputChannel.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return result;
	}
	
	private boolean copyFileFromUrlToDisk(String sourceFileUrl, String targetFilePath){
		boolean result = false;
		if(null != sourceFileUrl && null != targetFilePath){
			//target directory
			File targetFile = new File(targetFilePath);
			if(!targetFile.exists()){
				File targetParentFile = targetFile.getParentFile();
				if(!targetParentFile.exists()){
					targetParentFile.mkdirs();
				}
			}
			
			InputStream is = null;
			OutputStream os = null;
			try {
				URL url = new URL(sourceFileUrl);
				URLConnection connection = null;
				try {
					connection = url.openConnection();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if(null != connection){
					// Read timeout of 20 seconds, in milliseconds.
					connection.setReadTimeout(20000);
					is = connection.getInputStream();
					os = new FileOutputStream(targetFilePath);
					int readContent = 0;
					while(true){
						// Reads and writes one byte per call, unbuffered, until end of stream
						// returns -1; reaching it counts as success.
						readContent = is.read();
						if(-1 == readContent){
							break;
						}else{
							os.write(readContent);
						}
					}
					result = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}finally {
				if(null != is){
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(null != os){
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
		}
		return result;
	}
	
	public class LocalPagerAdapter<T extends IMediaItem> extends PagerAdapter {

		public LocalPagerAdapter() {
		}

		private List<T> mMediaItems;
		public List<T> getMediaItems(){
			return mMediaItems;
		}
		public void setMediaItems(List<T> mediaItems){
			mMediaItems = mediaItems;
		}
		
		@Override
		public int getCount() {
			int count = 0;

			if (mMediaItems != null) {
				count = mMediaItems.size();
			}

			return count;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Each page's key object is its view, so removal and the identity test in
			// isViewFromObject both work on the view itself.
			View view = (View) object;
			container.removeView(view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ComplexImageView cv = new ComplexImageView(container.getContext());
			// -1 is MATCH_PARENT, so the page fills the pager in both directions.
			container.addView(cv, -1, -1);
			cv.setVisibility(View.VISIBLE);
			if(null != mMediaItems){
				T mediaItem = mMediaItems.get(position);
				if(null != mediaItem){
					cv.setOnImageLoadListener(mOnImageLoadListener);
					// Items must be MediaItem instances or this cast throws.
					cv.loadImage((MediaItem) mediaItem);
				}
			}
			return cv;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			if (container != null && object != null) {
				GalleryViewPager viewPager = (GalleryViewPager) container;
				View view = (View) object;
				viewPager.mCurrentView = (PZSImageView) view.findViewById(R.id.page_image);
				myHandler.sendEmptyMessage(MyHandler.MSG_WHAT_REFRESH_IMAGEVIEWER_INFO);
			}

		}
	}

	/**
	 * Copies each given item and counts the successes; onPostExecute does nothing with that count.
	 */
	class CopyAsyncTask extends AsyncTask<IMediaItem, IMediaItem, Integer>{

		@Override
		protected Integer doInBackground(IMediaItem... mediaItems) {
			int result = 0;
			
			if(null != mediaItems && mediaItems.length > 0){
				// Filled on the background thread and read in onProgressUpdate on the main thread;
				// each entry is put before publishProgress, so it is there when the update runs.
				mResults = new HashMap<IMediaItem, CopyResult>();
				for(int i = 0 ; i < mediaItems.length ; i ++){
					IMediaItem mi = mediaItems[i];
					String url = mi.getUrlBySource(mi.getUrl());
					// Items with a null source URL are skipped and get no toast.
					if(null != url){
						String targetFilePath = getMediaItemPathSaveTo(mi);
						final boolean r = copyFile(url, targetFilePath);
						CopyResult copyResult = new CopyResult();
						copyResult.setmTargetFilePath(targetFilePath);
						copyResult.setResult(r);
						mResults.put(mi, copyResult);
						
						publishProgress(mi);
						if(r){
							result ++ ;
						}
					}
				}
			}
			
			return result;
		}

		Map<IMediaItem, CopyResult> mResults;
		
		@Override
		protected void onProgressUpdate(IMediaItem... values) {
			super.onProgressUpdate(values);
			
			if(values.length > 0){
				IMediaItem mi = values[0];
				if(null != mi){
					if(null != mResults){
						CopyResult copyResult = mResults.get(mi);
						if(null != copyResult){
							String targetFilePath = copyResult.getmTargetFilePath();
							String msg = null;
							// Success also needs the file to exist on disk; the scan broadcast
							// lets media apps list the new file.
							if(copyResult.isResult()){
								File targetFile = new File(targetFilePath);
								if(targetFile.exists()){
									Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
									intent.setData(Uri.fromFile(targetFile));
									sendBroadcast(intent);
									msg = getString(R.string.SaveToGallerySuccessed);
								}else{
									msg =  getString(R.string.SaveToGalleryFailed);
								}
							}else{
								msg = getString(R.string.SaveToGalleryFailed);
							}
							
							if(null == msg){
								msg = getString(R.string.SaveToGalleryFailed);
							}
							
							Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
			
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
		}
		
		/**
		 * Holds one item's target path and copy outcome for the progress toast.
		 */
		class CopyResult{
			private String mTargetFilePath;
			private boolean result;
			public String getmTargetFilePath() {
				return mTargetFilePath;
			}
			public void setmTargetFilePath(String mTargetFilePath) {
				this.mTargetFilePath = mTargetFilePath;
			}
			public boolean isResult() {
				return result;
			}
			public void setResult(boolean result) {
				this.result = result;
			}
		}
	}
	
}
