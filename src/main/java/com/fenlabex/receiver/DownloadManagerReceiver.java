/*
 * Connects system DownloadManager downloads to chat sessions through a private SharedPreferences
 * file whose keys are a prefix plus the download id. addDownloadIdSessionIdMap records the session
 * id and type when a download is queued. On a successful download, onReceive stores the local file
 * and MIME type and asks the matching session to refresh. updateChatFileItemState then copies
 * those values into the ChatFileItem, saves it through DataHelper and deletes all four keys.
 */
package com.fenlabex.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.fenlabex.baseinfo.ChatFileItem;
import com.fenlabex.baseinfo.ChatSessionInfo;
import com.fenlabex.baseinfo.ChatSessionInfoManager;
import com.fenlabex.data.db.DataHelper;

/**
 * 系统下载结束后的反馈
 * 
 */
public class DownloadManagerReceiver extends BroadcastReceiver {
	private static final String SP_NAME = "DownloadManagerReceiver";
	/**
	 * Keys look like "localFile_42" for download id 42.
	 */
	private static final String KEY_PREFIX_LOCAL_FILE = "localFile_";
	private static final String KEY_PREFIX_MIME_TYPE = "mimeType_";
	private static final String KEY_PREFIX_SESSION_ID = "session_id_";
	private static final String KEY_PREFIX_SESSION_TYPE = "session_type_";

	@Override
	public void onReceive(Context context, Intent intent) {
		// -1 means the intent carried no download id, and the broadcast is ignored.
		long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		if (downloadId != -1) {
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadId);
			Cursor cursor = downloadManager.query(query);
			if (cursor.moveToFirst()) {
				int state = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
				String localFile = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
				String mimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
				// Failed or other non-successful downloads leave the preferences untouched.
				if (state == DownloadManager.STATUS_SUCCESSFUL) {
					SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
					// Stored before the session is notified, so a refresh can find the file
					// through updateChatFileItemState.
					sp.edit().putString(KEY_PREFIX_LOCAL_FILE + downloadId, localFile).putString(KEY_PREFIX_MIME_TYPE + downloadId, mimeType).commit();
					// 通知对应的会话刷新界面
					int serverId = sp.getInt(KEY_PREFIX_SESSION_ID + downloadId, 0);
					// Without a mapping, both lookups default to 0: server id 0 and the first Type
					// constant. Types are stored by ordinal, so reordering the enum changes which
					// type saved values mean.
					ChatSessionInfo.Type type = ChatSessionInfo.Type.values()[sp.getInt(KEY_PREFIX_SESSION_TYPE + downloadId, 0)];
					ChatSessionInfo session = ChatSessionInfoManager.getSingleton().getSessionByServerId(serverId, type);
					if (session != null) {
						session.updateUI();
					}
				}
			}
			// Closed whether or not a row was found.
			cursor.close();
		}
	}

	/**
	 * 把下载任务和会话绑定，用于下载完成时通知界面更新
	 */
	public static void addDownloadIdSessionIdMap(Context context, long downloadId, int sessionId, ChatSessionInfo.Type sessionType) {
		SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		sp.edit().putInt(KEY_PREFIX_SESSION_ID + downloadId, sessionId).putInt(KEY_PREFIX_SESSION_TYPE + downloadId, sessionType.ordinal()).commit();
	}

	/**
	 * 文件消息实例状态更新
	 */
	public static void updateChatFileItemState(Context context, ChatFileItem chatFileItem) {
		SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		long downloadId = chatFileItem.getDownloadId();
		// The local-file key exists only after onReceive saw a successful download; otherwise the
		// item is left as it is.
		if (sp.contains(KEY_PREFIX_LOCAL_FILE + downloadId)) {
			String localFile = sp.getString(KEY_PREFIX_LOCAL_FILE + downloadId, null);
			String mimeType = sp.getString(KEY_PREFIX_MIME_TYPE + downloadId, null);
			chatFileItem.setLocalFile(localFile);
			chatFileItem.setMimeType(mimeType);
			DataHelper.insertOrUpdateChatItem(chatFileItem);
			// Removing all four keys keeps the file from growing, and makes a repeat call a no-op.
			sp.edit().remove(KEY_PREFIX_LOCAL_FILE + downloadId).remove(KEY_PREFIX_MIME_TYPE + downloadId).remove(KEY_PREFIX_SESSION_ID + downloadId)
					.remove(KEY_PREFIX_SESSION_TYPE + downloadId).commit();
		}
	}
}
