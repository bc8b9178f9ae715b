/*
 * Shows the hot list for one location chosen by the caller. preinit parses the CITY_VAL JSON into
 * static country, region, city and title fields. initManager puts those fields into a bundle for
 * list manager type 28. Tapping the title opens CityTop with the same values. Because the fields
 * are static, a missing bundle or a failed parse leaves the values from an earlier launch in
 * place.
 */
package com.fenlabex.view.social;

import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.view.activity.DoubleColListActivity;

public class CityHot extends DoubleColListActivity {
	

	private final String TAG = "CityHot";

	private static String region = "";
	private static String city = "";
	private static String country_code = "";
	private static String title = "";
	
	
	public CityHot(){
		super();
	}
	/** 
	 * Sets up the list manager for the selected location
	 */
	@Override
	protected void initManager() {
		Bundle mBundle = new Bundle();
		mBundle.putString("city", city);
		mBundle.putString("region", region);
		mBundle.putString("country", country_code);
		setManager(this, 28,mBundle);
	}

	@Override
	public String getFlag() {
		return TAG;
	}

	/**
	 * This method called to initial parameter from intent configure
	 */
	@Override
	protected void preinit(){
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String city_val = bundle.getString("CITY_VAL");
			intiParam(city_val);
		}
	}
	
	
	@Override
	public String getListTitle(){
		return title;
	};
	
	
	/**
	 *	opens the top list for the same location
	 */
	@Override
	protected void titleClickListen(){
		Intent topBtn = new Intent(CityHot.this, CityTop.class);
		Bundle mBundle = new Bundle();  
		mBundle.putString("city", city);
		mBundle.putString("region", region);
		mBundle.putString("country", country_code);
		mBundle.putString("title", title);
		topBtn.putExtras(mBundle);
		startActivity(topBtn);
	}
	
	/**
	 * @param city_val
	 * from Json to initial parameter
	 */
	public void intiParam(String city_val){
		try{
			FastJSONObject json = JSON.parseObject(city_val);
			// A country code is used only when the country object exists and its code is non-null;
			// the same check applies to the province code on the next line.
			country_code = json.has("country") && json.getJSONObject("country").has("code") && json.getJSONObject("country").getString("code") != null?json.getJSONObject("country").getString("code"):"";
			region = json.has("province") && json.getJSONObject("province").has("code") && json.getJSONObject("province").getString("code") != null?json.getJSONObject("province").getString("code"):"";
			city = json.has("city") && json.getString("city") != null?json.getString("city"):"";
			
			// The title falls back from city, to province name, to country name, to "World". For
			// example, a JSON with an empty city, a province without a name and a country named
			// "Xland" gets the title "Xland".
			if (city.length()>0) {
				title = city;
			}else if (json.has("province") && json.getJSONObject("province").has("name") && json.getJSONObject("province").getString("name") != null && json.getJSONObject("province").getString("name").length() > 0) {
				title = json.getJSONObject("province").getString("name");
			}else if (json.has("country") && json.getJSONObject("country").has("name") && json.getJSONObject("country").getString("name") != null && json.getJSONObject("country").getString("name").length() > 0) {
				title = json.getJSONObject("country").getString("name");
			}else {
				title = "World";
			}
		}catch(Throwable e){
			e.printStackTrace();
		}
		
	}
	
}
