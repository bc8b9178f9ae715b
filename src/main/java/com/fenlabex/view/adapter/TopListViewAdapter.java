/*
 * Feeds a ListView with two kinds of rows built from a list of RowData: date-header rows, whose
 * border string is parsed and shown as day, month-year and weekday, and image rows that show one
 * or two posts side by side. getView inflates ex_list_item once per recycled view and caches its
 * children in a ViewHolder. On reuse it first calls resetViewHolder, which undoes the hiding that
 * either filler did. Header rows (type 0 or 1) go through getBorderHolder. Other rows go through
 * doPreLoading, which tracks scroll direction in lastPos, and then getImageHolder. Tapping a post
 * image opens PostDetail for the PostBean stored in that image's tag.
 */
package com.fenlabex.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.baseinfo.PostBean;
import com.fenlabex.utils.RowData;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;
import com.fenlabex.view.modules.AsyncImageLoader;
import com.fenlabex.view.post.PostDetail;
import com.global.context.helper.GlobalContextHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.frakbot.imageviewex.ImageViewNext;

public class TopListViewAdapter extends BaseAdapter {
	
	/**
	 * Number of view types reported to the ListView; getItemViewType maps every row to 0 or 1.
	 */
	private static final int TYPE_SIZE = 2;
	//数据
	private ArrayList<RowData> dataList;
	protected int curIndex = 0;
	protected LayoutInflater listContainer;
	private Context context;
	/**
	 * Weekday labels from R.array.week_arr, indexed by Calendar.DAY_OF_WEEK minus one, so the
	 * first entry is used for Sunday and the seventh for Saturday.
	 */
	private String[] week_show;
	
	/**
	 * Replaces the row list. The constructor leaves dataList null, so this must run before the
	 * ListView calls getCount or getView.
	 */
	public void setDataList(ArrayList<RowData> dataList) {
    	this.dataList = dataList;
    }
	/*	Holder */
    public final class ViewHolder {
    	public LinearLayout hottop_item;
        public FrameLayout right_post;
        public FrameLayout left_post;
        public ImageViewNext hot_item_image_l;
        public TextView left_like;
        public ImageView left_like_img;
        public TextView left_play;
        public LinearLayout hot_item_layer_l_cover;
        public ImageViewNext hot_item_image_r;
        public TextView right_like;
        public ImageView right_like_img;
        public TextView right_play;
        public LinearLayout hot_item_layer_r_cover;
        
        public RelativeLayout linear_update;
        public ImageView date_line;
        public TextView date;
        public TextView year;
        public TextView week;
    }
	
	public TopListViewAdapter(Context context) {
        listContainer = LayoutInflater.from(context);
        this.context = context;
        week_show = context.getResources().getStringArray(R.array.week_arr);
    }
	
	public DigiApplication getApp()
	{
		return (DigiApplication)context.getApplicationContext();
	}
	
	@Override
	public int getCount() {
		int nReturn = dataList.size();
		return nReturn;
	}

