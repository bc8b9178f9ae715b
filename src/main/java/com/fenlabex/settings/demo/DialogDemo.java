package com.fenlabex.settings.demo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fenlabex.view.DialogBuilder;

/**
 * Developer screen (DevSampleActivity's dialog button): one button for each kind of DialogBuilder
 * dialog, an alert and a progress dialog.
 */
public class DialogDemo extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);

        Button alert = new Button(this);
        alert.setText("alert");
        alert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogBuilder.alert(DialogDemo.this, "alert", "DialogDemo");
            }
        });
        ll.addView(alert);

        Button progress = new Button(this);
        progress.setText("progress");
        progress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogBuilder.showProgress(DialogDemo.this, "DialogDemo", "progress", true, null);
            }
        });
        ll.addView(progress);

        setContentView(ll);
    }
}
