/*
 * Shows the text from the "result" extra in one text view. A missing extra leaves the layout's
 * default text unchanged, because setText runs only for a non-null result.
 */
package com.fenlabex.view;

import android.os.Bundle;
import android.widget.TextView;

import com.fenlabex.view.activity.DigiBaseActivity;

public class QRCodeResult extends DigiBaseActivity {

	private TextView txt_result;
	
	@Override
	protected int getContentViewLayout() {
		return R.layout.qrcode_result;
	}
 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String result=this.getIntent().getStringExtra("result");
		txt_result=(TextView)findViewById(R.id.txt_result);
		if (result!=null) txt_result.setText(result);
	}
	
}
