/*
 * Binds a list of posts to recycled list rows, and turns taps on those rows into navigation, like
 * or unlike requests, report dialogs and city pages. getView reads each post into the shared
 * postBean field. getPost then resolves that field to the retweeted original when there is one, so
 * the voice, like, location and text parts of a row show the original post, while the names,
 * avatar, picture and privacy come from the outer post. Click listeners read the post that getView
 * stored in each view's tag. The like and report paths receive uiHandler, and every message code
 * it handles triggers notifyDataSetChanged so the rows redraw.
 */
package com.fenlabex.view.post;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.baseinfo.PostBean;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.constant.Constant;
import com.fenlabex.utils.AnimUtils;
import com.fenlabex.utils.DefaultAvatarUtils;
import com.fenlabex.utils.LikeUtils;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;
import com.fenlabex.view.modules.AsyncImageLoader;
import com.fenlabex.view.modules.MyPlayBtn;
import com.fenlabex.view.modules.event.ISingleDoubleClick;
import com.fenlabex.view.modules.event.SingleDoubleClick;
import com.fenlabex.view.profile.Profile;
import com.fenlabex.view.social.CityHot;
import com.fenlabex.view.view.DigiAvatarImageView;
import com.global.context.helper.GlobalContextHelper;

import java.util.ArrayList;

import net.frakbot.imageviewex.ImageViewNext;

public class PostListAdapter extends BaseAdapter {

	protected LayoutInflater listContainer;
	
	/**
	 * Shared cursor that getView, getPost, resetViewHolder and doPreLoading all read or write; it
	 * holds the post of the row most recently bound.
	 */
	private PostBean postBean;
	
	private ArrayList<PostBean> postlist;
	
	
	/**
	 * Static, so it is measured once on the first bound row with a picture and reused by every
	 * adapter instance afterwards.
	 */
	private static int screenW = 0;
	
	private static int screenH = 0;
	
	private int imgH;
	
	private Activity activity;
	
	private ReportDialog report;
	
	private Handler uiHandler;
	
	
	/**
	 * Indexed directly by PostBean.privacy, so a privacy value must lie between 0 and 4 to pick
	 * one of these five icons.
	 */
	int[] privacyArray = new int[]{
			R.drawable.ico_ran_lock,
			R.drawable.ico_ran_public,
			R.drawable.ico_ran_friends,
			R.drawable.ico_ran_group,
			R.drawable.ico_ran_fans,
			
	}; 
	
	
	
