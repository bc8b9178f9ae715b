/*
 * Places a phone call through PhoneManager, and can first show a dialog in which the user edits
 * the number. The static show method strips parentheses from the number. It then either calls at
 * once, when forced or when the stored "is_show" preference is false, or creates the dialog,
 * passes it the name and number through init, and shows it. The dialog's build method fills an
 * editable phone field. One button calls; the other also stores "is_show" as false, so later show
 * calls skip the dialog. The keyboard is hidden when the dialog is dismissed.
 */
package com.fenlabex.callout;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.fenlabex.baseinfo.ConfigManager;
import com.fenlabex.ui.dialog.BaseDialogFragment;
import com.fenlabex.ui.dialog.EditTextDialogFragment;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.BaseActivity;

public class CallOutDialog extends EditTextDialogFragment {
	private EditText mEditText;
	private String mNumber;
	private String mName;

	/**
	 * Same as the four-argument form with isForce false, so the stored preference decides whether
	 * the dialog appears.
	 */
	public static void show(String name, String number, BaseActivity activity) {
		show(name, number, activity, false);
	}

	public static void show(String name, String number, BaseActivity activity,
			boolean isForce) {
		// Example: "(010)1234" becomes "0101234". A number that is empty after stripping leads to
		// no call and no dialog.
		String s = number.replace("(", "").replace(")", "");
		if (s.length() > 0) {
			if (isForce) {
				PhoneManager.getSingleton().call(activity, name, s, true);
			} else {
				// Defaults to true, so the dialog keeps showing until the second button has been
				// pressed once.
				boolean isShow = ConfigManager.getSingleton()
						.getPreferencesMyself(CallOutDialog.class)
						.getBoolean("is_show", true);
				if (!isShow) {
					PhoneManager.getSingleton().call(activity, name, s, true);
				} else {
					final CallOutDialog dialog = new CallOutDialog();
					// Must run before the dialog is built, because build copies mNumber into the
					// edit field and both buttons pass mName to the call.
					dialog.init(name, s);
					dialog.show(activity.getSupportFragmentManager(),
							"CallDialog");
					dialog.setDismissListener(new BaseDialogFragment.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							dialog.hideKeyBoard();
						}
						
					});
				}
			}
		}
	}

	public void init(String name, String number) {
		mName = name;
		mNumber = number;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		View frameLayout = view.findViewById(R.id.sdl__customPanel);
		// Keeps the panel's top padding and clears its left, right and bottom padding.
		int top = frameLayout.getPaddingTop();
		frameLayout.setPadding(0, top, 0, 0);
		return view;
	}

	@Override
	public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
		builder.setTitle(R.string.hiphone_need_include_prompt);
		View view = getActivity().getLayoutInflater().inflate(
				R.layout.call_out_dialog_edit_text, null);
		mEditText = (EditText) view.findViewById(R.id.edit_text);
		mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
		mEditText.setText(mNumber);
		View button = view.findViewById(R.id.button_1);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Calls with the edited text. Input that is empty or only whitespace places no
				// call and leaves the dialog open.
				String number = mEditText.getText().toString().trim();
				if (number.length() > 0) {
					PhoneManager.getSingleton().call(getActivity(), mName,
							number, true);
					dismiss();
				}
			}
		});

		button = view.findViewById(R.id.button_2);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Saved before the number is checked, so the preference takes effect even when the
				// field is empty and no call follows.
				SharedPreferences.Editor e = ConfigManager.getSingleton().getEditorMySelf(
						CallOutDialog.class);
				e.putBoolean("is_show", false);
				e.commit();

				String number = mEditText.getText().toString().trim();
				if (number.length() > 0) {
					PhoneManager.getSingleton().call(getActivity(), mName,
							number, true);
					dismiss();
				}
			}
		});

		builder.setView(view);
		return builder;
	}

	public void hideKeyBoard() {
		Activity activity = getActivity();
		// When the fragment is no longer attached, getActivity is null and nothing happens.
		// Otherwise the window mode is set, the keyboard is hidden for the field's window and
		// focus is cleared.
		if (activity != null) {
			Window window = activity.getWindow();
			if (window != null) {
				window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
				mEditText.clearFocus();
			}
		}
	}
}
