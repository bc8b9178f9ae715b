/*
 * Shows the shared cloud album list as a grid of four thumbnails per list row. The adapter reads
 * the item list that CloudAlbumInfoManager holds. Each row view keeps four ViewInfo cells in a
 * ViewWrapper tag. On binding, a cell gets item index position*4 plus its slot. A tap opens
 * ImageGalleryActivity with every item and the tapped index.
 */
package com.fenlabex.view.adapter;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fenlabex.baseinfo.CloudAlbumInfoManager;
import com.fenlabex.multiplemedia.image.gallery.ImageGalleryActivity;
import com.fenlabex.multiplemedia.mediaitem.common.CommonMediaItem;
import com.fenlabex.view.R;
import com.global.context.helper.GlobalContextHelper;

import java.util.ArrayList;

import net.frakbot.imageviewex.ImageViewNext;

public class MyPhotoListAdapter extends BaseAdapter {
	/**
	 * Taken once when the adapter is created; later changes are seen only if the manager keeps
	 * updating this same list object.
	 */
	CloudAlbumInfoManager.CommonMediaItemList mDataList = CloudAlbumInfoManager.getSingleton().getDataList();
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			convertView = GlobalContextHelper.getSingleton().getLayoutInflater().inflate(R.layout.my_photo_list_item, null);
			ViewWrapper wrapper = new ViewWrapper();
			View view = convertView.findViewById(R.id.first);
			wrapper.mLeftViewInfo = new ViewInfo(view);
			view = convertView.findViewById(R.id.second);
			wrapper.mRightViewInfo = new ViewInfo(view);
			view = convertView.findViewById(R.id.third);
			wrapper.mThirdViewInfo = new ViewInfo(view);
			view = convertView.findViewById(R.id.forth);
			wrapper.mForthViewInfo = new ViewInfo(view);
			convertView.setTag(wrapper);
		}
		ViewWrapper wrapper = (ViewWrapper)convertView.getTag();
		// Row 2 binds items 8, 9, 10 and 11.
		int index = position*4;
		wrapper.mLeftViewInfo.updateViewInfo(index++);
		wrapper.mRightViewInfo.updateViewInfo(index++);
		wrapper.mThirdViewInfo.updateViewInfo(index++);
		wrapper.mForthViewInfo.updateViewInfo(index++);
		return convertView;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public int getCount() {
		// Rounds up so a partly filled last row still shows. Example: 10 items give 10/4 = 2, plus
		// 1 for the remainder, so 3 rows.
		int size = mDataList.size();
		int count = size/4;
		count += (size%4 == 0) ? 0 : 1;
		return count;
	}
	
	private CommonMediaItem getData(int position) {
		// An index beyond the list, as in the last row's empty cells, gives null, and
		// updateViewInfo then leaves the cell invisible.
		return (mDataList.size() > position && (position >= 0))
			? mDataList.get(position) : null;
	}
	
	private class ViewWrapper {
		ViewInfo mLeftViewInfo;
		ViewInfo mRightViewInfo;
		ViewInfo mThirdViewInfo;
		ViewInfo mForthViewInfo;
	}
	private class ViewInfo {
		ImageViewNext mImageView;
		View mSelectionView;
		View mBaseView;
		public ViewInfo(View baseView) {
			mBaseView = baseView;
			mImageView = (ImageViewNext)baseView.findViewById(R.id.image);
			mSelectionView = baseView.findViewById(R.id.selection);
		}
		private void updateViewInfo(final int position) {
			CommonMediaItem info = getData(position);
			// The cell is hidden first so a recycled cell with no item behind it shows nothing.
			mBaseView.setVisibility(View.INVISIBLE);
			if(info != null) {
				mBaseView.setVisibility(View.VISIBLE);
				// Clears the image and click handler left by the view's previous item before the
				// new URL loads.
				mImageView.setImageDrawable(null);
				mImageView.setOnClickListener(null);
				String uri = info.getUrl();
				mImageView.loadFromDiskOrUrl(uri, null);
				mImageView.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						Intent i = new Intent();
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.setClass(v.getContext(), ImageGalleryActivity.class);
						ArrayList<CommonMediaItem> list = new ArrayList<CommonMediaItem>();
						// Every item is set to media source 2 before it is passed on, which also
						// changes the shared items in the manager's list.
						for(CommonMediaItem item: mDataList) {
							item.setMediaSource(2);
							list.add(item);
						}
						i.putParcelableArrayListExtra("MEDIA_ITEM_ARRAYLIST", list);
						// The absolute item index computed in getView, so the gallery opens at the
						// tapped picture.
						i.putExtra("MEDIA_ITEM_POSITION", position);
						v.getContext().startActivity(i);

					}
					
				});
			}
		}
	}

}
