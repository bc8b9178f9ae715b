package com.fenlabex.constant;

/**
 * Enum names are the key text as written, so renaming a constant changes what name() returns.
 */
public class JsonKey {
	public static enum ChatItemKey{
		ownerId,
		ownerName,
		ownerIconUrl,
		serverTime,
		clientTime,
		msgType,
		isDel,
		isClientDel,
		msgText,
		forwardMsgId,
		bubbleName,		
		sticker,
		smallImgUrl,
		middleImgUrl,
		originImgUrl,
		firstImgUrl,
		fileSize,
		smallImgSize,
		localSmallImgPath,
		localOriginImgPath,
		openStickerId,
		voiceUrl,
		isVoicePlayed,
		voiceTime,
		voiceType,
		localVoicePath,
		userId,
		userName,
		userIconUrl,
		userPhoneNumber,
		title,
		iconUrl,
		url
	}
	
	public static enum NewFriendKey{
		last_update_time,
		list,
		id,
		profile_image_url2,
		original_name,
		name,
		time,
		isFriend,
		req_content,
		from_type,
		suggest_type,
		mobile
	}
	
	public static enum ChatMsgKey{
		mid,
		sid,
		fid,
		fname,
		type,
		sicon,
		sname,
		mtype,
		text,
		time,
		unreadCnt, 
		is_voice_played, 
		max_been_read_id,
		max_sent_ok_id
	}
}
