/*
 * Backs a multi-column grid of album cells, each showing either a background drawable chosen by id
 * or the thumbnail of an uploaded picture or video, with a duration badge for videos. The base
 * adapter uses rows from my_photo_list_item with three cells (first, second, third) and calls
 * createSubHolder to get a MySubHolder for each cell. init looks up the cell's views once, and
 * setView rebinds them to an ItemInfo. Selection lives in mSelectedSet: selectItem and
 * selectItemList toggle it, and setView reads it to show the overlay, so each toggle calls
 * notifyDataSetChanged to redraw. One listener receives both clicks and long clicks from every
 * cell.
 */
package com.fenlabex.videoalbum;

import android.view.View;
import android.widget.TextView;

import com.fenlabex.multiplemedia.view.VideoView;
import com.fenlabex.videoalbum.service.VideoAlbumMetaData;
import com.fenlabex.videoalbum.service.VideoAlbumUploadInfo;
import com.fenlabex.view.R;
import com.fenlabex.view.adapter.BaseMultiColListAdapter;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.frakbot.imageviewex.ImageViewNext;

public class LocalAlbumListAdapter extends BaseMultiColListAdapter<LocalAlbumListAdapter.ItemInfo>{

	/**
	 * Pairs an upload record with an optional drawable id, which is used as the cell background
	 * only when no record is set.
	 */
	public static class ItemInfo {
		private int mCameraDrawableId;
		private VideoAlbumUploadInfo mVideoAlbumUploadInfo;
		
		public void setCameraDrawableId(int id) {
			mCameraDrawableId = id;
		}
		
		public void setVideoAlbumUploadInfo(VideoAlbumUploadInfo info) {
			mVideoAlbumUploadInfo = info;
		}
		
		public VideoAlbumUploadInfo getVideoAlbumUploadInfo() {
			return mVideoAlbumUploadInfo;
		}


		/**
		 * Two distinct items are equal only when both hold non-null upload records that are equal;
		 * an item with a null record matches only itself.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			
			if (obj == null || getClass() != obj.getClass()) {
				return false;
			}
			
			ItemInfo other = (ItemInfo)obj;
			boolean result = false;
			
			if (other.mVideoAlbumUploadInfo != null && mVideoAlbumUploadInfo != null) {
				result = other.mVideoAlbumUploadInfo.equals(mVideoAlbumUploadInfo);
			}
			return result;
		}
		
		
	}

	/**
	 * Insertion-ordered set of selected upload records; getSelectSet returns this same set, so
	 * callers see later toggles and can change it directly.
	 */
	private Set<VideoAlbumUploadInfo> mSelectedSet = new LinkedHashSet<VideoAlbumUploadInfo>();
	/**
	 * Despite its name, this one listener receives both onClick and onLongClick from every cell;
	 * while it is null, clicks do nothing and long clicks are not consumed.
	 */
	private OnItemClickListener mOnItemLongClickListener;
	public interface OnItemClickListener {
		void onClick(View view, int pos, ItemInfo  info);
		boolean onLongClick(View view, int pos, ItemInfo  info);
	}
	
	public LocalAlbumListAdapter() {
		super.setItemLayoutId(R.layout.my_photo_list_item);
	}


