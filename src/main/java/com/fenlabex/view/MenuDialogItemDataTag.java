/*
 * Per-row holder for a menu item's label, icon and value, which starts at -1.
 */
package com.fenlabex.view;

import android.widget.ImageView;
import android.widget.TextView;

public final class  MenuDialogItemDataTag{

	
	public TextView view = null;
    public ImageView icon = null;
    public int value = -1;
}
