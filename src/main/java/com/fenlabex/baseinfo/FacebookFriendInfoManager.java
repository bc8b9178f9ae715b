/*
 * Keeps one process-wide list of contacts parsed from a server result. setJSONObject walks the
 * "contacts" array and appends each entry built by parseMatchContactBean. Nothing here clears the
 * list, so passing the same result twice stores each contact twice.
 */
package com.fenlabex.baseinfo;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;

import java.util.ArrayList;

public class FacebookFriendInfoManager {
    private ItemListType facebookContactList  = new ItemListType();
    private static final FacebookFriendInfoManager sSingleton = new FacebookFriendInfoManager();
    
    public static FacebookFriendInfoManager getSingleton(){
        return sSingleton;
    }

    private FacebookFriendInfoManager() {
    }
    
    public ItemListType getDataList(){
        return facebookContactList;
    }
    
    public void setJSONObject(FastJSONObject result){
		try{
			FastJSONArray matchContactJsonArray = result.getJSONArray("contacts");
			int len = matchContactJsonArray.length();
			// If parsing entry i throws, the loop stops there; entries already added stay in the
			// list.
			for(int i = 0; i < len; ++i){
				FacebookFriendInfo match = parseMatchContactBean(matchContactJsonArray.getJSONObject(i));
				facebookContactList.add(match);
			}
			
		}catch(Throwable e){
			e.printStackTrace();
		}
	}

	public static FacebookFriendInfo parseMatchContactBean(FastJSONObject obj) throws Throwable {
		FacebookFriendInfo match = new FacebookFriendInfo();
        
		match.setName(obj.optString("name"));
		match.setFacebook(obj.optString("facebook"));
		match.setContactIcon(obj.optString("contact_src_icon", null));
		FastJSONObject user = obj.optJSONObject("user");
		if(user != null){
    		match.setId(user.optInt("id"));
    		match.setIcon(user.optString("profile_image_url", null));
    		// Falls back to profile_image_url2 only when profile_image_url is missing, since both
    		// reads default to null.
    		if(match.getIcon() == null){
    		    match.setIcon(user.optString("profile_image_url2", null));
    		}
    		// Any non-zero isFriend value counts as a friend.
    		match.setIsFriend(user.optInt("isFriend") != 0);
		}
		return match;
	}

	public static class ItemListType extends ArrayList<FacebookFriendInfo>{
        public static final long serialVersionUID = 0;
	}
}
