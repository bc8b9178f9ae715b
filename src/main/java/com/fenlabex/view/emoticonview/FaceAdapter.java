/*
 * Grid adapter for one page of emoji faces, loaded from EmoticonManager with a page size of 20,
 * that turns taps into OnFaceClickListener calls. Ordinary faces send their name through onInsert.
 * The last cell, when its name matches EmoticonManager's backDelBean, acts as a delete key through
 * onDelete.
 */
package com.fenlabex.view.emoticonview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.fenlabex.baseinfo.EmoticonBean;
import com.fenlabex.utils.EmoticonManager;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.R;

import java.util.List;

public class FaceAdapter extends BaseAdapter {
	private Context context;
	private List<EmoticonBean> list = null;
	private OnFaceClickListener mListener;

	public interface OnFaceClickListener {

		public void onInsert(String text);

		public void onDelete();
	}

	/**
	 * Writes page_size into the caller's bundle, so the bundle passed in is changed.
	 */
	public FaceAdapter(Context ctx, Bundle bundle) {
		context = ctx;
		bundle.putInt("page_size", 20);
		list = EmoticonManager.getInstace().getStickerData(ctx, bundle);
	}

	public void setListener(OnFaceClickListener listener) {
		mListener = listener;
	}

	View.OnClickListener inputClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String faceStr = (String) v.getTag();
        	if (mListener != null) {
        		mListener.onInsert(faceStr);
        	}
		}
	};

	View.OnClickListener delClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
        	if (mListener != null) {
        		mListener.onDelete();
        	}
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = View.inflate(context, R.layout.face_panel_image_view, null);
		}

		ImageView face = (ImageView) v.findViewById(R.id.image);
		face.setScaleType(ImageView.ScaleType.FIT_CENTER);

		// position % size equals position for every position below getCount. For example, with 21
		// items the cell at position 20 is the last one and is checked against the delete bean.
		EmoticonBean bean = list.get(position % list.size());
		if (bean != null && !Utils.isEmpty(bean.getName())) {
			int rs_id = bean.getImgResId();
			String faceStr = bean.getName();
			// The tag carries the face name that inputClickListener reads back on click.
			face.setTag(faceStr);
			if (position == list.size() - 1) {
				EmoticonBean backDelBean = EmoticonManager.getInstace().backDelBean;
				if (faceStr.equals(backDelBean.getName())) {
					face.setOnClickListener(delClickListener);
				}
			} else {
				face.setOnClickListener(inputClickListener);
			}
			Drawable d = context.getResources().getDrawable(rs_id);
			face.setImageDrawable(d);
		}
		return v;
	}

	@Override
	public final int getCount() {
		return list.size();
	}

	@Override
	public final Object getItem(int position) {
		return list.get(position % list.size());
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

}
