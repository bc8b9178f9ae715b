/*
 * Shows the signed-in user's profile (avatar, name, id, gender and signature) from the MyUserInfo
 * singleton, and sends each row to its own editing screen. Tapping the avatar opens a photo-source
 * menu. The chosen image comes back through onActivityResult, which checks that the cached
 * temp.jpg decodes, shows a progress dialog and passes the path to GetUserIconTask for upload. The
 * upload reply closes the dialog and, on success, stores the new avatar in the singleton. onResume
 * reloads every field, so edits made on the child screens show when the user returns.
 */
package com.fenlabex.view.setting;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.ui.more.MyAccount;
import com.fenlabex.utils.FileManager;
import com.fenlabex.utils.ImageUtils;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;
import com.fenlabex.view.modules.AsyncImageLoader;
import com.zalvano.spycamera.SpyCamActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.frakbot.imageviewex.ImageViewNext;

public class UpdateProfile extends DigiBaseActivity  {
	
	public static final int RE_NAME = 1800;
	
	private TextView txt_name = null; 
	private TextView txt_digi_number = null;
	private TextView txt_gender = null;
	private TextView txt_signature = null;
	private ImageViewNext  profile_avatar;
		
	private View  view_avatar;
	private View  view_name;
	private View  view_gender;
	private View  view_signature;
	
	private MyUserInfo userMySelf = null;
	private Bitmap sendbitmap = null;
	private Dialog progressDlg = null;
	
	@Override
	protected int getContentViewLayout() {
		return R.layout.setting_profile; 
	}
	
	
	/*
	 * (non Java-doc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle( R.string.setting_selfinfo);

        initGUI();
        initData();
	}

	
	private void initGUI(){
		profile_avatar = (ImageViewNext)findViewById(R.id.profile_avatar);
		txt_name = (TextView)findViewById(R.id.txt_name);
		txt_digi_number = (TextView)findViewById(R.id.txt_digi_number);
		txt_signature = (TextView)findViewById(R.id.txt_signature);
		
		view_avatar = findViewById(R.id.view_avatar);
        view_avatar.setOnClickListener(avatarOnClickListener);
		
		view_name = findViewById(R.id.view_name);
		view_name.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent it = new Intent(UpdateProfile.this,UpdateName.class);
				UpdateProfile.this.startActivity(it);		
			}
			
		});
		
		txt_gender =  (TextView)findViewById(R.id.txt_gender);
		view_gender = findViewById(R.id.view_gender);
		view_gender.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(UpdateProfile.this,UpdateGender.class);
				UpdateProfile.this.startActivity(it);
				
			}
		});

		view_signature = findViewById(R.id.view_signature);
		view_signature.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent it = new Intent(UpdateProfile.this,UpdateSignature.class);
				UpdateProfile.this.startActivity(it);
			}
		});
		
		//account manager
		View myAccount = findViewById(R.id.setting_myaccount_layout);
		myAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(),MyAccount.class);
				startActivity(intent);
			}				
		});
		
		// Keeps the soft keyboard closed when the screen opens and lets the window resize if it
		// does appear.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
	
	
	
	/**
	 * Draws a loaded bitmap only while the view's tag still equals the URL that was loaded, so a
	 * late result for a URL the view no longer shows is dropped.
	 */
	private AsyncImageLoader.ImageCallback avatarImageCallback = new AsyncImageLoader.ImageCallback() {
		
		@Override
		public void imageLoaded(Bitmap imageDrawable, ImageView imageView, String imageUrl) {
			if (imageDrawable != null && imageUrl.equals((String) imageView.getTag())) {
		 		imageView.setImageBitmap(ImageUtils.toRoundCorner(imageDrawable,0));
			}
		}
	};

	
	/**
	 * Called from onCreate and again from every onResume, so it must only read from the singletons
	 * and never start work that piles up when repeated.
	 */
	private void initData(){
		userMySelf = MyUserInfo.getSingleton();
		String avatarUrl = userMySelf.getLargeHeadUrl();
		profile_avatar.loadFromDiskOrUrl(avatarUrl, null);
		profile_avatar.setOnClickListener(avatarOnClickListener);
		
		String name = userMySelf.getName();
		txt_name.setText(name);
		
		txt_signature.setText(userMySelf.getDescription());
		
		// Concatenating with an empty string turns the id into text before it is set.
		txt_digi_number.setText( LoginInfo.getSingleton().getId() + "" );
		// A gender value of 1 shows the female label, and any other value (0, 2 and so on) shows
		// the male label.
		String gender = getString(userMySelf.getGender() == 1?R.string.sex_female:R.string.sex_male);
		txt_gender.setText(gender);
	}
	
	
	
