/*
 * Stand-in for the app's zxing scanner fork, com.google.zxing.client.android.CaptureActivity: no
 * camera scanner is rebuilt. The text a scan would read is typed in, and it is returned as the
 * fork returns a scan: extra "QRCode_result", result code WebLoginActivity.REQUEST_QRCODE.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;


public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText scanned = new EditText(this);
        scanned.setId(android.R.id.edit);
        Button done = new Button(this);
        done.setId(android.R.id.button1);
        done.setText(android.R.string.ok);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("QRCode_result", scanned.getText().toString());
                setResult(20001, result); // WebLoginActivity.REQUEST_QRCODE
                finish();
            }
        });
        layout.addView(scanned);
        layout.addView(done);
        setContentView(layout);
    }
}
