package com.fenlabex.ui.more;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;

/**
 * Feedback entry screen. The 280-character limit is passed to the watcher, and the count label
 * stays hidden.
 */
public class CommentFeedback extends DigiBaseActivity {

	private TextView wordCount;
	private EditText content;
	private int maxCount = 280;
	
	@Override
	protected int getContentViewLayout() {
		return R.layout.comment_feedback;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(R.string.setting_feedback);
		
		content = (EditText)findViewById(R.id.content);
		// Places the cursor after any text the layout presets.
		content.setSelection(content.length());
		
		wordCount = (TextView)findViewById(R.id.wordcount);
		wordCount.setVisibility(View.INVISIBLE);
		
		DIGITextWatcher watcher = new DIGITextWatcher(content,wordCount,maxCount,false);
		watcher.isShowLeftCount = false;
		watcher.initForCheckRightBtn(this);
		content.addTextChangedListener(watcher);
		
		this.getApp().showSoftKeyBoard(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.settings_send_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.settings_send_menu) {
			new SendImageMsg().execute(content.getText().toString());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sends info[0] as feedback, so execute needs at least one argument.
	 */
	class SendImageMsg {
		public void execute(String... info){
			doInBackground(info);
		}

		protected void doInBackground(String... info) {
			NetworkEngine.getSingleton().sendFeedback(info[0], new DigiJsonHttpResponseHandler() {
				
				@Override
				public void onFinish(FastJSONObject content) {
					SendImageMsg.this.onPostExecute(content);
				}
			});
		}

		protected void onPostExecute(FastJSONObject result){
			// A null reply shows nothing and leaves the screen open. Success toasts and closes,
			// and an error reply shows an alert.
			if(result != null){
				if(null != result && !ERROR_CODE.hasSystemErrorCode(result)){
					DialogBuilder.showToast(R.string.feedback_success);
					CommentFeedback.this.finish();
				}else{
					DialogBuilder.alert(CommentFeedback.this, ERROR_CODE.getSystemErrorMsg(getApplicationContext(), result), getString(R.string.app_tip));
				}
			}
		}
	}
	
}
