/*
 * Keeps one chat conversation's in-memory message list, members and metadata, and drives sending,
 * retrying, paging and deleting its messages. Outgoing items are built by the create methods,
 * stored through addData, which upserts them through DataHelper and broadcasts a refresh, and
 * queued in unsendItems. resendChatItems sends at most one request per call: a queued item already
 * in Sending state is first checked with the server through CheckMsgHandler, otherwise the first
 * SendFailed item goes out through directSendChatItem. A success removes the item from the queue,
 * saves it and calls resendChatItems again. A send or check failure calls onSendChatItemError,
 * which retries after five seconds on the main looper. NetHelper pages server history twenty at a
 * time, merges it with addDataList, and updates conversation status, online state and counts.
 */
package com.fenlabex.baseinfo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.baseinfo.Container.IntegerSet;
import com.fenlabex.data.db.DataHelper;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.task.DigiStringHttpResponseHandler;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.FileManager;
import com.fenlabex.utils.ImageUtils;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.message.ViewUtil;
import com.global.context.helper.GlobalContextHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatSessionInfo {
	ChatMsgRangeInfo mRangeInfo;
	
	/**
	 * Holds the online_num field of the last history response that had one, and stays 0 until such
	 * a response arrives.
	 */
	public int getOnlinetCount() {
		return onlineCount;
	}
	/**
	 * Whichever ran last wins: setUserNameList sets this to the list length, and a history
	 * response with total_mem_count overwrites it.
	 */
	public int getMemberCount() {
		return memberCount;
	}
	public int getServerId() {
		return mServerId;
	}

	public void setServerId(int ServerId) {
		mServerId = ServerId;
	}

	public Type getType() {
		return mType;
	}

	void setType(Type Type) {
		mType = Type;
	}

	public String getName() {
		return mName;
	}

	public void setName(String Name) {
		mName = Name;
	}

	public String getIcon() {
		return mIcon;
	}

	public void setIcon(String Icon) {
		mIcon = Icon;
	}

	/**
	 * Returns the live set, so changes made by a caller also change this session's member ids.
	 */
	public IntegerSet getUserIdList() {
		return mUserIdList;
	}

	public void setUserIdList(IntegerSet UserIDList) {
		mUserIdList = UserIDList;
	}

	/**
	 * A null string leaves the current set untouched; otherwise a fresh set replaces it before
	 * parsing, so old ids do not carry over.
	 */
	public void setUserIdListByString(String UserIDList) {
		if (UserIDList != null) {
			mUserIdList = new IntegerSet();
			setUserIdListByString(UserIDList, mUserIdList);
		}
	}

	/**
	 * Every run of digits becomes one id, so any separators work, e.g. "[12, 34]" adds 12 and 34.
	 * Ids are added to the given set without clearing it. A run too long for an int throws, is
	 * printed and skipped, and the later runs are still parsed.
	 */
	public static void setUserIdListByString(String UserIDList, IntegerSet idSet) {
		if (UserIDList != null) {
			Pattern pattern = Pattern.compile("([0-9]+)");
			Matcher matcher = pattern.matcher(UserIDList);
			while (matcher.find()) {
				try {
					MsgRange range = new MsgRange();
					String group = matcher.group(1);
					int id = Integer.parseInt(group);
					idSet.add(id);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Before returning the live array, a single chat whose list is empty gets a one-entry list
	 * built for it.
	 */
	public FastJSONArray getUserNameList() {
		updateUserNameList();
		return mUserNameList;
	}

	/**
	 * Null is replaced by an empty array, and memberCount is reset to the new length, e.g. a list
	 * of three entries gives 3.
	 */
	public void setUserNameList(FastJSONArray UserNameList) {
		if (UserNameList == null) {
			UserNameList = new FastJSONArray();
		}
		mUserNameList = UserNameList;
		memberCount = mUserNameList.size();
	}

	/**
	 * Runs only for a single chat with an empty list, and builds one entry from this session's
	 * server id, name and icon. Any error is logged and the list stays empty.
	 */
	private void updateUserNameList() {
		if (mType == Type.Single) {
			if (mUserNameList.length() <= 0) {
				try {
					FastJSONArray arr = new FastJSONArray();
					FastJSONObject jo = new FastJSONObject();
					jo.put("uid", mServerId);
					jo.put("name", mName);
					jo.put("profile_image_url", mIcon);

					// For server id 10000, the user manager's display name and avatar replace the
					// stored ones when they are non-null.
					if (mServerId == 10000) {
						UserBean userBean = UserInfoManager.getSingleton()
								.getUser(mServerId);
						if (userBean != null) {
							if (userBean.getDisplayName() != null) {
								jo.put("name", userBean.getDisplayName());
							}
							if (userBean.getProfile_image_url() != null) {
								jo.put("profile_image_url",
										userBean.getProfile_image_url());
							}
						}
					}

					arr.put(jo);
					// Going through the setter also sets memberCount to 1.
					setUserNameList(arr);
				} catch (Throwable e) {
					LogUtility.error(e);
				}
			}
		}
	}

	/**
	 * The live list includes client-deleted, deleted own and unknown-type items, which
	 * getDisplayDataList leaves out.
	 */
	public final List<ChatItem> getDataList() {
		return mDataList;
	}

	/**
	 * Zero is rejected up front, so it cannot match items whose server id has not been set.
	 */
	public ChatItem getDataByServerMsgId(int serverMsgId) {
		if (serverMsgId != 0) {
			for (ChatItem temp : mDataList) {
				if (temp.getServerMsgId() == serverMsgId) {
					return temp;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the stored instance, matched by identity or equal(). The return right after remove
	 * stops the for-each before it walks the changed list.
	 */
	private ChatItem removeItem(ChatItem item) {
		for (ChatItem temp : mDataList) {
			if (temp == item || temp.equal(item)) {
				mDataList.remove(temp);
				return temp;
			}
		}
		return null;
	}

	/**
	 * Matches by equal() alone and returns the stored instance, which can be a different object
	 * from the argument.
	 */
	public ChatItem getDataByNewItem(ChatItem newItem) {
		for (ChatItem temp : mDataList) {
			if (temp.equal(newItem)) {
				return temp;
			}
		}
		return null;
	}

	/**
	 * Produces an unsent item stamped with this session's id and type, the current time and the
	 * bubble style of the current bubble info. The client message id is left for the caller to
	 * set.
	 */
	public ChatItem createChatItem(String msg_text, int owner_user_id,
			String owner_user_name, String owner_avatar_url,
			ChatItem.MsgType chat_msg_type) {
		ChatItem item = ChatItem.createChatItemByMsgType(chat_msg_type);
		item.setServerSessionId(mServerId);
		item.setChatType(mType);
		item.setClient_time(System.currentTimeMillis());
		item.setOwner_uid(owner_user_id);
		item.setMsg_text(msg_text);
		
		item.setBubbleType(ChatBubbleInfoManager.getSingleton().getCurInfo().getType());
		
		return item;
	}

	/**
	 * The client id is set after creation because getUnuseClientMsgId builds it from the item's
	 * client time.
	 */
	protected ChatItem createTextChatItem(String msg) {
		ChatItem item = createChatItem(msg, LoginInfo.getSingleton().getId(),
				MyUserInfo.getSingleton().getName(), MyUserInfo
						.getSingleton().getProfile_image_url(), ChatItem.MsgType.Text);
		item.setClientMsgId(getUnuseClientMsgId(item.getClient_time()));
		return item;
	}
	
	/**
	 * Unlike getDataByServerMsgId, an id of 0 is not rejected, and it returns the first item whose
	 * server id is 0.
	 */
	public ChatItem findByMsgId(int msgId) {
		for(int i = 0;i < mDataList.size();i ++) {
			ChatItem item = mDataList.get(i);
			if(item.getServerMsgId() == msgId) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Looks the message up across sessions through the manager. Returns null when no session holds
	 * it.
	 */
	protected ChatItem createForwardChatItem(int forwardMsgId) {
		ChatItem item = ChatSessionInfoManager.getSingleton().findByMsgId(forwardMsgId);
		if(item == null) {
			return null;
		}
		
		// The clone is changed from here on, so the original message in its own session stays
		// untouched.
		item = item.clone();
		
		item.setServerSessionId(mServerId);
		item.setChatType(mType);
		item.setClient_time(System.currentTimeMillis());
		item.setOwner_uid(LoginInfo.getSingleton().getId());
		
		item.setBubbleType(ChatBubbleInfoManager.getSingleton().getCurInfo().getType());
		
		item.setForwardMsgId(forwardMsgId);
		item.setClientMsgId(getUnuseClientMsgId(item.getClient_time()));
		// Resetting the server id to 0 makes the copy count as unacknowledged, so sorting, storage
		// and the later server check go by its new client id.
		item.setServerMsgId(0);
		return item;
	}

	/**
	 * The paths and the size are set directly from the arguments. Sticker senders pass empty
	 * values and then overwrite them.
	 */
	protected ChatItem createImageChatItem(String middleImagePath,
			int middleImageWidth, int middleImageHeight, String originImagePath) {
		ChatImageItem item = (ChatImageItem) createChatItem("",
				LoginInfo.getSingleton().getId(), MyUserInfo.getSingleton()
						.getName(), MyUserInfo.getSingleton()
						.getProfile_image_url(), ChatItem.MsgType.Picture);
		item.setLocalSmallImage(middleImagePath);
		item.setLocalOriginImage(originImagePath);
		item.setSmallImageSize(new Point(middleImageWidth, middleImageHeight));
		item.setClientMsgId(getUnuseClientMsgId(item.getClient_time()));
		return item;
	}

	/**
	 * Voice type is fixed to "high". The sender's own item is marked played at once so it does not
	 * show as unheard.
	 */
	public ChatItem createVoiceChatItem(int voiceLen, String voiceFile) {
		ChatVoiceItem item = (ChatVoiceItem) createChatItem("", LoginInfo
				.getSingleton().getId(), MyUserInfo.getSingleton().getName(),
				MyUserInfo.getSingleton().getProfile_image_url(),
				ChatItem.MsgType.Voice);
		item.setLocal_voice_file(voiceFile);
		item.setVoice_length(voiceLen);
		item.setVoice_type("high");
		item.setClientMsgId(getUnuseClientMsgId(item.getClient_time()));
		item.setIs_voice_played(true);
		return item;
	}

	/**
	 * Builds "clientTime:random", e.g. "12345:678", and keeps drawing random longs until
	 * DataHelper finds no item with that id in this session. A random value of 0 is skipped. Each
	 * attempt costs one database lookup, and the loop ends only when a free id is found.
	 */
	private String getUnuseClientMsgId(long clientTime) {
		Random random = new Random();
		long tempClientMsgId;
		for (;;) {
			tempClientMsgId = random.nextLong();
			if (tempClientMsgId != 0) {
				String realClientMsgId = "" + clientTime + ":" + tempClientMsgId;
				ChatItem tempItem = DataHelper.getChatItemByClientId(mServerId,
						realClientMsgId);
				if (tempItem == null) {
					return realClientMsgId;
				}
			}
		}
	}

	/**
	 * Adds a local text notice formatted from a string resource, with owner uid 1, the same sender
	 * id that history parsing treats specially. It is marked Sent and is not written to the
	 * database.
	 */
	public void addInviteMsg(String titleNoSelf) {
		String txt = GlobalContextHelper.getContext().getString(R.string.discuss_add_me, titleNoSelf);
		ChatItem item = createChatItem(
				txt,
				1,
				null,
				MyUserInfo.getSingleton().getProfile_image_url(),
				ChatItem.MsgType.Text);
		item.setSendState(ChatItem.SendState.Sent);
		addData(item, false);
	}

	public void sendText(String text) {
		ChatItem item = createTextChatItem(text);
		sendChatItem(item);
	}

	/**
	 * Decodes the file, applies its EXIF rotation and writes two JPEGs to the image cache: an
	 * origin copy bounded by 960 by 960 and a middle copy bounded by 480 by 480. Both are handed
	 * to sendPicture. A null file name or a null bitmap at any step shows a toast and stops
	 * without sending anything.
	 */
	public void sendPictureFile(String bmpFileName) {
		if (bmpFileName == null) {
			DialogBuilder.showToast("error: bmpFileName is null");
			return;
		}

		Bitmap originBmp = BitmapFactory.decodeFile(bmpFileName);
		int degree = ImageUtils.getExifOrientation(bmpFileName);
		// Rotation is applied only for a non-zero angle and a decoded bitmap. A failed decode
		// falls through to the null check below.
		if (degree != 0 && originBmp != null) {
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			originBmp = Bitmap.createBitmap(originBmp, 0, 0,
					originBmp.getWidth(), originBmp.getHeight(), matrix, true);
		}
		if (originBmp == null) {
			LogUtility.error("create origin bitmap failed");
			DialogBuilder.showToast(R.string.app_out_of_memory);
			return;
		}
		if (LogUtility.isEnable()) {
			LogUtility.trace("origin bitmap size: " + originBmp.getWidth() + "*"
					+ originBmp.getHeight());
		}
		// When the helper returns a new bitmap, the unscaled one is recycled and replaced. When it
		// returns the same object, nothing is recycled.
		Bitmap tempOriginBmp = Utils.resizeBitmap(originBmp,
				960, 960);
		if (tempOriginBmp == null) {
			LogUtility.error("resize origin bitmap failed");
			DialogBuilder.showToast(R.string.app_out_of_memory);
			return;
		} else if (tempOriginBmp != originBmp) {
			originBmp.recycle();
			originBmp = tempOriginBmp;
			tempOriginBmp = null;
		}

		if (LogUtility.isEnable()) {
			LogUtility.trace("resized origin bitmap size: "
					+ originBmp.getWidth() + "*" + originBmp.getHeight());
		}
		// The middle copy is derived from the already bounded origin, so it never works on the
		// full-size decode.
		Bitmap middleBmp = Utils.resizeBitmap(originBmp,
				480, 480);
		if (middleBmp == null) {
			originBmp.recycle();
			LogUtility.error("create middle bitmap failed");
			DialogBuilder.showToast(R.string.app_out_of_memory);
			return;
		}
		if (LogUtility.isEnable()) {
			LogUtility.trace("middle bitmap size: " + middleBmp.getWidth()
					+ "*" + middleBmp.getHeight());
		}
		String originImagePath;
		String middleImagePath;

		originImagePath = FileManager.getImageCachePath(GlobalContextHelper
				.getContext())
				+ UUID.randomUUID() + ".jpeg";
		FileManager.saveBitmap(originBmp, originImagePath);

		// If the middle resize returned the origin object itself, one file serves both paths and
		// no second file is written.
		middleImagePath = originImagePath;
		if (middleBmp != originBmp) {
			middleImagePath = FileManager.getImageCachePath(GlobalContextHelper
					.getContext())
					+ UUID.randomUUID() + ".jpeg";
			FileManager.saveBitmap(middleBmp, middleImagePath);
		}
		originBmp.recycle();
		// Needed when middle and origin are the same object, because the previous line has already
		// recycled it.
		if (!middleBmp.isRecycled())
			middleBmp.recycle();
		sendPicture(middleImagePath, middleBmp.getWidth(),
				middleBmp.getHeight(), originImagePath);
	}
	
	public void sendPicture(String middleImagePath, int middleImageWidth,
			int middleImageHeight, String originImagePath) {
		ChatItem item = createImageChatItem(middleImagePath, middleImageWidth,
				middleImageHeight, originImagePath);
		sendChatItem(item);
	}

	/**
	 * A stickerId of 0 is ignored. createImageChatItem is called with placeholders only to get a
	 * stamped item with a client id, and the real paths, size and sticker id are set afterwards.
	 */
	public void sendOpenSticker(int stickerId, String middleImagePath, int middleImageWidth,
			int middleImageHeight, String originImagePath) {
		if(stickerId == 0) {
			return;
		}
		
		// The placeholders are overwritten at once by the setters below.
		ChatImageItem item = (ChatImageItem)createImageChatItem("", 0, 0, "");
		item.setLocalSmallImage(middleImagePath);
		item.setLocalOriginImage(originImagePath);
		item.setSmallImageSize(new Point(middleImageWidth, middleImageHeight));
		item.setOpenStickerId(stickerId);
		
		sendChatItem(item);
	}
	
	/**
	 * On top of an empty image item, only the sticker name is set.
	 */
	public void sendLocalSticker(String gifName) {
		ChatImageItem item = (ChatImageItem)createImageChatItem("", 0, 0, "");
		item.setSticker(gifName);
		sendChatItem(item);
	}
	
	/**
	 * A file picked in FileChooserActivity; its name is the message's text.
	 */
	public void sendFile(File file, String mime) {
		ChatFileItem item = (ChatFileItem) createChatItem(file.getName(), LoginInfo.getSingleton().getId(),
				MyUserInfo.getSingleton().getName(), MyUserInfo.getSingleton().getProfile_image_url(),
				ChatItem.MsgType.File);
		item.setFileName(file.getName());
		// File.length() returns 0 for a missing file, so such a file is recorded with size 0 and
		// no error is raised here.
		item.setFileSize(file.length());
		item.setLocalFile(file.getAbsolutePath());
		item.setMimeType(mime);
		item.setClientMsgId(getUnuseClientMsgId(item.getClient_time()));
		sendChatItem(item);
	}

	public void sendVoice(int voiceLen, String voiceFile) {
		ChatItem item = createVoiceChatItem(voiceLen, voiceFile);
		sendChatItem(item);
	}

	/**
	 * Returns false for id 0 or when no session holds the message. A true result only means the
	 * copy was queued, not that it was delivered.
	 */
	public boolean sendForwardMsg(int forwardMsgId) {
		if(forwardMsgId == 0) {
			return false;
		}
		ChatItem item = createForwardChatItem(forwardMsgId);
		if(item == null) {
			return false;
		}
		sendChatItem(item);
		return true;
	}

	/**
	 * New items enter the queue as SendFailed, so resendChatItems treats them like any earlier
	 * failure. They are saved, queued, and then either wait or pump the queue. For example, while
	 * A is Sending, adding B only refreshes the UI, and B goes out when A's handler calls
	 * resendChatItems.
	 */
	private void sendChatItem(ChatItem item) {
		item.setSendState(ChatItem.SendState.SendFailed);
		addData(item, true);
		unsendItems.add(item);
		// The newly added item is never Sending here, so only an earlier in-flight item can stop
		// the pump.
		for (ChatItem i : unsendItems) {
			if (i.getSendState() == ChatItem.SendState.Sending) {
				updateUI();
				return;
			}
		}
		resendChatItems();
	}

	/**
	 * Skips an item that is already queued, matched by identity or by an equal client message id,
	 * so reloading failed rows from the database does not queue the same message twice.
	 */
	private void addUnsendItem(ChatItem item) {
		for (int i = 0; i < unsendItems.size(); i++) {
			ChatItem old = unsendItems.get(i);
			if (old == item || old.getClientMsgId().equals(item.getClientMsgId())) {
				return;
			}
		}
		unsendItems.add(item);
	}

	/**
	 * Chooses the transport for one item that is already marked Sending. Pictures go straight to
	 * NetworkEngine with an inline listener. Voice, text and file items use SendMsgBaseTask
	 * subclasses. Any other type is logged and nothing is sent.
	 */
	private void directSendChatItem(ChatItem item) {
		String discussUids = "";
		// Member ids go along only when the session's server id is 0. Otherwise an empty string is
		// sent.
		if (getServerId() == 0) {
			discussUids = getUserIdList().toString();
		}

		SendMsgBaseTask task = null;
		// A non-zero forward id takes precedence over the message type, so a forwarded picture
		// also goes through SendForwardMsgTask.
		if(item.getForwardMsgId() != 0) {
			task = new SendForwardMsgTask(item);
		} else {
			switch (item.getMsgType()) {
			case Picture: {
				ChatImageItem imageItem = (ChatImageItem) item;
				NetworkEngine.getSingleton()
						.sendImageChatMessage(
								imageItem,
								convertToStringType(mType),
								discussUids, Utils.getTempId(),
								"" + getAppSource(), imageItem.getBubbleType(),
								new NetworkEngine.SendImageChatMessageListener() {
									// Same success order as SendMsgBaseTask.onPostExecute: mark
									// Sent, dequeue, save, then pump the queue for the next item.
									@Override
									public void onSendSuccess(
											ChatImageItem imageItem, int msgId) {
										imageItem
												.setSendState(ChatItem.SendState.Sent);
										unsendItems.remove(imageItem);
										addData(imageItem, true);
										resendChatItems();
										updateUI();
									}

									@Override
									public void onSendError(
											ChatImageItem imageItem) {
										// The item keeps its Sending state, so the delayed retry
										// first asks the server whether it arrived.
										onSendChatItemError();
										updateUI();
									}

									@Override
									public void onProgressUpdate(
											ChatImageItem imageItem,
											float percent) {
									}
								});
			}
				break;
			case Voice: {
				ChatVoiceItem voiceItem = (ChatVoiceItem) item;
				task = new SendVoiceMsgTask(voiceItem);
			}
				break;
			case Text:
				task = new SendTextMsgTask(item);
				break;
			case File:
				task = new SendFileMsgTask(item);
				break;
			default:
				LogUtility.error("task is null: " + item.getMsgType());
				return;
			}
		}
		
		if (task != null) {
			task.execute();
		}
	}

	/**
	 * Reads a whole file into memory. A null or empty name, a missing file, a directory, an empty
	 * file and any file over 100,000,000 bytes are logged and give null. A read exception also
	 * gives null.
	 */
	protected static byte[] getFileData(String fileName) {
		byte[] data = null;
		if (!(fileName == null || TextUtils.isEmpty(fileName))) {
			File file = new File(fileName);

			if (!file.exists() || file.isDirectory() || file.length() == 0
					|| file.length() > 100000000L) {

				LogUtility.error("file open error: " + fileName);

			} else {
				int len = (int) file.length();
				data = new byte[len];
				try {
					InputStream input = new FileInputStream(file);
					input.read(data);
					input.close();
				} catch (Exception e) {
					LogUtility.error("file read error: " + fileName, e);
					data = null;
				}

			}
		} else {
			LogUtility.error("file name error: " + fileName);

		}
		return data;
	}

	/**
	 * Adds a placeholder shown while recording. It gets no client id and is kept out of the
	 * database, and removeRecrodingVoiceItem takes it out again.
	 */
	public void addRecordingVoiceItem() {
		ChatRecordItem item = new ChatRecordItem();
		item.setChat_msg_type(ChatItem.MsgType.Recroding);
		item.setServerSessionId(mServerId);
		item.setChatType(mType);
		item.setClient_time(System.currentTimeMillis());
		item.setOwner_uid(LoginInfo.getSingleton().getId());
		item.setMsg_text("");
		item.setBubbleType(ChatBubbleInfoManager.getSingleton().getCurInfo().getType());
		addData(item, false);
	}

	/**
	 * Scans from the newest end and removes only the last ChatRecordItem. An empty list returns
	 * without broadcasting a refresh.
	 */
	public void removeRecrodingVoiceItem() {
		if (mDataList.isEmpty()) {
			return;
		}

		for (int i = mDataList.size() - 1; i >= 0; i--) {
			ChatItem item = mDataList.get(i);
			if (item instanceof ChatRecordItem) {
				mDataList.remove(i);
				break;
			}
		}
		updateUI();
	}

	/**
	 * Every stored item that is the same object or equal() is replaced by the new one, after the
	 * new one copies local state from it through updateFromLocal. Without a match the item is
	 * appended unsorted. The database write is optional, and the UI refresh always happens.
	 */
	private void addData(ChatItem item, boolean isWriteToDB) {
		boolean foundOld = false;
		for (int i = 0; i < mDataList.size(); i++) {
			ChatItem oldItem = mDataList.get(i);
			if (item == oldItem || item.equal(oldItem)) {
				item.updateFromLocal(oldItem);
				mDataList.set(i, item);
				foundOld = true;
			}
		}

		if (!foundOld) {
			mDataList.add(item);
		}
		if (isWriteToDB) {
			DataHelper.insertOrUpdateChatItem(item);
		}
		updateUI();
	}

	/**
	 * Merges a batch. A matching stored item passes its local state to the new one and is then
	 * replaced by it, or removed when the merged item is client-deleted, a deleted own message or
	 * of unknown type. A new item is appended only when none of those apply. Only the first match
	 * per item is handled. No UI broadcast is sent here.
	 */
	public void addDataList(List<ChatItem> addList, boolean isWriteToDB) {
		if (addList.isEmpty()) {
			return;
		}
		for (ChatItem chatItem : addList) {
			boolean foundOld = false;
			for (int i = 0; i < mDataList.size(); i++) {
				ChatItem oldItem = mDataList.get(i);
				if (chatItem == oldItem || chatItem.equal(oldItem)) {
					chatItem.updateFromLocal(oldItem);
					if (chatItem.isClientDel()
							|| (chatItem.isDel() && chatItem.isMyMessage())
							|| chatItem.getMsgType() == ChatItem.MsgType.Unknow) {
						mDataList.remove(i);
					} else {
						mDataList.set(i, chatItem);
					}
					foundOld = true;
					break;
				}
			}

			if (!foundOld && !chatItem.isClientDel()
					&& (!chatItem.isDel() || !chatItem.isMyMessage())
					&& chatItem.getMsgType() != ChatItem.MsgType.Unknow) {
				mDataList.add(chatItem);
			}
		}
		// Needed because appended items land at the end regardless of server id or time.
		sortDataList();
		// Rows are deleted by server id for the whole batch and the whole batch is then upserted,
		// hidden items included, so storage keeps the flags while memory drops those items.
		if (isWriteToDB) {
			List<Integer> serverMsgIds = new LinkedList<Integer>();
			for (ChatItem chatItem : addList) {
				serverMsgIds.add(chatItem.getServerMsgId());
			}
			DataHelper.delChatItems(mServerId, serverMsgIds);
			DataHelper.insertOrUpdateChatItems(addList);
		}
	}

	/**
	 * Saves a pushed item. After addData's plain refresh, a second broadcast is sent, flagged as a
	 * notification and carrying the item's server id.
	 */
	public void addNotiNetDataList(ChatItem chatItem, Set<Integer> prevIds) {
		addData(chatItem, true);
		updateUI(false, true, chatItem.getServerMsgId());
	}

	/**
	 * An item whose upload is in flight is left alone, and nothing is deleted or broadcast.
	 */
	public void delData(ChatItem item) {
		if (item.getSendState() == ChatItem.SendState.Sending) {
			return;
		}

		// Falls back to the caller's object when the list no longer holds it, so the flag and the
		// database work still run.
		ChatItem oldItem = removeItem(item);
		unsendItems.remove(item);
		if (oldItem == null) {
			oldItem = item;
		}
		oldItem.setIsClientDel(true);

		// An item without a server id is deleted from storage by its client id. A server-known
		// item has its row replaced by one flagged client-deleted, which addDataList and
		// getDisplayDataList keep hidden.
		if (oldItem.getServerMsgId() == 0) {
			DataHelper.delChatItem(mServerId, oldItem.getChatType(),
					oldItem.getServerMsgId(), oldItem.getClientMsgId());
		} else {
			DataHelper.delChatItem(mServerId, oldItem.getServerMsgId());
			DataHelper.insertOrUpdateChatItem(oldItem);
		}
		// Only own messages known to the server are deleted remotely. The response is only logged.
		if (oldItem.isMyMessage() && oldItem.getServerMsgId() != 0) {
			NetworkEngine.getSingleton().delChatMsg(mServerId,
					oldItem.getClientMsgId(), oldItem.getServerMsgId(),
					convertToStringType(mType), oldItem.getServer_time(),
					oldItem.getOwner_uid(), new DigiJsonHttpResponseHandler() {
						@Override
						public void onFinish(FastJSONObject response) {
							if (LogUtility.isEnable()) {
								LogUtility.trace(response.toString());
							}
						}
					});
		}
		updateUI();
	}

	/**
	 * Items that both have server ids are ordered by those ids. Otherwise client time decides,
	 * except that an item without a server id that is not Sent goes after any item with one.
	 * Example: a failed item with id 0 and client time 100 still sorts after server item 57 with
	 * time 900. Two items with id 0 compare by client time.
	 */
	private void sortDataList() {
		Collections.sort(mDataList, new Comparator<ChatItem>() {
			public int compare(ChatItem object1, ChatItem object2) {
				long key1, key2;
				if (object1.getServerMsgId() != 0
						&& object2.getServerMsgId() != 0) {
					key1 = (object1.getServerMsgId());
					key2 = (object2.getServerMsgId());
				} else if (object1.getServerMsgId() == 0
						&& object2.getServerMsgId() != 0) {
					if (object1.getSendState() != ChatItem.SendState.Sent) {
						return 1; // unsent object1 goes after items known to the server
					} else {
						key1 = (object1.getClient_time());
						key2 = (object2.getClient_time());
					}
				} else if (object1.getServerMsgId() != 0
						&& object2.getServerMsgId() == 0) {
					if (object2.getSendState() != ChatItem.SendState.Sent) {
						return -1;
					} else {
						key1 = (object1.getClient_time());
						key2 = (object2.getClient_time());
					}
				} else {
					key1 = (object1.getClient_time());
					key2 = (object2.getClient_time());
				}
				// The sign of the long difference is returned instead of narrowing the difference
				// to int, which could flip its sign for large gaps.
				key1 -= key2;
				if (key1 < 0) {
					return -1;
				} else if (key1 > 0) {
					return 1;
				} else {
					return 0;
				}
			}
		});
	}

	public void saveToDataBase() {
		ChatSessionInfoManager.getSingleton().updateDbSession(this);
	}

	/**
	 * Paging needs a server session id, so 0 means there is nothing to page.
	 */
	public boolean isCanLoadMore() {
		return mServerId != 0;
	}

	/** True while an item of this session waits to be sent again after a failure. */
	public boolean isHasSendFailedItem() {
		for (ChatItem item : unsendItems) {
			if (item.getSendState() == ChatItem.SendState.SendFailed) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Retries after 5 seconds on the main looper. If the network is unreachable, the same runnable
	 * reposts itself every 5 seconds until it can be reached. Queued items keep their states
	 * meanwhile, so a Sending item is checked with the server before anything is resent.
	 */
	private void onSendChatItemError() {
		resendHandler.postDelayed(new Runnable() {
			public void run() {
				boolean isNetWorkOk = GlobalContextHelper.getSingleton().isCanAccessNetwork();
				if(isNetWorkOk) {
					resendChatItems();
				} else {
					resendHandler.postDelayed(this, 5 * 1000);
				}
			}
		}, 5 * 1000);
	}
	/**
	 * Pumps the queue only when nothing is Sending, so calling it during an upload neither
	 * duplicates the upload nor checks it early.
	 */
	public void triggerResendChatItems() {
		for (ChatItem iterator : unsendItems) {
			if (iterator.getSendState() == ChatItem.SendState.Sending) {
				return;
			}
		}
		resendChatItems();
	}
	/**
	 * Each call issues one request at most. The first Sending item is verified with the server by
	 * its client id. Otherwise the first SendFailed item is switched to Sending and sent. The
	 * queue advances when that request's handler calls back here.
	 */
	private void resendChatItems() {
		for (ChatItem iterator : unsendItems) {
			if (iterator.getSendState() == ChatItem.SendState.Sending) {
				// ask server chat is sent or not
				NetworkEngine.getSingleton().checkChatMsg(iterator.getClientMsgId(), new CheckMsgHandler(iterator));
				return;
			}
		}
		
		// Reached only when nothing is Sending, so switching one item keeps at most one upload in
		// flight from this path.
		for (ChatItem iterator : unsendItems) {
			if (iterator.getSendState() == ChatItem.SendState.SendFailed) {
				iterator.setSendState(ChatItem.SendState.Sending);
				directSendChatItem(iterator);
				return;
			}
		}
	}

	/**
	 * Handles the server's answer about whether one queued item arrived.
	 */
	private class CheckMsgHandler extends DigiJsonHttpResponseHandler {
		private ChatItem mItem;

		public CheckMsgHandler(ChatItem item) {
			mItem = item;
		}

		@Override
		public void onFinish(FastJSONObject result) {
			// A non-zero message_id means the server has the message, so the item is completed and
			// the queue pumped. A zero id means it did not arrive, and it is sent again directly
			// while still Sending. A failed or errored check schedules another delayed retry.
			if (result != null && !ERROR_CODE.hasSystemErrorCode(result)) {
				int serverMsgId = result.optInt("message_id");
				if (serverMsgId != 0) {
					mItem.setSendState(ChatItem.SendState.Sent);
					// Removes the row stored while the server id was 0, before addData saves the
					// item under its new id, so the message is not stored twice.
					if (mItem.getServerMsgId() == 0) {
						DataHelper.delChatItem(
								mServerId, mItem.getChatType(), mItem.getServerMsgId(), mItem.getClientMsgId());
						mItem.setServerMsgId(serverMsgId);
					}

					// When mobile_original_pic is present, it becomes both image URLs of a picture
					// or the voice URL of a voice item. Other types ignore it.
					String originalUrl = result.optString("mobile_original_pic");
					if (!TextUtils.isEmpty(originalUrl)) {
						ChatImageItem imageItem;
						switch (mItem.getMsgType()) {
						case Picture:
							imageItem = (ChatImageItem) mItem;
							if (imageItem != null) {
								imageItem.setSmallImageUrl(originalUrl);
								imageItem.setOriginImageUrl(originalUrl);
							}
							break;
						case Voice:
							ChatVoiceItem voiceItem = (ChatVoiceItem) mItem;
							if (voiceItem != null) {
								voiceItem.setVoice_url(originalUrl);
							}
							break;
						default:
							break;
						}
					}					
					unsendItems.remove(mItem);
					addData(mItem, true);
					updateUI();
					
					resendChatItems();
				} else {
					directSendChatItem(mItem);
				}
			} else {
				onSendChatItemError();
			}
		}
	}

	public NetHelper getNetHelper() {
		return mNetHelper;
	}

	/**
	 * Uses the first item's server id as the paging anchor. An anchor of 0, as on an item not yet
	 * on the server, is ignored by NetHelper.loadOld.
	 */
	public void loadOld() {
		if (mDataList.isEmpty()) {
			return;
		}
		ChatItem oldItem = mDataList.get(0);
		int msgId = oldItem.getServerMsgId();
		mNetHelper.loadOld(msgId);
	}

	/**
	 * Queues each SendFailed row from the database without adding it to the display list or
	 * starting a send.
	 */
	public void loadUnsendItem() {
		List<ChatItem> temp = DataHelper.getChatItemListByMsgState(mServerId,
				ChatItem.SendState.SendFailed);
		for (ChatItem chatItem : temp) {
			addUnsendItem(chatItem);
		}
	}

	/**
	 * Does nothing when the list already ends at maxMsgId and holds at least 20 items. Otherwise
	 * it reads failed items and a page of sent ones off the main thread. Back on the main thread
	 * it queues the failed ones, merges both lists, refreshes, and asks the server for the newest
	 * page.
	 */
	public void loadNewest(final int maxMsgId) {
		if (isDataListEnough(maxMsgId)) {
			// already latest
			return;
		}

		new AsyncTask<Void, Void, List<List<ChatItem>>>() {
			@Override
			protected List<List<ChatItem>> doInBackground(Void... params) {
				// This local list shadows the field of the same name. The field itself is touched
				// only in onPostExecute.
				List<ChatItem> unsendItems = DataHelper
						.getChatItemListByMsgState(mServerId,
								ChatItem.SendState.SendFailed);

				List<ChatItem> sendItems = DataHelper
						.getSendChatItemList(mServerId, maxMsgId, 20);
				
				List<ChatItem> showItems = new ArrayList<ChatItem>();
				showItems.addAll(sendItems);
				showItems.addAll(unsendItems);
				
				List<List<ChatItem>> result = new ArrayList<List<ChatItem>>();
				result.add(showItems);
				// Index 0 is what to show and index 1 is what to queue, and onPostExecute reads
				// them in this order.
				result.add(unsendItems);

				return result;
			}

			@Override
			protected void onPostExecute(List<List<ChatItem>> result) {
				// addUnsendItem drops duplicates, so running this again does not queue the same
				// failed item twice.
				List<ChatItem> temp = result.get(1);
				for (ChatItem chatItem : temp) {
					addUnsendItem(chatItem);
				}

				List<ChatItem> showItems = result.get(0);
				addDataList(showItems, false);
				updateUI();

				mNetHelper.loadNew();
			}
		}.execute();
	}

	public boolean isLoadingNew() {
		return mNetHelper.mIsLoadingNew;
	}

	/**
	 * Example: 25 items ending with id 310 and maxMsgId 310 give true, while 12 items ending with
	 * 310 give false because fewer than 20 cannot fill a page.
	 */
	private boolean isDataListEnough(int maxMsgId) {
		if (mDataList.isEmpty()) {
			return false;
		}
		ChatItem oldItem = mDataList.get(mDataList.size() - 1);
		if (oldItem.getServerMsgId() != maxMsgId || mDataList.size() < 20) {
			return false;
		}
		return true;
	}

	/**
	 * Receivers get only the session id and must re-read the session's lists themselves.
	 */
	public void updateUI() {
		Bundle bundle = new Bundle();
		bundle.putInt(UpdateUIParam.SERVER_SESSION_ID.name(), mServerId);
		BroadcastCenter.getInstance().send(
				BroadcastId.ChatSessionInfo, bundle);
	}

	/**
	 * Adds the first argument under IS_UPDATE_SUCCESS, the notification flag and an item id.
	 * Callers in this class pass 0 when no single item applies.
	 */
	public void updateUI(boolean isUpdating, boolean isNoti, int ItemId) {
		Bundle bundle = new Bundle();
		bundle.putInt(UpdateUIParam.SERVER_SESSION_ID.name(), mServerId);
		bundle.putBoolean(UpdateUIParam.IS_UPDATE_SUCCESS.name(), isUpdating);
		bundle.putBoolean(UpdateUIParam.IS_NOTI.name(), isNoti);
		bundle.putInt(UpdateUIParam.ITEM_ID.name(), ItemId);
		BroadcastCenter.getInstance().send(
				BroadcastId.ChatSessionInfo, bundle);
	}

	/**
	 * Pages server history for this session. Each loading flag allows one request in flight per
	 * direction, and the outer mIsNewest stops further newest-page loads after one successful
	 * load.
	 */
	public class NetHelper {
		protected boolean mIsLoadingOld = false;
		protected boolean mIsLoadingNew = false;

		private LoadNewHandler mLoadNewHander = new LoadNewHandler();
		private LoadOldHandler mLoadOldHander = new LoadOldHandler();

		/**
		 * A session with server id 0 counts as newest because there is nothing to fetch.
		 */
		public boolean isNewest() {
			return mIsNewest || mServerId == 0;
		}

		public void setIsNewest(boolean isNewest) {
			mIsNewest = isNewest;
		}

		public boolean isLoadingOld() {
			return mIsLoadingOld;
		}

		/**
		 * Requests 20 messages with anchor 0. It returns early when already newest, already
		 * loading, or without a server id.
		 */
		public void loadNew() {
			if (mIsNewest || mIsLoadingNew) {
				return;
			}
			if (mServerId == 0) {
				return;
			}
			mIsLoadingNew = true;
			mLoadNewHander.mPreMsgId = Integer.MAX_VALUE;
			mLoadNewHander.mLoadNum = 20;
			NetworkEngine.getSingleton().getChatHistory("" + mServerId,
					convertToStringType(mType), "" + 0, "" + 20,
					mLoadNewHander);
		}

		/**
		 * Requests 20 messages anchored at preMsg. It is ignored while a load-old request is
		 * running, for anchors of 0 or less, or without a server id.
		 */
		public void loadOld(int preMsg) {
			if (mIsLoadingOld) {
				return;
			}
			if (preMsg <= 0) {
				return;
			}
			if (mServerId == 0) {
				return;
			}
			mIsLoadingOld = true;
			mLoadOldHander.mPreMsgId = preMsg;
			mLoadOldHander.mLoadNum = 20;

			NetworkEngine.getSingleton().getChatHistory("" + mServerId,
					convertToStringType(mType), "" + preMsg, "" + 20,
					mLoadOldHander);
		}

		/**
		 * Returns an empty list when the response has no history key. An exception while checking
		 * for that key is printed, and parsing goes on. Each parsed message becomes one ChatItem
		 * carrying an owner name and avatar chosen by sender.
		 */
		protected List<ChatItem> translateHistoryJsonToChatItem(FastJSONObject result) {
			List<ChatItem> itemList = new ArrayList<ChatItem>();
			try {
				if (result.get("history") == null) {
					if (LogUtility.isEnable()) {
						LogUtility.trace("no history: " + result.toString());
					}
					return itemList;
				}
			} catch (Throwable e1) {
				e1.printStackTrace();
			}
			JChatMsgList history = new JChatMsgList();
			history.setUserId("" + LoginInfo.getSingleton().getId());
			history.setJSONObject(result);
			for (int i = 0; i < history.chatList.size(); i++) {
				JChatMsg msg = history.chatList.get(i);
				if (msg.from != 0) {
					if (msg.from == 1) {
						try {
							// The text of sender 1 is parsed as JSON and turned into display text.
							// A parse failure keeps the raw text.
							FastJSONObject textObj = JSON.parseObject(msg.text);
							msg.text = ViewUtil.getTxtFromDiscussNoti(textObj,
									msg.text);
						} catch (Throwable e1) {
							e1.printStackTrace();
						}
					}
				}
				String owner_avatar_url = "";
				String owner_name = "";
				// Sender 1 keeps an empty name and avatar. The logged-in user gets the local
				// profile. Others get per-message fields in groups and discussions, and the
				// session's own name and icon in single chats.
				if (msg.from == 1) {

				} else if (msg.from == LoginInfo.getSingleton().getId()) {
					owner_avatar_url = MyUserInfo.getSingleton()
							.getProfile_image_url();
					owner_name = MyUserInfo.getSingleton().getName();
				} else {
					if (getType() == Type.Group) {
						owner_avatar_url = msg.avatarForGroup;
						owner_name = msg.nameForGroup;
					} else if (getType() == Type.Single) {
						owner_avatar_url = getIcon();
						owner_name = getName();
					} else if (getType() == Type.Discuss) {
						owner_avatar_url = msg.avatarForGroup;
						if (msg.nameForGroup != null) {
							owner_name = msg.nameForGroup;
						}
					}

				}
				ChatItem item = ChatItem.readFromJChatMsg(getType(),
						owner_avatar_url, owner_name, msg);

				// Ties each parsed item to this session's server id.
				item.setServerSessionId(getServerId());

				itemList.add(item);
			}
			return itemList;
		}

		/**
		 * After the shared merge, a response without system error marks the session newest so
		 * loadNew stops. The loading flag is cleared either way and a load-finished broadcast
		 * follows.
		 */
		public class LoadNewHandler extends BaseLoadHandler {
			LoadNewHandler() {
				mIsLoadNew = true;
			}

			@Override
			public void onFinish(FastJSONObject content) {
				super.onFinish(content);
				if (content == null
						|| ERROR_CODE.hasSystemErrorCode(content)) {
					if (LogUtility.isEnable()) {
						LogUtility.trace("update failed");
					}
				} else {
					// Only success sets this, so a failed request lets a later loadNew try again.
					mIsNewest = true;
				}
				mIsLoadingNew = false;

				updateUI(true, false, 0);
			}
		}

		/**
		 * Clears the load-old flag after the shared merge so the next page can be requested, then
		 * refreshes the UI.
		 */
		private class LoadOldHandler extends BaseLoadHandler {
			@Override
			public void onFinish(FastJSONObject content) {
				super.onFinish(content);
				mIsLoadingOld = false;
				if (content == null
						|| ERROR_CODE.hasSystemErrorCode(content)) {
				} else {
					if (mItemList.isEmpty()) {
					}
				}

				updateUI();
			}
		}

		/**
		 * Shared response path: converts and merges the page with database writes, then hands the
		 * read and sent-ok markers to ConversationStatusManager.
		 */
		private class BaseLoadHandler extends DigiJsonHttpResponseHandler {
			public int mPreMsgId = 0;
			public int mLoadNum = 0;

			protected boolean mIsLoadNew = false;

			/**
			 * Holds the last converted page so subclasses can read it after calling
			 * super.onFinish.
			 */
			protected List<ChatItem> mItemList = new ArrayList<ChatItem>();

			@Override
			public void onFinish(FastJSONObject content) {
				if (content == null
						|| ERROR_CODE.hasSystemErrorCode(content)) {
				} else {
					mItemList = translateHistoryJsonToChatItem(content);
					addDataList(mItemList, true);

					// update conversation status
					long mMyMaxBeenRead = content
							.optLong("max_been_read_id");
					long mMyMaxBeenSentOk = content
							.optLong("max_sent_ok_id");
					long lastUpdateTime = content
							.optLong("statusLastUpdateTime");
					ConversationStatusManager.getSingleton()
							.setMaxStatusMarkId(getServerId(),
									ChatSessionInfoManager.clientType2ServerType(getType()),
									mMyMaxBeenRead, mMyMaxBeenSentOk,
									lastUpdateTime);

					// Both online fields must be present. The friend cache is then saved and a
					// ConversationStatus broadcast is sent.
					if (content.has("onlined") && content.has("last_seen")) {
						int onlined = content.optInt("onlined");
						long last_seen = content.optLong("last_seen");
						FriendInfoManager.getSingleton().updateOnline(
								getServerId(), onlined, last_seen);
						FriendInfoManager.getSingleton().saveToCache();
						BroadcastCenter.getInstance().send(
								BroadcastId.ConversationStatus, 0);
					}
					if (content.has("online_num")) {
						onlineCount = content.optInt("online_num");
					}
					if (content.has("total_mem_count")) {
						memberCount = content.optInt("total_mem_count");
					}
				}
			}
		}
	}

	/**
	 * Despite the names, execute calls doInBackground on the caller's thread. That method starts a
	 * NetworkEngine request whose string answer comes back through mResultHandler into
	 * onPostExecute.
	 */
	protected class SendMsgBaseTask {
		protected String mDiscussUids = "";
		protected String mSendTo = "";

		protected String mRetOrginal = "";
		protected int mRetServerMessageId = 0;
		protected int mRetDiscSessionId = 0;
		/**
		 * Strips a leading "for (;;);" from the body before parsing it as JSON. Unparseable text
		 * becomes an error object with code -10000. A null body passes null on, which
		 * onPostExecute treats as a failure.
		 */
		protected DigiStringHttpResponseHandler mResultHandler = new DigiStringHttpResponseHandler() {
			@Override
			public void onFinish(String content) {
				FastJSONObject result = null;
				if (content != null) {
					String realContent = content;
					try {
						if (realContent != null
								&& realContent.startsWith("for (;;);")) {
							realContent = realContent.substring(
									"for (;;);".length()).trim();
						}
						result = JSON.parseObject(realContent);
					} catch (Exception e) {
						LogUtility.error(content, e);
						result = ERROR_CODE.createErrorJsonObj(-10000,
								"parse result failed: " + content);
					}
				}
				onPostExecute(result);
			}
		};

		protected ChatItem mItem;

		SendMsgBaseTask(ChatItem item) {
			mItem = item;
		}

		/**
		 * The target is the item's own session id, and member ids are filled only for a session
		 * with server id 0.
		 */
		public void execute() {
			if (getServerId() == 0) {
				mDiscussUids = getUserIdList().toString();
			}
			mSendTo = "" + mItem.getServerSessionId();

			doInBackground();
		}

		protected void doInBackground() {
		}

		/**
		 * Success needs a response without system error and with a payload object. Then the
		 * returned ids and URL are read, the subclass updates the item, and the item is dequeued,
		 * saved, and the queue pumped.
		 */
		protected void onPostExecute(FastJSONObject result) {
			if (result == null
					|| ERROR_CODE.hasSystemErrorCode(result)) {
				if (LogUtility.isEnable()) {
					LogUtility.trace("chat_item_send_failed: " + result);
				}
			} else {
				FastJSONObject payload = result.optJSONObject("payload");
				if (payload != null) {
					mRetServerMessageId = payload.optInt("messageId");
					mRetDiscSessionId = payload.optInt("discId");
					mRetOrginal = payload.optString("orginal");

					// Removes the row stored under the client id before the item is saved with its
					// server id, so the message is not stored twice.
					if (mItem.getServerMsgId() == 0) {
						DataHelper.delChatItem(mItem.getServerSessionId(),
								mItem.getChatType(), mItem.getServerMsgId(),
								mItem.getClientMsgId());
					}

					updateChatItem();

					unsendItems.remove(mItem);					
					addData(mItem, true);
					resendChatItems();
					return;
				}
			}
			// Reached on every failure, including a success response without a payload. The item
			// stays Sending, so the retry asks the server first.
			onSendChatItemError();
		}

		/**
		 * An existing non-zero server id is kept. Subclasses call this first and then set their
		 * returned URLs.
		 */
		protected void updateChatItem() {
			mItem.setSendState(ChatItem.SendState.Sent);
			if (mItem.getServerMsgId() == 0) {
				mItem.setServerMsgId(mRetServerMessageId);
			}
		}
	}
	
	/**
	 * Uploads the recorded file's bytes with its type and length, and on success stores the
	 * returned URL as the voice URL.
	 */
	class SendVoiceMsgTask extends SendMsgBaseTask {
		private ChatVoiceItem mVoiceItem;

		SendVoiceMsgTask(ChatVoiceItem voiceItem) {
			super(voiceItem);
			mVoiceItem = voiceItem;
		}

		@Override
		protected void doInBackground() {
			byte[] data = getFileData(mVoiceItem.getLocal_voice_file());
			if(data == null) {
				// The file cannot be read, so the item is marked failed and taken off the queue,
				// letting the remaining items go out.
				mItem.setSendState(ChatItem.SendState.SendFailed);
				unsendItems.remove(mItem);
				resendChatItems();
				updateUI();
			} else {
				NetworkEngine.getSingleton().sendVoiceChatMsg(mSendTo,
						convertToStringType(getType()),
						mItem.getClient_time(),
						mItem.getClientMsgId(), mDiscussUids.toString(),
						Utils.getTempId(), "" + getAppSource(), mItem.getBubbleType(), mResultHandler,
						mVoiceItem.getVoice_type(), data,
						mVoiceItem.getVoice_length());
			}
		}
		@Override
		protected void updateChatItem() {
			super.updateChatItem();
			mVoiceItem.setVoice_url(mRetOrginal);
		}
		
		/**
		 * After the shared handling, plays the send sound when the response has no system error,
		 * then refreshes the UI.
		 */
		@Override
		protected void onPostExecute(FastJSONObject result) {
			super.onPostExecute(result);
			if (result != null
					&& !ERROR_CODE.hasSystemErrorCode(result)) {
				if (LogUtility.isEnable()) {
					LogUtility.trace("send voice success");
				}
				Utils.PlaySound(GlobalContextHelper.getContext(),
						R.raw.audio_send, Utils
								.getChatSoundMode(GlobalContextHelper
										.getContext()));
			}
			
			updateUI();
		}
	}

	/**
	 * Chooses what to upload. A plain picture sends the origin file's bytes as "jpg". A local
	 * sticker sends its name as text with type "sticker". Otherwise the open sticker id goes as
	 * text with type "psticker" and no bytes.
	 */
	protected class SendImageMsgTask extends SendMsgBaseTask {
		private ChatImageItem mImageItem;

		SendImageMsgTask(ChatImageItem imageItem) {
			super(imageItem);
			mImageItem = imageItem;
		}

		@Override
		protected void doInBackground() {
			String pictureType = "jpg";
			byte[] data = null;
			String localImage = mImageItem.getLocalOriginImage();
			String msgText = mImageItem.getMsgText();
			int openstickerId = mImageItem.getOpenStickerId();
			if(openstickerId == 0 && mImageItem.getSticker() == null && localImage != null) {
				data = getFileData(localImage);
				// An unreadable file returns without a request, so no result callback follows.
				if(data == null) {
					return;
				}
			} else if(mImageItem.getSticker() != null) {
				pictureType = "sticker";
				msgText = mImageItem.getSticker();
			} else {
				pictureType = "psticker";
				msgText = "" + openstickerId;
			}
			
			NetworkEngine.getSingleton().sendImageChatMsg(mSendTo,
					convertToStringType(getType()),
					mItem.getClient_time(),
					mItem.getClientMsgId(), mDiscussUids.toString(),
					Utils.getTempId(), "" + getAppSource(), mItem.getBubbleType(), mResultHandler, msgText, pictureType, data);
		}
		
		/**
		 * The single returned URL is used for both the origin and the small image.
		 */
		@Override
		protected void updateChatItem() {
			super.updateChatItem();
			
			mImageItem.setOriginImageUrl(mRetOrginal);
			mImageItem.setSmallImageUrl(mRetOrginal);
		}

		@Override
		protected void onPostExecute(FastJSONObject result) {
			super.onPostExecute(result);
			if (result == null
					|| ERROR_CODE.hasSystemErrorCode(result)) {
				if (LogUtility.isEnable()) {
					LogUtility.trace("send image failed: " + result);
				}
			} else {
				if (LogUtility.isEnable()) {
					LogUtility.trace("send image success");
				}
			}
			updateUI();
		}
	}

	/**
	 * Sends the item's text, and logs and refreshes after the shared result handling.
	 */
	protected class SendTextMsgTask extends SendMsgBaseTask {
		public SendTextMsgTask(ChatItem textItem) {
			super(textItem);
		}

		@Override
		protected void doInBackground() {
			NetworkEngine.getSingleton().sendTextChatMsg(mSendTo,
					convertToStringType(getType()), 
					mItem.getClient_time(),
					mItem.getClientMsgId(), mDiscussUids.toString(),
					Utils.getTempId(), "" + getAppSource(), mItem.getBubbleType(), mResultHandler,
					mItem.getMsgText());
		}

		@Override
		protected void onPostExecute(FastJSONObject result) {
			super.onPostExecute(result);
			if (result != null
					&& !ERROR_CODE.hasSystemErrorCode(result)) {
				if (LogUtility.isEnable()) {
					LogUtility.trace("send text success");
				}

			}
			updateUI();
		}
	}
	
	/**
	 * A kind of message that fills the chat/sendBin form itself (ChatItem.sendChatItem), such as a
	 * file, which it uploads first.
	 */
	protected class SendFileMsgTask extends SendMsgBaseTask {
		SendFileMsgTask(ChatItem item) {
			super(item);
		}

		@Override
		protected void doInBackground() {
			// The whole item is passed along so NetworkEngine can build the request from it.
			NetworkEngine.getSingleton().sendItemChatMsg(mItem, mSendTo,
					convertToStringType(getType()),
					mItem.getClient_time(),
					mItem.getClientMsgId(), mDiscussUids.toString(),
					Utils.getTempId(), "" + getAppSource(), mItem.getBubbleType(), mResultHandler);
		}

		@Override
		protected void onPostExecute(FastJSONObject result) {
			super.onPostExecute(result);
			updateUI();
		}
	}

	/**
	 * Sends the forwarded message id in place of any content.
	 */
	protected class SendForwardMsgTask extends SendMsgBaseTask {
		public SendForwardMsgTask(ChatItem textItem) {
			super(textItem);
		}

		@Override
		protected void doInBackground() {
			NetworkEngine.getSingleton().sendForwardChatMsg(mSendTo,
					convertToStringType(getType()), 
					mItem.getClient_time(),
					mItem.getClientMsgId(), mDiscussUids.toString(),
					Utils.getTempId(), "" + getAppSource(), mItem.getBubbleType(), mResultHandler,
					mItem.getForwardMsgId());
		}

		@Override
		protected void onPostExecute(FastJSONObject result) {
			super.onPostExecute(result);
			if (result != null
					&& !ERROR_CODE.hasSystemErrorCode(result)) {
				if (LogUtility.isEnable()) {
					LogUtility.trace("send forward success");
				}

			}
			updateUI();
		}
	}

	protected String mName = "";
	protected String mIcon = "";
	protected FastJSONArray mUserNameList = new FastJSONArray();
	protected IntegerSet mUserIdList = new IntegerSet();
	protected Type mType = Type.Unknow;
	/**
	 * 0 marks a session without a server id. Paging, read marks and remote deletes are skipped for
	 * it, and sends include member ids.
	 */
	protected int mServerId;
	/**
	 * Sent as a string with every outgoing message.
	 */
	private int mAppSource = 0;

	public enum UpdateUIParam {
		SERVER_SESSION_ID, IS_UPDATE_SUCCESS, IS_NOTI, ITEM_ID
	}

	/**
	 * Display list in the order sortDataList gives after batch merges. addData appends without
	 * re-sorting.
	 */
	protected List<ChatItem> mDataList = new ArrayList<ChatItem>();
	/**
	 * Set after a successful newest-page load and read by NetHelper.
	 */
	protected boolean mIsNewest = false;
	/**
	 * Send queue in insertion order. Items leave it on a confirmed success, on a delete, or when a
	 * voice file cannot be read.
	 */
	private List<ChatItem> unsendItems = new ArrayList<ChatItem>();
	protected NetHelper mNetHelper = new NetHelper();
	private int onlineCount = 0;
	private int memberCount = 0;

	public enum Type {
		Unknow, Single, Group, Discuss
	}

	/**
	 * The names double as wire strings. Outgoing requests use friend, group and discuss, and
	 * convertToIntType reads msg, group_msg and discuss.
	 */
	public static enum ChatType {
		friend, group, discuss, msg, group_msg
	};

	/**
	 * Unknow maps to an empty string.
	 */
	public static String convertToStringType(Type type) {
		String str = "";
		if (type == Type.Single) {
			str = ChatSessionInfo.ChatType.friend.name();
		} else if (type == Type.Group) {
			str = ChatSessionInfo.ChatType.group.name();
		} else if (type == Type.Discuss) {
			str = ChatSessionInfo.ChatType.discuss.name();
		}
		return str;
	}

	/**
	 * group_msg maps to Group, msg to Single and discuss to Discuss. Anything else, including
	 * friend and group, gives Unknow. The argument must not be null.
	 */
	public static Type convertToIntType(String type) {
		Type chat_type = Type.Unknow;
		if (type.equals(ChatSessionInfo.ChatType.group_msg.name())) {
			chat_type = Type.Group;
		} else if (type.equals(ChatSessionInfo.ChatType.msg.name())) {
			chat_type = Type.Single;
		} else if (type.equals(ChatSessionInfo.ChatType.discuss.name())) {
			chat_type = Type.Discuss;
		}
		return chat_type;
	}

	public static boolean isIntTypeValid(Type type) {
		return type == Type.Single || type == Type.Group
				|| type == Type.Discuss;
	}

	public int getAppSource() {
		return mAppSource;
	}

	public void setAppSource(int mAppSource) {
		this.mAppSource = mAppSource;
	}

	/**
	 * Sends the new discussion name with the member ids, a millisecond timestamp and a temp id.
	 * The local mName is left unchanged.
	 */
	public void rename(String name) {
		DigiJsonHttpResponseHandler handler = new DigiJsonHttpResponseHandler() {
			public void onFinish(FastJSONObject content) {
				if (content == null || ERROR_CODE.hasSystemErrorCode(content)) {

				} else {

				}
			}
		};
		String tempId = Utils.getTempId();
		IntegerSet tempChatUserIDList = mUserIdList;
		String sendTo = "" + mServerId;
		NetworkEngine.getSingleton().updateDiscName(sendTo,
				tempChatUserIDList.toString(), "" + System.currentTimeMillis(),
				tempId, name, handler);
	}
	
	/**
	 * Returns the most recently queued item, which may be Sending or SendFailed.
	 */
	public ChatItem getLatestUnsendItem() {
		return unsendItems.isEmpty() ? null : unsendItems.get(unsendItems.size() - 1) ;
	}
	/**
	 * Returns the last list entry, which may be an unsent item or the recording placeholder.
	 */
	public ChatItem getLatestSendItem() {
		return mDataList.isEmpty() ? null : mDataList.get(mDataList.size() - 1) ;
	}

	/**
	 * Only on a response without system error are the stored messages deleted for this session's
	 * id through ChatMsgInfoManager.
	 */
	public void exitDisc() {
		NetworkEngine.getSingleton().exitDisc("" + mServerId,
				new DigiJsonHttpResponseHandler() {
					public void onFinish(FastJSONObject content) {
						FastJSONObject result = content;
						if (result == null
								|| ERROR_CODE.hasSystemErrorCode(result)) {
						} else {
							ChatMsgInfoManager.getSingleton().getDbHelper().delChatMsg(mServerId);
						}
					}
				});
	}

	/**
	 * Applies the same hiding rule as addDataList and returns a new LinkedList, so callers can
	 * iterate it while the session list changes.
	 */
	public List<ChatItem> getDisplayDataList() {
		LinkedList<ChatItem> tempList = new LinkedList<ChatItem>();
		for (ChatItem chatItem : mDataList) {
			if (chatItem.isClientDel()
					|| (chatItem.isDel() && chatItem.isMyMessage())
					|| chatItem.getMsgType() == ChatItem.MsgType.Unknow) {
			} else {
				tempList.add(chatItem);
			}
		}
		return tempList;
	}
	
	/**
	 * The explicit name wins. Otherwise the member names are joined.
	 */
	private String getGroupChatTitle() {
		return (null != mName && !mName.equals("")) ? (mName): (getTitleByUserList());
	}
	
	/**
	 * The user for the server id is taken from the local profile when it is the logged-in id, from
	 * the user manager for 10000, and from the friend manager otherwise. A found user's display
	 * name wins, then a non-empty mName, else null. Non-single sessions get null.
	 */
	private String getSingleChatTitle() {
		String r = null;
		if(mType == Type.Single) {
			UserBean user;
			if(mServerId == LoginInfo.getSingleton().getId()) {
				user = MyUserInfo.getSingleton().getUserBean();
			} else if(mServerId == 10000) {
				user = UserInfoManager.getSingleton().getUser(mServerId);
			} else {
				user = FriendInfoManager.getSingleton().getFriendById(mServerId);
			}
			
			if (user != null) {
				r = user.getDisplayName();
			} else if (null != mName && !mName.equals("")) {
				r = mName;
			}
		}
		return r;
	}
	
	private String getTitleByUserList() {
		return getTitleByUserList(mUserNameList);
	}
	
	/**
	 * Joins the names of every member except the logged-in user with commas, e.g. uids 5 (self), 7
	 * "A" and 9 "B" give "A,B". A null or empty array gives null. An error part-way keeps the
	 * names gathered so far.
	 */
	public static String getTitleByUserList(FastJSONArray usersJson) {
		String chatTitle = "";
		try {
			if (null == usersJson || usersJson.length() <= 0) {
				return null;
            }
			FastJSONArray usersArray = usersJson;
			int arrLen = usersArray.length();
			for (int i = 0; i < arrLen; i++) {
				FastJSONObject memberObject = usersArray.getJSONObject(i);
				if (LoginInfo.getSingleton().getId() != memberObject
						.getIntValue("uid")) {
					chatTitle += memberObject.getString("name") + ",";
				}
			}
		} catch (Throwable e1) {
			e1.printStackTrace();
		}
		if (null != chatTitle && chatTitle.endsWith(",")) {
			chatTitle = chatTitle.substring(0, chatTitle.length() - 1);
		}
		
		return chatTitle;
	}
	
	/**
	 * Single chats resolve their title through the user lookups, and every other type uses the
	 * name or the member list.
	 */
	public String getTitle() {
		return mType != Type.Single ? getGroupChatTitle() : getSingleChatTitle();
	}
	/**
	 * Highest server id already reported as read, so each id is sent to the server at most once.
	 */
	private long lastMarkReadId = 0;
	/**
	 * Decrements the unread count in ChatMsgInfoManager, then reports the highest server id among
	 * other users' messages if it exceeds the last one reported. Example: others' ids 40 and 52
	 * with a last value of 45 send 52 and store it, and a repeat call with no newer message sends
	 * nothing.
	 */
	public void markReaded() {
		if(mServerId != 0) {
			ChatMsgInfoManager.ItemType chatMsgItem = ChatMsgInfoManager.getSingleton().findMsgBySessionId(mServerId);
			if (chatMsgItem != null) {
				ChatMsgInfoManager.getSingleton().decUnreadCount(chatMsgItem);
			}
			{
				int maxMsgId = 0;
				for (ChatItem item : mDataList) {
					if (!item.isMyMessage()) {
						maxMsgId = Math.max(item.getServerMsgId(), maxMsgId);
					}
				}
				if (maxMsgId != 0 && maxMsgId > lastMarkReadId) {
					lastMarkReadId = maxMsgId;
					NetworkEngine.getSingleton().markChatMessageAsRead(mServerId, maxMsgId, null);
				}
			}
		}
	}
	
	/**
	 * Acts on the stored instance found by equal(), and only when it was unplayed, so repeat calls
	 * neither rewrite the row nor call the server. The server call also needs a server session id.
	 */
	public void markVoicePlayed(ChatVoiceItem item) {
		ChatItem oldItem = getDataByNewItem(item);
		if (null != oldItem
				&& oldItem.getMsgType() == ChatItem.MsgType.Voice) {
			ChatVoiceItem playedItem = (ChatVoiceItem) oldItem;
			if (playedItem.getIs_voice_played() == false) {
				playedItem.setIs_voice_played(true);
				DataHelper.insertOrUpdateChatItem(playedItem);
				if(mServerId != 0) {
					NetworkEngine.getSingleton().markVoicePlayed(mServerId, playedItem.getServerMsgId(), null);					
				}
			}
		}
	}
	
	/**
	 * Removes the id from the set and replaces the first matching name entry with null instead of
	 * removing it, so the array length and memberCount stay the same.
	 */
	public void removeUserById(int userId) {
		if (null != mUserIdList) {
			mUserIdList.remove(userId);
			if (null != mUserNameList) {
				int len = mUserNameList.length();
				for (int i = 0; i < len; i++) {
					FastJSONObject obj = mUserNameList.optJSONObject(i);
					if (null != obj) {
						int id = obj.optInt("uid");
						if (id == userId) {
							try {
								mUserNameList.put(i, null);
							} catch (Throwable e) {
								LogUtility.error(e);
							}
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Settings are keyed by server id, so sessions that share id 0 share these switches.
	 */
	public boolean isInappOpen() {
		return ChatSessionSettingInfoManager.getSingleton().isInappOpen(mServerId);
	}

	public void setInappOpen(boolean value) {
		ChatSessionSettingInfoManager.getSingleton().setInappOpen(mServerId, value);
	}

	public boolean isPushOpen() {
		return ChatSessionSettingInfoManager.getSingleton().isPushOpen(mServerId);
	}
	
	public void setPushOpen(boolean value) {
		ChatSessionSettingInfoManager.getSingleton().setPushOpen(mServerId, value);
	}
	
	/**
	 * Example: server id 42 gives "42_" followed by the manager's server type for this session's
	 * type.
	 */
	public String getConversationStrId() {
		return mServerId + "_" + ChatSessionInfoManager.clientType2ServerType(mType);
	}
	@Override
	public String toString() {
		return getClass().getSimpleName() + "| " + hashCode() + "| " + getType() + "| " + getServerId() + "| " + mName + "| " + mIcon + "| " + mAppSource + "| " + mIsNewest + "| " + mRangeInfo;
	}
	/**
	 * Bound to the main looper, so retry runnables run on the main thread whichever thread
	 * reported the failure.
	 */
	private Handler resendHandler = new Handler(Looper.getMainLooper());
}
