/*
 * Holds app-wide values: integer codes for messages, results, shares and profile types, paging and
 * image limits, key strings, two 4x5 float matrices, and a few enums and static holder classes.
 * Most members are static final primitives or strings, which the compiler copies into every class
 * that reads them, so changing one needs those classes rebuilt. A smaller group are plain mutable
 * statics that start with the values shown and can be reassigned by any code at runtime.
 */
package com.fenlabex.constant;

public class Constant {

	/**
	 * This group uses 0, 1, 2, 3 and 6, skipping 4 and 5.
	 */
	public final static int UNKNOWN = 0;//param relatived
	public final static int NEAR_PEOPLE = 1;//param relatived
	public final static int SHAKE = 2;//param relatived
	public final static int BOTTLE = 3;//param relatived
	public final static int PRIVATE_CHAT_IN_GROUP = 6;// param relatived
	
	public final static String ANIM_ACTION_KEY = "ANIM_ACTION_KEY";
	public final static int EMOC_TAB_DEFAULT = 4;			
	public final static String LOGFILE_NAME = "MobileSolu_Weibo.log";							//file relatived
	public final static String LOGSHORT_NAME = "MoSo_UI";										//file relatived
	public final static String LOG_NAME = "MobileSolu_Weibo";									//file relatived
	public final static String TEMP_LOCATION_JPG = "sdcard/test.jpg";							//file relatived
	
	public static final boolean OPEN_AUTO_PLAY = false;
	public final static int FACEBOOK_CONTACTS = 5;	
	public final static int PHONE_CONTACTS = 4;	
	
	public final static byte WEIBO_DEL = 22;
	public final static int COMMON_PAGE_SIZE = 20;
	/**
	 * Derived from COMMON_PAGE_SIZE: 2*20 = 40, so changing the common size changes both.
	 */
	public final static int DOUBLE_PAGE_SIZE = 2*COMMON_PAGE_SIZE;
	public final static int GIFE_PAGE_SIZE = 8;
	public final static int AUTO_LIST_SIZE = 300;
			
	public static final int FOLLOW_ACTION = 1601;
	public static final int UNFOLLOW_ACTION = 1602;
	public static final int SEND_STICKER_CHAT = 10006;
	public static final int SEND_STICKER_COLLECT = 10007;
	public static final int UPDATE_CHAT_BACKGROUND = 10005;
	public final static int DISCUSS_ADD_RESULT_CODE_FINISH = 10002;
	/**
	 * Handler codes in use are 601 to 604, 607 and 608; 605 and 606 are not declared here.
	 */
	public static final int HANDLER_FINISH = 601;
	public static final int HANDLER_UPDATE = 602;
	public static final int HANDLER_POST_DEL = 603;
	public static final int HANDLER_POST_REPLY_LIST = 604;
	/**
	 * Its value 300 is also that of AUTO_LIST_SIZE and TWICE_CLICK_INTERVAL, so searching by
	 * number finds unrelated fields.
	 */
	public static final int NEWSLIST_DELETE = 300;
	public static final int HANDLER_LIKE_UNLIKE = 607;
	public static final int HANDLER_LIKE_PROFILE = 608;
	public static final int ATRESULT = 5;
	public static final int VIEW_GOON_UPDATE = 1510;
	public static final int VIEW_UPDATE = 1500;
	public static final int VIEW_REPLY = 1501;
	
	/**
	 * Twenty floats in four rows of five, the layout Android's ColorMatrix reads: each row
	 * computes one output channel (R, G, B, A) from input R, G, B, A plus an offset. Ones on the
	 * diagonal and zero offsets make this the identity, so colours pass through unchanged.
	 */
	public static final float[] BT_SELECTED = new float[] {
		1, 0, 0, 0, 0,
		0, 1,0, 0, 0,
		0, 0, 1,0, 0,
		0, 0, 0, 1,0
	};
	/**
	 * Each colour row computes the same sum 0.338R + 0.339G + 0.332B with no offset, so all three
	 * outputs are equal and the pixel turns grey; pure red (255, 0, 0) becomes about (86, 86, 86).
	 * The last row keeps alpha unchanged.
	 */
	public static final float[] BT_NOT_SELECTED = new float[] {
		0.338f, 0.339f, 0.332f, 0, 0,
		0.338f, 0.339f, 0.332f, 0, 0,
		0.338f, 0.339f, 0.332f, 0, 0,
		0, 0, 0, 1, 0
	};
	/**
	 * Share targets numbered 0 to 5 without gaps.
	 */
	public static final int Share_Like = 0;
	public static final int Share_RepostFB = 1;
	public static final int Share_RepostTW = 2;
	public static final int Share_ProfileFB = 3;
	public static final int Share_ProfileTW = 4;
	public static final int Share_ForNone = 5;

