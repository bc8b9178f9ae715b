/*
 * Callback for tasks that report their outcome as an OnPostExecuteParam object instead of raw
 * JSON.
 */
package com.fenlabex.task;

import com.fenlabex.utils.OnPostExecuteParam;

public interface ITaskParamObjResultListener {
	void onResult(OnPostExecuteParam result);
}
