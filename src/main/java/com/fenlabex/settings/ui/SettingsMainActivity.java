/*
 * Builds the main settings screen as one flat list whose rows, section titles and dividers are
 * laid out by position. initItemIndexsAndCount numbers every row and records which positions are
 * dividers. getAdapterItemViewType, isAdapterItemEnabled, initAdapterItemView and the click
 * listener all compare positions against those fields, so they rely on it having run first. Toggle
 * rows write the new value to MyUserInfo or SettingsSharePreferences, then call
 * invalidateListItemViews so the rows redraw from that stored state. Broadcasts for new versions,
 * chat bubbles and stickers also trigger a redraw, which keeps the red-point badges current.
 */
package com.fenlabex.settings.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.baseinfo.ChatBubbleInfoBase;
import com.fenlabex.baseinfo.ChatBubbleInfoManager;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.baseinfo.NewVersionInfo;
import com.fenlabex.baseinfo.RedPointType;
import com.fenlabex.baseinfo.SysConfigManager;
import com.fenlabex.data.db.DataHelper;
import com.fenlabex.receiver.UIBroadcastCenterReceiver;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.service.WebLog;
import com.fenlabex.settings.preference.SettingsSharePreferences;
import com.fenlabex.settings.util.SettingsViewUtility;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.ui.dialog.DigiDialogFragment;
import com.fenlabex.ui.dialog.DigiDialogListener;
import com.fenlabex.ui.more.BlackList;
import com.fenlabex.ui.more.SetMultiLanguage;
import com.fenlabex.utils.AVC;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.DefaultAvatarUtils;
import com.fenlabex.utils.EmoticonManager;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.ChatBubbleSettingActivity;
import com.fenlabex.view.activity.LaunchActivity;
import com.fenlabex.view.activity.WebLoginActivity;
import com.fenlabex.view.emoticonview.CustomStickerHome;
import com.fenlabex.view.emoticonview.StickerBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.frakbot.imageviewex.ImageViewNext;

