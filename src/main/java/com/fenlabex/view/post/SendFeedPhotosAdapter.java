/*
 * Feeds the compose screen's photo grid: one cell per chosen path, each with a remove button, plus
 * a trailing add tile that opens MediaPickerActivity with the current paths. Removing a photo
 * rebuilds the array, pushes it back to the host through setAllPath and redraws the grid.
 */
package com.fenlabex.view.post;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fenlabex.photos.mediapicker.MediaPickerActivity;
import com.fenlabex.view.R;

import net.frakbot.imageviewex.ImageViewNext;

public class SendFeedPhotosAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private String[] urlList = null;
	private SendFeedMultiPhoto mContext;

	public SendFeedPhotosAdapter(Context context, String[] list) {
		// The host must be a SendFeedMultiPhoto, or this cast throws ClassCastException.
		mContext = (SendFeedMultiPhoto) context;
		layoutInflater = LayoutInflater.from(context);
		urlList = list;
	}

	public void setUrlList(String[] list) {
		urlList = list;
	}

	@Override
	public int getCount() {
		// Up to eight photos get an extra add cell; nine or more show exactly nine cells and no
		// add tile. For example, 3 paths give 4 cells, while null gives only the add tile.
		return urlList == null ? 1
				: urlList.length < 9 ? urlList.length + 1 : 9;
	}

	@Override
	public Object getItem(int position) {
		// The add tile has no item, so it returns null.
		return urlList == null ? null : position < urlList.length ? urlList[position]
				: null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.send_feed_photos_item,
					null);
			holder = new ViewHolder();
			holder.img = (ImageViewNext) convertView
					.findViewById(R.id.item_image);
			holder.btnRemove = (View) convertView
					.findViewById(R.id.composer_attachment_item_remove);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (urlList != null && position < urlList.length) {
			String fullPath = urlList[position];
			holder.img.loadFromDiskOrUrl(fullPath, null);
			// Clears the add tile's click listener that a recycled view may still carry.
			holder.img.setOnClickListener(null);
			holder.btnRemove.setVisibility(View.VISIBLE);
			// The position is read from the tag at click time, so the listener removes whichever
			// photo the view shows at that moment.
			holder.btnRemove.setTag(position);
			holder.btnRemove.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Integer pos = (Integer)v.getTag();
							int ulen = urlList.length;
							// Removing the last photo sets the list to null, which leaves only the
							// add tile.
							if(ulen<=1){
								urlList = null;
							}else{
								// Copies every entry except pos by skipping j past it. With 3
								// paths and pos 1, entries 0 and 2 land in slots 0 and 1.
								String newlist[] = new String[ulen-1];
								int j=0;
								for (int i=0;i<ulen-1;i++) {
									if(i==pos){
										j++;
									}
									newlist[i] = urlList[j];
									j++;
								}
								urlList = newlist;
							}
							// Keeps the host's path list in step with the adapter before the grid
							// is redrawn.
							mContext.setAllPath(urlList);
							notifyDataSetChanged();
						}
					});
		} else {
			Drawable d;
			d = mContext.getResources().getDrawable(
					R.drawable.chat_ico_add);
			holder.img.setImageDrawable(d);
			holder.img.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(mContext,MediaPickerActivity.class);
					// Passes the current paths, possibly null, so the picker can show what is
					// already chosen.
					i.putExtra("all_path", urlList);
					mContext.startActivity(i);
				
				}
			});
			holder.btnRemove.setVisibility(View.GONE);

		}
		return convertView;
	}

	protected class ViewHolder {
		ImageViewNext img;
		View btnRemove;
	}
}
