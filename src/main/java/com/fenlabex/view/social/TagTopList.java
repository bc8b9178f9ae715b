/*
 * Screen for the top posts of one tag, grouped by date, titled from a string resource with the
 * tag, with the list filled through list manager type 27.
 */
package com.fenlabex.view.social;

import android.os.Bundle;

import com.fenlabex.view.R;
import com.fenlabex.view.activity.DoubleColDateListActivity;

public class TagTopList extends DoubleColDateListActivity {
	private final String FLAG = "TagTopList";
	/**
	 * Stays empty without extras, so the title and request then carry an empty tag.
	 */
	private String tag_val = "";

	@Override
	protected void preinit() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			tag_val = bundle.getString("TAG_VALUE").trim();
		}
	}

	@Override
	public String getListTitle() {
		return getString(R.string.tag_top_title, tag_val);
	}

	@Override
	public String getFlag() {
		return FLAG;
	}

	@Override
	protected void initManager() {
		Bundle mBundle = new Bundle();
		mBundle.putString("tag", tag_val);
		setManager(this, 27, mBundle);
	}
}
