/*
 * Builds a demo settings screen as one list of 28 rows: one row of most of the styles in
 * ListItemType, with divider rows between many of them. initItemIndexsAndCount gives each row a
 * fixed position and sets the total count. getAdapterItemViewType turns a position into a
 * ListItemType ordinal. initAdapterItemView uses that ordinal, and usually the position again, to
 * fill the row's views with fixed demo text and images. Two switch rows keep their on/off state in
 * the private "settings_config" shared preferences: the click listener flips the stored boolean
 * and asks for a redraw, and the bind step reads it back to pick the switch image.
 */
package com.fenlabex.settings.demo.v3;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlabex.settings.ui.BaseSettingsActivity;
import com.fenlabex.settings.util.SettingsViewUtility;
import com.fenlabex.settings.util.SettingsViewUtility.ListItemType;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.view.ApplicationLoader;
import com.fenlabex.view.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsDemo extends BaseSettingsActivity {

    public static final String TAG = "SettingsDemo";
    /**
     * Each index field holds the list position of one row. All are 0 until initItemIndexsAndCount
     * assigns them, so type lookups and binding only give the intended rows after that call.
     */
    private int mListItemTitleIndex;
    private int mListItemVersionIndex;
    private int mListItemUserProfileIndex;
    private int mListItemKeyIconvalueIndex;
    private int mListItemIconKeyValueIndex;
    private int mListItemIconKeyIconvalueIndex;
    private int mListItemKeyIndex;
    private int mListItemKeyValueIndex;
    private int mListItemKeyDescriptionIndex;
    private int mListItemKeyValueDescriptionIndex;
    private int mListItemKeySwitchIndex;
    private int mListItemKeySwitchDescriptionIndex;
    private int mListItemKeyAvatarIndex;
    private int mListItemGreenbuttonIndex;
    private int mListItemGraybuttonIndex;
    private int mListItemRedbuttonIndex;
    private int mListItemCopyRightIndex;
    private int mListItemNewDemoIndex;
    /**
     * Positions of the divider rows. They are lists because there are several of each kind, and
     * getAdapterItemViewType checks them before any single-row index.
     */
    private List<Integer> mListItemTitleDividerIndexs = new ArrayList<Integer>();
    private List<Integer> mListItemSimpleDividerIndexs = new ArrayList<Integer>();

    @Override
    public void initItemIndexsAndCount() {
        int listItemCount = 0;

        // Cleared first so that a repeat call does not append the same divider positions a second
        // time.
        mListItemTitleDividerIndexs.clear();
        mListItemSimpleDividerIndexs.clear();

        // Each post-increment hands out the next free position, so the order of these lines is the
        // order of rows on screen. Version is 0, user profile 1, title 2, its divider 3 and key 4.
        // A simple divider then follows each row up to key-avatar at 20, whose divider is 21.
        mListItemVersionIndex = listItemCount++;
        mListItemUserProfileIndex = listItemCount++;
        mListItemTitleIndex = listItemCount++;
        mListItemTitleDividerIndexs.add(listItemCount++);
        mListItemKeyIndex = listItemCount++;
        mListItemSimpleDividerIndexs.add(listItemCount++);
        mListItemKeyValueIndex = listItemCount++;
        mListItemSimpleDividerIndexs.add(listItemCount++);
        mListItemKeyDescriptionIndex = listItemCount++;
        mListItemSimpleDividerIndexs.add(listItemCount++);
        mListItemKeyValueDescriptionIndex = listItemCount++;
        mListItemSimpleDividerIndexs.add(listItemCount++);
        mListItemKeySwitchIndex = listItemCount++;
        mListItemSimpleDividerIndexs.add(listItemCount++);
        mListItemKeySwitchDescriptionIndex = listItemCount++;
        mListItemSimpleDividerIndexs.add(listItemCount++);
        mListItemKeyIconvalueIndex = listItemCount++;
        mListItemSimpleDividerIndexs.add(listItemCount++);
        mListItemIconKeyIconvalueIndex = listItemCount++;
        mListItemSimpleDividerIndexs.add(listItemCount++);
        mListItemKeyAvatarIndex = listItemCount++;
        mListItemSimpleDividerIndexs.add(listItemCount++);
        mListItemIconKeyValueIndex = listItemCount++;
        mListItemGreenbuttonIndex = listItemCount++;
        mListItemGraybuttonIndex = listItemCount++;
        mListItemRedbuttonIndex = listItemCount++;
        mListItemCopyRightIndex = listItemCount++;
        mListItemNewDemoIndex = listItemCount++;
        // listItemCount is now 28, one past the last position. Inserting a row anywhere shifts
        // every later position, and every lookup follows because it reads these fields rather than
        // literal numbers.
        setListItemCount(listItemCount);
    }
    
    @Override
    public void initActionBar() {
        // Any exception here, such as a NullPointerException when the activity has no action bar,
        // is printed and swallowed, so the rest of the setup still runs.
        try {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle("SettingDemon");
            actionBar.setLogo(R.drawable.setting_ico_set);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void setOnItemClickListener() {
        OnItemClickListener onItemClickListener = new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Shows the tapped position for every click, including rows that change nothing.
                Toast.makeText(view.getContext(), "click item " + position, Toast.LENGTH_SHORT)
                     .show();

                // The branch is chosen by row type rather than position. Each switch type belongs
                // to exactly one row, so either test would pick the same row.
                int type = getAdapterItemViewType(position);
                // Toggle the stored switch state and refresh the list
                if (type == ListItemType.KEY_SWITCH.ordinal()) {
                    // The file name, key and default (true) must match those used in
                    // initAdapterItemView. Otherwise the first image shown and the first toggle
                    // would disagree.
                    SharedPreferences shared = ApplicationLoader.applicationContext
                                                                .getSharedPreferences(
                                                                                      "settings_config",
                                                                                      Context.MODE_PRIVATE);
                    // On a fresh install the key is absent, so this reads true (the image shows
                    // on). The click stores false, and the redraw then shows off.
                    boolean keySwitch = shared.getBoolean("key_switch", true);
                    Editor editor = shared.edit();
                    editor.putBoolean("key_switch", !keySwitch);
                    // commit writes synchronously, so the value read during the redraw below is
                    // already the flipped one.
                    editor.commit();
                    // Rebinds the rows so initAdapterItemView reads the new value and swaps the
                    // switch image.
                    invalidateListItemViews();
                } else if (type == ListItemType.KEY_SWITCH_DESCRIPTION.ordinal()) {
                    SharedPreferences shared = ApplicationLoader.applicationContext
                                                                .getSharedPreferences(
                                                                                      "settings_config",
                                                                                      Context.MODE_PRIVATE);
                    // Uses its own key, so the two switch rows toggle independently of each other.
                    boolean keySwitchDescription = shared.getBoolean("key_switch_description", true);
                    Editor editor = shared.edit();
                    editor.putBoolean("key_switch_description", !keySwitchDescription);
                    editor.commit();
                    invalidateListItemViews();
                }
            }
        };
        // Hands the listener to the base activity, which attaches it to its list.
        setOnItemClickListener(onItemClickListener);
    }

    @Override
    public boolean isAdapterItemEnabled(int position) {
        boolean isEnable = false;
        if (position == mListItemKeyValueIndex
                || position == mListItemKeyValueDescriptionIndex
                || position == mListItemKeySwitchIndex
                || position == mListItemKeySwitchDescriptionIndex
                || position == mListItemKeyIconvalueIndex
                || position == mListItemIconKeyValueIndex
                || position == mListItemIconKeyIconvalueIndex
                || position == mListItemKeyAvatarIndex) {
            isEnable = true;
        }
        // Logs on every call, which happens each time the enabled state of a position is asked
        // for.
        Log.d(TAG, "position:" + position + ", isEnable:" + isEnable);
        return isEnable;
    }

    @Override
    public void initAdapterItemView(int position, View convertView) {
        // The type comes from this same position. Both the type branch and the inner position
        // check below therefore rely on getAdapterItemViewType and the index fields agreeing.
        int itemViewType = getAdapterItemViewType(position);

        // Divider rows carry no data, so nothing is bound for them.
        if (itemViewType == ListItemType.TITLE_DIVIDER.ordinal()
                || itemViewType == ListItemType.SIMPLE_DIVIDER.ordinal()) {

        } else if (itemViewType == ListItemType.VERSION.ordinal()) {

            // Most types map to exactly one position, so these inner checks only pass for that
            // row. The GREENBUTTON branch below is the one place where the position decides
            // between two rows.
            if (position == mListItemVersionIndex) {
                TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_version);
                tvTitle.setText("Version:1.4");
            }
        } else if (itemViewType == ListItemType.USER_PROFILE.ordinal()) {

            if (position == mListItemUserProfileIndex) {
                LayoutInflater inflater = LayoutInflater.from(this);
                View inflate = convertView;

                // These ids must exist in the layout used for this row type, or findViewById
                // returns null and the setText calls throw.
                ImageView ivAvatar = (ImageView) inflate.findViewById(R.id.iv_avatar);
                TextView tvAccountName = (TextView) inflate.findViewById(R.id.tv_account_name);
                TextView tvAccountNumberText = (TextView) inflate.findViewById(R.id.tv_account_number_text);
                ivAvatar.setImageResource(R.drawable.ic_action_add_group_dark);
                tvAccountName.setText("User");
                tvAccountNumberText.setText("Num:1234567890");
            }
        } else if (itemViewType == ListItemType.TITLE.ordinal()) {

            if (position == mListItemTitleIndex) {
                TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
                tvTitle.setText("TITLE");
            }
        } else if (itemViewType == ListItemType.KEY_ICONVALUE.ordinal()) {

            if (position == mListItemKeyIconvalueIndex) {
                TextView tvKey = (TextView) convertView.findViewById(R.id.tv_key);
                ImageView ivIconvalue = (ImageView) convertView.findViewById(R.id.iv_iconvalue);

                tvKey.setText("Key");
                ivIconvalue.setImageResource(R.drawable.ico_new_tip);
            }
        } else if (itemViewType == ListItemType.ICON_KEY_VALUE.ordinal()) {

            if (position == mListItemIconKeyValueIndex) {
                ImageView ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
                TextView tvKey = (TextView) convertView.findViewById(R.id.tv_key);
                TextView tvValue = (TextView) convertView.findViewById(R.id.tv_value);

                ivIcon.setImageResource(R.drawable.setting_ico_chatpop);
                tvKey.setText("Key");
                tvValue.setText("Value");
            }
        } else if (itemViewType == ListItemType.ICON_KEY_ICONVALUE.ordinal()) {

            if (position == mListItemIconKeyIconvalueIndex) {
                ImageView ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
                TextView tvKey = (TextView) convertView.findViewById(R.id.tv_key);
                ImageView ivIconvalue = (ImageView) convertView.findViewById(R.id.iv_iconvalue);

                ivIcon.setImageResource(R.drawable.setting_ico_chatpop);
                tvKey.setText("Key");
                ivIconvalue.setImageResource(R.drawable.ico_new_tip);
            }
        } else if (itemViewType == ListItemType.KEY.ordinal()) {

            if (position == mListItemKeyIndex) {
                TextView tvKey = (TextView) convertView.findViewById(R.id.tv_key);
                tvKey.setText("Key");
            }
        } else if (itemViewType == ListItemType.KEY_VALUE.ordinal()) {

            if (position == mListItemKeyValueIndex) {
                TextView tvKey = (TextView) convertView.findViewById(R.id.tv_key);
                TextView tvValue = (TextView) convertView.findViewById(R.id.tv_value);

                tvKey.setText("Key");
                tvValue.setText("Value");
            }
        } else if (itemViewType == ListItemType.KEY_DESCRIPTION.ordinal()) {

            if (position == mListItemKeyDescriptionIndex) {
                TextView tvKey = (TextView) convertView.findViewById(R.id.tv_key);
                TextView tvDescription = (TextView) convertView.findViewById(R.id.tv_description);

                tvKey.setText("Key");
                tvDescription.setText("Description");
            }
        } else if (itemViewType == ListItemType.KEY_VALUE_DESCRIPTION.ordinal()) {

            if (position == mListItemKeyValueDescriptionIndex) {
                TextView tvKey = (TextView) convertView.findViewById(R.id.tv_key);
                TextView tvDescription = (TextView) convertView.findViewById(R.id.tv_description);
                TextView tvValue = (TextView) convertView.findViewById(R.id.tv_value);

                tvKey.setText("Key");
                tvValue.setText("Value");
                tvDescription.setText("Description");
            }
        } else if (itemViewType == ListItemType.KEY_SWITCH.ordinal()) {

            if (position == mListItemKeySwitchIndex) {
                TextView tvKey = (TextView) convertView.findViewById(R.id.tv_key);
                ImageView switchValue = (ImageView) convertView.findViewById(R.id.switch_value);

                tvKey.setText("Key");
                // Reads with the default true, the same default the click listener flips from, so
                // an absent key displays as on.
                SharedPreferences shared = ApplicationLoader.applicationContext
                                                            .getSharedPreferences(
                                                                                  "settings_config",
                                                                                  Context.MODE_PRIVATE);
                boolean keySwitch = shared.getBoolean("key_switch", true);
                // The switch is drawn by swapping the background drawable; no checked state is
                // kept in the view itself.
                switchValue.setBackgroundResource(keySwitch ? R.drawable.switch_on
                                                           : R.drawable.switch_off);
            }
        } else if (itemViewType == ListItemType.KEY_SWITCH_DESCRIPTION.ordinal()) {

            if (position == mListItemKeySwitchDescriptionIndex) {
                TextView tvKey = (TextView) convertView.findViewById(R.id.tv_key);
                ImageView switchValue = (ImageView) convertView.findViewById(R.id.switch_value);
                TextView tvDescription = (TextView) convertView.findViewById(R.id.tv_description);

                tvKey.setText("Key");
                SharedPreferences shared = ApplicationLoader.applicationContext
                                                            .getSharedPreferences(
                                                                                  "settings_config",
                                                                                  Context.MODE_PRIVATE);
                boolean keySwitchDescription = shared.getBoolean("key_switch_description", true);
                switchValue.setBackgroundResource(keySwitchDescription ? R.drawable.switch_on
                                                                      : R.drawable.switch_off);
                tvDescription.setText("Description");
            }
        } else if (position == mListItemKeyAvatarIndex) {
            TextView tvKey = (TextView) convertView.findViewById(R.id.tv_key);
            ImageView ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
            tvKey.setText("Key");
            ivAvatar.setImageResource(R.drawable.ic_action_add_group_dark);
        } else if (itemViewType == ListItemType.GREENBUTTON.ordinal()) {

            // GREENBUTTON covers two rows: the green button at 23 and the new-demo button at 27,
            // which getAdapterItemViewType also maps to this type.
            if (position == mListItemGreenbuttonIndex) {
                TextView tbKey = (TextView) convertView.findViewById(R.id.tb_key);
                tbKey.setText("Green Button");
                // The button view takes its own touches. No click listener is set here, so tapping
                // it does nothing further.
                tbKey.setClickable(true);
            } else if (position == mListItemNewDemoIndex) {
                TextView tbKey = (TextView) convertView.findViewById(R.id.tb_key);
                tbKey.setText("New Demo");
                // Only the new-demo button gets a click action, and it is attached each time this
                // position is bound.
                tbKey.setOnClickListener(new OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // Opens another instance of this same screen, which builds its own list
                        // from scratch.
                        startActivity(new Intent(SettingsDemo.this, SettingsDemo.class));
                    }
                });
            }
        } else if (itemViewType == ListItemType.GRAYBUTTON.ordinal()) {

            if (position == mListItemGraybuttonIndex) {
                TextView tbKey = (TextView) convertView.findViewById(R.id.tb_key);
                tbKey.setText("Gray Button");
                tbKey.setClickable(true);
            }
        } else if (itemViewType == ListItemType.REDBUTTON.ordinal()) {

            if (position == mListItemRedbuttonIndex) {
                TextView tbKey = (TextView) convertView.findViewById(R.id.tb_key);
                tbKey.setText("Red Button");
                tbKey.setClickable(true);
            }
        } else if (itemViewType == ListItemType.COPYRIGHT.ordinal()) {

        }

    }

    @Override
    public int getAdapterItemViewType(int position) {
        // Stays -1 for any position no index matches, for example 28 or above once the count is
        // 28.
        int viewType = -1;

        // Divider positions are checked first. Since every position belongs to one row, the order
        // of the later checks does not change the result.
        if (mListItemTitleDividerIndexs.contains(position)) {
            viewType = ListItemType.TITLE_DIVIDER.ordinal();
        } else if (mListItemSimpleDividerIndexs.contains(position)) {
            viewType = ListItemType.SIMPLE_DIVIDER.ordinal();
        } else if (position == mListItemVersionIndex) {
            viewType = ListItemType.VERSION.ordinal();
        } else if (position == mListItemUserProfileIndex) {
            viewType = ListItemType.USER_PROFILE.ordinal();
        } else if (position == mListItemKeyIconvalueIndex) {
            viewType = ListItemType.KEY_ICONVALUE.ordinal();
        } else if (position == mListItemIconKeyValueIndex) {
            viewType = ListItemType.ICON_KEY_VALUE.ordinal();
        } else if (position == mListItemIconKeyIconvalueIndex) {
            viewType = ListItemType.ICON_KEY_ICONVALUE.ordinal();
        } else if (position == mListItemTitleIndex) {
            viewType = ListItemType.TITLE.ordinal();
        } else if (position == mListItemKeyIndex) {
            viewType = ListItemType.KEY.ordinal();
        } else if (position == mListItemKeyValueIndex) {
            viewType = ListItemType.KEY_VALUE.ordinal();
        } else if (position == mListItemKeyDescriptionIndex) {
            viewType = ListItemType.KEY_DESCRIPTION.ordinal();
        } else if (position == mListItemKeyValueIndex) {
            viewType = ListItemType.KEY_VALUE.ordinal();
        } else if (position == mListItemKeyValueDescriptionIndex) {
            viewType = ListItemType.KEY_VALUE_DESCRIPTION.ordinal();
        } else if (position == mListItemKeySwitchIndex) {
            viewType = ListItemType.KEY_SWITCH.ordinal();
        } else if (position == mListItemKeySwitchDescriptionIndex) {
            viewType = ListItemType.KEY_SWITCH_DESCRIPTION.ordinal();
        } else if (position == mListItemKeyAvatarIndex) {
            viewType = ListItemType.KEY_AVATAR.ordinal();
        } else if (position == mListItemGreenbuttonIndex) {
            viewType = ListItemType.GREENBUTTON.ordinal();
        } else if (position == mListItemGraybuttonIndex) {
            viewType = ListItemType.GRAYBUTTON.ordinal();
        } else if (position == mListItemRedbuttonIndex) {
            viewType = ListItemType.REDBUTTON.ordinal();
        } else if (position == mListItemCopyRightIndex) {
            viewType = ListItemType.COPYRIGHT.ordinal();
        } else if (position == mListItemNewDemoIndex) {
            viewType = ListItemType.GREENBUTTON.ordinal();
        }

        return viewType;
    }

    @Override
    public BroadcastId[] createInvalidateListItemReceiverActions() {
        // Returns no broadcast actions. The list here is redrawn only through the explicit
        // invalidateListItemViews calls in the click listener.
        return null;
    }
}
