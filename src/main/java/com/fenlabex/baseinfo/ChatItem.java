/*
 * Models one chat message. The type of message is worked out from fields of a server payload, and
 * a matching subclass is built. The common fields are filled in next, and then the fields for that
 * type. A smaller set of fields goes to and from a local JSON form. setServerMsgId, canForward and
 * equal all depend on whether the server has given the message an id. The send state and load
 * state are kept alongside the message data.
 */
package com.fenlabex.baseinfo;

import android.content.Context;
import android.text.Spanned;

import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.constant.JsonKey;
import com.fenlabex.service.Http;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.MultiStyleText;
import com.fenlabex.view.message.ViewUtil;

public class ChatItem implements Cloneable
{


    /**
     * Codes that a payload's resource_type is checked against. Any other code is left to the
     * field-based rules in calcChatMsgType.
     */
    public static class ResourceType
    {
        public final static int File = 3;
        public final static int Audio = 4;
        public final static  int Video = 6;
    }
    /**
     * Unknow and Text both become a plain ChatItem. Recroding has no case in
     * createChatItemByMsgType, so it takes the default branch, which logs an error and returns
     * null.
     */
    public enum MsgType {
        Unknow,
        Text,
        Picture,
        Voice,

        Audio,
        Video,
        Recroding,
        File
        ;
    }
    public enum SendState {
        Unknow,
        Sending,
        Sent,
        SendFailed
    }
    public enum LoadState {
        Unknow,
        Loading,
        Loaded,
        LoadFailed
    }
    public final static int DIGISOCIAL_ID = 10000;
    /**
     * In fromJson, an owner with this id means the stored text may be a JSON notification. That
     * JSON is turned into readable text.
     */
    public final static int CHAT_MSG_SYSTEM_OWNER_ID = 1;

    /**
     * Audio and Video share ChatCallItem, so the type set afterwards is the only thing that tells
     * them apart. The type is stored on the item after it is built.
     */
    public static ChatItem createChatItemByMsgType(MsgType type)
    {
        ChatItem item = null;
        switch (type)
        {
            case Text:
                item = new ChatItem();
                break;
            case Picture:
                item = new ChatImageItem();
                break;
            case Voice:
                item = new ChatVoiceItem();
                break;
            case Audio:
            case Video:
                item = new ChatCallItem();
                break;
            case File:
                item = new ChatFileItem();
                break;
            case Unknow:
                item = new ChatItem();
                break;
            default:
                LogUtility.error("create chat item failed:" + type);
                return null;
        }
        if (item != null)
            item.setChat_msg_type(type);
        return item;
    }

    /**
     * The checks run in a fixed order: resource_type first, then the voice URL, then any image
     * field, and Text otherwise. For example, resource_type 4 with photo1 also set gives Audio,
     * because the resource code wins.
     */
    public static MsgType calcChatMsgType(JReceiveChatMsg msg)
    {
        String sticker = msg.sticker;
        String small_image_url = msg.photo1;
        String middle_image_url = msg.photo2;
        String orig_image_url = msg.original;
        String voice_url = msg.original_v;
        int callElemType = msg.resource_type;
        MsgType msg_type;


        if (callElemType == ResourceType.Audio)
        {
            msg_type = MsgType.Audio;
        }
        else if (callElemType == ResourceType.Video)
        {
            msg_type = MsgType.Video;
        }
        else if (callElemType == ResourceType.File)
        {
            msg_type = MsgType.File;
        }
        else if (voice_url != null)
        {
            msg_type = MsgType.Voice;
        }
        else if (sticker != null ||
                small_image_url != null ||
                middle_image_url != null ||
                orig_image_url != null)
        {
            msg_type = MsgType.Picture;
        }
        else
        {
            msg_type = MsgType.Text;
        }
        return msg_type;
    }

    /**
     * File (3) is not counted as a call. Only the Audio and Video codes return true.
     */
    public static boolean isCallResourceType(int type)
    {
        return type == ResourceType.Audio ||
        type == ResourceType.Video;
    }

