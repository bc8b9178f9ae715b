/*
 * Maps a row click in a menu dialog's list to a menu index and reports it to the callback. It then
 * dismisses the dialog and returns focus to the list. With no title, the row position is the
 * index. With a non-empty title, each index is one less and a click on row 0 does nothing, so row
 * 3 reports 2.
 */
package com.fenlabex.view;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class MenuDialogClickListenerWrapper implements AdapterView.OnItemClickListener {

	private String paramString;
	private IMenuDialogSelectedCallBack paramCallback;
	private Dialog paramDialog;
	private ListView paramListView;
	
	
	MenuDialogClickListenerWrapper(String paramString,
			IMenuDialogSelectedCallBack paramCallback,
			Dialog paramDialog,
			ListView paramListView){
		
		this.paramString = paramString;
		this.paramCallback = paramCallback;
		this.paramDialog = paramDialog;
		this.paramListView = paramListView;
	}
	
	@Override
	public void onItemClick(AdapterView<?> paramAdapterView, View paramView,
			int position, long paramLong) {
		int curIndex = position;
		
		if ((paramString == null) || (paramString.equals(""))){
			paramCallback.onMenuSelected(curIndex);
			paramDialog.dismiss();
			paramListView.requestFocus();
			
			return;
		}

		// with a title, the first list row is the header
		curIndex = position - 1;
		if (curIndex < 0)
			return;
		paramCallback.onMenuSelected(curIndex);
		paramDialog.dismiss();
		paramListView.requestFocus();
	}

}