    /**
     * Shared by the avatar row and the avatar image. It hides the keyboard before opening the
     * photo menu so the menu is not covered.
     */
    private View.OnClickListener avatarOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getApp().hideSoftKeyBoard(UpdateProfile.this);
            DialogBuilder.ShowSelectPhotoMenu(UpdateProfile.this, 1, 2);
        }
    };


    @Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result code of 0 is Activity.RESULT_CANCELED, so nothing is done and the previous
		// avatar stays.
		if (resultCode == 0) { // no result
		} else {
			// For this request code the returned URI is passed to SpyCamActivity.startPhotoZoom,
			// and the next result arrives under another code.
			if (requestCode == 1025) {
				SpyCamActivity.startPhotoZoom(this,data.getData());
			} else if (requestCode == 1024) {
				// Codes 1024 and 1026 both expect the image at temp.jpg in the image cache
				// directory.
				String newAvatarPath = FileManager.getImageCachePath(getApplicationContext()) + "temp.jpg";
				sendbitmap = null;
				if (newAvatarPath != null) {
					// Decoding at size 180 only tests that the file can be read. The upload
					// reloads the file at 640. A null bitmap shows the out-of-memory toast and
					// closes this screen.
					sendbitmap = Utils.readFileAndResize(newAvatarPath,180);
				} 
				if (sendbitmap == null) {
					Toast.makeText(getApplicationContext(),R.string.app_out_of_memory,Toast.LENGTH_LONG).show();
					finish();
				}else {
					showProcessDlg();
					new GetUserIconTask().execute(newAvatarPath);
				}
			} else if (requestCode == 1026) {
				String newAvatarPath = FileManager.getImageCachePath(getApplicationContext()) + "temp.jpg";
			 	sendbitmap = Utils.readFileAndResize(newAvatarPath,180);
				
				if (sendbitmap == null) {
					Toast.makeText(getApplicationContext(),R.string.app_out_of_memory,Toast.LENGTH_LONG).show();
					finish();
				}else {
					showProcessDlg();
					new GetUserIconTask().execute(newAvatarPath);					
				}
			}
		}
	}

	/**
	 * Runs on the calling thread: execute calls doInBackground directly, and the result comes back
	 * later through the network handler's onFinish.
	 */
	private class GetUserIconTask{

        /**
         * Returns the JPEG bytes of the image resized to 640, or null after a toast when it cannot
         * be decoded.
         */
        private byte[] loadPhotoFromDisk(String fullpath){
            byte[] streamByte = null;
            Bitmap sendBitmap = Utils.readFileAndResize(fullpath,640);
            if (sendBitmap == null) {
                Toast.makeText(getApplicationContext(), R.string.app_out_of_memory,Toast.LENGTH_LONG).show();
            }else {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Quality 100 keeps full JPEG quality, so the byte count depends only on the 640
                // resize.
                sendBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                streamByte = stream.toByteArray();
                if(stream != null){
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return streamByte;
        }
		
		public void execute(String...info){
			doInBackground(info);
		}

		protected void doInBackground(String... info) {
            byte[] streamByte = loadPhotoFromDisk(info[0]);
            if(streamByte == null){
                onPostExecute(null);
            }else{
                // The handler's onFinish passes the server JSON to onPostExecute.
                NetworkEngine.getSingleton().updateMyIcon("jpg",streamByte, new DigiJsonHttpResponseHandler() {
                    @Override
                    public void onFinish(FastJSONObject content) {
                        GetUserIconTask.this.onPostExecute(content);
                    }
                });
            }
		}
		
		/**
		 * Closes the progress dialog in every case. A null result means no upload was sent and
		 * stops there. An error code shows an alert. Otherwise the singleton's avatar is updated
		 * from the JSON. Any throwable is printed and swallowed.
		 */
		protected void onPostExecute(FastJSONObject result) {
			removeProgressDlg();
            try{
                if(result != null){
                    if(result == null || ERROR_CODE.hasSystemErrorCode(result)){
                        String errorMsg = ERROR_CODE.getSystemErrorMsg(getApplicationContext(),result);
                        DialogBuilder.alert(UpdateProfile.this, errorMsg, getString(R.string.app_tip));
                    }else{
                        MyUserInfo.getSingleton().setAvatarByJson(result);
                    }
                }
            }catch(Throwable e){
                e.printStackTrace();
            }
		}
	}
	
	/**
	 * Builds a dialog only when none is held, so repeated calls do not stack dialogs. Cancelling
	 * it clears the field through removeProgressDlg.
	 */
	private void showProcessDlg(){
		if (progressDlg == null) {
			progressDlg = DialogBuilder.showProgress(this,getString(R.string.app_tip),getString(R.string.app_waiting),true,new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					removeProgressDlg();
				}
			});
		}	
	}
	private void removeProgressDlg(){
		if(progressDlg != null){
			try {
				progressDlg.dismiss();
			} catch(IllegalArgumentException e) {
				e.printStackTrace();
			}
			progressDlg = null;
		}
	}

	@Override
	public void onResume() {

		super.onResume();
		// Re-reads the singleton so that changes saved by UpdateName, UpdateGender or
		// UpdateSignature appear here.
		initData();
        getApp().hideSoftKeyBoard(this);
	}

}
