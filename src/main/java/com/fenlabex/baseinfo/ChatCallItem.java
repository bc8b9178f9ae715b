/*
 * Chat item for a call record whose message text holds the talk time as an integer, parsed again
 * on each fromJson; copy and forward are turned off.
 */
package com.fenlabex.baseinfo;

import com.alibaba.fastjson.FastJSONObject;

public class ChatCallItem extends ChatItem{
	private int mTalkTime;
	
	public int getTalkTime() {
		return mTalkTime;
	}

	@Override
	public void toJson(FastJSONObject obj) {
		super.toJson(obj);
	}

	@Override
	public void fromJson(FastJSONObject obj) {
		super.fromJson(obj);
		
		updateTalkTime();
	}

	@Override
	public void updateFromLocal(ChatItem localItem) {
		if(localItem != null){
			super.updateFromLocal(localItem);
		}
	}

	/**
	 * parseInt throws NumberFormatException on null or non-numeric text, and fromJson does not
	 * catch it.
	 */
	public void updateTalkTime(){
		mTalkTime = Integer.parseInt(getMsgText());
	}
	
	@Override
	public boolean canCopy() {
		return false;
	}

	@Override
	public boolean canForward() {
		return false;
	}

	public String toString(){
		return super.toString() + "|| " + mTalkTime;
	}
}