    /**
     * Does the same as the JReceiveChatMsg overload, with the same order of checks. The two must
     * be changed together, or the same message would get a different type depending on which path
     * built it.
     */
    public static MsgType calcChatMsgType(JChatMsg msg)
    {
        String sticker = msg.sticker;
        String small_image_url = msg.photo1;
        String middle_image_url = msg.photo2;
        String orig_image_url = msg.original;
        String voice_url = msg.original_v;
        int callElemType = msg.resource_type;
        MsgType msg_type;

        if (callElemType == ResourceType.Audio)
        {
            msg_type = MsgType.Audio;
        }
        else if (callElemType == ResourceType.Video)
        {
            msg_type = MsgType.Video;
        }
        else if (callElemType == ResourceType.File)
        {
            msg_type = MsgType.File;
        }
        else if (voice_url != null)
        {
            msg_type = MsgType.Voice;
        }
        else if (sticker != null ||
                small_image_url != null ||
                middle_image_url != null ||
                orig_image_url != null)
        {
            msg_type = MsgType.Picture;
        }
        else
        {
            msg_type = MsgType.Text;
        }
        return msg_type;
    }

    /**
     * In a Single chat this is the other party's id. In any other chat it is the payload's
     * recipient id.
     */
    private int mServerSessionId;
    private ChatSessionInfo.Type chat_type = ChatSessionInfo.Type.Unknow;

    /**
     * Zero means the server has not assigned an id yet. equal and canForward both depend on this.
     */
    private int mServerMsgId;
    /**
     * Starts empty rather than null, so equal can call equals on it for a new item.
     */
    private String mClientMsgId = "";
    private long mServerTime;
    private long mClientTime;
    /**
     * Comes from UserInfoManager's cache. The owner getters dereference it without a check, so it
     * must be set before they are called.
     */
    private UserBean mOwner;

    private boolean mIsDel;
    private boolean mIsClientDel;
    private MsgType chat_msg_type = MsgType.Unknow;
    private String msg_text;

    private String mBubbleType;

    private SendState mSendState = SendState.Unknow;
    private LoadState mLoadState = LoadState.Unknow;




    private int mForwardMsgId;

    /**
     * Writes only these seven keys. The type, session, both message ids, client time and the
     * states are not written here. If mOwner is null, the first put throws, the exception is only
     * logged, and nothing is written.
     */
    public void toJson(FastJSONObject obj)
    {
        try
        {

            obj.put(JsonKey.ChatItemKey.ownerId.name(),mOwner.getId());
            obj.put(JsonKey.ChatItemKey.serverTime.name(),mServerTime);
            obj.put(JsonKey.ChatItemKey.isDel.name(),mIsDel);
            obj.put(JsonKey.ChatItemKey.isClientDel.name(),mIsClientDel);
            obj.put(JsonKey.ChatItemKey.msgText.name(),msg_text);
            obj.put(JsonKey.ChatItemKey.forwardMsgId.name(),mForwardMsgId);
            obj.put(JsonKey.ChatItemKey.bubbleName.name(),mBubbleType);
        } catch (Exception e)
        {
            LogUtility.error(e);
        }
    }

    /**
     * Missing keys fall back to the opt defaults of 0, false or an empty string.
     */
    public void fromJson(FastJSONObject obj)
    {
        String text;
        int id = obj.optInt(JsonKey.ChatItemKey.ownerId.name());

        // Only the owner id is stored, so the user object is looked up again from the cache.
        mOwner = UserInfoManager.getSingleton().getUser(id);
        setServer_time(obj.optLong(JsonKey.ChatItemKey.serverTime.name()));
        setIsDel(obj.optBoolean(JsonKey.ChatItemKey.isDel.name()));
        setIsClientDel(obj.optBoolean(JsonKey.ChatItemKey.isClientDel.name()));
        text = obj.optString(JsonKey.ChatItemKey.msgText.name());
        if (id == CHAT_MSG_SYSTEM_OWNER_ID)
        {
            FastJSONObject json = null;
            // If parsing fails or the converter throws, the exception is swallowed and the raw
            // text is kept.
            try
            {
                json = JSON.parseObject(text);
                text = ViewUtil.getTxtFromDiscussNoti(json,text);
            }catch (Throwable e)
            {
                // not a system notification payload; keep the raw text
            }
        }
        setMsg_text(text);
        setForwardMsgId(obj.optInt(JsonKey.ChatItemKey.forwardMsgId.name()));
        // A missing key or an empty value both end up as "default".
        String bubbleType = obj.optString(JsonKey.ChatItemKey.bubbleName.name(),"default");
        bubbleType = ("".equals(bubbleType) || bubbleType == null) ? "default" : bubbleType;
        setBubbleType(bubbleType);
    }

    /**
     * Falls back to the client time until the server has stamped the message. For example, server
     * time 0 and client time 1700 gives 1700.
     */
    public long getLocalTime()
    {
        return mServerTime != 0? mServerTime : mClientTime;
    }

