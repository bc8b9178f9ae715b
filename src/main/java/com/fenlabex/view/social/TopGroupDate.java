/*
 * Screen for the world top list grouped by date, with a fixed title; it reads no extras and sets
 * up list manager type 30 with no bundle.
 */
package com.fenlabex.view.social;

import com.fenlabex.view.R;
import com.fenlabex.view.activity.DoubleColDateListActivity;

public class TopGroupDate extends DoubleColDateListActivity {
	private final String FLAG = "TopGroupDate";

	@Override
	protected void preinit() {
	}

	@Override
	public String getListTitle() {
		return getString(R.string.world_top_title);
	}

	@Override
	public String getFlag() {
		return FLAG;
	}

	@Override
	protected void initManager() {
		setManager(this, 30, null);
	}
}
