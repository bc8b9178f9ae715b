/*
 * Screen for the hot posts of one tag, titled "#tag", with the list filled through list manager
 * type 26. Tapping the title opens TagTopList for the same tag.
 */
package com.fenlabex.view.social;

import android.content.Intent;
import android.os.Bundle;

import com.fenlabex.utils.Utils;
import com.fenlabex.view.activity.DoubleColListActivity;

public class TagHotList extends DoubleColListActivity {
	private final String TAG = "TagHotList";
	private String tag_val;

	@Override
	protected void preinit() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// When extras exist they must carry TAG_VALUE; it is trimmed before use in the title
			// and request.
			tag_val = bundle.getString("TAG_VALUE").trim();
		}
	}

	@Override
	public String getListTitle() {
		return "#"+ tag_val;
	}

	@Override
	public String getFlag() {
		return TAG;
	}

	@Override
	protected void titleClickListen() {
		// The title opens the top list only when the tag is non-empty.
		if (!Utils.isEmpty(tag_val)) {
			// 跳转至TopList
			Intent topBtn = new Intent(TagHotList.this, TagTopList.class);
			Bundle mBundle = new Bundle();
			mBundle.putString("TAG_VALUE", tag_val);
			topBtn.putExtras(mBundle);
			startActivity(topBtn);
		}
	}

	@Override
	protected void initManager() {
		Bundle mBundle = new Bundle();
		mBundle.putString("tag", tag_val);
		setManager(this, 26, mBundle);
	}

}
