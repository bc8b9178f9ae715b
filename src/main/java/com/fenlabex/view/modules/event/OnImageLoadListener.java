package com.fenlabex.view.modules.event;

/**
 * Progress of a download that AsyncImageLoader runs for an image: start, percent done, end.
 */
public interface OnImageLoadListener {

	void onStartLoad();

	void onProcess(int percent, float loaded, int total);

	void onEndLoad();
}
