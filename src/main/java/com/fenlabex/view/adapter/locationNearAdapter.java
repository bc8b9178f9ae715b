/*
 * Shows nearby places from a list of maps, one locationnearby_item row each. Each row has an icon
 * loaded from the "icon" URL, "name" and "vicinity" text, and a check mark driven by the static
 * isSelected map.
 */
package com.fenlabex.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.frakbot.imageviewex.ImageViewNext;

public class locationNearAdapter extends MyListViewAdapter {

	/**
	 * Position-to-checked flags, shared by all instances because the field is static. The
	 * constructor puts false for positions 0 to size-1.
	 */
	public static HashMap<Integer,Boolean> isSelected = new HashMap<Integer,Boolean>();
	
	/*	Holder */
    public final class ViewHolder {
        public ImageViewNext location_photo;
        public TextView txt_name;
        public TextView txt_vicinity;
        public ImageView status_checked;
    }
	
	public locationNearAdapter(Context context, List<Map<String, Object>> listItems) {
		super(context, listItems);
		//初始化为false
		for(int i = 0 ; i < listItems.size() ; i++) {
			isSelected.put(i, false);
		}
	}
	
	public DigiApplication getApp() {
		return (DigiApplication)context.getApplicationContext();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		curIndex = position;
		
		ViewHolder holder;
		
		if (convertView == null) {
			
			holder = new ViewHolder(); 
			
			if (convertView==null) {
				convertView = inflater.inflate(R.layout.locationnearby_item, null);
			}
			
			holder.location_photo = (ImageViewNext)convertView.findViewById(R.id.img_locnear_photo);
			holder.txt_name = (TextView)convertView.findViewById(R.id.txt_locnear_name);
			holder.txt_vicinity = (TextView)convertView.findViewById(R.id.txt_locnear_address);
			holder.status_checked = (ImageView)convertView.findViewById(R.id.img_locnear_status);
			
			convertView.setTag(holder);
			
		}else {
			
			holder = (ViewHolder)convertView.getTag();
		}
		
		// Reads the "icon", "name" and "vicinity" entries of the row's map as Strings.
		holder.location_photo.loadFromDiskOrUrl((String)(listItems.get(position).get("icon")), null);
		holder.txt_name.setText((String)(listItems.get(position).get("name")));
		holder.txt_vicinity.setText((String)(listItems.get(position).get("vicinity")));
		
		// The Boolean is unboxed, so every shown position needs an entry here. An unchecked mark
		// is INVISIBLE, keeping its space in the row.
		Boolean bChecked = isSelected.get(position);
		if(bChecked) {
			holder.status_checked.setVisibility(View.VISIBLE);
		} else {
			holder.status_checked.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}
}
