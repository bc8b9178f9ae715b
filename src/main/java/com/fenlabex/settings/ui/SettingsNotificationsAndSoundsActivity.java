/*
 * Builds the notifications-and-sounds settings screen as a list whose rows are laid out by
 * position through hooks of BaseSettingsActivity. initItemIndexsAndCount assigns each row's
 * position, or -1 when the row is hidden, and sets the row count. The view-type, view-filling,
 * enabled and click hooks all decide what to do by comparing a position against those fields, so
 * the indices must be assigned before the list asks for any row. Clicks toggle flags held by the
 * app object or the MyUserInfo singleton and then redraw the rows, which read the flags back to
 * draw their switches.
 */
package com.fenlabex.settings.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.settings.util.SettingsViewUtility;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.view.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsNotificationsAndSoundsActivity extends BaseSettingsActivity {
    
    /**
     * Adapter positions of the divider rows.
     */
    private List<Integer> mListItemTitleDividerIndexs = new ArrayList<Integer>();
    private List<Integer> mListItemSimpleDividerIndexs = new ArrayList<Integer>();
    /**
     * Each field below holds the adapter position of one row, or -1 when that row is hidden.
     * Adapter positions start at 0, so a -1 field never matches any real position.
     */
    private int mListItemTitleChatNotificationsIndex;
    private int mListItemChatAlertSoundsIndex;
    private int mListItemChatVibrationIndex;
    private int mListItemChatSoundIndex;
    private int mListItemTitleCallNotificationsIndex;
    private int mListItemCallAlertSoundsIndex;
    private int mListItemCallVibrationIndex;
    private int mListItemCallSoundIndex;
    private int mListItemTitleInAppNotificationsIndex;
    private int mListItemInAppSoundsIndex;
    private int mListItemInAppVibrationIndex;
    private int mListItemTitleEventIndex;
    private int mListItemNewArrivalAlertIndex;
    private int mListItemHidePreviousTextIndex;
    private int mListItemTitleResetIndex;
    private int mListItemResetAllIndex;
    
    @Override
    public void initActionBar() {
        // Any exception while setting the title is printed and swallowed, so the screen still
        // opens without it.
        try {
            getSupportActionBar().setTitle(R.string.setting_notify_sounds);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void initItemIndexsAndCount() {
        // Clearing first lets the method be run again without divider positions from an earlier
        // layout staying in the lists.
        mListItemTitleDividerIndexs.clear();
        mListItemSimpleDividerIndexs.clear();

        // An index of -1 means the item is not shown
        int index = 0;
        {
            mListItemTitleChatNotificationsIndex = -1;
            mListItemChatAlertSoundsIndex = -1;
            mListItemChatVibrationIndex = -1;
            mListItemChatSoundIndex = -1;
        }
        
        {
            mListItemTitleCallNotificationsIndex = -1;
            mListItemCallAlertSoundsIndex = -1;
            mListItemCallVibrationIndex = -1;
            mListItemCallSoundIndex = -1;
        }
        
        {
            // Only the in-app group takes positions. Title 0, title divider 1, sounds 2, simple
            // divider 3, vibration 4, which leaves index at 5.
            mListItemTitleInAppNotificationsIndex = index++;
            
            mListItemTitleDividerIndexs.add(index++);
            
            mListItemInAppSoundsIndex = index++;
            
            mListItemSimpleDividerIndexs.add(index++);
            
            mListItemInAppVibrationIndex = index++;
        }

        {
            mListItemTitleEventIndex = -1;
            mListItemNewArrivalAlertIndex = -1;
            mListItemHidePreviousTextIndex = -1;
        }

        {
            mListItemTitleResetIndex = -1;
            mListItemResetAllIndex = -1;
        }
        
        // With the layout above, the list gets 5 rows, positions 0 through 4.
        setListItemCount(index);
    }

    @Override
    public void setOnItemClickListener() {
        // Each branch flips one stored flag and then redraws, so the switch image is read again
        // from the new value. Clicks on positions that match no branch, such as titles or
        // dividers, do nothing.
        final AdapterView.OnItemClickListener onItemClickListener= new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                    int position, long id) {
                if (position == mListItemInAppSoundsIndex) {
                    // Reads the current sound flag from the app object and writes back its
                    // inverse. Clicking the row twice restores the original value.
                    getApp().setSoundOpen(!getApp().isSoundOpen());
                    invalidateListItemViews();
                } else if (position == mListItemInAppVibrationIndex) {
                    getApp().setVibrationOpen(!getApp().isVibrationOpen());
                    invalidateListItemViews();
                } else if (position == mListItemHidePreviousTextIndex) {
                    // Flips the show-preview flag on the user singleton. Because the row displays
                    // the inverse of this flag, each click also flips the "hide" switch.
                    MyUserInfo.getSingleton().setEnableShowPreviewTextInNotification(
                            !MyUserInfo.getSingleton().isEnableShowPreviewTextInNotification());
                    invalidateListItemViews();
                }
            }
        };
        
        setOnItemClickListener(onItemClickListener);
    }

    @Override
    public boolean isAdapterItemEnabled(int position) {
        // Only toggle and value rows can be enabled. Titles, dividers and any unknown position
        // return false. With the current layout, only positions 2 and 4 return true.
        boolean isEnable = false;
        if (position == mListItemChatAlertSoundsIndex
                || position == mListItemChatVibrationIndex
                || position == mListItemChatSoundIndex
                || position == mListItemCallAlertSoundsIndex
                || position == mListItemCallVibrationIndex
                || position == mListItemCallSoundIndex
                || position == mListItemInAppSoundsIndex
                || position == mListItemInAppVibrationIndex
                || position == mListItemNewArrivalAlertIndex
                || position == mListItemHidePreviousTextIndex
                || position == mListItemResetAllIndex) {
            isEnable = true;
        }
        
        return isEnable;
    }

    @Override
    public void initAdapterItemView(int position, View convertView) {
        // Does nothing when no view is passed. Each branch expects the layout chosen for that
        // position by getAdapterItemViewType, because it looks up views by id in that layout.
        if (convertView != null) {
            if (position == mListItemTitleChatNotificationsIndex) {
                TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
                // Title rows only set the text of tv_title; they have no switch or value.
                tvTitle.setText(getString(R.string.setting_title_chat_noti));
            } else if (position == mListItemChatAlertSoundsIndex) {
                TextView tvKey = (TextView) convertView.findViewById(R.id.tv_key);
                ImageView switchValue = (ImageView) convertView.findViewById(R.id.switch_value);
                tvKey.setText(getString(R.string.setting_alert_sound));
                boolean isEnabled = true;
                // Hidden chat and call switch rows use a fixed true, so if they are shown they
                // draw the on image and are not tied to any stored setting.
                switchValue.setImageResource(isEnabled ? R.drawable.switch_on
                        : R.drawable.switch_off);
            } else if (position == mListItemChatVibrationIndex) {
                TextView tvKey = (TextView) convertView.findViewById(R.id.tv_key);
                ImageView switchValue = (ImageView) convertView.findViewById(R.id.switch_value);
                tvKey.setText(getString(R.string.set_vibration));
                boolean isEnabled = true;
                switchValue.setImageResource(isEnabled ? R.drawable.switch_on
                        : R.drawable.switch_off);
            } else if (position == mListItemChatSoundIndex) {
                TextView tvKey = (TextView) convertView.findViewById(R.id.tv_key);
                TextView tvValue = (TextView) convertView.findViewById(R.id.tv_value);
                tvKey.setText(getString(R.string.setting_sound));
                tvValue.setText("default");
            } else if (position == mListItemTitleCallNotificationsIndex) {
                TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
                tvTitle.setText(getString(R.string.setting_title_call_noti));
            } else if (position == mListItemCallAlertSoundsIndex) {
                TextView tvKey = (TextView) convertView.findViewById(R.id.tv_key);
                ImageView switchValue = (ImageView) convertView.findViewById(R.id.switch_value);
                tvKey.setText(getString(R.string.setting_alert_sound));
                boolean isEnabled = true;
                switchValue.setImageResource(isEnabled ? R.drawable.switch_on
                        : R.drawable.switch_off);
            } else if (position == mListItemCallVibrationIndex) {
                TextView tvKey = (TextView) convertView.findViewById(R.id.tv_key);
                ImageView switchValue = (ImageView) convertView.findViewById(R.id.switch_value);
                tvKey.setText(getString(R.string.set_vibration));
                boolean isEnabled = true;
                switchValue.setImageResource(isEnabled ? R.drawable.switch_on
                        : R.drawable.switch_off);
            } else if (position == mListItemCallSoundIndex) {
                TextView tvKey = (TextView) convertView.findViewById(R.id.tv_key);
                TextView tvValue = (TextView) convertView.findViewById(R.id.tv_value);
                tvKey.setText(getString(R.string.setting_sound));
                tvValue.setText("default");
            } else if (position == mListItemTitleInAppNotificationsIndex) {
                TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
                tvTitle.setText(getString(R.string.setting_title_inapp_noti));
            } else if (position == mListItemInAppSoundsIndex) {
                TextView tvKey = (TextView) convertView.findViewById(R.id.tv_key);
                ImageView switchValue = (ImageView) convertView.findViewById(R.id.switch_value);
                tvKey.setText(getString(R.string.setting_in_app_sound));
                // The in-app rows read their state from the app object each time they are drawn.
                // After a click toggles the flag and invalidates the list, the same getter yields
                // the new image.
                boolean isEnabled = getApp().isSoundOpen();
                switchValue.setImageResource(isEnabled ? R.drawable.switch_on
                        : R.drawable.switch_off);
            } else if (position == mListItemInAppVibrationIndex) {
                TextView tvKey = (TextView) convertView.findViewById(R.id.tv_key);
                ImageView switchValue = (ImageView) convertView.findViewById(R.id.switch_value);
                tvKey.setText(getString(R.string.set_vibration));
                boolean isEnabled = getApp().isVibrationOpen();
                switchValue.setImageResource(isEnabled ? R.drawable.switch_on
                        : R.drawable.switch_off);
            } else if (position == mListItemTitleEventIndex) {
                TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
                tvTitle.setText(getString(R.string.setting_title_events));
            } else if (position == mListItemNewArrivalAlertIndex) {
                TextView tvKey = (TextView) convertView.findViewById(R.id.tv_key);
                ImageView switchValue = (ImageView) convertView.findViewById(R.id.switch_value);
                tvKey.setText(getString(R.string.setting_new_arrival));
                boolean isEnabled = true;
                switchValue.setImageResource(isEnabled ? R.drawable.switch_on
                        : R.drawable.switch_off);
            } else if (position == mListItemHidePreviousTextIndex) {
                TextView tvKey = (TextView) convertView.findViewById(R.id.tv_key);
                ImageView switchValue = (ImageView) convertView.findViewById(R.id.switch_value);
                TextView tvDescription = (TextView) convertView.findViewById(R.id.tv_description);
                tvKey.setText(getString(R.string.setting_hide_preview_text));
                // The switch shows "hide", so it is the inverse of showing the preview
                boolean isEnabled = MyUserInfo.getSingleton().isEnableShowPreviewTextInNotification();
                // Show preview true draws switch_off and false draws switch_on.
                switchValue.setImageResource(isEnabled ? R.drawable.switch_off
                        : R.drawable.switch_on);
                // This row uses the KEY_SWITCH_DESCRIPTION layout, the only one here with a key, a
                // switch and a description together.
                tvDescription.setText(getString(R.string.setting_hide_preview_text_des));
            } else if (position == mListItemTitleResetIndex) {
                TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
                tvTitle.setText(getString(R.string.setting_title_reset));
            } else if (position == mListItemResetAllIndex) {
                TextView tvKey = (TextView) convertView.findViewById(R.id.tv_key);
                TextView tvDescription = (TextView) convertView.findViewById(R.id.tv_description);
                tvKey.setText(getString(R.string.set_vibration));
                tvDescription.setText(getString(R.string.setting_resetall_des));
            }
        }
    }

    @Override
    public int getAdapterItemViewType(int position) {
        // Returns -1 for a position that matches no row.
        int type = -1;
        // The divider lists are checked before the single-index fields. With the current layout,
        // position 1 maps to TITLE_DIVIDER and position 3 to SIMPLE_DIVIDER.
        if (mListItemTitleDividerIndexs.contains(position)) {
            type = SettingsViewUtility.ListItemType.TITLE_DIVIDER.ordinal();
        } else if (mListItemSimpleDividerIndexs.contains(position)) {
            type = SettingsViewUtility.ListItemType.SIMPLE_DIVIDER.ordinal();
        } else if (position == mListItemTitleChatNotificationsIndex
                || position == mListItemTitleCallNotificationsIndex
                || position == mListItemTitleInAppNotificationsIndex
                || position == mListItemTitleEventIndex
                || position == mListItemTitleResetIndex ) {
            type = SettingsViewUtility.ListItemType.TITLE.ordinal();
        } else if (position == mListItemChatSoundIndex
                || position == mListItemCallSoundIndex) {
            type = SettingsViewUtility.ListItemType.KEY_VALUE.ordinal();
        } else if (position == mListItemResetAllIndex) {
            type = SettingsViewUtility.ListItemType.KEY_DESCRIPTION.ordinal();
        } else if (position == mListItemChatAlertSoundsIndex
                || position == mListItemChatVibrationIndex
                || position == mListItemCallAlertSoundsIndex
                || position == mListItemCallVibrationIndex
                || position == mListItemInAppSoundsIndex
                || position == mListItemInAppVibrationIndex
                || position == mListItemNewArrivalAlertIndex) {
            type = SettingsViewUtility.ListItemType.KEY_SWITCH.ordinal();
        } else if (position == mListItemHidePreviousTextIndex) {
            type = SettingsViewUtility.ListItemType.KEY_SWITCH_DESCRIPTION.ordinal();
        }
        
        return type;
    }

    @Override
    public BroadcastId[] createInvalidateListItemReceiverActions() {
        // Returns null instead of an array, so this screen lists no broadcast ids that should
        // refresh its rows. Rows change only through the click listener's own redraws.
        return null;
    }
}
