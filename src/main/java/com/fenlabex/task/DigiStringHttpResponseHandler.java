/*
 * Abstract callback through which a network call delivers its reply as plain text to onFinish.
 */
package com.fenlabex.task;

@Deprecated
public abstract class DigiStringHttpResponseHandler {

	public abstract void onFinish(final String content);
}
