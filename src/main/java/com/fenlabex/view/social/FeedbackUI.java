/*
 * Callback that receives a Bundle when loading has finished.
 */
package com.fenlabex.view.social;

import android.os.Bundle;

public interface FeedbackUI {
	public void onLoadFinished(Bundle data);
}
