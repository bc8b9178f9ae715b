/*
 * Shows album uploads in a grid with three cells per row, each drawn by a sub-holder with a
 * thumbnail, a duration badge for videos and a selection overlay. A shared selection set drives
 * the overlay, and selectItem, selectItemList and selectAll change it and refresh the grid. Clicks
 * and long clicks on a cell are passed, with the cell's position and item, to one registered
 * listener.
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

public class VideoAlbumListAdapter
		extends BaseMultiColListAdapter<VideoAlbumUploadInfo> {

public interface OnItemClickListener {
	boolean onLongClick(View v, int position, 
			VideoAlbumUploadInfo item);
	void onClick(View v, int position, 
			VideoAlbumUploadInfo info);
}

private OnItemClickListener		mOnItemLongClickListener;
private Set<VideoAlbumUploadInfo>			mSelectedSet = new LinkedHashSet<VideoAlbumUploadInfo>();

public class MySubHolder extends BaseMultiColListAdapter.BaseSubHolder {
	
	View mBaseView;
	ImageViewNext mImageView;
	View mVideoView;
	TextView mVideoTime;
	VideoAlbumUploadInfo mCurInfo;
	View mSelectionView;
	
	public MySubHolder () {
		super();
	}
	
	@Override
	public void setView(int pos, Object info) {
		setView(pos, (VideoAlbumUploadInfo) info);
	}

	@Override
	public void init(View view) {
		mBaseView = view;
		mImageView = (ImageViewNext) view.findViewById(R.id.image);
		mSelectionView = view.findViewById(R.id.selection);
		mVideoView = view.findViewById(R.id.video_time_layout);
		mVideoTime = (TextView) view.findViewById(R.id.video_time);
	}
	
	public void setView(final int pos, final VideoAlbumUploadInfo info) {
		mCurInfo = info;
		// A null item leaves the cell invisible, but it still takes its space in the row.
		mBaseView.setVisibility(View.INVISIBLE);
		if (info != null) {
			mBaseView.setVisibility(View.VISIBLE);
			mBaseView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					// Without a listener the long click is reported as not handled.
					return mOnItemLongClickListener != null ?
							mOnItemLongClickListener.onLongClick(view, pos, info) : false;
				}
			});
			mBaseView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mOnItemLongClickListener != null){
						mOnItemLongClickListener.onClick(view, pos, info);
					}
				}
			});
			
			// Cells are recycled, so the image source, scale, rotation, overlay and badge are
			// reset before this item's data is applied.
			mImageView.setDrawingCacheEnabled(false);
			mImageView.setImageResource(R.drawable.video_album_imgbg);
			mImageView.setSourceScaleType(ImageViewNext.SourceScaleType.Max);
			mImageView.setRotationAngle(0.0f);
			// The tag holds the bound item, so code that reaches the view through getImageView can
			// find its item.
			mImageView.setTag(mCurInfo);
			
			mSelectionView.setVisibility(View.INVISIBLE);
			mVideoView.setVisibility(View.GONE);

			VideoAlbumMetaData metaInfo = mCurInfo.getMetaData();
			if (metaInfo != null) {
				// type 1 is a video, anything else a picture
				if (metaInfo.getType() == 1) {
					mVideoView.setVisibility(View.VISIBLE);
					String url = metaInfo.getVideoThumbnailsUrl();
					mImageView.loadFromDiskOrUrl(url);
					// The duration is scaled by 1000 and truncated; for example, 2.5 becomes 2500
					// before VideoView formats it.
					int duration = (int) (metaInfo.getDuration() * 1000.0);
					int maxTimeUnit = VideoView.getMaxTimeUnit(duration);
					String time = VideoView.getTimeString(duration, maxTimeUnit);
					mVideoTime.setText(time);
				} else {
					String picThumbailUrl = metaInfo.getPictrueThumbnailsUrl();
					mImageView.loadFromDiskOrUrl(picThumbailUrl, null);
					// Pictures take their stored rotation; the reset to 0 above keeps a recycled
					// cell from carrying over an earlier angle.
					int angle = metaInfo.getPictureRotation();
					mImageView.setRotationAngle(angle);
				}
				// The overlay is shown only for items with metadata, so a selected item without
				// metadata shows no overlay.
				if (mSelectedSet.contains(info)) {
					mSelectionView.setVisibility(View.VISIBLE);
				}
			} 
		} 
	}

	public View getImageView() {
		return mImageView;
	}
	
}

	@Override
	public int[] initSubViewIds() {
		// The three ids name the cell views inside one row layout, in left-to-right fill order.
		int ret[] = {R.id.first, R.id.second, R.id.third};
		return ret;
	}

	public void selectItem (VideoAlbumUploadInfo info) {
		if (!mSelectedSet.add(info)) {
			mSelectedSet.remove(info);
		} 
		notifyDataSetChanged();
	}
	
	public void selectItemList (List<VideoAlbumUploadInfo> infoList) {
		// Each item is toggled separately; for example, with A selected, passing A and B leaves
		// only B selected.
		for (VideoAlbumUploadInfo info : infoList) {
			if (!mSelectedSet.add(info)) {
				mSelectedSet.remove(info);
			}
		}
		notifyDataSetChanged();
	}
	
	public void selectAll(boolean isSelect) {
		// Deselecting clears everything, while selecting adds every item of the current data list.
		this.mSelectedSet.clear();
		if (isSelect) {
			for (VideoAlbumUploadInfo info : getDataList()) {
				mSelectedSet.add(info);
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

	public VideoAlbumListAdapter() {
		super();
		super.setItemLayoutId(R.layout.my_photo_list_item);
	}
	
	@Override
	protected BaseMultiColListAdapter<VideoAlbumUploadInfo>.BaseSubHolder createSubHolder() {
		return new MySubHolder();
	}
	
}
