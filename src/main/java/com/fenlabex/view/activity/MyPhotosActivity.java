/*
 * Shows the my_photos layout with its list bound to a new MyPhotoListAdapter. The list is looked
 * up after super.onCreate, so the layout must be in place by then.
 */
package com.fenlabex.view.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.fenlabex.view.R;
import com.fenlabex.view.adapter.MyPhotoListAdapter;

public class MyPhotosActivity extends DigiBaseActivity
{
	private ListView mListView;
	private MyPhotoListAdapter mListAdapter;
	
	@Override
	public void onCreate(Bundle paramBundle)
	{
		super.onCreate(paramBundle);
		mListView = (ListView)findViewById(R.id.list);
		mListAdapter = new MyPhotoListAdapter();
		mListView.setAdapter(mListAdapter);
	}
	
	@Override
	protected int getContentViewLayout()
	{
		return R.layout.my_photos;
	}
}
