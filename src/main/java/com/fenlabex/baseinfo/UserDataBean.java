/*
 * Holds, for one user id, a follower list, a following list and a list of liked posts, with
 * setters that feed server JSON into the follower and following lists.
 */
package com.fenlabex.baseinfo;

import com.alibaba.fastjson.FastJSONObject;

import java.util.ArrayList;

public class UserDataBean {
	public int uid ; 
	private JFansList followerList ;
	private JFansList followingList ;
	private ArrayList<PostBean> likelist ;

	public UserDataBean(int uid){
		this.uid = uid;
		followerList = new JFansList();
		followingList = new JFansList();
		likelist = new ArrayList<PostBean>();
	}

	public JFansList getFollowerList() {
		return followerList;
	}

	public void setFollowerList( FastJSONObject json , String type) {
		// Locks on the type string, so only callers passing the same String instance are
		// serialized; equal strings built separately use different locks.
		synchronized(type) {
			followerList.setJson(json ,type);
		}
	}

	public JFansList getFollowingList() {
		return followingList;
	}

	public void setFollowingList( FastJSONObject json ,String type) {
		synchronized(type) {
			this.followingList.setJson(json ,type);
		}
	}

	
	
	public ArrayList<PostBean> getLikelist() {
		return likelist;
	}

	public void setLikelist(ArrayList<PostBean> likelist) {
		this.likelist = likelist;
	}
	
	
}
