/*
 * Hosts a full-screen camera fragment and routes the results of the camera, gallery, crop and
 * photo-editor screens that it and its static helpers launch. Callers start those screens through
 * the static helpers, and onActivityResult chains the steps: a gallery pick with cropping goes to
 * CropImage writing into the cached temp file, and in VoicePhotoPost mode then on to
 * VoicePhotoMaker. Other finished steps set RESULT_OK and close this activity. The temp path is
 * built in onCreate and must exist before any result arrives. A static bitmap slot lets screens
 * share one bitmap and recycles the old one when it is replaced.
 */
package com.zalvano.spycamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

import com.cooliris.media.CropImage;
import com.fenlabex.utils.FileManager;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.view.R;
import com.fenlabex.view.post.VoicePhotoMaker;
import com.zalvano.spycamera.utility.CameraFactory;

import java.io.File;

/**
 * 谍照
 */
public class SpyCamActivity extends FragmentActivity {

	/**
	 * Process-wide handler captured in onCreate so that finalize can put it back.
	 */
	private Thread.UncaughtExceptionHandler defaultUEH;
	private CameraFragment fragment;
	/**
	 * Orientation lock chosen from the startup rotation; onConfigurationChanged reapplies it.
	 */
	private int defaultOrientation;

	public SpyCamActivity() {
		// Runs at construction, before any lifecycle callback, so the camera factory is reset
		// before the fragment is created from the layout.
		CameraFactory.reset();
		if (LogUtility.isEnable()) {
			LogUtility.trace("constructor()");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (LogUtility.isEnable()) {
			LogUtility.trace("onCreate()");
		}
		// Window features must be requested before setContentView, which is why this precedes
		// super.onCreate and the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		setContentView(R.layout.activity_camera);
		// The layout must hold a CameraFragment with this id, because onKeyDown and
		// onActivityResult dereference it without a null check.
		fragment = (CameraFragment) getSupportFragmentManager().findFragmentById(
				R.id.fragmentCamera);
		// Cache directory plus "temp.jpg"; takePhotoFromSystemCamera and startPhotoZoom build the
		// same file name, so each capture or crop overwrites the previous one.
		photoPath=FileManager.getImageCachePath(this) + PhotoTempSaveName;
		getDefaultOrientation();
		// With no "ANIM_ACTION_KEY" extra the value is 4, so the opening transition fades in and
		// out.
		int anim = getIntent().getIntExtra("ANIM_ACTION_KEY", 4);
		playSwithAnim(anim);
	}

	/**
	 * Records an orientation lock matching the rotation at startup. 180 maps to reverse portrait
	 * and 270 to reverse landscape. On API 9 and later the value is only stored and onConfigurationChanged
	 * applies it. Older APIs lack REVERSE_PORTRAIT, so plain portrait is stored and applied at
	 * once.
	 */
	private void getDefaultOrientation() {

		switch (getWindowManager().getDefaultDisplay().getRotation()) {

		case Surface.ROTATION_180:

			if (android.os.Build.VERSION.SDK_INT > 8) {
				defaultOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			} else {
				defaultOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				setRequestedOrientation(defaultOrientation);
			}

			break;

		case Surface.ROTATION_270:

			if (android.os.Build.VERSION.SDK_INT > 8) {
				defaultOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			} else {
				defaultOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				setRequestedOrientation(defaultOrientation);
			}

			break;

		case Surface.ROTATION_90:

			defaultOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;

			break;

		case Surface.ROTATION_0:

			defaultOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

			break;

		default:

			break;

		}
		return;
	}

	// 0--向左滑，1--向右滑，2--向上滑，3--向下滑，4--淡入淡出
	private void playSwithAnim(int ActionCode) {

		switch (ActionCode) {
		case 0:
			this.overridePendingTransition(R.anim.slide_left,
					R.anim.slide_left_away);
			break;
		case 1:
			this.overridePendingTransition(R.anim.slide_right,
					R.anim.slide_right_away);
			break;
		case 2:
			this.overridePendingTransition(R.anim.push_up_in1,
					R.anim.push_anim_stay);
			break;
		case 3:
			this.overridePendingTransition(R.anim.push_down_out,
					R.anim.push_anim_stay);
			break;
		case 4:
			this.overridePendingTransition(R.anim.push_fade_in,
					R.anim.push_fade_out);
			break;
		// Codes outside 0 to 4 leave the system's default transition.
		default:
			break;
		}
		return;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		if (LogUtility.isEnable()) {
			LogUtility.trace("onResume()");
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (LogUtility.isEnable()) {
			LogUtility.trace("onPause()");
		}
		super.onPause();
	}

	@Override
	protected void finalize() throws Throwable {
		// Finalization time is unpredictable, so the handler may be restored long after the
		// activity is gone.
		super.finalize();

		if (defaultUEH != null) {
			Thread.setDefaultUncaughtExceptionHandler(defaultUEH);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LogUtility.debug("onConfigurationChanged");
		// Runs only when the activity receives configuration changes rather than being recreated.
		// On API 9 and later this is where the stored lock first takes effect.
		setRequestedOrientation(defaultOrientation);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (LogUtility.isEnable()) {
			LogUtility.trace("onKeyDown(keycode:" + keyCode + ")");
		}
		// The fragment gets the key first; only when it declines does the default handling, such
		// as Back finishing the activity, run.
		boolean onKeyDown = fragment.onKeyDown(keyCode, event);
		if (onKeyDown) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public static final String PhotoPathKey="pathPhoto";
	public static final String CameraIdKey = "CameraId";
	public static final String PhotoMakerModeKey = "PhotoMakerMode";
	public static final String PhotoSelectUriKey = "PhotoSelectUri";
	/**语音发帖*/
	public static final int VoicePhotoPost=1;
	public static final int UploadAvatar=2;//上传头像
	public static final int UploadProfileBG=3;//上传封面
	public static final int ChatMessagePhoto=4;//私信聊天照片
	public static final int SetChatBackground=5;//设置聊天背景
	/**
	 * Request codes 0x400 to 0x405 (1024 to 1029). REQUEST_TAKEPHOTO is also reused for later crop
	 * and editor steps, so any OK result under it just finishes this activity.
	 */
	public static final int REQUEST_PHOTOZOOM = 0x401;
	public static final int REQUEST_PHOTORESULT = 0x402;
	public static final int REQUEST_TAKEPHOTO=0x400;
	public static final int REQUEST_SELECTPHOTONOTCROP=0x403;
	public static final int REQUEST_SELECTPHOTOCROP=0x404;
	public static final int REQUEST_SELECTPHOTORESULT=0x405;
	/** 使用照相机拍照获取图片 */
	public static final String PhotoTempSaveName = "temp.jpg";
	/** 使用相册中的图片 */
	public static final String IMAGE_UNSPECIFIED = "image/*";	
	
	private String photoPath;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cleared on every result and set true only in the crop branch, so it describes the latest
		// result only.
		fragment.isFromAlbum=false;
		// Cancelled or failed results match no branch and leave the activity open.
		if (Activity.RESULT_OK == resultCode) {
			if (requestCode==REQUEST_TAKEPHOTO) {
				setResult(Activity.RESULT_OK);
				this.finish();
			}else if (requestCode==REQUEST_SELECTPHOTONOTCROP){
				// A picker may return no intent or no Uri; both cases are skipped silently.
				boolean hasImageData=data !=null && data.getData()!=null;
				if (hasImageData) {
					Uri dataUri = data.getData();
					if (dataUri!=null) {
						// Always previews in ChatMessagePhoto mode, whatever mode started this
						// activity; the editor's result arrives as REQUEST_PHOTORESULT and
						// finishes.
						selectPhotoPreview(this, dataUri, ChatMessagePhoto);
					}
				}
			}else if(requestCode==REQUEST_PHOTORESULT){
				setResult(Activity.RESULT_OK);
				this.finish();
			}
			//相册加载后剪裁
			else if (requestCode==REQUEST_SELECTPHOTOCROP) {
				fragment.isFromAlbum=true;
				boolean hasImageData=data !=null && data.getData()!=null;
				if (hasImageData) {
					Uri dataUri = data.getData();
					if (dataUri!=null) {
		    			Intent intent = new Intent(this, CropImage.class);
		    			intent.putExtra("crop", "true");
		    			intent.putExtra("scale", true);
		    			intent.putExtra("aspectX", 1);
		    			intent.putExtra("aspectY", 1);
		    			// Square 720x720 crop, larger than the 640x640 used by startPhotoZoom.
		    			intent.putExtra("outputX", 720);
		    			intent.putExtra("outputY", 720);
		    			intent.putExtra("return-data", false);
		    			
		    			// With return-data false, the crop writes its JPEG to photoPath rather
		    			// than returning a bitmap.
		    			Uri uri=Uri.fromFile(new File(photoPath));
		    			intent.putExtra("output", uri);
		    			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());  	
		    			intent.putExtra(PhotoSelectUriKey, dataUri);
		    			// A missing mode extra counts as 1, which is VoicePhotoPost.
		    			int mode=getIntent().getIntExtra(PhotoMakerModeKey, 1);
		    			// In VoicePhotoPost mode the crop result comes back as
		    			// REQUEST_SELECTPHOTORESULT to open the editor; otherwise it returns as
		    			// REQUEST_TAKEPHOTO and this activity finishes.
		    			if (mode==VoicePhotoPost) {
		    				startActivityForResult(intent, REQUEST_SELECTPHOTORESULT);
		    			}else {
		    				startActivityForResult(intent, REQUEST_TAKEPHOTO);
		    			}
					}
				}
			}else if(requestCode==REQUEST_SELECTPHOTORESULT){
				// The editor is given the cropped file path rather than a Uri, so it reads the
				// image the crop just wrote.
				int mode=getIntent().getIntExtra(PhotoMakerModeKey, 1);
				Intent intent = new Intent(this, VoicePhotoMaker.class);
				intent.putExtra(SpyCamActivity.PhotoPathKey, photoPath);
				intent.putExtra(SpyCamActivity.PhotoMakerModeKey, mode);
				if (mode==VoicePhotoPost) {
					// Request code 0 matches no branch here, and finishing right away means the
					// editor's result is never handled by this activity.
					startActivityForResult(intent, 0);
					this.finish();
				}else {
					startActivityForResult(intent, REQUEST_TAKEPHOTO);
				}
			}
		}
	}
	

	/**启动谍照
	 * @param  win
	 * 			Activity
	 * @param  cameraId
	 * 			摄像头ID
	 * @param  mode
	 * 			模式(VoicePhotoPost|...)
	 * */
	public static void takePhoto(Activity win,int cameraId,int mode){
		Intent intent=new Intent(win, SpyCamActivity.class);
		intent.putExtra(SpyCamActivity.CameraIdKey, cameraId);
		intent.putExtra(SpyCamActivity.PhotoMakerModeKey, mode);
		// The mode extra is read back by this activity's onActivityResult through getIntent; the
		// caller receives the outcome under REQUEST_TAKEPHOTO.
		win.startActivityForResult(intent, REQUEST_TAKEPHOTO);
	}

	public static void takePhoto(Fragment fg,int cameraId,int mode){
		Intent intent=new Intent(fg.getActivity(), SpyCamActivity.class);
		intent.putExtra(SpyCamActivity.CameraIdKey, cameraId);
		intent.putExtra(SpyCamActivity.PhotoMakerModeKey, mode);
		// The result goes to the fragment's onActivityResult rather than the host activity's.
		fg.startActivityForResult(intent, REQUEST_TAKEPHOTO);
	}
	/** 系统相机照相
	 * @param  win
	 * 			Activity
	 * */
	public static void takePhotoFromSystemCamera(Activity win){
		// 调用系统照相机
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String chatBGTakePhoto=FileManager.getImageCachePath(win)+PhotoTempSaveName;
		// With EXTRA_OUTPUT the camera app writes the full-size image to this cache file, the same
		// name as photoPath.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(chatBGTakePhoto)));
		win.startActivityForResult(intent, REQUEST_TAKEPHOTO);
	}

	/** 选择图片（不剪裁）
	 * @param  win
	 * 			Activity
	 * */
	public static void selectFromAlbumNotCrop(Activity win) {
		// 调用系统图库
		Intent intent = new Intent();
		intent.setType(IMAGE_UNSPECIFIED);
		intent.setAction(Intent.ACTION_GET_CONTENT);
		win.startActivityForResult(intent, REQUEST_SELECTPHOTONOTCROP);
	}

	public static void selectFromAlbumNotCrop(Fragment win){
		Intent intent = new Intent();
		intent.setType(IMAGE_UNSPECIFIED);
		intent.setAction(Intent.ACTION_GET_CONTENT);
		win.startActivityForResult(intent, REQUEST_SELECTPHOTONOTCROP);
	}
	/** 照片预览
	 * @param  win
	 * 			Activity
	 * @param  image
	 * 			图片Uri
	 * @param  photoMakerMode
	 * 			模式(VoicePhotoPost|...)
	 * */
	public static void selectPhotoPreview(Activity win,Uri image,int photoMakerMode){
		// A null Uri returns without launching anything, so the caller gets no result at all.
		if (image==null)return;
		Intent intent = new Intent(win, VoicePhotoMaker.class);
		intent.putExtra(SpyCamActivity.PhotoSelectUriKey, image);
		intent.putExtra(SpyCamActivity.PhotoMakerModeKey, photoMakerMode);
		// The editor's result comes back under REQUEST_PHOTORESULT, which this activity answers
		// with RESULT_OK and finish.
		win.startActivityForResult(intent, REQUEST_PHOTORESULT);
	}
	public static void selectPhotoPreview(Fragment win,Uri image,int photoMakerMode){
		if (image==null)return;
		Intent intent = new Intent(win.getActivity(), VoicePhotoMaker.class);
		intent.putExtra(SpyCamActivity.PhotoSelectUriKey, image);
		intent.putExtra(SpyCamActivity.PhotoMakerModeKey, photoMakerMode);
		win.startActivityForResult(intent, REQUEST_PHOTORESULT);
	}
	
	/** 从相册选取图片
	 * @param  win
	 * 			Activity
	 * */
	public static void selectFromAlbum(Activity win) {
		// 调用系统图库
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				IMAGE_UNSPECIFIED);
		// The caller, not this activity, receives the pick under REQUEST_PHOTOZOOM; this
		// activity's onActivityResult has no branch for it.
		win.startActivityForResult(intent, REQUEST_PHOTOZOOM);
	}

	public static void selectFromAlbum(Fragment fg){
		// 调用系统图库
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				IMAGE_UNSPECIFIED);
		fg.startActivityForResult(intent, REQUEST_PHOTOZOOM);
	}

