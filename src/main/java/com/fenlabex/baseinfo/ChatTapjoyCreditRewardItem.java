/*
 * A chat item announcing earned credits that stores only the credit count. The count is read from
 * the server's earn_credits field and round-trips through a local JSON key. Both the preview and
 * the message text are built from the same localized success template. The item can be neither
 * copied nor forwarded.
 */
package com.fenlabex.baseinfo;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.constant.JsonKey;
import com.fenlabex.view.R;
import com.global.context.helper.GlobalContextHelper;

public class ChatTapjoyCreditRewardItem extends ChatItem{
	private int credits;

	@Override
	public void fromJson(FastJSONObject obj) {
		super.fromJson(obj);
		
		credits=obj.getIntValue(JsonKey.ChatItemKey.tapjoyCredits.name());
	}

	@Override
	public void toJson(FastJSONObject obj) {
		super.toJson(obj);
		obj.put(JsonKey.ChatItemKey.tapjoyCredits.name(), credits);
	}
	
	@Override
	protected void fromServerJson(FastJSONObject json, FastJSONObject message) {
		super.fromServerJson(json, message);
		// A missing earn_credits field reads as 0 credits.
		credits = message.getIntValue("earn_credits");
	}
	
	@Override
	public Spanned getChatMsgInfoText(Context context){
		// Credits are passed as a string, so 150 fills the placeholder as "150".
		String string = context.getString(R.string.hi_call_out_earn_cretids_success,""+credits);
		return new SpannableStringBuilder(string);
	}
	
	@Override
	public String getMsgText() {
		// The message text is rebuilt from credits on every call, using the global context because
		// this method takes no Context.
		String string = GlobalContextHelper.getContext().getString(R.string.hi_call_out_earn_cretids_success,""+credits);
		return string;
	}
	
	@Override
	public boolean canForward() {
		return false;
	}
	
	@Override
	public boolean canCopy() {
		return false;
	}
	
}