    /**
     * Keeps the fields that exist only on the device when a fresh server copy replaces a stored
     * one: the client-delete flag, the client id and the forward id. A null argument leaves the
     * item unchanged.
     */
    public void updateFromLocal(ChatItem localData)
    {
        if (null != localData)
        {


            setIsClientDel(localData.isClientDel());
            setClientMsgId(localData.getClientMsgId());
            setForwardMsgId(localData.getForwardMsgId());
        }
    }

    public static ChatItem readFromJChatMsg(ChatSessionInfo.Type chat_type,String owner_avatar_url,String owner_name,
                                                  JChatMsg msg)
    {
        MsgType msg_type = calcChatMsgType(msg);


        // Uses the factory's result without a null check. A type the factory has no case for would
        // fail at the next line.
        ChatItem item = createChatItemByMsgType(msg_type);
        // In a Single chat, a message addressed to me is filed under its sender. Otherwise it is
        // filed under its recipient. For example, with my id 7, a message from 9 to 7 gives
        // session 9, and a message from 7 to 9 also gives 9.
        if (chat_type == ChatSessionInfo.Type.Single)
        {
            if (LoginInfo.getSingleton().isMyId(msg.to))
            {
                item.setServerSessionId(msg.from);
            } else
            {
                item.setServerSessionId(msg.to);
            }
        } else
        {
            item.setServerSessionId(msg.to);
        }
        item.chat_type = chat_type;


        // The id arrives as a string here. A value that is not numeric throws
        // NumberFormatException. A non-zero id also marks the item as Sent.
        item.setServerMsgId(Integer.parseInt(msg.messageId));


        item.mServerTime = msg.timeSvr;
        item.mClientMsgId = msg.msgId;


        // The client time is copied from the server time too, so getLocalTime gives the same value
        // either way.
        item.mClientTime = msg.timeSvr;

        item.mOwner = UserInfoManager.getSingleton().getUser(msg.from);
        // Only a cached user that is not marked newest gets its name or avatar refreshed from the
        // payload. It is saved to local storage only when something actually changed.
        if (!item.mOwner.isNewest())
        {
            boolean needSave = false;

            if (owner_name != null && !owner_name.equals(item.mOwner.getName()))
            {
                item.mOwner.setName(owner_name);
                needSave = true;
            }
            if (owner_avatar_url != null && !owner_avatar_url.equals(item.mOwner.profile_image_url2))
            {
                item.mOwner.profile_image_url2 = owner_avatar_url;
                needSave = true;
            }
            if (needSave)
            {
                item.mOwner.saveToLocal();
            }
        }
        item.setIsDel(msg.isDel);
        item.setMsg_text(msg.text);
        item.setBubbleType(msg.bubbleName);
        // The subclass hook reads its extra fields from the payload's "msg" object. msg.json must
        // not be null.
        item.fromServerJson(msg.json, msg.json.getJSONObject("msg"));

        switch (item.getMsgType())
        {
            case Text:
                break;
            case Voice:
                ChatVoiceItem voiceItem = (ChatVoiceItem) item;
                voiceItem.setVoice_url(msg.original_v);
                // Any non-zero is_voice_played counts as played.
                voiceItem.setIs_voice_played(msg.is_voice_played == 0 ? false : true);

                // The length and the "high" voice type are set only when voice_time is present. A
                // non-numeric value throws.
                if (msg.voice_time != null)
                {
                    voiceItem.setVoice_length(Integer.parseInt(msg.voice_time));
                    voiceItem.setVoice_type("high");
                }

                break;
            // photo2 affects only the type chosen in calcChatMsgType. It is not stored on the
            // image item.
            case Picture:
                ChatImageItem imageItem = (ChatImageItem) item;
                imageItem.setSticker(msg.sticker);
                imageItem.setOpenStickerId(msg.psticker);
                imageItem.setSmallImageUrl(msg.photo1);
                imageItem.setOriginImageUrl(msg.original);
                imageItem.setSmallImageSize(msg.photo1_size);
                imageItem.setFirstImageUrl(msg.firstImageUrl);
                imageItem.setFileSize(msg.fileSize);

                break;
            case Audio:
            case Video:
                ChatCallItem callItem = (ChatCallItem) item;
                // Runs after fromServerJson, so the call item already holds whatever its hook
                // read.
                callItem.updateTalkTime();
                break;
            // File and Unknow items end up here. They are only traced, with no extra fields filled
            // in.
            default:
                if (LogUtility.isEnable())
                {
                    LogUtility.trace("unknow msg type:" + item.getMsgType().name());
                }
                break;
        }

        return item;
    }

