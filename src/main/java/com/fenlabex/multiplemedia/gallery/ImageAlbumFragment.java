package com.fenlabex.multiplemedia.gallery;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout.LayoutParams;

import com.fenlabex.multiplemedia.mediaitem.MediaItem;
import com.fenlabex.multiplemedia.util.ConstantsUtility;
import com.fenlabex.multiplemedia.util.FragmentActionBarUtil;
import com.fenlabex.receiver.UIBroadcastCenterReceiver;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.view.R;
import com.fenlabex.view.fragment.BaseFragment;

import java.util.ArrayList;

import net.frakbot.imageviewex.ImageViewNext;

public class ImageAlbumFragment extends
		BaseFragment {
	@SuppressWarnings("unused")
	private static final String TAG = "ImageAlbumFragment";
	/**
	 * Receives a grid tap as the tapped cell view and that item's index in the data list.
	 */
	public interface MediaitemViewOnClickCallback{
		public void onClick(View view,int position);
	}
	public MediaitemViewOnClickCallback getAdapterViewOnItemClickCallback() {
		return mAdapterViewOnItemClickCallback;
	}
	/**
	 * Stores the callback and re-registers the grid listener; before the grid exists only the
	 * field is set, and initiateViews attaches the listener later.
	 */
	public void setAdapterViewOnClickCallback(
			MediaitemViewOnClickCallback adapterViewOnItemClickCallback) {
		this.mAdapterViewOnItemClickCallback = adapterViewOnItemClickCallback;
		updateAdapterViewOnItemClickCallback();
	}
	private View mRootView;
	MediaitemViewOnClickCallback mAdapterViewOnItemClickCallback;
	// datalist
	private ArrayList<MediaItem> mDataList;
	// views
	private GridView mGVGalleryAlbum;

	/**
	 * Orientation last applied to the grid, compared with incoming configurations so columns
	 * change only on a real rotation.
	 */
	private int mScreenOrientation;
	// adapter
	private ImageAlbumAdapter mAdapter;

	/**
	 * Shows the title and an up arrow without home icon or logo; the up arrow later arrives in
	 * onOptionsItemSelected as android.R.id.home.
	 */
	private void initiateActionBar() {
		FragmentActionBarUtil.setActionBarDisplayShowTitleEnabled(this, true);
		FragmentActionBarUtil.setActionBarDisplayShowHomeEnabled(this, false);
		FragmentActionBarUtil.setActionBarDisplayHomeAsUpEnabled(this, true);
		FragmentActionBarUtil.setActionBarDisplayUseLogoEnabled(this, false);
		FragmentActionBarUtil.setActionBarBackgroundDrawable(this, getResources()
				.getDrawable(R.drawable.transparent_black_bg));
	}

	@Override
	protected int getContentViewLayout() {
		return R.layout.gallery_album_layout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Captured before any view exists so the first column count set in initiateViews matches
		// the current orientation.
		mScreenOrientation=getResources().getConfiguration().orientation;
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Order matters: the grid must be found before initiateViews configures it, and the bar
		// flags are set before the title.
		mRootView = super.onCreateView(inflater, container, savedInstanceState);
		findViews(mRootView);
		initiateViews();
		initiateActionBar();
		updateActionBar();
		// Each VideoAlbumDataList broadcast makes the grid re-read the shared list, picking up
		// items changed in place.
		addUpdateViewReceiver(new UIBroadcastCenterReceiver() {

			@Override
			public BroadcastId getActionName() {
				return BroadcastId.VideoAlbumDataList;
			}

			@Override
			public void onReceive(BroadcastId id, Object... args) {
				mAdapter.notifyDataSetChanged();
			}
		});
		return mRootView;
	}
	@Override
	public void onResume() {
		super.onResume();
		FragmentActionBarUtil.showActionBar(this);
	}

	/**
	 * Keeps the reference, not a copy, so later edits show after a redraw; it must be set before
	 * the grid first asks for its count, since getCount reads the list directly.
	 */
	public void setDataList(ArrayList<MediaItem> datalist) {
		mDataList = datalist;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int newScreenOrientation = newConfig.orientation;
		if (mScreenOrientation != newScreenOrientation) {
			mScreenOrientation = newScreenOrientation;
			updateGridViewNumColumns();
		}
	}
	private void updateActionBar(){
		FragmentActionBarUtil.setActionBarTitle(this, getString(R.string.all_media));
	}
	/**
	 * Builds each cell as a square FrameLayout holding a center-cropped thumbnail with a play icon
	 * on top; recycled cells are reused and their layers found by the fixed ids below.
	 */
	private class ImageAlbumAdapter extends BaseAdapter {
		/**
		 * Fixed child ids let findViewById pick the two layers out of a recycled cell.
		 */
		private final static int IMAGE_SHOW_VIEW_ID = 1;
		private final static int VIDEO_START_VIEW_ID = 2;

		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public Object getItem(int position) {
			// Items are identified by position alone; getView reads the MediaItem straight from
			// the list.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (null == convertView) {
				FrameLayout mFrameLayout = new FrameLayout(parent.getContext()) {

					// measure height with the width spec so every cell is square
					@Override
					protected void onMeasure(int widthMeasureSpec,
							int heightMeasureSpec) {
						super.onMeasure(widthMeasureSpec, widthMeasureSpec);
					}

				};
				FrameLayout.LayoutParams mLayoutParams = new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				mLayoutParams.gravity = Gravity.CENTER;
				ImageViewNext mImageViewNext = new ImageViewNext(mFrameLayout
						.getContext());
				mImageViewNext.setId(IMAGE_SHOW_VIEW_ID);
				mImageViewNext.setScaleType(ScaleType.CENTER_CROP);
				mFrameLayout.addView(mImageViewNext, mLayoutParams);
				// Both layers share one full-size centered layout, so this icon, added second,
				// draws over the thumbnail.
				ImageView mImageView = new ImageView(mFrameLayout.getContext());
				mImageView.setId(VIDEO_START_VIEW_ID);
				mImageView.setScaleType(ScaleType.CENTER_INSIDE);
				mImageView.setImageResource(R.drawable.ic_album_play);
				mFrameLayout.addView(mImageView, mLayoutParams);
				convertView = mFrameLayout;
			}
			MediaItem mMediaItem = mDataList.get(position);
			ImageViewNext mImageViewNext = (ImageViewNext) convertView
					.findViewById(IMAGE_SHOW_VIEW_ID);
			String uriString = mMediaItem.getThumbnaiUrl();

			// A null or blank URL loads nothing; for example "  " trims to "" and is skipped.
			if (uriString != null) {
				uriString = uriString.trim();
				if (!"".equals(uriString))
					mImageViewNext.loadFromDiskOrUrl(uriString);
			}
			boolean isVideo = false;
			String mimeString = ConstantsUtility.getMimeTypeAll(mMediaItem
					.getMimeType());
			if (mimeString != null) {
				if (mimeString.trim().equals("video/*")) {
					isVideo = true;
				} else
					isVideo = false;
			}
			ImageView mImageViewStart = (ImageView) convertView
					.findViewById(VIDEO_START_VIEW_ID);
			// Visibility is set in both branches because a recycled cell keeps whatever the
			// previous item left.
			if (isVideo) {
				mImageViewStart.setVisibility(View.VISIBLE);
			} else
				mImageViewStart.setVisibility(View.GONE);
			return convertView;
		}
	}

	private void findViews(View mRootView) {
		if (mRootView != null) {
			mGVGalleryAlbum = (GridView) mRootView
					.findViewById(R.id.gv_gallery_album);
		}
	}

	private void initiateViews() {
		if (mRootView != null) {
			// Centers the root, reusing its existing LinearLayout params or creating full-size
			// ones when none are set.
			LayoutParams mLayoutParams = (LayoutParams) mRootView
					.getLayoutParams();
			if (mLayoutParams == null)
				mLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);
			mLayoutParams.gravity = Gravity.CENTER;
			mRootView.setLayoutParams(mLayoutParams);
		}
		if (mGVGalleryAlbum != null) {
			// The adapter is created once and kept if the view is rebuilt.
			if(mAdapter == null){
			mAdapter = new ImageAlbumAdapter();
			updateAdapterViewOnItemClickCallback();
			}
			// Top padding equal to the action bar height keeps the first row from sitting under
			// the bar.
			mGVGalleryAlbum.setPadding(0, FragmentActionBarUtil.getActionBarHeight(this), 0, 0);
			updateGridViewNumColumns();
			mGVGalleryAlbum.setGravity(Gravity.CENTER);
			updateAdapterViewOnItemClickCallback();
			mGVGalleryAlbum.setAdapter(mAdapter);
		}

	}
	/**
	 * The listener reads mAdapterViewOnItemClickCallback at tap time, so a null callback makes
	 * taps do nothing and a replaced one applies at once.
	 */
	private void updateAdapterViewOnItemClickCallback(){
		if(mGVGalleryAlbum!=null){
			mGVGalleryAlbum.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if (mAdapterViewOnItemClickCallback != null) {
						mAdapterViewOnItemClickCallback.onClick(view, position);
					}
				}
			});
		}
	}
	private void updateGridViewNumColumns() {
		if (mGVGalleryAlbum != null) {
			int grideNumColumns = detecteGridViewNumColumns();
			mGVGalleryAlbum.setNumColumns(grideNumColumns);
		}
	}

	/**
	 * Portrait gives 4 columns and landscape 6; any other value, such as undefined, falls back to
	 * 1, so rotating from portrait turns a 4-wide grid into a 6-wide one.
	 */
	private int detecteGridViewNumColumns() {
		int numColumn = 1;
		switch (mScreenOrientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			numColumn = 4;
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			numColumn = 6;
			break;
		}
		return numColumn;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow enabled in initiateActionBar closes this fragment; other items go to the
		// base class.
		case android.R.id.home:
			finishFragment();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
