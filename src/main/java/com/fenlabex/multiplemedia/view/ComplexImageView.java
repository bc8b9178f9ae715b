/*
 * Shows one MediaItem as a gallery page: images get a thumbnail and then the full picture from the
 * shared drawable cache manager, and videos get their thumbnail plus a play button. loadImage is
 * the entry point; it resets the child views and starts each load through loadImageUrl, which
 * first releases what the matching CacheLoadMark still holds and then records the new source and
 * listener. The two LoadListeners store each result back into their marks. The full-image listener
 * also drives the progress bar, the error/retry button and the OnImageLoadListener callback, while
 * the thumbnail listener only draws when nothing is shown yet. dispatchDraw saves the canvas
 * bitmap limits in static fields, and convertToNeedSize turns them into a power-of-two downscale
 * through getHardwareAccelerationRatio.
 */
package com.fenlabex.multiplemedia.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenlabex.multiplemedia.mediaitem.MediaItem;
import com.fenlabex.multiplemedia.util.ConstantsUtility;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.view.R;

import java.io.File;

import net.frakbot.imageviewex.BaseDrawableCacheManager;
import net.frakbot.imageviewex.FileCacheManager;
import net.frakbot.imageviewex.ImageViewNext;
import net.frakbot.imageviewex.LoadError;

/**
 * 这个类继承FrameLayout，
 * 主要实现图片的加载，视频播放按钮的显示，对不支持的video文件调用外部程序播放，图片加载进度显示，图片加载出错重试等功能。
 *
 * 根据MediaItem的mimeType来确定是图片还是视频
 */
public class ComplexImageView extends FrameLayout
{

	private static final String TAG = "ComplexImageView";

	/**
	 * Fallback limit used by convertToNeedSize while the measured limit is still 0, that is before
	 * any instance has drawn on API 14 or later.
	 */
	private static final int MAXINUM_BITMAP_WIDTH_DEFAULT = 2048;


	private static final int MAXINUM_BITMAP_HEIGHT_DEFAULT = 2048;

	// 当前ComplexImageView是否处于已经加载好url地址所对应的图片的阶段
	private boolean isUrlImageShown;

	/**
	 * Static, so every instance shares the limit written by whichever one drew last; both stay 0
	 * until the first dispatchDraw on API 14+.
	 */
	private static int mMaximumBitmapWidth;
	private static int mMaximumBitmapHeight;

	private PZSImageView mImageView;
	private TextView mPlayButton;
	private ProgressBar mLoadingProgress;
	private TextView mErrorTipButton;

	private VideoView mVideoView;

	private BaseDrawableCacheManager.LoadListener mUrlLoadlistener;
	private BaseDrawableCacheManager.LoadListener mThumbnailUrlLoadlistener;

	/**
	 * Item currently bound to this page; playVideo and reload read it, and it is null after
	 * loadImage(null).
	 */
	private MediaItem mMediaItem;

	// 初始化图片加载失败类型，默认没有错误
	private int mErrorImageLoad = ERROR_NO;
	/**
	 * Error state read by the error button: only ERROR_IMAGE_URL_DOWNLOAD_FAILED makes a click
	 * reload, and ERROR_NO leaves the button as a plain message.
	 */
	private static final int ERROR_NO = 0;
	private static final int ERROR_IMAGE_URL_DOWNLOAD_FAILED = 1;

	// 保留ComplexImageView当前所对应的缩略图和大图的CacheLoadMark对象
	private CacheLoadMark mUrlCacheLoadMark;
	/**
	 * Each mark keeps the source, listener, drawable and tag of one load, so unloadCache can hand
	 * exactly those values back to the cache manager.
	 */
	private CacheLoadMark mThumbnailUrlCacheLoadMark;

	/**
	 * One-shot flag: set by trggerAutoPlay, consumed and cleared by showPlayButton.
	 */
	private boolean mIsAutoPlay = false;

	// 监听图片是否加载完毕的接口
	public interface OnImageLoadListener
	{

		void onLoadCompleted(ComplexImageView complexImageView, MediaItem mediaItem);

	}

	// 图片加载监听器
	OnImageLoadListener mOnImageLoadListener;

