package com.fenlabex.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

/**
 * Message dialog with an optional title and up to two buttons, made through createBuilder(). A
 * button shows only when its text was set; a click tells the listener, then closes the dialog.
 */
public class DigiDialogFragment extends BaseDialogFragment {
    private static final String ARG_TITLE = "digi_dialog_title";
    private static final String ARG_MESSAGE = "digi_dialog_message";
    private static final String ARG_POSITIVE_BUTTON = "digi_dialog_positive_button";
    private static final String ARG_NEGATIVE_BUTTON = "digi_dialog_negative_button";
    private static final String ARG_CANCELABLE_ON_TOUCH_OUTSIDE = "digi_dialog_cancelable_oto";
    private static final int REQUEST_CODE = 0;

    /**
     * Kept in a field, so it is lost if the system recreates the dialog.
     */
    private DigiDialogListener mListener;

    public static DigiDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new DigiDialogBuilder(context, fragmentManager);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Bundle args = getArguments();
        dialog.setCanceledOnTouchOutside(args == null || args.getBoolean(ARG_CANCELABLE_ON_TOUCH_OUTSIDE, true));
        return dialog;
    }

    @Override
    protected Builder build(Builder builder) {
        Bundle args = getArguments();
        if (args == null) {
            return builder;
        }
        CharSequence title = args.getCharSequence(ARG_TITLE);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(args.getCharSequence(ARG_MESSAGE));
        CharSequence positiveText = args.getCharSequence(ARG_POSITIVE_BUTTON);
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onPositiveButtonClicked(REQUEST_CODE);
                    }
                    dismiss();
                }
            });
        }
        CharSequence negativeText = args.getCharSequence(ARG_NEGATIVE_BUTTON);
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onNegativeButtonClicked(REQUEST_CODE);
                    }
                    dismiss();
                }
            });
        }
        return builder;
    }

    /**
     * Texts given as resource ids are read through the context at once.
     */
    public static class DigiDialogBuilder {
        private final Context mContext;
        private final FragmentManager mFragmentManager;
        private final Bundle mArgs = new Bundle();
        private DigiDialogListener mListener;
        private boolean mCancelable = true;
        private String mTag = "digi_dialog";

        DigiDialogBuilder(Context context, FragmentManager fragmentManager) {
            mContext = context;
            mFragmentManager = fragmentManager;
        }

        public DigiDialogBuilder setTitle(int titleId) {
            mArgs.putCharSequence(ARG_TITLE, mContext.getText(titleId));
            return this;
        }

        public DigiDialogBuilder setMessage(int messageId) {
            return setMessage(mContext.getText(messageId));
        }

        public DigiDialogBuilder setMessage(CharSequence message) {
            mArgs.putCharSequence(ARG_MESSAGE, message);
            return this;
        }

        public DigiDialogBuilder setPositiveButtonText(int textId) {
            return setPositiveButtonText(mContext.getText(textId));
        }

        public DigiDialogBuilder setPositiveButtonText(CharSequence text) {
            mArgs.putCharSequence(ARG_POSITIVE_BUTTON, text);
            return this;
        }

        public DigiDialogBuilder setNegativeButtonText(int textId) {
            mArgs.putCharSequence(ARG_NEGATIVE_BUTTON, mContext.getText(textId));
            return this;
        }

        public DigiDialogBuilder setDialogListener(DigiDialogListener listener) {
            mListener = listener;
            return this;
        }

        public DigiDialogBuilder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public DigiDialogBuilder setCancelableOnTouchOutside(boolean cancelable) {
            mArgs.putBoolean(ARG_CANCELABLE_ON_TOUCH_OUTSIDE, cancelable);
            return this;
        }

        public DigiDialogBuilder setTag(String tag) {
            mTag = tag;
            return this;
        }

        public DialogFragment show() {
            DigiDialogFragment dialog = new DigiDialogFragment();
            dialog.setArguments(mArgs);
            dialog.mListener = mListener;
            dialog.setCancelable(mCancelable);
            dialog.show(mFragmentManager, mTag);
            return dialog;
        }
    }
}
