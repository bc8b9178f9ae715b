package com.fenlabex.service;
import android.os.AsyncTask;
import android.util.Log;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.baseinfo.ChatItem;
import com.fenlabex.baseinfo.ChatMsgInfoManager;
import com.fenlabex.baseinfo.ChatSessionInfo;
import com.fenlabex.baseinfo.ChatSessionInfoManager;
import com.fenlabex.baseinfo.JChatMsg;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.data.db.DataHelper;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.task.DigiStringHttpResponseHandler;
import com.fenlabex.utils.AVC;
import com.fenlabex.view.message.ViewUtil;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Each call starts a NetworkAsyncTask that posts to api_rootUrl with the route in the "r" query
 * parameter. The result is handed to the handler on the main thread, and a null handler simply
 * drops it.
 */
public class NetworkEngine {

	/**
	 * Read once when the engine is built, so a later change to the API host is not seen by an
	 * existing instance.
	 */
	public String api_rootUrl = AVC.getApiHost() + "/api.php";

	public void banFans(String fansUid,
			final DigiJsonHttpResponseHandler handler) {

		new NetworkAsyncTask<Void, Void, FastJSONObject>() {
			@Override
			protected FastJSONObject doInBackground(Void... params) {

				FastJSONObject object = null;
				try{
					Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
					hb.queryStringWithDefault("r", "blocks/banFans")
							.formBody("uid", fansUid);

					String ret = hb.post();
					object = FastJSONObject.parseObject(ret);
				}catch(Exception e){
					// Any exception, from the network or from parsing, becomes an error object
					// with code -10027 instead of escaping the task, so handler.onFinish still
					// runs.
					object = ERROR_CODE.createErrorJsonObj(-10027, ""+e.getMessage(), "GetHotTagList");
				}
				return object;
			}

			@Override
			protected void onPostExecute(FastJSONObject result) {
				super.onPostExecute(result);

				if (handler != null) {
					handler.onFinish(result);
				}
			}
		}.execute();
	}

	public void deleteComment(String feed_id, String comment_id,
			final DigiJsonHttpResponseHandler handler) {

		new NetworkAsyncTask<Void, Void, FastJSONObject>() {
			@Override
			protected FastJSONObject doInBackground(Void... params) {

				FastJSONObject object = null;
				try{
					Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
					hb.queryStringWithDefault("r", "statuses/DeleteComment")
							.formBody("feed_id", feed_id, "comment_id",
									comment_id);

					String ret = hb.post();
					object = FastJSONObject.parseObject(ret);
				}catch(Exception e){
					object = ERROR_CODE.createErrorJsonObj(-10027, ""+e.getMessage(), "GetHotTagList");
				}
				return object;
			}

			@Override
			protected void onPostExecute(FastJSONObject result) {
				super.onPostExecute(result);

				if (handler != null) {
					handler.onFinish(result);
				}
			}
		}.execute();
	}

	public void twitterLogin(String tw_token, String tw_secret,
			final DigiJsonHttpResponseHandler handler) {

		new NetworkAsyncTask<Void, Void, FastJSONObject>() {
			@Override
			protected FastJSONObject doInBackground(Void... params) {
				FastJSONObject object = null;
				try{
					Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
					hb.queryStringWithDefault("r", "twitterlogin").formBody(
							"access_token", tw_token, "access_token_secret",
							tw_secret);

					String ret = hb.post();
					object = FastJSONObject.parseObject(ret);
				}catch(Exception e){
					object = ERROR_CODE.createErrorJsonObj(-10027, ""+e.getMessage(), "GetHotTagList");
				}
				return object;
			}

			@Override
			protected void onPostExecute(FastJSONObject result) {
				super.onPostExecute(result);

				if (handler != null) {
					handler.onFinish(result);
				}
			}
		}.execute();
	}

	public void reportUidForFeed(String feed_id, String user_id,
			String comment_id, String type,
			final DigiJsonHttpResponseHandler handler) {

		new NetworkAsyncTask<Void, Void, FastJSONObject>() {
			@Override
			protected FastJSONObject doInBackground(Void... params) {
				FastJSONObject object = null;
				try{
					Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
					hb.queryStringWithDefault("r", "statuses/reportUidForFeed")
							.formBody("feed_id", feed_id, "user_id", user_id,
									"comment_id", comment_id, "type", type);

					String ret = hb.post();
					object = FastJSONObject.parseObject(ret);
				}catch(Exception e){
					object = ERROR_CODE.createErrorJsonObj(-10027, ""+e.getMessage(), "GetHotTagList");
				}
				return object;
			}

			@Override
			protected void onPostExecute(FastJSONObject result) {
				super.onPostExecute(result);

				if (handler != null) {
					handler.onFinish(result);
				}
			}
		}.execute();
	}