	public static final int PROFILE_RENAME = 1000;
	public static final int PROFILE_SAYHI = 1001;
	public static final int PROFILE_REPORT = 1002;
	
	public static final int TWICE_CLICK_INTERVAL = 300; 
	public static final int CHAT_SEND_IMAGE_QUALITY = 90;
	public static final int CHAT_SEND_IMAGE_MAX_LEN = 960;
	/**
	 * Integer division of CHAT_SEND_IMAGE_MAX_LEN: 960 / 2 = 480.
	 */
	public static final int CHAT_MIDDLE_IMAGE_MAX_LEN = CHAT_SEND_IMAGE_MAX_LEN / 2;
	public static final int CHAT_GETCHATHISTORYCOUNT = 20;
	public static final String HOST_URI = "www.social.example";
    public static final String APP_URL_key = "fbYOUR_FACEBOOK_APP_IDdidi://test";
	/**
	 * Most of these strings equal their field names, while HISTORY_DATA, MAXSTICKER_DATA and
	 * FIRST_RUN use dotted values; renaming a field leaves its string unchanged, but editing the
	 * string changes the key.
	 */
	public static final String LOCAL_LAST_UPDATE_TIME = "LOCAL_LAST_UPDATE_TIME";
	public static final String LOCAL_LAST_KNOWN_LOCATION = "LOCAL_LAST_KNOWN_LOCATION";	
	public static final String LOCAL_COMMENTLISTCACHE = "LOCAL_COMMENTLISTCACHE";
	public static final String HISTORY_DATA = "com.fenlabex.HISTORY_DATA";
	public static final String MAXSTICKER_DATA = "com.digi.MAX_STICKER_DATA";
	public static final String FIRST_RUN = "com.digi.FIRST_RUN";
	public final static int RECENT_STICKERS_SIZE = 24;
	/**
	 * Not final, so 0.5 and 0.7 are only starting values that any code may reassign.
	 */
	public static float FaceScaleInPost = 0.5f;
	public static float FaceScale = 0.7f;
	public static final String LOCAL_SOUND_MODE = "LOCAL_SOUND_MODE";
    public static final String LOCAL_UNVERIFIED_MOBILE_NUMBER = "LOCAL_UNVERIFIED_MOBILE_NUMBER";
    public static final String LOCAL_UNVERIFIED_MOBILE_COUNTRY_CODE = "LOCAL_UNVERIFIED_MOBILE_COUNTRY_CODE";
	public static final String LOCAL_UNVERIFIED_EMAIL = "LOCAL_UNVERIFIED_EMAIL";
	public static final String LOCAL_MOBILE_CONTACT_UPLOAD_STATE = "LOCAL_MOBILE_CONTACT_UPLOAD_STATE";
	public static final String LOCAL_FACEBOOK_CONTACT_UPLOAD_STATE = "LOCAL_FACEBOOK_CONTACT_UPLOAD_STATE";
	public static final String LOCAL_SKYPE_CONTACT_UPLOAD_STATE = "LOCAL_SKYPE_CONTACT_UPLOAD_STATE";
	public static final String LOCAL_EMAIL_CONTACT_UPLOAD_STATE = "LOCAL_EMAIL_CONTACT_UPLOAD_STATE";
	public static final String LOCAL_MOBILE_CONTACT_MATCHED = "LOCAL_MOBILE_CONTACT_MATCHED";
	public static final String LOCAL_LAST_FEED_ID = "LOCAL_LAST_FEED_ID";
	
