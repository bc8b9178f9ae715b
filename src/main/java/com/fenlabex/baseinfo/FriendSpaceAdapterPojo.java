/*
 * Holds one feed entry's fields as public members: ids, flags, author, publish time, location,
 * content, and comment and like arrays.
 */
package com.fenlabex.baseinfo;

public class FriendSpaceAdapterPojo {
	public long feed_id;
	public int type;
	public int visibility;
	
	public int like_or_not;
	public long author;
	public long publish_time;
	public String location;
	public FriendSpaceContent content;
	public FriendSpaceCommentAbstract[] comments;
	
	public String[] likes;
	
}
