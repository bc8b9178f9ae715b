/*
 * A chat item that holds a shared position as latitude and longitude. The coordinates round-trip
 * through the Lat and Lng local JSON keys. They are read from top-level latitude and longitude
 * fields of the server message only when both are present. On send they are added to the request's
 * query string before the superclass sends it. The preview uses the superclass text and, when that
 * is empty, falls back to a dark-blue localized location label.
 */
package com.fenlabex.baseinfo;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.constant.JsonKey;
import com.fenlabex.service.Http;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.view.R;

public class ChatLocationItem extends ChatItem{
	private double lat;
	private double lng;
	
	public double getLat() {
		return lat;
	}
	public void setLat(double lat) {
		this.lat = lat;
	}
	public double getLng() {
		return lng;
	}
	public void setLng(double lng) {
		this.lng = lng;
	}
	
	@Override
	public void toJson(FastJSONObject obj) {
		super.toJson(obj);
		try {
			obj.put(JsonKey.ChatItemKey.Lat.name(), lat);
			obj.put(JsonKey.ChatItemKey.Lng.name(), lng);
		} catch (Exception e) {
			LogUtility.error("ChatLocationItem", e);
		}
	}
	public void fromJson(FastJSONObject obj){
		super.fromJson(obj);
		// Each coordinate is parsed from its string form with a default of "0", so a missing key
		// gives 0.0.
		setLat(Double.parseDouble(obj.optString(JsonKey.ChatItemKey.Lat.name(), "0")));
		setLng(Double.parseDouble(obj.optString(JsonKey.ChatItemKey.Lng.name(), "0")));
	}
	
	@Override
	protected void fromServerJson(FastJSONObject json, FastJSONObject message) {
		super.fromServerJson(json, message);
		
		// Both keys are required; if either one is missing, both coordinates keep their earlier
		// values.
		if(message.has("latitude") && message.has("longitude")){
			double lat = message.getDoubleValue("latitude");
			double lng = message.getDoubleValue("longitude");
			this.lat = lat;
			this.lng = lng;
		}
	}
	
	@Override
	public int sendChatItem(Http.HttpBuilder hb,Http.UploadProcessListener processListener)throws Exception {
		// The coordinates are turned into strings by Java's double formatting, so 31.5 is sent as
		// "31.5".
		hb.appendqueryString("latitude", lat+"", "longitude", lng+"");
		return super.sendChatItem(hb, processListener);
	}
	
	
	@Override
	public Spanned getChatMsgInfoText(Context context){
		Spanned text = super.getChatMsgInfoText(context);
		// The fallback label is used only when the superclass text is null or empty.
		if(TextUtils.isEmpty(text)){
			int color = context.getResources().getColor(R.color.color_txt_dark_blue);
			
			// The color span covers the whole label.
			text = new SpannableString(context.getString(R.string.location));
			((SpannableString)text).setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return text;
	}
	
	@Override
	public String toString() {
		return super.toString()+"|| "+lat+"+ "+lng;
	}

	@Override
	public boolean canCopy() {
		return false;
	}

	@Override
	public boolean canForward() {
		return false;
	}
}
