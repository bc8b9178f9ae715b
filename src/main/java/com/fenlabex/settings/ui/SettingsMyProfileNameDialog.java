/*
 * Edits the user's display name: the field is prefilled from MyUserInfo, and confirming sends the
 * text through NetworkEngine.updateMyNickName. On an accepted reply, the name is written to
 * MyUserInfo as both the name and the origin name. It is then patched into the cached user JSON
 * from DataHelper, and the finish listener is told.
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

public class SettingsMyProfileNameDialog extends BaseSettingsAlertDialogFragment {
	
	private EditText mNameEditText;
	private View mAlertDialogView;
	
	@Override
	public void initiateAlertDialogTitle() {
		
		String title = getString(R.string.common_name);
		setAlertDialogTitle(title);
	}

	@Override
	public void initiateAlertDialogView() {
		
		mAlertDialogView = getActivity().getLayoutInflater().inflate(
				R.layout.settings_dialog_view_myprofile_name, null);
		mNameEditText = (EditText)mAlertDialogView.findViewById(R.id.et_name);
		mNameEditText.setText(MyUserInfo.getSingleton().getName());
		setAlertDialogView(mAlertDialogView);
	}

	@Override
	public void onPositiveButtonClicked() {
		
		// Guards against a confirm before initiateAlertDialogView has created the field.
		if(mNameEditText == null) return;
		// Sent exactly as typed, with no trimming or length check here.
		final String nameStr = mNameEditText.getEditableText().toString();
		final Activity host = getActivity();
		NetworkEngine.getSingleton().updateMyNickName( nameStr, new DigiJsonHttpResponseHandler() {

			@Override
			public void onFinish(FastJSONObject content) {

				// A refused or missing reply keeps the local name.
				if(content == null || (ERROR_CODE.hasSystemErrorCode(content))) {
					DialogBuilder.alert(host, ERROR_CODE.getSystemErrorMsg(host, content),host.getString(R.string.app_tip));
					return;
				}
				MyUserInfo.getSingleton().setName(nameStr);
                MyUserInfo.getSingleton().setOriginName(nameStr);

                // also update in my usr cache
    			String szCache = DataHelper.getMyUserCache();
    			// A missing or empty cache ends the callback here, so the finish listener below is
    			// not called in that case.
    			if(szCache == null || szCache.equals(""))
    				return;
    			try{
    				FastJSONObject jso = JSON.parseObject(szCache);
    				// Only an existing "name" key is replaced; a cache without that key is left as
    				// stored rather than gaining it.
    				if(jso.has("name")){
    					jso.put("name", nameStr);
    					DataHelper.insertMyUserCache(jso.toString());
    				}
    			}
    			catch(Throwable e){
    				e.printStackTrace();
    			}
                if(getOnAsyncTaskFinishListener() != null)
                {
                	getOnAsyncTaskFinishListener().onFinish();
                }
			}

		});
	}

	@Override
	public void onNegativeButtonClicked() {
		
	}

}
