/*
 * Pages a ViewPager over a list of MediaItems, creating a new ComplexImageView for each position
 * in instantiateItem and loading the item there. Each page is tagged with its item, so after
 * notifyDataSetChanged getItemPosition finds pages by item and drops those whose item left the
 * list. setPrimaryItem publishes the current page to a GalleryViewPager. setDataAndInitPosition
 * must be called before the pager asks for getCount, since mDataList starts null.
 */
package com.fenlabex.multiplemedia.view;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.fenlabex.multiplemedia.mediaitem.MediaItem;
import com.fenlabex.view.R;

import java.util.ArrayList;

// 图库ViewPager的适配器类
public class ImagePagerAdapter extends PagerAdapter
{

	protected static final String TAG = "ImagePagerAdapter";

	//初始化位置信息
	private int initPosition;
	// 图片信息列表
	private ArrayList<MediaItem> mDataList;

	// 构造函数
	public ImagePagerAdapter()
	{
	}

	// 将返回的数据列表的数量
	@Override
	public int getCount()
	{
		return mDataList.size();
	}

	@Override
	public int getItemPosition(Object object)
	{
		// indexOf matches the page's tagged MediaItem with equals; -1 becomes POSITION_NONE so the
		// pager destroys that page.
		int index = mDataList.indexOf(((View) object).getTag());
		if (index == -1)
		{
			index = POSITION_NONE;
		}
		return index;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		ComplexImageView complexImageView = new ComplexImageView(container.getContext());
		container.addView(complexImageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// 初始选中的页面只自动播放一次
		if (initPosition == position)
		{
			// Set to -1 so only the first page built at the initial position auto-plays;
			// rebuilding it later does not.
			initPosition = -1;

			//设置自动播放操作
			complexImageView.trggerAutoPlay();
		}

		MediaItem item = mDataList.get(position);

		//先显示视图，然后启动加载
		complexImageView.setVisibility(View.VISIBLE);

		complexImageView.loadImage(item);
		// 将整个Item的Tag设置为MediaItem,供getItemPosition使用
		complexImageView.setTag(item);
		return complexImageView;
	}

	//回调，成员变量mCurrentView获取当前正在显示的view是instantiateItem返回的ComplexImageView中的PZSImageView，同时保存当前的ComplexImageView
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object)
	{
		super.setPrimaryItem(container, position, object);

		if (null == container || null == object)
		{
			return;
		}

		if ((null == container))
		{
			return;
		}

		// 当组件是GalleryViewPager，把当前要显示在界面的页面存储在Pager里面
		if (container instanceof GalleryViewPager)
		{
			GalleryViewPager pager = (GalleryViewPager) container;
			// 获取要显示的PZSImageView视图控件
			pager.mCurrentView = (PZSImageView) ((View) object).findViewById(R.id.page_image);

			// 保存当前一页所对应的ComplexImageView实例
			if (object instanceof ComplexImageView)
			{
				((GalleryViewPager) container).mCurrentComplexView = (ComplexImageView) object;
			}
		}
	}

	public void setDataAndInitPosition(ArrayList<MediaItem> dataList, int position)
	{
		mDataList = dataList;
		//记录初始化位置信息
		initPosition = position;
		notifyDataSetChanged();
	}
}
