/*
 * Edits the user's signature text, with a limit of maxCount characters. onCreate loads the current
 * description, trims it to the limit and attaches a counting watcher. The done menu item sends the
 * text through updateDesTask. On success the singleton and the local cache are updated and the
 * screen closes. On failure an alert is shown and the screen stays open.
 */
package com.fenlabex.view.setting;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.ui.more.DIGITextWatcher;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;

public class UpdateSignature extends DigiBaseActivity  {
	
	
	private EditText content;
	private TextView wordCount;
	private int maxCount = 200;
	
	@Override
	protected int getContentViewLayout() {
		return R.layout.signature;
	}

	
	/*
	 * (non Java-doc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle( R.string.signature);

		
		content = (EditText)findViewById(R.id.content);
		String des = MyUserInfo.getSingleton().getDescription();
		// Trims the stored text so it fits the watcher limit. For example, a 250-character
		// description keeps its first 200 characters.
		if (des.length() > maxCount) {
			des = des.substring(0, maxCount);			
		}
		
		wordCount = (TextView) findViewById(R.id.wordcount);
		DIGITextWatcher watcher = new DIGITextWatcher(content,wordCount,maxCount);
		watcher.isEnableEmpty = true;
		watcher.initForCheckRightBtn(this);
		// The watcher is attached before setText so that the count and the done-button state
		// reflect the starting text.
		content.addTextChangedListener(watcher);
		
		content.setText(des);
		// Puts the cursor after the last character.
		content.setSelection(content.length());
		getApp().showSoftKeyBoard(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
        getApp().hideSoftKeyBoard(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.settings_done_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.settings_done_menu) {
			new updateDesTask().execute(content.getText().toString());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Holds the sent text in str so the cache can be updated with exactly what was sent, even if
	 * the field changes while the request runs.
	 */
	private class updateDesTask{
		String str = "";
		
		public void execute(String...info){
			doInBackground(info);
		}
		
		protected void doInBackground(String... params) {
			str = params[0];
			NetworkEngine.getSingleton().updateWhatsUp( params[0], new DigiJsonHttpResponseHandler() {
				@Override
				public void onFinish(FastJSONObject content) {
					updateDesTask.this.onPostExecute(content);
				}
			});
		}
		
		protected void onPostExecute(FastJSONObject result) {
            if(result == null || ERROR_CODE.hasSystemErrorCode(result)){
			    String errorMsg = ERROR_CODE.getSystemErrorMsg(getApplicationContext(),result);
                DialogBuilder.alert(UpdateSignature.this, errorMsg, getString(R.string.app_tip));
			}else{
                DialogBuilder.showToastCenter(R.string.common_done);
                // The singleton takes the current field text, while the cache key "description"
                // takes the sent value in str.
                MyUserInfo.getSingleton().setDescription(content.getText().toString());
                updateLoaclCache("description", str);
                getApp().hideSoftKeyBoard(UpdateSignature.this);
                finish();
			}
		}
	}
}
