/*
 * A chat item for a reward notice. It holds the reward type, the credit amount and the related
 * user's uid, name and head-image URL. These are read from local JSON whose keys match the field
 * names, or from the server message's nested reward_info object. getChatMsgInfoText picks one of
 * three localized templates by reward type and cuts the text to 50 characters before styling it.
 * The item can be neither forwarded nor copied.
 */
package com.fenlabex.baseinfo;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.utils.MultiStyleText;
import com.fenlabex.view.R;
import com.global.context.helper.GlobalContextHelper;

public class ChatCallOutNotifyItem extends ChatItem {
	public int rewardInfoCredits;
	public String rewardInfoHeadUrl;
	public String rewardInfoName;
	public String rewardInfoType;
	public int rewardInfoUid;
	
	

	@Override
	public void fromJson(FastJSONObject obj) {
		super.fromJson(obj);
		
		// Keys here match the ones toJson writes, so a stored item reloads the same values.
		rewardInfoCredits= obj.getIntValue("rewardInfoCredits");
		rewardInfoHeadUrl=obj.getString("rewardInfoHeadUrl");
		rewardInfoName=obj.getString("rewardInfoName");
		rewardInfoType=obj.getString("rewardInfoType");
		rewardInfoUid=obj.getIntValue("rewardInfoUid");
	}

	@Override
	public void toJson(FastJSONObject obj) {
		super.toJson(obj);
		obj.put("rewardInfoUid", rewardInfoUid);
		obj.put("rewardInfoType", rewardInfoType);
		obj.put("rewardInfoName", rewardInfoName);
		obj.put("rewardInfoHeadUrl", rewardInfoHeadUrl);
		obj.put("rewardInfoCredits", rewardInfoCredits);
	}

	@Override
	protected void fromServerJson(FastJSONObject json, FastJSONObject message) {
		super.fromServerJson(json, message);
		FastJSONObject rewardInfoJo = message.getJSONObject("reward_info");
		// When reward_info is absent, none of the five fields is assigned, so they keep their
		// earlier values.
		if(rewardInfoJo!=null){
			rewardInfoType = rewardInfoJo.getString("type");
			rewardInfoCredits = rewardInfoJo.getIntValue("credits");
			rewardInfoUid = rewardInfoJo.getIntValue("uid");
			rewardInfoName = rewardInfoJo.getString("name");
			rewardInfoHeadUrl = rewardInfoJo.getString("url");
		}
		
	}

	@Override
	public boolean canForward() {
		return false;
	}
	
	@Override
	public boolean canCopy() {
		return false;
	}
	
	@Override
	public Spanned getChatMsgInfoText(Context context){
		// A reward type other than the three known ones leaves strLast empty, so the notice
		// renders as empty text.
		String strLast = "";
		if("callout_inviter_reward".equals(rewardInfoType)){
			// The inviter template takes three arguments, with the name passed on both sides of
			// the credit count; their order must match the placeholders in the string resource.
			strLast = GlobalContextHelper.getContext().getString(R.string.hi_call_out_inviter_reward_credits,rewardInfoName,rewardInfoCredits,rewardInfoName);
		}else if("callout_invitee_reward".equals(rewardInfoType)){
			strLast = GlobalContextHelper.getContext().getString(R.string.hi_call_out_invitee_reward_credits,rewardInfoCredits,rewardInfoName);
		}else if("callout_regular_reward".equals(rewardInfoType)){
			strLast = GlobalContextHelper.getContext().getString(R.string.hi_call_out_regular_reward_credits,rewardInfoCredits);
		}
		// A 62-character notice keeps only characters 0 to 49; shorter text passes through
		// unchanged.
		if (strLast != null && strLast.length() > 50)
			strLast = strLast.substring(0, 50);
		SpannableString realMsg = MultiStyleText.parsePlainTextToSpannable(strLast);
		return realMsg;
	}
	
}
