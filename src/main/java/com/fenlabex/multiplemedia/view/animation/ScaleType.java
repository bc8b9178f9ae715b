package com.fenlabex.multiplemedia.view.animation;

/**
 * How an image is fitted into its view when AnimationData predicts its bounds: ImageView's own
 * types, plus crops anchored at a corner.
 */
public enum ScaleType {
	FIT_XY,
	FIT_START,
	FIT_CENTER,
	FIT_END,
	CENTER,
	CENTER_CROP,
	CENTER_INSIDE,
	LEFT_TOP_CROP,
	RIGHT_TOP_CROP,
	LEFT_BOTTOM_CROP,
	RIGHT_BOTTOM_CROP,
}
