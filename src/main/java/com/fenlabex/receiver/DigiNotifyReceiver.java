/*
 * Handles broadcasts whose first argument is a Bundle holding a JSON string under "msg", with a
 * "t" kind and an "ms" array of entries. onReceive hands the same arguments to the chat, audio and
 * notification handlers in turn. Each handler parses the payload again and keeps only the entries
 * it recognises. Chat entries become ChatItems that update read marks, typing users, notifications
 * and the friend list, then are sorted by session and fed into their sessions before media is
 * preloaded. Other entries in a chat batch go to onReceivedMyChatStatus, which stores read or sent
 * marks and refreshes the UI.
 */
package com.fenlabex.receiver;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.baseinfo.ChatImageItem;
import com.fenlabex.baseinfo.ChatItem;
import com.fenlabex.baseinfo.ChatMsgInfoManager;
import com.fenlabex.baseinfo.ChatSessionInfo;
import com.fenlabex.baseinfo.ChatSessionInfoManager;
import com.fenlabex.baseinfo.ChatVoiceItem;
import com.fenlabex.baseinfo.ConversationStatusManager;
import com.fenlabex.baseinfo.FriendInfoManager;
import com.fenlabex.baseinfo.JReceiveChatMsg;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.baseinfo.UserInfoManager;
import com.fenlabex.baseinfo.WebRTCManager;
import com.fenlabex.service.AudioWebLog;
import com.fenlabex.ui.UIVisibilityManager;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.view.chat.Chat;
import com.fenlabex.view.message.ViewUtil;
import com.fenlabex.view.modules.AsyncImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.frakbot.imageviewex.ImageViewNext;

public class DigiNotifyReceiver implements BroadcastCenter.Receiver {

	private static void checkNoticeThisMsg(JReceiveChatMsg msg,  ChatSessionInfo.Type chatType) {
		
	}

	private static void checkNoticeThisMsgForDiscuss(JReceiveChatMsg msg) {
	}
	
	/**
	 * Applies a read-receipt or sent-ack entry; "extraParam" must be "serverSessionId_type", and a
	 * missing field or bad number ends in the catch below.
	 */
	public static void onReceivedMyChatStatus(FastJSONObject json) {
		try {
			String msType = json.getString("type");
			if(msType.equals("sys_notify_message_read_common_me") || msType.equals("sys_notify_message_read_common") || msType.equals("sys_notify_message_read_single") || msType.equals("sys_notify_ack_of_sent")) {
				String subtype = json.getString("subtype");
				if(subtype.equals("chatmsg")) {
					int maxMarkId = json.getIntValue("markId");
					long lastUpdateTime = json.optLong("statusLastUpdateTime");
					String sessionId = json.getString("extraParam");
					// For example "123_2" gives serverSessionId 123 and server type 2, while the
					// whole string stays the status key.
					String[] ss = sessionId.split("_");
					int serverSessionId = Integer.parseInt(ss[0]);
					Integer type = Integer.parseInt(ss[1]);
					boolean updated = false;
					/*
					 * 对方回复
					 */
					if(msType.equals("sys_notify_message_read_common")) {
						// A peer read mark fills the first value slot and a sent ack fills the
						// second, each with the other slot set to 0.
						updated = ConversationStatusManager.getSingleton().setValueByStringKey(sessionId, maxMarkId, 0L, lastUpdateTime);
					} else if(msType.equals("sys_notify_message_read_common_me")) {
						/*
						 * 自己已读
						 */
						ChatMsgInfoManager.getSingleton().updateUnreadCount(serverSessionId, maxMarkId);
					} else if(msType.equals("sys_notify_message_read_single")) {
						
					} else if(msType.equals("sys_notify_ack_of_sent")) {
						/*
						 * 客户端发送的
						 */
						updated = ConversationStatusManager.getSingleton().setValueByStringKey(sessionId, 0L, maxMarkId, lastUpdateTime);
					}
					// Only the peer-read and sent-ack branches can set updated, so the self-read
					// branch refreshes no UI here.
					if(updated){
						Boolean isChatWithReceiveMsg = false;
						// The session view is refreshed only while the Chat screen is visible and
						// showing this server session.
						if (UIVisibilityManager.isVisible(Chat.class)) {
							isChatWithReceiveMsg = ChatSessionInfoManager
									.getSingleton().isChatingByServerSessionId(
											serverSessionId);
						}
						if (isChatWithReceiveMsg) {
							ChatSessionInfo info = ChatSessionInfoManager.getSingleton().getSessionByServerId(serverSessionId, ChatSessionInfoManager.serverType2ClientType(type));
            				info.updateUI();
						}
						ChatMsgInfoManager.getSingleton().updateUI();
					}
				}
			}
		} catch (Throwable e) {
			LogUtility.error(e);
		}
	}