	public void updateAllowFollow(String allow_follow,
			final DigiJsonHttpResponseHandler handler) {
		new NetworkAsyncTask<Void, Void, FastJSONObject>() {
			@Override
			protected FastJSONObject doInBackground(Void... params) {
				FastJSONObject object = null;
				try{
					Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
					hb.queryStringWithDefault("r", "account/updateAllowFollow")
							.formBody("allow_follow", allow_follow);

					String ret = hb.post();
					object = FastJSONObject.parseObject(ret);
				}catch(Exception e){
					object = ERROR_CODE.createErrorJsonObj(-10027, ""+e.getMessage(), "GetHotTagList");
				}
				return object;
			}

			@Override
			protected void onPostExecute(FastJSONObject result) {
				super.onPostExecute(result);

				if (handler != null) {
					handler.onFinish(result);
				}
			}
		}.execute();
	}

	public void updateAllowFriend(String allow_friend,
			final DigiJsonHttpResponseHandler handler) {

		new NetworkAsyncTask<Void, Void, FastJSONObject>() {
			@Override
			protected FastJSONObject doInBackground(Void... params) {
				FastJSONObject object = null;
				try{
					Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
					hb.queryStringWithDefault("r", "account/updateAllowFriend")
							.formBody("allow_friend", allow_friend);

					String ret = hb.post();
					object = FastJSONObject.parseObject(ret);
				}catch(Exception e){
					object = ERROR_CODE.createErrorJsonObj(-10027, ""+e.getMessage(), "GetHotTagList");
				}
				return object;
			}

			@Override
			protected void onPostExecute(FastJSONObject result) {
				super.onPostExecute(result);

				if (handler != null) {
					handler.onFinish(result);
				}
			}
		}.execute();
	}

	public void updateFamilySafe(String family_safe,
			final DigiJsonHttpResponseHandler handler) {

		new NetworkAsyncTask<Void, Void, FastJSONObject>() {
			@Override
			protected FastJSONObject doInBackground(Void... params) {
				FastJSONObject object = null;
				try{
					Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
					hb.queryStringWithDefault("r", "account/updateFamilySafe")
							.formBody("family_safe", family_safe);

					String ret = hb.post();
					object = FastJSONObject.parseObject(ret);
				}catch(Exception e){
					object = ERROR_CODE.createErrorJsonObj(-10027, ""+e.getMessage(), "GetHotTagList");
				}
				return object;
			}

			@Override
			protected void onPostExecute(FastJSONObject result) {
				super.onPostExecute(result);

				if (handler != null) {
					handler.onFinish(result);
				}
			}
		}.execute();
	}

	public void setBlockUser(String uid, int type,
			final DigiJsonHttpResponseHandler handler) {

		new NetworkAsyncTask<Void, Void, FastJSONObject>() {
			@Override
			protected FastJSONObject doInBackground(Void... params) {
				FastJSONObject object = null;
				try{
					Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
					hb.queryStringWithDefault("r", "blocks/user").formBody(
							"uid", uid, "type", "" + type);

					String ret = hb.post();
					object = FastJSONObject.parseObject(ret);
				}catch(Exception e){
					object = ERROR_CODE.createErrorJsonObj(-10027, ""+e.getMessage(), "GetHotTagList");
				}
				return object;
			}

			@Override
			protected void onPostExecute(FastJSONObject result) {
				super.onPostExecute(result);

				if (handler != null) {
					handler.onFinish(result);
				}
			}
		}.execute();
	}

