/*
 * Declares a callback with one method, execute, which receives a string.
 */
package com.fenlabex.utils;

public interface HttpConnectionCallback {
		public void execute(String info);
}
