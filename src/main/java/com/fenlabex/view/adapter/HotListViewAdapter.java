/*
 * Shows a list of posts as a two-column grid in which row p holds the posts at indexes 2p and
 * 2p+1, so getCount returns (size + 1) / 2. getView inflates or recycles a row, resets its images
 * and privacy covers, preloads pictures, then binds each tile's picture, like count, voice time
 * and privacy cover. Tapping a tile opens PostDetail for the post stored in the image's tag. The
 * user id read at construction decides whose posts skip the privacy check.
 */
package com.fenlabex.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.baseinfo.PostBean;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;
import com.fenlabex.view.modules.ShowTopButton;
import com.fenlabex.view.post.PostDetail;
import com.global.context.helper.GlobalContextHelper;

import java.util.ArrayList;

import net.frakbot.imageviewex.ImageViewNext;

public class HotListViewAdapter extends BaseAdapter {

	/**
	 * Row position of the current getView call; both post indexes are derived from it.
	 */
	protected int curIndex = 0;
	protected LayoutInflater listContainer;// 视图容器

	private Context context;
	private PostBean postBean;
	private ArrayList<PostBean> dataList;

	private int lastPos = 0;

	/**
	 * Leaves dataList null, so setDataList must be called before the list asks for the count or
	 * views.
	 */
	public HotListViewAdapter(Context context) {

		listContainer = LayoutInflater.from(context);
		this.context = context;
		// Read once here; a later login change is not seen by this adapter.
		localUid = LoginInfo.getSingleton().getId();
	}

	public HotListViewAdapter(Context context, ArrayList<PostBean> datalist) {

		listContainer = LayoutInflater.from(context);
		this.context = context;
		this.dataList = datalist;
		localUid = LoginInfo.getSingleton().getId();
	}

	public DigiApplication getApp() {
		return (DigiApplication) context.getApplicationContext();
	}

	/**
	 * Only swaps the reference; this method does not call notifyDataSetChanged.
	 */
	public void setDataList(ArrayList<PostBean> dataList) {
		this.dataList = dataList;

	}

	public final class ViewHolder {
		public ImageViewNext hot_item_image_l;
		public ImageViewNext hot_item_image_r;
		public TextView left_play;
		public TextView right_play;
		public TextView left_like;
		public TextView right_like;
		public ImageView left_like_img;
		public ImageView right_like_img;
		public LinearLayout hottop_item;
		public ShowTopButton show_top_btn;
		public FrameLayout right_post; // 右图可能不存在，此时隐藏
		public LinearLayout hot_item_layer_l_cover;
		public LinearLayout hot_item_layer_r_cover;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		curIndex = position;

		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = listContainer.inflate(R.layout.hottop_list_item, null);
			holder.hottop_item = (LinearLayout) convertView.findViewById(R.id.hottop_item);

			int halfWidth = GlobalContextHelper.getSingleton().getScreenWidth() / 2;
			// Row height equals half the screen width, e.g. a width of 1080 gives 540-pixel rows.
			holder.hottop_item.getLayoutParams().height = halfWidth;

			holder.right_post = (FrameLayout) convertView.findViewById(R.id.right_post);

			holder.hot_item_image_l = (ImageViewNext) convertView.findViewById(R.id.hot_item_image_l);
			holder.hot_item_image_r = (ImageViewNext) convertView.findViewById(R.id.hot_item_image_r);

			holder.hot_item_layer_l_cover = (LinearLayout) convertView.findViewById(R.id.hot_item_layer_l_cover);
			holder.hot_item_layer_r_cover = (LinearLayout) convertView.findViewById(R.id.hot_item_layer_r_cover);

			holder.left_like = (TextView) convertView.findViewById(R.id.left_like);
			holder.left_like_img = (ImageView) convertView.findViewById(R.id.left_like_img);
			holder.left_play = (TextView) convertView.findViewById(R.id.left_play);

			holder.right_like = (TextView) convertView.findViewById(R.id.right_like);
			holder.right_like_img = (ImageView) convertView.findViewById(R.id.right_like_img);
			holder.right_play = (TextView) convertView.findViewById(R.id.right_play);

			convertView.setTag(holder);
		} else {
			// Recycled rows come back with their old images, right-tile visibility and covers, so
			// reset clears them before binding.
			holder = (ViewHolder) convertView.getTag();
			// 重置holder
			resetViewHolder(holder);
		}

		// 预加载部分图片
		doPreLoading(position);

		
		// The left tile always has a post: on a 5-post list, row 2 shows index 4 on the left,
		// while index 5 is past the end.
		PostBean post = dataList.get(curIndex * 2);

		// The post keeps a reference to the cover layout of the tile showing it, so code holding
		// the post can reach that view.
		post.tagObj = holder.hot_item_layer_l_cover;
		holder.hot_item_image_l.setTag(post);

		// A count that toInt turns into 0 or less hides the heart and clears the text; otherwise
		// the heart shows whether the user liked the post, and the count is formatted by
		// numConvert.
		if (Utils.toInt(post.favorate_num, 0) > 0) {
			if (post.favorited)
				holder.left_like_img.setImageResource(R.drawable.liked_num);
			else
				holder.left_like_img.setImageResource(R.drawable.like_num);
			holder.left_like_img.setVisibility(View.VISIBLE);
			holder.left_like.setText(Utils.numConvert(post.favorate_num));
		} else {
			holder.left_like_img.setVisibility(View.GONE);
			holder.left_like.setText("");
		}

