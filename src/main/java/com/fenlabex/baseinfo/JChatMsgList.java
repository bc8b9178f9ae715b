/*
 * Parses a conversation payload: user info fields, status and flags, the member map memInfo, and
 * the "history" array as JChatMsg entries. When a message has no sender name or avatar, the
 * entry's own "nameForGroup" or "avatarForGroup" key is tried first, then the member in memInfo
 * keyed by the sender id, built by getMemberById. Errors are printed and end parsing early.
 */
package com.fenlabex.baseinfo;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;

import java.util.ArrayList;

public class JChatMsgList {
	public boolean exist;	
	public boolean otherInfo;
	public String type;
	public String gender;	
	public String userId;
	public String name;
	public String firstName;
	public String displayName;
	public String thumbSrc;
	public String status;
	public FastJSONObject memInfo;
	public ArrayList<JChatMsg> chatList = new ArrayList<JChatMsg>();
	
	public void setUserId(String userId){
		this.userId = userId;
	}
	
	public void setJSONObject(FastJSONObject result){
		 try {
			 	// Cleared first, so that a repeated call replaces the messages instead of
			 	// appending. Other fields keep their earlier values when their keys are absent.
			 	this.chatList.clear();
				if(result.has("userInfo")){
					 FastJSONObject userInfo = result.getJSONObject("userInfo");
					 if(userInfo.has("name")){
						 this.name = userInfo.getString("name");
					 }
					 if(userInfo.has("firstName")){
						 this.firstName = userInfo.getString("firstName");
					 }
					
					 if(userInfo.has("displayName")){
						 this.displayName = userInfo.getString("displayName");
					 }
					
					 if(userInfo.has("thumbSrc")){
						 this.thumbSrc = userInfo.getString("thumbSrc");
					 }
					
					 if(userInfo.has("gender")){
						 this.gender = userInfo.getString("gender");
					 }
					
					 if(userInfo.has("type")){
						 this.type = userInfo.getString("type");
					 }
					
					 if(userInfo.has("exist")){
						 this.exist = userInfo.getBoolean("exist");
					 }
				}
				
				if(result.has("status")){
					this.status = result.getString("status");
				}
				
				
				if(result.has("otherInfo")){
					this.otherInfo = result.getBoolean("otherInfo");
				}
				// memInfo must be read before history, because the name and avatar fallbacks below
				// look members up in it.
				if(result.has("memInfo")){
					this.memInfo  = result.getJSONObject("memInfo");
				}
				
				if(result.has("history")){
					FastJSONArray history = result.getJSONArray("history");
	    			if(history != null) {
    					for(int i = 0; i < history.length(); ++i) {
    						JChatMsg msgBean = new JChatMsg();
    						FastJSONObject json = history.getJSONObject(i);
    						msgBean.setJSONObject(json);
    						
    						if(msgBean.nameForGroup == null){
								if(json.has("nameForGroup")){
									msgBean.nameForGroup = json.getString("nameForGroup");
								}else if(getMemberById(msgBean.from)!=null){
									msgBean.nameForGroup = getMemberById(msgBean.from).displayName;
								} 					   	 											
							}
		    				if(msgBean.avatarForGroup == null){
								if(json.has("avatarForGroup")){
									msgBean.avatarForGroup = json.getString("avatarForGroup");
								}else if(getMemberById(msgBean.from)!=null){
									msgBean.avatarForGroup = getMemberById(msgBean.from).thumbSrc;
								}					   	 											
							}
    						this.chatList.add(msgBean);    						
    					}
	    			}
				}
		 }catch(Throwable e){
		   	e.printStackTrace();
		 }
	}
	
	
	/**
	 * memInfo is keyed by the decimal string of the id, so id 42 looks up "42". Returns null when
	 * memInfo is unset, the key is missing, or building the member throws.
	 */
	public JMemberInfo getMemberById(int id){
		 
		 JMemberInfo info=null;
		 
		 if(this.memInfo != null){
			 try {
				 FastJSONObject member  = this.memInfo.getJSONObject(""+id);
				 if(member != null){
					 info = new JMemberInfo();
					 info.setJson(member);
					 info.setId(id);
				 }
			} catch (Throwable e) {
				e.printStackTrace();
				info = null;
			}
		 }
		 
		 return info;
	}
	
}
