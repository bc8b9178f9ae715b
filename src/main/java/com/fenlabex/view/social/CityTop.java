/*
 * Shows the top list for a location, reading the city, region, country and title extras that
 * CityHot.titleClickListen writes, and passing them to list manager type 29.
 */
package com.fenlabex.view.social;

import android.os.Bundle;

import com.fenlabex.view.activity.DoubleColDateListActivity;

public class CityTop extends DoubleColDateListActivity {

	private final String FLAG = "CityTop";

	private static String region = "";

	private static String city = "";

	private static String country = "";
	
	private static String title = "";

	@Override
	protected void preinit(){
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			city = bundle.getString("city");
			region = bundle.getString("region");
			country = bundle.getString("country");
			title = bundle.getString("title");
		}
	}
	
	@Override
	public String getListTitle(){
		// For example, the title "Xland" is shown as "Xland Top".
		return title + " Top";
	};

	@Override
	public String getFlag() {
		return FLAG;
	}

	@Override
	protected void initManager() {
		Bundle mBundle = new Bundle();
		mBundle.putString("city", city);
		mBundle.putString("region", region);
		mBundle.putString("country", country);
		setManager(this, 29, mBundle);
	}

}
