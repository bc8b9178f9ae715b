/*
 * Static helpers for the messaging views, with no fields of their own: every call reads or updates
 * app-wide singletons. addNotiUpdateRequest sorts a pushed notification by its type.
 * Friend-related types refresh the friend managers and stop there. Feed types record an icon,
 * reload notifications and, if any are pending, store the count and broadcast it. The discussion
 * helpers turn a JSON discussion notice into localized display text. CreateNotiMsgItem builds a
 * chat-list item from a received chat message, using the login id and the existing item for the
 * same session. The last helpers wrap text in an HTML font tag coloured from resources.
 */
package com.fenlabex.view.message;

import android.content.Context;
import android.os.Bundle;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.baseinfo.ChatMsgInfo;
import com.fenlabex.baseinfo.ChatMsgInfoManager;
import com.fenlabex.baseinfo.ChatSessionInfo;
import com.fenlabex.baseinfo.ChatSessionInfoManager;
import com.fenlabex.baseinfo.FeedNotiInfo;
import com.fenlabex.baseinfo.FriendInfoManager;
import com.fenlabex.baseinfo.FriendRequestNotiInfoWrapper;
import com.fenlabex.baseinfo.JReceiveChatMsg;
import com.fenlabex.baseinfo.JReceiveMessage;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.NotiFeedBean;
import com.fenlabex.baseinfo.NewFriendInfoManager;
import com.fenlabex.baseinfo.SuggestFriendNotiInfoWrapper;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.baseinfo.UserInfoManager;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;
import com.fenlabex.feed.NotificationManager;
import com.global.context.helper.GlobalContextHelper;

import java.util.ArrayList;

public class ViewUtil
{
	/**
	 * The JSON is read into a JReceiveMessage and switched on notiType. Cases that return early
	 * never reach the notification reload at the end. Cases that break fill the bundle with the
	 * icon that the broadcast will carry.
	 */
	public static void addNotiUpdateRequest(FastJSONObject msJson)
	{
		JReceiveMessage rMsg=new JReceiveMessage();
		rMsg.setJsonObject(msJson);
		
		
		Bundle Notintent=new Bundle();
		
		switch(rMsg.notiType)
		{
			
		case 1:
			
			Notintent.putString("icon", rMsg.icon);
			
			break;
			

		case 2:
			
			// from_type is parsed only when non-empty and must be numeric, because parseInt is not
			// guarded here. With an empty from_type the request is neither announced nor removed
			// from the friend list; only the icon is set.
			if(!Utils.isEmpty(rMsg.from_type))
			{
			    FriendRequestNotiInfoWrapper.getSingleton().noti(rMsg.triggeruid, rMsg.profile_image_url, rMsg.screen_name);
    		
                FriendInfoManager.getSingleton().delById(rMsg.triggeruid);
                
			    int fromType=Integer.parseInt(rMsg.from_type);
			        			    
			    // From types 4, 6 and 15 reload the newest new-friend list and skip the feed
			    // reload. Any other from type falls through and uses the profile image as the
			    // icon.
			    if(fromType==4 || fromType==6 || fromType==15)
			    {
    			    NewFriendInfoManager.getSingleton().forceLoadNewest();
    			    
			        return;
			    }
    			       
			}
			
		    Notintent.putString("icon", rMsg.profile_image_url);
		    
			break;
			
		case 12:
			
			SuggestFriendNotiInfoWrapper.getSingleton().noti(rMsg.triggeruid, rMsg.profile_image_url, rMsg.screen_name);
			
			NewFriendInfoManager.getSingleton().forceLoadNewest();
			
		    return;

		    
		// Types 7 and 9 put no icon, so the later getString("icon") gives null as the stored image
		// URL.
		case 7:
		case 9:

		    break;
			
		case 13:
			
			Notintent.putString("icon", rMsg.icon);
			
			break;
			
		case 3:
		case 4:
		case 19:
				
			Notintent.putString("icon", rMsg.profile_image_url);

			break;

		    
		case 14:

			Notintent.putString("icon", rMsg.icon);

			break;
			

		case 22:
			
			NewFriendInfoManager.getSingleton().forceLoadNewest();
			
		    return;

		// Unrecognised types are ignored completely: nothing is reloaded or broadcast.
		default:
			
			return;

		}
		
		// The bundle filled above is captured by this callback and sent only after the
		// notification list has loaded.
		NotificationManager.getSingleton().callBackResult(new NetworkEngine.NotifyBatchListener() {

			// A failed load leaves the feed count and icon unchanged.
			@Override
			public void onGetError(int errorCode) {
			}

			@Override
			public void onGetSuccess(ArrayList<NotiFeedBean> list) {


				int num = NotificationManager.getSingleton().getNotiSize();


				// A count of zero leaves the stored count, the image URL and the listeners
				// untouched.
				if (num > 0) {
					
				    FeedNotiInfo.getSingleton().setNotiFeedNum(num);
				    
					DigiApplication.getSingleton().setNotiFeedImgUrl(Notintent.getString("icon"));
					
				    BroadcastCenter.getInstance()
				    .send(BroadcastId.OnNetNotifyFeeds, Notintent);


				}
			}
		});
 
	}
	
