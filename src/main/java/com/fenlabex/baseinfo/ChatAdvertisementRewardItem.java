/*
 * Holds a reward message shown in chat: credits, an app name and icon, message and detail text,
 * preview text for the message list, and whether the user has opened it. fromServerJson reads the
 * reward_info_android object of a server message and always starts the item unopened. toJson and
 * fromJson save and restore every field under JsonKey names. updateFromLocal copies only the
 * opened flag from another reward item, and the item cannot be forwarded or copied.
 */
package com.fenlabex.baseinfo;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.constant.JsonKey;

public class ChatAdvertisementRewardItem extends ChatItem {

    /**
     * These defaults remain when a server message has no reward object.
     */
    private int credits = 0;
    private String appName = "";
    private boolean isOpened;
    private String iconUrl = "";
    private String messageText = "";
    private String detailsText = "";
    private String chatMsgText = "";


    @Override
    public void toJson(FastJSONObject json) {
        super.toJson(json);
        // Writes the opened flag along with the reward data, so it survives a save and reload
        // through fromJson.
        json.put(JsonKey.ChatItemKey.AdvertisementRewardCredits.name(), credits);
        json.put(JsonKey.ChatItemKey.AdvertisementRewardIsOpen.name(), isOpened);
        json.put(JsonKey.ChatItemKey.AdvertisementRewardName.name(), appName);
        json.put(JsonKey.ChatItemKey.AdvertisementRewardIconUrl.name(), iconUrl);
        json.put(JsonKey.ChatItemKey.AdvertisementRewardMessageText.name(), messageText);
        json.put(JsonKey.ChatItemKey.AdvertisementRewardDetailText.name(), detailsText);
        json.put(JsonKey.ChatItemKey.AdvertisementRewardChatMsgText.name(), chatMsgText);
    }

    @Override
    public void fromJson(FastJSONObject json) {
        super.fromJson(json);
        // Reads back the same keys toJson wrote, in matching order.
        credits = json.getIntValue(JsonKey.ChatItemKey.AdvertisementRewardCredits.name());
        isOpened = json.getBoolean(JsonKey.ChatItemKey.AdvertisementRewardIsOpen.name());
        appName = json.getString(JsonKey.ChatItemKey.AdvertisementRewardName.name());
        iconUrl = json.getString(JsonKey.ChatItemKey.AdvertisementRewardIconUrl.name());
        messageText = json.getString(JsonKey.ChatItemKey.AdvertisementRewardMessageText.name());
        detailsText = json.getString(JsonKey.ChatItemKey.AdvertisementRewardDetailText.name());
        chatMsgText = json.getString(JsonKey.ChatItemKey.AdvertisementRewardChatMsgText.name());
    }


    /**
     * Applies the base update first, then takes only the opened flag from item, and only when item
     * is also a reward item.
     */
    @Override
	public void updateFromLocal(ChatItem item) {
		super.updateFromLocal(item);
        if (item instanceof ChatAdvertisementRewardItem) {
            isOpened = ((ChatAdvertisementRewardItem)item).isOpened;
        }
	}

    @Override
    protected void fromServerJson(FastJSONObject json, FastJSONObject message) {
        super.fromServerJson(json, message);

        // A missing reward object leaves the credits, name, icon and texts at their current
        // values.
        FastJSONObject reward_json = message.getJSONObject("reward_info_android");
        if (reward_json != null) {
            credits = reward_json.getIntValue("reward_credits");
            appName = reward_json.getString("reward_name");
            iconUrl = reward_json.getString("reward_icon_url");
            messageText = reward_json.getString("reward_text");
            detailsText = reward_json.getString("reward_details_text");
            chatMsgText = reward_json.getString("msg_list_text");
        }
        // Set to false whether or not the reward object exists.
        isOpened = false;
    }

    @Override
    public boolean canForward(){
        return false;
    }

    @Override
    public boolean canCopy(){
        return false;
    }

    @Override
	public Spanned getChatMsgInfoText(Context context) {
		// Guards the preview because both JSON read paths assign chatMsgText straight from
		// getString.
		return new SpannableString(chatMsgText == null ? "" : chatMsgText);
	}

    public int getCredits() {
        return credits;
    }

    public String getAppName() {
        return appName;
    }

    public boolean isOpened() {
        return isOpened;
    }

    /**
     * Changes only the in-memory flag; it is persisted only through a later toJson.
     */
    public void setOpened(boolean opened) {
        isOpened = opened;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getMessageText() {
        return messageText;
    }

    public String getDetailsText() {
        return detailsText;
    }
}
