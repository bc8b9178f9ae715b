/*
 * Shows a screen of large buttons, each of which starts one settings activity by explicit class.
 * onCreate calls the no-argument helper, which builds the whole layout in code and installs it, so
 * no layout resource is involved. Four buttons are added, but two are hidden, so only the main
 * settings screen and the v3 demo can be reached from here.
 */
package com.fenlabex.settings.demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fenlabex.settings.ui.SettingsMainActivity;

public class SettingsDemo extends Activity {

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
    }

    /**
     * Overloads Activity.setContentView by having no parameters; the call inside picks the View
     * overload by its argument type, so it does not recurse.
     */
    private void setContentView() {
        final View view = createContentView();
        this.setContentView(view);

    }

    private View createContentView() {
        final LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setScrollContainer(true);

        // A view not yet added to a parent has no layout params, so for this new layout the
        // fallback below builds fill-parent params.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ll.getLayoutParams();
        if (params == null) {
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        }
        params.gravity = Gravity.CENTER_HORIZONTAL;
        ll.setLayoutParams(params);
        
        Button bt = new Button(this);
        bt.setTextSize(30f);
        bt.setText("SettingsMainActivity");
        // Each button's listener is the same except for its target class; a new target needs its
        // own button, listener and addView call.
        bt.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SettingsDemo.this, SettingsMainActivity.class);
                startActivity(intent);
            }
        });
        ll.addView(bt);
        
        
        Button bt1 = new Button(this);
        bt1.setTextSize(30f);
        bt1.setText("SettingsDemo v1");
        bt1.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SettingsDemo.this, com.fenlabex.settings.demo.v1.SettingsDemo.class);
                startActivity(intent);
            }
        });
        ll.addView(bt1);
        // GONE keeps the button in the layout but hides it and frees its space, so the v1 demo
        // cannot be opened from this screen.
        bt1.setVisibility(View.GONE);
        
        Button bt2 = new Button(this);
        bt2.setTextSize(30f);
        bt2.setText("SettingsDemo v2");
        bt2.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SettingsDemo.this, com.fenlabex.settings.demo.v2.SettingsDemo.class);
                startActivity(intent);
            }
        });
        ll.addView(bt2);
        // Hidden the same way as the v1 button, leaving the v3 button directly under the main
        // settings button.
        bt2.setVisibility(View.GONE);
        
        Button bt3 = new Button(this);
        bt3.setTextSize(30f);
        bt3.setText("SettingsDemo v3");
        bt3.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SettingsDemo.this, com.fenlabex.settings.demo.v3.SettingsDemo.class);
                startActivity(intent);
            }
        });
        ll.addView(bt3);




        return ll;
    }
}
