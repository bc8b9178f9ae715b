package com.fenlabex.utils;

/**
 * The events sent through {@link BroadcastCenter}.
 */
public enum BroadcastId {
	AdvertisementChange, CallLogChange, CallOutCreditChange, CallOutEnd, CallOutRecord, CallOutUpdate,
	ChangeTabInMainFrame, ChatBubbleInfo, ChatMsgInfo, ChatSessionInfo, CloudAlbumInfo, ConnectivityAction,
	ContactFriendInfo, ConversationStatus, FeedListChanged, FeedListChanged4User, FollowLoadFinished,
	FollowNewFeedTips, FriendInfo, LoginInfo, LoginInfoError, MyURLSpanClick, NewFriendInfo, NewVersionInfo,
	NotificationAvatarChanged, NotificationUserBgChanged, NotificationsLoadFinished, OnChannelConnect,
	OnChannelDisconnect, OnChannelShowDisconnect, OnNetNotifyFeeds, OnNetRefresh, OnNotificationReceived,
	OnTabButtonClick, RequestImageGalleryHideControlView, RequestImageGalleryShowControlView,
	RequestImageGalleryShowOrHideControlView, SmsReceived, StickerBroadcast, StickerNewBroadcast, UserBean,
	UserBeanError, VideoAlbumDataList, VideoAlbumSyncState, VideoAlbumUploadItem, WebRTC, WebRTC_Conductor
}
