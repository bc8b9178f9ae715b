/*
 * Picks a built-in avatar drawable for a user or a group id from a fixed set of eight images. It
 * also tells whether an avatar URL points at a real picture rather than a default one.
 */
package com.fenlabex.utils;

import com.fenlabex.view.R;

public class DefaultAvatarUtils {
	
	public final static String sDefaultAvatarUrlSubString = "pic_default_";
	private static int[] mUserDefaultDrawableIds;
	private static int[] mGroupDefaultDrawableIds;
	
	/**
	 * Null gives false. Any URL containing "pic_default_" also gives false, so only other URLs
	 * count as usable.
	 */
	public static boolean isNeedUse(String strUrl) {
		if (strUrl == null) {
			return false;
		} else {
			return !strUrl.contains(sDefaultAvatarUrlSubString);
		}
	}
	
	public static int getDefaultDrawableId(int userId) {
		return getDefaultDrawableId(userId, true);
	}
	
	public static int getDefaultDrawableId(int descId, boolean isUser) {
		int[] drawableIds = null;
		
		if (isUser) {
			initUserDefaultDrawableIds();
			drawableIds = mUserDefaultDrawableIds;
		} else {
			initGroupDefaultDrawableIds();
			drawableIds = mGroupDefaultDrawableIds;
		}
		
		// The double modulo keeps negative ids in range. With length 8, id -3 gives -3, then 5,
		// then index 5; id 10 gives index 2.
		return drawableIds[(descId % drawableIds.length + drawableIds.length) % drawableIds.length];
	}
	
	/**
	 * Builds the array on first use only. Later calls keep the same array.
	 */
	private static void initUserDefaultDrawableIds() {
		if (mUserDefaultDrawableIds == null) {
			mUserDefaultDrawableIds = new int[] {
				R.drawable.ic_user_avtar_1,
				R.drawable.ic_user_avtar_2,
				R.drawable.ic_user_avtar_3,
				R.drawable.ic_user_avtar_4,
				R.drawable.ic_user_avtar_5,
				R.drawable.ic_user_avtar_6,
				R.drawable.ic_user_avtar_7,
				R.drawable.ic_user_avtar_8,
			};
		}
	}
	
	private static void initGroupDefaultDrawableIds() {
		if (mGroupDefaultDrawableIds == null) {
			mGroupDefaultDrawableIds = new int[] {
				R.drawable.ic_group_avtar_1,
				R.drawable.ic_group_avtar_2,
				R.drawable.ic_group_avtar_3,
				R.drawable.ic_group_avtar_4,
				R.drawable.ic_group_avtar_5,
				R.drawable.ic_group_avtar_6,
				R.drawable.ic_group_avtar_7,
				R.drawable.ic_group_avtar_8,
			};
		}
	}
}