	// 调用set方法设置监听器
	public void setOnImageLoadListener(OnImageLoadListener onImageLoadListener)
	{
		mOnImageLoadListener = onImageLoadListener;
	}


	public ComplexImageView(Context context)
	{
		super(context);
		// All three constructors share init, so every instance inflates and wires the same
		// children.
		init();
	}

	public ComplexImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public ComplexImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	// get the maximum supported bitmap width/height of hardware acceleration of Canvas.
	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		if (null != canvas)
		{
			// Canvas.getMaximumBitmapWidth/Height exist from API 14; the values are refreshed on
			// every draw and later read by both convertToNeedSize implementations.
			if (Build.VERSION.SDK_INT >= 14)
			{
				mMaximumBitmapWidth = canvas.getMaximumBitmapWidth();
				mMaximumBitmapHeight = canvas.getMaximumBitmapHeight();
			}
		}

		super.dispatchDraw(canvas);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		LogUtility.debug(TAG, "onDetachedFromWindow");

		super.onDetachedFromWindow();

		// Releases the cache references held for the thumbnail and the full image; the marks
		// themselves are not cleared here.
		unloadCache(mThumbnailUrlCacheLoadMark);

		unloadCache(mUrlCacheLoadMark);
	}

	private void init()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root attaches the layout's children directly to this FrameLayout,
		// which the findViewById calls in findViews rely on.
		inflater.inflate(R.layout.gallery_page_layout, this);
		findViews();
		initViews();
		setViewsOnXXXListeners();
		// Order matters: findViews must fill the fields before initViews and the click listener
		// use them, and initLoadListeners creates the marks that loadImage and
		// onDetachedFromWindow need.
		initLoadListeners();
	}

	private void findViews()
	{
		mImageView = (PZSImageView) findViewById(R.id.page_image);
		mPlayButton = (TextView) findViewById(R.id.action_button);
		mLoadingProgress = (ProgressBar) findViewById(R.id.action_progress);
		mErrorTipButton = (TextView) findViewById(R.id.error_tip_button);
		mVideoView = (VideoView) findViewById(R.id.fl_video_view);
	}

	public VideoView getVideoView()
	{
		return mVideoView;
	}

	private void initViews()
	{
		// On API 11 to 13 getHardwareAccelerationRatio cannot scale and always returns 1.0, so the
		// image view is moved to a software layer instead.
		if (null != mImageView && Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT < 14)
		{
			mImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// progressbar
		if (null != mLoadingProgress)
		{
			mLoadingProgress.setProgress(0);
			mLoadingProgress.setVisibility(INVISIBLE);
		}
	}

	private void setViewsOnXXXListeners()
	{
		if (null != mErrorTipButton)
		{
			mErrorTipButton.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// A click reloads only after a failed full-image download; reload throws
					// NullPointerException when no item is bound, which is caught and printed
					// here.
					switch (mErrorImageLoad)
					{
						case ERROR_IMAGE_URL_DOWNLOAD_FAILED:
							
							mErrorTipButton.setVisibility(INVISIBLE);
							try
							{
								reload();
							} catch (Exception e)
							{
								e.printStackTrace();
							}
							break;
					}
					// The state is cleared after every click, whatever branch ran.
					mErrorImageLoad = ERROR_NO;
				}
			});
		}
	}

	private void resetViews()
	{
		mLoadingProgress.setProgress(0);
		mLoadingProgress.setVisibility(View.GONE);
		// Clearing the drawable is what lets the thumbnail listener's empty-view check pass for
		// the next item.
		mImageView.setImageDrawable(null);
		
		mPlayButton.setVisibility(View.GONE);
		// Drops the previous video's click handler so a later image page cannot start playback.
		mPlayButton.setOnClickListener(null);
		
		mErrorTipButton.setText(null);
		mErrorTipButton.setVisibility(View.GONE);
	}

	private void initLoadListeners()
	{
		// Marks are created once per view and reused for every load; loadImageUrl resets them each
		// time.
		mUrlCacheLoadMark = new CacheLoadMark();
		mThumbnailUrlCacheLoadMark = new CacheLoadMark();

		mThumbnailUrlLoadlistener = new BaseDrawableCacheManager.LoadListener()
		{

			@Override
			public void onLoadStarted(int groupId, FileCacheManager.SourceType type, String source)
			{
			}

			@Override
			public void onLoading(int groupId, FileCacheManager.SourceType type, String source, int readLen, int totalLen)
			{
			}

			@Override
			public void onLoadCompleted(int groupId, FileCacheManager.SourceType type, String source, Drawable drawable, Object tag)
			{
				// The result is stored even when it is not displayed, so unloadCache can still
				// release it later.
				mThumbnailUrlCacheLoadMark.setDrawable(drawable);
				mThumbnailUrlCacheLoadMark.setTag(tag);
				// The thumbnail is drawn only if the full image has not arrived and the view is
				// empty; a thumbnail that finishes after the full image is kept in the mark but
				// never shown.
				if (!isUrlImageShown)
				{
					if (drawable instanceof BitmapDrawable)
					{
						BitmapDrawable bmpDrawable = (BitmapDrawable) drawable;
						Bitmap bitmap = bmpDrawable.getBitmap();

						// 只有在还没有显示任何图片时才显示缩略图
						if (null == mImageView.getDrawable())
						{
							mImageView.setImageBitmap(bitmap);
						}
					}
				}
			}

			@Override
			public void onLoadError(int groupId, FileCacheManager.SourceType type, String source, LoadError error, Throwable e)
			{
				LogUtility.error(TAG, "mThumbnailUrlLoadlistener. onLoadError. groupId = " + groupId + ", type = " + type + ", source = " + source + ", error = " + error + ", throwable = " + e + ".");
			}

			@Override
			public double convertToNeedSize(int width, int height)
			{
				LogUtility.debug(TAG, "mThumbnailUrlLoadlistener.convertToNeedSize. width = " + width + ", height = " + height);
				// get the maximum supported bitmap width/height of hardware
				// acceleration of Canvas.
				int maximumBitmapWidth = mMaximumBitmapWidth > 0 ? mMaximumBitmapWidth : MAXINUM_BITMAP_WIDTH_DEFAULT;
				int maximumBitmapHeight = mMaximumBitmapHeight > 0 ? mMaximumBitmapHeight : MAXINUM_BITMAP_HEIGHT_DEFAULT;

				// 调用方法getHardwareAccelerationRatio(int originalWidth, int
				// originalHeight, int maximumBitmapWidth, int
				// maximumBitmapHeight)，得到对应的图片需要缩小的比例
				double ratio = getHardwareAccelerationRatio(width, height, maximumBitmapWidth, maximumBitmapHeight);
				LogUtility.debug(TAG, "mThumbnailUrlLoadlistener.convertToNeedSize. width = " + width + ", height = " + height + ". ratio = " + ratio + ".  mMaximumBitmapWidth = " + mMaximumBitmapWidth
						+ ", mMaximumBitmapHeight = " + mMaximumBitmapHeight);
				return ratio;
			}
		};

		mUrlLoadlistener = new BaseDrawableCacheManager.LoadListener()
		{

			@Override
			public void onLoadStarted(int groupId, FileCacheManager.SourceType type, String source)
			{

				// The progress bar is shown only for the full image; thumbnail loads never touch
				// it.
				mLoadingProgress.setProgress(0);
				mLoadingProgress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoading(int groupId, FileCacheManager.SourceType type, String source, int readLen, int totalLen)
			{
				// Multiplying before dividing keeps integer precision, for example max 100,
				// readLen 512 and totalLen 2048 gives 25.
				int progress = mLoadingProgress.getMax() * readLen / totalLen;
				mLoadingProgress.setProgress(progress);
			}

			@Override
			public void onLoadCompleted(int groupId, FileCacheManager.SourceType type, String source, Drawable drawable, Object tag)
			{
				// Stored so unloadCache can release this drawable when the view detaches or the
				// next load starts.
				mUrlCacheLoadMark.setDrawable(drawable);
				mUrlCacheLoadMark.setTag(tag);

				mLoadingProgress.setProgress(mLoadingProgress.getMax());
				mLoadingProgress.setVisibility(View.INVISIBLE);

				// Only bitmap drawables are displayed; anything else shows the unsupported-format
				// tip with state ERROR_NO, so tapping it does not reload.
				if (drawable instanceof BitmapDrawable)
				{
					// 加载原始url图片显示，对应mImageView
					BitmapDrawable bmpDrawable = (BitmapDrawable) drawable;
					Bitmap bitmap = bmpDrawable.getBitmap();
					mImageView.setImageBitmap(bitmap);

					// 标示已经加载了原始url图片了
					if (null != mMediaItem)
					{
						// Once set, later thumbnail results can no longer replace the full image;
						// loadImage clears the flag for the next item.
						isUrlImageShown = true;
					}
				} else
				{
					mErrorImageLoad = ERROR_NO;
					mErrorTipButton.setText(R.string.image_load_error_tip_unsupported_image_format);
					mErrorTipButton.setVisibility(View.VISIBLE);
				}
				// The callback fires on success and on the unsupported-format path, but not from
				// onLoadError.
				if (mOnImageLoadListener != null)
				{
					mOnImageLoadListener.onLoadCompleted(ComplexImageView.this, mMediaItem);
				}
			}

			@Override
			public void onLoadError(int groupId, FileCacheManager.SourceType type, String source, LoadError error, Throwable e)
			{
				LogUtility.error(TAG, "mUrlLoadlistener. onLoadError. groupId = " + groupId + ", type = " + type + ", source = " + source + ", error = " + error + ", throwable = " + e + ".");
				// Every LoadError value ends the same way: retry state set, progress hidden and
				// the reload tip shown.
				switch (error)
				{
					case LoadUrlFailed:
						mErrorImageLoad = ERROR_IMAGE_URL_DOWNLOAD_FAILED;
						mLoadingProgress.setVisibility(View.INVISIBLE);
						mErrorTipButton.setText(R.string.image_load_error_tip_reload);
						mErrorTipButton.setVisibility(View.VISIBLE);
						break;

					default:
						mErrorImageLoad = ERROR_IMAGE_URL_DOWNLOAD_FAILED;
						mLoadingProgress.setVisibility(View.INVISIBLE);
						mErrorTipButton.setText(R.string.image_load_error_tip_reload);
						mErrorTipButton.setVisibility(View.VISIBLE);
						break;
				}

			}

			@Override
			public double convertToNeedSize(int width, int height)
			{
				LogUtility.debug(TAG, "mUrlLoadlistener.convertToNeedSize. width = " + width + ", height = " + height);
				// get the maximum supported bitmap width/height of hardware
				// acceleration of Canvas.
				int maximumBitmapWidth = mMaximumBitmapWidth > 0 ? mMaximumBitmapWidth : MAXINUM_BITMAP_WIDTH_DEFAULT;
				int maximumBitmapHeight = mMaximumBitmapHeight > 0 ? mMaximumBitmapHeight : MAXINUM_BITMAP_HEIGHT_DEFAULT;

				// 调用方法getHardwareAccelerationRatio(int originalWidth, int
				// originalHeight, int maximumBitmapWidth, int
				// maximumBitmapHeight)，得到对应的图片需要缩小的比例
				double ratio = getHardwareAccelerationRatio(width, height, maximumBitmapWidth, maximumBitmapHeight);
				LogUtility.debug(TAG, "mUrlLoadlistener.convertToNeedSize. width = " + width + ", height = " + height + ". ratio = " + ratio + ".  mMaximumBitmapWidth = " + mMaximumBitmapWidth
						+ ", mMaximumBitmapHeight = " + mMaximumBitmapHeight);
				return ratio;
			}
		};

		// Gives both marks a listener before the first load, so an early unloadCache passes a
		// non-null listener.
		mThumbnailUrlCacheLoadMark.setLoadlistener(mThumbnailUrlLoadlistener);
		mUrlCacheLoadMark.setLoadlistener(mUrlLoadlistener);
	}

	public void loadImage(MediaItem mediaItem)
	{
		mMediaItem = mediaItem;
		// Cleared before any listener can fire, so a thumbnail for the new item may be shown
		// again.
		isUrlImageShown = false;

		// 首先取消显示相关错误界面
		mErrorTipButton.setVisibility(View.INVISIBLE);

		// resetViews also clears the old image, the play button and its handler before the new
		// loads start.
		resetViews();

		// 如果加载的MediaItem不为空，检测一下这个MediaItem的类型，分别进行对应的操作
		if (null != mediaItem)
		{
			String url = mediaItem.getUrl();
			mediaItem.getThumbnaiUrl();
			String mimeType = mediaItem.getMimeType();
			String realUrl = mediaItem.getRealUrlBySource();
			String realThumbnailUrl = mediaItem.getRealTheumbnailUrlBySource();
			// 获取mimeType的简单的统一格式
			String mimeTypeAll = ConstantsUtility.getMimeTypeAll(mimeType);

			// 如果是图片，原图不在内存缓存中时先加载缩略图，然后加载原图
			if ("image/*".equals(mimeTypeAll))
			{
				// If the full image is already in the memory cache, the thumbnail load is skipped;
				// the full load is issued in every image case.
				FileCacheManager.CacheStatus cacheStatus = ImageViewNext.getDefaultDrawableCacheManager().getMemCacheStatus(url);
				if (FileCacheManager.CacheStatus.Loaded != cacheStatus)
				{
					loadImageUrl(mThumbnailUrlCacheLoadMark, realThumbnailUrl, mThumbnailUrlLoadlistener);
				}

				loadImageUrl(mUrlCacheLoadMark, realUrl, mUrlLoadlistener);
			}
			else if ("video/*".equals(mimeTypeAll))
			{

				// 显示视频的缩略图
				loadImageUrl(mThumbnailUrlCacheLoadMark, realThumbnailUrl, mThumbnailUrlLoadlistener);

				// 显示播放按钮mPlayButton，并对mPlayButton设置响应监听事件
				showPlayButton(mediaItem);
			}
		}
	}

	/**
	 * Releases the mark's previous load, records the new source and listener, then starts loading;
	 * a null url leaves the mark recorded but starts nothing.
	 */
	private void loadImageUrl(CacheLoadMark cacheLoadMark, String url, BaseDrawableCacheManager.LoadListener loadlistener)
	{
		if (null == cacheLoadMark)
		{
			return;
		}
		// Must run before reSet, because unloadCache reads the old source, listener, drawable and
		// tag that reSet clears.
		unloadCache(cacheLoadMark);

		cacheLoadMark.reSet();
		cacheLoadMark.setSource(url);
		cacheLoadMark.setLoadlistener(loadlistener);

		if (null != url)
		{
			ImageViewNext.getDefaultDrawableCacheManager().loadDrawable(url, loadlistener);
		}
	}

	public View getPlayButton()
	{
		return mPlayButton;
	}

	private void showPlayButton(MediaItem mediaItem)
	{
		if (null != mediaItem)
		{
			String mimeType = mediaItem.getMimeType();
			// 获取mimeType的简单的统一格式
			String mimeTypeAll = ConstantsUtility.getMimeTypeAll(mimeType);

			// 是视频，显示按钮
			if ("video/*".equals(mimeTypeAll))
			{
				// 设置mPlayButton播放按钮的监听事件
				mPlayButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						playVideo();
					}
				});

				// Auto-play is consumed on the first video bound after trggerAutoPlay; playback
				// starts at once and the button stays hidden.
				if (mIsAutoPlay)
				{
					mIsAutoPlay = false;
					playVideo();
					mPlayButton.setVisibility(View.GONE);
				}
				else
				{
					mPlayButton.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Takes effect only if called before loadImage, since showPlayButton reads the flag while
	 * loadImage runs.
	 */
	public void trggerAutoPlay()
	{
		mIsAutoPlay = true;
	}

	private void playVideo()
	{
		// Reads the bound item; sources VideoView supports play in the embedded view, with the
		// rotation truncated to int, and all others go to an external ACTION_VIEW activity typed
		// video/mp4.
		MediaItem mediaItem = mMediaItem;
		String urlF = mediaItem.getRealUrlBySource();
		float rotationF = mediaItem.getRotation();

		if (VideoView.isMediaSourceSupported(urlF))
		{
			if (null != mVideoView)
			{
				mVideoView.setVisibility(VISIBLE);
				mVideoView.setPath(urlF, (int) rotationF);
				// 直接进行播放请求
				mVideoView.requestPlay();
			}
		}
		else
		{
			// 不支持的视频交给外部程序播放
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri uri;
			// A leading slash is treated as an absolute local path and wrapped in a file Uri;
			// anything else is split at its first colon to get the scheme.
			if (urlF.startsWith("/"))
			{
				// 本地文件的绝对路径
				uri = Uri.fromFile(new File(urlF));
			}
			// 从 "http://" "ftp://"开头 或者其它scheme开头的地址
			else
			{
				String schema = urlF.substring(0, urlF.indexOf(':'));
				// Every scheme, http, ftp or another, ends in the same Uri.parse call.
				if ("http".equals(schema) || "ftp".equals(schema))
				{
					uri = Uri.parse(urlF);
				}
				// 其它scheme同样直接解析
				else
				{
					uri = Uri.parse(urlF);
				}
			}

			intent.setDataAndType(uri, "video/mp4");
			getContext().startActivity(intent);

		}
	}

	/**
	 * Throws NullPointerException when no item is bound; otherwise it reruns the full loadImage,
	 * which resets the views and restarts both loads.
	 */
	private void reload() throws NullPointerException
	{
		MediaItem mediaItem = mMediaItem;
		if (null == mediaItem)
		{
			LogUtility.error(TAG, "reload. null == mediaItem");
			throw new NullPointerException("reload media item, but it is null.");
		}

		// 重新加载图片
		loadImage(mediaItem);
	}

	/**
	 * Hands the manager the exact source, listener, drawable and tag recorded for the load; for a
	 * freshly reset mark all four are null.
	 */
	private void unloadCache(CacheLoadMark cacheLoadMark)
	{
		if (null != cacheLoadMark)
		{
			String source = cacheLoadMark.getSource();
			BaseDrawableCacheManager.LoadListener loadListener = cacheLoadMark.getLoadlistener();
			Drawable drawable = cacheLoadMark.getDrawable();
			Object tag = cacheLoadMark.getTag();
			ImageViewNext.getDefaultDrawableCacheManager().unloadDrawable(source, loadListener, drawable, tag);
		}
	}

	/**
	 * get the needed ratio for the image for hardware acceleration of Canvas. if the maximum supported bitmap width/height
	 * of hardware acceleration of Canvas is 'maximumBitmapWidth/maximumBitmapHeight' and the original image width/height is
	 * 'originalWidth/originalHeight', the returned ratio is 1 / 2^n, the largest such value with which the scaled image fits.
	 * On API levels below 14 the ratio is always 1.0d.
	 */
	public static double getHardwareAccelerationRatio(int originalWidth, int originalHeight, int maximumBitmapWidth, int maximumBitmapHeight)
	{

		// finally the needed ratio as default 1.0d.
		double ratio = 1.0d;
		// just show a debug log to notify that the target device doesn't support hardware acceleration.
		if (Build.VERSION.SDK_INT < 11)
		{

			// Below API 11 the ratio stays 1.0.
			LogUtility.debug(TAG, "getHardwareAccelerationRatio. the target device doesn't support Hardware Acceleration. the API level is " + Build.VERSION.SDK_INT);

		}
		else if (Build.VERSION.SDK_INT >= 11)
		{
			if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT < 14)
			{

				LogUtility.debug(TAG, "getHardwareAccelerationRatio. the Android API level of target device is " + Build.VERSION.SDK_INT + ". 由于该版本无法获得硬件加速时候Canvas可以使用的最大宽度和高度，所以无法进行缩放计算，默认返回1.0d。 注意：正是因为此原因，会在代码中对相关View禁用硬件加速。");

			}
			else if (Build.VERSION.SDK_INT >= 14)
			{

				boolean isHardwareAccelerated = true;

				if (isHardwareAccelerated)
				{
					// Non-positive dimensions skip scaling and keep the ratio at 1.0.
					if (originalWidth > 0 && originalHeight > 0)
					{
						float ratioWidth = 1.0f;
						float ratioHeight = 1.0f;

						// if original bitmap width > maximum bitmap width
						if (originalWidth > maximumBitmapWidth)
						{
							// Only reached when originalWidth exceeds the limit, so the quotient
							// is already above 1.0.
							ratioWidth = Math.max(ratioWidth, (float) originalWidth / (float) maximumBitmapWidth);
						}

						// if original bitmap height > maximum bitmap height
						if (originalHeight > maximumBitmapHeight)
						{
							ratioHeight = Math.max(ratioHeight, (float) originalHeight / (float) maximumBitmapHeight);
						}

						// the larger shrink factor of ratioWidth and ratioHeight.
						float ratioMax = Math.max(ratioWidth, ratioHeight);
						// Example: 5000x1000 with a 2048 limit gives ratioWidth about 2.44, ceil
						// 3, exponent 2 and ratio 0.25, so the width becomes 1250 and fits.
						int ratioInt = (int) Math.ceil(ratioMax);
						// 缩放比例必须是2的指数次幂，所以需要进行间接的算得
						int exponent = getCeilExponent(ratioInt);

						// A power-of-two ratio gives the largest 1/2^n scale whose result is at or
						// under both limits.
						ratio = 1.0d / (Math.pow(2, exponent));

						LogUtility.debug(TAG, "getHardwareAccelerationRatio. " +
								"maximumBitmapWidth = " + maximumBitmapWidth + ", maximumBitmapHeight = " + maximumBitmapHeight + "; originalWidth = " + originalWidth + ", originalHeight = " + originalHeight + ""
								+
								"; ratioWidth = " + ratioWidth + ", ratioHeight = " + ratioHeight + ""
								+
								"; ratioMax = " + ratioMax + ", ratioInt = " + ratioInt + ", " + "exponent =  " + exponent +
								"; ratio = " + ratio);

					}

				}
				else
				{
					LogUtility.debug(TAG, "getHardwareAccelerationRatio" +
							". originalWidth = " + originalWidth +
							", originalHeight = " + originalHeight +
							". this view hasn't enable hardware acceleration. " +
							"Android API level of target device is " + Build.VERSION.SDK_INT);
				}
			}
		}
		else
		{
			LogUtility.debug(TAG, "getHardwareAccelerationRatio. view is null");
		}
		return ratio;
	}

	/**
	 * to calculate the smallest exponent for which 2^exponent is not less than the given value,
	 * as used by the formula 'ratio = 1.0d / Math.pow(2, exponent)'.
	 */
	private static int getCeilExponent(int intNeed)
	{
		// exponent must be an integer.
		int exponent = 0;
		// Uses the bit length: a power of two such as 4 ("100") gives length minus one, 2, while 3
		// ("11") gives length, 2; 1 or 0 give 0.
		String strIntBinary = Integer.toBinaryString(intNeed);

		int length = strIntBinary.length();
		System.out.println("length=" + length);
		if (length > 1)
		{
			// 如果从第二个字符到后面所有字符全为0
			if (strIntBinary.substring(1).matches("0+"))
			{
				exponent = length - 1;
			}
			else
			{
				exponent = length;
			}
		}
		return exponent;
	}

	/**
	 * Per-load record of what was requested and what came back, kept so the same values can be
	 * handed to unloadDrawable.
	 */
	class CacheLoadMark
	{
		String mSource;
		private BaseDrawableCacheManager.LoadListener mLoadlistener;

		private Drawable mDrawable;

		public String getSource()
		{
			return mSource;
		}

		public void setSource(String source)
		{
			this.mSource = source;
		}

		public BaseDrawableCacheManager.LoadListener getLoadlistener()
		{
			return mLoadlistener;
		}

		public void setLoadlistener(BaseDrawableCacheManager.LoadListener loadlistener)
		{
			this.mLoadlistener = loadlistener;
		}

		public Drawable getDrawable()
		{
			return mDrawable;
		}

		public void setDrawable(Drawable drawable)
		{
			this.mDrawable = drawable;
		}

		public Object getTag()
		{
			return mTag;
		}

		public void setTag(Object tag)
		{
			this.mTag = tag;
		}

		private Object mTag;

		/**
		 * Clears all four fields so a new load never carries over the previous drawable or tag.
		 */
		public void reSet()
		{
			mSource = null;
			mLoadlistener = null;
			mDrawable = null;
			mTag = null;
		}
	}

	/**
	 * returns the PZSImageView that shows the image
	 */
	public PZSImageView getImageView()
	{
		return mImageView;
	}
}
