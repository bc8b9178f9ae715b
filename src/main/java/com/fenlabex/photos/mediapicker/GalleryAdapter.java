package com.fenlabex.photos.mediapicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.fenlabex.view.R;
import com.fenlabex.view.friendspace.FriendSpaceSendFeedCustomGalleryItem;

import java.util.ArrayList;

/**
 * The picker's grid: one cell a picture (its sdcardPath as a thumbnail), with a check mark on the
 * selected ones.
 */
public class GalleryAdapter extends BaseAdapter {

	private final LayoutInflater infalter;
	private final ArrayList<FriendSpaceSendFeedCustomGalleryItem> data = new ArrayList<FriendSpaceSendFeedCustomGalleryItem>();

	public GalleryAdapter(Context c) {
		infalter = LayoutInflater.from(c);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public FriendSpaceSendFeedCustomGalleryItem getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void addAll(ArrayList<FriendSpaceSendFeedCustomGalleryItem> files) {
		data.clear();
		if (files != null) {
			data.addAll(files);
		}
		notifyDataSetChanged();
	}

	/** The selected items, in grid order. */
	public ArrayList<FriendSpaceSendFeedCustomGalleryItem> getSelected() {
		ArrayList<FriendSpaceSendFeedCustomGalleryItem> selected = new ArrayList<FriendSpaceSendFeedCustomGalleryItem>();
		for (FriendSpaceSendFeedCustomGalleryItem item : data) {
			if (item.isSeleted) {
				selected.add(item);
			}
		}
		return selected;
	}

	/** Toggles the item at pos and its cell's check mark. */
	public void changeSelection(View v, int pos) {
		FriendSpaceSendFeedCustomGalleryItem item = data.get(pos);
		item.isSeleted = !item.isSeleted;
		((ViewHolder) v.getTag()).imgQueueMultiSelected.setVisibility(item.isSeleted ? View.VISIBLE : View.GONE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = infalter.inflate(R.layout.media_picker_item, parent, false);
			holder = new ViewHolder();
			holder.imgQueue = (ImageView) convertView.findViewById(R.id.imgQueue);
			holder.imgQueueMultiSelected = (ImageView) convertView.findViewById(R.id.imgQueueMultiSelected);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		FriendSpaceSendFeedCustomGalleryItem item = data.get(position);
		if (!item.sdcardPath.equals(holder.path)) {
			holder.path = item.sdcardPath;
			BitmapFactory.Options op = new BitmapFactory.Options();
			op.inSampleSize = 4;
			Bitmap bmp = BitmapFactory.decodeFile(item.sdcardPath, op);
			holder.imgQueue.setImageBitmap(bmp);
		}
		holder.imgQueueMultiSelected.setVisibility(item.isSeleted ? View.VISIBLE : View.GONE);
		return convertView;
	}

	private static class ViewHolder {
		ImageView imgQueue;
		ImageView imgQueueMultiSelected;
		String path;
	}
}
