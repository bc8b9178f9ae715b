/*
 * Maps NotiFeedBean items to rows of the notification list, and opens the matching screen for a
 * row or deletes it on request. The constructor keeps the caller's list as backnotilist, the
 * source, while notilist, the rows shown, starts empty and is replaced only by publishResults of
 * the filter from getFilter. The constraint chooses the rows: "more" shows the whole source, "new"
 * shows items still flagged new and unflags them, and "clear" empties both lists. delListItem and
 * intentJump index into notilist, the same positions that getView renders.
 */
package com.fenlabex.view.notify;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.baseinfo.NotiFeedBean;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.utils.DefaultAvatarUtils;
import com.fenlabex.utils.MultiStyleText;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.BaseNotiActivity;
import com.fenlabex.view.activity.FollowReqActivity;
import com.fenlabex.view.activity.FollowYouActivity;
import com.fenlabex.view.modules.AsyncImageLoader;
import com.fenlabex.view.post.PostDetail;
import com.fenlabex.view.profile.ProfileCard;

import java.util.ArrayList;
import java.util.Iterator;

import net.frakbot.imageviewex.ImageViewNext;

public class NotifyListAdapter extends BaseAdapter implements Filterable {
	private LayoutInflater listContainer;
	/**
	 * notilist is what the list shows. backnotilist is the caller's own list, so clearing or
	 * removing items here changes the caller's list too. After a "more" filter, both fields point
	 * to the same list.
	 */
	private ArrayList<NotiFeedBean> notilist,backnotilist;
	private Context context;
	
	public NotifyListAdapter(Context ctx, ArrayList<NotiFeedBean> list) {
		context = ctx;
		listContainer = LayoutInflater.from(ctx); // 创建视图容器
		backnotilist = list;
		notilist = new ArrayList<NotiFeedBean>();
	}

	public DigiApplication getApp() {
		return (DigiApplication) context.getApplicationContext();
	}

	public final class ViewHolder {
		public LinearLayout noti_feed_item_layout;
		public ImageViewNext user_icon;
		public TextView show_name;
		public TextView show_content;
		public TextView show_last_date;
	}

	public int getCount() {
		return notilist.size();
	}

	public Object getItem(int position) {
		return notilist.get(position);
	}

	public long getItemId(int position) {
		return notilist.get(position).getId();
	}

	/**
	 * Rows are reused through the ViewHolder kept as the view's tag, and a reused row has its
	 * avatar bitmap cleared before the new item is bound.
	 */
	public View getView(int position, View convertView,ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = listContainer.inflate(R.layout.noti_feed_list_item, null);
			holder.noti_feed_item_layout = (LinearLayout) convertView.findViewById(R.id.noti_feed_item_layout);
			holder.user_icon = (ImageViewNext) convertView.findViewById(R.id.user_icon);
			holder.show_name = (TextView) convertView.findViewById(R.id.show_name);
			holder.show_content = (TextView) convertView.findViewById(R.id.show_content);
			holder.show_last_date = (TextView) convertView.findViewById(R.id.update_time_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			resetViewHolder(holder);
		}
		NotiFeedBean nfb = notilist.get(position);
		String url = null;
		// Each type sets the name line, the text line and the layout's tag_id. noti_follow tags
		// the notification's own id and the other types tag the target id. noti_follow and
		// noti_follow_req load the profile image URL, and the rest load icon2.
		if(nfb.getType().equals("noti_follow")){ //类型为follow
			holder.show_name.setText(R.string.followed_you);
			holder.show_content.setText(nfb.getNotiAbstract());
			holder.noti_feed_item_layout.setTag(R.id.tag_id, ""+nfb.getId());
			url = nfb.getProfile_image_url();
		}else if(nfb.getType().equals("noti_feed_like")){//类型为赞
			holder.show_name.setText(MultiStyleText.parsePlainTextToSpannable(nfb.getScreen_name()));
			holder.show_content.setText(R.string.liked_req_feed);
			holder.noti_feed_item_layout.setTag(R.id.tag_id, ""+nfb.getTarget_id());
			url = nfb.getIcon2();
		}else if(nfb.getType().equals("noti_follow_req")){//类型为follow req
			holder.show_name.setText(R.string.follow_requests);
			holder.show_content.setText(context.getString(R.string.wants_to_follow_you_txt, nfb.getScreen_name()));
			holder.noti_feed_item_layout.setTag(R.id.tag_id, ""+nfb.getTarget_id());
			url = nfb.getProfile_image_url();
		}else if(nfb.getType().equals("noti_friend")){//类型为friend req
			holder.show_name.setText(MultiStyleText.parsePlainTextToSpannable(nfb.getScreen_name()));
			if(Utils.isEmpty(nfb.getLast_word())) holder.show_content.setText(R.string.wants_to_be_your_friend);
			else holder.show_content.setText(MultiStyleText.parsePlainTextToSpannable(nfb.getLast_word()));
			holder.noti_feed_item_layout.setTag(R.id.tag_id, ""+nfb.getTarget_id());
			url = nfb.getIcon2();
		}else if(nfb.getType().equals("noti_mentioned")){//类型为@
			holder.show_name.setText(MultiStyleText.parsePlainTextToSpannable(nfb.getScreen_name()));
			holder.show_content.setText(R.string.mentioned_you_on_a_post);
			holder.noti_feed_item_layout.setTag(R.id.tag_id, ""+nfb.getTarget_id());
			url = nfb.getIcon2();
		}else if(nfb.getType().equals("noti_feed_relayed")){//类型为转发
			holder.show_name.setText(MultiStyleText.parsePlainTextToSpannable(nfb.getScreen_name()));
			holder.show_content.setText(R.string.shared_your_post);
			holder.noti_feed_item_layout.setTag(R.id.tag_id, ""+nfb.getTarget_id());
			url = nfb.getIcon2();
		}else{
			holder.show_name.setText(MultiStyleText.parsePlainTextToSpannable(nfb.getScreen_name()));
			// An unknown type shows the screen name and the last word, or empty text when there is
			// no last word.
			if(Utils.isEmpty(nfb.getLast_word())) holder.show_content.setText("");
			else holder.show_content.setText(MultiStyleText.parsePlainTextToSpannable(nfb.getLast_word()));
			holder.noti_feed_item_layout.setTag(R.id.tag_id, ""+nfb.getTarget_id());
			url = nfb.getIcon2();
		}
		// A default avatar chosen from the notification id shows until loadFromDiskOrUrl has the
		// real image. The id is cast to int, so only its low 32 bits pick the default.
		holder.user_icon.setImageResource(DefaultAvatarUtils.getDefaultDrawableId((int) nfb.getId()));
		holder.user_icon.loadFromDiskOrUrl(url, null);
		holder.show_last_date.setText(Utils.getTimeForPost(nfb.getLasttime()));
		return convertView;
	}
	