	@Override
	public Object getItem(int position) {
		// A position at or past the end gives null instead of throwing.
		if(position < dataList.size()) {
			return dataList.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}
		
	
	@Override
	public int getItemViewType(int position) {
		// Row type 1 maps to view type 0; every other row type maps to view type 1.
		int type = dataList.get(position).type;

        return  type == 1 ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_SIZE;
	}

	@Override
	public boolean isEnabled(int position) {
		// Only type 1 rows are enabled as list items; image rows react through clickListener on
		// each picture instead.
		int type = dataList.get(position).type;

        return type == 1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = dataList.get(position).type;
		ViewHolder holder;
		
		if (convertView == null) {
			holder = new ViewHolder(); 
			convertView = listContainer.inflate(R.layout.ex_list_item, null);

			holder.hottop_item = (LinearLayout)convertView.findViewById(R.id.hottop_item);
			// Sets the row height to half the screen width, e.g. 540 px on a 1080 px wide screen.
			holder.hottop_item.getLayoutParams().height = GlobalContextHelper.getSingleton().getScreenWidth() / 2;
			
			//右边post
			holder.right_post = (FrameLayout)convertView.findViewById(R.id.right_post);
			
			//左边post
			holder.left_post = (FrameLayout)convertView.findViewById(R.id.left_post);
			holder.hot_item_image_l = (ImageViewNext)convertView.findViewById(R.id.hot_item_image_l);
			holder.left_like = (TextView)convertView.findViewById(R.id.left_like);
			holder.left_like_img = (ImageView)convertView.findViewById(R.id.left_like_img);
			holder.left_play = (TextView)convertView.findViewById(R.id.left_play);
			holder.hot_item_layer_l_cover = (LinearLayout)convertView.findViewById(R.id.hot_item_layer_l_cover);
			
			//右边post
			holder.hot_item_image_r = (ImageViewNext)convertView.findViewById(R.id.hot_item_image_r);
			holder.right_like = (TextView)convertView.findViewById(R.id.right_like);
			holder.right_like_img = (ImageView)convertView.findViewById(R.id.right_like_img);
			holder.right_play = (TextView)convertView.findViewById(R.id.right_play);
			holder.hot_item_layer_r_cover = (LinearLayout)convertView.findViewById(R.id.hot_item_layer_r_cover);
	
			holder.linear_update = (RelativeLayout)convertView.findViewById(R.id.linear_update);
			holder.date_line = (ImageView)convertView.findViewById(R.id.date_line);
			holder.date = (TextView)convertView.findViewById(R.id.date);
			holder.year = (TextView)convertView.findViewById(R.id.year);
			holder.week = (TextView)convertView.findViewById(R.id.week);
				
			convertView.setTag(holder);
			
		}else {
			holder = (ViewHolder)convertView.getTag();
			// A recycled view reused for position 0 has its type forced to 0, so that row is drawn
			// by getBorderHolder.
			if(position == 0) {
				type = 0;
			}
			// A recycled view can still carry hidden parts, red date text or pictures from its
			// previous row, so these are restored before the row is filled.
			resetViewHolder(holder, type);
		}
		
		if(type != 1 && type != 0) {
			
			doPreLoading(position);
			getImageHolder(position, convertView, holder);
			
		} else {
			
			getBorderHolder(position, convertView, holder);
		}
		

		return convertView;
	}
	
	/**
	 * Hides the date header, shows the first post on the left and, when the row holds two posts,
	 * the second on the right.
	 */
	private void getImageHolder(int position, View convertView, ViewHolder holder) {
		
		if( holder.date_line.getVisibility() == View.VISIBLE ) {
			holder.date_line.setVisibility(View.GONE);
		}
		holder.linear_update.setVisibility(View.GONE);
		
		// The row must hold at least one post, because get(0) is read unconditionally.
		ArrayList<PostBean> items = dataList.get(position).post;
		
		//左边post控件
		PostBean leftPost = items.get(0);
		holder.hot_item_image_l.setTag(leftPost);
		// Like icon and count appear only when Utils.toInt, given 0 as its fallback, yields a
		// positive number. The liked_num icon marks posts the user has favorited.
		if (Utils.toInt(leftPost.favorate_num, 0) > 0) {
			if(leftPost.favorited) {
				holder.left_like_img.setImageResource(R.drawable.liked_num);
			} else {
				holder.left_like_img.setImageResource(R.drawable.like_num);
			}
			holder.left_like_img.setVisibility(View.VISIBLE);
			holder.left_like.setText(Utils.numConvert(leftPost.favorate_num));
		} else {
			holder.left_like_img.setVisibility(View.GONE);
			holder.left_like.setText("");
		}
		holder.left_play.setText(Utils.getTime("" + leftPost.voice_time));
		String url1 = leftPost.bmiddle_pic;
		
		holder.hot_item_image_l.loadFromDiskOrUrl(url1, null);
		// The PostBean was stored as the tag just above; clickListener reads it back to get the
		// post id.
		holder.hot_item_image_l.setOnClickListener(clickListener);
		// Utils.setPrivacyView adjusts the cover layer from the post and the user's family_safe
		// setting.
		Utils.setPrivacyView(leftPost, holder.hot_item_layer_l_cover, MyUserInfo.getSingleton().getFamily_safe());
		
		// With one post the right cell is INVISIBLE rather than GONE, so the left cell keeps its
		// place. A size other than 1 or 2 leaves the right cell as it was.
		switch(items.size()) {
		case 1:
			
			holder.right_post.setVisibility(View.INVISIBLE);
			
			break;
		case 2:
			PostBean rightPost = items.get(1);
			holder.hot_item_image_r.setTag(rightPost);

			if (Utils.toInt(rightPost.favorate_num, 0) > 0) {
				if(rightPost.favorited) {
					holder.right_like_img.setImageResource(R.drawable.liked_num);
				} else {
					holder.right_like_img.setImageResource(R.drawable.like_num);
				}
				holder.right_like_img.setVisibility(View.VISIBLE);
				holder.right_like.setText(Utils.numConvert(rightPost.favorate_num));
			} else {
				holder.right_like_img.setVisibility(View.GONE);
				holder.right_like.setText("");
			}
			holder.right_play.setText(Utils.getTime("" + rightPost.voice_time));
			String url2 = rightPost.bmiddle_pic;
			
			holder.hot_item_image_r.loadFromDiskOrUrl(url2, null);
			holder.hot_item_image_r.setOnClickListener(clickListener);
			Utils.setPrivacyView(rightPost, holder.hot_item_layer_r_cover,  MyUserInfo.getSingleton().getFamily_safe());
			break;
		}
	}
	
	/**
	 * Hides the image part, parses the row's border text and writes the day, month-year and
	 * weekday labels.
	 */
	private void getBorderHolder(int position, View convertView, ViewHolder holder) {
		
		holder.hottop_item.setVisibility(View.GONE);
		
		holder.linear_update = (RelativeLayout)convertView.findViewById(R.id.linear_update);
		holder.date_line = (ImageView)convertView.findViewById(R.id.date_line);
		holder.date = (TextView)convertView.findViewById(R.id.date);
		holder.year = (TextView)convertView.findViewById(R.id.year);
		holder.week = (TextView)convertView.findViewById(R.id.week);
		
		String RFCDate = dataList.get(position).border;
		
        // Expects text such as weekday, day, month name, year, time and numeric zone. Locale.US
        // lets English names parse whatever the device language.
        SimpleDateFormat dateFormt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", java.util.Locale.US);
        Date date=null;
		try {
			
			date = dateFormt.parse(RFCDate);
			
		} catch (ParseException e) {

			e.printStackTrace();
		}

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);				
		
		
		// For the first row, both dates are formatted as "MMM dd, yyyy" in the default time zone.
		// When the strings match, the row shows the today label plus the full date; otherwise it
		// shows day-of-month and "MMM yyyy", like the other rows.
		if(position == 0) {
			
			if( holder.date_line.getVisibility() == View.VISIBLE ) {
				holder.date_line.setVisibility(View.GONE);
			}
			
			Date now = new Date();
			SimpleDateFormat pattern = new SimpleDateFormat("MMM dd, yyyy", java.util.Locale.US);
			String strnow = pattern.format(now);
			String strdate = pattern.format(date);

			if(strnow.equals(strdate)) {
				
				holder.date.setText(R.string.today);
				holder.year.setText(pattern.format(date));
						
			}else {
				
				SimpleDateFormat pattern1 = new SimpleDateFormat("MMM yyyy", java.util.Locale.US);
				
				holder.date.setText("" + cal.get(Calendar.DAY_OF_MONTH));
				holder.year.setText(pattern1.format(date));
			}
			
			
		}else {
	
			SimpleDateFormat pattern = new SimpleDateFormat("MMM yyyy", java.util.Locale.US);
			
			holder.date.setText("" + cal.get(Calendar.DAY_OF_MONTH));
			holder.year.setText(pattern.format(date));
		}
		
	    // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives an index from 0
	    // to 6 into week_show.
	    int day_of_week = cal.get(Calendar.DAY_OF_WEEK);

		holder.week.setText("" + week_show[(day_of_week - 1)]);
		
		// Sunday and Saturday headers get red day text; resetViewHolder turns it back to black
		// when the view is reused.
		if(day_of_week == 1||day_of_week == 7) {
			holder.date.setTextColor(Color.RED);
		}
	    
	}
	
