/*
 * Image entry with full and thumbnail URLs and float dimensions.
 */
package com.fenlabex.baseinfo;

public class FriendSpaceImage {
	public String url;
	public String thumbUrl;
	public float width;
	public float height;
}
