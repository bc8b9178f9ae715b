/*
 * Lets the user pick male or female and sends the choice through MyUserInfo.updateGender. The
 * activity closes once the server accepts it. The check icons reflect the gender held when the
 * screen was created, and tapping the row that is already selected sends nothing.
 * UpdateGenderHandler receives the reply and holds the activity only through a weak reference.
 */
package com.fenlabex.view.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;

import java.lang.ref.WeakReference;

public class UpdateGender extends DigiBaseActivity {

	private ImageView ico_male;
	private ImageView ico_female;
	private View view_male;
	private View view_female;

	@Override
	protected int getContentViewLayout() {
		return R.layout.setting_update_gender;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.settings_sex);

		view_male = findViewById(R.id.view_male);
		view_female = findViewById(R.id.view_female);
		ico_male = (ImageView) findViewById(R.id.ico_male);
		ico_female = (ImageView) findViewById(R.id.ico_female);

		// gender values: 2 = male, 1 = female
		view_male.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Skips the request when 2 is already the stored gender; the female row does the
				// same for 1.
				if( MyUserInfo.getSingleton().getGender() != 2 ){
					updateGender(2) ;
				}
			}
		});

		view_female.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if( MyUserInfo.getSingleton().getGender() != 1 ){
					updateGender(1) ;
				}
			}
		});

		// Set once here. They are not refreshed after a change because a successful update
		// finishes the activity.
		ico_male.setVisibility(MyUserInfo.getSingleton().getGender() == 2 ? View.VISIBLE : View.INVISIBLE );
		ico_female.setVisibility(MyUserInfo.getSingleton().getGender() == 1 ? View.VISIBLE : View.INVISIBLE );

        TextView tvSexMale = (TextView) findViewById(R.id.tv_sex_male);
        TextView tvSexFemale = (TextView) findViewById(R.id.tv_sex_female);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	private void updateGender( int gender ){
		MyUserInfo.getSingleton().updateGender(gender, new UpdateGenderHandler( this ));
	}
	private static class UpdateGenderHandler extends DigiJsonHttpResponseHandler {
		/**
		 * Weak so a pending request does not keep a closed activity alive. onFinish returns
		 * quietly once the activity has been collected.
		 */
		WeakReference<UpdateGender> mActivity;

		public UpdateGenderHandler(UpdateGender activity ){
			mActivity = new WeakReference<UpdateGender>( activity );
		}

		@Override
		public void onFinish(FastJSONObject content) {
			if( mActivity.get() == null ){
				// 界面已销毁 or 执行前销毁
				return;
			}
			// A null reply or a system error code shows the error text in an alert and keeps the
			// screen open for another try.
			if (content == null || ERROR_CODE.hasSystemErrorCode(content) ) {
				DialogBuilder.alert((Context) mActivity.get(),
						ERROR_CODE.getSystemErrorMsg(mActivity.get().getApplicationContext(), content),
						mActivity.get().getString(R.string.app_tip));
				return;
			}
			mActivity.get().finish();
		}
	}
}
