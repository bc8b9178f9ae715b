/*
 * Lets the user choose the ringtone for incoming calls. onCreate attaches the shared adapter,
 * marks the stored call ringtone path as selected, and starts a background task. That task loads
 * ringtone-type tones, adds a default entry, sorts them and hands them to the adapter on the UI
 * thread. Each tap stores the choice at once and plays it as a preview, and onDestroy stops that
 * preview.
 */
package com.fenlabex.settings.ui;

import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fenlabex.baseinfo.DigiRingtoneInfo;
import com.fenlabex.baseinfo.DigiRingtoneManager;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SettingsCallRingtoneActivity extends DigiBaseActivity {

	private ListView mListView;
    /**
     * Created with the activity so the list can be attached before any data arrives; it stays
     * empty until the load task delivers.
     */
    private SettingsMessageRingtoneListAdapter mListAdapter = new SettingsMessageRingtoneListAdapter();

	public int getContentViewLayout() {
		return R.layout.setting_message_ring_tone_layout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        mListView = (ListView) findViewById(R.id.list_view);
        mListView.setAdapter(mListAdapter);
        // The selection is set before the data loads, so the matching row shows its check as soon
        // as the list fills.
        mListAdapter.setSelectedPath(DigiRingtoneManager.getCallRingtonePath());
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    DigiRingtoneInfo ringtone = (DigiRingtoneInfo) mListAdapter.getItem(position);
                    String path = ringtone.getPath();
                    mListAdapter.setSelectedPath(path);
                    // Redraws the rows so the check mark moves; changing the selected path alone
                    // changes nothing on screen.
                    mListAdapter.notifyDataSetChanged();
                    // The choice is saved immediately; there is no confirm or cancel step.
                    DigiRingtoneManager.setCallRingtonePath(ringtone.getName(), path);

                    DigiRingtoneManager.playCallRingtone(path);
                }

        });

        new LoadDataAsyncTask().execute();
	}

    /**
     * Fills ringtoneList off the UI thread and publishes it in onPostExecute; AsyncTask orders the
     * background write before the UI-thread read.
     */
    public class LoadDataAsyncTask extends AsyncTask<Void, Void, Void> {

        List<DigiRingtoneInfo> ringtoneList;

        @Override
        public Void doInBackground(Void... arg0) {

            ringtoneList = DigiRingtoneManager.getRingtoneList(RingtoneManager.TYPE_RINGTONE);
            // Appends an entry built with the no-argument constructor as the default choice; the
            // list from getRingtoneList must accept additions.
            ringtoneList.add(new DigiRingtoneInfo());

            //name가 null 인것이 맨위로 가도록 sort
            Collections.sort(ringtoneList, new Comparator<DigiRingtoneInfo>() {
                // Entries with a null name sort first; other names compare case-insensitively,
                // e.g. "beep" before "Chime".
                public int compare(DigiRingtoneInfo object1, DigiRingtoneInfo object2) {
                    if (object1.getName() == null) {
                        return -1;
                    } else if (object2.getName() == null) {
                        return 1;
                    }
                    return object1.getName().toLowerCase().compareTo(object2.getName().toLowerCase());
                }
            });

            return null;
        }

        @Override
        public void onPostExecute(Void res) {
            // The task can finish after the user has left, so a closing activity gets no update.
            if (!SettingsCallRingtoneActivity.this.isFinishing()) {
                mListAdapter.setDataList(ringtoneList);
                mListAdapter.notifyDataSetChanged();
            }
        }
    }

	@Override
	public void applySelfActionBar() {

		super.applySelfActionBar();

		getSupportActionBar().setTitle(R.string.Ring_Tone);
	}

	@Override
	public void onDestroy() {
		DigiRingtoneManager.stopCallRingtone();
		super.onDestroy();
	}

}