	/**
	 * Turns a "msg" batch into chat items, notifications and session updates; "update_typing" and
	 * "update_status" batches go straight to their managers.
	 */
	public static void receiveChatMsg(Object id, Object...args) {
		Bundle b = (Bundle)args[0];
		try {
			FastJSONObject jsonObj = JSON.parseObject(b.getString("msg"));
			// A payload for another owner, or one arriving while the login is not valid, is
			// dropped whole.
			if(jsonObj.containsKey("owner")) {
				int ownerId = jsonObj.getIntValue("owner");
				if(!LoginInfo.getSingleton().isValid() || LoginInfo.getSingleton().getId() != ownerId) {
					return;
				}
			}
			String t = jsonObj.getString("t");
			FastJSONArray ms = jsonObj.getJSONArray("ms");
			if(t.equals("msg")) {
				Set<Integer> prevIds = new HashSet<Integer>();
				List<ChatItem> newChatItems = new ArrayList<ChatItem>();
				ChatMsgInfoManager.ItemType firstInfo = null;
				for(int i = 0; i < ms.length(); i++) {
					FastJSONObject msJson = ms.getJSONObject(i);
					String msType = msJson.getString("type");
					if(msType.equals("msg") || msType.equals("group_msg") || msType.equals("discuss")) {
						JReceiveChatMsg msg = new JReceiveChatMsg();
						msg.setJSONObject(msJson);
						// Only ids that are multiples of 100 are logged, such as 300 but not 301.
						if(msg.messageId % 100 == 0) {
							AudioWebLog.getSingleton().messageReceived(msg.messageId, msg.from, msg.to);
						}
						FastJSONObject textObj = null;
						// textObj stays null unless sender 1's text parses as JSON, and it is
						// passed on to handleSystemNoti below.
						if(msg.from != 0) {
							if(msg.from == 1) {
								try {
									textObj = JSON.parseObject(msg.text);
									msg.text = ViewUtil.getTxtFromDiscussNoti(textObj, msg.text);
									msg.to_name = ViewUtil.getToNameFromNoti(textObj, msg.to_name);
								} catch (Throwable e) {
									LogUtility.warn(e);
								}
							}
						}
						ChatSessionInfo.Type chat_type = ChatSessionInfo.convertToIntType(msType);
						ChatItem newItem = ChatItem.readFromJReceiveMessage(chat_type, msg);
						// For others' messages, messageId becomes the max read id under the key
						// "serverSessionId_serverType", the key format onReceivedMyChatStatus
						// splits.
						if(!newItem.isMyMessage()) {
							String key = newItem.getServerSessionId() + "_" + ChatSessionInfoManager.clientType2ServerType(newItem.getChatType());
							ConversationStatusManager.getSingleton().setMaxBeenReadId(key, msg.messageId);
						}
						ConversationStatusManager.getSingleton().updatePrintingUsersWithSendMsg(newItem.getServerSessionId(), ChatSessionInfoManager.serverStrType2IntType(msType), newItem.getOwner_uid());
						Boolean isChatWithReceiveMsg = false;
						if (UIVisibilityManager.isVisible(Chat.class)) {
							isChatWithReceiveMsg = ChatSessionInfoManager
									.getSingleton().isChatingByServerSessionId(
											newItem.getServerSessionId());
						}
						// Notification checks run only when the user is not viewing this
						// conversation.
						if(!isChatWithReceiveMsg) {
							if (chat_type == ChatSessionInfo.Type.Discuss) {
								checkNoticeThisMsgForDiscuss(msg);
							} else if (chat_type == ChatSessionInfo.Type.Single
									|| chat_type == ChatSessionInfo.Type.Group) {
								checkNoticeThisMsg(msg, chat_type);
							}
						}
						if(!isChatWithReceiveMsg && newItem.getChatType() == ChatSessionInfo.Type.Discuss && newItem.getOwner_uid() == 1) {
							String msgText = ViewUtil.getTxtFromDiscussNoti(newItem.getMsgText());
							newItem.setMsg_text(msgText);
						}
						if(newItem.getChatType() == ChatSessionInfo.Type.Single) {
							int friendId = newItem.getServerSessionId();
							// The user's own id and 10000 are never added as friends.
							if(friendId != LoginInfo.getSingleton().getId() && friendId != 10000) {
								UserBean friendInfo = UserInfoManager.getSingleton().getUser(friendId);
								FriendInfoManager.getSingleton().addFriendIfNotExist(friendInfo);
							}
						}
						// Prev ids from the whole batch are gathered so each session's
						// addNotiNetDataList sees every one of them.
						prevIds.add(msg.prev_id);
						newChatItems.add(newItem);
						ChatMsgInfoManager.ItemType msgItem = ViewUtil.CreateNotiMsgItem(msg, !isChatWithReceiveMsg);
						boolean isNoti = msgItem.isInappOpen();
						if(isNoti) {
							// firstInfo keeps the first in-app-open item of the batch, and the
							// call below gives it each later chat item, so it ends with the
							// batch's last one.
							if(firstInfo == null) {
								firstInfo = msgItem;
							}
							ChatMsgInfoManager.getSingleton().addNotiChatMsg(msgItem);
						}
						ViewUtil.handleSystemNoti(msgItem, textObj);
						if(firstInfo != null) {
							firstInfo.setLastChatItem(newItem);
						}
					} else {
						onReceivedMyChatStatus(msJson);
					}
				}
				// Runs once per batch, and firstInfo is null when no entry was an in-app-open
				// notification.
				ChatMsgInfoManager.getSingleton().notiMsg(firstInfo, false);
				// order by server session id
				Collections.sort(newChatItems, new Comparator<ChatItem>() {
					@Override
					public int compare(ChatItem object1, ChatItem object2) {
						long k1, k2;
						k1 = object1.getServerSessionId();
						k2 = object2.getServerSessionId();
						return k1 < k2 ? -1 : k1 > k2 ? 1 : 0;
					}
				});
				for(int i = 0; i < newChatItems.size(); i++) {
					ChatItem item = newChatItems.get(i);
					ChatSessionInfo sessionInfo = null;
					// For the user's own messages a recently created session is tried first;
					// otherwise the session is looked up or created by server id and chat type.
					if(item.isMyMessage()) {
						sessionInfo = ChatSessionInfoManager.getSingleton().getRecentCreateSession(item);
					}
					if(sessionInfo == null) {
						int serverId = item.getServerSessionId();
						sessionInfo = ChatSessionInfoManager.getSingleton().createOrGetSessionByServerId(serverId, item.getChatType());
					}
					sessionInfo.addNotiNetDataList(item, prevIds);
				}
				for(int i = 0; i < newChatItems.size(); i++) {
					ChatItem item = newChatItems.get(i);
					// Runs after every item is in its session, so cache misses do not hold up
					// adding them; the original image is fetched only when it is non-empty and
					// differs from the small one.
					if(item instanceof ChatImageItem) {
						ChatImageItem imageItem = (ChatImageItem) item;
						String smallImageUrl = imageItem.getSmallImageUrl();
						String originImageUrl = imageItem.getOriginImageUrl();
						ImageViewNext.getDefaultDrawableCacheManager().getFileCacheManager().preloadUrl(smallImageUrl);
						if(!TextUtils.isEmpty(originImageUrl) && !originImageUrl.equals(smallImageUrl)) {
							ImageViewNext.getDefaultDrawableCacheManager().getFileCacheManager().preloadUrl(originImageUrl);
						}
					} else if(item instanceof ChatVoiceItem) {
						ChatVoiceItem voiceItem = (ChatVoiceItem) item;
						String url = voiceItem.getVoice_url();
						AsyncImageLoader.getSingleton().preloadVoice(url);
					}
				}
			} else if(t.equals("update_typing")) {
				ConversationStatusManager.getSingleton().updatePrintingUsersWithNewMessages(jsonObj.getJSONArray("ms"));
			} else if(t.equals("update_status")) {
				FriendInfoManager.getSingleton().updateUserStatus(jsonObj.getJSONArray("ms"));
			}
		} catch (Throwable e) {
			LogUtility.error(e);
		}
	}
	
