/*
 * Three-state codes where UNKONW is 0, TRUE is 1 and FALSE is 2.
 */
package com.fenlabex.baseinfo;

public class IntBoolean {
	public static final int UNKONW = 0;
	public static final int TRUE   = 1;
	public static final int FALSE  = 2;
}
