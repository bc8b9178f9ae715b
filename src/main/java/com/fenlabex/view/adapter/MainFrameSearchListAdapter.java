/*
 * Chat message list whose rows can carry a catalog header: the messages header above position 0
 * and the friends header above the position set by setFriendsIndex.
 */
package com.fenlabex.view.adapter;

import android.view.View;
import android.widget.TextView;

import com.fenlabex.baseinfo.ChatMsgInfoManager;
import com.fenlabex.view.R;

public class MainFrameSearchListAdapter extends ChatMessageListAdapter {
	private int mFriendIndex;

	public MainFrameSearchListAdapter() {
		setItemLayoutId(R.layout.main_frame_search_list_item);

	}

	public void setFriendsIndex(int index) {
		mFriendIndex = index;
	}

	private class MyHolder extends ChatMessageListAdapter.MyHolder {
		private View catalog;
		private TextView catalog_text;

		@Override
		protected void init(View convertView) {
			catalog = convertView.findViewById(R.id.catalog_view);
			catalog_text = (TextView) convertView.findViewById(R.id.catalog_text);

			super.init(convertView);
		}

		@Override
		protected void setView(ChatMsgInfoManager.ItemType info, int position) {
			// Hidden first because holders are recycled; position 0 is checked first, so with a
			// friends index of 0, the default, only the messages header shows.
			catalog.setVisibility(View.GONE);
			if (position == 0) {
				catalog.setVisibility(View.VISIBLE);
				catalog_text.setText(R.string.app_messages);
			} else if (position == mFriendIndex) {
				catalog.setVisibility(View.VISIBLE);
				catalog_text.setText(R.string.app_friends);
			}

			super.setView(info, position);
		}
	}

	@Override
	protected BaseListAdapter<ChatMsgInfoManager.ItemType>.BaseHolder createHolder() {
		return new MyHolder();
	}

}