    /**
     * Works like readFromJChatMsg, with three differences: the message id is already an int, the
     * client time comes separately, and the owner's name and avatar come from from_name and
     * from_photo.
     */
    public static ChatItem readFromJReceiveMessage(ChatSessionInfo.Type chat_type,JReceiveChatMsg msg)
    {
        MsgType msg_type = calcChatMsgType(msg);
        ChatItem item = createChatItemByMsgType(msg_type);
        if (chat_type == ChatSessionInfo.Type.Single)
        {
            if (LoginInfo.getSingleton().isMyId(msg.to))
            {
                item.setServerSessionId(msg.from);
            } else
            {
                item.setServerSessionId(msg.to);
            }
        } else
        {
            item.setServerSessionId(msg.to);
        }
        item.setServerMsgId(msg.messageId);
        item.chat_type = chat_type;


        item.mClientTime = msg.clientTime;
        item.mServerTime = msg.serverTime;
        item.mOwner = UserInfoManager.getSingleton().getUser(msg.from);
        if (!item.mOwner.isNewest())
        {
            boolean needSave = false;

            if (msg.from_name != null && !msg.from_name.equals(item.mOwner.getName()))
            {
                item.mOwner.setName(msg.from_name);
                needSave = true;
            }
            if (msg.from_photo != null && !msg.from_photo.equals(item.mOwner.profile_image_url2))
            {
                item.mOwner.profile_image_url2 = msg.from_photo;
                needSave = true;
            }
            if (needSave)
            {
                item.mOwner.saveToLocal();
            }
        }
        item.mClientMsgId = msg.msgId;


        item.setIsDel(msg.isDel);
        item.setMsg_text(msg.text);
        item.setBubbleType(msg.bubbleName);
        item.fromServerJson(msg.json, msg.json.getJSONObject("msg"));

        switch (item.getMsgType())
        {
            case Text:
                break;

            case Voice:
                ChatVoiceItem voiceItem = (ChatVoiceItem) item;
                voiceItem.setVoice_url(msg.original_v);

                voiceItem.setIs_voice_played(msg.is_voice_played == 0 ? false : true);

                if (msg.voice_time != null)
                {
                    voiceItem.setVoice_length(Integer.parseInt(msg.voice_time));
                    voiceItem.setVoice_type("high");
                }

                break;
            case Picture:
                ChatImageItem imageItem = (ChatImageItem) item;
                imageItem.setOpenStickerId(msg.psticker);
                imageItem.setSticker(msg.sticker);
                imageItem.setSmallImageUrl(msg.photo1);
                imageItem.setOriginImageUrl(msg.original);
                imageItem.setSmallImageSize(msg.photo1_size);
                imageItem.setFirstImageUrl(msg.firstImageUrl);
                imageItem.setFileSize(msg.fileSize);
                break;
            case Audio:
            case Video:
                ChatCallItem callItem = (ChatCallItem) item;
                callItem.updateTalkTime();
                break;

            default:
                if (LogUtility.isEnable())
                {
                    LogUtility.trace("unknow msg type:" + item.getMsgType().name());
                }
                break;
        }

        return item;
    }

    /**
     * True only while the load state is Loading.
     */
    @Deprecated
    public boolean isShowProgress()
    {
        return mLoadState == LoadState.Loading;
    }

    /**
     * Returns the logged-in user's id, not the message owner's id.
     */
    public int getUserId()
    {
        return LoginInfo.getSingleton().getId();
    }

    public int getServerSessionId()
    {
        return mServerSessionId;
    }

    public void setServerSessionId(int session_id)
    {
        mServerSessionId = session_id;
    }

    public int getServerMsgId()
    {
        return mServerMsgId;
    }

    /**
     * A non-zero id marks the message as Sent. Zero leaves the current send state unchanged.
     */
    public void setServerMsgId(int message_id)
    {
        mServerMsgId = message_id;
        if (message_id != 0)
            setSendState(SendState.Sent);
    }

    public String getClientMsgId()
    {
        return mClientMsgId;
    }

    public void setClientMsgId(String message_id)
    {
        mClientMsgId = message_id;
    }

    public ChatSessionInfo.Type getChatType()
    {
        return chat_type;
    }

    public void setChatType(ChatSessionInfo.Type chat_type)
    {
        this.chat_type = chat_type;
    }

    public int getOwner_uid()
    {
        return mOwner.getId();
    }

    /**
     * Replaces the owner with the cached user for that id.
     */
    public void setOwner_uid(int owner_uid)
    {
        mOwner = UserInfoManager.getSingleton().getUser(owner_uid);
    }

