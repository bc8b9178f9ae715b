package com.zalvano.spycamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.fenlabex.view.R;
import com.zalvano.spycamera.utility.CameraFactory;

/**
 * The camera screen inside SpyCamActivity (R.id.fragmentCamera): the preview, the bars that
 * frame the square the photo is cut to, and the switch, flash, capture and album buttons. The
 * camera work is CameraController's; the album pick returns to SpyCamActivity, which crops it.
 */
public class CameraFragment extends Fragment implements SurfaceHolder.Callback, View.OnClickListener {

	/** Set by SpyCamActivity while a picture picked from the album is being cropped. */
	public boolean isFromAlbum;

	private CameraController controller;
	private SurfaceView preview;
	private SurfaceHolder surfaceHolder;
	private View captureButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_camera, container, false);
		Activity activity = getActivity();
		CameraFactory factory = CameraFactory.getInstance();
		factory.setParams(activity);
		root.findViewById(R.id.camera_top_bar).getLayoutParams().height = factory.topHeight();
		root.findViewById(R.id.camera_bottom_bar).getLayoutParams().height = factory.bottomHeight();
		controller = factory.getMainController(activity, factory.getMainHandler(activity));

		preview = (SurfaceView) root.findViewById(R.id.sv_preview);
		preview.getHolder().addCallback(this);
		preview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return event.getAction() == MotionEvent.ACTION_DOWN && controller.onTouchView(v, event);
			}
		});
		captureButton = root.findViewById(R.id.btn_img);
		captureButton.setOnClickListener(this);
		root.findViewById(R.id.btn_switch).setOnClickListener(this);
		root.findViewById(R.id.btn_flash).setOnClickListener(this);
		root.findViewById(R.id.btn_album).setOnClickListener(this);
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		captureButton.setEnabled(true);
		// While an album picture is cropped this screen only passes through, so the camera stays
		// closed.
		if (!isFromAlbum) {
			controller.uiResume(preview);
			if (surfaceHolder != null) {
				controller.setSurfaceHolder(surfaceHolder);
			}
		}
	}

	@Override
	public void onPause() {
		controller.uiPause();
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_img) {
			controller.imageCapture();
		} else if (id == R.id.btn_switch) {
			controller.switchCamera();
		} else if (id == R.id.btn_flash) {
			controller.switchFlash();
		} else if (id == R.id.btn_album) {
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					SpyCamActivity.IMAGE_UNSPECIFIED);
			getActivity().startActivityForResult(intent, SpyCamActivity.REQUEST_SELECTPHOTOCROP);
		}
	}

	/** The camera key takes a picture; back goes to the controller first. */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_CAMERA) {
			controller.imageCapture();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return controller.pressBack();
		}
		return false;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		if (!isFromAlbum) {
			controller.setSurfaceHolder(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceHolder = null;
	}
}
