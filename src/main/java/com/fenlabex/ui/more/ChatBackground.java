/*
 * Lets the user set the chat background for one server session from a preset, an album photo or a
 * camera photo. onCreate needs a nonzero session id and wires up the three entries.
 * onActivityResult passes the preset screen's 10005 result upward and hands album picks to a
 * preview step. It also turns a taken or cropped photo into a saved file, which is stored as
 * background type 1 with its path before the screen returns 10005.
 */
package com.fenlabex.ui.more;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.fenlabex.utils.FileManager;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;
import com.global.context.helper.GlobalContextHelper;
import com.zalvano.spycamera.SpyCamActivity;

import java.io.IOException;
import java.util.UUID;

public class ChatBackground extends DigiBaseActivity {
	protected static final int NONE = 0;

	public static	enum IntentParam {
		ServerSessionId
	}

	private LinearLayout view_album;
	private LinearLayout view_choose;
	private LinearLayout view_take;

	private int mServerSessionId = 0;

	@Override
	protected int getContentViewLayout() {
		return R.layout.chat_background;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent i = getIntent();
		// Without a session id there is nothing to attach a background to, so the screen closes at
		// once.
		mServerSessionId = i.getIntExtra(IntentParam.ServerSessionId.name(), 0);
		if (mServerSessionId == 0) {
			this.finish();
			return;
		}

		setTitle(R.string.chat_background);

		view_choose = (LinearLayout)findViewById(R.id.chat_background_choose);
		view_choose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(ChatBackground.this, ChatBackgroundChoose.class);
				i.putExtra(ChatBackgroundChoose.IntentParam.ServerSessionId.name(), mServerSessionId);
				startActivityForResult(i, 0);
			}
		});

		view_album = (LinearLayout)findViewById(R.id.chat_background_album);
		view_album.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
            // The album is offered only when Utils.checkIsCardExist passes for this activity.
            if (Utils.checkIsCardExist(ChatBackground.this)) {
					SpyCamActivity.selectFromAlbumNotCrop(ChatBackground.this);
				}
			}
		});

		view_take = (LinearLayout)findViewById(R.id.chat_background_take);
		view_take.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SpyCamActivity.takePhotoFromSystemCamera(ChatBackground.this);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// resultCode 0 (NONE, the same value as a cancelled activity) is ignored.
		if (resultCode == NONE) {
			// cancelled, nothing to do

		} else if (resultCode == 10005) {

			// 10005 from a child screen is passed on unchanged and this screen closes.
			// ChatBackgroundChoose returns it from both its done and cancel buttons.
			setResult(10005, null);
			finish();

		} else {

			//From Album
			if(requestCode == 1027){

				if (data == null || data.getData() == null) {
					return;
				}

				// A picked image is handed on to SpyCamActivity.selectPhotoPreview, and this
				// branch returns without saving anything.
				Uri uri = data.getData();
				if (uri != null) {
					SpyCamActivity.selectPhotoPreview(this, uri, 5);
				}//endif

				return;

			}

			// photo taken or cropped, read it back from the temp file
			if(requestCode == 1026 || requestCode == 1024) {
				String newAvatarPath = FileManager.getImageCachePath(this.getApplicationContext())
						+ "temp.jpg";
				// Decoding retries with smaller size limits until one succeeds. With a screen
				// height of 1920 the limits are 1920, 1280, 960, 640, 480, 320, 240 and 160; if
				// all of them fail, the out-of-memory toast is shown below.
				int maxSize = GlobalContextHelper.getSingleton().getScreenHeight();
				Bitmap sendBitmap = Utils.readFileAndResize(newAvatarPath, maxSize);

				if (sendBitmap == null) {
					sendBitmap = Utils.readFileAndResize(newAvatarPath, 2 * maxSize / 3);
				}
				if (sendBitmap == null) {
					sendBitmap = Utils.readFileAndResize(newAvatarPath, maxSize / 2);
				}
				if (sendBitmap == null) {
					sendBitmap = Utils.readFileAndResize(newAvatarPath, maxSize / 3);
				}
				if (sendBitmap == null) {
					sendBitmap = Utils.readFileAndResize(newAvatarPath, maxSize / 4);
				}
				if (sendBitmap == null) {
					sendBitmap = Utils.readFileAndResize(newAvatarPath, maxSize / 6);
				}
				if (sendBitmap == null) {
					sendBitmap = Utils.readFileAndResize(newAvatarPath, maxSize / 8);
				}
				if (sendBitmap == null) {
					sendBitmap = Utils.readFileAndResize(newAvatarPath, maxSize / 12);
				}

				// The bitmap is turned upright from its EXIF orientation tag by 90, 180 or 270
				// degrees, and other tag values leave it as is. An unreadable file or an
				// out-of-memory error while rotating keeps the unrotated bitmap.
				int rotate = 0;
				if (sendBitmap != null) {
					try {
						
						ExifInterface exif = new ExifInterface(newAvatarPath);
						int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
								ExifInterface.ORIENTATION_NORMAL);
						
						if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
							rotate = 90;
						} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
							rotate = 180;
						} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
							rotate = 270;
						}
						if (rotate > 0) {
							Matrix mat = new Matrix();
							mat.postRotate(rotate);
							Bitmap temp = Bitmap.createBitmap(sendBitmap,0,0,sendBitmap.getWidth(),sendBitmap.getHeight(), mat, true);
							// createBitmap can return the same bitmap, so the source is recycled
							// only when a new one was made.
							if (temp != sendBitmap) {
								sendBitmap.recycle();
								sendBitmap = temp;
							}
						} 
					} catch (IOException e) {
						e.getStackTrace();
				   } catch (OutOfMemoryError e) {
		                e.printStackTrace();
		            }


				}

				if (sendBitmap != null) {
					Log.d("", "sendBitmap size: " + sendBitmap.getWidth() + "*" + sendBitmap.getHeight());
					// Save
					String chatBGFromAlbum = FileManager.getImageCachePath(this) + UUID.randomUUID() + "chat_bg_from_album.jpeg";
					FileManager.saveBitmap(sendBitmap, chatBGFromAlbum);
					getApp().setChatBgType(mServerSessionId, 1);
					getApp().setChatBgFileName(mServerSessionId, chatBGFromAlbum);
					setResult(10005, null);
					finish();
				} else {

					DialogBuilder.showToast(R.string.app_out_of_memory);
				}
			}
		}
	}
}
