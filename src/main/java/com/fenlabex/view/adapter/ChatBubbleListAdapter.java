/*
 * Shows chat bubble styles two per row, left and right, from a local copy of the manager's bubble
 * list. updateDataList refills that copy and sorts it: the manager's first bubble goes to the top,
 * then unread bubbles, then read ones, with the manager's own order kept within each group.
 * getView maps row n to items 2n and 2n+1, and a tap on a cell makes that bubble's type current in
 * the manager. The list stays empty, and so shows no rows, until updateDataList has been called.
 */
package com.fenlabex.view.adapter;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.fenlabex.baseinfo.CacheChatBubbleInfo;
import com.fenlabex.baseinfo.ChatBubbleInfoBase;
import com.fenlabex.baseinfo.ChatBubbleInfoManager;
import com.fenlabex.view.R;
import com.fenlabex.view.view.RateLayout;
import com.global.context.helper.GlobalContextHelper;

import java.util.Collections;
import java.util.Comparator;

public class ChatBubbleListAdapter extends BaseAdapter {

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = GlobalContextHelper.getSingleton().getLayoutInflater().inflate(R.layout.chat_bubble_list_item , null);
			ViewWrapper wrapper = new ViewWrapper();
			View view = convertView.findViewById(R.id.first);
			wrapper.mLeftViewInfo = new ViewInfo(view);
			view = convertView.findViewById(R.id.second);
			wrapper.mRightViewInfo = new ViewInfo(view);
			convertView.setTag(wrapper);
		}
		ViewWrapper wrapper = (ViewWrapper)convertView.getTag();
		// Row 3 shows items 6 and 7, so the left cell always gets an even index and the right cell
		// an odd one.
		int index = position * 2;
		wrapper.mLeftViewInfo.updateViewInfo(index);
		wrapper.mRightViewInfo.updateViewInfo(index + 1);
		return convertView;
	}

    /**
     * Clears the list before refilling it, so calling this again replaces the content rather than
     * adding to it.
     */
    public void updateDataList() {
        mDataList.clear();
        mDataList.addAll(ChatBubbleInfoManager.getSingleton().getInfos());

        // 对聊天气泡排序：首个气泡——置顶；已读气泡——置后；其他的——保持原有序列。
        Collections.sort(mDataList, new Comparator<ChatBubbleInfoBase>() {
            @Override
            public int compare(ChatBubbleInfoBase object1, ChatBubbleInfoBase object2) {
                // compare规约： >0表示1大，<0表示2大
                int curBubbleIndex = 0;
                // Positions come from the manager's unsorted list, not from mDataList, so the sort
                // is stable against the manager's order whatever the current order of mDataList.
                int index1 = ChatBubbleInfoManager.getSingleton().getInfos().indexOf(object1);
                int index2 = ChatBubbleInfoManager.getSingleton().getInfos().indexOf(object2);

                boolean isReaded1 = ChatBubbleInfoManager.getSingleton().getReadedTypeSet().contains(object1.getType());
                boolean isReaded2 = ChatBubbleInfoManager.getSingleton().getReadedTypeSet().contains(object2.getType());

                // curBubbleIndex is 0, so only the bubble at the head of the manager's list is
                // forced to the top.
                if (index1 == curBubbleIndex)
                    // 首个气泡——置顶
                    return -1;
                else if (index2 == curBubbleIndex)
                    // 首个气泡——置顶
                    return 1;
                else if (!isReaded1 && isReaded2)
                    // 已读气泡——置后
                    return -1;
                else if (isReaded1 && !isReaded2)
                    // 已读气泡——置后
                    return 1;
                else
                    // 其他，保持原来序列
                    return (index1 > index2)? 1 : ((index1 < index2)? -1 :0);
            }
        });
    }

	/**
	 * Holds the views of one cell, found once when the row is first inflated.
	 */
	private class ViewInfo {
		RateLayout mBaseView;
		ImageView mImageView;
		View mSelectionView;
		View mNewView;
		public ViewInfo(View baseView) {
			mBaseView = (RateLayout) baseView;
			mImageView = (ImageView) baseView.findViewById(R.id.image);
			mSelectionView = baseView.findViewById(R.id.selection);
			mNewView = baseView.findViewById(R.id.new_bubble);
		}
		
		private void updateViewInfo(int position) {
			final ChatBubbleInfoBase info = getData(position);
			// The cell is hidden first so a recycled cell with no data, such as the right cell of
			// the last row when the count is odd, shows nothing but still keeps its space.
			mBaseView.setVisibility(View.INVISIBLE);
			if (info != null) {
				mBaseView.setVisibility(View.VISIBLE);
				Drawable drawable = info.getSettingDrawable();
				int width = drawable.getIntrinsicWidth();
				int height = drawable.getIntrinsicHeight();
				// The aspect ratio is height over width, e.g. a drawable 60 wide and 40 high gives
				// 0.667, which is passed to the RateLayout.
				float rate = (float) height / width;
				mBaseView.setRate(rate);
				// The image and listener are cleared before being set again, so the recycled cell
				// does not keep the previous bubble's drawable or click target.
				mImageView.setImageDrawable(null);
				mImageView.setOnClickListener(null);
				mImageView.setImageDrawable(drawable);
				mImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The click only updates the manager; the selection mark of each cell is
						// redrawn on its next getView.
						ChatBubbleInfoManager.getSingleton().setCurType(info.getType());
					}
				});
				mSelectionView.setVisibility(View.INVISIBLE);
				// Compared by identity, so only the very object the manager returns as current
				// gets the selection mark.
				if (info == ChatBubbleInfoManager.getSingleton().getCurInfo()) {
					mSelectionView.setVisibility(View.VISIBLE);
				}
				mNewView.setVisibility(View.INVISIBLE);
				// The "new" badge can only show for cached bubbles whose download info is flagged
				// as new; other kinds keep it hidden.
				if (info instanceof CacheChatBubbleInfo) {
					CacheChatBubbleInfo cacheInfo = (CacheChatBubbleInfo)info;
					if (cacheInfo.getDownloadInfo().isNew()) {
						mNewView.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}
	
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		int count = mDataList.size();
		// Rounds up to whole rows, e.g. 7 bubbles give 3 + 1 = 4 rows.
		return count / 2 + count % 2;
	}
	
	private ChatBubbleInfoBase getData(int position) {
		ChatBubbleInfoBase info = null;
		// Out-of-range indexes, including the missing right item of an odd count, return null and
		// leave the cell hidden.
		if (mDataList.size() > position && position >= 0) {
			info = mDataList.get(position);
		}
		return info;
	}
	
	/**
	 * Created with the adapter, so getCount and getData work and return empty results before
	 * updateDataList runs.
	 */
	private ChatBubbleInfoManager.ChatBubbleInfoList mDataList = new ChatBubbleInfoManager.ChatBubbleInfoList();
	
	private class ViewWrapper {
		ViewInfo mLeftViewInfo;
		ViewInfo mRightViewInfo;
	}
}
