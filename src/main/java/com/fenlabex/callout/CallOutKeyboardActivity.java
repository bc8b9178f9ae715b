package com.fenlabex.callout;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;

/**
 * The call-out dial pad: the typed number, the keypad with its call key (which calls through
 * CallOutDialog), and the ways to the phone contacts and to the credit screen.
 */
public class CallOutKeyboardActivity extends DigiBaseActivity implements CallOutKeyBoardView.KeyBoardInputListener {

	private TextView mNumberView;

	@Override
	protected int getContentViewLayout() {
		return R.layout.call_out_keyboard_activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mNumberView = (TextView) findViewById(R.id.input_number);
		((CallOutKeyBoardView) findViewById(R.id.keyboard)).setInputListener(this);
		findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CharSequence s = mNumberView.getText();
				if (s.length() > 0) {
					mNumberView.setText(s.subSequence(0, s.length() - 1));
				}
			}
		});
		findViewById(R.id.call_out_contacts).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(v.getContext(), CallOutContactActivity.class));
			}
		});
		findViewById(R.id.call_out_credit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(v.getContext(), CallOutActivity.class));
			}
		});
	}

	@Override
	public void onKeyBoardInput(String input) {
		mNumberView.append(input);
	}

	@Override
	public void onKeyBoardCall() {
		CallOutDialog.show(null, mNumberView.getText().toString(), this);
	}
}
