/*
 * Shows a gender picker seeded from MyUserInfo and sends the chosen value through
 * MyUserInfo.updateGender. A stored value of 1 selects female and any other value selects male. On
 * save, male is sent as 2, female as 1, and no selection as 0. The finish listener is notified
 * once the reply arrives.
 */
package com.fenlabex.settings.ui;

import android.app.Activity;
import android.view.View;
import android.widget.RadioGroup;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;

public class SettingsMyProfileGenderDialog extends BaseSettingsAlertDialogFragment {
	
	private RadioGroup mGenderRadioGroup;
	private View mAlertDialogView;
	
	@Override
	public void initiateAlertDialogTitle() {
		
		String title = getString(R.string.settings_sex);
		setAlertDialogTitle(title);
	}

	@Override
	public void initiateAlertDialogView() {
		
		mAlertDialogView = getActivity().getLayoutInflater().inflate(
				R.layout.settings_dialog_view_myprofile_gender, null);
		mGenderRadioGroup = (RadioGroup)mAlertDialogView.findViewById(R.id.rg_gender);
		// Cleared before checking, so only the radio button chosen below ends up selected.
		mGenderRadioGroup.clearCheck();
		int selectId = R.id.rb_male;
		// Example: a stored gender of 0 or 2 both show male, so saving without a change sends 2.
		switch (MyUserInfo.getSingleton().getGender()) {
		case 0 :
			selectId = R.id.rb_male;
			break;
		case 1 :
			selectId = R.id.rb_female;
			break;
		case 2 :
			selectId = R.id.rb_male;
			break;
		default :
			selectId = R.id.rb_male;
			break;
		}
		mGenderRadioGroup.check(selectId);
		setAlertDialogView(mAlertDialogView);
	}

	@Override
	public void onNegativeButtonClicked() {
		
	}

	@Override
	public void onPositiveButtonClicked() {
		
		int checkedId = mGenderRadioGroup.getCheckedRadioButtonId();
		int gender = 0;
        switch (checkedId) {

        case R.id.rb_male:
        	gender = 2;
            break;
        case R.id.rb_female:
    		gender = 1;
            break;
        default:
        	gender = 0;
            break;
        }
        final Activity host = getActivity();
        MyUserInfo.getSingleton().updateGender(gender, new DigiJsonHttpResponseHandler() {
			
			@Override
			public void onFinish(FastJSONObject response) {
				
				// Unlike the name and password dialogs, the finish listener here is notified after
				// an error alert as well as on success.
				if(response == null || (ERROR_CODE.hasSystemErrorCode(response))) {
					DialogBuilder.alert(host, ERROR_CODE.getSystemErrorMsg(host.getApplicationContext(), response),
											host.getString(R.string.app_tip));
				} 
				if(getOnAsyncTaskFinishListener() != null) {
					getOnAsyncTaskFinishListener().onFinish();
				}	
			}
		});
	}
	
}
