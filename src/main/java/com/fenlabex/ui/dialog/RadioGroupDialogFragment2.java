/*
 * Single-choice dialog that lists strings as radio buttons and reports the checked position and
 * its label. show packs the title, items and two button flags into the arguments bundle and
 * displays the dialog. build reads them back, creates one radio button per item tagged with its
 * index, and adds OK and cancel buttons only when their flags are set. Each check change updates
 * mCheckedPosition and goes to the check listener, which comes either from its setter or from the
 * target fragment or activity. The button listeners come only from their setters and receive the
 * last checked position and the checked button's label.
 */
package com.fenlabex.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fenlabex.view.R;

public class RadioGroupDialogFragment2 extends BaseDialogFragment{

    public static String TAG = "list";

    /**
     * Receives every check change, both checking and unchecking.
     */
    private RadioButtonCheckedChangeListener mListener;
    private OnPositiveButtonClickListener mOnPositiveButtonClickListener;
    private OnNegativeButtonClickListener mOnNegativeButtonClickListener;
    private boolean mIsWithPositiveButton;
    private boolean mIsWithNegativeButton;
    /**
     * Kept from build so the button handlers can look up the checked button.
     */
    private RadioGroup mRadioGroup;
    /**
     * Stays -1 until a button is checked; unchecking never sets it back.
     */
    private int mCheckedPosition = -1;

    /**
     * Built through show(). The button flags are also kept in the arguments bundle.
     */
    private RadioGroupDialogFragment2(boolean isWithPositiveButton, boolean isWithNegativeButton){
    	// The flags are also the fallback when the arguments bundle lacks them.
    	mIsWithPositiveButton = isWithPositiveButton;
    	mIsWithNegativeButton = isWithNegativeButton;
    }

    /**
     * The framework recreates fragments through this no-argument form; here both flags are false,
     * so after recreation the flags come only from the arguments.
     */
    public RadioGroupDialogFragment2(){
    	this(false, false);
    }

    public interface RadioButtonCheckedChangeListener {
    	public void onCheckedChange(RadioGroupDialogFragment2 dialog, CompoundButton buttonView, boolean isChecked, int position, String name);
    }

    public interface OnPositiveButtonClickListener {
    	public void onClicked(RadioGroupDialogFragment2 dialog, int position, CharSequence name);
    }

    public interface OnNegativeButtonClickListener {
    	public void onClicked(RadioGroupDialogFragment2 dialog, int position, CharSequence name);
    }

    public void setOnPositiveButtonClickListener(OnPositiveButtonClickListener onPositiveButtonClickListener) {
    	mOnPositiveButtonClickListener = onPositiveButtonClickListener;
    }

    public void setOnNegativeButtonClickListener(OnNegativeButtonClickListener onNegativeButtonClickListener) {
    	mOnNegativeButtonClickListener = onNegativeButtonClickListener;
    }

    public void setRadioButtonCheckedChangeListener(RadioButtonCheckedChangeListener listener) {
    	mListener = listener;
    }

    /**
     * Shows the dialog at once under TAG and returns it so the caller can attach listeners; items
     * must not be null, since build loops over them.
     */
    public static RadioGroupDialogFragment2 show(FragmentManager fm, String title, String[] items, boolean isWithPositiveButton, boolean isWithNegativeButton) {
    	RadioGroupDialogFragment2 dialog = new RadioGroupDialogFragment2(isWithPositiveButton, isWithNegativeButton);
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putStringArray(ARG_ITEMS, items);
        args.putBoolean(ARG_WITH_POSITIVE_BUTTON, isWithPositiveButton);
        args.putBoolean(ARG_WITH_NEGATIVE_BUTTON, isWithNegativeButton);
        dialog.setArguments(args);
        dialog.show(fm, TAG);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A target fragment implementing the interface takes precedence over the activity, and
        // either one replaces a listener set through the setter; if neither implements it, the
        // setter's listener stays.
        Fragment targetFragment = getTargetFragment();
        if (targetFragment != null && targetFragment instanceof  RadioButtonCheckedChangeListener) {
        	mListener = (RadioButtonCheckedChangeListener) targetFragment;
        } else if (getActivity() instanceof RadioButtonCheckedChangeListener) {
        	mListener = (RadioButtonCheckedChangeListener) getActivity();
        }
    }

