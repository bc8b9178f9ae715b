/*
 * Feed content holding a text string and an array of images.
 */
package com.fenlabex.baseinfo;

public class FriendSpaceContent {
	public String text;
	public FriendSpaceImage[] images;
}
