/*
 * Holds an advertisement shown as a chat message. It carries app details, a screenshot or video
 * with its size, click actions for the image and the bottom text, and the text shown in the
 * message list. fromServerJson reads these from the ad_info_android object of a server message and
 * caches the ad data, while toJson and fromJson save and restore the same fields under JsonKey
 * names. Both read paths parse the screenshot size into width and height, then keep the launch
 * intent of the first listed package that the device can launch. The item cannot be forwarded or
 * copied.
 */
package com.fenlabex.baseinfo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.SpannableString;
import android.text.Spanned;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.callout.AdvertisementData;
import com.fenlabex.constant.JsonKey;
import com.fenlabex.utils.LogUtility;
import com.global.context.helper.GlobalContextHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatAdvertisementItem extends ChatItem {

	/**
	 * Values for mAppImgType.
	 */
	public class ImageType {
		
		public static final int IMAGE = 0;
		public static final int VIDEO = 1;
	}
	
	/**
	 * Values for the click action fields, matching the codes listed in the mClickImgActionType
	 * comment.
	 */
	public class ActionType {
		/**
		 * 跳转到应用商店
		 */
		public static final int OPEN_STORE = 0;
		/**
		 * 打开H5网页
		 */
		public static final int OPEN_WEB_URL = 1;
		/**
		 * 播放
		 */
		public static final int OPEN_VIDEO = 2;
		
	}
	
	/**
	 * 应用图标
	 */
	private String mAppIcon;
	/**
	 * 应用名称
	 */
	private String mAppName;
	/**
	 * 应用评论数
	 */
	private int mAppReviewCount;
	/**
	 * 应用评分
	 */
	private float mAppStarCount;
	/**
	 * 应用描述
	 */
	private String mAppDesc;
	/**
	 * 应用图片
	 */
	private String mAppImg;
	/**
	 * 图片类型 ： ImageType  0：图片，1：视频
	 */
	private int mAppImgType;
	/**
	 * 图片大小
	 * eg: 100*100
	 */
	private String mScreenShotSize;
	/**
	 * 视频
	 */
	private String mVideoUrl;
	/**
	 * web url
	 */
	private String mWebViewUrl;
	/**
	 * 点击图片效果 ： 0 跳转到应用商店   1 打开网页   2 播放视频
	 */
	private int mClickImgActionType;
	/**
	 * 底部显示文案
	 */
	private String mBottomActionContent;
	/**
	 * 点击底部类型
	 */
	private int mClickBottomActionType;
	/**
	 * 消息列表显示
	 */
	private String mMsgListText;
	
	/**
	 * Parsed from mScreenShotSize by parseImgSize; they keep their old values, 0 on a new item,
	 * when the size text has no digits*digits match.
	 */
	private int mImgWidth;
	private int mImgHeight;
	
	public void setAppIcon(String iconUrl) {
		mAppIcon = iconUrl;
	}
	
	public String getAppIcon() {
		return mAppIcon;
	}
	
	public void setAppName(String appName) {
		mAppName = appName;
	}
	
	public String getAppName() {
		return mAppName;
	}
	
	public void setAppReviewCount(int reviewCount) {
		mAppReviewCount = reviewCount;
	}
	
	public int getAppReviewCount() {
		return mAppReviewCount;
	}
	
	public void setAppStarCount(float starCount) {
		mAppStarCount = starCount;
	}
	
	public float getAppStarCount() {
		return mAppStarCount;
	}
	
	public void setAppDesc(String desc) {
		mAppDesc = desc;
	}
	
	public String getAppDesc() {
		return mAppDesc;
	}
	
	public void setAppImg(String img) {
		mAppImg = img;
	}
	
	public String getAppImg() {
		return mAppImg;
	}
	
	public void setAppImgType(int imgType) {
		mAppImgType = imgType;
	}
	
	public int getAppImgType() {
		return mAppImgType;
	}
	
	public void setScreenShotSize(String size) {
		mScreenShotSize = size;
	}
	
	public String getScreenShotSize() {
		return mScreenShotSize;
	}
	
	public void setVideoUrl(String videoPath) {
		mVideoUrl = videoPath;
	}
	
	public String getVideoUrl() {
		return mVideoUrl;
	}
	
	public void setWebViewUrl(String webUrl) {
		mWebViewUrl = webUrl;
	}
	
	public String getWebViewUrl() {
		return mWebViewUrl;
	}
	
	public void setClickImgActionType(int type) {
		mClickImgActionType = type;
	}
	
	public int getClickImgActionType() {
		return mClickImgActionType;
	}
	
	public void setBottomActionContent(String content) {
		mBottomActionContent = content;
	}
	
	public String getBottomActionContent() {
		return mBottomActionContent;
	}
	
	public void setClickBottomActionType(int type) {
		mClickBottomActionType = type;
	}
	
	public int getClickBottomActionType() {
		return mClickBottomActionType;
	}

	public int getImgWidth() {
		return mImgWidth;
	}

	public int getImgHeight() {
		return mImgHeight;
	}

	/**
	 * Assigned only by fromJson and fromServerJson, so it is null on an item that neither has
	 * populated.
	 */
	public AdvertisementData.AppDataV3 getAppData() {
		return appData;
	}

	/**
	 * Ad messages are excluded from forwarding.
	 */
	@Override
	public boolean canForward(){
		return false;
	}
	
	/**
	 * Ad messages are excluded from copying.
	 */
	@Override
	public boolean canCopy(){
		return false;
	}
	
	@Override
	public void toJson(FastJSONObject json) {
		// Writes the base chat fields first; the ad fields below are added to the same object.
		super.toJson(json);
		// Any exception is logged, and the keys after the failing one are not written, so the
		// object can end up partial.
		try {
			json.put(JsonKey.ChatItemKey.appIcon.name(), mAppIcon);
			json.put(JsonKey.ChatItemKey.appName.name(), mAppName);
			json.put(JsonKey.ChatItemKey.appReviewCount.name(), mAppReviewCount);
			json.put(JsonKey.ChatItemKey.appStarCount.name(), (Float)mAppStarCount);
			json.put(JsonKey.ChatItemKey.appDesc.name(), mAppDesc);
			json.put(JsonKey.ChatItemKey.appImg.name(), mAppImg);
			json.put(JsonKey.ChatItemKey.appImgType.name(), mAppImgType);
			json.put(JsonKey.ChatItemKey.screenShotSize.name(), mScreenShotSize);
			json.put(JsonKey.ChatItemKey.videoUrl.name(), mVideoUrl);
			json.put(JsonKey.ChatItemKey.webViewUrl.name(), mWebViewUrl);
			json.put(JsonKey.ChatItemKey.clickImgActionType.name(), mClickImgActionType);
			json.put(JsonKey.ChatItemKey.bottomActionContent.name(), mBottomActionContent);
			json.put(JsonKey.ChatItemKey.clickBottomActionType.name(), mClickBottomActionType);
			json.put(JsonKey.ChatItemKey.msgListText.name(), mMsgListText);
			
			json.put(JsonKey.ChatItemKey.appStoreUrl.name(), appData.storeUrl);
			// Stores the package list as a JSON string rather than a nested array; fromJson parses
			// it back with parseArray.
			FastJSONArray josnArray = new FastJSONArray(); 
			for (int i=0;i<appData.packageNameList.size();i++){
				josnArray.add(appData.packageNameList.get(i));
			}
			json.put(JsonKey.ChatItemKey.packageNameList.name(), josnArray.toJSONString());
			json.put(JsonKey.ChatItemKey.adId.name(), appData.adId);
		} catch (Exception e) {
			LogUtility.error("ChatAdvertisementItem", e);
		}
	}
	
	@Override
	public void fromJson(FastJSONObject json) {
		// Mirrors toJson with the same keys, then parses the size and rebuilds appData and its
		// launch intent, since the intent is not saved.
		super.fromJson(json);
		mAppIcon = json.optString(JsonKey.ChatItemKey.appIcon.name());
		mAppName = json.optString(JsonKey.ChatItemKey.appName.name());
		mAppReviewCount = json.optInt(JsonKey.ChatItemKey.appReviewCount.name());
		mAppStarCount = json.getFloatValue(JsonKey.ChatItemKey.appStarCount.name());
		mAppDesc = json.optString(JsonKey.ChatItemKey.appDesc.name());
		mAppImg = json.optString(JsonKey.ChatItemKey.appImg.name());
		mAppImgType = json.optInt(JsonKey.ChatItemKey.appImgType.name());
		mScreenShotSize = json.optString(JsonKey.ChatItemKey.screenShotSize.name());
		mVideoUrl = json.optString(JsonKey.ChatItemKey.videoUrl.name());
		mWebViewUrl = json.optString(JsonKey.ChatItemKey.webViewUrl.name());
		mClickImgActionType = json.optInt(JsonKey.ChatItemKey.clickImgActionType.name());
		mBottomActionContent = json.optString(JsonKey.ChatItemKey.bottomActionContent.name());
		mClickBottomActionType = json.optInt(JsonKey.ChatItemKey.clickBottomActionType.name());
		mMsgListText = json.optString(JsonKey.ChatItemKey.msgListText.name());
		// Must run after mScreenShotSize is assigned above.
		parseImgSize();
		
		appData = new AdvertisementData.AppDataV3();
		appData.storeUrl = json.optString(JsonKey.ChatItemKey.appStoreUrl.name());
		appData.adId = json.optString(JsonKey.ChatItemKey.adId.name());
		// Reverses toJson's encoding of the package list as a JSON string.
		FastJSONArray packageList = FastJSONArray.parseArray(json.optString(JsonKey.ChatItemKey.packageNameList.name()));
		for (int i = 0; i < packageList.size(); i++) {
			appData.packageNameList.add(packageList.getString(i));
		}
		
		// Keeps the launch intent of the first package, in list order, that the device can launch.
		// Packages with no launch intent, or whose lookup throws, are skipped, and launchIntent is
		// not assigned if none match.
		PackageManager packageManager = GlobalContextHelper.getContext().getPackageManager(); 
		for (String packageName : appData.packageNameList){
			try {
				Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
				if (launchIntent == null){
					continue;
				}
				appData.launchIntent = launchIntent;
				break;
			} catch (Exception e){}
		}
	}
	
	private void parseImgSize(){
		// Matches digits, a literal asterisk, then digits; for example, "100*100" gives a width of
		// 100 and a height of 100.
		Pattern pt = Pattern.compile("([0-9]+)\\*([0-9]+)");  
		Matcher matcher = pt.matcher(mScreenShotSize);  
		// Each match overwrites the previous one, so with several pairs the last one wins. A
		// number too large for int throws, the error is printed, and the rest of that match is
		// skipped.
		while (matcher.find()) {  
			try {
				String width = matcher.group(1);  
				mImgWidth = Integer.parseInt(width);
				
				String height = matcher.group(2);  
				mImgHeight = Integer.parseInt(height);
			} catch ( Exception e){
				e.printStackTrace();
			}
		}  
	}
	
	@Override
	protected void fromServerJson(FastJSONObject json, FastJSONObject message) {
		super.fromServerJson(json, message);
		
		// The ad fields sit in a nested ad_info_android object, which replaces message for every
		// read below.
		message = message.optJSONObject("ad_info_android");
		mAppIcon = message.optString("app_icon");
		mAppName = message.optString("app_name");
		mAppReviewCount = message.optInt("app_review_count");
		mAppStarCount = message.getFloatValue("app_star_count");
		mAppDesc = message.optString("app_desc");
		mAppImg = message.optString("app_img");
		mAppImgType = message.optInt("app_img_type");
		mScreenShotSize = message.optString("screenshot_size");
		mVideoUrl = message.optString("video_url");
		mWebViewUrl = message.optString("web_view_url");
		mClickImgActionType = message.optInt("click_img_action_type");
		mBottomActionContent = message.optString("bottom_action_content");
		mClickBottomActionType = message.optInt("click_bottom_action_type");
		mMsgListText = message.optString("msg_list_text");
		parseImgSize();

		appData = new AdvertisementData.AppDataV3();
		appData.storeUrl = message.optString("store_url");
		appData.adId = message.optString("adid");
		// When the server sends no package list, packageNameList is left as the new AppDataV3
		// created it.
		FastJSONArray packageList = message.getJSONArray("package_name_list");
		if (packageList != null) {
			for (int i = 0; i < packageList.size(); i++) {
				appData.packageNameList.add(packageList.getString(i));
			}
		}
		
		// Registers the ad data with the shared AdvertisementData cache; only this server path
		// does so, and fromJson does not.
		AdvertisementData.getInstance().addChatMessageAdToCache(appData);
		
		PackageManager packageManager = GlobalContextHelper.getContext().getPackageManager(); 
		for (String packageName : appData.packageNameList){
			try {
				Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
				if (launchIntent == null){
					continue;
				}
				appData.launchIntent = launchIntent;
				break;
			} catch (Exception e){}
		}
	}

	@Override
	public Spanned getChatMsgInfoText(Context context) {
		// The message-list preview shows mMsgListText with no extra styling.
		return new SpannableString(mMsgListText);
	}
	
	/**
	 * Store URL, ad id, package names and the resolved launch intent, created fresh by each JSON
	 * read path.
	 */
	private AdvertisementData.AppDataV3 appData;
}
