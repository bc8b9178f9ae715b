package com.zalvano.spycamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlabex.view.R;
import com.zalvano.spycamera.model.FailedProcessData;

/**
 * Carries CameraController's messages to the camera screen's views: 1 hides view arg1, 2 shows
 * the focus mark arg1 (arg2 0 focusing, 1 focused), 3 disables view arg1, 4 shows the failure
 * in obj, 7 shows the toast obj (arg1 1 replaces the shown one, arg2 the length), 8 shows flash
 * mode arg2 (1 on, 2 off, 3 auto) on view arg1.
 */
public class CameraHandler extends Handler {

	private final Activity activity;
	private Toast toast;

	public CameraHandler(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (activity.isFinishing()) {
			return;
		}
		View view = msg.arg1 != 0 ? activity.findViewById(msg.arg1) : null;
		switch (msg.what) {
		case 1:
			if (view != null) {
				view.setVisibility(View.INVISIBLE);
			}
			break;
		case 2:
			if (view != null) {
				view.setSelected(msg.arg2 == 1);
				view.setVisibility(View.VISIBLE);
			}
			break;
		case 3:
			if (view != null) {
				view.setEnabled(false);
			}
			break;
		case 4:
			showFailure((FailedProcessData) msg.obj);
			break;
		case 7:
			if (msg.arg1 == 1 && toast != null) {
				toast.cancel();
			}
			toast = Toast.makeText(activity, String.valueOf(msg.obj), msg.arg2);
			toast.show();
			break;
		case 8:
			if (view instanceof TextView && msg.arg2 >= 1 && msg.arg2 <= 3) {
				String[] modes = activity.getResources().getStringArray(R.array.camera_flash_modes);
				((TextView) view).setText(modes[msg.arg2 - 1]);
				view.setEnabled(true);
			}
			break;
		default:
			break;
		}
	}

	private void showFailure(final FailedProcessData data) {
		DialogInterface.OnClickListener close = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (data.finishActivity) {
					activity.finish();
				}
			}
		};
		new AlertDialog.Builder(activity).setMessage(data.message)
				.setPositiveButton(data.positiveText, close)
				.setNegativeButton(data.negativeText, close)
				.setCancelable(false).show();
	}
}