    public String getOwner_avatar_url()
    {
        return mOwner.getLargeHeadUrl();
    }

    public long getClient_time()
    {
        return mClientTime;
    }

    public void setClient_time(long client_time)
    {
        mClientTime = client_time;
    }

    public SendState getSendState()
    {
        return mSendState;
    }

    public void setSendState(SendState msg_state)
    {
        mSendState = msg_state;
    }

    public LoadState getLoadState()
    {
        return mLoadState;
    }

    public void setLoadState(LoadState msg_state)
    {
        mLoadState = msg_state;
    }

    public String getOwner_name()
    {
        return mOwner.getDisplayName();
    }


    public boolean isDel()
    {
        return mIsDel;
    }

    public void setIsDel(boolean isDel)
    {
        mIsDel = isDel;
    }

    public boolean isClientDel()
    {
        return mIsClientDel;
    }

    public void setIsClientDel(boolean isDel)
    {
        mIsClientDel = isDel;
    }

    public MsgType getMsgType()
    {
        return chat_msg_type;
    }

    public void setChat_msg_type(MsgType chat_msg_type)
    {
        this.chat_msg_type = chat_msg_type;
    }


    public String getMsgText()
    {
        return msg_text;
    }

    public void setMsg_text(String msg_text)
    {
        this.msg_text = msg_text;
    }

    public long getServer_time()
    {
        return mServerTime;
    }

    public void setServer_time(long server_time)
    {
        mServerTime = server_time;
    }

    public int getForwardMsgId() {
        return mForwardMsgId;
    }

    public void setForwardMsgId(int forwardMsgId) {
        mForwardMsgId = forwardMsgId;
    }

    public String getBubbleType() {
        return mBubbleType;
    }

    public void setBubbleType(String bubbleName) {
        mBubbleType = bubbleName;
    }

    /**
     * Compares the owner's id with the logged-in account's id.
     */
    public boolean isMyMessage()
    {
        return LoginInfo.getSingleton().isMyId(mOwner.getId());
    }



    /**
     * When both items have server ids, only those ids are compared. Otherwise both must be my own
     * messages with equal client ids. For example, my item with server id 0 and client id "c1"
     * matches my item with server id 55 and client id "c1". Two items from other users that lack a
     * server id never match, and a null argument gives false.
     */
    public boolean equal(ChatItem from)
    {
        if (null != from &&
                ((from.mServerMsgId != 0 && mServerMsgId != 0) ? mServerMsgId == from.mServerMsgId
                        : (isMyMessage() && from.isMyMessage()) && mClientMsgId.equals(from.mClientMsgId)))
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Reads what a kind of message adds to the server's message (json: the entry, message: its
     * "msg"); a plain message adds nothing.
     */
    protected void fromServerJson(FastJSONObject json, FastJSONObject message)
    {
    }

    /**
     * Puts the message's text into the chat/sendBin form; a kind that carries more adds it first.
     * The post is the caller's, so this returns 0.
     */
    public int sendChatItem(Http.HttpBuilder hb, Http.UploadProcessListener processListener) throws Exception
    {
        hb.formBody("msg_text", getMsgText());
        return 0;
    }

    /**
     * The message as the chat list's one line shows it.
     */
    public Spanned getChatMsgInfoText(Context context)
    {
        return MultiStyleText.parsePlainTextToSpannable(getMsgText());
    }

    /**
     * Needs a message that is not deleted and whose text is non-null and non-empty.
     */
    public boolean canCopy()
    {
        return !mIsDel && msg_text != null && !msg_text.equals("");
    }

    /**
     * A message can be forwarded only once the server has assigned it an id.
     */
    public boolean canForward()
    {
        return mServerMsgId != 0;
    }

    /**
     * Object.clone makes a shallow copy, so the copy shares mOwner with the original. Because the
     * class implements Cloneable, the catch branch does not run for this class.
     */
    @Override
    protected ChatItem clone()
    {
        try
        {
            ChatItem model = (ChatItem) super.clone();
            return model;
        } catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Joins every field except the owner with "+ ", for logging.
     */
    @Override
    public String toString()
    {
        return mServerSessionId + "+ " + chat_type + "+ " + mServerMsgId + "+ " + mClientMsgId + "+ " + mServerTime + "+ "
                + mClientTime + "+ " + mIsDel + "+ " + mIsClientDel + "+ " + chat_msg_type + "+ " + msg_text + "+ " + mBubbleType + "+ " + mSendState + "+ " + mLoadState + "+ " + mForwardMsgId;
    }

}
