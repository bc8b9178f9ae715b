/*
 * Comment holding the shared fields plus an audio url, duration and played value.
 */
package com.fenlabex.baseinfo;

public class FriendSpaceCommentVoice extends FriendSpaceCommentAbstract {
	public String url;
	public int duration;
	public int played;
}
