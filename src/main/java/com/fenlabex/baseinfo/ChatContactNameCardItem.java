/*
 * A chat item that shares a contact card as a name plus a contact string. Both values round-trip
 * through the userName and userPhoneNumber local JSON keys and are read from the server's
 * contact_card_info object. On send, the request is tagged with subtype 2 before the superclass
 * sends it. The preview joins the owner's display name with the shared name, capped at 50
 * characters; the item can be forwarded but not copied.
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

public class ChatContactNameCardItem extends ChatItem{
	String mUserName;
	String mUserPhoneNumber;
	
	public String getShareUserName(){
		return mUserName;
	}
	
	public void setShareUserName(String name){
		mUserName = name;
	}
	
	public String getShareUserPhoneNumber(){
		return mUserPhoneNumber;
	}
	
	public void setShareUserPhoneNumber(String phoneNumber){
		mUserPhoneNumber = phoneNumber;
	}

	@Override
	public void toJson(FastJSONObject obj) {
		super.toJson(obj);
		obj.put(JsonKey.ChatItemKey.userName.name(), mUserName);
		obj.put(JsonKey.ChatItemKey.userPhoneNumber.name(), mUserPhoneNumber);
	}

	@Override
	public void fromJson(FastJSONObject obj) {
		super.fromJson(obj);
		mUserName = obj.getString(JsonKey.ChatItemKey.userName.name());
		mUserPhoneNumber = obj.getString(JsonKey.ChatItemKey.userPhoneNumber.name());

	}

	@Override
	protected void fromServerJson(FastJSONObject json, FastJSONObject message) {
		super.fromServerJson(json, message);
		FastJSONObject contactCardInfo = message.getJSONObject("contact_card_info");
		// Without contact_card_info, both fields keep their earlier values.
		if(contactCardInfo!=null){
			mUserName = contactCardInfo.getString("name");
			mUserPhoneNumber = contactCardInfo.getString("contact");
		}
	}

	@Override
	public int sendChatItem(Http.HttpBuilder hb,Http.UploadProcessListener processListener)throws Exception {
		// Subtype 2 marks a contact card; ChatNameCardItem sends subtype 1 through the same
		// superclass path.
		hb.appendqueryString("subtype", "2");
		return super.sendChatItem(hb, processListener);
	}

	@Override
	public Spanned getChatMsgInfoText(Context context) {
		int ownerId = getOwner_uid();
		// getDisplayName is called on the result directly, so a user must be known for the owner
		// uid.
		UserBean owner = UserInfoManager.getSingleton().getUser(ownerId);
		
		String ownerName = owner.getDisplayName();
		String sharedUserName = getShareUserName();
		
		String strLast = context.getString(R.string.chat_card_msg_content, ownerName, sharedUserName);
		
		// The preview text is capped at 50 characters, so for a long shared name only its first
		// part shows.
		if (strLast != null && strLast.length() > 50)
			strLast = strLast.substring(0, 50);
		SpannableString realMsg = MultiStyleText.parsePlainTextToSpannable(strLast);
		return realMsg;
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
		// Only for debugging; it appends both card fields to the superclass string.
		return super.toString()+"|| "+mUserName+"||"+mUserPhoneNumber;
	}

}
