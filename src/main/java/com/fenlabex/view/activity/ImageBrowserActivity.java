/*
 * Full-screen viewer for one image that can be zoomed and closed with a tap. onCreate adds its
 * layout under the decor view and attaches a PhotoViewAttacher to the ImageViewNext. It shows the
 * MIDDLE_IMAGE_URL image at once, then loads BIG_IMAGE_URL with a listener that drives the
 * progress bar. When the large image completes, the attacher is updated, the bar is hidden and
 * MyHandler calls hideTitleBar two seconds later. A load error shows a toast and finishes the
 * activity.
 */
package com.fenlabex.view.activity;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.fenlabex.utils.InnerHandler;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;

import net.frakbot.imageviewex.ImageViewNext;
import net.frakbot.imageviewex.LoadError;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageBrowserActivity extends DigiBaseActivity {
	/**
	 * Intent extra keys read in onCreate; a null value for either key skips that load.
	 */
	public static final String MIDDLE_IMAGE_URL = "MIDDLE_IMAGE_URL";
	public static final String BIG_IMAGE_URL = "BIG_IMAGE_URL";
	
	private PhotoViewAttacher mAttacher;
    private ImageViewNext mImageView;
    private ProgressBar mProgressBar;
    
    private Handler mMyHandler = new MyHandler(this);
    
    /**
     * Receives the rounded percentage computed in onLoading, or an int from an ON_PROGRESS
     * message.
     */
    public void setLoadProgress(int nProcess) {
    	mProgressBar.setProgress(nProcess);
    }
    
    /**
     * Builds a 700 ms linear fade from alpha 0.7 to 0 that keeps its end state.
     */
    public void hideTitleBar() {
    	AlphaAnimation alpha = new AlphaAnimation(0.7f, 0.0f);
        alpha.setFillAfter(true);
        alpha.setDuration(700);
        LinearInterpolator linearInterpolator = new LinearInterpolator();
        alpha.setInterpolator(linearInterpolator);
        alpha.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
        	
        });
    }

	@Override
	protected int getContentViewLayout() {
		return -1;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
		ViewGroup rootViewGroup = (ViewGroup) getWindow().getDecorView();
		View rootView = getLayoutInflater().inflate(R.layout.layout_image_browser, null);
		FrameLayout.LayoutParams aParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		// The browser layout is inserted at index 0 of the decor view, below its existing
		// children, and fills the whole window.
		rootViewGroup.addView(rootView, 0, aParam);
		
        final AlphaAnimation anim = new AlphaAnimation(0.7f, 0.7f);
        anim.setFillAfter(true);
        
        mImageView = (ImageViewNext) findViewById(R.id.iv_photo);
        mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
        // The attacher must exist before its listeners are set and before any load completes,
        // since onLoadCompleted calls update on it.
        mAttacher = new PhotoViewAttacher(mImageView);
        
        mAttacher.setOnMatrixChangeListener(new MatrixChangeListener());
        mAttacher.setOnViewTapListener(new ViewTapListener());
        
        Bundle bundle = getIntent().getExtras();
        
        // The middle-size image acts as a preview; the large image later loads into the same view
        // over it.
        String szSmallImageUrl = (String)bundle.get(MIDDLE_IMAGE_URL);
		if(szSmallImageUrl != null)
			mImageView.loadFromDiskOrUrl(szSmallImageUrl, null);
		
        String szLargeImageUrl = (String)bundle.get(BIG_IMAGE_URL);
		if(szLargeImageUrl != null)
			loadImgByUrl(szLargeImageUrl);
	}
	
	@Override
	public void onDestroy() {
		// Removing message 0 keeps a pending delayed hide from reaching a destroyed activity.
		mAttacher.cleanup();
		mMyHandler.removeMessages(0);
		super.onDestroy();
	}
	
	/**
	 * Saves the shown bitmap to the media store under a time-based name such as
	 * digi_image_1500000000000.jpg, with a toast on success or failure. Nothing happens when the
	 * drawable or its bitmap is null.
	 */
	private void savePic2(){
		BitmapDrawable bitmapDrawable = (BitmapDrawable)mImageView.getDrawable();
		if(bitmapDrawable != null){
			Bitmap bitmap = bitmapDrawable.getBitmap();
			if(bitmap != null){
				String szTimeStamp = "digi_image_" + Long.toString(System.currentTimeMillis()) + ".jpg";
				try {
					MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, szTimeStamp, "");
					DialogBuilder.showToast(R.string.image_saved);
				} catch (Exception e) {
					LogUtility.error(e);
					DialogBuilder.showToast(R.string.image_save_failed);
				}
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	private void loadImgByUrl(String szUrl) {
		ImageViewNext.ImageLoadCompletionListener imageCallBack = new ImageViewNext.ImageLoadCompletionListener() {

			@Override
			public void onLoading(ImageViewNext view, String url, int current, int max) {
				// Rounds to a whole percent: current 512 of max 1024 gives 0.5 * 100 + 0.5 = 50.5,
				// which the cast truncates to 50.
				int nProcess = (int)((float)current/max * 100 + 0.5); 
				setLoadProgress(nProcess);
			}
			
			@Override
			public void onLoadStarted(ImageViewNext arg0, String arg1) {
			}

			@Override
			public void onLoadError(ImageViewNext arg0, String arg1, LoadError arg2, Throwable arg3) {
				// Every load error is reported with the out-of-memory message and closes the
				// viewer.
				DialogBuilder.showToast(R.string.app_out_of_memory);
				finish();
			}

			@Override
			public void onLoadCompleted(ImageViewNext arg0, String szUrl) {
				 try {
					 // The image view check and the catch cover a callback that arrives after the
					 // activity is gone; the hide message is posted 2000 ms later.
					 if(mAttacher.getImageView() != null){
						 mAttacher.update();
						 mProgressBar.setVisibility(View.INVISIBLE);
						 mMyHandler.sendEmptyMessageDelayed(MyHandler.ON_HIDE_TITLE_BAR, 2000);
					 }
		        } catch (Exception e) {
		        	Log.d("ImageBrowserActivity", "activity has destroy");
		        }
			}
		};
		mImageView.loadFromDiskOrUrl(szUrl, imageCallBack);
	}
	
	/**
	 * what 0 hides the title bar; what 1 reads the int "progress" from the message data into the
	 * progress bar; any other value is ignored.
	 */
	private static class MyHandler extends InnerHandler<ImageBrowserActivity> {
		public static final int ON_HIDE_TITLE_BAR = 0;
		public static final int ON_PROGRESS = 1;
		
		MyHandler(ImageBrowserActivity t) {
			super(t);
		}
		
		public void outerHandleMessage(Message msg, ImageBrowserActivity ImageBrowserActivity) {
			switch (msg.what) {
				case ON_HIDE_TITLE_BAR:
					ImageBrowserActivity.hideTitleBar();
					break;
					
				case ON_PROGRESS:
					int nProcess = msg.getData().getInt("progress");
					ImageBrowserActivity.setLoadProgress(nProcess);
					break;
			}
		}
	}
	
	private class MatrixChangeListener implements PhotoViewAttacher.OnMatrixChangedListener {

		@Override
		public void onMatrixChanged(RectF rect) {
			
		}

	}

	/**
	 * Any single tap on the image closes the viewer.
	 */
	private class ViewTapListener implements PhotoViewAttacher.OnViewTapListener {

		@Override
		public void onViewTap(View view, float x, float y) {
			finish();
		}

	}
}
