/*
 * Fills the friend-space settings screen through the same position-indexed BaseSettingsActivity
 * hooks as the other settings lists. initItemIndexsAndCount sets all three row indexes to -1 and
 * the item count to 0, so the list is empty. No adapter position matches -1, so the type, enabled
 * and view hooks never reach their row branches, and the click hook installs no listener. The
 * branches still describe two key rows and a public-posts row with a switch image and description.
 * createInvalidateListItemReceiverActions returns null instead of any broadcast ids.
 */
package com.fenlabex.settings.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlabex.settings.util.SettingsViewUtility;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.view.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsFriendSpaceActivity extends BaseSettingsActivity
{
    /**
     * Cleared on each layout pass; no positions are added to it now, so the divider check in
     * getAdapterItemViewType matches nothing.
     */
    private List<Integer> _ListItemSimpleDividerIndexs = new ArrayList<>();
    private int _ListItemDoNotShowListIndex;
    private int _ListItemDoNotShareListIndex;
    private int _ListItemPublicPostsIndex;

    @Override
    public void initActionBar()
    {
        try{
            getSupportActionBar().setTitle(R.string.friend_space);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void initItemIndexsAndCount()
    {
        _ListItemSimpleDividerIndexs.clear();
        int itemIndex = 0;

        // all items are currently hidden
        _ListItemDoNotShowListIndex = -1;
        _ListItemDoNotShareListIndex = -1;
        _ListItemPublicPostsIndex = -1;

        // itemIndex is still 0, so the item count is 0.
        setListItemCount(itemIndex);
    }

    @Override
    public void setOnItemClickListener()
    {
    }

    @Override
    public boolean isAdapterItemEnabled(int position)
    {
        // Each index is -1, so no real position enables a row and this returns false.
        boolean result = false;
        if(position == _ListItemDoNotShareListIndex){
            result = true;
        }
        else if(position == _ListItemDoNotShowListIndex){
            result = true;
        }
        else if(position == _ListItemPublicPostsIndex){
            result = true;
        }
        return result;
    }

    @Override
    public void initAdapterItemView(final int position, View convertView)
    {
        // A null view is skipped, so no lookups are made without a layout.
        if(convertView != null)
        {
            if(position == _ListItemDoNotShareListIndex)
            {
                TextView tvKey = (TextView)convertView.findViewById(R.id.tv_key);
                String rate = getString(R.string.setting_showlist);
                tvKey.setText(rate);
            }
            else if(position == _ListItemDoNotShowListIndex) {
                TextView tvKey = (TextView)convertView.findViewById(R.id.tv_key);
                String rate = getString(R.string.setting_sharelist);
                tvKey.setText(rate);
            }
            else if(position == _ListItemPublicPostsIndex)
            {
                TextView tvKey = (TextView)convertView.findViewById(R.id.tv_key);
                ImageView ivSwitchValue = (ImageView) convertView.findViewById(R.id.switch_value);
                TextView tvDescription = (TextView)convertView.findViewById(R.id.tv_description);
                {
                    String value = getString(R.string.setting_pub_posts);
                    tvKey.setText(value);
                }
                {
                    // The switch image is chosen from a local true value, so it always shows the
                    // on drawable rather than a stored setting.
                    boolean boolValue = true;
                    ivSwitchValue.setImageResource(boolValue ? R.drawable.switch_on : R.drawable.switch_off);
                }
                {
                    String des = getString(R.string.setting_pub_posts_des);
                    tvDescription.setText(des);
                }
            }
        }
    }

    @Override
    public int getAdapterItemViewType(int position)
    {
        // Returns -1 for every position while all indexes are -1 and the divider list is empty.
        int type = -1;
        if(_ListItemSimpleDividerIndexs.contains(position)){
            type = SettingsViewUtility.ListItemType.SIMPLE_DIVIDER.ordinal();
        }
        else if(position == _ListItemDoNotShareListIndex){
            type = SettingsViewUtility.ListItemType.KEY.ordinal();
        }
        else if(position == _ListItemDoNotShowListIndex){
            type = SettingsViewUtility.ListItemType.KEY.ordinal();
        }
        else if(position == _ListItemPublicPostsIndex){
            type = SettingsViewUtility.ListItemType.KEY_SWITCH_DESCRIPTION.ordinal();
        }
        return type;
    }

    @Override
    public BroadcastId[] createInvalidateListItemReceiverActions()
    {
        // Returns null instead of an empty array, so this screen lists no broadcast ids for
        // invalidation.
        return null;
    }


}
