/*
 * Shows two toggles that mirror the app object's new-message and new-feed notification flags,
 * reading each flag into its toggle on create and writing every later flip straight back.
 */
package com.fenlabex.ui.more;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;

public class NotificationSettings extends DigiBaseActivity {

	private ToggleButton new_message_btn;
	private ToggleButton new_feed_btn;

	@Override
	protected int getContentViewLayout() {
		return R.layout.notification_settings;
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setTitle(R.string.notifications_title);

		new_message_btn = (ToggleButton)findViewById(R.id.btn_noti_new_message);
		// The stored value is applied before the listener is attached, so loading it does not
		// trigger a write back.
		new_message_btn.setChecked(getApp().isNotiNewMessage());
		new_message_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each flip is persisted immediately through the app object, with no separate save
				// step.
				getApp().setNotiNewMessage(isChecked);
			}
		});

		new_feed_btn = (ToggleButton)findViewById(R.id.btn_noti_new_feed);
		new_feed_btn.setChecked(getApp().isNotiNewFeed());
		new_feed_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				getApp().setNotiNewFeed(isChecked);
			}
		});
	}
	
	@Override
	protected void onResume() {
		// Toggles are not re-read from the app here, only in onCreate.
		super.onResume();
	}
}
