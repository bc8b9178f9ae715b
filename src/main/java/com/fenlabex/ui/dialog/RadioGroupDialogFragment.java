/*
 * Shows a dialog with a radio group built from a String array, and reports each checked-state
 * change, with the button, its index and its text, to a listener. show puts the title and items
 * into the argument Bundle and sets the static listener. onActivityCreated can replace that
 * listener with the target fragment or the activity. build reads the arguments, inflates one
 * button per item and tags each button with its index, so the callback can map back to the array.
 */
package com.fenlabex.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fenlabex.view.R;

public class RadioGroupDialogFragment extends BaseDialogFragment {

    public interface RadioButtonCheckedChangeListener {
        public void onCheckedChange(CompoundButton buttonView, boolean isChecked, int pos, String item);
    }

    public static String TAG = "list";
    /**
     * Static and shared by all instances; the latest assignment from show or onActivityCreated
     * wins.
     */
    private static RadioButtonCheckedChangeListener mListener;
    private static String ARG_TITLE = "title";
    private static String ARG_ITEMS = "items";

    public static void show(FragmentManager fm, String title, String[] items, RadioButtonCheckedChangeListener target) {
        mListener = target;
        RadioGroupDialogFragment dialog = new RadioGroupDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putStringArray(ARG_ITEMS, items);
        dialog.setArguments(args);
        dialog.show(fm, TAG);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Fragment targetFragment = getTargetFragment();
        // The target fragment is preferred; otherwise the activity is used if it implements the
        // interface, and otherwise the listener from show stays.
        if (targetFragment != null && targetFragment instanceof RadioButtonCheckedChangeListener) {
            mListener = (RadioButtonCheckedChangeListener) targetFragment;
        } else {
            if (getActivity() instanceof RadioButtonCheckedChangeListener) {
                mListener = (RadioButtonCheckedChangeListener) getActivity();
            }
        }
    }

    @Override
    public Builder build(Builder builder) {
        builder.setTitle(getTitle());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        RadioGroup radioGroup = (RadioGroup) inflater.inflate(R.layout.dialog_radio_group, null);
        // Final so that each button's callback can look up its text by index.
        final String[] items = getItems();
        for (int i = 0; i < items.length; i++) {
            // Inflated with the group as parent but not attached, so the group's layout params
            // apply; addView attaches it afterwards.
            RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.dialog_radio_button_item, radioGroup, false);
            radioButton.setText(items[i]);
            // The tag holds the Integer index; for example, the third button gets 2, and its
            // callback reports items[2].
            radioButton.setTag(i);
            radioGroup.addView(radioButton);
            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The group unchecks the previously checked button when another is checked, so
                    // one selection can fire two calls: isChecked true for the new index and false
                    // for the old one.
                    int pos = (Integer) buttonView.getTag();
                    String itemName = items[pos];
                    if (mListener != null) {
                        mListener.onCheckedChange(buttonView, isChecked, pos, itemName);
                    }
                }
            });
        }
        builder.setView(radioGroup);
        return builder;
    }

    private String getTitle() {
        return getArguments().getString(ARG_TITLE);
    }

    private String[] getItems() {
        return getArguments().getStringArray(ARG_ITEMS);
    }

}