	/**
	 * Passes each "notification_update" entry of a "msg" batch to ViewUtil, and prints errors
	 * without sending them to LogUtility.
	 */
	public static void receiveNotiMsg(Object id, Object...args) {
		Bundle b = (Bundle)args[0];
		try {
			FastJSONObject jsonObj = JSON.parseObject(b.getString("msg"));
			String t = jsonObj.getString("t");
			FastJSONArray ms = jsonObj.getJSONArray("ms");
			if(t.equals("msg")) {
				for(int i = 0; i < ms.length(); i++) {
					FastJSONObject msJson = ms.getJSONObject(i);
					if(msJson.getString("type").equals("notification_update")) {
						Log.d("notification_update", msJson.toString());
						ViewUtil.addNotiUpdateRequest(msJson);
					}
				}
			}
		} catch (Throwable e) {
				e.printStackTrace();
		}
		
	}
	/**
	 * Sends the "data" object of each "audio" entry in a "msg" batch to WebRTCManager.
	 */
	public static void receiveAudioMsg(Object id, Object...args) {
		Bundle b = (Bundle)args[0];
		try {
			FastJSONObject jsonObj = JSON.parseObject(b.getString("msg"));
			String t = jsonObj.getString("t");
			FastJSONArray ms = jsonObj.getJSONArray("ms");
			if(t.equals("msg")) {
				for(int i = 0; i < ms.length(); i++) {
					FastJSONObject msJson = ms.getJSONObject(i);
					if(msJson.getString("type").equals("audio")) {
						WebRTCManager.getSingleton().processChannelPacket(msJson.optJSONObject("data"));
					}
				}
			}
		} catch (Throwable e) {
				e.printStackTrace();
				LogUtility.error(e);
		}
	}
	@Override
	public void onReceive(BroadcastId id, Object... args) {
		if (LogUtility.isEnable()) {
			LogUtility.trace();
		}
		receiveChatMsg(id, args);
		receiveAudioMsg(id, args);
		receiveNotiMsg(id, args);
	}
	
}
