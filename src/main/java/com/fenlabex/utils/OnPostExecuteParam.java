package com.fenlabex.utils;

import com.alibaba.fastjson.FastJSONObject;

/**
 * What a list request hands to its onPostExecute: the reply, which load it was ("1" the first page,
 * any other a further page), the error text to show, and a code.
 */
public class OnPostExecuteParam {
	public FastJSONObject result;
	public String type;
	public String ErrorMsg;
	public int code;

	public OnPostExecuteParam(FastJSONObject result, String type, String ErrorMsg, int code) {
		this.result = result;
		this.type = type;
		this.ErrorMsg = ErrorMsg;
		this.code = code;
	}
}
