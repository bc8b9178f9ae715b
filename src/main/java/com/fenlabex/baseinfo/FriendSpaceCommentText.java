/*
 * Comment holding the shared comment fields plus its text string.
 */
package com.fenlabex.baseinfo;

public class FriendSpaceCommentText  extends FriendSpaceCommentAbstract {
	public String text;
}
