package com.fenlabex.view.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenlabex.view.R;

import java.lang.reflect.Field;

/**
 * Developer screen (DevSampleActivity's string button): each of the app's strings, one line
 * "name: text", as this device's language shows it.
 */
public class StringDisplayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder sb = new StringBuilder();
        for (Field field : R.string.class.getFields()) {
            try {
                sb.append(field.getName()).append(": ").append(getString(field.getInt(null))).append('\n');
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        TextView text = new TextView(this);
        text.setText(sb);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
