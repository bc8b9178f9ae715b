/*
 * Replaces its list of JGroup items with those parsed from the list array of a JSON page, and
 * records prev_cursor when that key is present.
 */
package com.fenlabex.baseinfo;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;

import java.util.ArrayList;

public class JGroupList{
    public ArrayList<JGroup> list = new ArrayList<JGroup>();
    public int prev_cursor;

    public void setJson(FastJSONObject json) {
	// Clearing happens before the try, so a failed parse leaves only the groups read before the
	// exception.
	list.clear();
	FastJSONArray jsonArray;
	try {
	    if (json.has("prev_cursor"))
	    				prev_cursor = json.getIntValue("prev_cursor");
	    if (json.has("list")) {
	    				jsonArray = json.getJSONArray("list");
	    				for (int i = 0; i < jsonArray.length(); i++) {
						JGroup sb = new JGroup();
						sb.setJson(jsonArray.getJSONObject(i));
						list.add(sb);
					}
	    			}
	
	}catch(Throwable e){
	    e.printStackTrace();
	}
    }
}