	/**
	 * Makes the date line, header, image area and right cell visible again. It clears both
	 * pictures so the old row's images are not shown while new ones load.
	 */
	private void resetViewHolder(ViewHolder holder, int type) {
		
		if( holder.date_line.getVisibility() != View.VISIBLE  ) {
			holder.date_line.setVisibility(View.VISIBLE);
		}
		
		if(holder.linear_update.getVisibility() != View.VISIBLE) {
			holder.linear_update.setVisibility(View.VISIBLE);
		}
		if(holder.hottop_item.getVisibility() != View.VISIBLE) {
			holder.hottop_item.setVisibility(View.VISIBLE);
		}
		
		//for right item
		if(holder.right_post.getVisibility() != View.VISIBLE) {
			holder.right_post.setVisibility(View.VISIBLE);
		}
		holder.hot_item_image_r.setImageBitmap(null);
		holder.hot_item_image_l.setImageBitmap(null);
		
		holder.date.setTextColor(Color.BLACK);
		
	}
	
	/**
	 * Position given to the previous doPreLoading call; comparing against it tells the scroll
	 * direction.
	 */
	private int lastPos = 0;
	private PostBean postBean;
	/**
	 * Walks at most loadNum (10) rows from pos, moving down the list when pos fell below lastPos
	 * and up otherwise, stopping at either end. For example, pos 5 after lastPos 8 visits 5, 4, 3,
	 * 2, 1, 0. Non-empty bmiddle_pic URLs are handed to ImageViewNext's file cache: the first post
	 * when type exceeds 1, and the second when type is 2.
	 */
	private void doPreLoading(int pos) {
		
				// 如果滚动方向是向上的,向上预加载,否则向下预加载,最多 10 行
				boolean isBacking = false;
				if (pos < lastPos)
					isBacking = true;
				lastPos = pos;
				int loadCount = 0;
				
				int type = 0;
								
				int loadNum = 10;
				if (isBacking) {
					for (loadCount = 0; (pos >= 0 && loadCount < loadNum && dataList.size() > pos); loadCount++, pos--) {
						if (type > 1) {
							postBean = dataList.get(pos).post.get(0);
							if (postBean.bmiddle_pic == null || postBean.bmiddle_pic.length() == 0)
								;
							else {
								ImageViewNext.getDefaultDrawableCacheManager().getFileCacheManager().preloadUrl(postBean.bmiddle_pic);
							}
						}
						if (type == 2) {
							postBean = dataList.get(pos).post.get(1);
							if (postBean.bmiddle_pic == null || postBean.bmiddle_pic.length() == 0)
								;
							else {
								ImageViewNext.getDefaultDrawableCacheManager().getFileCacheManager().preloadUrl(postBean.bmiddle_pic);
							}
						}
					}

				} else {
					for (loadCount = 0; (pos < dataList.size() && loadCount < loadNum && dataList.size() > pos); loadCount++, pos++) {
						if (type > 1) {
							postBean = dataList.get(pos).post.get(0);
							if (postBean.bmiddle_pic == null || postBean.bmiddle_pic.length() == 0)
								;
							else {
								ImageViewNext.getDefaultDrawableCacheManager().getFileCacheManager().preloadUrl(postBean.bmiddle_pic);
							}
						}
						if (type == 2) {
							postBean = dataList.get(pos).post.get(1);
							if (postBean.bmiddle_pic == null || postBean.bmiddle_pic.length() == 0)
								;
							else {
								ImageViewNext.getDefaultDrawableCacheManager().getFileCacheManager().preloadUrl(postBean.bmiddle_pic);
							}
						}
					}
				}
		
	}
	