	@Override
	public Builder build(final Builder builder) {
        builder.setTitle(getTitle());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent because it becomes the builder's whole content view.
        RadioGroup radioGroup = (RadioGroup)inflater.inflate(R.layout.dialog_radio_group, null);

        final String[] items = getItems();
        for (int i = 0; i < items.length; ++i) {
        	// Inflated against radioGroup with attach false so the group's layout params apply,
        	// then added explicitly below.
        	RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.dialog_radio_button_item, radioGroup, false);
        	radioButton.setText(items[i]);
        	// The listener reads this index back to find the item and its position.
        	radioButton.setTag(i);
        	radioGroup.addView(radioButton);
        	radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Integer position = (Integer)buttonView.getTag();
					// Switching from item 0 to item 2 fires this for both buttons. Only the call
					// with isChecked true moves mCheckedPosition, here to 2; both calls still
					// reach mListener.
					if (isChecked) {
						mCheckedPosition = position;
					}

					String name = items[position];
					if (mListener != null) {
						mListener.onCheckedChange(RadioGroupDialogFragment2.this, buttonView, isChecked, position, name);
					}
				}
			});

        }

        mRadioGroup = radioGroup;

        builder.setView(radioGroup);

        // The flag stored in the arguments wins; the field is only the default.
        if (getArguments().getBoolean(ARG_WITH_POSITIVE_BUTTON, mIsWithPositiveButton)) {
	        builder.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			        // The dialog is dismissed before the listener runs.
			        dismiss();

			        if (mOnPositiveButtonClickListener != null) {
			        	CharSequence name = null;

			        	if (mRadioGroup != null) {
			        		int checkedRadioButtonId = mRadioGroup.getCheckedRadioButtonId();
			        		// RadioGroup returns -1 when no button is checked; name then stays
			        		// null, while the position is still mCheckedPosition.
			        		if (checkedRadioButtonId != -1) {
				        		CompoundButton radioButton;
								try {
									radioButton = (CompoundButton) mRadioGroup.findViewById(checkedRadioButtonId);
					        		name = radioButton.getText();
								} catch (Exception e) {
									// A failed lookup or cast is only logged; the callback still
									// runs with a null name.
									e.printStackTrace();
								}
			        		}
			        	}

			        	mOnPositiveButtonClickListener.onClicked(RadioGroupDialogFragment2.this, mCheckedPosition, name);
			        }
				}
			});
        }

        if (getArguments().getBoolean(ARG_WITH_NEGATIVE_BUTTON, mIsWithNegativeButton)) {
	        // Mirrors the OK handler, reporting the same position and label to the negative
	        // listener.
	        builder.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();

			        if (mOnNegativeButtonClickListener != null) {
			        	CharSequence name = null;

			        	if (mRadioGroup != null) {
			        		int checkedRadioButtonId = mRadioGroup.getCheckedRadioButtonId();
			        		if (checkedRadioButtonId != -1) {
				        		CompoundButton radioButton;
								try {
									radioButton = (CompoundButton) mRadioGroup.findViewById(checkedRadioButtonId);
					        		name = radioButton.getText();
								} catch (Exception e) {
									e.printStackTrace();
								}
			        		}
			        	}

			        	mOnNegativeButtonClickListener.onClicked(RadioGroupDialogFragment2.this, mCheckedPosition, name);
			        }

				}
			});
        }

        return builder;
	}

	/**
	 * Bundle keys shared by show, build and the getters below.
	 */
	private static String ARG_TITLE = "title";
	private static String ARG_ITEMS = "items";
	private static String ARG_WITH_POSITIVE_BUTTON = "with_positive_button";
	private static String ARG_WITH_NEGATIVE_BUTTON = "with_negative_button";

	private String getTitle() {
        return getArguments().getString(ARG_TITLE);
    }

	private String[] getItems() {
		return getArguments().getStringArray(ARG_ITEMS);
	}
}
