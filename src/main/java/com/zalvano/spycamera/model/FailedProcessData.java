package com.zalvano.spycamera.model;

/**
 * A camera failure as CameraController reports it to the handler (what=4): the exception, the
 * message to show, the texts of the two dialog buttons, and whether the camera is lost so that
 * the screen closes once the dialog is answered.
 */
public class FailedProcessData {

	public final RuntimeException exception;
	public final String message;
	public final String positiveText;
	public final String negativeText;
	public final boolean finishActivity;
	public final Object extra;

	public FailedProcessData(RuntimeException exception, String message, String positiveText,
			String negativeText, boolean finishActivity, Object extra) {
		this.exception = exception;
		this.message = message;
		this.positiveText = positiveText;
		this.negativeText = negativeText;
		this.finishActivity = finishActivity;
		this.extra = extra;
	}
}
