/*
 * Chat item for an image or sticker message, holding server URLs, local file paths, a small-image
 * size, a file size and sticker ids. toJson and fromJson write and read these under
 * JsonKey.ChatItemKey names, with the size as a "width,height" string; the hash id, hash type,
 * local uri and transpose fields belong to neither. For display, local paths take precedence over
 * server URLs when present. isNeedManualDownload combines type, size, network and cache checks
 * into one flag.
 */
package com.fenlabex.baseinfo;

import android.graphics.Point;
import android.text.TextUtils;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.constant.JsonKey;
import com.fenlabex.utils.LogUtility;
import com.global.context.helper.GlobalContextHelper;

import net.frakbot.imageviewex.FileCacheManager;
import net.frakbot.imageviewex.ImageViewNext;

public class ChatImageItem extends ChatItem {
	private String mSticker; // sticker
	private String mSmallImageUrl; // 中等图url
	private String mOrigImageUrl; // 原图url
	private String mFirstImageUrl; // 首条(参考)图url
	private String mLocalSmallImage; // 本地中等图 url
	private String mLocalOrigImage; // 本地原图 url
	private Point mSmallImageSize; 	// 图片大小
	private int mFileSize; // img 文件大小
	private int mOpenStickerId; // 新图id
	private String mHashId; // 云相册的 hash id (a picture or video sent from the cloud album)
	private int mHashType; // 0 picture, 1 video
	private String mLocalUri; // the album item's file on this device
	private int mTranspose; // the video's transpose
	
	@Override
	public void toJson(FastJSONObject obj) {
		super.toJson(obj);

		// An exception from any put is logged and skips the puts after it, so later keys can be
		// missing from obj.
		try {
			obj.put(JsonKey.ChatItemKey.sticker.name(), mSticker);
			obj.put(JsonKey.ChatItemKey.middleImgUrl.name(), mSmallImageUrl);
			obj.put(JsonKey.ChatItemKey.originImgUrl.name(), mOrigImageUrl);
			obj.put(JsonKey.ChatItemKey.firstImgUrl.name(), mFirstImageUrl);
			obj.put(JsonKey.ChatItemKey.fileSize.name(), mFileSize);
			obj.put(JsonKey.ChatItemKey.smallImgSize.name(), getSmallImageSizeByString());
			obj.put(JsonKey.ChatItemKey.localSmallImgPath.name(), mLocalSmallImage);
			obj.put(JsonKey.ChatItemKey.localOriginImgPath.name(), mLocalOrigImage);
			obj.put(JsonKey.ChatItemKey.openStickerId.name(), mOpenStickerId);
		} catch (Exception e) {
			LogUtility.error(e);
		}
	}

	@Override
	public void fromJson(FastJSONObject obj) {
		super.fromJson(obj);

		// String keys are read with a null default, so absent URLs and paths stay null.
		setSticker(obj.optString(JsonKey.ChatItemKey.sticker.name(), null));
		setSmallImageUrl(obj.optString(JsonKey.ChatItemKey.middleImgUrl.name(), null));
		setOriginImageUrl(obj.optString(JsonKey.ChatItemKey.originImgUrl.name(), null));
		setFirstImageUrl(obj.optString(JsonKey.ChatItemKey.firstImgUrl.name(), null));
		setFileSize(obj.optInt(JsonKey.ChatItemKey.fileSize.name()));
		// An absent or empty size string parses to (0, 0), not null. A null size written by toJson
		// as "" therefore comes back as (0, 0), which fails the size test in isNeedManualDownload.
		setSmallImageSizeByString(obj.optString(JsonKey.ChatItemKey.smallImgSize.name(), null));
		setLocalSmallImage(obj.optString(JsonKey.ChatItemKey.localSmallImgPath.name(), null));
		setLocalOriginImage(obj.optString(JsonKey.ChatItemKey.localOriginImgPath.name(), null));
		setOpenStickerId(obj.optInt(JsonKey.ChatItemKey.openStickerId.name()));
	}

	public String getSticker() {
		return mSticker;
	}

	public void setSticker(String sticker) {
		this.mSticker = sticker;
	}

	public String getSmallImageUrl() {
		return mSmallImageUrl;
	}

	public void setSmallImageUrl(String middle_image_url) {
		this.mSmallImageUrl = middle_image_url;
	}

	public String getOriginImageUrl() {
		return mOrigImageUrl;
	}

	public void setOriginImageUrl(String orig_image_url) {
		this.mOrigImageUrl = orig_image_url;
	}

	public String getFirstImageUrl() {
		return mFirstImageUrl;
	}

	public void setFirstImageUrl(String url) {
		this.mFirstImageUrl = url;
	}

	public int getFileSize() {
		return mFileSize;
	}

	public void setFileSize(int size) {
		this.mFileSize = size;
	}

	public Point getSmallImageSize() {
		return mSmallImageSize;
	}

	public void setSmallImageSize(Point size) {
		this.mSmallImageSize = size;
	}

	public String getLocalSmallImage() {
		return mLocalSmallImage;
	}

	public void setLocalSmallImage(String local_middle_image) {
		this.mLocalSmallImage = local_middle_image;
	}

	public String getLocalOriginImage() {
		return mLocalOrigImage;
	}

	public void setLocalOriginImage(String local_orig_image) {
		this.mLocalOrigImage = local_orig_image;
	}

	public int getOpenStickerId() {
		return mOpenStickerId;
	}

	public void setOpenStickerId(int id) {
		this.mOpenStickerId = id;
	}

