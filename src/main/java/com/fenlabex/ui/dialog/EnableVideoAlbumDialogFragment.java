/*
 * Confirmation dialog for turning on the video album. It shows the video_album_enable layout on a
 * transparent background with that layout's own enable button hidden, and it offers cancel and
 * activate buttons through the base dialog's builder. The caller passes, through show, a click
 * listener for activate and a listener that runs when the fragment is destroyed.
 */
package com.fenlabex.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.fenlabex.view.R;
import com.global.context.helper.GlobalContextHelper;

public class EnableVideoAlbumDialogFragment extends BaseDialogFragment{
    public static String TAG = "list";
    /**
     * Both listeners are set only by show; the null checks below let the dialog work without
     * either one.
     */
    private View.OnClickListener mListener = null;
    private OnDestroyListener mOnDestroyListener = null;

    /**
     * Called from onDestroy after super.onDestroy has run.
     */
    public interface OnDestroyListener{
    	public void onDestroy();
    }

    public static void show(FragmentManager fm,  View.OnClickListener mListener, OnDestroyListener mOnDestroyListener){
    	EnableVideoAlbumDialogFragment dialog = new EnableVideoAlbumDialogFragment();
    	dialog.setmListener(mListener);
    	dialog.setmOnDestroyListener(mOnDestroyListener);
        Bundle args = new Bundle();
        // The arguments bundle is empty, and nothing here reads it back.
        dialog.setArguments(args);
        dialog.show(fm, TAG);
    }

    void setmListener(View.OnClickListener mListener) {
    	this.mListener = mListener;
    }

    void setmOnDestroyListener(OnDestroyListener mOnDestroyListener) {
    	this.mOnDestroyListener = mOnDestroyListener;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs on every destroy, so it fires the same way after cancel, after activate, or when
		// the screen goes away.
		if (mOnDestroyListener != null){
			mOnDestroyListener.onDestroy();
		}
	}


	@Override
	public Builder build(final Builder builder) {
		View  mDialogView = getActivity().getLayoutInflater().inflate(R.layout.video_album_enable, null);
		int color = GlobalContextHelper.getContext().getResources().getColor(R.color.transparent);
		mDialogView.setBackgroundColor(color);
		View mImageEnable = mDialogView.findViewById(R.id.video_album_bt_enable);
		// Hidden so the dialog's positive button is the only way to activate.
		mImageEnable.setVisibility(View.GONE);
        builder.setView(mDialogView);

        builder.setNegativeButton(R.string.common_cancel, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	dismiss();
            }
        });

        builder.setPositiveButton(R.string.cloud_album_active, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// Dismisses first, then hands the button's view to the caller's listener.
            	dismiss();
            	if (mListener!=null){
            		mListener.onClick(v);
            	}
            }
        });
		return builder;
	}
}