	/**
	 * Crops to a square 640x640 JPEG in the shared temp file and reports under
	 * REQUEST_PHOTORESULT; the source Uri also travels as PhotoSelectUriKey.
	 */
	public static void startPhotoZoom(Activity win, Uri imageUri) {
		Intent intent2 = new Intent(win, CropImage.class);
		intent2.putExtra("crop", "true");
		intent2.putExtra("scale", true);
		intent2.putExtra("aspectX", 1);
		intent2.putExtra("aspectY", 1);
		intent2.putExtra("outputX", 640);
		intent2.putExtra("outputY", 640);
		intent2.putExtra("return-data", false);
		String pathPhoto = FileManager.getImageCachePath(win)
				+ PhotoTempSaveName;
		Uri uri = Uri.fromFile(new File(pathPhoto));
		intent2.putExtra("output", uri);
		intent2.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		/** 交给谍照 */
		intent2.putExtra(SpyCamActivity.PhotoSelectUriKey, imageUri);
		win.startActivityForResult(intent2, REQUEST_PHOTORESULT);
	}

	public static void startPhotoZoom(Fragment fg, Uri imageUri) {
		Intent intent = new Intent(fg.getActivity(), CropImage.class);
		intent.putExtra("crop", "true");
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 640);
		intent.putExtra("outputY", 640);
		intent.putExtra("return-data", false);
		String pathPhoto = FileManager.getImageCachePath(fg.getActivity())
				+ PhotoTempSaveName;
		Uri uri = Uri.fromFile(new File(pathPhoto));
		intent.putExtra("output", uri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra(SpyCamActivity.PhotoSelectUriKey, imageUri);
		fg.startActivityForResult(intent, REQUEST_PHOTORESULT);
	}

