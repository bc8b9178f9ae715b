/*
 * Disconnects through PhoneManager's singleton as soon as the activity is created, then finishes
 * it at once; it does nothing else.
 */
package com.fenlabex.callout;

import android.os.Bundle;

import com.fenlabex.view.activity.DigiBaseActivity;

public class CallOutDeclineActivity extends DigiBaseActivity {
    @Override
    public int getContentViewLayout() {
        return -1;
    }

    @Override
    public void onCreate(Bundle bundle){
        super.onCreate(bundle);
        PhoneManager.getSingleton().disconnect();
        finish();
    }
}
