/*
 * Screen that only shows the bindmcontact_status layout through the base activity, adding nothing
 * of its own.
 */
package com.fenlabex.ui.more;

import android.os.Bundle;

import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;

public class ChangeEmail extends DigiBaseActivity {

	@Override
	protected int getContentViewLayout() {
		return R.layout.bindmcontact_status;
	}
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
	}
}