	public static final int UPDATE_PLAY_COUNT = 2005;
	public static final int VIEW_PLAY_BTN_CLICK = 1200;
	public static final int MSG_DONE_GET_LOCATION = 101;
	/**
	 * These byte codes (3, 5, 6, 11, 51) and WEIBO_DEL (22) all fit in a signed byte.
	 */
	public static final byte ACTIVITY_TYPE_EDITSTATUSES = 3;
	public static final byte ACTIVITY_TYPE_EDIT_COMMENT = 5;
	public static final byte ACTIVITY_TYPE_EDIT_RETW = 6;
	public static final byte ACTIVITY_TYPE_REPLYCOMMENT = 11;
	public static final byte RETW_STATUSES = 51;
	public static final int PROFILE_INTENT_CHAT = 109;
	public static final int VOICE_LEN_FACTOR = 3000;	//Divided by 3000
	public static final int MINI_SCREEN_LIST_SIZE = 3;
	public static final int SCREEN_LIST_SIZE = 2*4;
	public static final int SET_AVATAR_WIDTH = 320;
	/**
	 * 2 * 320 = 640.
	 */
	public static final int SET_AVATAR_WIDTH_BIG = 2 * SET_AVATAR_WIDTH;
	public static final int SET_AVATAR_IMAGE_QUALITY = 95;
	/**
	 * Held as int; cast to byte, 255 would become -1.
	 */
	public static final int CHAT_TYPE_DISC = 255;
	public static final int POST_MAX_BITMAP_SIZE = 720;
	public static final int AUTO_LOAD_FROM_ITEM_COUNT = 8;
	public static final int RELOAD_COMMENT_SIZE = 50;
	/**
	 * Tied to RELOAD_COMMENT_SIZE, so both are 50 and change together.
	 */
	public static final int RELOAD_LIKE_LIST_SIZE = RELOAD_COMMENT_SIZE;	
	/**
	 * A String, not a number: it needs parsing before numeric use, e.g. Utilities.parseInt gives
	 * 20.
	 */
	public static final String MESSAGE_READ_CACHE_COUNT = "20";
	public static final int VIEW_REPLY_OK = 1515;
	public static final int VIEW_DETAIL_LIKE_CLICK = 1505;
	public static final int VIEW_DETAIL_UNLIKE_CLICK = 1506;
	public static final int ONCE_LOAD_MSG_COUNT = 500;
	
	/**
	 * From here on the fields are not final, so they are not compile-time constants, cannot be
	 * switch case labels, and hold whatever was last assigned.
	 */
	public static boolean OPEN_SWAP_ACTIVITY = true;
	public static boolean GET_LOCATION_DECODE_POS = true;
	public static int MESSAGE_AT = 3;
	public static int MESSAGE_COMMENT = 4;
	public static int MESSAGE_PRIVATE = 5;
	/**
	 * HEIGHT, WIDTH and DENSITY_DPI stay 0 until some code assigns them, so readers must handle
	 * zero.
	 */
	public static int HEIGHT = 0;
	public static int WIDTH = 0;
	public static int DENSITY_DPI = 0;
	/**
	 * 320*6 = 1920.
	 */
	public static int MAX_DISPLAY_BITMAP = 320*6; 
	public static boolean isChatWithMobielFriend = true;
	public static boolean isTempChatWithMobileFriend = true;
	/**
	 * 60*1000 is computed as the int 60000, then widened to long.
	 */
	public static long chatItemMaxTimeInterval = 60*1000;
	
	public static class BackgroundType{
		public static final int Unknow = 0;
		public static final int External = 1;
		public static final int Internal = 2;
	}
	
	/**
	 * Ordinals run from 0 (Recent) to 10 (StickerNULL) in declaration order; inserting or
	 * reordering constants shifts ordinal() and values() positions.
	 */
	public enum EmocType {
		Recent,
		Emoji,
		StickerDefault,
		StickerCustom,
		StickerKeyWord,
		StickerSearch,
		StickerCollect,
		StickerBroast,
		StickerFavor,
		StickerNewBroast,
		StickerNULL
		}

	/** Broadcast actions (by name) of the old social screens. */
	public enum SocialBroastFlag {
		EXPLORE_WORLD_LOAD_FINISHED,
		FOLLOW_LOAD_FINISHED,
		FOLLOW_NEW_FEED_TIPS,
		NOTIFICATIONS_LOAD_FINISHED,
		SPACE_LOAD_FINISHED
	}
		
