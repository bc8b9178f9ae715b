/*
 * Lays out one user's posts as a two-column grid on a profile page, with each row holding two
 * posts side by side. getView reuses row views through ViewHolder. It fills the left post and, if
 * one exists, the right post with picture, like count and voice duration. Tapping a picture or
 * cover opens PostDetail with that post's id. For the logged-in user's own profile the privacy
 * covers are hidden. Otherwise Utils.setPrivacyView sets each cover from the post and the
 * family-safe setting.
 */
package com.fenlabex.view.profile;

import android.content.Intent;
import android.graphics.Bitmap;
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
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;
import com.fenlabex.view.modules.AsyncImageLoader;
import com.fenlabex.view.modules.event.OnHrefSpanClickListener;
import com.fenlabex.view.post.PostDetail;
import com.global.context.helper.GlobalContextHelper;

import net.frakbot.imageviewex.ImageViewNext;

/**
 * 个人中心 帖子列表
 * 
 */
public class ProfilePostListAdapter<T extends DigiBaseActivity> extends BaseAdapter implements
        OnHrefSpanClickListener
{

    /** 当前item 序号 */
    protected int                curIndex = 0;
    /** 列表生成工具 */
    protected LayoutInflater     listContainer;

    /** 当前页面 */
    private T       context;
    /** 当前用户 */
    private UserBean userBean;

    /** 是否当前用户自己的帖子 */
    private boolean              selfPost = false;

    /**
     * 构造函数
     * 
     * @param context 当前页面
     * @param bean 当前用户信息
     */
    public ProfilePostListAdapter(T context, UserBean bean)
    {
        // The bean must be non-null, since its id is read here and its postList backs every count
        // and row.
        this.listContainer = LayoutInflater.from(context);
        this.context = context;
        this.userBean = bean;
        // selfPost decides whether privacy covers are shown: it is true only when the logged-in id
        // equals this profile's id.
        if (LoginInfo.getSingleton().getId() == userBean.getId())
            this.selfPost = true;
    }

    public DigiApplication getApp()
    {
        // The cast holds only if the application object is a DigiApplication.
        return (DigiApplication) context.getApplicationContext();
    }


    private void resetViewHolder(ViewHolder listItemView)
    {
        // Clears both pictures on reuse, so a recycled row does not show the previous posts'
        // images while the new ones load.
        listItemView.hot_item_image_l.setImageBitmap(null);
        listItemView.hot_item_image_r.setImageBitmap(null);
    }

    @Override
    public int getCount()
    {
        // Rows are posts divided by two, rounded up: 5 posts give (5+1)/2 = 3 rows, 4 give 2, and
        // 0 gives 0.
        return (userBean.postList.size() + 1) / 2;
    }

    @Override
    public Object getItem(int position)
    {
        // Rows are not backed by single items; getView reads postList directly by row index.
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /** 点击帖子，跳转到帖子详情 */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // The clicked view's tag is the PostBean set in getView, and its id is passed as the
            // POST_ID extra; the detail page is started for a result on the host activity.
            Intent intentEdit = new Intent(context, PostDetail.class);
            Bundle mBundle = new Bundle();
            mBundle.putString("POST_ID", ((PostBean) v.getTag()).id);
            intentEdit.putExtras(mBundle);
            context.startActivityForResult(intentEdit, 603);
        }
    };
    
    AsyncImageLoader.ImageCallback imageCallBack = new AsyncImageLoader.ImageCallback() {
        @Override
        public void imageLoaded(Bitmap imageDrawable, ImageView imageView, String imageUrl)
        {
            // The bitmap is applied only if the URL still matches the post now tagged on the view,
            // so a late load for a recycled view is dropped.
            PostBean pb = (PostBean) imageView.getTag();

            if (imageDrawable != null && imageUrl.equals(pb.bmiddle_pic))
            {
                imageView.setImageBitmap(imageDrawable);
            }
        }
    };


    /**
     * 存放控件
     * 
     * 
     */
    public final class ViewHolder
    {
        /** 帖子列表Item条目 */
        public LinearLayout hottop_item;

        /** 左边贴子 */
        public ImageViewNext        hot_item_image_l;

        /** 左边贴子的遮盖板 */
        public LinearLayout        hot_item_layer_l_cover;

        /** 左边贴子 喜欢 数 */
        public TextView             left_like;
        /** 左边贴子 喜欢 图片 */
        public ImageView              left_like_img;
        /** 左边贴子 播放时间 */
        public TextView             left_play;

        /** 右边帖子 */
        public ImageViewNext        hot_item_image_r;

        /**
         * Wraps the whole right cell so it can be hidden when a row has only one post.
         */
        public FrameLayout  right_post;

        /** 右边贴子的遮盖板 */
        public LinearLayout        hot_item_layer_r_cover;

        /** 右边贴子 喜欢 数 */
        public TextView             right_like;
        /** 右边贴子 喜欢 图片 */
        public ImageView              right_like_img;
        /** 右边贴子 播放时间 */
        public TextView             right_play;
    }

    @Override
    public void onHrefSpanClick(int hrefEvent, String url, String szExtras)
    {
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Row n shows post 2n on the left and 2n+1 on the right; for example, row 2 shows posts 4
		// and 5.
		curIndex = position;
		ViewHolder holder;
		// A new row inflates the layout and caches its views in the tag; a recycled row reuses
		// them and is reset first.
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = listContainer.inflate(R.layout.hottop_list_item, null);
			holder.hottop_item = (LinearLayout) convertView.findViewById(R.id.hottop_item);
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
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
			resetViewHolder(holder);
		}

		// 每行高度为屏幕宽度的一半
		holder.hottop_item.getLayoutParams().height = GlobalContextHelper.getSingleton().getScreenWidth() / 2;

		// 左边帖子
		PostBean leftPost = userBean.postList.get(curIndex * 2);
		// The cover view is stored on the post itself, and both the picture and the cover are
		// tagged with the post so the click listener can read it.
		leftPost.tagObj = holder.hot_item_layer_l_cover;
		holder.hot_item_image_l.setTag(leftPost);
		holder.hot_item_layer_l_cover.setTag(leftPost);
		// The count is shown only when favorate_num parses to a positive int; text that is not a
		// number falls back to 0 and hides it. The filled or plain icon depends on whether the
		// user has liked the post.
		if (Utils.toInt(leftPost.favorate_num, 0) > 0)
		{
			if (leftPost.favorited)
				holder.left_like_img.setImageResource(R.drawable.liked_num);
			else
				holder.left_like_img.setImageResource(R.drawable.like_num);
			holder.left_like_img.setVisibility(View.VISIBLE);
			holder.left_like.setText(Utils.numConvert(leftPost.favorate_num));
		}
		else
		{
			holder.left_like_img.setVisibility(View.GONE);
			holder.left_like.setText("");
		}
		// voice_time is turned into a string before being formatted by Utils.getTime.
		holder.left_play.setText(Utils.getTime("" + leftPost.voice_time));
		String url1 = leftPost.bmiddle_pic;
		holder.hot_item_image_l.loadFromDiskOrUrl(url1, null);
		holder.hot_item_image_l.setOnClickListener(clickListener);
		holder.hot_item_layer_l_cover.setOnClickListener(clickListener);
		// Covers are always hidden on one's own profile; otherwise setPrivacyView decides them.
		if (!selfPost)
			Utils.setPrivacyView(leftPost, holder.hot_item_layer_l_cover, MyUserInfo.getSingleton().getFamily_safe());
		else
			holder.hot_item_layer_l_cover.setVisibility(View.GONE);

		// 只有一个帖子时隐藏右边
		if (curIndex * 2 + 1 >= userBean.postList.size())
		{
			// For example, with 3 posts row 1 gives 1*2+1 = 3 >= 3, so there is no right post.
			// INVISIBLE rather than GONE keeps the cell's space, so the left post stays
			// half-width.
			holder.right_post.setVisibility(View.INVISIBLE);
		}
		else
		{
			// Made visible explicitly because a recycled row may have had its right cell hidden.
			holder.right_post.setVisibility(View.VISIBLE);
			PostBean rightPost = userBean.postList.get(curIndex * 2 + 1);
			rightPost.tagObj = holder.hot_item_layer_r_cover;
			holder.hot_item_image_r.setTag(rightPost);
			if (Utils.toInt(rightPost.favorate_num, 0) > 0)
			{
				if (rightPost.favorited)
					holder.right_like_img.setImageResource(R.drawable.liked_num);
				else
					holder.right_like_img.setImageResource(R.drawable.like_num);
				holder.right_like_img.setVisibility(View.VISIBLE);
				holder.right_like.setText(Utils.numConvert(rightPost.favorate_num));
			}
			else
			{
				holder.right_like_img.setVisibility(View.GONE);
				holder.right_like.setText("");
			}
			holder.right_play.setText(Utils.getTime("" + rightPost.voice_time));
			String url2 = rightPost.bmiddle_pic;
			holder.hot_item_image_r.loadFromDiskOrUrl(url2, null);
			holder.hot_item_image_r.setOnClickListener(clickListener);
			holder.hot_item_layer_r_cover.setOnClickListener(clickListener);
			// The right cover gets its tag here, after its listener, with the same effect as on
			// the left side.
			holder.hot_item_layer_r_cover.setTag(rightPost);
			if (!selfPost)
				Utils.setPrivacyView(rightPost, holder.hot_item_layer_r_cover, MyUserInfo.getSingleton().getFamily_safe());
			else
				holder.hot_item_layer_r_cover.setVisibility(View.GONE);
		}
		return convertView;
	}
}
