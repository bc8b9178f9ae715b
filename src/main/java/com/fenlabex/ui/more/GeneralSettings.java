/*
 * Settings screen whose three toggles mirror app-level flags for saving post images, sound and
 * vibration. Each flag is read from getApp() when the screen is created and written back on every
 * change. A language row opens SetMultiLanguage. A clear-cache row shows a menu dialog, and
 * picking its first entry runs ClearCacheTask behind a progress dialog. That dialog is removed
 * when the task reports a result or when the user cancels it.
 */
package com.fenlabex.ui.more;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.task.ClearCacheTask;
import com.fenlabex.task.ITaskResultListener;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.IMenuDialogSelectedCallBack;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;

public class GeneralSettings extends DigiBaseActivity{
	private LinearLayout view_clear_cache;
	private LinearLayout set_language;
	
	private ToggleButton save_btn;
	private ToggleButton sound_btn;
	private ToggleButton vibration_btn;
	/**
	 * A null value means no progress dialog is showing; showProcessDlg and removeProgressDlg use
	 * this to keep at most one.
	 */
	private Dialog progressDlg = null;
	@Override
	protected int getContentViewLayout() {
		return R.layout.setting_general;
	}

	/**
	 * Any IllegalArgumentException from dismiss is only logged, so the field is still reset to
	 * null and a later call can show a fresh dialog.
	 */
	private void removeProgressDlg() {
		if (progressDlg != null) {
			try {
				progressDlg.dismiss();
			} catch (IllegalArgumentException e) {

				e.printStackTrace();
			}
			progressDlg = null;
		}
	}
	private void showProcessDlg() {
		if (progressDlg == null) {
			// The cancel listener clears the field, so the next clear-cache run creates a new
			// dialog instead of reusing a dismissed one.
			progressDlg = DialogBuilder.showProgress(GeneralSettings.this, getString(R.string.app_tip), getString(R.string.app_waiting), true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							removeProgressDlg();
						}
					});
		}

	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.general);
// -----------------get view-----------------
		// SAVE button
		save_btn = (ToggleButton)this.findViewById(R.id.save_btn);
		save_btn = (ToggleButton)this.findViewById(R.id.save_btn);
		// The toggle state is set before the listener is attached, so this initial setChecked does
		// not write the same value back to the app.
		save_btn.setChecked(getApp().isSavePostImageOpen());
		save_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				getApp().setSavePostImageOpen(isChecked);
			}
		});

		// SetClear cache
		view_clear_cache = (LinearLayout)this.findViewById(R.id.set_clear_cache_layout);
		view_clear_cache.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The menu is built from the clear-cache string with an empty item array. Only a
				// selection reported at index 0 clears the cache, and other indexes and cancelling
				// do nothing.
				DialogBuilder.show(GeneralSettings.this, "", new String[]{},
						getString(R.string.set_clear_cache), false, new IMenuDialogSelectedCallBack() {
							
							@Override
							public void onMenuSelected(int index) {
								if(index == 0){
									clearCache();
								}
							}
						}, new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								
							}
						});

			}
		});

		// Language
		set_language = (LinearLayout)this.findViewById(R.id.set_language);
		set_language.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {

							Intent intent = new Intent(GeneralSettings.this, SetMultiLanguage.class);
							startActivity(intent);


						}
						});
		// Sound button
		sound_btn = (ToggleButton)this.findViewById(R.id.sound_btn);
		// Same pattern as the save toggle: load the current flag first, then persist each change.
		sound_btn.setChecked(getApp().isSoundOpen());
		sound_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				getApp().setSoundOpen(isChecked);
			}
		});
		
		// vibration button
		vibration_btn = (ToggleButton)this.findViewById(R.id.vibration_btn);
		// Vibration flag, loaded and persisted the same way as sound.
		vibration_btn.setChecked(getApp().isVibrationOpen());
		vibration_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				getApp().setVibrationOpen(isChecked);
			}
		});

        TextView tvLanguage = (TextView) findViewById(R.id.tv_language);
        TextView tvSetSound = (TextView) findViewById(R.id.tv_set_sound);
        TextView tvSetVibration = (TextView) findViewById(R.id.tv_set_vibration);
        TextView tvSavePhotos = (TextView) findViewById(R.id.tv_save_photos);
        TextView tvSetClear = (TextView) findViewById(R.id.tv_set_clear);

	}
	/**
	 * The progress dialog is shown before the task starts. onResult removes it whatever the result
	 * holds, so a failed clear does not leave the dialog on screen.
	 */
	private void clearCache(){
		showProcessDlg();
		
		ClearCacheTask task = new ClearCacheTask(this);
		task.execute(new ITaskResultListener() {
			
			@Override
			public void onResult(FastJSONObject result) {
				removeProgressDlg();
			}
		});
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
	}
}
