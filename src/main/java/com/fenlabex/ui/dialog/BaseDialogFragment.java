package com.fenlabex.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlabex.view.R;

/**
 * Base of the app's dialogs. A subclass fills a Builder in build(); the builder lays out title,
 * message, custom view (in R.id.sdl__customPanel) and up to two buttons in the dialog's view.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    public interface OnDismissListener {
        public void onDismiss(DialogInterface dialog);
    }

    private OnDismissListener mDismissListener;

    /**
     * Kept in a field, so a dialog that the system recreates has none.
     */
    public void setDismissListener(OnDismissListener listener) {
        mDismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), R.style.digidialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return build(new Builder(getActivity(), inflater, container)).create();
    }

    protected abstract Builder build(Builder builder);

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mDismissListener != null) {
            mDismissListener.onDismiss(dialog);
        }
    }

    /**
     * Collects the parts of the dialog; a part left unset is not shown.
     */
    public static class Builder {
        private final Context mContext;
        private final LayoutInflater mInflater;
        private final ViewGroup mContainer;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private View mView;
        private CharSequence mPositiveButtonText;
        private View.OnClickListener mPositiveButtonListener;
        private CharSequence mNegativeButtonText;
        private View.OnClickListener mNegativeButtonListener;
        private ListAdapter mListAdapter;
        private int mListGravity;
        private AdapterView.OnItemClickListener mOnItemClickListener;

        public Builder(Context context, LayoutInflater inflater, ViewGroup container) {
            mContext = context;
            mInflater = inflater;
            mContainer = container;
        }

        public Builder setTitle(int titleId) {
            return setTitle(mContext.getText(titleId));
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        public Builder setPositiveButton(int textId, View.OnClickListener listener) {
            return setPositiveButton(mContext.getText(textId), listener);
        }

        public Builder setPositiveButton(CharSequence text, View.OnClickListener listener) {
            mPositiveButtonText = text;
            mPositiveButtonListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, View.OnClickListener listener) {
            return setNegativeButton(mContext.getText(textId), listener);
        }

        public Builder setNegativeButton(CharSequence text, View.OnClickListener listener) {
            mNegativeButtonText = text;
            mNegativeButtonListener = listener;
            return this;
        }

        /**
         * The rows go in a list placed in the custom panel with the given gravity.
         */
        public Builder setItems(ListAdapter adapter, int gravity, AdapterView.OnItemClickListener listener) {
            mListAdapter = adapter;
            mListGravity = gravity;
            mOnItemClickListener = listener;
            return this;
        }

        public View create() {
            View content = mInflater.inflate(R.layout.base_dialog, mContainer, false);
            TextView title = (TextView) content.findViewById(R.id.sdl__title);
            setTextOrHide(title, mTitle);
            TextView message = (TextView) content.findViewById(R.id.sdl__message);
            setTextOrHide(message, mMessage);

            FrameLayout customPanel = (FrameLayout) content.findViewById(R.id.sdl__customPanel);
            if (mView != null) {
                customPanel.addView(mView);
            }
            if (mListAdapter != null) {
                ListView list = new ListView(mContext);
                list.setAdapter(mListAdapter);
                list.setOnItemClickListener(mOnItemClickListener);
                customPanel.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, mListGravity));
            }
            if (customPanel.getChildCount() == 0) {
                customPanel.setVisibility(View.GONE);
            }

            Button positive = (Button) content.findViewById(R.id.sdl__positive_button);
            setButton(positive, mPositiveButtonText, mPositiveButtonListener);
            Button negative = (Button) content.findViewById(R.id.sdl__negative_button);
            setButton(negative, mNegativeButtonText, mNegativeButtonListener);
            if (mPositiveButtonText == null && mNegativeButtonText == null) {
                content.findViewById(R.id.sdl__button_panel).setVisibility(View.GONE);
            }
            return content;
        }

        private static void setTextOrHide(TextView view, CharSequence text) {
            if (text == null) {
                view.setVisibility(View.GONE);
            } else {
                view.setText(text);
            }
        }

        private static void setButton(Button button, CharSequence text, View.OnClickListener listener) {
            if (text == null) {
                button.setVisibility(View.GONE);
            } else {
                button.setText(text);
                button.setOnClickListener(listener);
            }
        }
    }
}
