/*
 * Ten action kinds; reordering them changes their ordinal values.
 */
package com.fenlabex.constant;

public enum UserDataType {
	SPACE_FOLLOW, SPACE_UNFOLLOW, FANS_FOLLOW, FANS_UNFOLLOW, DETAIL_FOLLOW, DETAIL_SPAN, LIKE, UNLIKE, DEL_POST, BLOCK,;
}
