/*
 * Shows a dialog holding one EditText filled with the given text, and reports each text change to
 * a listener as a String. show stores the listener in a static field and passes the title and text
 * through the fragment's argument Bundle. onActivityCreated may then replace that listener with
 * the target fragment or, failing that, the hosting activity, if either implements
 * EditTextChangeListener. build reads the arguments back, inflates the edit field and attaches the
 * watcher.
 */
package com.fenlabex.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.fenlabex.view.R;

public class EditTextDialogFragment extends BaseDialogFragment {
    public static String TAG = "list";
    /**
     * Static, so it is shared by all instances: the latest assignment from show or
     * onActivityCreated is the one every open dialog reports to.
     */
    private static EditTextChangeListener mListener;
    private static String ARG_TITLE = "title";
    private static String ARG_TEXT = "text";
    protected EditText mEditText;

    public EditText getEditText() {
        return mEditText;
    }

    /**
     * The listener is set before the dialog exists, so it is still used when neither a target
     * fragment nor the activity implements the interface.
     */
    public static void show(FragmentManager fm, String title, String text, EditTextChangeListener target) {
        mListener = target;
        EditTextDialogFragment dialog = new EditTextDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_TEXT, text);
        dialog.setArguments(args);
        dialog.show(fm, TAG);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Fragment targetFragment = getTargetFragment();
        // The target fragment takes precedence over the activity; if neither implements the
        // interface, the listener passed to show stays in place.
        if (targetFragment != null && targetFragment instanceof EditTextChangeListener) {
            mListener = (EditTextChangeListener) targetFragment;
        } else {
            if (getActivity() instanceof EditTextChangeListener) {
                mListener = (EditTextChangeListener) getActivity();
            }
        }
    }

    @Override
    public Builder build(Builder builder) {
        String title = getTitle();
        // With no arguments or no title argument, the dialog is shown without a title.
        if (title != null) {
            builder.setTitle(getTitle());
        }
        // Inflated with a null parent because the builder, through setView, becomes its container.
        mEditText = (EditText) getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_text, null);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mListener != null) {
                    mListener.onTextChanged(s.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The text is set after the watcher is attached, so filling in the initial text also fires
        // onTextChanged.
        String text = getText();
        mEditText.setText(text);
        builder.setView(mEditText);
        return builder;
    }

    private String getTitle() {
        Bundle args = getArguments();
        // A missing argument Bundle yields null, which setText shows as empty and build skips as a
        // title.
        return args == null ? null : args.getString(ARG_TITLE);
    }

    private String getText() {
        Bundle args = getArguments();
        return args == null ? null : args.getString(ARG_TEXT);
    }

    public interface EditTextChangeListener {
        public void onTextChanged(String text);
    }
}
