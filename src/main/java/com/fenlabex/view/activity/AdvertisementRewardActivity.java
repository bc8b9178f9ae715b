/*
 * Shows the reward details of one advertisement chat message, found by the message id passed in
 * the intent, and closes at once if no such message exists. The credit count rolls up only the
 * first time the message is opened; the item is then marked opened and written back by deleting
 * and reinserting its stored row.
 */
package com.fenlabex.view.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenlabex.baseinfo.ChatAdvertisementRewardItem;
import com.fenlabex.baseinfo.ChatSessionInfoManager;
import com.fenlabex.data.db.DataHelper;
import com.fenlabex.view.IncreaseIntView;
import com.fenlabex.view.R;

import net.frakbot.imageviewex.ImageViewNext;

public class AdvertisementRewardActivity extends Activity implements View.OnClickListener{

    public static final String INTENT_KEY_MSG_ID = "message";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advertisement_reward_activity);
        findViewById(R.id.advertisement_reward_bg).setOnClickListener(this);
        // The inner panel gets the same listener, but onClick has no case for it, so taps on it do
        // not close the screen.
        findViewById(R.id.advertisement_reward_inner).setOnClickListener(this);
        ImageViewNext iconImageview = (ImageViewNext) findViewById(R.id.advertisement_icon);
        TextView appNameTv = (TextView) findViewById(R.id.advertisement_app_name);
        TextView descTv = (TextView) findViewById(R.id.advertisement_desc);
        IncreaseIntView creditsCountTv = (IncreaseIntView)findViewById(R.id.advertisement_credits_count);

        int msgId = getIntent().getIntExtra(INTENT_KEY_MSG_ID, -1);
        ChatAdvertisementRewardItem chatItem = (ChatAdvertisementRewardItem) ChatSessionInfoManager.getSingleton().findByMsgId(msgId);
        if(chatItem == null){
            finish();
            return;
        }
        iconImageview.loadFromDiskOrUrl(chatItem.getIconUrl());
        appNameTv.setText(chatItem.getAppName());
        descTv.setText(chatItem.getDetailsText());
        // The opened flag is read before it is set below, so only the first viewing animates the
        // count; later viewings show the final number at once.
        creditsCountTv.setTargetInt(chatItem.getCredits(), !chatItem.isOpened());
        final boolean isOpened = chatItem.isOpened();
        if(!isOpened){
            chatItem.setOpened(true);
            // Deleting and reinserting stores the updated opened flag under the same session and
            // server message ids.
            DataHelper.delChatItem(chatItem.getServerSessionId(), chatItem.getServerMsgId());
            DataHelper.insertOrUpdateChatItem(chatItem);
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            // Only a tap on the background dismisses the screen.
            case R.id.advertisement_reward_bg:
                finish();
                break;
        }
    }
}
