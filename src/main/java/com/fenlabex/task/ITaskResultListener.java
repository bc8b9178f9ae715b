/*
 * Callback through which the tasks here deliver a request's JSON reply, which may be null.
 */
package com.fenlabex.task;

import com.alibaba.fastjson.FastJSONObject;

public interface ITaskResultListener {
	void onResult(FastJSONObject result);
}