	/**
	 * One static bitmap shared across the process; only one can be held at a time.
	 */
	private static Bitmap cacheBitmap = null;

	/**
	 * A bitmap recycled elsewhere is dropped and reported as null, so callers never receive a
	 * recycled bitmap.
	 */
	public static Bitmap getCacheBitmap() {
		if (cacheBitmap != null) {
			if (cacheBitmap.isRecycled()) {
				cacheBitmap = null;
			} else {
				return cacheBitmap;
			}
		}
		return null;
	}

	public static void setCacheBitmap(Bitmap bitmap) {
		// Passing the bitmap already held does nothing; without this check clearCacheBitmap would
		// recycle the very bitmap being stored.
		if (cacheBitmap != bitmap) {
			clearCacheBitmap();
			cacheBitmap = bitmap;
		}
	}

	public static void clearCacheBitmap() {
        clearCacheBitmap(true);
	}

    /**
     * Passing false drops the reference without recycling, for callers that still draw the bitmap;
     * true recycles it first.
     */
    public static void clearCacheBitmap(boolean isRecycle) {
        if (cacheBitmap != null) {
            if (cacheBitmap.isRecycled()) {
                cacheBitmap = null;
            } else if (isRecycle) {
                cacheBitmap.recycle();
            }
            cacheBitmap = null;
        }
    }
}
