/*
 * Shows members of a temporary group as avatar-and-name rows built from maps keyed "uid", "avatar"
 * and "name". getView reuses cached row views through a ViewHolder. getUserID lets callers read a
 * row's uid as text.
 */
package com.fenlabex.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenlabex.utils.DefaultAvatarUtils;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;

import java.util.ArrayList;
import java.util.HashMap;

import net.frakbot.imageviewex.ImageViewNext;

public class tempGroupSettingAdapter extends BaseAdapter {
	
	//数据
	private ArrayList<HashMap<String, Object>> userList;
	private int curIndex;
	private Context context;
	protected LayoutInflater listContainer;
	private HashMap<String, Object> userJson = null;
	
	/*	Holder */
    public final class ViewHolder {
        public ImageViewNext user_photo;
        public TextView user_name;
    }
	
	public tempGroupSettingAdapter(Context context, ArrayList<HashMap<String, Object>> listItems) {
		
		this.context = context;
		userList = listItems;
		listContainer = LayoutInflater.from(context);
    }
	
	@Override
	public int getCount() {
		return userList.size(); 
	}

	@Override
	public Object getItem(int position) {
		return userList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public String getUserID(int position) {
		// Calls toString on the stored uid, whatever its type.
		return userList.get(position).get("uid").toString();
	}
	
	public DigiApplication getApp() {
		return (DigiApplication)context.getApplicationContext();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		
		if (convertView == null) {		
			holder = new ViewHolder(); 
			convertView = listContainer.inflate(R.layout.group_setting_item, null);
			holder.user_photo = (ImageViewNext)convertView.findViewById(R.id.img_avatar);
			holder.user_name = (TextView)convertView.findViewById(R.id.txt_name);
			convertView.setTag(holder);

		} else {		
			holder = (ViewHolder)convertView.getTag();
		}
		
		userJson = userList.get(position);
		String avatarUrl = userJson.get("avatar").toString();
		
		// The uid is cast to String and parsed. If that throws, the error is ignored and userId
		// stays 0, which is still passed to DefaultAvatarUtils.
		int userId = 0;
		try {
			userId = Integer.parseInt((String) userJson.get("uid"));
		} catch (Throwable e) {}
		
		// The uid-based default drawable is set first, so it shows while an http avatar loads.
		// Avatars not starting with "http" replace it with ic_action_new.
		holder.user_photo.setImageResource(DefaultAvatarUtils.getDefaultDrawableId(userId));
		if(avatarUrl != null && avatarUrl.startsWith("http")) {
			holder.user_photo.loadFromDiskOrUrl(avatarUrl, null);
		} else {
			holder.user_photo.setImageResource(R.drawable.ic_action_new);
		}
		
		holder.user_name.setText(userJson.get("name").toString());
		
		return convertView;
	}
}
