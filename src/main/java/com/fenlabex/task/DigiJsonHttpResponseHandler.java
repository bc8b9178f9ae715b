/*
 * Abstract callback through which a network call delivers its parsed JSON reply to onFinish.
 */
package com.fenlabex.task;

import com.alibaba.fastjson.FastJSONObject;

@Deprecated
public abstract class DigiJsonHttpResponseHandler {

	public static final String ARRAY_KEY = "array";
	
	public abstract void onFinish(final FastJSONObject content);
}
