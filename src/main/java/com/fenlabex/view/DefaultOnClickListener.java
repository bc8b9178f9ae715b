/*
 * Dialog button handler that cancels the dialog whichever button was pressed.
 */
package com.fenlabex.view;

import android.content.DialogInterface;

public class DefaultOnClickListener implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}

}