public class SettingsMainActivity extends BaseSettingsActivity {
    //Data
    private int mListItemUserProfileIndex;
    /**
     * Each field holds the list position of one row. A row that is not shown holds -1, which never
     * equals an adapter position, so every position check against it fails and the row can be
     * neither drawn nor clicked.
     */
    private int mListItemTitlePersonalizationIndex;
    private int mListItemOpenStickersIndex;
    private int mListItemChatBubbleIndex;
    private int mListItemTitleSettingsIndex;
    private int mListItemNotificationsAndSoundsIndex;
    private int mListItemLanguageIndex;
    private int mListItemSendByEnterIndex;
    private int mListItemLandscapeSupportIndex;
    private int mListItemMessageTextSizeIndex;
    private int mListItemSpeakerIndex;
    private int mListItemShowOtherLoginSessionIndex;
    private int mListItemTitlePrivacyIndex;
    private int mListItemStealthIndex;
    private int mListItemDenyFriendRequestIndex;
    private int mListItemBlockedListIndex;
    private int mListItemFriendSpaceIndex;
    private int mListItemTitleAutomaticImageDownloadIndex;
    private int mListItemWhenConnectedOnWifiIndex;
    private int mListItemWhenUsingMobileDataIndex;
    private int mListItemWhenRoamingIndex;
    private int mListItemTitleSupportIndex;
    private int mListItemWebChatIndex;
    private int mListItemAboutIndex;
    private int mListItemLogoutIndex;
    /**
     * Positions of dividers, which have no field of their own. getAdapterItemViewType checks these
     * two lists before any named row, and initItemIndexsAndCount clears and refills them on every
     * call.
     */
    private List<Integer> mListItemTitleDividerIndexs = new ArrayList<Integer>();
    private List<Integer>mListItemSimpleDividerIndexs = new ArrayList<Integer>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver redraws the list when new-version info arrives, so the About row's badge
        // can appear without reopening the screen.
        addUpdateViewReceiver(new NewVersionReceiver());
    }

    @Override
    public void initActionBar() {
        // Any exception, such as a null action bar, is printed and the screen carries on without a
        // title.
        try {
            getSupportActionBar().setTitle(R.string.app_set);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initItemIndexsAndCount() {
        // Cleared first so that a repeated call does not leave stale divider positions behind.
        this.mListItemTitleDividerIndexs.clear();
        this.mListItemSimpleDividerIndexs.clear();

        // Every shown row and divider takes the next value of this counter, so the order of these
        // statements is the on-screen order. In a non-dev build the positions run as profile 0,
        // personalization title 1, its divider 2, stickers 3, divider 4, chat bubble 5, settings
        // title 6, divider 7, notifications 8, divider 9, language 10, divider 11, speaker 12, and
        // end with about 24 and logout 25, for a count of 26.
        int listItemCount = 0;
        mListItemUserProfileIndex = listItemCount++;
        // A title row is followed at once by its title divider, so each section reads title,
        // divider, then rows separated by simple dividers.
        mListItemTitlePersonalizationIndex = listItemCount++;
        //individualizedSetting
        this.mListItemTitleDividerIndexs.add(listItemCount++);
        mListItemOpenStickersIndex = listItemCount++;
        this.mListItemSimpleDividerIndexs.add(listItemCount++);
        mListItemChatBubbleIndex = listItemCount++;
        mListItemTitleSettingsIndex = listItemCount++;
        this.mListItemTitleDividerIndexs.add(listItemCount++);
        mListItemNotificationsAndSoundsIndex = listItemCount++;
        this.mListItemSimpleDividerIndexs.add(listItemCount++);
        mListItemLanguageIndex = listItemCount++;
        mListItemSendByEnterIndex = -1;
        // Only dev builds show the landscape toggle, with its own leading divider, which shifts
        // every later position by two and makes the count 28.
        if (AVC.compile_version == AVC.CompileVersion.dev){
            this.mListItemSimpleDividerIndexs.add(listItemCount++);
            mListItemLandscapeSupportIndex = listItemCount++;
        }else {
            mListItemLandscapeSupportIndex = -1;
        }
        mListItemMessageTextSizeIndex = -1;
        this.mListItemSimpleDividerIndexs.add(listItemCount++);
        mListItemSpeakerIndex = listItemCount++;
        mListItemShowOtherLoginSessionIndex = -1;

        // The privacy title is not preceded by a divider, so it sits directly after the speaker
        // row.
        mListItemTitlePrivacyIndex = listItemCount++;
        //privacyNsecurity
        this.mListItemTitleDividerIndexs.add(listItemCount++);
        mListItemStealthIndex = listItemCount++;
        this.mListItemSimpleDividerIndexs.add(listItemCount++);
        mListItemDenyFriendRequestIndex = listItemCount++;
        this.mListItemSimpleDividerIndexs.add(listItemCount++);
        mListItemBlockedListIndex = listItemCount++;
        // The friend-space row and the whole automatic-image-download section are hidden by giving
        // them -1 and not advancing the counter.
        mListItemFriendSpaceIndex = -1;
        mListItemTitleAutomaticImageDownloadIndex = -1;
        mListItemWhenConnectedOnWifiIndex = -1;
        mListItemWhenUsingMobileDataIndex = -1;
        mListItemWhenRoamingIndex = -1;

        mListItemTitleSupportIndex = listItemCount++;
        this.mListItemTitleDividerIndexs.add(listItemCount++);
        mListItemWebChatIndex = listItemCount++;
        this.mListItemSimpleDividerIndexs.add(listItemCount++);
        mListItemAboutIndex = listItemCount++;
        // Logout takes the last position, so listItemCount ends as the total number of rows passed
        // to the base class.
        mListItemLogoutIndex = listItemCount++;

        setListItemCount(listItemCount);
    }

    @Override
    public void setOnItemClickListener() {
        AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions are matched against the index fields in turn. Title, divider and
                // logout positions fall through every branch, so tapping them does nothing here.
                if (position == mListItemUserProfileIndex) {
                    Intent myProfileActivity = new Intent(view.getContext(),
                            SettingsMyProfileActivity.class);
                    startActivity(myProfileActivity);
                } else if (position == mListItemOpenStickersIndex) {
                    // Looked up on the tapped row, so the tip shown by initAdapterItemView can be
                    // hidden at once without waiting for a redraw.
                    ImageView iv_iconvalue = (ImageView) view.findViewById(R.id.iv_iconvalue);
                    Intent stickerSetting = new Intent(view.getContext(), CustomStickerHome.class);
                    startActivity(stickerSetting);
                    EmoticonManager.getInstace().setSource(StickerBase.StickerSource.Setting);//设置贴纸来源
                    // The new-sticker tip is cleared only if it was showing, so the stored flag is
                    // turned off on the first visit after new stickers appear.
                    if(iv_iconvalue!=null && iv_iconvalue.getVisibility()==View.VISIBLE){
                        iv_iconvalue.setVisibility(View.GONE);
                        EmoticonManager.getInstace().setOpenNewsTip(false);
                    }
                    WebLog.getSingleton().openStickerFromMe();//打开从我的贴纸
                } else if (position == mListItemChatBubbleIndex) {
                    Intent chatBubbleActivity = new Intent(view.getContext(), ChatBubbleSettingActivity.class);
                    startActivity(chatBubbleActivity);
                    WebLog.getSingleton().bubbleListFromMe();//打开从我的气泡列表
                } else if (position == mListItemNotificationsAndSoundsIndex) {
                    startActivity(new Intent(view.getContext(),
                            SettingsNotificationsAndSoundsActivity.class));
                } else if (position == mListItemLanguageIndex) {
                    startActivity(new Intent(view.getContext(), SetMultiLanguage.class));
                } else if (position == mListItemLandscapeSupportIndex) {
                    // Flips the stored flag, then applies the matching orientation right away, so
                    // the change takes effect on this screen as well as being saved.
                    boolean isLandscapeSupported = SettingsSharePreferences.getSingleInstance().isLandscapeSupported();
                    isLandscapeSupported = isLandscapeSupported ? false : true;
                    SettingsSharePreferences.getSingleInstance().setLandscapeSupported(isLandscapeSupported);

                    // SCREEN_ORIENTATION_SENSOR lets the device rotate freely, while NOSENSOR
                    // keeps the natural orientation whatever the sensor reports.
                    if (isLandscapeSupported) {
                        //随传感器旋转
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    } else {
                        //不随传感器旋转
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                    }

                    invalidateListItemViews();
                } else if (position == mListItemSpeakerIndex) {
                    // Cycles the stored sound mode. MODE_NORMAL becomes MODE_IN_COMMUNICATION and
                    // back again, and any other mode, for example MODE_IN_CALL, becomes
                    // MODE_IN_COMMUNICATION, which is the only mode that draws the switch as on.
                    int mode = MyUserInfo.getSingleton().getSoundMode(view.getContext());
                    switch (mode) {
                        case AudioManager.MODE_NORMAL:
                            //使用免提
                            mode = AudioManager.MODE_IN_COMMUNICATION;
                            break;
                        case AudioManager.MODE_IN_COMMUNICATION:
                            //取消使用免提
                            mode = AudioManager.MODE_NORMAL;
                            break;
                        default:
                            mode = AudioManager.MODE_IN_COMMUNICATION;
                            break;
                    }
                    MyUserInfo.getSingleton().setSoundMode(view.getContext(), mode);
                    invalidateListItemViews();
                } else if (position == mListItemStealthIndex) {
                    // The local flag is not changed here. updateStealthStatus sets it only after
                    // the server accepts the request, so a failed call leaves the switch as it
                    // was.
                    boolean isStealthEnabled = MyUserInfo.getSingleton().getStealthStatus();
                    updateStealthStatus(!isStealthEnabled);
                } else if (position == mListItemDenyFriendRequestIndex) {
                    // Flips the allow-friend value locally before the server is told. "0" becomes
                    // "1", and any other value, including null, becomes "0". The flag passed on is
                    // true when the new value is "0", which means requests are denied.
                    MyUserInfo.getSingleton().setAllow_friend("0".equals(MyUserInfo.getSingleton().getAllow_friend())?
                            "1" : "0");
                    updateDenyRequestFriendStatus("0".equals(MyUserInfo.getSingleton().getAllow_friend()));
                } else if (position == mListItemBlockedListIndex) {
                    startActivity(new Intent(view.getContext(), BlackList.class));
                } else if (position == mListItemFriendSpaceIndex) {
                    startActivity(new Intent(view.getContext(), SettingsFriendSpaceActivity.class));
                } else if (position == mListItemWebChatIndex) {//网页登录
                    WebLog.getSingleton().webLogin();
                    // Opens the web-login screen with the "WEBLOGIN" type extra.
                    Intent intent = new Intent(SettingsMainActivity.this,WebLoginActivity.class);
                    intent.putExtra("type","WEBLOGIN");
                    startActivity(intent);
                } else if (position == mListItemAboutIndex) {
                    // Redraws first so that the About badge reflects the current version info when
                    // the user returns.
                    invalidateListItemViews();
                    startActivity(new Intent(view.getContext(), SettingsAboutActivity.class));
                }
            }
        };

        // Hands the listener to the base class, which owns the list view.
        setOnItemClickListener(onItemClickListener);
    }

    @Override
    public boolean isAdapterItemEnabled(int position) {
        // Only real setting rows count as enabled. Titles, dividers and the logout row are left
        // out, so the logout row reacts only through its own button listener set in
        // initAdapterItemView. Entries holding -1 never match.
        boolean isEnable = false;

        if (position == mListItemUserProfileIndex
            || position == mListItemOpenStickersIndex
            || position == mListItemChatBubbleIndex
            || position == mListItemNotificationsAndSoundsIndex
            || position == mListItemLanguageIndex
            || position == mListItemSendByEnterIndex
            || position == mListItemLandscapeSupportIndex
            || position == mListItemMessageTextSizeIndex
            || position == mListItemSpeakerIndex
            || position == mListItemShowOtherLoginSessionIndex
            || position == mListItemStealthIndex
            || position == mListItemDenyFriendRequestIndex
            || position == mListItemBlockedListIndex
            || position == mListItemFriendSpaceIndex
            || position == mListItemWhenConnectedOnWifiIndex
            || position == mListItemWhenUsingMobileDataIndex
            || position == mListItemWhenRoamingIndex
            || position == mListItemWebChatIndex
            || position == mListItemAboutIndex) {
            isEnable = true;
        }

        return isEnable;
    }

    @Override
    public void initAdapterItemView(int position, View convertView) {
        // Without a view there is nothing to fill. Each branch assumes the view has the layout
        // that getAdapterItemViewType picked for its position, since findViewById results are used
        // without null checks.
        if (convertView == null) {
            return;
        }

        if (position == mListItemUserProfileIndex) {
            ImageViewNext iv_avatar = (ImageViewNext) convertView.findViewById(R.id.iv_avatar);

            // The default avatar is chosen from the user id and drawn first, so there is a picture
            // even when no URL is stored or the load fails.
            iv_avatar.setImageResource(DefaultAvatarUtils.getDefaultDrawableId(MyUserInfo.getSingleton().getId()));

            ImageButton btn_change_avatar = (ImageButton) convertView.findViewById(R.id.btn_change_avatar);
            TextView tv_account_name = (TextView) convertView.findViewById(R.id.tv_account_name);
            TextView tv_account_number_text = (TextView) convertView.findViewById(R.id.tv_account_number_text);
            ImageButton btn_settings_edit_name = (ImageButton) convertView.findViewById(R.id.btn_settings_edit_name);
            String avatarUrl = MyUserInfo.getSingleton().getLargeHeadUrl();
            if(avatarUrl != null){
                iv_avatar.loadFromDiskOrUrl(avatarUrl, null);
            }
            tv_account_name.setText(MyUserInfo.getSingleton().getName());
            // The login id is concatenated with "" to turn it into the string argument that the
            // format resource expects.
            tv_account_number_text.setText(getString(R.string.didi_number_s, LoginInfo.getSingleton().getId() + ""));

            // Making the inner buttons non-clickable lets a tap on them reach the list row, so it
            // opens the profile screen instead of being taken by the button.
            btn_change_avatar.setClickable(false);
            btn_settings_edit_name.setClickable(false);
        } else if (position == mListItemTitlePersonalizationIndex) {
            TextView tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            tv_title.setText(getString(R.string.setting_title_personalization));
        } else if (position == mListItemOpenStickersIndex) {
            ImageView iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
            TextView tv_key = (TextView) convertView.findViewById(R.id.tv_key);
            ImageView iv_iconvalue = (ImageView) convertView.findViewById(R.id.iv_iconvalue);
            iv_icon.setImageResource(R.drawable.setting_ico_stickers);
            tv_key.setText(R.string.open_stickers);
            iv_iconvalue.setImageResource(R.drawable.ico_new_tip);
            // The tip icon shows while the new-sticker tip is open. The click handler reads its
            // visibility.
            iv_iconvalue.setVisibility(EmoticonManager.getInstace().isOpenNewsTip() ? View.VISIBLE : View.GONE);
        }else if (position == mListItemChatBubbleIndex) {
            ImageView iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
            TextView tv_key = (TextView) convertView.findViewById(R.id.tv_key);
            ImageView iv_iconvalue = (ImageView) convertView.findViewById(R.id.iv_iconvalue);
            iv_icon.setImageResource(R.drawable.setting_ico_chatpop);
            tv_key.setText(R.string.text_bubbles);
            // The chat-bubble icon is drawn first as a default. If the local bubble info is
            // current, the icon of the selected bubble replaces it, otherwise the new-item tip
            // does, to signal that newer bubbles exist.
            iv_iconvalue.setImageResource(R.drawable.setting_ico_chatpop);

            if (ChatBubbleInfoManager.getSingleton().isLocalNewest(RedPointType.Setting)) {
                ChatBubbleInfoBase info = ChatBubbleInfoManager.getSingleton().getCurInfo();
                Drawable drawable = info.getIconDrawable();
                iv_iconvalue.setImageDrawable(drawable);
            } else {
                iv_iconvalue.setImageResource(R.drawable.ico_new_tip);
            }
        }else if (position == mListItemTitleSettingsIndex) {
            TextView tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            tv_title.setText(getString(R.string.setting_title_settings));
        } else if (position == mListItemNotificationsAndSoundsIndex) {
            TextView tv_key = (TextView) convertView.findViewById(R.id.tv_key);
            tv_key.setText(getString(R.string.setting_notify_sounds));
        } else if (position == mListItemLanguageIndex) {
            TextView tv_key = (TextView) convertView.findViewById(R.id.tv_key);
            TextView tv_value = (TextView) convertView.findViewById(R.id.tv_value);
            tv_key.setText(getString(R.string.language));

            // The display name is looked up in the language map by the current app language code.
            // Dev builds append the code in brackets, so a name N for code c shows as "N(c)".
            HashMap<String, String> map = SysConfigManager.getLangMap();
            String langStr = map.get(SysConfigManager.getAppLanguage());

            // 开发版本中, 同时显示 语言名称 和 语言缩写
            if (AVC.isDev()) {
                langStr = langStr + "(" + SysConfigManager.getAppLanguage() + ")";
            }

            tv_value.setText(langStr);
            // Clears any background left over from a recycled view, because the About row uses a
            // badge background on its value view.
            tv_value.setBackgroundResource(0);
        } else if (position == mListItemSendByEnterIndex) {
            TextView tv_key = (TextView) convertView.findViewById(R.id.tv_key);
            ImageView switch_value = (ImageView) convertView.findViewById(R.id.switch_value);
            tv_key.setText(getString(R.string.setting_send_enter));
            boolean isEnableSendByEnter = true;
            switch_value.setImageResource(isEnableSendByEnter ? R.drawable.switch_on : R.drawable.switch_off);
        } else if (position == mListItemLandscapeSupportIndex) {
            TextView tv_key = (TextView) convertView.findViewById(R.id.tv_key);
            ImageView tv_value = (ImageView) convertView.findViewById(R.id.switch_value);
            tv_key.setText(getString(R.string.setting_landscqpe_sup));
            boolean isLandscapeSupported = SettingsSharePreferences.getSingleInstance().isLandscapeSupported();
            tv_value.setImageResource(isLandscapeSupported ? R.drawable.switch_on : R.drawable.switch_off);
        } else if (position == mListItemMessageTextSizeIndex) {
            TextView tv_key = (TextView) convertView.findViewById(R.id.tv_key);
            TextView tv_value = (TextView) convertView.findViewById(R.id.tv_value);
            tv_key.setText(getString(R.string.setting_msg_twxtsize));
            int textSize = 16;
            tv_value.setText(textSize + "");
            tv_value.setBackgroundResource(0);
        } else if (position == mListItemSpeakerIndex) {
            TextView tv_key = (TextView) convertView.findViewById(R.id.tv_key);
            ImageView switch_value = (ImageView) convertView.findViewById(R.id.switch_value);
            tv_key.setText(getString(R.string.call_speaker));

            // The switch shows on only for MODE_IN_COMMUNICATION, which matches the click
            // handler's cycle.
            int mode = MyUserInfo.getSingleton().getSoundMode(convertView.getContext());

            boolean isSpeakerUsedInCalling = AudioManager.MODE_IN_COMMUNICATION == mode;
            switch_value.setImageResource(isSpeakerUsedInCalling ? R.drawable.switch_on : R.drawable.switch_off);
        } else if (position == mListItemShowOtherLoginSessionIndex) {
            TextView tv_key = (TextView) convertView.findViewById(R.id.tv_key);
            tv_key.setText(getString(R.string.setting_show_other_login));
        } else if (position == mListItemTitlePrivacyIndex) {
            TextView tv_key = (TextView) convertView.findViewById(R.id.tv_title);
            tv_key.setText(getString(R.string.setting_title_privacy));
        } else if (position == mListItemStealthIndex) {
            TextView tv_key = (TextView) convertView.findViewById(R.id.tv_key);
            ImageView switch_value = (ImageView) convertView.findViewById(R.id.switch_value);
            TextView tv_description = (TextView) convertView.findViewById(R.id.tv_description);
            tv_key.setText(getString(R.string.setting_stealth));
            boolean isStealthEnabled = MyUserInfo.getSingleton().getStealthStatus();
            // The switch is drawn on when stealth mode is on.
            switch_value.setImageResource(isStealthEnabled ? R.drawable.switch_on : R.drawable.switch_off);
            tv_description.setText(getString(R.string.setting_stealth_des));
        } else if (position == mListItemDenyFriendRequestIndex){
            TextView tv_key = (TextView) convertView.findViewById(R.id.tv_key);
            ImageView switch_value = (ImageView) convertView.findViewById(R.id.switch_value);
            TextView tv_description = (TextView) convertView.findViewById(R.id.tv_description);
            tv_key.setText(getString(R.string.deny_requests));
            // The switch means "deny requests", so it is drawn on when the stored allow-friend
            // value is "0".
            boolean isEnableRequestFriend = "0".equals(MyUserInfo.getSingleton().getAllow_friend());
            switch_value.setImageResource(isEnableRequestFriend ? R.drawable.switch_on : R.drawable.switch_off);
            tv_description.setText(getString(R.string.deny_requests_tip));
        } else if (position == mListItemBlockedListIndex) {
            TextView tv_key = (TextView) convertView.findViewById(R.id.tv_key);
            tv_key.setText(getString(R.string.group_blacklist));
        } else if (position == mListItemFriendSpaceIndex) {
            TextView tv_key = (TextView) convertView.findViewById(R.id.tv_key);
            tv_key.setText(getString(R.string.friend_space));
        } else if (position == mListItemTitleAutomaticImageDownloadIndex) {
            TextView tv_key = (TextView) convertView.findViewById(R.id.tv_title);
            tv_key.setText(getString(R.string.setting_title_auto_imagedown));
        } else if (position == mListItemWhenConnectedOnWifiIndex) {
            TextView tv_key = (TextView) convertView.findViewById(R.id.tv_key);
            TextView tv_description = (TextView) convertView.findViewById(R.id.tv_description);
            tv_key.setText(getString(R.string.setting_title_whenwifi));
            tv_description.setText(getString(R.string.setting_all_images));
        } else if (position == mListItemWhenUsingMobileDataIndex) {
            TextView tv_key = (TextView) convertView.findViewById(R.id.tv_key);
            TextView tv_description = (TextView) convertView.findViewById(R.id.tv_description);
            tv_key.setText(getString(R.string.setting_when_mobile_data));
            tv_description.setText(getString(R.string.setting_imageinchat));
        } else if (position == mListItemWhenRoamingIndex) {
            TextView tv_key = (TextView) convertView.findViewById(R.id.tv_key);
            TextView tv_description = (TextView) convertView.findViewById(R.id.tv_description);
            tv_key.setText(getString(R.string.setting_whenroaming));
            tv_description.setText(getString(R.string.setting_no_images));
        } else if (position == mListItemTitleSupportIndex) {
            TextView tv_key = (TextView) convertView.findViewById(R.id.tv_title);
            tv_key.setText(getString(R.string.setting_title_support));
        } else if (position == mListItemWebChatIndex) {//网页登录
            TextView tv_key = (TextView) convertView.findViewById(R.id.tv_key);
            tv_key.setText(getString(R.string.web_chat));
        } else if (position == mListItemAboutIndex) {
            TextView tv_key = (TextView) convertView.findViewById(R.id.tv_key);
            TextView tv_value = (TextView) convertView.findViewById(R.id.tv_value);
            tv_key.setText(getString(R.string.setting_about));
            // Because views are recycled, text, background and visibility are all reset here
            // before the badge state is decided.
            tv_value.setText(null);
            tv_value.setText(getString(R.string.new_version));
            tv_value.setBackgroundResource(R.drawable.tab_unread_bg);

            // The "new version" badge is hidden when the local version info is the newest.
            // INVISIBLE keeps its space in the layout so the row does not shift.
            boolean isNewestVersion = NewVersionInfo.getSingleton().isLocalNewest(RedPointType.Setting);
            tv_value.setVisibility(isNewestVersion ? View.INVISIBLE : View.VISIBLE);
        } else if (position == mListItemLogoutIndex) {
            TextView tb_key = (TextView) convertView.findViewById(R.id.tb_key);
            tb_key.setText(getString(R.string.setting_logout));
            // This row is disabled in the list, so logout is reached only through this button and
            // only after the user confirms in the dialog. Cancel does nothing.
            tb_key.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DigiDialogFragment.createBuilder(SettingsMainActivity.this, getSupportFragmentManager()).
                            setTitle(R.string.login_title).
                            setMessage(R.string.are_you_sure_proceed).
                            setPositiveButtonText(R.string.common_ok).
                            setNegativeButtonText(R.string.common_cancel).
                            setDialogListener(new DigiDialogListener() {
                                @Override
                                public void onPositiveButtonClicked(int requestCode) {
                                    // Logout runs only from the positive button.
                                    LaunchActivity.logout(SettingsMainActivity.this);
                                }

                                @Override
                                public void onNegativeButtonClicked(int requestCode) {
                                }

                            }).show();
                }
            });
        }
    }

    @Override
    public int getAdapterItemViewType(int position) {
        // The value returned is the ordinal of a SettingsViewUtility.ListItemType, which selects
        // the row layout. Divider lists are checked first. Every position from 0 to count minus 1
        // is either a divider or a named row, so -1 is returned only for positions outside that
        // range.
        int type = -1;

        if (this.mListItemTitleDividerIndexs.contains(position)) {
            type = SettingsViewUtility.ListItemType.TITLE_DIVIDER.ordinal();
        } else
        if (this.mListItemSimpleDividerIndexs.contains(position)) {
            type = SettingsViewUtility.ListItemType.SIMPLE_DIVIDER.ordinal();
        } else
        if (position == mListItemUserProfileIndex) {
            type = SettingsViewUtility.ListItemType.USER_PROFILE.ordinal();
        } else if (position == mListItemTitlePersonalizationIndex
            || position == mListItemTitleSettingsIndex
            || position == mListItemTitlePrivacyIndex
            || position == mListItemTitleAutomaticImageDownloadIndex
            || position == mListItemTitleSupportIndex) {
            type = SettingsViewUtility.ListItemType.TITLE.ordinal();
        } else if ( position == mListItemOpenStickersIndex
            || position == mListItemChatBubbleIndex) {
            // Stickers and chat bubble share the icon, key and icon-value layout that
            // initAdapterItemView fills with a leading icon and a trailing badge or bubble icon.
            type = SettingsViewUtility.ListItemType.ICON_KEY_ICONVALUE.ordinal();
        } else if (position == mListItemNotificationsAndSoundsIndex
            || position == mListItemShowOtherLoginSessionIndex
            || position == mListItemBlockedListIndex
            || position == mListItemFriendSpaceIndex
            || position == mListItemWebChatIndex ) {
            type = SettingsViewUtility.ListItemType.KEY.ordinal();
        } else if (position == mListItemLanguageIndex
            || position == mListItemMessageTextSizeIndex) {
            type = SettingsViewUtility.ListItemType.KEY_VALUE.ordinal();
        } else if (position == mListItemAboutIndex) {
            // About has its own layout type, although its views are found by the same ids as a
            // key-value row.
            type = SettingsViewUtility.ListItemType.KEY_VALUE_FOR_ABOUT.ordinal();
        } else if (position == mListItemSendByEnterIndex
            || position == mListItemLandscapeSupportIndex
            || position == mListItemSpeakerIndex) {
            // Single-line switch rows. Stealth and deny-requests below also carry a description
            // line under the switch.
            type = SettingsViewUtility.ListItemType.KEY_SWITCH.ordinal();
        } else if (position == mListItemStealthIndex
            || position == mListItemDenyFriendRequestIndex) {
            type = SettingsViewUtility.ListItemType.KEY_SWITCH_DESCRIPTION.ordinal();
        } else if (position == mListItemWhenConnectedOnWifiIndex
            || position == mListItemWhenUsingMobileDataIndex
            || position == mListItemWhenRoamingIndex ) {
            type = SettingsViewUtility.ListItemType.KEY_DESCRIPTION.ordinal();
        } else if (position == this.mListItemLogoutIndex) {
            // The gray button layout provides the tb_key view that initAdapterItemView wires to
            // the logout dialog.
            type = SettingsViewUtility.ListItemType.GRAYBUTTON.ordinal();
        }

        return type;
    }

    @Override
    public BroadcastId[] createInvalidateListItemReceiverActions() {
        // These are the broadcasts for chat-bubble info and new stickers, which feed the badges of
        // the two icon rows drawn in initAdapterItemView.
        BroadcastId[] actions = new BroadcastId[]{
                BroadcastId.ChatBubbleInfo,
                BroadcastId.StickerNewBroadcast,
        };
        return actions;
    }

    /**
     * Sends the new stealth state to the server and commits it locally only on success. The "1" or
     * "0" form is captured for the cached user record.
     */
    public void updateStealthStatus(final boolean enabled){
        final String status = enabled?"1":"0";
        NetworkEngine.getSingleton().updateStealthStatus(enabled,
                new DigiJsonHttpResponseHandler() {

                    @Override
                    public void onFinish(FastJSONObject content) {
                        // Success means a non-null response with no system error code. On failure,
                        // including a null response, an alert shows the error message and the
                        // local state stays as before.
                        if (content != null && !ERROR_CODE.hasSystemErrorCode(content)) {
                            MyUserInfo.getSingleton().setStealthStatus(enabled);
                            // The cached user record is rewritten only when it is non-empty and
                            // already has a "stealth" key, so a record without that key is left
                            // untouched. A parse failure is printed and does not undo the local
                            // change made just above.
                            String szCache = DataHelper.getMyUserCache();
                            if (szCache != null && !szCache.equals("")) {
                                try {
                                    FastJSONObject jso = JSON.parseObject(szCache);
                                    if (jso.has("stealth")) {
                                        jso.put("stealth",status);
                                        DataHelper.insertMyUserCache(jso.toString());
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                invalidateListItemViews();
                            }
                        } else {
                            DialogBuilder.alert(SettingsMainActivity.this,
                                    ERROR_CODE.getSystemErrorMsg(SettingsMainActivity.this, content),
                                    getString(R.string.app_tip));
                        }
                    }

                });
    }

    /**
     * Redraws at once from the value the click handler has already stored, then tells the server
     * "0" for deny or "1" for allow. A null handler is passed, so the result is not checked and
     * the local value is not rolled back.
     */
    public void updateDenyRequestFriendStatus(boolean isDenyReqFriend){
        invalidateListItemViews();
        NetworkEngine.getSingleton().updateAllowFriend(isDenyReqFriend?"0":"1",null);
    }

    /**
     * Registered in onCreate. Any new-version broadcast redraws every row, which recomputes the
     * About badge from NewVersionInfo.
     */
    public class NewVersionReceiver extends UIBroadcastCenterReceiver {

        @Override
        public boolean isFirstCallOnReceiver() {
            return false;
        }

        @Override
        public BroadcastId getActionName() {
            return BroadcastId.NewVersionInfo;
        }

        @Override
        public void onReceive(BroadcastId id, Object... args) {
            // The broadcast arguments are ignored, because the redraw reads the current state from
            // the singletons.
            invalidateListItemViews();
        }
    }

}
