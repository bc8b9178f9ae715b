/*
 * Edits the user's location as free text of up to 30 characters and saves it from the done menu
 * item. onCreate fills the field from MyUserInfo, and UpdateLocationTask sends the text. On
 * success the new value goes into the singleton and the local cache before the screen closes.
 */
package com.fenlabex.view.setting;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.ui.more.DIGITextWatcher;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;

/**
 * 设置界面：更新个人信息
 * 
 */
public class UpdateLocation extends DigiBaseActivity {
	
	private EditText content;
	private TextView wordCount;
	/**
	 * Limit for both the initial text and the counter watcher. A longer stored location is cut to
	 * its first 30 characters.
	 */
	private int maxCount  = 30;
	String reLocation = "";
	
	@Override
	protected int getContentViewLayout() {
		return R.layout.updatelocation;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.update_location);


		content = (EditText)findViewById(R.id.content);
		String location = MyUserInfo.getSingleton().getLocation();
		if(location.length() > maxCount)
			location = location.substring(0, maxCount);
		content.setSelection(content.length());

		wordCount = (TextView)findViewById(R.id.wordcount);
		DIGITextWatcher watcher = new DIGITextWatcher(content,wordCount, maxCount);
		watcher.initForCheckRightBtn(this);
		// Registered before setText so the watcher also handles the loaded text, not just later
		// typing.
		content.addTextChangedListener(watcher);
		content.setText(location);
		
		// 设置左边按钮
		String leftBtnStr = getIntent().getStringExtra("leftBtnTxt");
		if (leftBtnStr == null) {
			leftBtnStr = getString(R.string.common_back);
		}
		
		getApp().showSoftKeyBoard(this);
		// Runs after setText so the cursor lands at the end of the loaded location.
		content.setSelection(content.length());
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
			new UpdateLocationTask().execute(content.getText().toString());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	class UpdateLocationTask {
		protected void onPreExecute() {
		}

		public void execute(String... info) {
			// Calls doInBackground directly on the calling thread. The network reply arrives later
			// through the handler.
			doInBackground(info);
		}

		protected void doInBackground(String ... info)  {
            try{
                FastJSONArray jso = new FastJSONArray();
                FastJSONObject j = new FastJSONObject();
                // Kept in a field because onPostExecute runs from the reply callback and needs the
                // value that was sent. Example: "Paris" is sent as [{"addr":"Paris"}].
                reLocation = info[0];
                j.put("addr",info[0]);
                jso.put(j);
                NetworkEngine.getSingleton().updateMyLocation(jso.toString(), new DigiJsonHttpResponseHandler() {
                    @Override
                    public void onFinish(FastJSONObject content) {
                        UpdateLocationTask.this.onPostExecute(content);
                    }
                });
            } catch (Throwable e) {
                e.printStackTrace();
                onPostExecute( null );
            }
		}

		protected void onPostExecute(FastJSONObject result) {
			if( result == null || ERROR_CODE.hasSystemErrorCode(result) ){
				DialogBuilder.alert(UpdateLocation.this, ERROR_CODE.getSystemErrorMsg( getApplicationContext(), result), getString(R.string.app_tip));
				return ;
			}
			
			try{
                // Only the string "true" counts as success. Any other status shows a failure toast
                // and keeps the screen open, and a missing status ends in the Throwable catch
                // below.
                if (result.getString("status").equals("true")) {
                    DialogBuilder.showToast(R.string.common_done);
                    MyUserInfo.getSingleton().setLocation(reLocation);
                    updateLoaclCache("location", reLocation);
                    UpdateLocation.this.finish();
                } else {
                    DialogBuilder.showToast(R.string.failed);
                }
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
}
