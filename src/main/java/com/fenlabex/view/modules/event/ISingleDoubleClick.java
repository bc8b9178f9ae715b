package com.fenlabex.view.modules.event;

import android.view.View;

/** What a view does on a single tap and on a double tap (SingleDoubleClick tells them apart). */
public interface ISingleDoubleClick {
	boolean onSingleClick(View v);

	boolean onDoubleClick(View v);
}