	public void updateUserBg(final String type, final byte[] data,
			final DigiStringHttpResponseHandler handler) {

		new NetworkAsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {

				String s = null;
				try{
					Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
					// Here type goes in the query string and data is the raw request body, not
					// form fields.
					hb.queryStringWithDefault("r", "users/updateBg", "type",
							type).body(data);

					s = hb.post();
				}catch(Exception e){
					// Failures are turned into JSON text, so the string handler receives the same
					// kind of payload as a server reply.
					s = ERROR_CODE.createErrorJsonObj(-10027, ""+e.getMessage(), "updateUserBg").toJSONString();
				}
				return s;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				if (handler != null) {
					handler.onFinish(result);
				}
			}
		}.execute();
	}

	public void getLikesList(int uid, int page, int count,
			final DigiJsonHttpResponseHandler handler) {

		new NetworkAsyncTask<Void, Void, FastJSONObject>() {
			@Override
			protected FastJSONObject doInBackground(Void... params) {
				FastJSONObject object = null;
				try{
					Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
					// uid, page and count are sent as decimal strings.
					hb.queryStringWithDefault("r", "statuses/like_timeline")
							.formBody("user_id", "" + uid, "page", "" + page,
									"count", "" + count);

					String ret = hb.post();
					object = FastJSONObject.parseObject(ret);
				}catch(Exception e){
					object = ERROR_CODE.createErrorJsonObj(-10027, ""+e.getMessage(), "GetHotTagList");
				}
				return object;
			}

			@Override
			protected void onPostExecute(FastJSONObject result) {
				super.onPostExecute(result);

				if (handler != null) {
					handler.onFinish(result);
				}
			}
		}.execute();
	}

	public void shareProfile(final String type, final byte[] data, String fb_token, String tw_token, String tw_secret,
		final DigiJsonHttpResponseHandler handler) {

	new NetworkAsyncTask<Void, Void, FastJSONObject>() {
		@Override
		protected FastJSONObject doInBackground(Void... params) {

			FastJSONObject object = null;
			try{
				Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
				hb.queryStringWithDefault("r", "users/shareProfileBin", "picture_type",
						type).body(data);
				// Tokens are appended only when non-null; a null token is left out rather than
				// sent empty.
				if(null != fb_token){
					hb.appendqueryString("fb_token", fb_token);
				}
				if(null != tw_token){
					hb.appendqueryString("tw_token", tw_token);
				}
				if(null != tw_secret){
					hb.appendqueryString("tw_secret", tw_secret);
				}

				String ret = hb.post();
				object = FastJSONObject.parseObject(ret);
			}catch(Exception e){
				object = ERROR_CODE.createErrorJsonObj(-10027, ""+e.getMessage(), "GetHotTagList");
			}
			return object;
		}

		@Override
		protected void onPostExecute(FastJSONObject result) {
			super.onPostExecute(result);

			if (handler != null) {
				handler.onFinish(result);
			}
		}
	}.execute();
	}

	public void updateShareStatus(String type, String status,
			final DigiJsonHttpResponseHandler handler) {

		new NetworkAsyncTask<Void, Void, FastJSONObject>() {
			@Override
			protected FastJSONObject doInBackground(Void... params) {
				FastJSONObject object = null;
				try{
					Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
					hb.queryStringWithDefault("r", "users/updateShareStatus").formBody("type", type, "status", status);

					String ret = hb.post();
					object = FastJSONObject.parseObject(ret);
				}catch(Exception e){
					object = ERROR_CODE.createErrorJsonObj(-10027, ""+e.getMessage(), "GetHotTagList");
				}
				return object;
			}

			@Override
			protected void onPostExecute(FastJSONObject result) {
				super.onPostExecute(result);

				if (handler != null) {
					handler.onFinish(result);
				}
			}
		}.execute();
	}

	public void shareFeedForFBTW(String id, String status, String share_digi,
			String fb_token, String tw_token, String tw_secret,
			String share_type, final DigiJsonHttpResponseHandler handler) {

		new NetworkAsyncTask<Void, Void, FastJSONObject>() {
			@Override
			protected FastJSONObject doInBackground(Void... params) {
				FastJSONObject object = null;
				try{
					Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
					// Every field goes into the query string rather than the form body, and null
					// fields are left out.
					hb.queryStringWithDefault("r", "statuses/repostBin");

					if(null != id){
						hb.appendqueryString("id", id);
					}
					if(null != status){
						hb.appendqueryString("status", status);
					}
					if(null != share_digi){
						hb.appendqueryString("share_digi", share_digi);
					}
					if(null != fb_token){
						hb.appendqueryString("fb_token", fb_token);
					}
					if(null != tw_token){
						hb.appendqueryString("tw_token", tw_token);
					}
					if(null != tw_secret){
						hb.appendqueryString("tw_secret", tw_secret);
					}
					if(null != share_type){
						hb.appendqueryString("share_type", share_type);
					}

					String ret = hb.post();
					object = FastJSONObject.parseObject(ret);
				}catch(Exception e){
					object = ERROR_CODE.createErrorJsonObj(-10027, ""+e.getMessage(), "GetHotTagList");
				}
				return object;
			}

			@Override
			protected void onPostExecute(FastJSONObject result) {
				super.onPostExecute(result);

				if (handler != null) {
					handler.onFinish(result);
				}
			}
		}.execute();
	}

	public void UpdateStateNum(String feed_id, String type,
			final DigiJsonHttpResponseHandler handler) {

		new NetworkAsyncTask<Void, Void, FastJSONObject>() {
			@Override
			protected FastJSONObject doInBackground(Void... params) {
				FastJSONObject object = null;
				try{
					Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
					hb.queryStringWithDefault("r", "UpdateStateNum").formBody("feed_id", feed_id, "type", type);

					String ret = hb.post();
					object = FastJSONObject.parseObject(ret);
				}catch(Exception e){
					object = ERROR_CODE.createErrorJsonObj(-10027, ""+e.getMessage(), "GetHotTagList");
				}
				return object;
			}

			@Override
			protected void onPostExecute(FastJSONObject result) {
				super.onPostExecute(result);

				if (handler != null) {
					handler.onFinish(result);
				}
			}
		}.execute();
	}


	// Loads the conversation list, stores each session's history locally and reports sessions as they arrive.
	public AsyncTask getConversationList(
			final GetConversationListListener listener,long statusLastUpdateTime) {

		// The task is returned so the caller can cancel it.
		return new NetworkAsyncTask<Void, Object[], ChatMsgInfoManager.ItemListType>() {
			@Override
			protected ChatMsgInfoManager.ItemListType doInBackground(Void... params) {
				try{
					// The highest locally stored chat message id is sent as next_session_id, with
					// prev_session_id fixed at 0 and count fixed at 500.
					int maxMsgId = DataHelper.getMaxChatMsgId();
					

					Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
					hb.queryStringWithDefault("r", "chat/conversationList")
					.formBody("prev_session_id", "0", "next_session_id",
							maxMsgId+"","statusLastUpdateTime",statusLastUpdateTime+"", "count",
							"500");

					String ret = hb.post();
					FastJSONObject obj = FastJSONObject.parseObject(ret);

					ChatMsgInfoManager.ItemListType netMsg = new ChatMsgInfoManager.ItemListType();
					ArrayList<FastJSONObject> netJsonMsg = new ArrayList<FastJSONObject>();

					FastJSONArray jsonMsgs = obj.getJSONArray("list");
					for (int i = 0; i < jsonMsgs.length(); i++) {
						FastJSONObject jsonMsg = (FastJSONObject) jsonMsgs.get(i);
						ChatMsgInfoManager.ItemType msgItem = new ChatMsgInfoManager.ItemType();
						// Only entries that pass fromJson go into netMsg and netJsonMsg. Both
						// lists are filled together, so they stay index-aligned for
						// saveLocalMessage. An entry that fails fromJson still has its history
						// stored and is still published below.
						if (msgItem.fromJson(jsonMsg)) {
							netMsg.add(msgItem);
							netJsonMsg.add(jsonMsg);
						}
						
						List<Integer> serverMsgIds = new LinkedList<Integer>();
						List<ChatItem> itemList = new ArrayList<ChatItem>();

						ChatSessionInfo.Type chatType = msgItem.getChatType();
						// iconUrl and name are declared outside the history loop and start empty
						// for each session. A message that sets neither keeps the values from the
						// previous message in the same session.
						String iconUrl = "";
						String name = "";
						int serverSessionId = msgItem.getSessionId();
						
						FastJSONArray historyJsonArray = jsonMsg.getJSONArray("history");
						for (int j = 0; j < historyJsonArray.length(); ++j) {
							FastJSONObject msgJson = historyJsonArray.getJSONObject(j);
							JChatMsg jmsg = new JChatMsg();
							jmsg.setJSONObject(msgJson);
							// For from == 1, the text is parsed as JSON and rewritten for display.
							// If parsing fails, the raw text is kept. Sender icon and name are not
							// changed in this branch.
							if(jmsg.from==1){
								try{
									FastJSONObject textObj = JSON.parseObject(jmsg.text);
									
									jmsg.text = ViewUtil.getTxtFromDiscussNoti(textObj,jmsg.text);
								} catch (Throwable e){
								}
							} else if (jmsg.from == LoginInfo.getSingleton().getId()) {
								iconUrl = MyUserInfo.getSingleton().getProfile_image_url();
								name = MyUserInfo.getSingleton().getName();
							} else if (chatType == ChatSessionInfo.Type.Group){
								iconUrl = jmsg.avatarForGroup;

								name = jmsg.nameForGroup;
							} else if (chatType ==  ChatSessionInfo.Type.Single) {
								iconUrl = msgItem.getIconUrl();
								name = msgItem.getName();
							} else if (chatType == ChatSessionInfo.Type.Discuss) {
								iconUrl = jmsg.avatarForGroup;
								if (jmsg.nameForGroup != null) {
									name = jmsg.nameForGroup;
								}
							}
							// A non-null group avatar or name on the message overrides whatever
							// the branch above chose, for every chat type.
							if (jmsg.avatarForGroup!=null) {
								iconUrl = jmsg.avatarForGroup;
							}
							if( jmsg.nameForGroup != null) {
								name = jmsg.nameForGroup;
							}
							ChatItem item = ChatItem.readFromJChatMsg(chatType, iconUrl, name, jmsg);
							item.setServerSessionId(serverSessionId);
							itemList.add(item);
							serverMsgIds.add(item.getServerMsgId());
						}
						// The delete for these server message ids must come before the insert of
						// the same items. With the two calls swapped, the delete would match the
						// items just written.
						DataHelper.delChatItems(serverSessionId, serverMsgIds);
						DataHelper.insertOrUpdateChatItems(itemList);
						// An empty history leaves the last chat item of msgItem untouched.
						if (!itemList.isEmpty()) {
                            msgItem.setLastChatItem(itemList.get(itemList.size() - 1));
                        }
						// Each session is published as soon as its history is stored, as a
						// one-element array holding {msgItem, itemList}. onProgressUpdate casts
						// itemList back to ArrayList, so it must stay one.
						publishProgress(new Object[][] { { msgItem, itemList } });
				
					}
					// The return value of saveLocalMessage replaces netMsg. The call is skipped
					// when nothing parsed, which leaves an empty but non-null list.
					if (!netMsg.isEmpty()) {
						netMsg = ChatMsgInfoManager
							.saveLocalMessage(netMsg, netJsonMsg);
					}
					return netMsg;
				}catch(Exception e){
					// Any failure ends the task with null, which onPostExecute reports as error
					// -10027. Sessions already published stay published and stored.
					Log.d("NetworkEngine", "", e);
				}
				
				return null;
			}

			// Left empty, so a cancelled load calls neither onLoadFinish nor onGetDataError.
			@Override
			protected void onCancelled(ChatMsgInfoManager.ItemListType result) {
				
			}

			// Runs on the main thread for each published batch. Every session is attached to its
			// ChatSessionInfo before listener.onGetData sees it.
			@Override
			protected void onProgressUpdate(Object[]... values) {
				if (listener != null) {
					ChatMsgInfoManager.ItemListType result = new ChatMsgInfoManager.ItemListType();
					for (Object[] datas : values) {
						ChatMsgInfoManager.ItemType chatmsg = (ChatMsgInfoManager.ItemType) datas[0];
						ArrayList<ChatItem> chatItems = (ArrayList<ChatItem>) datas[1];
						// Server type strings map as follows: "pvp_chat" to Single, "group_chat"
						// to Group, and "discuss" or "multi_chat" to Discuss. Any other value
						// falls back to Single.
						ChatSessionInfo.Type t = ChatSessionInfo.Type.Single;
						if(chatmsg.getType().equals("pvp_chat")){
							t=ChatSessionInfo.Type.Single;
						} else if("group_chat".equals(chatmsg.getType())){
							t=ChatSessionInfo.Type.Group;
						} else if("discuss".equals(chatmsg.getType()) || "multi_chat".equals(chatmsg.getType())){
							t=ChatSessionInfo.Type.Discuss;
						}
						ChatSessionInfo info = ChatSessionInfoManager.getSingleton().createOrGetSessionByServerId(chatmsg.getSessionId(), t);
						// When no session info comes back, its items are not added, but the
						// message is still reported to the listener.
						if(null != info){
							info.addDataList(chatItems, false);
						}
						result.add(chatmsg);
					}
					listener.onGetData(result);
				}
			}

			@Override
			protected void onPostExecute(ChatMsgInfoManager.ItemListType result) {
				if (listener != null) {
					// An empty result still counts as success; only a null from doInBackground
					// reports an error.
					if (result != null) {
						listener.onLoadFinish();
					} else {
						listener.onGetDataError(new ERROR_CODE.ErrorInfo(-10027, ""));
					}
				}
			}
		}.execute();
	}

	/**
	 * Adds onLoadFinish, which is called once after every session was published and saved without
	 * an exception.
	 */
	public interface GetConversationListListener extends
			GetDataListener<ChatMsgInfoManager.ItemListType> {
		public void onLoadFinish();
	}

}
