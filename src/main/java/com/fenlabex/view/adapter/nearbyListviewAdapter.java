/*
 * Lists nearby users held as FastJSONObject entries, one nearby_info_item row each. getView caches
 * the row's children in a ViewHolder on first inflation. It then fills avatar, name, description,
 * distance, gender icon, friend marker and update time from the entry's JSON fields. setListItem
 * swaps the list, and getCount treats a null list as empty.
 */
package com.fenlabex.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.FriendInfoManager;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;

import java.util.List;

import net.frakbot.imageviewex.ImageViewNext;

public class nearbyListviewAdapter extends BaseAdapter {
	
	//数据
	private List<FastJSONObject> userList;
	private int curIndex;
	private Context context;
	protected LayoutInflater listContainer;
	/**
	 * Entry bound by the most recent getView call; it is read only within that call.
	 */
	private FastJSONObject userJson = null;
	
	public void setListItem(List<FastJSONObject> listItems) {
		userList = listItems;
	}
	
	/*	Holder */
    public final class ViewHolder {
        public ImageViewNext user_photo;
        public TextView user_name;
        public TextView user_distance;
        public TextView user_comment;
        public ImageView user_sex;
        public TextView user_isFriend;
        public ImageView user_btn;
        public TextView txt_update;
    }
	
	public nearbyListviewAdapter(Context context, List<FastJSONObject> listItems) {
		
		this.context = context;
		userList = listItems;
		listContainer = LayoutInflater.from(context);
    }
	
	public DigiApplication getApp() {
		return (DigiApplication)context.getApplicationContext();
	}
	
	@Override
	public int getCount() {
		int nReturn = 0;
		if (userList != null) {
			nReturn = userList.size();
		}
		return nReturn;
	}

	@Override
	public Object getItem(int position) {
		FastJSONObject obj =null;		
		obj = userList.get(position);
		
		return obj;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		curIndex = position;
		
		ViewHolder holder;
		
		if (convertView == null) {
			
			holder = new ViewHolder(); 
			
			convertView = listContainer.inflate(R.layout.nearby_info_item, null);
			holder.user_photo = (ImageViewNext)convertView.findViewById(R.id.img_nearby_photo);
			holder.user_name = (TextView)convertView.findViewById(R.id.txt_nearby_name);
			holder.user_distance = (TextView)convertView.findViewById(R.id.txt_nearby_dis);
			holder.user_comment = (TextView)convertView.findViewById(R.id.txt_nearby_post);
			holder.user_sex = (ImageView)convertView.findViewById(R.id.img_nearby_sex);
			holder.user_isFriend = (TextView)convertView.findViewById(R.id.txt_nearby_friends);
			holder.txt_update = (TextView)convertView.findViewById(R.id.txt_update);
			
			convertView.setTag(holder);

			
		}else {
			
			holder = (ViewHolder)convertView.getTag();
			
		}
		        
		// All field reads share one try. If any step throws, the error is printed, later fields
		// keep whatever the recycled view showed, and the view is still returned.
		try {
			userJson = userList.get(position);
			String avatarUrl = userJson.getString("photoURL");

			// Only values starting with "http" are loaded. Otherwise the tag is set to "" and the
			// default avatar is shown.
			if(avatarUrl != null && avatarUrl.startsWith("http")) {
				holder.user_photo.loadFromDiskOrUrl(avatarUrl, null);
			} else {
				holder.user_photo.setTag("");
				holder.user_photo.setImageResource(R.drawable.default_avatar);
			}
			
			holder.user_name.setText(userJson.getString("name"));
			
			String szDescription = userJson.getString("description");
			// An empty description hides the text but keeps its space. A null description throws
			// here and falls into the catch.
			if (szDescription.equals("")) {
				holder.user_comment.setVisibility(View.INVISIBLE);
			} else {
				holder.user_comment.setText(szDescription);
				holder.user_comment.setVisibility(View.VISIBLE);
			}
			
			double distance = userJson.getDouble("distance");

			String szDistance = Utils.getDistanceText(context, distance);

			holder.user_distance.setText(szDistance);

			
			String szSex = userJson.getString("gender");
			// Gender "1" shows the female icon; any other value, null included, shows the male
			// icon.
			if (szSex != null && szSex.equals("1")) {
				holder.user_sex.setImageResource(R.drawable.ico_card_female);
			} else {
				holder.user_sex.setImageResource(R.drawable.ico_card_male);
			}
			// Friendship is looked up by the entry's integer "id". Non-friends get the marker
			// GONE, so it takes no space.
			if (FriendInfoManager.getSingleton().isFriend(userJson.getIntValue("id")) ) {
				holder.user_isFriend.setText("(" + context.getString(R.string.friends) + ")");
				holder.user_isFriend.setVisibility(View.VISIBLE);
			}else {
				holder.user_isFriend.setText("");
				holder.user_isFriend.setVisibility(View.GONE);
			}	
			
			// The "update_time" long is turned into display text by Utils.getDateStringForNearby.
			long updateTime = userJson.getLong("update_time");
			holder.txt_update.setText(Utils.getDateStringForNearby(context, updateTime));
			
			
		} catch(Throwable e) {
			e.printStackTrace();
		}

		return convertView;
	}
	
}
