/*
 * Base for screens that take a mobile number. A number that fails Utils.isValidMobileNumber gets
 * an error alert; otherwise a confirm dialog shows the country code and number. Its OK button
 * calls onNextStep, an empty hook for subclasses.
 */
package com.fenlabex.view.activity;

import com.fenlabex.ui.dialog.DigiDialogFragment;
import com.fenlabex.ui.dialog.DigiDialogListener;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;

public abstract class MobileValidationBaseAcitvity extends DigiBaseActivity {
	protected void createMobileNumberVerificationDialog(final String countryCode, final String number) {
		if (!checkNumberIsOk(countryCode, number)) {
			DialogBuilder.alert(this, R.string.bind_mcontact_mobile_erro, R.string.app_tip);
		} else {
			final String msg = getString(R.string.Is_this_your_correct_number___________An_SMS_with_your_access_code_will_be_sent_to_this_number_,
					countryCode, 
					number);
			
			DigiDialogFragment
			.createBuilder(getBaseContext(), getSupportFragmentManager()).setTitle(R.string.Mobile_Number_Verification)
			.setMessage(msg)
			.setPositiveButtonText(R.string.common_ok)
			.setNegativeButtonText(R.string.edit)
			.setDialogListener(new OkDialogListener())
			.setCancelable(true).setCancelableOnTouchOutside(true).show();
		}
	}
	
	protected boolean checkNumberIsOk(String countryCode, String number) {
		// Country code and number are concatenated with no separator and checked as one string.
		return Utils.isValidMobileNumber(countryCode + number);
	}
	
	/**
	 * Returns true only for 10042, after showing the dialog, so callers can handle other codes
	 * themselves.
	 */
	protected boolean showInvalidNumberDialog(int errorCode) {
		boolean result = false;
		if (errorCode == 10042) {
			DigiDialogFragment
			.createBuilder(getBaseContext(), getSupportFragmentManager()).setTitle(R.string.Invalid_Number)
			.setMessage(R.string.ERROR_CODE_10042)
			.setNegativeButtonText(R.string.Try_Again)
			.setCancelableOnTouchOutside(true)
			.setCancelable(true).show();
			
			result = true;
		}
		return result;
	}
	
	protected void onNextStep() {
		
	}
	
	private class OkDialogListener implements DigiDialogListener {
		
		@Override
		public void onPositiveButtonClicked(int requestCode) {
			onNextStep();
		}

		/**
		 * The Edit button only closes the dialog, so the user can change the number.
		 */
		@Override
		public void onNegativeButtonClicked(int requestCode) {
		}
		
	}
	
}
