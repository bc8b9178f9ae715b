/*
 * Previews one photo so the user can accept or discard it. initGUI reads a file path extra
 * "pathPhoto", or failing that a Uri extra "PhotoSelectUri", and passes it to one of two
 * AsyncTasks that decode the image at shrinking sizes while a progress dialog is shown. On success
 * the task sizes the photo frame to fit the screen, shows the bitmap and enables the done button;
 * on failure it shows a toast and finishes. Done returns RESULT_OK with the launching intent,
 * while back (button or key) just finishes; all three clear SpyCamActivity's cached bitmap first.
 */
package com.fenlabex.view.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenlabex.utils.FileManager;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.global.context.helper.GlobalContextHelper;
import com.zalvano.spycamera.SpyCamActivity;
import com.zalvano.spycamera.utility.CameraFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoMaker extends DigiBaseActivity implements View.OnClickListener{
	
	public static final int SelectPhotoCancel = 0;
	
	/**
	 * Display target, filled by whichever load task completes, or directly from the camera cache
	 * in loadPhotoFromDisk.
	 */
	private ImageView photpImage = null;
	
	/**
	 * Read from the intent in initGUI; when non-null it selects the file loader and is the path
	 * that LoadPhotoTask decodes.
	 */
	private String pathPhoto = null;
	/**
	 * Holds only the Uri task's bitmap; the file task's bitmap is never stored here, so only the
	 * Uri path's reference is dropped on exit.
	 */
	private Bitmap fromUriBitmap = null;
	
	/**
	 * Non-null while a progress dialog is up; showProcessDlg checks it so repeated calls never
	 * stack dialogs.
	 */
	private Dialog progressDlg = null;
	
	private ImageButton btn_back;
	private ImageButton btn_done;
	
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().hide();
		
		initGUI();
	}

	@Override
	protected int getContentViewLayout() {
		return R.layout.make_post_photo;
	}
	
	private void initGUI() {
		photpImage = (ImageView) findViewById(R.id.statuses_photo_image);
		
		CameraFactory.getInstance().setParams(this);
		final ImageView linlayTop = (ImageView) findViewById(R.id.linlay_bg_top);
		linlayTop.getLayoutParams().height = CameraFactory.getInstance().topHeight(); 
		
		FrameLayout fm = (FrameLayout) findViewById(R.id.framelay_photo_image);
		// Square placeholder as tall as the screen is wide; both load tasks overwrite its width
		// and height once the bitmap size is known.
		fm.getLayoutParams().height = GlobalContextHelper.getSingleton().getScreenWidth();
		
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		btn_done = (ImageButton) findViewById(R.id.btn_done);
		btn_done.setOnClickListener(this);
		// Stays disabled until a bitmap is on screen, so done can't return RESULT_OK for a photo
		// that never loaded.
		btn_done.setEnabled(false);
		
		Intent receIntent = getIntent();
		pathPhoto = receIntent.getStringExtra("pathPhoto");
		// The path extra wins and the Uri is read only when it is absent. With neither, the return
		// matters because finish() does not stop the rest of initGUI from running.
		if (pathPhoto == null) {
			final Uri uriSelectPhoto = (Uri)receIntent.getParcelableExtra("PhotoSelectUri");
			if (uriSelectPhoto == null) {
				finish();
				return;
			}
			
			// Picked photos use the alternate top and bottom backgrounds; LoadPhotoFromUriTask
			// later sets the second top bar's height to centre the image.
			loadPhotoFromUri(uriSelectPhoto);	
			linlayTop.setVisibility(View.GONE);
			
			ImageView topLay2 = (ImageView) findViewById(R.id.linlay_bg_top2);
			topLay2.setVisibility(View.VISIBLE);
			
			ImageView topLay3 = (ImageView) findViewById(R.id.linlay_bg_bottom);
			topLay3.setVisibility(View.GONE);
			
			ImageView topLay4 = (ImageView) findViewById(R.id.linlay_bg_bottom2);
			topLay4.setVisibility(View.VISIBLE);
		}
		else{
		
			// pathPhoto is non-null here, so this call always starts LoadPhotoTask.
			loadPhotoFromDisk();
		}
		
		FrameLayout layout_btn_pushtorecord = (FrameLayout) findViewById(R.id.layout_btn_pushtorecord);
		layout_btn_pushtorecord.setVisibility(View.GONE);

		btn_done.setImageResource(R.drawable.ic_action_accept_green);
	}
	
	/**
	 * With a path, the image is decoded off the UI thread; with none, SpyCamActivity's cached
	 * bitmap is shown at once and done is enabled without a dialog.
	 */
	private void loadPhotoFromDisk() {
		if (pathPhoto != null) {
			// The dialog is shown before execute so onPostExecute finds one to remove.
			showProcessDlg();

			final LoadPhotoTask loadPhotoTask = new LoadPhotoTask();
			loadPhotoTask.execute(pathPhoto);
		}
		else {
			Bitmap sendBitmap = SpyCamActivity.getCacheBitmap();
			photpImage.setImageBitmap(sendBitmap);
			photpImage.setVisibility(View.VISIBLE);
			
			btn_done.setEnabled(true);
		}
	}
	
	private void loadPhotoFromUri(Uri uri) {
		showProcessDlg();
		
		final LoadPhotoFromUriTask loadPhotoFromUriTask = new LoadPhotoFromUriTask();
		loadPhotoFromUriTask.execute(uri);
		
	}

	@Override
	public void onClick(View v) {
		// Both buttons drop the Uri bitmap reference and clear the camera cache; only done reports
		// RESULT_OK, handing back the intent that started this activity so the caller receives its
		// own extras.
		switch(v.getId()) {
		case R.id.btn_back:
			
			if (fromUriBitmap != null && fromUriBitmap.isRecycled() == false) {
				fromUriBitmap = null;
			}
			
			SpyCamActivity.clearCacheBitmap();
			
			finish();
			break;
		case R.id.btn_done:
			if (fromUriBitmap != null && fromUriBitmap.isRecycled() == false) {
				fromUriBitmap = null;
			}
			
			SpyCamActivity.clearCacheBitmap();
			
			setResult(Activity.RESULT_OK, this.getIntent());
			finish();
			break;
		default:
			break;
		}
		
	}

	@Override
	public boolean onKeyDown(int KeyCode, KeyEvent event)
	{
		// Mirrors the back button. Every key, back included, returns false without calling the
		// superclass.
		if ( KeyCode == KeyEvent.KEYCODE_BACK )
		{			
			if (fromUriBitmap != null && fromUriBitmap.isRecycled() == false) {
				fromUriBitmap = null;
			}
			
			SpyCamActivity.clearCacheBitmap();

			finish();
		}
		
		return false;
	}
	
	private void showProcessDlg(){
		if(progressDlg==null){
			// The cancel listener only clears the field so a later call can show a new dialog; the
			// running task keeps going, and its later removeProgressDlg call then finds nothing to
			// dismiss.
			progressDlg = DialogBuilder.showProgress(this, 
					getString(R.string.app_tip),
					getString(R.string.app_waiting),
					true,
					new DialogInterface.OnCancelListener(){

						@Override
						public void onCancel(DialogInterface dialog) {					
							removeProgressDlg();													
						}
			});
		}
	}
	
	private void removeProgressDlg(){
		if(progressDlg!=null)
		{
			// dismiss can throw IllegalArgumentException; the field is nulled either way so the
			// next showProcessDlg starts fresh.
			try {
				progressDlg.dismiss();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			progressDlg = null;											
		}
	}
	

	/**
	 * Decodes a picked image Uri, applies its stored rotation and saves a JPEG copy to the image
	 * cache before returning the bitmap to the UI thread.
	 */
	private class LoadPhotoFromUriTask extends AsyncTask<Uri, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(Uri... arg0) {
			// Retry with ever smaller sizes until decoding succeeds
			int maxSize = 960;

			// Eight attempts at 960, 640, 480, 320, 240, 160, 120 and 80; each later step runs
			// only while result is still null, so the first success ends the ladder, and if all
			// fail null is returned.
			Bitmap result = Utils.readUriAndResize(PhotoMaker.this, arg0[0], maxSize);
			
			if (result == null) {
				maxSize = 640;
				result = Utils.readUriAndResize(PhotoMaker.this, arg0[0], maxSize);				
			}
			
			if (result == null) {
				maxSize = 480;
				result = Utils.readUriAndResize(PhotoMaker.this, arg0[0], maxSize);				
			}
			
			if (result == null) {
				maxSize = 320;
				result = Utils.readUriAndResize(PhotoMaker.this, arg0[0], maxSize);				
			}
			
			if (result == null) {
				maxSize = 240;
				result = Utils.readUriAndResize(PhotoMaker.this, arg0[0], maxSize);				
			}
			
			if (result == null) {
				maxSize = 160;
				result = Utils.readUriAndResize(PhotoMaker.this, arg0[0], maxSize);				
			}
			
			if (result == null) {
				maxSize = 120;
				result = Utils.readUriAndResize(PhotoMaker.this, arg0[0], maxSize);				
			}
			
			if (result == null) {
				maxSize = 80;
				result = Utils.readUriAndResize(PhotoMaker.this, arg0[0], maxSize);				
			}
			
			if (result != null) {
				FileOutputStream tempFilecon = null;
				try
				{
					// Apply the stored orientation, then cache the image as temp.jpg
					int orientation = Utils.getOrientation(PhotoMaker.this, arg0[0]);
					// Only a positive angle rotates; for example 90 turns a 960x640 bitmap into
					// 640x960, with filtering on. Zero or negative leaves the bitmap as decoded.
					if (orientation > 0)
					{
				        final Matrix matrix = new Matrix();
				        matrix.postRotate(orientation);
				        final Bitmap bitmap_orgin = result;
				        result = Bitmap.createBitmap(bitmap_orgin, 0, 0, bitmap_orgin.getWidth(),
				                bitmap_orgin.getHeight(), matrix, true);
					}
					
					// Fixed file name, so each run overwrites the previous temp.jpg; quality 100
					// is the highest JPEG setting.
					final String path_temp = FileManager.getImageCachePath(PhotoMaker.this) + "temp.jpg";
					final File tempFile = new File(path_temp);
					tempFilecon = new FileOutputStream(tempFile);
					result.compress(Bitmap.CompressFormat.JPEG, 100, tempFilecon);
					tempFilecon.close();
					// Nulled after a successful close so the catch below never closes the stream
					// twice.
					tempFilecon = null;
				}
				catch(RuntimeException e)
				{
					// Any failure while rotating or saving, including running out of memory,
					// discards the bitmap so onPostExecute treats it like a failed decode.
					e.printStackTrace();
					result = null;
					try {
						if (tempFilecon != null) {
							tempFilecon.close();
						}
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				} catch (IOException e2) {
					e2.printStackTrace();
					result = null;
				} catch (OutOfMemoryError e3) {
					e3.printStackTrace();
					result = null;
				}				
			}
			
			return result;
			
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {

			removeProgressDlg();
			
			fromUriBitmap = result;
			if (fromUriBitmap == null) {
				// Duration 1 is Toast.LENGTH_LONG. The activity ends rather than showing an empty
				// preview.
				Toast.makeText(getApplicationContext(), R.string.app_out_of_memory,1).show();
				finish();
				return;
			}
			else {
				// Fit the image into the screen, keeping its aspect ratio
				int maxHeight = GlobalContextHelper.getSingleton().getScreenHeight();
				int maxWidth = GlobalContextHelper.getSingleton().getScreenWidth();
				int width;
				int height;
				// Wider-than-tall starts from full screen width, otherwise (square included) from
				// full screen height, then shrinks if the other side overflows. On a 1080x1920
				// screen, 960x640 gives 1080x720; 640x960 first gives 1280x1920, too wide, so it
				// becomes 1080x1620. Integer division truncates.
				if (fromUriBitmap.getWidth() > fromUriBitmap.getHeight())
				{
					width = maxWidth;
					height = (width * fromUriBitmap.getHeight())/fromUriBitmap.getWidth();
					if (height > maxHeight) {
						width = (maxHeight * width)/height;
						height = maxHeight;
					}
				}
				else
				{
					height = maxHeight;
					width = (height * fromUriBitmap.getWidth())/fromUriBitmap.getHeight();
					if (width > maxWidth) {
						height = (maxWidth * height)/width;
						width = maxWidth;
					}
				}
				
				final ImageView topLay2 = (ImageView) findViewById(R.id.linlay_bg_top2);
				// Half the leftover height, e.g. (1920 - 720) / 2 = 600, pushes the frame to the
				// vertical centre.
				topLay2.getLayoutParams().height = (maxHeight - height)/2; 
				
				final FrameLayout fm = (FrameLayout) findViewById(R.id.framelay_photo_image);
				fm.getLayoutParams().width = width;
				fm.getLayoutParams().height = height;
				
				photpImage.setImageBitmap(fromUriBitmap);
				photpImage.setVisibility(View.VISIBLE);
				
				btn_done.setEnabled(true);
			}
		}

	}
	
	/**
	 * Decodes a file path for display only: no rotation and no cache copy.
	 */
	private class LoadPhotoTask extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... arg0) {
			// Retry with ever smaller sizes until decoding succeeds
			int maxSize = 720;

			// Eight attempts at 720, 480, 360, 240, 180, 120, 90 and 60, each run only while
			// result is still null; if all fail, null is returned.
			Bitmap result = Utils.readFileAndResize(arg0[0], maxSize);
			
			if (result == null) {
				
				maxSize = 480;
				result = Utils.readFileAndResize(arg0[0], maxSize);				
			}
			
			if (result == null) {
				maxSize = 360;
				result = Utils.readFileAndResize(arg0[0], maxSize);				
			}
			
			if (result == null) {
				maxSize = 240;
				result = Utils.readFileAndResize(arg0[0], maxSize);				
			}
			
			if (result == null) {
				maxSize = 180;
				result = Utils.readFileAndResize(arg0[0], maxSize);				
			}
			
			if (result == null) {
				maxSize = 120;
				result = Utils.readFileAndResize(arg0[0], maxSize);				
			}
			
			if (result == null) {
				maxSize = 90;
				result = Utils.readFileAndResize(arg0[0], maxSize);				
			}
			
			if (result == null) {
				maxSize = 60;
				result = Utils.readFileAndResize(arg0[0], maxSize);				
			}
			
			return result;
			
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {

			removeProgressDlg();
			
			// Kept only in this local, so back and done never touch this bitmap.
			Bitmap sendBitmap = result;
			if (sendBitmap == null) {
				Toast.makeText(getApplicationContext(), R.string.app_out_of_memory,1).show();
				finish();
				return;
			}
			else {
				// Fit the image into the screen, keeping its aspect ratio
				int maxHeight = GlobalContextHelper.getSingleton().getScreenHeight();
				int maxWidth = GlobalContextHelper.getSingleton().getScreenWidth();
				int width;
				int height;
				// Same screen fitting as in LoadPhotoFromUriTask, with the same worked sizes.
				if (result.getWidth() > result.getHeight())
				{
					width = maxWidth;
					height = (width * result.getHeight())/result.getWidth();
					if (height > maxHeight) {
						width = (maxHeight * width)/height;
						height = maxHeight;
					}
				}
				else
				{
					height = maxHeight;
					width = (height * result.getWidth())/result.getHeight();
					if (width > maxWidth) {
						height = (maxWidth * height)/width;
						width = maxWidth;
					}
				}
				
				final ImageView topLay2 = (ImageView) findViewById(R.id.linlay_bg_top2);
				topLay2.getLayoutParams().height = (maxHeight - height)/2; 
				
				final FrameLayout fm = (FrameLayout) findViewById(R.id.framelay_photo_image);
				fm.getLayoutParams().width = width;
				fm.getLayoutParams().height = height;
				
				photpImage.setImageBitmap(result);
				photpImage.setVisibility(View.VISIBLE);
				
				btn_done.setEnabled(true);
			}
		}

	}

}