	@Override
	public int[] initSubViewIds() {
		return new int[] {R.id.first, R.id.second, R.id.third};
	}

	
	/**
	 * Toggles selection: add returns false when the record is already present, so the remove runs
	 * instead, e.g. selecting A twice leaves the set empty.
	 */
	public void selectItem(VideoAlbumUploadInfo info) {

		if (!mSelectedSet.add(info)) {
			mSelectedSet.remove(info);
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * Toggles each record independently, so a record listed twice ends up unselected; the grid
	 * redraws once, after the whole list.
	 */
	public void selectItemList(List<VideoAlbumUploadInfo> itemList) {
		for (VideoAlbumUploadInfo info : itemList) {
			if (!mSelectedSet.add(info)) {
				mSelectedSet.remove(info);
			}
		}
		
		notifyDataSetChanged();
	}
	

	
	public Set<VideoAlbumUploadInfo> getSelectSet() {
		return mSelectedSet;
	}
	

	public void setOnItemLongClickListener(OnItemClickListener listener) {
		mOnItemLongClickListener = listener;
	}
	
	

	@Override
	protected BaseSubHolder createSubHolder() {
		return new MySubHolder();
	}

	
	public class MySubHolder extends BaseSubHolder {
		
		ImageViewNext mImageView;
		View mBaseView, mSelectionView, mVideoView;
		TextView mVideoTime;
			
		@Override
		public void setView(int position, Object item) {
			setView(position, (ItemInfo)item);
		}

		
		@Override
		public void init(View view) {
			mBaseView = view;
			mImageView = (ImageViewNext)view.findViewById(R.id.image);
			mSelectionView = view.findViewById(R.id.selection);
			mVideoView =  view.findViewById(R.id.video_time_layout);
			mVideoTime =  (TextView)view.findViewById(R.id.video_time);
		}
		
		
		public void setView(int pos, final ItemInfo info) {
			
			// A null item leaves the cell invisible, so it stays blank but still takes its space
			// in the row.
			mBaseView.setVisibility(View.INVISIBLE);
			
			if (info == null) {
				return;
			}
			
			
			final VideoAlbumUploadInfo curInfo = info.mVideoAlbumUploadInfo;

			mBaseView.setVisibility(View.VISIBLE);
			
			mBaseView.setOnLongClickListener(new View.OnLongClickListener() {				
				@Override
				public boolean onLongClick(View arg0) {
					return mOnItemLongClickListener != null ? 
							mOnItemLongClickListener.onLongClick(arg0, pos, info) : false;
				}
			});

			mBaseView.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View arg0) {
					
					if (null != mOnItemLongClickListener)
						{mOnItemLongClickListener.onClick(arg0, pos, info);}
				}
			});
			
			// Cells are reused, so every property the branches below may change is reset first;
			// otherwise a recycled cell could keep an old background, thumbnail, overlay or
			// duration badge.
			mBaseView.setBackgroundDrawable(null);
			mImageView.setDrawingCacheEnabled(false);
			mImageView.setImageResource(R.drawable.video_album_imgbg);
			mImageView.setSourceScaleType(ImageViewNext.SourceScaleType.Max);


            mImageView.setRotationAngle(0.0F);			
			mImageView.setTag(curInfo);
			mSelectionView.setVisibility(View.INVISIBLE);
			mVideoView.setVisibility(View.GONE);
			
			// Without an upload record the cell shows only the configured drawable, and a zero id
			// leaves the plain reset state.
			if (curInfo == null) {
				if (info.mCameraDrawableId != 0)
                    {mBaseView.setBackgroundResource(info.mCameraDrawableId);}
			} else {
				
				VideoAlbumMetaData metaData = curInfo.getMetaData();

				if (metaData != null) {
					// type 1 is a video, anything else a picture
					if (metaData.getType() == 1) {
						mVideoView.setVisibility(View.VISIBLE);
						String url = metaData.getVideoThumbnailsUrl();		
						mImageView.loadFromDiskOrUrl(url);
						// The duration is multiplied by 1000 and truncated, e.g. 2.5 becomes 2500,
						// before VideoView formats it.
						int videoTime = (int)(metaData.getDuration() * 1000.0);
						int type = VideoView.getMaxTimeUnit(videoTime);
						String timeStr = VideoView.getTimeString(videoTime, type);
						mVideoTime.setText(timeStr);
					} else {
						
						String imageUrl = metaData.getPictrueThumbnailsUrl();
						
						mImageView.loadFromDiskOrUrl(imageUrl, null);

					}
					
					
					// The overlay is checked only for records that have metadata, so a selected
					// record whose metadata is null draws as unselected.
					if (mSelectedSet.contains(curInfo)) {
						mSelectionView.setVisibility(View.VISIBLE);
					}
					
				}

				
			}
			

			
		}

		public View getImageView() {
			return mImageView;
		}
		
	}

}
