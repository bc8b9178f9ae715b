/*
 * Edits the profile signature, held as the user's description: the field is prefilled from
 * MyUserInfo.getDescription, and confirming sends the text through NetworkEngine.updateWhatsUp. An
 * accepted reply shows a toast, updates MyUserInfo and rewrites the "description" key in the
 * cached user JSON. A refused or missing reply shows an error alert instead. The finish listener
 * is notified after an error as well as after the cache step completes.
 */
package com.fenlabex.settings.ui;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.data.db.DataHelper;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;

public class SettingsMyProfileSignatureDialog extends BaseSettingsAlertDialogFragment {
	
	private EditText mSignatureEditText;
	private View mAlertDialogView;
	
	@Override
	public void initiateAlertDialogTitle() {

		String title = getString(R.string.signature);
		setAlertDialogTitle(title);
	}

	@Override
	public void initiateAlertDialogView() {
		
		mAlertDialogView = getActivity().getLayoutInflater().inflate(
				R.layout.settings_dialog_view_myprofile_signature, null);
		mSignatureEditText = (EditText)mAlertDialogView.findViewById(R.id.et_signature);
		mSignatureEditText.setText(MyUserInfo.getSingleton().getDescription());
		setAlertDialogView(mAlertDialogView);
	}

	@Override
	public void onPositiveButtonClicked() {
		
		// Captured as final so the callback stores exactly the text that was sent.
		final String signatureStr = mSignatureEditText.getEditableText().toString();
		final Activity host = getActivity();
		NetworkEngine.getSingleton().updateWhatsUp( signatureStr, new DigiJsonHttpResponseHandler() {

			@Override
			public void onFinish(FastJSONObject content) {

				if(content == null || (ERROR_CODE.hasSystemErrorCode(content))) {
					DialogBuilder.alert(host, ERROR_CODE.getSystemErrorMsg(host, content),host.getString(R.string.app_tip));
				} else {
					DialogBuilder.showToastCenter(R.string.common_done);
					MyUserInfo.getSingleton().setDescription(signatureStr);

	    			// One key serves both the has-check and the put below, naming the cached JSON
	    			// field that holds the signature.
	    			String szContent = "description";
	                if (szContent == null || szContent.equals("") || signatureStr == null) {
						return;
					}

	    			// also update in my usr cache
	    			String szCache = DataHelper.getMyUserCache();
	    			// Returning here on a missing or empty cache also skips the finish listener at
	    			// the end of the callback.
	    			if(szCache == null || szCache.equals(""))
	    				return;
	    			try{
	    				FastJSONObject jso = JSON.parseObject(szCache);
	    				// A cache lacking the key is left unchanged, so the field is never added.
	    				if(jso.has(szContent)){
	    					jso.put(szContent, signatureStr);
	    					DataHelper.insertMyUserCache(jso.toString());
	    				}
	    			}
	    			catch(Throwable e){
	    				e.printStackTrace();
	    			}
	                
				}
				
				if(getOnAsyncTaskFinishListener() != null) {
					getOnAsyncTaskFinishListener().onFinish();
				}
			}
		});
	}

	@Override
	public void onNegativeButtonClicked() {

		
	}

	
}
