/*
 * Abstract dialog fragment whose title, content view and OK/Cancel handling are filled in by
 * subclasses through empty hooks. onCreate calls initiateData, initiateAlertDialogTitle and
 * initiateAlertDialogView in that order, and a subclass stores its results through the setters;
 * build then copies those fields into the builder it is handed. Each enabled button runs its click
 * hook and then dismisses the fragment, and every dismissal notifies the optional
 * OnDismissListener. The async-task listener is only stored and returned here.
 */
package com.fenlabex.settings.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.fenlabex.ui.dialog.BaseDialogFragment;
import com.fenlabex.ui.dialog.DigiDialogFragment;

public abstract class BaseSettingsAlertDialogFragment extends DigiDialogFragment {
    /**
     * Both buttons default to shown; a subclass turns one off through its setter before build
     * runs.
     */
    private boolean mIsPositiveButtonEnable = true;
    private boolean mIsNegativeButtonEnable = true;
    private String mAlertDialogTitle;
    private View mAlertDialogView;
    private OnDismissListener mOnDismissListener;
    private OnAsyncTaskFinishListener mOnAsyncTaskFinishListener;

    public static interface OnDismissListener {
        public void onDismiss();
    }

    public static interface OnAsyncTaskFinishListener {
        public void onFinish();
    }

    public boolean isPositiveButtonEnable() {
        return mIsPositiveButtonEnable;
    }

    public void setPositiveButtonEnable(boolean isPositiveButtonEnable) {
        mIsPositiveButtonEnable = isPositiveButtonEnable;
    }

    public boolean isNegativeButtonEnable() {
        return mIsNegativeButtonEnable;
    }

    public void setNegativeButtonEnable(boolean isNegativeButtonEnable) {
        mIsNegativeButtonEnable = isNegativeButtonEnable;
    }

    public String getAlertDialogTitle() {
        return mAlertDialogTitle;
    }

    public void setAlertDialogTitle(String title) {
        mAlertDialogTitle = title;
    }

    public View getAlertDialogView() {
        return mAlertDialogView;
    }

    public void setAlertDialogView(View view) {
        mAlertDialogView = view;
    }

    public OnDismissListener getOnDismissListener() {
        return mOnDismissListener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    public OnAsyncTaskFinishListener getOnAsyncTaskFinishListener() {
        return mOnAsyncTaskFinishListener;
    }

    public void setOnAsyncTaskFinishListener(OnAsyncTaskFinishListener listener) {
        mOnAsyncTaskFinishListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hooks run on every creation, including re-creation, and none of these fields is
        // saved to the bundle, so the subclass rebuilds them each time.
        initiateAlertDialog();
    }

    @Override
    protected BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        // Title and view are taken from the fields as they stand when build is called.
        builder.setTitle(mAlertDialogTitle);
        builder.setView(mAlertDialogView);
        if (mIsPositiveButtonEnable) {
            builder.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The hook runs before dismiss, so it can still read state from the dialog's
                    // view; dismissal then reaches onDismiss and the listener.
                    onPositiveButtonClicked();
                    dismiss();
                }
            });
        }
        if (mIsNegativeButtonEnable) {
            builder.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onNegativeButtonClicked();
                    dismiss();
                }
            });
        }
        return builder;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Called for every dismissal path, whether OK, Cancel or any other close.
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss();
        }
    }

    protected void initiateData() {
    }

    protected void initiateAlertDialogTitle() {
    }

    protected void initiateAlertDialogView() {
    }

    protected void onPositiveButtonClicked() {
    }

    protected void onNegativeButtonClicked() {
    }

    private void initiateAlertDialog() {
        // Data is loaded first so the title and view hooks can use it.
        initiateData();
        initiateAlertDialogTitle();
        initiateAlertDialogView();
    }
}