	    /**
	     * Animation codes 0 to 6 without gaps.
	     */
	    public static final int ACTIVITY_ANIM_LEFT_ENTER = 0;
	    public static final int ACTIVITY_ANIM_RIGHT_LEAVE = 1;
		public static final int ACTIVITY_ANIM_UP_ENTER = 2;
	    public static final int ACTIVITY_ANIM_DONW_LEAVE = 3;
	    public static final int ACTIVITY_ANIM_PARTIAL = 4;
	    public static final int ACTIVITY_ANIM_SCALE = 5;
	    public static final int ACTIVITY_ANIM_LEFT_SLIDE = 6;
	    
	    /**
	     * Profile types use every value from 0 to 22 exactly once; SELF (0) is declared after
	     * NEARBY (1), so source order is not numeric order.
	     */
	    public static final int PROFILE_TYPE_NEARBY = 1;
	    public static final int PROFILE_TYPE_SELF = 0;
		public static final int PROFILE_TYPE_FRIEND = 2;
		public static final int PROFILE_TYPE_CONTACT_FRIEND = 3;
		public static final int PROFILE_TYPE_FACEBOOK_FRIEND = 4;
		public static final int PROFILE_TYPE_SKYPE_FRIEND = 5;
		
		public static final int PROFILE_TYPE_CONTACT_FRIEND_ADDED = 6;
		public static final int PROFILE_TYPE_FACEBOOK_FRIEND_ADDED = 7;
		public static final int PROFILE_TYPE_SKYPE_FRIEND_ADDED = 8;
		public static final int PROFILE_TYPE_FRIEND_REQUEST = 9;
		public static final int PROFILE_TYPE_SHAKING = 10;
		public static final int PROFILE_TYPE_NEWSFEED = 11;
		public static final int PROFILE_TYPE_FINDBYID = 12;
		public static final int PROFILE_TYPE_BOTTLE_LIST = 13;
		public static final int PROFILE_TYPE_CHAT_LIST = 14;
		public static final int PROFILE_TYPE_AUTO_DETECT_NOT_FRIEND = 15;
		public static final int PROFILE_GROUP_MEMBER = 16;
		public static final int PROFILE_BOTTLE_CHAT = 17;
		public static final int PROFILE_TYPE_NOTI_FRIEND_RECOMMEND = 18;
		public static final int PROFILE_TYPE_NOTI_FRIEND_COMFIRM = 19;
		public static final int PROFILE_TYPE_NOTI_FOLLOW = 20;
		public static final int PROFILE_TYPE_NOTI_GROUP_JOIN = 21;
		public static final int PROFILE_TYPE_FOLLOW_REQUEST = 22;
		
	/**
	 * Each value from 0 to 31 appears once except 15; ANIM_START and ANIM_STOP (16, 17) sit beside
	 * EXPLORE_WORLD out of numeric order.
	 */
	public static class SocialType {
		public static final int REFRESH_LIST = 0;
		public static final int LIST_EMPTY = 1;
		public static final int FOOT_END = 2;
		public static final int HIDE_ALL = 3;
		public static final int SHAKE_FOOT = 4;
		public static final int FOOT_VIEW_MORE = 5;
		public static final int LOAD_NEW = 6;
		public static final int LOAD_MORE = 7;
		public static final int LOAD_END = 8;
		public static final int LOAD_NEW_FORCED = 9;
		public static final int FOLLOW = 10;
		
		public static final int EXPLORE_WORLD = 11;
		public static final int EXPLORE_WORLD_ANIM_START = 16;
		public static final int EXPLORE_WORLD_ANIM_STOP = 17;
		
		public static final int NOTI = 12;
		public static final int SPACE = 13;
		public static final int NEW_FEED_NOTI = 14;
		public static final int SHARE_FB_TW = 18;
		public static final int NEW_FEEDS_TIPS = 19;
		public static final int NEW_NOTI_TIPS = 20;
		public static final int SEND_NEW_FEED = 21;
		
		public static final int TYPE_LIST = 22;
		public static final int TYPE_HEAD = 23;
		public static final int SPACE_AVATAR_ICON = 24;
		public static final int SPACE_AVATAR_BG = 25;
		public static final int TAG_HOT_LIST = 26;
		public static final int TAG_TOP_LIST = 27;
		public static final int CITY_HOT_LIST = 28;
		public static final int CITY_TOP_LIST = 29;
		public static final int WORLD_TOP_LIST = 30;
		public static final int SPACE_LIKE_LIST = 31;
	}
	
	/**
	 * Instances carry no state, since every field and nested type here is static.
	 */
	public Constant()
	{
		
	}
}
