/*
 * Keeps each conversation's read and sent-ok markers in memory and tracks who is typing in each
 * conversation. Keys join the conversation id and type with an underscore. init merges the stored
 * statuses from the database and starts a main-thread loop that pings the online status. The
 * setters raise markers and persist changed entries on a background task. Incoming typing events
 * fill printingUsers, and the class itself runs as a one-second main-looper timer that expires
 * stale typers. After each change, printingStrings is rebuilt and a ConversationStatus broadcast
 * is sent.
 */
package com.fenlabex.baseinfo;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.data.db.DataHelper;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.view.ApplicationLoader;
import com.fenlabex.view.R;
import com.ralrelix.didi.dao.DbConversationStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class ConversationStatusManager implements Runnable {
	/**
	 * Keyed like "42_1" for conversation 42 and type 1. The merge and the setters only ever raise
	 * the stored markers, never lower them.
	 */
	private HashMap<String, DbConversationStatus> mapData = new HashMap<String, DbConversationStatus>();
	private static final ConversationStatusManager sSingleton = new ConversationStatusManager();

	private long lastStatusUpdateTime = 0;
	/**
	 * Four minutes in milliseconds. It is both the repost delay of onlineKeeper and the throttle
	 * inside updateOnlineStatus.
	 */
	private static final int MIN_STATUS_UPDATE_INTERVAL = 240000;

	/**
	 * Once init posts it, it reposts itself every interval for as long as the process lives.
	 * Whether a ping is actually sent is decided in updateOnlineStatus.
	 */
	private Runnable onlineKeeper = new Runnable() {
		@Override
		public void run() {
			updateOnlineStatus();
			mainLooperHandler.postDelayed(this, MIN_STATUS_UPDATE_INTERVAL);
		};
	};

	private static class PrintingUser {
		public int userId;
		public long lastTime;
	}

	// 编辑中的
	private HashMap<String, ArrayList<PrintingUser>> printingUsers = new HashMap<String, ArrayList<PrintingUser>>();
	/**
	 * Replaced with a fresh map by updatePrintingStrings rather than edited, so a caller still
	 * holding the old map keeps the old labels.
	 */
	public HashMap<String, CharSequence> printingStrings = new HashMap<String, CharSequence>();

	// for timer
	private Handler mainLooperHandler = new Handler(Looper.getMainLooper());

	private ConversationStatusManager() {

	}

	public static ConversationStatusManager getSingleton() {
		return sSingleton;
	}

	/**
	 * For a key already present, keeps the larger of each marker. An unknown key stores the
	 * database row object itself. Nothing is written back to the database here.
	 */
	private synchronized void addFromdb(List<DbConversationStatus> list) {
		for (DbConversationStatus v : list) {
			DbConversationStatus old = mapData.get(v.getConversionId());
			if (old != null) {
				if (old.getMaxBenReadId() < v.getMaxBenReadId()) {
					old.setMaxBenReadId(v.getMaxBenReadId());
				}
				if (old.getMaxSendOkId() < v.getMaxSendOkId()) {
					old.setMaxSendOkId(v.getMaxSendOkId());
				}
			} else {
				mapData.put(v.getConversionId(), v);
			}
		}
	}

	public void init() {
		List<DbConversationStatus> list = DataHelper.getAllConversationStatus();
		addFromdb(list);
		mainLooperHandler.post(onlineKeeper);
	}

	private void updateOnlineStatus() {
		// Pings only while logged in and while ApplicationLoader.lastPauseTime is 0. The time
		// check keeps calls more than MIN_STATUS_UPDATE_INTERVAL apart, even if the keeper is
		// posted twice.
		if (LoginInfo.getSingleton().isValid() && ApplicationLoader.lastPauseTime == 0) {
			long currentTime = System.currentTimeMillis();
			if (currentTime - lastStatusUpdateTime > MIN_STATUS_UPDATE_INTERVAL) {
				lastStatusUpdateTime = currentTime;
				NetworkEngine.getSingleton().updateOnlineStatus(true, null);
			}
		}
	}

	public long getMaxBeenReadId(long conversationId, int type) {
		String key = "" + conversationId + "_" + type;
		DbConversationStatus status = mapData.get(key);
		// An unknown conversation reports 0, and getMaxSentOkId does the same.
		return status == null ? 0 : status.getMaxBenReadId();
	}

    /**
     * Returns the latest lastUpdateTime over all statuses. It is 0 when the map is empty or when
     * every entry carries 0, as entries created by setMaxBeenReadId do.
     */
    public long getLastMaxUpdateTime(){
        Collection<DbConversationStatus> vals =  mapData.values();
        long tm = 0;
        for(DbConversationStatus d: vals){
            if(d.getLastUpdateTime() > tm)
                tm = d.getLastUpdateTime();
        }
        return tm;
    }
	public long getMaxSentOkId(long conversationId, int type) {
		String key = "" + conversationId + "_" + type;
		DbConversationStatus status = mapData.get(key);
		return status == null ? 0 : status.getMaxSendOkId();
	}

	/**
	 * Raises only the read marker. A new entry starts with its sent-ok marker equal to
	 * maxBeenReadId and a lastUpdateTime of 0. The database write happens only when something
	 * changed.
	 */
	public void setMaxBeenReadId(String key, long maxBeenReadId) {
		boolean dirty = false;
		DbConversationStatus status = mapData.get(key);
		if (status != null) {
			if (status.getMaxBenReadId() < maxBeenReadId) {
				status.setMaxBenReadId(maxBeenReadId);
				dirty = true;
			}
		} else {
			status = new DbConversationStatus();
			status.setUserId(LoginInfo.getSingleton().getId());
			status.setConversionId(key);
			status.setMaxBenReadId(maxBeenReadId);
			status.setMaxSendOkId(maxBeenReadId);
			status.setLastUpdateTime(0L);
			mapData.put(key, status);
			dirty = true;
		}

		if (dirty) {
			new UpdateDBStatus().execute(status);
		}
	}

	/**
	 * Returns false and changes nothing when both markers are 0. Otherwise each marker is raised
	 * on its own, and lastUpdateTime is stamped only when one of them rises. Example: with stored
	 * read 10 and sent 8, a call with 12, 5 and t gives read 12, sent 8, time t, and returns true.
	 */
	public boolean setValueByStringKey(String key, long maxBeenReadId, long maxSentOkId, long lastUpdateTime) {
		boolean dirty = false;
		if (maxBeenReadId == 0 && maxSentOkId == 0) {
			return false;
		}

		DbConversationStatus status = mapData.get(key);
		if (status != null) {
			if (status.getMaxBenReadId() < maxBeenReadId) {
				status.setMaxBenReadId(maxBeenReadId);
				status.setLastUpdateTime(lastUpdateTime);
				dirty = true;
			}
			if (status.getMaxSendOkId() < maxSentOkId) {
				status.setMaxSendOkId(maxSentOkId);
				status.setLastUpdateTime(lastUpdateTime);
				dirty = true;
			}
		} else {
			status = new DbConversationStatus();
			status.setUserId(LoginInfo.getSingleton().getId());
			status.setConversionId(key);
			status.setMaxBenReadId(maxBeenReadId);
			status.setMaxSendOkId(maxSentOkId);
			status.setLastUpdateTime(lastUpdateTime);
			mapData.put(key, status);
			dirty = true;
		}

		if (dirty) {
			new UpdateDBStatus().execute(status);
		}
		return dirty;
	}

	public boolean setMaxStatusMarkId(long conversationId, int type, long maxBeenReadId, long maxSentOkId,
			long lastUpdateTime) {
		String key = "" + conversationId + "_" + type;
		return setValueByStringKey(key, maxBeenReadId, maxSentOkId, lastUpdateTime);
	}

	/**
	 * Rebuilds the typing label for each key. Keys ending in "_0" get the generic typing text.
	 * Other keys join the names of up to two users that FriendInfoManager can resolve, skipping
	 * unknown users.
	 */
	private void updatePrintingStrings() {
		HashMap<String, CharSequence> newPrintingStrings = new HashMap<String, CharSequence>();

		ArrayList<String> keys = new ArrayList<String>(printingUsers.keySet());
		for (String key : keys) {
			if (key.endsWith("_0")) {
				newPrintingStrings
						.put(key, ApplicationLoader.applicationContext.getString(R.string.chat_typing));
			} else {
				ArrayList<PrintingUser> arr = printingUsers.get(key);
				String label = "";
				int count = 0;
				for (PrintingUser pu : arr) {
					UserBean user = FriendInfoManager.getSingleton().getFriendById(pu.userId);
					if (user != null) {
						if (label.length() != 0) {
							label += ", ";
						}
						label += user.getDisplayName();
						count++;
					}
					if (count == 2) {
						break;
					}
				}

				if (label.length() != 0) {
					// Example: four typers with the first two known give "A, B", then
					// AndMoreTyping formatted with 2, then AreTyping. One known name uses
					// IsTyping, and no known name falls back to the generic text.
					if (count > 1) {
						if (arr.size() > 2) {
							newPrintingStrings.put(
									key,
									Html.fromHtml(String.format("%s %s %s", label, String.format(
											ApplicationLoader.applicationContext.getString(R.string.AndMoreTyping),
											arr.size() - 2),
											ApplicationLoader.applicationContext.getString(R.string.AreTyping))));
						} else {
							newPrintingStrings.put(
									key,
									Html.fromHtml(String.format("%s %s", label,
											ApplicationLoader.applicationContext.getString(R.string.AreTyping))));
						}
					} else {
						newPrintingStrings
								.put(key,
										Html.fromHtml(String.format("%s %s", label,
												ApplicationLoader.applicationContext.getString(R.string.IsTyping))));
					}
				} else {
					newPrintingStrings
							.put(key, ApplicationLoader.applicationContext.getString(R.string.chat_typing));
				}
			}
		}
		printingStrings = newPrintingStrings;
	}

	/**
	 * Drops typers whose last event is more than 5900 ms old. Both index loops step back after a
	 * removal so that the element shifted into that slot is not skipped.
	 */
	private void updateTimerProc() {
		long currentTime = System.currentTimeMillis();

		boolean updated = false;

		if (!printingUsers.isEmpty()) {
			ArrayList<String> keys = new ArrayList<String>(printingUsers.keySet());
			for (int b = 0; b < keys.size(); b++) {
				String key = keys.get(b);
				ArrayList<PrintingUser> arr = printingUsers.get(key);
				for (int a = 0; a < arr.size(); a++) {
					PrintingUser user = arr.get(a);
					if (user.lastTime + 5900 < currentTime) {
						updated = true;
						arr.remove(user);
						a--;
					}
				}
				// Empty lists are removed so that run() stops rescheduling once no one is typing.
				if (arr.isEmpty()) {
					printingUsers.remove(key);
					keys.remove(b);
					b--;
				}
			}

			if (updated) {
				updatePrintingStrings();
			}
		}
		if (updated) {
			BroadcastCenter.getInstance().send(BroadcastId.ConversationStatus, 0);
		}
	}

	/**
	 * Clears one user's typing entry for the conversation, for use when that user's message
	 * arrives. The break right after remove keeps the for-each from going on over the changed
	 * list.
	 */
	public void updatePrintingUsersWithSendMsg(int sessionId, int type, int userId) {
		if (!printingUsers.isEmpty()) {
			boolean updated = false;
			String key = "" + sessionId + "_" + type;
			if (printingUsers.containsKey(key)) {
				ArrayList<PrintingUser> ls = printingUsers.get(key);
				for (PrintingUser ur : ls) {
					if (ur.userId == userId) {
						ls.remove(ur);
						updated = true;
						break;
					}
				}
				if (ls.isEmpty()) {
					printingUsers.remove(key);
				}
			}
			if (updated) {
				updatePrintingStrings();
			}
			if (updated) {
				BroadcastCenter.getInstance().send(BroadcastId.ConversationStatus, 0);
			}
		}
	}

	public void updatePrintingUsersWithNewMessages(FastJSONArray messages) {
		boolean updated = false;
		// An empty map means the timer is not running, so it is started here. run() then keeps
		// posting itself every second while entries remain.
		if (printingUsers.isEmpty()) {
			mainLooperHandler.postDelayed(this, 1000 * 6);
		}

		long currentTime = System.currentTimeMillis();

		for (Object message : messages) {
			// Entries that are not JSON objects are skipped.
			if (message instanceof FastJSONObject) {
				FastJSONObject jso = (FastJSONObject) message;
				String key = "" + jso.optInt("conversationId") + "_" + jso.optInt("type");
				int userId = jso.optInt("user_id");

				PrintingUser xu = new PrintingUser();
				xu.lastTime = currentTime;
				xu.userId = userId;

				// A repeat event from the same user moves that user to the front with a fresh
				// timestamp instead of adding a duplicate. The break after remove again keeps the
				// for-each from iterating the modified list.
				if (printingUsers.containsKey(key)) {
					ArrayList<PrintingUser> ls = printingUsers.get(key);
					for (PrintingUser ur : ls) {
						if (ur.userId == userId) {
							ls.remove(ur);
							break;
						}
					}
					ls.add(0, xu);
					updated = true;
				} else {
					ArrayList<PrintingUser> ls = new ArrayList<PrintingUser>();
					ls.add(xu);
					printingUsers.put(key, ls);
					updated = true;
				}
			}

			if (updated) {
				updatePrintingStrings();
			}
		}
		if (updated) {
			BroadcastCenter.getInstance().send(BroadcastId.ConversationStatus, 0);
		}
	}

	/**
	 * Writes one status off the main thread. Only the first argument is used.
	 */
	private class UpdateDBStatus extends AsyncTask<DbConversationStatus, Void, Void> {

		@Override
		protected Void doInBackground(DbConversationStatus... info) {
			DataHelper.updateConverastionStatus(info[0]);
			return null;
		}
	}

	@Override
	public void run() {
		updateTimerProc();
		if (!printingUsers.isEmpty()) {
			mainLooperHandler.postDelayed(this, 1000);
		}
	}
}
