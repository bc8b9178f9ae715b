/*
 * Shows the chat bubble options in a list, reloads the list whenever a ChatBubbleInfo broadcast
 * arrives through the receiver registered in onCreate, and marks the Setting red point as newest
 * when the screen pauses.
 */
package com.fenlabex.view.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.fenlabex.baseinfo.ChatBubbleInfoManager;
import com.fenlabex.baseinfo.RedPointType;
import com.fenlabex.receiver.UIBroadcastCenterReceiver;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.view.R;
import com.fenlabex.view.adapter.ChatBubbleListAdapter;

public class ChatBubbleSettingActivity extends DigiBaseActivity
{
	private ListView mListView;
	private ChatBubbleListAdapter mListAdapter = new ChatBubbleListAdapter();

	@Override
	protected int getContentViewLayout()
	{
		return R.layout.chat_bubble_setting;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Any failure setting the title is only logged, so the list below still gets built.
		try
		{
			getSupportActionBar().setTitle(R.string.text_bubbles);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		mListView = (ListView) findViewById(R.id.list);
		mListView.setAdapter(mListAdapter);
		addUpdateViewReceiver(new UpdateListReceiver());
	}

	@Override
	protected void onPause()
	{
		// Runs on every pause, marking the Setting red point as newest whether or not the user
		// changed anything.
		ChatBubbleInfoManager.getSingleton().setLocalNewest(RedPointType.Setting, true);
		super.onPause();
	}

	public class UpdateListReceiver extends UIBroadcastCenterReceiver
	{
		@Override
		public BroadcastId getActionName()
		{
			return BroadcastId.ChatBubbleInfo;
		}

		@Override
		public void onReceive(BroadcastId id, Object... args)
		{
			// The adapter's data is reloaded first so that the notify redraws fresh rows rather
			// than stale ones.
			mListAdapter.updateDataList();
			mListAdapter.notifyDataSetChanged();
		}
	}
	
	
}
