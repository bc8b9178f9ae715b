/*
 * Lets the user pick a notification tone, starting from the name and path passed in the launching
 * intent under the IntentParam keys. A background task loads notification-type tones plus a
 * default entry, sorts them with unnamed entries first, and hands them to the shared list adapter.
 * A tap only moves the check mark, remembers the choice and plays a preview; nothing is saved
 * here. When the screen closes, finish returns the new name and path as the result, but only if
 * they differ from what came in.
 */
package com.fenlabex.settings.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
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

public class SettingsMessageRingtoneActivity extends DigiBaseActivity {

	private ListView mListView;
    private SettingsMessageRingtoneListAdapter mListAdapter = new SettingsMessageRingtoneListAdapter();

    /**
     * Current choice, updated on every tap; a null path selects any row whose path is also null.
     */
    private String mName;
    private String mPath;
    /**
     * Copies of the incoming values, kept so finish can tell whether the user changed anything.
     */
    private String mOldName;
    private String mOldPath;

    /**
     * Extra key names used both in the launching intent and in the returned result.
     */
    public static enum IntentParam {
        NAME, PATH
    }

	public int getContentViewLayout() {
		return R.layout.setting_message_ring_tone_layout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // While this screen is shown, the hardware volume keys adjust the ring stream.
        setVolumeControlStream(AudioManager.STREAM_RING);

        mName = getIntent().getStringExtra(IntentParam.NAME.name());
        mPath = getIntent().getStringExtra(IntentParam.PATH.name());

        mOldName = mName;
        mOldPath = mPath;

        mListView = (ListView) findViewById(R.id.list_view);
        mListView.setAdapter(mListAdapter);
        mListAdapter.setSelectedPath(mPath);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    DigiRingtoneInfo ringtone = (DigiRingtoneInfo) mListAdapter.getItem(position);
                    String path = ringtone.getPath();
                    mListAdapter.setSelectedPath(path);
                    mListAdapter.notifyDataSetChanged();

                    mName = ringtone.getName();
                    mPath = path;

                    // Plays a preview only; the caller receives the choice through finish.
                    DigiRingtoneManager.playRingtone(path, false);
                }

        });

        new LoadDataAsyncTask().execute();
	}

    public class LoadDataAsyncTask extends AsyncTask<Void, Void, Void> {

        List<DigiRingtoneInfo> ringtoneList;

        @Override
        public Void doInBackground(Void... arg0) {

            // Loads like the call ringtone screen but with notification tones; the appended
            // no-argument entry is the default choice, and the returned list must accept
            // additions.
            ringtoneList = DigiRingtoneManager.getRingtoneList(RingtoneManager.TYPE_NOTIFICATION);
            ringtoneList.add(new DigiRingtoneInfo());

            //name가 null 인것이 맨위로 가도록 sort
            Collections.sort(ringtoneList, new Comparator<DigiRingtoneInfo>() {
                // Null names sort first; other names compare case-insensitively.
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
            if (!SettingsMessageRingtoneActivity.this.isFinishing()) {
                mListAdapter.setDataList(ringtoneList);
                mListAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void finish() {

        // TextUtils.equals treats two nulls as equal. Opening with a null path and picking the
        // null-path entry again therefore sets no result. Starting from null and choosing a named
        // tone returns RESULT_OK with that tone's name and path.
        if (!TextUtils.equals(mName, mOldName) || !TextUtils.equals(mPath, mOldPath)) {
            Intent data = new Intent();
            data.putExtra(IntentParam.NAME.name(), mName);
            data.putExtra(IntentParam.PATH.name(), mPath);
            // This has to come before super.finish for the result to reach the caller.
            setResult(Activity.RESULT_OK, data);
        }

        super.finish();
    }

	@Override
	public void applySelfActionBar() {

		super.applySelfActionBar();

		getSupportActionBar().setTitle(R.string.Text_Tone);
	}
}