    /**
     * Sets the bitmap only when the view's tag still equals the URL that finished loading, so a
     * view rebound to another row keeps its own image.
     */
    AsyncImageLoader.ImageCallback imageCallBack = new AsyncImageLoader.ImageCallback(){
		public void imageLoaded(Bitmap imageDrawable, ImageView imageView,String imageUrl) {	
			String url = (String) imageView.getTag();
			boolean openAnim = false;
			if(imageDrawable != null && imageUrl.equals(url) && !openAnim){	
				imageView.setImageBitmap(imageDrawable);
			}	
		}
    };
	
    /**
     * Removes the row at position from the shown list, then every source entry with the same id,
     * then the locally stored copy, and through NetworkEngine the notification on the server. A
     * position at or beyond the row count, such as the footer's, does nothing.
     */
    public void delListItem(int position){
    	if(position<notilist.size()){
    		final long id = notilist.get(position).getId();
    		notilist.remove(position);
    		// When notilist and backnotilist are the same list, the entry is already gone, and
    		// this loop only removes other entries with that id.
    		Iterator<NotiFeedBean> tt=backnotilist.iterator();
		    while(tt.hasNext()){
		    	NotiFeedBean bean=tt.next();
		    	if (id==bean.getId()){
		    		tt.remove();
		    	}
		    }
    		notifyDataSetChanged();
    		MyUserInfo.getSingleton().delNotiFeedList(getApp(), ""+id);
    		NetworkEngine.getSingleton().delNotificationList(""+id, "id", null);
    	}
    }
	
    /**
     * Opens the screen for the tapped row. Follow and follow-request notifications open their
     * activities with the notification id. A friend notification opens the profile card for the
     * target user with TYPE 9. Every other type, likes, mentions and shares included, opens the
     * post whose id is the target id. Positions outside the rows are ignored.
     */
    public void intentJump(int position){
    	if(position<notilist.size()&&position>=0){
    		NotiFeedBean nfb=notilist.get(position);
    		if(nfb.getType().equals("noti_follow")){
    			Intent intent = new Intent(getApp(),FollowYouActivity.class);
    			intent.putExtra(BaseNotiActivity.IntentParam.NotiId.name(), ""+nfb.getId());
    			context.startActivity(intent);
    		}else if(nfb.getType().equals("noti_follow_req")){
    			Intent intent = new Intent(getApp(),FollowReqActivity.class);
    			intent.putExtra(BaseNotiActivity.IntentParam.NotiId.name(), ""+nfb.getId());
    			context.startActivity(intent);
    		}else if(nfb.getType().equals("noti_friend")){
    			Intent intent = new Intent(getApp(),ProfileCard.class);
    			intent.putExtra("USER_ID", nfb.getTarget_id());
    			intent.putExtra("TYPE", 9);
    			context.startActivity(intent);
    		}else{
    			Intent intent = new Intent(getApp(),PostDetail.class);
    			intent.putExtra("POST_ID", ""+nfb.getTarget_id());
    			context.startActivity(intent);
    		}
    	}
    }
	
	private void resetViewHolder(ViewHolder holder){
		holder.user_icon.setImageBitmap(null);
	}
	
	/**
	 * A new Filter is made on each call; Android runs performFiltering off the UI thread and
	 * publishResults back on it.
	 */
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected void publishResults(CharSequence constraint,FilterResults results) {
				if (results.values instanceof ArrayList<?>) { 
					notilist = (ArrayList<NotiFeedBean>)results.values;
				}
				// For "clear", the rows become the empty result and the source list is emptied as
				// well.
				if (constraint != null && constraint.toString().equals("clear")) backnotilist.clear();
				notifyDataSetChanged();
			}
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				Filter.FilterResults results = new Filter.FilterResults();
				ArrayList<NotiFeedBean> newNotiList = new ArrayList<NotiFeedBean>();
				// A null constraint, like any constraint other than "more" or "new", yields an
				// empty list, so all rows disappear.
				if(constraint!=null){
					String type = constraint.toString();
					if(type.equals("more")){
						// No copy is made here, so the shown list becomes the source list itself.
						newNotiList = backnotilist;
					}else{
						Iterator<NotiFeedBean> tt=backnotilist.iterator();
					    while(tt.hasNext()){
					    	NotiFeedBean bean=tt.next();
					    	if (type.equals("new") && bean.isNew()==true){
					    		// Flags are reset during filtering, so a second "new" filter over
					    		// the same items shows none of them.
					    		bean.setNew(false);
					    		newNotiList.add(bean);
					    	}
					    }
					}
				}
				results.values = newNotiList;
			    results.count = newNotiList.size(); 
			    return results;
			}
		};
	}
}
