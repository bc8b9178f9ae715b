/*
 * List adapter for the ringtone screens. Each row shows a tone's name and a check mark when its
 * path matches the selected path. Callers set the selected path and then call notifyDataSetChanged
 * to redraw. Rows compare paths only, so entries with equal paths all show as checked.
 */
package com.fenlabex.settings.ui;

import android.view.View;
import android.widget.TextView;

import com.fenlabex.baseinfo.DigiRingtoneInfo;
import com.fenlabex.view.R;
import com.fenlabex.view.adapter.BaseListAdapter;

public class SettingsMessageRingtoneListAdapter extends BaseListAdapter<DigiRingtoneInfo> {

	private String mSelectedPath;

    public SettingsMessageRingtoneListAdapter() {
        setItemLayoutId(R.layout.setting_ring_tone_list_item);
    }

    public void setSelectedPath(String path) {
        mSelectedPath = path;
    }

    public String getSelectedPath() {
    	return mSelectedPath;
    }

	@Override
	protected BaseHolder createHolder() {
		return new MyHolder();
	}

	/**
	 * init keeps the row's text and check views so setView only has to fill them.
	 */
	protected class MyHolder extends BaseHolder {

        private View convertView;
        private TextView textView;
        private View checkView;

        @Override
        protected void init(View convertView) {

            this.convertView = convertView;

            this.textView = (TextView) convertView.findViewById(R.id.text_view);
            this.checkView = convertView.findViewById(R.id.check_view);
        }

		@Override
		protected void setView(int position, DigiRingtoneInfo ringtone) {

            // A null name gets the default label instead of text from the entry.
            if (ringtone.getName() == null) {
            	textView.setText(R.string.RingTone_Default);
            } else {
            	textView.setText(ringtone.getName());
            }

            boolean isSelected = false;
            // Paths match when both are null or both are equal strings, and never when only one is
            // null. With "a.ogg" selected, an "a.ogg" row shows the check; with null selected, the
            // same row hides it.
            if (mSelectedPath == null && ringtone.getPath() == null) {
            	isSelected = true;
            } else if (mSelectedPath != null && ringtone.getPath() != null) {
            	if (ringtone.getPath().equals(mSelectedPath)) {
            		isSelected = true;
            	} else {
            		isSelected = false;
            	}
            } else {
            	isSelected = false;
            }

            // When hidden, INVISIBLE keeps the check view's space in the layout.
            checkView.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
		}

	}

}