	/**
	 * Only "leave_disc" notices change state here. The session is looked up, or created, from the
	 * message's server session id and chat type. The user whose id is in "subject" is then removed
	 * from it.
	 */
	public static void handleSystemNoti(ChatMsgInfo msg,FastJSONObject obj)
	{
		if(obj==null)
			return ;
  	  
		if(obj.optString("type").equals("leave_disc"))
		{
  		  
  		  ChatSessionInfo info=ChatSessionInfoManager.getSingleton().createOrGetSessionByServerId(msg.getSessionId(),msg.getChatType());
  		  if(info!=null)
  		  {
  			  int userId=obj.optInt("subject");
  			  info.removeUserById(userId);
  		  }
  		  
		}
	}
	
	/**
	 * Any exception, or a JSON without a "user" array, returns defStr unchanged. With a "user"
	 * array present but an unrecognised type, the result is the empty string. Each user whose id
	 * equals subject sets subjectName, and every other user is appended to objectName. For
	 * example, subject "5" and users 5 Ann, 7 Bob, 9 Cy give "Ann " and "Bob Cy ".
	 */
	public static String getTxtFromDiscussNoti(FastJSONObject j,String defStr)
	{
		String str=defStr;
		try 
		{
			String txt="";
			
			String type = j.getString("type");
			String subject = j.getString("subject");
			String object = j.getString("object");
			String subjectName="";
			String objectName="";
			if (j.has("user")) 
			{
				FastJSONArray user = j.getJSONArray("user");
				// "user":[{"id":...,"name":"..."}]
				for (int i = 0; i < user.length(); i++) 
				{
					String id = user.getJSONObject(i).getString("id");
					String name = user.getJSONObject(i).getString("name");
					if (subject.equals(id)) 
					{
						subjectName=name+" ";
					}
					else
					{
						objectName+=name+" ";
					}
				}
				// "System notice - ×××× changed the discussion name to
				// \"××××××\"";
				if(subject.equals(""+LoginInfo.getSingleton().getId()))
				{
					// When the current user is the subject, the localized "you" text replaces the
					// looked-up name for the leave and post texts. The change and invite texts use
					// their own "me" strings instead.
					subjectName=GlobalContextHelper.getContext().getString(R.string.discuss_you)+" ";
				}
				if (type.equals("change_name")) 
				{
					if(subject.equals(""+LoginInfo.getSingleton().getId()))
					{
						txt=GlobalContextHelper.getContext().getString(R.string.discuss_change_me, object);
					}
					else
					{
						txt=GlobalContextHelper.getContext().getString(R.string.discuss_change, subjectName,object);
					}
				}
				// "System notice - ×××× added ×××× to the discussion";
				else if (type.equals("invite_msg")) 
				{
					if(subject.equals(""+LoginInfo.getSingleton().getId()))
					{
						txt=GlobalContextHelper.getContext().getString(R.string.discuss_add_me, objectName);
					}
					else
					{
						txt=GlobalContextHelper.getContext().getString(R.string.discuss_add, subjectName, objectName);	
					}
				}
				// "System notice - ×××× left the discussion group";
				else if (type.equals("leave_disc")) 
				{
					txt=GlobalContextHelper.getContext().getString(R.string.discuss_left, subjectName);
				}
				else if(type.equals("group_post"))
				{
					// For a group post, "object" is itself a JSON string, and its "text" is shown
					// after the subject's name.
					FastJSONObject postJson = JSON.parseObject(object);
					String postText=postJson.getString("text");
					txt=subjectName+postText;
				}
				str=txt;
			}
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		
		return str;
	}
	
	/**
	 * A null or empty input gives "". Unparsable JSON returns the raw input silently, without a
	 * stack trace.
	 */
	public static String getTxtFromDiscussNoti(String str)
	{
		if(str!=null && !str.equals(""))
		{
			try 
			{
				FastJSONObject j = JSON.parseObject(str);
				str=getTxtFromDiscussNoti(j,str);
			}
			catch(Throwable e)
			{
			}
		}
		else
		{
			str="";
		}
		
		return str;
	}

	
	/**
	 * The four discussion notice types are shown as the generic system message label. Any other
	 * type keeps defStr, and so does a missing "type", because the resulting exception is caught.
	 */
	public static String getTxtFromDiscussMsg(FastJSONObject j,String defStr,Context app)
	{
		String str=defStr;
		try 
		{
			String type = j.getString("type");
			boolean isSystemMsg=false;
			if (type.equals("change_name")) 
			{
				isSystemMsg=true;
			}
			else if (type.equals("invite_msg")) 
			{
				isSystemMsg=true;
			}
			else if (type.equals("leave_disc")) 
			{
				isSystemMsg=true;
			}
			else if(type.equals("group_post"))
			{
				isSystemMsg=true;
			}
			
			if(isSystemMsg)
			{
				str=app.getString(R.string._system_message_);
				
			}
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		
		return str;
	}
	
	/**
	 * Same contract as the string overload above: null or empty gives "", and a parse failure
	 * returns the input unchanged.
	 */
	public static String getTxtFromDiscussMsg(String str,Context app)
	{
		if(str!=null && !str.equals(""))
		{
			try 
			{
				FastJSONObject j = JSON.parseObject(str);
				str=getTxtFromDiscussMsg(j,str,app);
			}
			catch(Throwable e)
			{
			}
		}
		else
		{
			str="";
		}
		
		return str;
	}
	
	/**
	 * Only a "change_name" notice yields its object, the new name; every other type returns
	 * defStr.
	 */
	public static String getToNameFromNoti(FastJSONObject j,String defStr)
	{
		String str=defStr;
		try 
		{
			String type = j.getString("type");
			String object = j.getString("object");
			if (type.equals("change_name")) 
			{
				str=object;
			}
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		
		return str;
	}
	
	/**
	 * The count includes the named person, so count minus one others are reported. A count of 2
	 * picks the singular resource with 1, while a count of 5 picks the plural resource with 4.
	 */
	public static String getAndOthersString(int count)
	{
		if(count==2)
		{
			return GlobalContextHelper.getContext().getResources().getString(R.string.noti_and_other, count-1);
		}
		else
		{
			return GlobalContextHelper.getContext().getResources().getString(R.string.noti_and_others, count-1);
		}
	}
	
	/**
	 * Returns null for any type other than "msg", "group_msg" or "discuss". For a private message
	 * the session is the other party: "to" when the current user sent it, and "from" otherwise. An
	 * app source is recorded only for incoming messages.
	 */
	public static ChatMsgInfoManager.ItemType CreateNotiMsgItem(JReceiveChatMsg chatMsg, boolean shouldIncreaseUnread)
	{
	
		ChatMsgInfoManager.ItemType newMap = new ChatMsgInfoManager.ItemType();
		
		int chatSessionId;
		String chatSessionName;
		String chatSessionIconUrl;
		String typeStr;
		
		if (chatMsg.type.equals("msg"))
		{
			typeStr = "pvp_chat";
			
			if (chatMsg.from == LoginInfo.getSingleton().getId())
			{
				chatSessionId =  chatMsg.to;
				if ((chatMsg.to_displayName != null) && (chatMsg.to_displayName.length() > 0))
				{
					chatSessionName = chatMsg.to_displayName;
				}
				else
				{
					chatSessionName = chatMsg.to_name;
				}
				chatSessionIconUrl = chatMsg.to_photo;
			}
			else
			{
				chatSessionId = chatMsg.from;
				chatSessionName = chatMsg.from_name;
				chatSessionIconUrl = chatMsg.from_photo;
				newMap.setAppSource(chatMsg.app_source);
			}
		}
		else if (chatMsg.type.equals("group_msg"))
		{
			typeStr = "group_chat";
			chatSessionId = chatMsg.to;
			if ((chatMsg.to_displayName != null) && (chatMsg.to_displayName.length() > 0))
			{
				chatSessionName = chatMsg.to_displayName;
			}
			else
			{
				chatSessionName = chatMsg.to_name;
			}
			
			chatSessionIconUrl = chatMsg.to_photo;
		}
		else if (chatMsg.type.equals("discuss"))
		{
			typeStr = "discuss";
			chatSessionId = chatMsg.to;
			if ((chatMsg.to_displayName != null) && (chatMsg.to_displayName.length() > 0))
			{
				chatSessionName = chatMsg.to_displayName;
			}
			else
			{
				chatSessionName = chatMsg.to_name;
			}
			
			chatSessionIconUrl = chatMsg.to_photo;
		}
		else
		{
			return null;
		}
		
		
		newMap.setSessionId(chatSessionId);
		newMap.setType(typeStr);
		boolean inapp_noti=false;
		
		if (chatMsg.type.equals("msg") ||chatMsg.type.equals("group_msg") ||chatMsg.type.equals("discuss"))
		{
			// The in-app flag comes from the new item itself and decides how time and unread are
			// handled below.
			inapp_noti= newMap.isInappOpen();
			newMap.setIsAppNoti(inapp_noti);
		}
 
		
		newMap.setIconUrl(chatSessionIconUrl);
		newMap.setName(chatSessionName);
		newMap.setLastText(chatMsg.text);
		newMap.setId(chatMsg.messageId);
		newMap.setFromId(chatMsg.from);
		newMap.setFromName(chatMsg.from_name);
		// Without the in-app flag, the item keeps the time of the existing item for the session,
		// or 0 if there is none. With it, the message time is divided by 1000, so 1234567 becomes
		// 1234.
		if(!inapp_noti)
		{
			ChatMsgInfoManager.ItemType oldMap = ChatMsgInfoManager.getSingleton().findMsgBySessionId(chatSessionId);
			long oldUpdateTime;	
			if(oldMap!=null)
			{
				oldUpdateTime=oldMap.getTime();
				newMap.setTime(oldUpdateTime);
			}
			else
			{
				newMap.setTime(0L);
			}
		}
		else
		{
			newMap.setTime(chatMsg.time/1000L);
		}
		
		if (chatMsg.from == LoginInfo.getSingleton().getId())
		{
			newMap.setLastTextDirection(true);
			// Messages sent by the current user never raise the unread count.
			shouldIncreaseUnread = false;
		}
		else
		{
			newMap.setLastTextDirection(false);
		}
		
		if(inapp_noti)
		{
			// The manager updates the unread count only for in-app items. A message from the
			// current user is then forced back to 0 below, whatever the manager set.
			ChatMsgInfoManager.getSingleton().setUnreadCount(newMap, shouldIncreaseUnread);
		}
		
		if (chatMsg.from == LoginInfo.getSingleton().getId())
		{
			newMap.setUnreadCount(0);
		}
		
		// Checks run in this order: sender id 1 as a system message, then voice, images, resource
		// type 4, resource type 6, and finally plain text. An image with a sticker or a non-zero
		// psticker counts as a sticker.
		if (chatMsg.from == 1)
		{
			// 系统消息
			newMap.setLastTextType("text");
			newMap.setLastText(GlobalContextHelper.getContext().getResources().getString(R.string._system_message_));
		}
		else if (null != chatMsg.voice)
		{
			// 语音
			newMap.setLastTextType("voice");
			newMap.setLastText("");
			
			newMap.setIsVoicePlayed(0 != chatMsg.voice.optInt("is_voice_played"));
		}
		else if (null != chatMsg.images)
		{
			// 图片
			if ((chatMsg.sticker != null) || (chatMsg.psticker != 0))
			{
				newMap.setLastTextType("sticker");
			}
			else
			{
				newMap.setLastTextType("picture");
			}
			
			newMap.setLastText(chatMsg.text);
		}
		else if (4 == chatMsg.resource_type)
		{
			// 最新为音频
			newMap.setLastTextType("audio");
		}
		else if (6 == chatMsg.resource_type)
		{
			// 最新为视频
			newMap.setLastTextType("video");
		}
		else
		{
			// 文本
			newMap.setLastTextType("text");
		}
		
		// 特殊处理系统用户
		if (newMap.getSessionId() == 10000)
		{
			// For session 10000, the icon and name come from the user manager rather than from the
			// message.
			UserBean userBean = UserInfoManager.getSingleton().getUser(newMap.getSessionId());
			newMap.setIconUrl(userBean.getProfile_image_url());
			newMap.setName(userBean.getDisplayName());
		}
		
		
		return newMap;
	}
	
	/**
	 * The mask drops the alpha byte, so 0xFF3366CC becomes "3366CC" and the result is "<font
	 * color='#3366CC'>" + str + "</font>".
	 */
	public static String getColorText(String str, int c)
	{
		String colHex = String.format("%06X",c & 0xFFFFFF);    
		String colHexWithStartTag="<font color='#"+colHex+"'>";
		String strWithTag=colHexWithStartTag+str+"</font>";
		
		return strWithTag;
	}


	
	/**
	 * Builds the same font-tag format as getColorText, using the dark blue text colour and the
	 * localized image label.
	 */
	public static String getImageLastText()
	{
		int color=GlobalContextHelper.getContext().getResources().getColor(R.color.color_txt_dark_blue);
		String colHex = String.format("%06X",color & 0xFFFFFF);    
		
		String error="<font color='#"+colHex+"'>"+GlobalContextHelper.getContext().getString(R.string.chat_message_type_image)+"</font>";
		return error;
	}
	
	/**
	 * Same dark blue font tag, wrapped around the localized sticker label.
	 */
	public static String getStickerLastText()
	{
		int color=GlobalContextHelper.getContext().getResources().getColor(R.color.color_txt_dark_blue);
		String colHex = String.format("%06X",color & 0xFFFFFF);    
		
		String error="<font color='#"+colHex+"'>"+GlobalContextHelper.getContext().getString(R.string._sticker_)+"</font>";
		return error;
	}
	
	
	public static String getVoiceLastText(boolean isVoicePlayed)
	{
		// An unplayed voice message is shown in red, and a played one in dark blue.
		int color=GlobalContextHelper.getContext().getResources().getColor(R.color.color_red);
		if (isVoicePlayed)
		{
			color=GlobalContextHelper.getContext().getResources().getColor(R.color.color_txt_dark_blue);
		}
		
		String colHex = String.format("%06X",color & 0xFFFFFF);    
		
		String error="<font color='#"+colHex+"'>"+GlobalContextHelper.getContext().getString(R.string.chat_message_type_voice)+"</font>";
		return error;
	}

}
