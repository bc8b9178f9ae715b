/*
 * Holds one member's profile and chat settings copied from a JSON object, whose reference it keeps
 * in json. setJson fills every field except id, which callers set separately through setId. An
 * absent key leaves its field at the current value, and an exception stops reading at that key,
 * leaving the remaining fields untouched.
 */
package com.fenlabex.baseinfo;

import com.alibaba.fastjson.FastJSONObject;

public class JMemberInfo {
    public String isOnline;
    public String userRemark;
    public String grpAlias;
    public String visibility;
    public String name;
    public int blocked;
    public String permission;
    public String type;
    public String displayName;
    public int id;
    public String recvAction;
    public String firstName;
    public String thumbSrc;
    public String exist;
    public FastJSONObject json; 
    
    public void setId(int mid){
	id = mid;
    }

    public void setJson(FastJSONObject tmp) {
	json = tmp;
	try {
	    if (tmp.has("isOnline"))
		isOnline = tmp.getString("isOnline");

	    if (tmp.has("userRemark"))
		userRemark = tmp.getString("userRemark");
	    if (tmp.has("grpAlias"))
		grpAlias = tmp.getString("grpAlias");

	    if (tmp.has("visibility"))
		visibility = tmp.getString("visibility");

	    if (tmp.has("name"))
		name = tmp.getString("name");

	    // blocked is read as an int, so on a new instance it stays 0 when the key is absent.
	    if (tmp.has("blocked"))
		blocked = tmp.getIntValue("blocked");

	    if (tmp.has("permission"))
		permission = tmp.getString("permission");

	    if (tmp.has("type"))
		type = tmp.getString("type");

	    if (tmp.has("displayName"))
		displayName = tmp.getString("displayName");

	    if (tmp.has("recvAction"))
		recvAction = tmp.getString("recvAction");

	    if (tmp.has("firstName"))
		firstName = tmp.getString("firstName");
	    
	    if (tmp.has("exist"))
		exist = tmp.getString("exist");

	    if (tmp.has("thumbSrc"))
		thumbSrc = tmp.getString("thumbSrc");

	} catch (Throwable e) {
	    e.printStackTrace();
	}
    }

}
