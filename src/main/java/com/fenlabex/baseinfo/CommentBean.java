/*
 * Holds one comment parsed from JSON, filling only the fields whose keys are present. The user
 * object is registered with UserInfoManager. A nested reply_comment is parsed recursively into
 * another CommentBean. Parse errors are printed and swallowed, so callers may receive a partly
 * filled bean.
 */
package com.fenlabex.baseinfo;

import android.text.SpannableString;

import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.utils.MultiStyleText;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.modules.AsyncImageLoader;

public class CommentBean {

	public String id;
	public String total;
	public String voice_time;
	public String voice_original;
	public String feed_id;
	public String created_at;
	public String created_at_ok;
	public String postId;
	public FastJSONObject userObj;
	public FastJSONObject commentJso = null;
	public SpannableString text;
	public CommentBean reply_comment = null;
	public UserBean userBean = null;
	public boolean isVoicePlaying = false;
	public boolean isVoiceloading = false;
	public boolean isStreamPlaying = false;
	public AsyncImageLoader.StreamVoiceCallback streamCallback = null;
	public boolean isVisiable = false;
	public String localVoiceUrl;
	
	public Object tagObj;
	public DigiApplication app;
	public String commentJsoStr;
	
	/**
	 * Stores the raw string before parsing and returns this even if parsing fails.
	 */
	public CommentBean setJsonStr(DigiApplication app,String jsoStr){
		try {
			this.app = app;
			this.commentJsoStr = jsoStr;
			this.commentJso = JSON.parseObject(jsoStr); 
			this.setJson(app, this.commentJso);
			
		} catch (Throwable e) {
			e.printStackTrace();
			
		}
		return this;
	}
	
	public CommentBean setJson(DigiApplication app,FastJSONObject jso){
		try{
			this.app = app;
			
			if(jso.has("id"))
				id = jso.getString("id");
			
			if(jso.has("created_at"))
			{
				created_at = jso.getString("created_at");
				// A null or empty created_at leaves created_at_ok unchanged.
				if(created_at==null||created_at.equals(""))
				{}
				else
				{
					created_at_ok = Utils.getTimeForPost(created_at);
				}
				
			}		
			
			if(jso.has("text"))
				text = MultiStyleText.parsePlainTextToSpannable(jso.getString("text"), " ");
			
			if(jso.has("voice_time"))
				voice_time = jso.getString("voice_time");
			
			if(jso.has("user"))
				userObj =  jso.getJSONObject("user");
			
			// Checked outside the "user" branch, so a userObj left from an earlier call is
			// registered again.
			if(userObj != null)
				userBean = UserInfoManager.getSingleton().addUser(userObj);
			
			if(jso.has("voice_original"))
				voice_original = jso.getString("voice_original");
			
			if(jso.has("total"))
				total = jso.getString("total");
			
			if(jso.has("feed_id"))
				feed_id = jso.getString("feed_id");
			
			// Nesting depth follows the JSON; each level becomes its own bean sharing the same
			// app.
			if(jso.has("reply_comment"))
			{
				reply_comment = new CommentBean();
				reply_comment.setJson(app,jso.getJSONObject("reply_comment"));		
			}
		}
		catch(Throwable e)
		{			
			e.printStackTrace();		
		}
		return this;	
	}
	
	/**
	 * Recomputes the display time from created_at on every call. If created_at is null or empty,
	 * returns the earlier value, which may be null.
	 */
	public String getTimeShow()
	{
	
		if(created_at==null||created_at.equals(""))
		{
			
		}
		else
		{
			created_at_ok = Utils.getTimeForPost(created_at);
		}
	return created_at_ok;
	}
}
