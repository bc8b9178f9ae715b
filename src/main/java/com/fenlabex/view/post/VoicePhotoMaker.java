/*
 * Shows one photo and, in mode 1, lets the user attach a voice clip before moving on to
 * SendFeedNew. The photo comes from SpyCamActivity's cached bitmap, from a file path decoded in
 * the background, or from a content URI. A URI photo is decoded, rotated, written to a cache JPEG
 * and fitted to the screen. Touches on the record button go through pressDown and pressUp into
 * startRecordAudio and stopRecordAudio. These share the recording paths, voiceLength and the
 * mIsRecording, deleteVoice and isHoldOnToSpeak flags. The deleteVoice() and holdOn() callbacks
 * set those flags, which change what the next press or release does.
 */
package com.fenlabex.view.post;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlabex.baseinfo.ChatItem;
import com.fenlabex.utils.FileManager;
import com.fenlabex.utils.Utils;
import com.fenlabex.utils.VoiceManager;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;
import com.fenlabex.view.modules.MyPlayBtn;
import com.fenlabex.view.modules.RecordAction;
import com.fenlabex.view.modules.RecordPopupWindow;
import com.global.context.helper.GlobalContextHelper;
import com.zalvano.spycamera.SpyCamActivity;
import com.zalvano.spycamera.utility.CameraFactory;
import com.ralmevex.digisocial.RalmeVexLib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class VoicePhotoMaker extends DigiBaseActivity implements View.OnClickListener,RecordAction
/**
 * 照片拍摄后加载
 * 
 */
{
	public static final int SelectPhotoCancel = 0;

	protected ChatItem lastPlayVoiceItem = null;
	
	private ImageView photpImage = null;;
	/**
	 * File path from the intent extra; stays null when the photo arrives as a URI.
	 */
	private String pathPhoto = null;
	/**
	 * Finished clip handed to SendFeedNew on done; startRecordAudio nulls it so an older clip is
	 * not sent with a new recording.
	 */
	private String pathVoice = null;
	/**
	 * Path of the clip being recorded; non-null only from startRecordAudio until stopRecordAudio
	 * consumes it.
	 */
	private String pathRecordVoice = null;
	/**
	 * Number of whole mBitRate*128-byte units in the clip, computed in stopRecordAudio or taken
	 * from the intent.
	 */
	private int voiceLength = 0;
	private Button press_to_speak_btn;
	private ImageView icon_speak;
	private TextView press_to_speak_txt;
	/**
	 * Read from the intent with default 1; 1 enables recording and forwards to SendFeedNew, any
	 * other value hides the recorder and returns RESULT_OK.
	 */
	private int photoMakerMode;
	/**
	 * Passed as a string to the recorder and also scales the minimum-length and voiceLength
	 * arithmetic in stopRecordAudio.
	 */
	private int mBitRate = 24;
	private boolean mIsRecording;
	/**
	 * Set by deleteVoice(); makes stopRecordAudio delete the file yet return true, after which
	 * pressUp skips the player and clears the flag.
	 */
	private boolean deleteVoice = false;
	/**
	 * Set by holdOn(); while true, releasing the button leaves recording running, and the next
	 * press only clears the flag so the following release stops it.
	 */
	private boolean isHoldOnToSpeak = false;
	public MyPlayBtn post_play_btn;

	@Override
	protected int getContentViewLayout() {
		return R.layout.make_post_photo;
	}
	
	private RecordPopupWindow recordPopupWindow;
	

	private ImageButton btn_back;
	private ImageButton btn_done;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getSupportActionBar().hide();
		
		
		this.setIsEnableGesture(true);
		initGUI();
	}
	

	
	/**
	 * Returns true when the raw screen point lies inside the record button; e.g. button at
	 * (100,1500) sized 400x120 gives rect 100..500 by 1500..1620, so (300,1550) is inside.
	 */
	public boolean isShouldStopRecord(int x, int y) {
		int[] leftTop = { 0, 0 };
		press_to_speak_btn.getLocationOnScreen(leftTop);
		Rect rect = new Rect(leftTop[0], leftTop[1], leftTop[0]
				+ press_to_speak_btn.getWidth(), leftTop[1]
				+ press_to_speak_btn.getHeight());
		return rect.contains(x, y);
	}
	
	private boolean isRecording() {
        return mIsRecording;
    }
    
    /**
     * True only while recording and the touch lands outside the record button.
     */
    public boolean onDown(MotionEvent e) {
		return isRecording()
				&& !isShouldStopRecord((int) e.getRawX(), (int) e.getRawY());
	}
	
	private void initGUI() {
		photpImage = (ImageView) findViewById(R.id.statuses_photo_image);
		
		post_play_btn = (MyPlayBtn) findViewById(R.id.post_play_btn);
		post_play_btn.initUIBIG();
		post_play_btn.setVisibility(View.INVISIBLE);
		
		// setParams must run before topHeight is read on the next line.
		CameraFactory.getInstance().setParams(this);
		ImageView linlayTop = (ImageView) findViewById(R.id.linlay_bg_top);
		linlayTop.getLayoutParams().height = CameraFactory.getInstance().topHeight();
		FrameLayout fm = (FrameLayout) findViewById(R.id.framelay_photo_image);
		// The photo frame is made square, with the screen width as its side.
		fm.getLayoutParams().height = GlobalContextHelper.getSingleton().getScreenWidth();
		
		View helper = findViewById(R.id.helper);
		// For example, screen width 1080, dipToInt returning 150 and a play button 200 high give
		// 1080+150-100 = 1130.
		helper.getLayoutParams().height = GlobalContextHelper.getSingleton().getScreenWidth() + Utils.dipToInt(this, 50) - post_play_btn.getLayoutParams().height/2;
		
		icon_speak = (ImageView) findViewById(R.id.icon_speak);
		press_to_speak_txt = (TextView) findViewById(R.id.press_to_speak_txt);
		press_to_speak_btn = (Button) findViewById(R.id.press_to_speak_btn);
		
		// The popup is anchored to the photo view and receives this activity as its RecordAction.
		recordPopupWindow = new RecordPopupWindow(VoicePhotoMaker.this, photpImage, this);
		press_to_speak_btn.setOnTouchListener(mButtonTouchListener);
		
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		btn_back.setOnTouchListener(mButtonTouchListener);
		btn_done = (ImageButton) findViewById(R.id.btn_done);
		btn_done.setOnClickListener(this);
		btn_done.setEnabled(false);
		
		btn_done.setOnTouchListener(mButtonTouchListener);
		// btn_done must already be assigned here, because both load paths enable it once a bitmap
		// is shown.
		Intent intent = getIntent();		
		pathPhoto = intent.getStringExtra("pathPhoto");
		if (pathPhoto == null) {
			Uri uri = intent.getParcelableExtra("PhotoSelectUri");
			if (uri == null) {
				// With neither a path nor a URI there is nothing to show; the return also skips
				// the mode setup below.
				finish();
				return;
			}
			loadPhotoFromUri(uri);
			
			// URI photos use the second top/bottom backgrounds; LoadPhotoFromUriTask later sets
			// linlay_bg_top2's height to centre the image.
			linlayTop.setVisibility(View.GONE);
			ImageView linlayTop2 = (ImageView) findViewById(R.id.linlay_bg_top2);
			linlayTop2.setVisibility(View.VISIBLE);
			ImageView linlayBottom = (ImageView) findViewById(R.id.linlay_bg_bottom);
			linlayBottom.setVisibility(View.GONE);
			ImageView linlayBottom2 = (ImageView) findViewById(R.id.linlay_bg_bottom2);
			linlayBottom2.setVisibility(View.VISIBLE);
			helper.setVisibility(View.GONE);
		}
		else
			loadPhotoFromDisk();
		
		photoMakerMode = intent.getIntExtra("PhotoMakerMode", 1);
		
		// Outside mode 1 the record controls are hidden and done shows the green icon at once.
		if ( photoMakerMode != 1) {
			FrameLayout layout = (FrameLayout) findViewById(R.id.layout_btn_pushtorecord);
			layout.setVisibility(View.GONE);
			FrameLayout layout1 = (FrameLayout) findViewById(R.id.layout_btn_back);
			FrameLayout layout2 = (FrameLayout) findViewById(R.id.layout_btn_done);
			btn_done.setImageResource(R.drawable.ic_action_accept_green);
		} else {
			
			pathVoice = intent.getStringExtra("pathVoice");
			voiceLength = intent.getIntExtra("voiceLength", 0);
			// A clip passed in by the caller is shown in the player right away.
			if (pathVoice != null) {
				post_play_btn.initData(pathVoice, voiceLength+"");
				post_play_btn.setVisibility(View.VISIBLE);
				post_play_btn.bringToFront();
				btn_done.setImageResource(R.drawable.ic_action_accept_green);
			} else {
				btn_done.setImageResource(R.drawable.ic_action_accept);
			}
		}
	}
	
	/**
	 * A cached bitmap is shown synchronously; otherwise the file is decoded off the main thread
	 * and done stays disabled until the task succeeds.
	 */
	private void loadPhotoFromDisk() {
		Log.d("", "loadPhotoFromDisk start");
		
		Bitmap sendBitmap = SpyCamActivity.getCacheBitmap();
		
		if (sendBitmap != null) {
			photpImage.setImageBitmap(sendBitmap);
			photpImage.setVisibility(View.VISIBLE);
			btn_done.setEnabled(true);
		} else {
			showProcessDlg();

			LoadPhotoTask task = new LoadPhotoTask();
			task.execute(pathPhoto);
		}
	}
	
	private Dialog progressDlg = null;
	/**
	 * Creates a dialog only if none is showing, so repeated calls do not stack dialogs.
	 */
	private void showProcessDlg()
	{
		if (progressDlg == null)
			progressDlg = DialogBuilder.showProgress(this, getString(R.string.app_tip), getString(R.string.app_waiting), true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					removeProgressDlg();
				}
			});
	}
	/**
	 * dismiss can throw IllegalArgumentException, which is caught; the field is nulled either way
	 * so the next showProcessDlg builds a fresh dialog.
	 */
	private void removeProgressDlg()
	{
		if (progressDlg != null) {
			try {
				progressDlg.dismiss();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			progressDlg = null;
		}
	}
	
	/**
	 * Retries the decode with shrinking limits from 720 down to 60 and returns the first non-null
	 * result. For example, if 720 and 480 fail and 360 succeeds, the 360 bitmap is returned. If
	 * all fail, onPostExecute shows the out-of-memory toast and finishes.
	 */
	private class LoadPhotoTask extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... info) {
			Log.d("doInBackground", "info[0]: " + info[0]);
			
			int maxSize = 720;
			Bitmap bitmap = null;
			bitmap = Utils.readFileAndResize(info[0], maxSize);
			if (bitmap == null) {
				maxSize = 480;
				bitmap = Utils.readFileAndResize(info[0], maxSize);
			}
			
			if (bitmap == null) {
				maxSize = 360;
				bitmap = Utils.readFileAndResize(info[0], maxSize);
			}
			if (bitmap == null) {
				maxSize = 240;
				bitmap = Utils.readFileAndResize(info[0], maxSize);
			}
			
			if (bitmap == null) {
				maxSize = 180;
				bitmap = Utils.readFileAndResize(info[0], maxSize);
			}	
			if (bitmap == null) {
				maxSize = 120;
				bitmap = Utils.readFileAndResize(info[0], maxSize);
			}
			if (bitmap == null) {
				maxSize = 90;
				bitmap = Utils.readFileAndResize(info[0], maxSize);
			}
			if (bitmap == null) {
				maxSize = 60;
				bitmap = Utils.readFileAndResize(info[0], maxSize);
			}
			
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			removeProgressDlg();
			
			Bitmap sendBitmap = result;
			
			if (sendBitmap == null) {
				Toast.makeText(getApplicationContext(),
						R.string.app_out_of_memory, Toast.LENGTH_LONG).show();
				finish();
			} else {
				photpImage.setImageBitmap(sendBitmap);
				photpImage.setVisibility(View.VISIBLE);
				btn_done.setEnabled(true);
				
				Log.d("", "loadPhotoFromDisk end");
			}
		}
	}
	private Bitmap fromUriBitmap = null;
	private void loadPhotoFromUri(Uri uri) {  			
		Log.d("", "loadPhotoFromUri start");
	
		showProcessDlg();

		LoadPhotoFromUriTask task = new LoadPhotoFromUriTask();
		task.execute(uri);
	
	}

	/**
	 * Like LoadPhotoTask but with limits from 960 down to 80. The decoded bitmap is then rotated
	 * by the URI's orientation and saved as temp.jpg in the image cache. Any failure in rotation
	 * or saving yields null, which closes the screen.
	 */
	private class LoadPhotoFromUriTask extends AsyncTask<Uri, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(Uri... info) {
			Log.d("doInBackground", "info[0]: " + info[0]);
			
			int maxSize = 960;
			Bitmap bitmap = null;
			bitmap = Utils.readUriAndResize(VoicePhotoMaker.this, info[0], maxSize);
			if (bitmap == null) {
				maxSize = 640;
				bitmap = Utils.readUriAndResize(VoicePhotoMaker.this, info[0], maxSize);
			}
			
			if (bitmap == null) {
				maxSize = 480;
				bitmap = Utils.readUriAndResize(VoicePhotoMaker.this, info[0], maxSize);
			}
			if (bitmap == null) {
				maxSize = 320;
				bitmap = Utils.readUriAndResize(VoicePhotoMaker.this, info[0], maxSize);
			}
			
			if (bitmap == null) {
				maxSize = 240;
				bitmap = Utils.readUriAndResize(VoicePhotoMaker.this, info[0], maxSize);
			}
			if (bitmap == null) {
				maxSize = 160;
				bitmap = Utils.readUriAndResize(VoicePhotoMaker.this, info[0], maxSize);
			}
			if (bitmap == null) {
				maxSize = 120;
				bitmap = Utils.readUriAndResize(VoicePhotoMaker.this, info[0], maxSize);
			}
			if (bitmap == null) {
				maxSize = 80;
				bitmap = Utils.readUriAndResize(VoicePhotoMaker.this, info[0], maxSize);
			}
			
			if (bitmap != null) {
	  		    try {
	  		    	Log.d("doInBackground", "bitmap size: " + bitmap.getWidth() + "*" + bitmap.getHeight());
	  		    	
	  				FileOutputStream tempFilecon = null;
	  				try {
	  					int rotate = Utils.getOrientation(VoicePhotoMaker.this, info[0]);
	  					if (rotate > 0) {
	  						Matrix mat = new Matrix();
	  						mat.postRotate(rotate);
	  						Bitmap temp = Bitmap
	  								.createBitmap(bitmap, 0, 0, bitmap
	  										.getWidth(), bitmap.getHeight(), mat,
	  										true);
	  						// createBitmap may hand back the same instance, so the reference is
	  						// replaced only when a new bitmap was made.
	  						if (temp != bitmap){
	  							bitmap = temp;
	  						}
	  					}
              
	  					String photoPath = FileManager
							.getImageCachePath(VoicePhotoMaker.this)
							+ "temp.jpg";

	  					File tempFile = new File(photoPath);
	  					tempFilecon = new FileOutputStream(
	  							tempFile);
	  					// Quality 100 is the JPEG maximum; the stream is closed right after.
	  					bitmap.compress(Bitmap.CompressFormat.JPEG,
	  							100, tempFilecon);
	  					tempFilecon.close();
	  				} catch (RuntimeException e) {
	  					e.printStackTrace();
	  					if (tempFilecon != null)
	  						tempFilecon.close();
	  					bitmap = null;
	  				}
	  			} catch (IOException e) {
	  				e.printStackTrace();
	  				bitmap = null;
	  			} catch (OutOfMemoryError e) {
	  				e.printStackTrace();
	  				bitmap = null;
	  			}
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			removeProgressDlg();
			
			fromUriBitmap = result;
			
			if (fromUriBitmap == null) {
				Toast.makeText(getApplicationContext(),
						R.string.app_out_of_memory, Toast.LENGTH_LONG).show();
				finish();
			} else {
				
				// Fits the bitmap inside the screen with integer math. On a 1080x1920 screen,
				// 960x720 gives 1080x810. 720x960 first gives height 1920 and width 1440, which
				// exceeds 1080, so it clamps to 1080x1440.
				int remainH = GlobalContextHelper.getSingleton().getScreenHeight();
				
				int remainW = GlobalContextHelper.getSingleton().getScreenWidth();
			
				int bmpW = fromUriBitmap.getWidth();
				int bmpH = fromUriBitmap.getHeight();
				
				int viewW;
				int viewH;
				if (bmpW > bmpH) {
					viewW = remainW;
					viewH = bmpH * remainW / bmpW;
					
					if (viewH  > remainH) {
						viewW = viewW * remainH / viewH ;
						viewH = remainH;
					}
				} else {
					viewH = remainH;
					viewW = bmpW * remainH / bmpH;
					
					if (viewW > remainW) {
						viewH = viewH * remainW/ viewW;
						viewW = remainW;
					}
				}
				
				ImageView linlayTop2 = (ImageView) findViewById(R.id.linlay_bg_top2);
				// Half the unused height sits above the image; e.g. (1920-1440)/2 = 240.
				linlayTop2.getLayoutParams().height = (remainH - viewH)/2;
				FrameLayout fm = (FrameLayout) findViewById(R.id.framelay_photo_image);
				fm.getLayoutParams().width = viewW;
				fm.getLayoutParams().height = viewH;
				
				Log.d("", "bmpW: " + bmpW + " bmpH: " + bmpH);
				Log.d("", "viewW: " + viewW + " viewH: " + viewH);
				
				photpImage.setImageBitmap(fromUriBitmap);
				photpImage.setVisibility(View.VISIBLE);
				btn_done.setEnabled(true);
				
				
				Log.d("", "loadPhotoFromDisk end");
			}
		}
	}
	
    /**
     * Back clears the camera cache and, in mode 1, reopens SpyCamActivity. Done in mode 1 starts
     * SendFeedNew and adds the voice extras only when pathVoice is set. In other modes done clears
     * the cache and returns RESULT_OK. Both buttons end by finishing this activity.
     */
    public void onClick(View v) {    	
    	switch(v.getId()) {   	 	      
    	case R.id.btn_back:
    		if (fromUriBitmap != null && !fromUriBitmap.isRecycled())
    			fromUriBitmap = null;
    		SpyCamActivity.clearCacheBitmap();
    		
    		if (this.photoMakerMode == 1) {
    			 Intent GotoBackIntent = new Intent(VoicePhotoMaker.this, SpyCamActivity.class);                                     
   			     GotoBackIntent.putExtra("ANIM_ACTION_KEY", 1);                      
   			     GotoBackIntent.putExtra("PhotoMakerMode", this.photoMakerMode);
   			     startActivity(GotoBackIntent);  
    		}
    		this.finish();
    		
    		break; 
    	case R.id.btn_done:
    		if (fromUriBitmap != null && !fromUriBitmap.isRecycled())
    			fromUriBitmap = null;
    	
    		if (this.photoMakerMode == 1) {
    			Intent intent = new Intent(VoicePhotoMaker.this,SendFeedNew.class );
    			intent.putExtra("pathPhoto",pathPhoto);
    			if(pathVoice!=null){
    				
    				intent.putExtra("pathVoice",pathVoice);
    				intent.putExtra("voiceLength",voiceLength);
    			}
    			startActivity(intent);
    		} else {
    			SpyCamActivity.clearCacheBitmap();
    			this.setResult(RESULT_OK);
    		}
    		
    		this.finish();
    		break;    	 
    	}
    }
    /**
     * Mirrors the back button's branch for the hardware back key; the method returns false for
     * every key.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {    
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		if (fromUriBitmap != null && !fromUriBitmap.isRecycled())
    			fromUriBitmap = null;
    		SpyCamActivity.clearCacheBitmap();
    		
    		if (this.photoMakerMode == 1) {
    			 Intent GotoBackIntent = new Intent(VoicePhotoMaker.this, SpyCamActivity.class);                                     
   			     GotoBackIntent.putExtra("ANIM_ACTION_KEY", 1);                  
   			     GotoBackIntent.putExtra("PhotoMakerMode", this.photoMakerMode);
   			     startActivity(GotoBackIntent);
    		}
    		this.finish();
    	}
    	return false; 
    }
    
    @Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen ends any recording and hides the record hint.
		forceStopRecord();
		breakRecordAudio();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	
	protected RalmeVexLib ralmevexLib;

	/**
	 * Shared by the record, back and done buttons. Only the record button feeds every event to the
	 * popup. Returning false lets onClick still fire for back and done. A cancelled gesture on the
	 * record button forces recording to stop.
	 */
	private View.OnTouchListener mButtonTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
        	if(v == press_to_speak_btn)
        		recordPopupWindow.update(event);
        	
        	switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressDown(v);
                break;
            case MotionEvent.ACTION_UP:
                pressUp(v);
                break;
            case MotionEvent.ACTION_CANCEL:
                if (v == press_to_speak_btn)
                    forceStopRecord();
                break;
        	}
        	return false;
        }
    };
	
    public void pressDown(View v)
    {
		// A press with the hold flag set continues the recording already running instead of
		// starting another.
		if (v == press_to_speak_btn) {
			if(!isHoldOnToSpeak)
				startRecordAudio();
			else
				isHoldOnToSpeak = false;
			
			press_to_speak_txt.setText(R.string.recording);			
			press_to_speak_txt.setTextColor(Color.WHITE);
			press_to_speak_btn.setBackgroundResource(R.drawable.chat_btn_pressed);
			icon_speak.setImageResource(R.drawable.chat_ico_voice_light);
			btn_done.setImageResource(R.drawable.ic_action_accept);
		}
	}
	
	/**
	 * When hold mode is off, a release stops the recording. A long enough clip is shown in the
	 * player unless the user asked to delete it. When hold mode is on, recording keeps running and
	 * only the hint text and icon change.
	 */
	public void pressUp(View v)
    {
		if (v == press_to_speak_btn) {
			if(!isHoldOnToSpeak)
			{
				// Captured before stopRecordAudio nulls pathRecordVoice.
				String recordedFileName= pathRecordVoice;
				// stopRecordAudio also returns true for a deleted clip; that case only clears
				// deleteVoice.
				if (stopRecordAudio()) {	        		
					if (!deleteVoice) {
						post_play_btn.initData(recordedFileName, voiceLength+"");
						post_play_btn.setVisibility(View.VISIBLE);
						post_play_btn.bringToFront();
						btn_done.setImageResource(R.drawable.ic_action_accept_green);
					} else
						deleteVoice = false;
				}
				press_to_speak_btn.setBackgroundResource(R.drawable.chat_btn_normal);
				press_to_speak_txt.setText(R.string.push_to_record);
				press_to_speak_txt.setTextColor(Color.BLACK);
				icon_speak.setImageResource(R.drawable.chat_ico_voice);
			} else {
				press_to_speak_txt.setText(R.string.record_end_recording);				
				icon_speak.setImageResource(R.drawable.ico_rec);
			}
		} else if (v == btn_back) {
			
		} else if (v == btn_done) {
			
		} 			
	}
	
	/**
	 * Clearing the hold flag first makes pressUp take the stopping branch. When nothing is
	 * recording, pathRecordVoice is null, so stopRecordAudio returns false and only the button
	 * visuals reset.
	 */
	public void forceStopRecord()
	{
		isHoldOnToSpeak=false;
		this.pressUp(press_to_speak_btn);
		recordPopupWindow.hideRecordHint();
	}
	
	/**
	 * Handles state messages from the recorder: what 3 carries a volume in arg1, and what 1
	 * releases the wake lock.
	 */
	private Handler ralmevexHandler =new Handler(new Handler.Callback() {
    	@Override
        public boolean handleMessage(Message msg) {
	      switch (msg.what) {
	  
	      case 3:
	    	  // forward the recording volume to the popup
	    	  int nVolume = msg.arg1;	    	 
	    	  recordPopupWindow.uiHandler.sendEmptyMessage(nVolume);
	    	  break; 
	      case 1:
	    		 releaseWakeLock();
	    	 break; 	    	  	     
	         }  
         return false;
        }
    });
	
	/**
	 * Creates the recorder once and attaches the state handler; synchronized so concurrent callers
	 * cannot create two instances.
	 */
	private synchronized void createRalmevexLib() {
		if (ralmevexLib == null) {
			ralmevexLib = new RalmeVexLib();
			ralmevexLib.setStateHandler(ralmevexHandler);
		}
	}
	/**
	 * Halts any voice playback, hides the player and drops the previous clip. It then holds the
	 * wake lock and records to a UUID-named file in the voice cache. pathRecordVoice is set only
	 * after record() is called.
	 */
	protected void startRecordAudio() {
		mIsRecording=true;
		if (VoiceManager.getSingleton().isVoicePlaying()) {
			VoiceManager.getSingleton().stopPlayingVoice();
			VoiceManager.getSingleton().stopPlayingAnimtion();
			VoiceManager.getSingleton().resetVoiceUrl();
		}

		post_play_btn.setVisibility(View.GONE);
		pathVoice = null;
		
		requireWakeLock();
		createRalmevexLib();

		String fn = FileManager.getVoiceCachePath(this);
		fn += UUID.randomUUID().toString()+".wb+";

		ralmevexLib.record(fn,mBitRate+"");
		pathRecordVoice = fn;
	}
	
	
	/**
	 * Created once and reused for every recording.
	 */
	PowerManager.WakeLock voiceWakeLock = null;

	/**
	 * WakeLocks are reference-counted by default, so acquiring only when not held keeps a single
	 * release in releaseWakeLock enough.
	 */
	private void requireWakeLock() {
		if (voiceWakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			voiceWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "CHAT_VOICE_WAKE_LOCK");
		}
		if (!voiceWakeLock.isHeld())
			voiceWakeLock.acquire();
	}

	private void releaseWakeLock() {
		if (voiceWakeLock != null && voiceWakeLock.isHeld())
			voiceWakeLock.release();
	}

	private synchronized void breakRecordAudio() {
	}
	/**
	 * Returns true if a clip was kept or the user asked to delete it. It returns false if nothing
	 * was recording or the clip was too short, in which case the hint is shown and the file is
	 * deleted. With mBitRate 24 the minimum is 3072 bytes: a 9000-byte file is kept with
	 * voiceLength 2, and a 2000-byte file is rejected.
	 */
	protected boolean stopRecordAudio() {

		mIsRecording=false;
		releaseWakeLock();

		if (ralmevexLib != null) {
			ralmevexLib.stopRecord();
		}

		boolean ret = false;
		if (this.pathRecordVoice != null) {
			String path = this.pathRecordVoice;
			this.pathRecordVoice = null;

			final File f = new File(path);
			if (f.exists()
					&& (f.length() >= mBitRate*128)&&!deleteVoice) {				
				
				pathVoice = path;
				// Integer division truncates, so 9000/3072 gives 2.
				voiceLength = (int) (f.length() / (mBitRate*128));
				ret = true;
			} else {
				if (f.exists())
					f.delete();
				if (deleteVoice) {
					ret = true;
				} else {
					recordPopupWindow.alertRecordTooShort();
				}
			}
		}
		
		return ret;
		
	}

	@Override
	public void deleteVoice() {
		deleteVoice=true;
		isHoldOnToSpeak=false;
	}

	@Override
	public void holdOn() {
		isHoldOnToSpeak=true;
	}
	
}