	/**
	 * Shared by every post image. It reads the PostBean tag set in getImageHolder and starts
	 * PostDetail with the post id under "POST_ID".
	 */
	View.OnClickListener clickListener = new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			//打开新的视图 显示详细post信息
			Intent intentEdit = new Intent(context, PostDetail.class);
			Bundle mBundle = new Bundle();
			mBundle.putString("POST_ID", ((PostBean)v.getTag()).id); 

			intentEdit.putExtras(mBundle);
			context.startActivity(intentEdit);

		}	
	};
	
	/**
	 * Sets the bitmap only when it is non-null and its URL still equals the bmiddle_pic of the
	 * PostBean tagged on the view. A view recycled for another post meanwhile therefore keeps its
	 * new picture.
	 */
	AsyncImageLoader.ImageCallback imageCallBack = new AsyncImageLoader.ImageCallback() {

		@Override
		public void imageLoaded(Bitmap imageDrawable, ImageView imageView,	String imageUrl) {
			PostBean pb = (PostBean)imageView.getTag();
			
			if(imageDrawable != null && imageUrl.equals(pb.bmiddle_pic)) {
				
				boolean openAnim = false;
				
				if(!openAnim) {
					imageView.setImageBitmap(imageDrawable);
				}
			}
		}
	};

}
