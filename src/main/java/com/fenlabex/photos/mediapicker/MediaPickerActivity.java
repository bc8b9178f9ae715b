/*
 * Lets the user pick device images from a grid or take a new photo, then hands the chosen file
 * paths to SendFeedMultiPhoto and closes. init loads the grid from the media store and preselects
 * any paths passed in under "all_path". Taps toggle selection and update the count badge, a long
 * press opens a full-screen gallery over all loaded images, and the post button sends the
 * selection. The allPath field carries both the incoming preselection and the outgoing result.
 */
package com.fenlabex.photos.mediapicker;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.fenlabex.multiplemedia.image.gallery.ImageGalleryActivity;
import com.fenlabex.multiplemedia.mediaitem.MediaItem;
import com.fenlabex.multiplemedia.mediaitem.common.CommonMediaItem;
import com.fenlabex.ui.CountBadge;
import com.fenlabex.utils.FileManager;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;
import com.fenlabex.view.friendspace.FriendSpaceSendFeedCustomGalleryItem;
import com.fenlabex.view.post.SendFeedMultiPhoto;
import com.global.context.helper.GlobalContextHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class MediaPickerActivity extends DigiBaseActivity {

	Handler handler;
	private GridView gridGallery;
	private GalleryAdapter adapter;

	private ImageView btnPost;
	private ImageView btnCamera;
	private RadioButton btnAll;
	private RadioButton btnSelected;

	private CountBadge CountNum;
	private LinearLayout txtNoImageFound;
	private ViewGroup txtNoImageSelected;

	/**
	 * Every image found, newest first; the long-press handler reads it by index.
	 */
	public ArrayList<FriendSpaceSendFeedCustomGalleryItem> galleryList = null;
	/**
	 * Filled from the intent before the query, then overwritten with the outgoing paths by the
	 * post button or the camera result.
	 */
	private String[] allPath = null;
	protected Map<Long, MediaItem> mediaItemList;

	/**
	 * Where the camera is told to write; read back in onActivityResult.
	 */
	private String currentPicturePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

	private void init() {

		handler = new Handler();
		gridGallery = (GridView) findViewById(R.id.picker_grid);
		gridGallery.setFastScrollEnabled(true);
		gridGallery.setOnItemClickListener(mItemMulClickListener);
		gridGallery.setOnItemLongClickListener(mItemLongClickListener);
		
		adapter = new GalleryAdapter(getApplicationContext());
		gridGallery.setAdapter(adapter);

		btnPost = (ImageView) findViewById(R.id.button_post);
		btnPost.setOnClickListener(mPostClickListener);

		btnAll = (RadioButton) findViewById(R.id.all_button);
		btnSelected = (RadioButton) findViewById(R.id.selected_button);

		btnCamera = (ImageView) findViewById(R.id.camera_or_grid_button);
		btnCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks a camera app to save a full-size photo to a fixed temp.jpg in the image
				// cache, so each capture overwrites the previous one.
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				String chatBGTakePhoto = FileManager.getImageCachePath(MediaPickerActivity.this) + "temp.jpg";

				File image = new File(chatBGTakePhoto);
				if (image != null) {
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image));

					currentPicturePath = image.getAbsolutePath();
				}

				// Request code 0 is the value onActivityResult checks.
				startActivityForResult(takePictureIntent, 0);
			}
		});

		txtNoImageFound = (LinearLayout) findViewById(R.id.no_images_found_text);
		CountNum = (CountBadge) findViewById(R.id.count_badge_bg);

		// Must run before getGalleryPhotos, since checkSelected compares each path against allPath
		// to preselect it.
		getIntentParams();

		galleryList = getGalleryPhotos();

		adapter.addAll(galleryList);

		checkImageStatus();
	}

	// for camera activity result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

		// Only a successful capture continues, and cancelling leaves the picker open. The single
		// photo path becomes the whole result.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			allPath = new String[1];
			allPath[0] = currentPicturePath;

			Intent intent = new Intent(this, SendFeedMultiPhoto.class);
			intent.putExtra("all_path", allPath);
			startActivity(intent);
			finish();
		}
	}

	AdapterView.OnItemClickListener mItemMulClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			LogUtility.trace("onclick.pos:" + position);
			// Selection state lives in the adapter, so the badge is recomputed from its selected
			// list after each toggle.
			adapter.changeSelection(v, position);

			ArrayList<FriendSpaceSendFeedCustomGalleryItem> selected = adapter.getSelected();
			int c = selected.size(); 
			
			CountNum.setCount(c);
		}
	};
	
	AdapterView.OnItemLongClickListener mItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
			LogUtility.trace("onItemLongClick.pos:" + position);
			Intent intent = new Intent(MediaPickerActivity.this, ImageGalleryActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			// Wraps every loaded image, not just the selected ones, as a local item with a generic
			// image MIME type, and passes the grid position as the index to open at.
			ArrayList<CommonMediaItem> items = new ArrayList<CommonMediaItem>();
			for (int i = 0; i < galleryList.size(); i++) {
				CommonMediaItem commonMediaItem = new CommonMediaItem();
				commonMediaItem.setMediaSource(CommonMediaItem.MediaSourceType.MEDIA_SOURCE_LOCAL);
				commonMediaItem.setUrl(galleryList.get(i).sdcardPath);
				commonMediaItem.setMimeType("image/*");
				items.add(commonMediaItem);
			}
			intent.putParcelableArrayListExtra("MEDIA_ITEM_ARRAYLIST", items);
			intent.putExtra("MEDIA_ITEM_POSITION", position);
			startActivity(intent);
			
			// Returning true consumes the press, so no click toggle follows.
			return true;
		}
	};

	View.OnClickListener mPostClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ArrayList<FriendSpaceSendFeedCustomGalleryItem> selected = adapter.getSelected();

			// With nothing selected, allPath keeps its earlier value (the incoming paths or null),
			// and that is what gets sent.
			if (selected.size() > 0) {
				allPath = new String[selected.size()];
				for (int i = 0; i < allPath.length; i++) {
					allPath[i] = selected.get(i).sdcardPath;
				}
			}

			Intent intent = new Intent(GlobalContextHelper.getContext(), SendFeedMultiPhoto.class);
			intent.putExtra("all_path", allPath);
			startActivity(intent);
			finish();
		}
	};

	private void checkImageStatus() {
		// Called once after loading; shows the empty-state view when the query found no images.
		if (adapter.isEmpty()) {
			txtNoImageFound.setVisibility(View.VISIBLE);
		} else {
			txtNoImageFound.setVisibility(View.GONE);
		}
	}

	private void getIntentParams() {
		allPath = getIntent().getStringArrayExtra("all_path");
	}

    @Override
    protected int getContentViewLayout() {
        return R.layout.media_picker;
    }

	private ArrayList<FriendSpaceSendFeedCustomGalleryItem> getGalleryPhotos() {
		ArrayList<FriendSpaceSendFeedCustomGalleryItem> galleryList = new ArrayList<FriendSpaceSendFeedCustomGalleryItem>();

		try {
			// Ordered by _ID ascending and reversed at the end, so for ids 5, 9 and 12 the list
			// reads 12, 9, 5.
			final String[] columns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
			final String orderBy = MediaStore.Images.Media._ID;

			Cursor imagecursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, orderBy);

			// A null or empty cursor skips the loop and yields an empty list.
			if (imagecursor != null && imagecursor.getCount() > 0) {
				while (imagecursor.moveToNext()) {
					FriendSpaceSendFeedCustomGalleryItem item = new FriendSpaceSendFeedCustomGalleryItem();

					int dataColumnIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
					
					item.sdcardPath = imagecursor.getString(dataColumnIndex);
					
					if (checkSelected(item.sdcardPath)) {
						item.isSeleted = true;
					}

					galleryList.add(item);
				}
			}
		} catch (Exception e) {
			// Any failure is only logged; images read before it stay in the list.
			e.printStackTrace();
		}

		// show newest photo at beginning of the list
		Collections.reverse(galleryList);
		return galleryList;
	}

	/**
	 * Linear scan of allPath per image; a null allPath means nothing is preselected.
	 */
	private Boolean checkSelected(String fullPath) {
		if (allPath != null) {
			for (int i = 0; i < allPath.length; i++) {
				if (fullPath.equals(allPath[i])) {
					return true;
				}
			}
		}

		return false;
	}
}
