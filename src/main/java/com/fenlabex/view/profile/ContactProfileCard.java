package com.fenlabex.view.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenlabex.callout.CallOutDialog;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;

/**
 * The card of a phone contact without an account: the name and number, and a call-out to it.
 */
public class ContactProfileCard extends DigiBaseActivity {

	public enum IntentParam {
		NAME, PHONE_NUMBER
	}

	@Override
	protected int getContentViewLayout() {
		return R.layout.contact_profile_card;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String name = getIntent().getStringExtra(IntentParam.NAME.name());
		final String number = getIntent().getStringExtra(IntentParam.PHONE_NUMBER.name());
		((TextView) findViewById(R.id.name)).setText(name);
		((TextView) findViewById(R.id.phone_number)).setText(number);
		findViewById(R.id.call_out).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CallOutDialog.show(name, number, ContactProfileCard.this);
			}
		});
	}
}
