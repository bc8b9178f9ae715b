/*
 * Overridable no-op success callbacks; the tasks here invoke the two-argument form.
 */
package com.fenlabex.task;

import com.alibaba.fastjson.FastJSONObject;

public class ITaskSimpleResultListener {
	public void onResult(boolean bOk) {
	    
	}
	
	public void onResult(boolean bOk, FastJSONObject result) {
	    
	}
}
