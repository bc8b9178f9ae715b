/*
 * Builds the tab strip for an emoticon panel, one row per EmoTabBarBean, and marks the tab whose
 * group id equals the current selection. getView reuses rows through a ViewHolder, clears leftover
 * image and badge state, then picks how to draw the icon from the bean's EmocType. Callers set the
 * selection and the "new recent" and "new collect" flags through the setters, then refresh the
 * adapter. Drawing a selected tab clears its new flag, so the flags live only until that tab is
 * shown as selected.
 */
package com.fenlabex.view.emoticonview;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlabex.baseinfo.EmoTabBarBean;
import com.fenlabex.constant.Constant;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.R;

import java.util.ArrayList;

import net.frakbot.imageviewex.ImageViewNext;

public class TabViewAdapter extends BaseAdapter {
	private Context mContext;

	private LayoutInflater layoutInflater;
	private ArrayList<EmoTabBarBean> tabList = null;
	/**
	 * Group id of the highlighted tab; getView compares each row's group id with it to choose the
	 * icon, the color filter and the background.
	 */
	private String select_tab = "emoji";
	/**
	 * When set, the "recent" tab shows its tip badge; getView clears the flag the first time it
	 * draws that tab while it is selected.
	 */
	private boolean isNewRecent = false;
	private boolean isNewCollect = false;
	
	
	public TabViewAdapter(Context pContext, ArrayList<EmoTabBarBean> pList) {
		mContext = pContext;
		layoutInflater = LayoutInflater.from(pContext);
		tabList = pList;
	}

		
	@Override
	public int getCount() {
		return tabList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the tab's group id string rather than the bean, and the position itself serves
		// as the item id.
		return tabList.get(position).getGroupId();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.tab_item_view, null);

			holder = new ViewHolder();

			holder.tabimg =(ImageViewNext) convertView.findViewById(R.id.imageview);
			holder.sticker_tip = (ImageView) convertView.findViewById(R.id.sticker_tip);
			holder.tab_name = (TextView) convertView.findViewById(R.id.tab_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			// A recycled row still shows the previous tab's image and badge, so both are cleared
			// before the row is bound again.
			resetViewHolder(holder);
		}
		
		EmoTabBarBean tempTabBarBean = tabList.get(position);
		// The bean's type string must match an EmocType constant name exactly, or valueOf throws
		// IllegalArgumentException.
		Constant.EmocType temptype = Constant.EmocType.valueOf(tempTabBarBean.getType());
		String tabname = tempTabBarBean.getGroupId();
		String imagename = "";
		
		// Recent, Emoji and StickerCollect fall through to StickerDefault, so the badge checks run
		// in that order and all four cases end by loading a bundled drawable.
		switch (temptype) {
		case Recent:
			if (tabname.equals("recent") && isNewRecent) {
				if (tabname.equals(select_tab)) {
					isNewRecent = false;
				} else {
					holder.sticker_tip.setVisibility(View.VISIBLE);
				}
			}
			// fall through
		case Emoji:
		case StickerCollect:
			if (tabname.equals("collect") && isNewCollect) {
				if (tabname.equals(select_tab)) {
					isNewCollect = false;
				} else {
					holder.sticker_tip.setVisibility(View.VISIBLE);
				}
			}
			// fall through
		case StickerDefault:
			// The drawable is found by its name; a highlight name such as tab_emoji becomes
			// tab_emoji_selected when this tab is selected.
			imagename = tempTabBarBean.getFavCoverHighlightUrl();			
			if (tabname.equals(select_tab)) {
				imagename += "_selected";				
			}
			int resID = mContext.getResources().getIdentifier(imagename, "drawable", mContext.getPackageName());
			holder.tabimg.setImageResource(resID);
			break;
		case StickerCustom:
			// Custom stickers load their cover from disk or a URL with GIF playback off, and they
			// show selection with a color matrix instead of a second image.
			String gif_url = tempTabBarBean.getFavCoverUrl();
			if (Utils.isNoEmpty(gif_url)) {
				holder.tabimg.enablePlayGif(false);
				holder.tabimg.loadFromDiskOrUrl(0, gif_url, null);
				if(tabname.equals(select_tab)){
					holder.tabimg.setColorFilter(new ColorMatrixColorFilter(Constant.BT_SELECTED));
				} else {
					holder.tabimg.setColorFilter(new ColorMatrixColorFilter(Constant.BT_NOT_SELECTED));
				}
			}
			break;
		default:
			break;
		}	
		if(tabname.equals(select_tab)){
			convertView.setBackgroundResource(R.drawable.tab_pressed);		
		}else{
			convertView.setBackgroundResource(R.drawable.tab_normal_sticker);
		}
		return convertView;
	}

	
	private void resetViewHolder(ViewHolder holder){
		if (holder.tabimg != null) {
			holder.tabimg.setImageBitmap(null);
		}
		if (holder.sticker_tip!=null && holder.sticker_tip.getVisibility() == View.VISIBLE) {				
			holder.sticker_tip.setVisibility(View.GONE);			
		}		
	}
	
	protected class ViewHolder {
		ImageViewNext tabimg;
		TextView tab_name;
		ImageView sticker_tip;
	}

	public void setSelection(String st) {
		select_tab = st;
	}

	public String getSelection() {
		return select_tab;
	}
	public void setNewRecent(boolean NewRecent) {
		isNewRecent = NewRecent;
	}
	public void setNewCollect(boolean NewCollect) {
		isNewCollect = NewCollect;
	}
	 

	
}
