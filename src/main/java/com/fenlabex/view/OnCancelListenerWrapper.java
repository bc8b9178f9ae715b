/*
 * Turns a dialog cancel into a call to the stored click listener with button index 0; with a null
 * listener, cancel does nothing.
 */
package com.fenlabex.view;

import android.content.DialogInterface;

public class OnCancelListenerWrapper implements DialogInterface.OnCancelListener {

	public DialogInterface.OnClickListener ll;
	
	public OnCancelListenerWrapper(DialogInterface.OnClickListener listener){
		this.ll = listener;
	}
	
	@Override
	public void onCancel(DialogInterface paramDialogInterface) {
		if(ll != null){
			ll.onClick(paramDialogInterface, 0);
		}
	}

}
