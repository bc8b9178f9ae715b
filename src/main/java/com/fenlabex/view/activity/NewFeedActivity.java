/*
 * Shows nothing: on creation it finishes itself and opens the main frame through startMainFrame.
 */
package com.fenlabex.view.activity;

import android.os.Bundle;

public class NewFeedActivity extends DigiBaseActivity
{
	@Override
	protected int getContentViewLayout()
	{
		return -1;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		finish();
		startMainFrame();
	}
}