	public PostListAdapter(Activity activity,ArrayList<PostBean> postlist){
		this.listContainer = LayoutInflater.from(activity);
		this.activity=activity;
		this.postlist=postlist;
		
		// Each handled code only redraws the list. Returning false means the Handler does not
		// count the message as consumed, so its own handleMessage still runs afterwards.
		uiHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case 602:
					
					PostListAdapter.this.notifyDataSetChanged();
					
					break;
					
				case Constant.HANDLER_POST_DEL:
					
					PostListAdapter.this.notifyDataSetChanged();
					
					break;
					
				case 1505:
					
					PostListAdapter.this.notifyDataSetChanged();

					break;
					
				case 1506:
					PostListAdapter.this.notifyDataSetChanged();
					break;					
					
					
				case 2005:
					PostListAdapter.this.notifyDataSetChanged();
					
					break;
				}
				return false;
			}
		});
		
		// offset1 is taken as raw pixels, while offset2 is converted from 27 dp, so the helper
		// view's height tracks screen density and the picture width does not.
		offset1=40;
		
		offset2=Utils.dipToInt(activity, 27);
	}
	/**
	 * Depends on postBean having been set first, as getView does at its start. It returns null
	 * only when no post has been bound yet.
	 */
	private PostBean getPost(){
		if(postBean==null){
			return null;
		}else if(postBean.retweeted_status!=null){
			return postBean.retweeted_status;
		}else{
			return postBean;
		}
	}
	public DigiApplication getApp(){
		
		return (DigiApplication) activity.getApplicationContext() ;
	}
	
	
	/***
	 * 
	 * 
	 * 预加载
	 * 
	 */
	
	private int lastPos=0;
	
	/**
	 * Warms the file cache for up to 10 posts that have a non-empty bmiddle_pic, starting at pos.
	 * It scans toward index 0 when pos is below the previous call's position, and toward the end
	 * otherwise. For example, with lastPos 12 and pos 5 it scans 5, 4, … 0. Posts without a
	 * picture are skipped and do not count toward the 10.
	 */
	private void doPreLoading(int pos){
		
		boolean isBacking=false;
		
		if(pos<lastPos){
			isBacking=true;
		}
		
		lastPos=pos;
		
		int i=0;
		
		if(isBacking){
			
			for(;pos>=0;pos--){

				if(i>=10){
			    	break;
			    }
			    
			    if(postlist.size()<=pos){
			    	break;
			    }
				
				// Writes the shared postBean field, so after a scan getPost refers to the last
				// post examined rather than the row last bound.
				postBean=postlist.get(pos);
	
				if(postBean.bmiddle_pic==null||postBean.bmiddle_pic.length()==0){
					continue;
				}
				
				i++;
				
				ImageViewNext.getDefaultDrawableCacheManager().getFileCacheManager().preloadUrl(postBean.bmiddle_pic);
				
			}
			
		}else{
			
			
			
			for(;pos<postlist.size();pos++){
			    
				if(i>=10){
				    break;
				}
				
				if(postlist.size()<=pos){
				    break;
				}
				
			    postBean=postlist.get(pos);
	
				if(postBean.bmiddle_pic==null||postBean.bmiddle_pic.length()==0){
				continue;
				}
				
				i++;
				
				ImageViewNext.getDefaultDrawableCacheManager().getFileCacheManager().preloadUrl(postBean.bmiddle_pic);
				
			}
			
		}
		
	}
	
	
	/**
	 * Caches the row's child views so a recycled row skips the findViewById lookups. One instance
	 * is stored as the row's tag.
	 */
	class ViewHolder {
		
		public LinearLayout post_like_num_bg,post_item_cover;
		
		public ImageView post_img, post_setting,post_setting_txt,post_like_heart,post_like_ico,like_icon,lbs_icon
		,post_share_ico;
		
		public MyPlayBtn post_play_btn;

		public DigiAvatarImageView post_avatar;
		
		public TextView like_num_txt,post_like_num,post_time,post_name_like,post_name_like2,post_txt,reply_title
		,lbs_txt,post_play_count;
		
		public LinearLayout post_list_item_reply_list;
		
		public View helper,post_setting_help,post_like_num_click_layout;
		
		public RelativeLayout post_container,text_container;
	
	}
	int offset1,offset2;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
	
		if(postlist.size()==0){
			
			return convertView;
		}
		
		// Must come before any getPost call below, because getPost resolves from this field.
		postBean=postlist.get(position);
		
	
		final ViewHolder holder;
        	// A new row is inflated and wired once. A recycled row reuses its holder and is first
        	// cleared by resetViewHolder.
        	if (convertView == null) {
        		
				holder = new ViewHolder();
				
				convertView = listContainer.inflate(R.layout.post_list_item,
						null);
				
				holder.post_img = (ImageView) convertView.findViewById(R.id.post_img);
				holder.post_like_num = (TextView) convertView.findViewById(R.id.post_like_num);
				holder.post_like_heart = (ImageView)convertView.findViewById(R.id.post_like_heart);
				holder.post_like_num_click_layout=convertView.findViewById(R.id.post_like_num_click_layout);
				holder.post_like_num_bg = (LinearLayout)convertView.findViewById(R.id.post_like_bg);
				holder.post_play_btn = (MyPlayBtn) convertView.findViewById(R.id.post_play_btn);
				// The play button is given uiHandler, so a play-count update posted through it
				// lands in the handler's redraw codes.
				holder.post_play_btn.initUIBIG();
				holder.post_play_btn.needToUpdatePlayCount=true;
				holder.post_play_btn.setUpdatePlayCountHandler(uiHandler);
				holder.post_avatar = (DigiAvatarImageView) convertView.findViewById(R.id.post_avatar);
				holder.post_time = (TextView) convertView.findViewById(R.id.post_time);
				holder.post_name_like = (TextView) convertView.findViewById(R.id.post_name_like);
				holder.post_name_like2 = (TextView)convertView.findViewById(R.id.post_name_like2);
				
				holder.post_play_count= (TextView) convertView.findViewById(R.id.post_play_count);
				holder.post_like_ico= (ImageView) convertView.findViewById(R.id.post_like_ico);
				
				holder.post_txt= (TextView) convertView.findViewById(R.id.post_txt);
				holder.post_txt.setClickable(true);
				
				// LinkMovementMethod lets links inside the post text take taps. The later listener
				// choice decides what a tap outside a link does.
				holder.post_txt.setMovementMethod(LinkMovementMethod.getInstance());
				holder.post_list_item_reply_list = (LinearLayout) convertView.findViewById(R.id.reply_list);
				holder.reply_title = (TextView) convertView.findViewById(R.id.reply_title);
				holder.reply_title.setVisibility(View.GONE);
				holder.helper=convertView.findViewById(R.id.helper);
				holder.post_setting=(ImageView)convertView.findViewById(R.id.post_setting);
				holder.post_setting_help=(View)convertView.findViewById(R.id.post_setting_help);
				holder.post_share_ico =(ImageView)convertView.findViewById(R.id.post_share_ico);
				holder.post_container=(RelativeLayout)convertView.findViewById(R.id.post_container);
				holder.lbs_icon=(ImageView)convertView.findViewById(R.id.lbs_icon);
				holder.lbs_txt=(TextView)convertView.findViewById(R.id.lbs_txt);
				

				holder.text_container=(RelativeLayout)convertView.findViewById(R.id.text_container);
				
				holder.like_icon=(ImageView)convertView.findViewById(R.id.like_icon);
				holder.post_setting_txt=(ImageView)convertView.findViewById(R.id.post_setting_txt);
				holder.like_num_txt=(TextView)convertView.findViewById(R.id.like_num_txt);

				holder.post_item_cover=(LinearLayout)convertView.findViewById(R.id.post_item_cover);
				
				
				convertView.setTag(holder);
				
        	} else {
				
				holder = (ViewHolder) convertView.getTag();
				
				resetViewHolder(holder);
				
			}
        

			
			// The voice and play state come from the resolved post, so a retweet plays the
			// original post's audio.
			if(getPost().voice_original==null){
				holder.post_play_btn.setVisibility(View.INVISIBLE);			
			}else{
				holder.post_play_btn.setVisibility(View.VISIBLE);
				
				PostBean pb = getPost();
				
				Log.d("", "postBean: " + pb.id + " position: " + position);
				
				holder.post_play_btn.initData(pb);
			}
			
			holder.post_setting.setTag(postBean);
			
			holder.post_setting.setOnClickListener(settingClick);
			
			holder.post_setting_help.setTag(postBean);
			
			holder.post_setting_help.setOnClickListener(settingClick);
			
			holder.post_setting_txt.setTag(postBean);
			
			holder.post_setting_txt.setOnClickListener(settingClick);
			
			holder.post_name_like.setTag(postBean.userBean);
			
			holder.post_name_like.setOnClickListener(avatarOnClickListener);
			
			if(postBean.retweeted_status!=null){
				
				holder.post_name_like2.setTag(postBean.retweeted_status.userBean);
				
				holder.post_name_like2.setOnClickListener(avatarOnClickListener);
			}
			
			if(postBean.userBean!=null){
				holder.post_avatar.setImageResource(DefaultAvatarUtils.getDefaultDrawableId(postBean.userBean.getId()));
				holder.post_avatar.loadFromDiskOrUrl(postBean.userBean.profile_image_url2,null);
			}

			holder.post_avatar.setTag(postBean.userBean);
			
			holder.post_avatar.setOnClickListener(avatarOnClickListener);
			
			
			holder.post_time.setText(postBean.getTimeShow());
			
			// The picture's tag holds the post it was last bound to. When the same post object
			// comes back, sizing and loading are skipped, which avoids reloading the image and
			// keeps it from flickering.
			if(postBean!=null&&postBean!=holder.post_img.getTag()){

				holder.post_img.setTag(postBean);
				
	 			if(screenW==0||screenH==0){
					DisplayMetrics dm = activity.getResources().getDisplayMetrics();
					screenW = dm.widthPixels;
					screenH = dm.heightPixels;
	 			}
	
				// Pictures default to a square as wide as the screen minus offset1. Landscape
				// sources are scaled to their aspect ratio. For example, with a screen 1080 wide
				// and a source of 800 by 600: 600 × 1040 / 800 = 780.
				imgH=screenW-offset1;

				if(postBean.or_width>postBean.or_height){
					
					imgH =postBean.or_height * (screenW - offset1) / postBean.or_width;
					 
				} 
				
				holder.post_img.getLayoutParams().height=imgH;

				// The helper view is kept offset2 shorter than the picture, so it follows the same
				// height.
				holder.helper.getLayoutParams().height=imgH-offset2;
				
				if(postBean.bmiddle_pic!=null&&postBean.bmiddle_pic.equals("")==false){
					
					// The loader gets both the medium and the original URL. bigImageCallback
					// decides by URL whether the result is animated in or set directly.
					AsyncImageLoader.getSingleton().loadDrawableBig(postBean.bmiddle_pic,postBean.original_pic,holder.post_img, GlobalContextHelper.getSingleton().getScreenWidth(),GlobalContextHelper.getSingleton().getScreenHeight(),true,bigImageCallback);

				}
			}

			holder.post_container.setTag(postBean);
			holder.post_container.setOnClickListener(txtPostClick);
		
		
			holder.post_img.setOnClickListener(singleDoubleClick);

			holder.post_like_num_click_layout.setTag(postBean);
			holder.post_like_num_click_layout.setOnClickListener(likeIcoClick);
			holder.like_icon.setTag(postBean);
			holder.like_icon.setOnClickListener(likeIcoClick);
			holder.like_num_txt.setTag(postBean);
			holder.like_num_txt.setOnClickListener(likeIcoClick);
			
			// The privacy icon reflects the outer post, not the resolved original.
			holder.post_share_ico.setImageResource(privacyArray[postBean.privacy]);
			
			if(getPost().cityInfoShow!=null&&!getPost().cityInfoShow.equals("")){
				holder.lbs_icon.setVisibility(View.VISIBLE);
				holder.lbs_txt.setVisibility(View.VISIBLE);
				// The city text and its JSON come from the original post. showCityClick receives
				// that JSON through the tag.
				holder.lbs_txt.setText(getPost().cityInfoShow);
				
				holder.lbs_txt.setTag(getPost().cityInfo);
				holder.lbs_txt.setOnClickListener(showCityClick);
				
			}else{
				holder.lbs_icon.setVisibility(View.GONE);
				holder.lbs_txt.setVisibility(View.GONE);
			}
			
			////--------大图状态
			
			if(postBean.bmiddle_pic!=null&&!postBean.bmiddle_pic.equals("")){
				// Rows with a picture use the shadowed card with the like counter overlaid. Rows
				// with only text hide the picture and the overlay and show the white text
				// container instead.
				holder.post_img.setVisibility(View.VISIBLE);
				holder.helper.setVisibility(View.VISIBLE);
				holder.post_container.setBackgroundResource(R.drawable.post_shadow);
				holder.text_container.setVisibility(View.GONE);
				holder.post_like_num_bg.setVisibility(View.VISIBLE);
				holder.post_setting.setVisibility(View.VISIBLE);
				holder.post_setting_help.setVisibility(View.VISIBLE);
				holder.post_like_num.setVisibility(View.VISIBLE);
				holder.post_like_heart.setVisibility(View.VISIBLE);
				
			}else{
				holder.post_img.setVisibility(View.GONE);
				holder.helper.setVisibility(View.GONE);
				holder.post_container.setBackgroundResource(R.color.color_white);
				holder.text_container.setVisibility(View.VISIBLE);			
				holder.post_setting.setVisibility(View.INVISIBLE);
				holder.post_setting_help.setVisibility(View.INVISIBLE);
				holder.post_like_num_bg.setVisibility(View.INVISIBLE);
				holder.post_like_num.setVisibility(View.INVISIBLE);
				holder.post_like_heart.setVisibility(View.INVISIBLE);
				
			}
			
			// Reset on every bind because the next block may swap in like_one, and a recycled row
			// must not keep that background.
			holder.post_like_num_bg.setBackgroundResource(R.drawable.like_bg);

			
			//----like state
			
			if(getPost().favorited){
				// Three states: liked shows the filled heart, unliked with likes shows the outline
				// heart, and zero likes hides the heart behind the like_one background.
				holder.post_like_heart.setBackgroundResource(R.drawable.liked_num);
				holder.like_icon.setBackgroundResource(R.drawable.liked_num_text);
			}else{
				
				holder.like_icon.setBackgroundResource(R.drawable.like_num_text);

				if(getPost().favorate_num_int>0){
					holder.post_like_heart.setBackgroundResource(R.drawable.like_num);		
				}else{
					holder.post_like_num_bg.setBackgroundResource(R.drawable.like_one);
					holder.post_like_heart.setVisibility(View.INVISIBLE);				
				}
			}

			//--like num
			
			holder.like_num_txt.setText(getPost().favorate_num_int==0?"Like":Utils.numConvert(getPost().favorate_num));
			// The overlay counter stays empty at zero likes, while the text label shows "Like" in
			// that case.
			holder.post_like_num.setText(getPost().favorate_num_int>0?Utils.numConvert(getPost().favorate_num):"");
			
			// The play count is shown only for posts with audio that have been played. The plural
			// string is chosen when the count exceeds 1.
			if(getPost().voice_original!=null&&getPost().play_num!=0){
			holder.post_play_count.setVisibility(View.VISIBLE);
				
			String play_count_text;
			
			if(getPost().play_num>1){
			play_count_text =activity.getString(R.string.plays, getPost().play_num);
			}else{
			play_count_text =activity.getString(R.string.play, getPost().play_num);
			}
			
			holder.post_play_count.setText(play_count_text);
			
			}else{
				
			holder.post_play_count.setVisibility(View.INVISIBLE);

			}
			
			// Taps on text open the post detail only on text-only rows. On picture rows the
			// listener is cleared, so only links and the picture itself respond.
			if(getPost().text!=null&&getPost().text.toString().equals("")==false){
			holder.post_txt.setVisibility(View.VISIBLE);
			holder.post_txt.setText(getPost().text);
			holder.post_txt.setTag(postBean);
			////---链接clickable
			if(postBean.bmiddle_pic!=null&&!postBean.bmiddle_pic.equals("")){
				holder.post_txt.setOnClickListener(null);
			}else{
				holder.post_txt.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						PostBean pb = (PostBean) v.getTag();
						gotoPostDetail(pb);
					}
					
				});
			}
			}else{
				
				holder.post_txt.setVisibility(View.GONE);
				
			}

			// A post without a retweet shows one name. A retweet shows both names with a like or
			// "from" icon between them. The icon is chosen by the outer post's text being exactly
			// "like".
			if(postBean.retweeted_status==null&&postBean.userBean!=null){
				holder.post_name_like.setText(postBean.userBean.getName());
				holder.post_like_ico.setVisibility(View.INVISIBLE);
				holder.post_name_like2.setVisibility(View.INVISIBLE);
			}else{
				
				if(postBean.text!=null&&postBean.text.equals("like")){
					holder.post_like_ico.setImageResource(R.drawable.ico_liked);
				}else{
					holder.post_like_ico.setImageResource(R.drawable.ico_from);
				}
				
				holder.post_like_ico.setVisibility(View.VISIBLE);
				holder.post_name_like2.setVisibility(View.VISIBLE);
				if(postBean.userBean!=null){
					holder.post_name_like.setText(postBean.userBean.getName());
				}
				if(postBean.retweeted_status!=null&&postBean.retweeted_status.userBean!=null)
				holder.post_name_like2.setText("\""+postBean.retweeted_status.userBean.getName()+"\"");
			}
			
			// The owner id falls back to uid when the user object is missing. The privacy cover is
			// skipped for the logged-in user's own posts and otherwise decided by
			// Utils.setPrivacyView with the family-safe setting.
			if((postBean.userBean==null?postBean.uid:postBean.userBean.getId())!=
				LoginInfo.getSingleton().getId()){
				
					Utils.setPrivacyView(postBean, holder.post_item_cover, MyUserInfo.getSingleton().getFamily_safe());
					
			}else{
				holder.post_item_cover.setVisibility(View.GONE);
			}

		return convertView;
		
	}
	
	private View.OnClickListener avatarOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			gotoProfile((UserBean) v.getTag());
		}
		
	};

	
	/**
	 * A null user, such as the tag of a name view on a post without a retweet, opens nothing.
	 */
	private void gotoProfile(UserBean ub){
		if(ub!=null){
			Intent i = new Intent(activity,Profile.class);
        	i.putExtra("USER_ID", ub.getId());
        	activity.startActivity(i);
		}
	}
	  
    /**
     * Temporary posts are never opened. A retweet also passes the original's id as REPOST_ID.
     */
    private void gotoPostDetail(PostBean pb){
    	if(pb!=null&&pb.isTemp==false){
			Intent intent = new Intent(activity,PostDetail.class);
			Bundle mBundle = new Bundle();
			mBundle.putString("POST_ID", pb.id);
			
			if(pb.retweeted_status!=null){
				mBundle.putString("REPOST_ID", pb.retweeted_status.id);
			}
			
			intent.putExtras(mBundle);
			activity.startActivity(intent);
    	}
    }
    private View.OnClickListener txtPostClick = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			PostBean pb=(PostBean) v.getTag();
			gotoPostDetail(pb);
		}
    	
    };

    
    
    
    
    /**
     * Clears the like text and avatar before rebinding. The picture is cleared only when the row
     * is about to show a different post, which relies on postBean already holding the incoming
     * post.
     */
    private void resetViewHolder(ViewHolder listItemView){
    	
    	
    	listItemView.post_like_num.setText("");
    
    	listItemView.post_avatar.setImageBitmap(null);
    	
    	if(postBean!=listItemView.post_img.getTag()){
         
    		listItemView.post_img.setImageBitmap(null);
 
    	}
    }
   
    
	@Override
	public int getCount() {
		return postlist.size();
	}
	

	@Override
	public PostBean getItem(int position) {

		// Returns null rather than throwing for a position past the end.
		return position<postlist.size()?postlist.get(position):null;
	}
	

	
	@Override
	public long getItemId(int position) {

		// Uses the position as the id, so ids change whenever the list is reordered.
		return position;
	}

 	
 	/**
 	 * One shared detector serves every row's picture. A single tap opens the detail page. A double
 	 * tap only likes the post, never unlikes it, and plays a sound and a heart animation first.
 	 */
 	SingleDoubleClick singleDoubleClick = new SingleDoubleClick(
 			new ISingleDoubleClick(){

				@Override
				public boolean onSingleClick(View v) {
					PostBean pb=(PostBean) v.getTag();
					gotoPostDetail(pb);
					return false;
				}

				@Override
				public boolean onDoubleClick(View v) {
					PostBean pb=(PostBean) v.getTag();
					//like
					if(!(pb==null||pb.isTemp==true)){
						if(pb.retweeted_status!=null){
							pb=pb.retweeted_status;
						}
						
						if(!pb.favorited){
							Utils.playSoundRingMode(activity,R.raw.news_sound,0);
							LikeUtils.create(getApp()).startAnimHeart(v);
							pb.like(activity,uiHandler);
						}
					
				
					}
					
					return false;
				}});
 	  
    /////////////////////LikeClick
    
    View.OnClickListener likeIcoClick = new View.OnClickListener(){

		// Targets the original when the post is a retweet. isLikeNow drops taps while a like or
		// unlike request is already in flight. Otherwise the tap toggles the like state.
		@Override
		public void onClick(View v) {

			PostBean pb=(PostBean) v.getTag();
			
			if(pb.isTemp==true){
				return;
			}
			
			if(pb.retweeted_status!=null){
				pb=pb.retweeted_status;
			}
			
			
			if(pb.isLikeNow){
				return;
			}
			
			if(!pb.favorited){
			
				pb.like(activity,uiHandler);
				
			}else{
				
				pb.unLike(activity,uiHandler);
				
			}
			
		}
    	
    };
    
    
    View.OnClickListener settingClick = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// Temporary posts and views without a post get no report dialog.
			PostBean pb = (PostBean) v.getTag();

			if(pb==null||pb.isTemp){
				return;
			}
			
			showReport(pb);
		}
    	
    };
   
    
    View.OnClickListener showCityClick = new View.OnClickListener(){

		@Override
		public void onClick(View v) {

			
			// An empty or missing city JSON does nothing. Otherwise its text form is passed as
			// CITY_VAL.
			FastJSONObject city_info = (FastJSONObject) v.getTag();
			
            if(city_info==null||city_info.length()<1){
            	
            	return;
            	
            }
            
	    	Intent cityHotBtn = new Intent(activity,CityHot.class);
	    	
	        Bundle mBundle = new Bundle();  
	        mBundle.putString("CITY_VAL", city_info.toString());  
	        cityHotBtn.putExtras(mBundle);
	    	
	    	activity.startActivity(cityHotBtn);
			
		}
    	
    };
    
    private AsyncImageLoader.ImageCallback bigImageCallback = new AsyncImageLoader.ImageCallback(){

		@Override
		public void imageLoaded(Bitmap imageDrawable, ImageView imageView,String imageUrl) {
			
			// The view's tag is compared with the returned URL so that a recycled row never shows
			// a picture requested for an earlier post. A medium-size result is animated in, and an
			// original-size result replaces it directly.
			if(imageDrawable!=null){
				
				PostBean b = (PostBean) imageView.getTag();
				if(b!=null&&b.bmiddle_pic!=null&&b.bmiddle_pic.equals(imageUrl)){
					AnimUtils.getSingleton().checkShowLoadImageAnim(imageView,imageDrawable);
				}else if(b!=null&&b.original_pic!=null&&b.original_pic.equals(imageUrl)){
					
					
					imageView.setImageBitmap(imageDrawable);
					
				}
				
				
			}
			
		}
    	
    };


	private void showReport(PostBean postBean) {
		
		// A single dialog is created on first use and then reinitialized with each post before
		// being shown.
		if(report==null){
			
			report = new ReportDialog(activity,uiHandler,1);
			
		}
		
		report.init(postBean);
		
		report.showReport();
    	
    }
    
    
}