		holder.left_play.setText(Utils.getTime(post.voice_time + ""));

		String imageUrl = post.bmiddle_pic;

		holder.hot_item_image_l.loadFromDiskOrUrl(imageUrl, null);

		holder.hot_item_image_l.setOnClickListener(clickListener);
		
		//验证用户是否为本人
		int uid = post.userBean == null ? post.uid : post.userBean.getId();
		// The privacy cover is applied only to other users' posts; the owner comes from userBean
		// when present, else from uid.
		if (uid != localUid)
		{
			// 处理私密贴使用权限
			Utils.setPrivacyView(post, holder.hot_item_layer_l_cover, MyUserInfo.getSingleton().getFamily_safe());
		}
		
		// With an odd count, the last row's right index is past the end (5 posts, row 2: 5 >= 5),
		// so that tile is made INVISIBLE, which keeps its space in the row.
		if (curIndex * 2 + 1 >= dataList.size()) {
			holder.right_post.setVisibility(View.INVISIBLE);
		} else {
			holder.right_post.setVisibility(View.VISIBLE);
			PostBean post_right = dataList.get(curIndex * 2 + 1);

			post_right.tagObj = holder.hot_item_layer_r_cover;

			holder.hot_item_image_r.setTag(post_right);

			if (Utils.toInt(post_right.favorate_num, 0) > 0) {
				if (post_right.favorited)
					holder.right_like_img.setImageResource(R.drawable.liked_num);
				else
					holder.right_like_img.setImageResource(R.drawable.like_num);
				holder.right_like_img.setVisibility(View.VISIBLE);
				holder.right_like.setText(Utils.numConvert(post_right.favorate_num));
			} else {
				holder.right_like_img.setVisibility(View.GONE);
				holder.right_like.setText("");
			}

			holder.right_play.setText(Utils.getTime(post_right.voice_time + ""));

			String imageUrl_right = post_right.bmiddle_pic;
			holder.hot_item_image_r.loadFromDiskOrUrl(imageUrl_right, null);

			holder.hot_item_image_r.setOnClickListener(clickListener);
			//验证用户是否为本人
			uid = post_right.userBean == null ? post_right.uid : post_right.userBean.getId();
			if (uid != localUid)
			{
				// 处理私密贴使用权限
				Utils.setPrivacyView(post_right, holder.hot_item_layer_r_cover, MyUserInfo.getSingleton().getFamily_safe());
			}
		}

		return convertView;
	}

	/**
	 * Reads the PostBean that getView stored as the clicked image's tag and passes its id as
	 * POST_ID.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Intent intentEdit = new Intent(context, PostDetail.class);
			Bundle mBundle = new Bundle();
			mBundle.putString("POST_ID", ((PostBean) v.getTag()).id);
			intentEdit.putExtras(mBundle);
			context.startActivity(intentEdit);

		}
	};

	@Override
	public int getCount() {
		return (dataList.size() + 1) / 2;
	}

	@Override
	public Object getItem(int position) {

		// Each row holds two posts, so no single item is returned.
		return null;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	/**
	 * Undoes per-post state: clears both pictures, shows the right tile again after an odd-count
	 * last row, and hides both covers.
	 */
	private void resetViewHolder(ViewHolder holder) {
		holder.hot_item_image_r.setImageBitmap(null);
		holder.hot_item_image_l.setImageBitmap(null);
		holder.right_post.setVisibility(View.VISIBLE);

		holder.hot_item_layer_l_cover.setVisibility(View.GONE);
		holder.hot_item_layer_r_cover.setVisibility(View.GONE);
	}

	/**
	 * Preloads up to 20 bmiddle_pic URLs into the file cache, walking down from pos when it is
	 * smaller than on the last call and up from pos otherwise; posts without a picture do not
	 * count. The position is used directly as an index into dataList, and the scan overwrites the
	 * postBean field.
	 */
	private void doPreLoading(int pos) {
		boolean isBacking = false;
		if (pos < lastPos) {
			isBacking = true;
		}
		lastPos = pos;
		int i = 0;
		if (isBacking) {
			for (; pos >= 0 && i < 20 && dataList.size() > pos; pos--) {
				postBean = dataList.get(pos);
				if (postBean.bmiddle_pic != null && postBean.bmiddle_pic.length() != 0) {
					i++;
					ImageViewNext.getDefaultDrawableCacheManager().getFileCacheManager().preloadUrl(postBean.bmiddle_pic);
				}
			}
		} else {
			for (; pos < dataList.size() && i < 20 && dataList.size() > pos; pos++) {
				postBean = dataList.get(pos);
				if (postBean.bmiddle_pic != null && postBean.bmiddle_pic.length() != 0) {
					i++;
					ImageViewNext.getDefaultDrawableCacheManager().getFileCacheManager().preloadUrl(postBean.bmiddle_pic);
				}
			}
		}
	}

	private int localUid = 0;
}
