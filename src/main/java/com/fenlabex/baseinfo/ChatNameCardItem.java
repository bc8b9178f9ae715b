/*
 * A chat item that shares another user's card by user id, together with a stored name and icon
 * URL. From a server message, the id is parsed from the message text and the name and icon come
 * from card_info. Locally, the three values round-trip through the userId, userName and
 * userIconUrl keys. The name and icon getters prefer mUserInfo's display name and large head URL
 * when it is set, and otherwise use the stored strings. Sending adds subtype 1 before the
 * superclass path. The preview joins the owner's name and the shared name, capped at 50
 * characters.
 */
package com.fenlabex.baseinfo;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.constant.JsonKey;
import com.fenlabex.service.Http;
import com.fenlabex.utils.MultiStyleText;
import com.fenlabex.view.R;

public class ChatNameCardItem extends ChatItem{
	int mUserId;
	String mUserName;
	String mUserIconUrl;
	
	/**
	 * When non-null, its display name and large head URL take precedence over mUserName and
	 * mUserIconUrl in the getters.
	 */
	UserBean mUserInfo;
	public ChatNameCardItem() {
		// 0 stands for no shared user.
		mUserId = 0;
	}
	
	public int getShareUserId(){
		return mUserId;
	}
	
	public void setShareUserId(int id){
		mUserId = id;
	}
	
	public String getShareUserName(){
		return mUserInfo!=null?mUserInfo.getDisplayName():mUserName;
	}
	
	public void setShareUserName(String name){
		mUserName = name;
	}
	
	public String getShareUserIconUrl(){
		return mUserInfo!=null?mUserInfo.getLargeHeadUrl():mUserIconUrl;
	}
	
	public void setShareUserIconUrl(String url){
		mUserIconUrl = url;
	}
	
	public UserBean getUserInfo(){
		return mUserInfo;
	}

	@Override
	public void toJson(FastJSONObject obj) {
		super.toJson(obj);
		obj.put(JsonKey.ChatItemKey.userId.name(), mUserId);
		obj.put(JsonKey.ChatItemKey.userName.name(), mUserName);
		obj.put(JsonKey.ChatItemKey.userIconUrl.name(), mUserIconUrl);
	}

	@Override
	public void fromJson(FastJSONObject obj) {
		super.fromJson(obj);
		mUserId = obj.getIntValue(JsonKey.ChatItemKey.userId.name());
		mUserName = obj.getString(JsonKey.ChatItemKey.userName.name());
		mUserIconUrl = obj.getString(JsonKey.ChatItemKey.userIconUrl.name());
	}

	@Override
	protected void fromServerJson(FastJSONObject json, FastJSONObject message) {
		super.fromServerJson(json, message);
		String text = getMsgText();
		// The message text must be a decimal integer; for example, "1024" gives user id 1024,
		// while other text makes parseInt throw before any card field is read.
		int userId = Integer.parseInt(text);
		mUserId = userId;
		FastJSONObject cardInfo = message.getJSONObject("card_info");
		// card_info is optional; without it, the name and icon URL keep their earlier values.
		if(cardInfo!=null){
			mUserName = cardInfo.getString("name");
			mUserIconUrl = cardInfo.getString("url");
		}
	}
	
	@Override
	public Spanned getChatMsgInfoText(Context context) {
		int ownerId = getOwner_uid();
		// getDisplayName is called on the result directly, so a user must be known for the owner
		// uid.
		UserBean owner = UserInfoManager.getSingleton().getUser(ownerId);
		
		String ownerName = owner.getDisplayName();
		String sharedUserName = getShareUserName();

		// sharedUserName comes from getShareUserName, so a set mUserInfo supplies the name shown
		// here.
		String strLast = context.getString(R.string.chat_card_msg_content, ownerName, sharedUserName);
		
		if (strLast != null && strLast.length() > 50)
			strLast = strLast.substring(0, 50);
		SpannableString realMsg = MultiStyleText.parsePlainTextToSpannable(strLast);
		return realMsg;
	}

	@Override
	public int sendChatItem(Http.HttpBuilder hb,Http.UploadProcessListener processListener)throws Exception {
		// Subtype 1 marks a user card; ChatContactNameCardItem uses subtype 2.
		hb.appendqueryString("subtype", "1");
		return super.sendChatItem(hb, processListener);
	}

	@Override
	public boolean canCopy() {
		return false;
	}

	@Override
	public boolean canForward() {
		return true;
	}
	
	public String toString(){
		// Only the shared user id is added to the debug string.
		return super.toString()+"|| "+mUserId;
	}
}