	/**
	 * Keeps the device paths from the local copy of the item, so an item refreshed from JSON still
	 * points at files already saved here; a local item of another type only gets the base update.
	 */
	@Override
	public void updateFromLocal(ChatItem localItem) {
		if (localItem != null) {
			super.updateFromLocal(localItem);
			if (localItem instanceof ChatImageItem) {
				ChatImageItem imageItem = (ChatImageItem) localItem;
				setLocalSmallImage(imageItem.mLocalSmallImage);
				setLocalOriginImage(imageItem.mLocalOrigImage);
			}
		}
	}

	/**
	 * Splits at the first comma: "640,480" gives (640, 480). With no comma the result is (0, 0).
	 * If the width parses but the height does not, x keeps its value and y stays 0, so "640,abc"
	 * gives (640, 0).
	 */
	private Point convertStringToSize(String sizeStr) {
		Point size = new Point();
		if (sizeStr != null && sizeStr.indexOf(',') != -1) {
			try {
				int commaIndex = sizeStr.indexOf(',');
				if (commaIndex != -1) {
					String widthStr = sizeStr.substring(0, commaIndex);
					String heightStr = sizeStr.substring(commaIndex + 1,
							sizeStr.length());
					size.x = Integer.parseInt(widthStr);
					size.y = Integer.parseInt(heightStr);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return size;
	}

	public void setSmallImageSizeByString(String sizeStr) {
		mSmallImageSize = convertStringToSize(sizeStr);
	}

	/**
	 * A null size gives an empty string.
	 */
	private String convertSizeToString(Point size) {
		String str = "";
		if (size != null) {
			str = size.x + "," + size.y;
		}
		return str;
	}

	public String getSmallImageSizeByString() {
		return convertSizeToString(mSmallImageSize);
	}

	/**
	 * True for a named sticker, a non-zero open sticker id, or an original path or URL ending in
	 * .gif; isDefaultSticker checks only the first of these.
	 */
	public boolean isSticker() {
		return (getSticker() != null && !TextUtils.isEmpty(getSticker()))
				|| mOpenStickerId != 0
				|| (mOrigImageUrl != null && mOrigImageUrl.endsWith(".gif"))
				|| (mLocalOrigImage != null && mLocalOrigImage.endsWith(".gif"));
	}
	
	/**
	 * Prefers local paths to server URLs, and uses the original instead of the medium image when
	 * the original ends in .gif. For example, with no local small path, server small a.jpg and
	 * local original b.gif, the result is b.gif.
	 */
	public String getSmallShowUrl(){
		String middleImageUrl = mLocalSmallImage == null ? mSmallImageUrl : mLocalSmallImage;
		String originImageUrl = mLocalOrigImage == null ? mOrigImageUrl : mLocalOrigImage;
		if(originImageUrl != null && originImageUrl.endsWith(".gif")){
			middleImageUrl = originImageUrl;
		}
		
		return middleImageUrl;
	}
	
	public String getBigShowUrl(){
		return mLocalOrigImage == null ? mOrigImageUrl : mLocalOrigImage;
	}
	
	/**
	 * Both local paths must be set; having only one counts as not local.
	 */
	public boolean isLocal(){
		return getLocalSmallImage() != null && getLocalOriginImage() != null;
	}
	
	public boolean isGif(){
		return (mLocalOrigImage != null && mLocalOrigImage.endsWith(".gif")) ||
				(mOrigImageUrl != null && mOrigImageUrl.endsWith(".gif"));
	}
	
	public boolean isDefaultSticker(){
		return getSticker() != null && !TextUtils.isEmpty(getSticker());
	}
	
	/**
	 * The size test passes when mSmallImageSize is null or both sides are at least 120. A parsed
	 * (0, 0) fails it. A file size of 0 or less counts as over the limit. On top of that, the
	 * small-show url must not have cache status Loaded yet.
	 */
	public boolean isNeedManualDownload(){
		// size limits: 2 MB on wifi, 30 KB on other networks
		boolean ret = mFirstImageUrl != null && !isDel() && !isClientDel() && 
				!isLocal() && isGif() && !isDefaultSticker() &&
				(mSmallImageSize == null ||
						(mSmallImageSize.x >= 120 &&
								 mSmallImageSize.y >= 120)) && 
						(GlobalContextHelper.getSingleton().getNetType()
								== GlobalContextHelper.NetState.WIFI ? (mFileSize > 2097152 || mFileSize <= 0)
								: (mFileSize > 30720 || mFileSize <= 0));
		
		// The cache is checked only after every other condition has passed, and a small-show URL
		// whose status is already Loaded makes the result false.
		if(ret){
			String realUrl = getSmallShowUrl();
			FileCacheManager.CacheStatus status = ImageViewNext.getCacheStatus(realUrl);
			ret = status != FileCacheManager.CacheStatus.Loaded;
		}
		
		return ret;	
	}

	@Override
	public String toString() {
		return super.toString() + "|| " + mSticker + "+ " + mSmallImageUrl + "+ " + mOrigImageUrl + "+ " + mFirstImageUrl
				+ "+ " + mSmallImageSize + "+ " + mFileSize + "+ " + mLocalSmallImage + "+ "
				+ mLocalOrigImage + "+ " + mOpenStickerId;
	}

	public String getHashId() {
		return mHashId;
	}

	public int getHashType() {
		return mHashType;
	}

	public String getLocalUri() {
		return mLocalUri;
	}

	public int getTranspose() {
		return mTranspose;
	}
}
