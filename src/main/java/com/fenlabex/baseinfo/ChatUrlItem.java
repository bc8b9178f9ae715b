/*
 * A chat item for a shared web link with a title, a thumbnail URL and the link itself. The three
 * values round-trip through the title, iconUrl and url local JSON keys and are read from the
 * server's web_info object. Sending fills the request form with the message text and link fields
 * without delegating to the superclass. The preview shows the raw link, and the item can be copied
 * and forwarded.
 */
package com.fenlabex.baseinfo;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.constant.JsonKey;
import com.fenlabex.service.Http;
import com.fenlabex.utils.LogUtility;

public class ChatUrlItem extends ChatItem {
	private String mTitle;
	private String mIconUrl;
	private String mUrl;

	public ChatUrlItem() {

	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getIconUrl() {
		return mIconUrl;
	}

	public void setIconUrl(String url) {
		this.mIconUrl = url;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	@Override
	public void toJson(FastJSONObject obj) {
		super.toJson(obj);
		try {
			obj.put(JsonKey.ChatItemKey.title.name(), mTitle);
			obj.put(JsonKey.ChatItemKey.iconUrl.name(), mIconUrl);
			obj.put(JsonKey.ChatItemKey.url.name(), mUrl);
		} catch (Exception e) {
			LogUtility.error("ChatUrlItem", e);
		}
	}

	public void fromJson(FastJSONObject obj) {
		super.fromJson(obj);
		mTitle = obj.optString(JsonKey.ChatItemKey.title.name());
		mIconUrl = obj.optString(JsonKey.ChatItemKey.iconUrl.name());
		mUrl = obj.optString(JsonKey.ChatItemKey.url.name());
	}

	@Override
	protected void fromServerJson(FastJSONObject json,
			FastJSONObject message) {
		super.fromServerJson(json, message);
		// If web_info is absent, the first optString call fails before any assignment and the
		// empty catch swallows it, so all three fields keep their earlier values.
		try{
			FastJSONObject obj = message.optJSONObject("web_info");
			mTitle = obj.optString("title");
			mIconUrl = obj.optString("thum_url");
			mUrl = obj.optString("link");
		}catch(Throwable e){
			
		}
	}

	@Override
	public int sendChatItem(Http.HttpBuilder hb,
			Http.UploadProcessListener processListener) throws Exception {
		// Only the form body is filled and 0 is returned; super.sendChatItem is not called.
		hb.formBody("msg_text", getMsgText(), "web_link", getUrl(),
				"web_title", getTitle(), "web_thum_url",
				getIconUrl());
		return 0;
	}

	@Override
	public Spanned getChatMsgInfoText(Context context) {
		// A null link gives an empty preview instead of failing.
		return new SpannableString(mUrl == null ? "" : mUrl);
	}

	@Override
	public boolean canForward() {
		return true;
	}

	@Override
	public boolean canCopy() {
		return true;
	}
}
