/*
 * Shared comment fields: reply target id, comment id and a type code.
 */
package com.fenlabex.baseinfo;

public class FriendSpaceCommentAbstract {
	public long reply_uid;
	public long comment_id;
	public int type;
}
