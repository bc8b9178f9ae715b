package com.fenlabex.service;
import android.util.Log;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.baseinfo.ContactFriendInfo;
import com.fenlabex.baseinfo.ContactFriendInfoManager;
import com.fenlabex.baseinfo.NewFriendInfoManager;
import com.fenlabex.data.db.DataHelper;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.utils.AVC;

/**
 * Each public method runs one POST to api_rootUrl on a NetworkAsyncTask. The result is delivered
 * in onPostExecute to a handler or listener, and a null handler is allowed.
 */
public class NetworkEngine {
    /**
     * This is built once when the instance is created. A later change to the API host is not seen
     * by an existing instance.
     */
    public String api_rootUrl = AVC.getApiHost() + "/api.php";

    /**
     * onGetDataCache delivers locally stored data, and onGetData delivers the result after network
     * work. A caller should expect the cache callback first and be ready for either final
     * callback.
     */
    public interface GetDataListener<T> {
        void onGetData(T data);

        void onGetDataError(ERROR_CODE.ErrorInfo errorInfo);

        void onGetDataCache(T cacheData);
    }

    /**
     * The listener may be null. Results then are computed but not delivered.
     */
    public void getContactFriendInfo(final boolean isBindMobile, final GetDataListener<ContactFriendInfoManager.ContactFriendInfoList> listener) {
        new NetworkAsyncTask<Void, ContactFriendInfoManager.ContactFriendInfoList, ContactFriendInfoManager.ContactFriendInfoList>() {
            @Override
            protected ContactFriendInfoManager.ContactFriendInfoList doInBackground(Void... params) {
                // The newer local store is tried first, then the older one, then an empty list.
                // The published cache is therefore never null.
                ContactFriendInfoManager.ContactFriendInfoList localList = ContactFriendInfoManager.loadLocalListNew();
                if (localList == null) {
                    localList = ContactFriendInfoManager.loadLocalList();
                }
                if (localList == null) {
                    localList = new ContactFriendInfoManager.ContactFriendInfoList();
                }
                // The local list is published before any network call, so onGetDataCache always
                // precedes onGetData or onGetDataError.
                publishProgress(localList);

				if (isBindMobile) {
					ContactFriendInfoManager.ContactFriendInfoList uploadedSuccessList = ContactFriendInfoManager.loadUploadedSuccessList();
					ContactFriendInfoManager.ContactFriendInfoList needUploadList = ContactFriendInfoManager.getNeedUploadList(localList, uploadedSuccessList);
					// The loop ends only when the recomputed pending list is empty or a request
					// fails. Any failure aborts the whole call with null, but batches accepted
					// earlier stay recorded in the database.
					while (!needUploadList.isEmpty()) {
						FastJSONArray array = new FastJSONArray();
						for (ContactFriendInfo info : needUploadList) {
							FastJSONObject obj = new FastJSONObject();
							obj.put("name", info.getName());
							obj.put("iphone", info.getPhone());
							array.add(obj);
						}

						FastJSONObject mobileContacts = new FastJSONObject();
						mobileContacts.put("contacts", array);

						// Every pending contact goes into one request body, e.g.
						// {"contacts":[{"name":"Ann","iphone":"555"}]}, sent as the form field
						// "contacts" with an empty "verifier".
						String str = mobileContacts.toString();

						try {
							Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
							hb
									.queryStringWithDefault("r", "uploadcontacts")
									.formBody("contacts", str, "verifier", "");

							String ret = hb.post();

							// strip the anti-JSON-hijacking prefix
							final String prefix = "for (;;);";
							// A response of "for (;;); {\"a\":1}" becomes "{\"a\":1}". The trim
							// drops whitespace left after the prefix. A response without the
							// prefix is parsed unchanged.
							if (ret.startsWith(prefix)) {
								ret = ret.substring(prefix.length()).trim();
							}

							FastJSONObject result = JSON.parseObject(ret);
							// A null parse result or a system error code counts as a failed
							// upload. Nothing is added to the uploaded list in that case.
							if (result != null && !ERROR_CODE.hasSystemErrorCode(result)) {
								// Accepted contacts are persisted before recomputing the pending
								// list. A later call then skips them, even if this call fails
								// afterwards.
								uploadedSuccessList.addAll(needUploadList);
								FastJSONArray uploadedSuccessCache = new FastJSONArray();
								uploadedSuccessList.toDbJson(uploadedSuccessCache);
								final String cacheStr = uploadedSuccessCache.toString();
								DataHelper.insertUploadedContactList(cacheStr);

								needUploadList.clear();

								needUploadList = ContactFriendInfoManager.getNeedUploadList(localList, uploadedSuccessList);
							} else {
								return null;
							}
						} catch (Exception e) {
							Log.e("NetworkEngine", "", e);
							return null;
						}
					}

					// This runs only after every pending contact has been accepted by the server,
					// and before the server contact list is fetched.
					NewFriendInfoManager.getSingleton().forceLoadNewest();

					try {
						ContactFriendInfoManager.ContactFriendInfoList netDataList = new ContactFriendInfoManager.ContactFriendInfoList();
						Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl)
								.queryStringWithDefault("r", "getcontactlist")
								.formBody("type", "mobile", "user_friend_type", "0");
						String ret = hb.post();

						FastJSONObject result = FastJSONObject.parseObject(ret);

						FastJSONArray netContactJsonArray = result.getJSONArray("contacts");

                        int len = netContactJsonArray.length();
                        for (int i = 0; i < len; i++) {
                            FastJSONObject obj = netContactJsonArray.getJSONObject(i);
                            ContactFriendInfo netContactInfo = ContactFriendInfoManager.parseNetContactInfo(obj);
                            netDataList.add(netContactInfo);
                        }

						// This is a copy, so the list already handed to onGetDataCache is never
						// modified by the merge.
						ContactFriendInfoManager.ContactFriendInfoList dataList = new ContactFriendInfoManager.ContactFriendInfoList();
						dataList.addAll(localList);

						// replace matching local entries with the server's version
						for (ContactFriendInfo netInfo : netDataList) {
							for (int i = 0; i < dataList.size(); i++) {
								ContactFriendInfo localInfo = dataList.get(i);
								if (localInfo.isEquals(netInfo)) {
									dataList.remove(i);
									dataList.add(i, netInfo);
									break;
								}
							}
						}
						return dataList;
					} catch (Exception e) {
						Log.e("NetworkEngine", "", e);
					}
					return null;
				}
				// When isBindMobile is false, nothing is uploaded or fetched. The listener gets
				// the local cache through onGetDataCache and then onGetDataError.
				return null;
            }

            @Override
            protected void onProgressUpdate(ContactFriendInfoManager.ContactFriendInfoList... values) {
                super.onProgressUpdate(values);
                // values[0] is the single list published from doInBackground.
                if (listener != null) {
                    listener.onGetDataCache(values[0]);
                }
            }

            @Override
            protected void onPostExecute(ContactFriendInfoManager.ContactFriendInfoList result) {
                super.onPostExecute(result);
                // A null result means one of the failure paths above, not an empty contact list.
                if (listener != null) {
                    if (result != null) {
                        listener.onGetData(result);
                    } else {
                        // The same code -10027 with an empty message covers the unbound case,
                        // failed uploads and a failed fetch, so callers cannot tell them apart.
                        listener.onGetDataError(new ERROR_CODE.ErrorInfo(-10027 , ""));
                    }
                }
            }

        }.execute();
    }
    public void getMactchContactsList(final String type, final String user_friend_type, final DigiJsonHttpResponseHandler handler){

        new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object = null;
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    // type and user_friend_type are passed through unchanged. getContactFriendInfo
                    // uses this route with "mobile" and "0".
                    hb.queryStringWithDefault("r", "getcontactlist").formBody("type", type, "user_friend_type", user_friend_type);
                    String ret = hb.post();

                    object = FastJSONObject.parseObject(ret);
                } catch (Exception e) {
                    // Any exception becomes a synthesized error object with code -10027 and the
                    // tag "register", whatever the endpoint. A null exception message is
                    // concatenated as the text "null".
                    object = ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "register");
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

    public void requestRegisterVerifyCode(final String mobile, final String countryCode,final  String resend, final boolean isCall, final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object = null;
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    // The route and the flag query values are fixed. The voice parameter is
                    // appended afterwards only for a call request.
                    hb.queryStringWithDefault("r", "getregisterverifier", "flag", "resend").formBody("mobile", mobile,"countryCode",countryCode);

                    if (isCall) {
                        // This goes into the query string, not the form body.
                        hb.appendqueryString("voice", "1");
                    }

                    String ret = hb.post();

                    // The parsed response is passed to the handler as is. Error codes inside it
                    // are not checked here.
                    object = FastJSONObject.parseObject(ret);
                } catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "register");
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

    public void getFeedComments(final String feedId, final String count, final String prev_cursor, final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object = null;
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    // The feed id goes in the "id" field. prev_cursor pages backwards from an
                    // earlier result.
                    hb.queryStringWithDefault("r", "statuses/comments").formBody("id", feedId, "count", count, "prev_cursor", prev_cursor);
                    String ret = hb.post();
                    object = FastJSONObject.parseObject(ret);
                } catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "register");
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

    public void getFeedListById(final String uid, final String prev_cursor, final String next_cursor, final int count, final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object = null;
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    // count is sent as a decimal string, e.g. 20 becomes "20". Both cursors are
                    // passed through unchanged.
                    hb.queryStringWithDefault("r", "statuses/new_user_timeline").formBody("user_id", uid, "prev_cursor", prev_cursor, "next_cursor", next_cursor, "count", "" + count);
                    String ret = hb.post();

                    object = FastJSONObject.parseObject(ret);
                } catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "register");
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

    public void sayHi(final int target, final String msg, final String type, final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object = null;
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    // target is sent as a decimal string in the form body.
                    hb.queryStringWithDefault("r", "friends/sayhi").formBody("target", "" + target, "msg", msg, "type", type);
                    String ret = hb.post();

                    object = FastJSONObject.parseObject(ret);
                } catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "register");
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

    /**
     * 关注用户
     *
     * @param target
     * @param handler
     */
    public void followUser(final String target, final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object = null;
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    // The target id is sent as the "uid" form field.
                    hb.queryStringWithDefault("r", "follow/add").formBody("uid", target);
                    String ret = hb.post();
                    object = FastJSONObject.parseObject(ret);
                } catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "register");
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

    /**
     * 取消关注用户
     * @param target
     * @param handler
     */
    public void unFollowUser(final String target, final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object = null;
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    // The target id is sent as the "uid" form field on the follow/delete route.
                    hb.queryStringWithDefault("r", "follow/delete").formBody("uid", target);
                    String ret = hb.post();
                    object = FastJSONObject.parseObject(ret);
                } catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "register");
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

    /**
     * 删除好友
     * @param target
     * @param handler
     */
    public void deleteFriend(final String target, final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object = null;
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    // The target id is sent as the "uid" form field on the friends/delete route.
                    hb.queryStringWithDefault("r", "friends/delete").formBody("uid", target);
                    String ret = hb.post();
                    object = FastJSONObject.parseObject(ret);
                } catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "register");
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

    /**
     * 拉黑或取消拉黑 用户
     * @param target
     * @param blocked             要设为的拉黑状态0：取消拉黑状态，1:已拉黑状态
     * @param handler
     */
    public void setBlackListUser(final String target, final String blocked, final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object = null;
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    // The uid form field is set before the route for both blocking directions.
                    hb.formBody("uid", target);
                    // A value of "1" selects blocks/userObj and "0" selects blocks/user_delete. A
                    // null blocked throws inside the try and ends as the error object.
                    if (blocked.equals("1")) {
                        hb.queryStringWithDefault("r", "blocks/userObj");
                    } else if (blocked.equals("0")) {
                        hb.queryStringWithDefault("r", "blocks/user_delete");
                    }
                    String ret = hb.post();
                    object = FastJSONObject.parseObject(ret);
                } catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "register");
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



    /**
     * 备注好友名称
     *
     * @param target
     * @param comment
     * @param handler
     */
    public void commentUser(final int target, final String comment, final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object = null;
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    // The comment text is sent as the "name" field for the user id given as
                    // target.
                    hb.queryStringWithDefault("r", "users/rename").formBody("uid", "" + target, "name", comment);
                    String ret = hb.post();
                    object = FastJSONObject.parseObject(ret);
                } catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "register");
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

    public void uploadFacebookFriendList(final String access_token, final String expires_in, final String code, final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object = null;
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    // The three values are forwarded unchanged as form fields.
                    hb.queryStringWithDefault("r", "uploadfbcontacts").formBody("access_token", access_token, "expires_in", expires_in, "code", code);
                    String ret = hb.post();

                    object = FastJSONObject.parseObject(ret);
                } catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "register");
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

    public void sendFeedback(final String msg, final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object = null;
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    // The feedback text is sent unchanged in the "msg" field.
                    hb.queryStringWithDefault("r", "oauth/feedback").formBody("msg", msg);
                    String ret = hb.post();
                    object = FastJSONObject.parseObject(ret);
                } catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "register");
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

    public void delChatMsg(final int receiver, final String clientMsgIdAndTime,final int serverMsgId,final String chatType,final long serverTime,final int senderId, final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object = null;
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    // The parameters map to server fields as follows: clientMsgIdAndTime to
                    // message_id, serverMsgId to msg_id, chatType to msg_type, serverTime to
                    // publish_date and senderId to sender. Numbers are sent as decimal strings,
                    // e.g. 42 becomes "42".
                    hb.queryStringWithDefault("r", "chat/delmsg")
							.formBody("receiver", "" + receiver, "message_id", clientMsgIdAndTime, "msg_id", "" + serverMsgId
							, "msg_type", chatType, "publish_date", "" + serverTime, "sender", ""+senderId);
                    String ret = hb.post();
                    object = FastJSONObject.parseObject(ret);
                } catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "register");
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


    public void updateMyNickName(final String newNickName, final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object = null;
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    // The new nickname is sent unchanged in the "newNickName" field.
                    hb.queryStringWithDefault("r", "users/updateNickName").formBody("newNickName", newNickName);
                    String ret = hb.post();
                    object = FastJSONObject.parseObject(ret);
                } catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "register");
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

    public void updateMyLocation(final String locationInfoJson, final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object = null;
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    // The location JSON is sent verbatim as one form field and is not parsed here.
                    hb.queryStringWithDefault("r", "users/updateLocation").formBody("locationInfoJson", locationInfoJson);
                    String ret = hb.post();

                    object = FastJSONObject.parseObject(ret);
                } catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "register");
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

    public void replySayHi(final String uid, final String accepted, final String fromType, final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object = null;
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    // The "send" field is always "1". Only uid, accepted and from_type vary with
                    // the caller.
                    hb.queryStringWithDefault("r", "friends/replySayHi").formBody("uid", uid, "accepted", accepted, "send", "1", "from_type", fromType);
                    String ret = hb.post();

                    object = FastJSONObject.parseObject(ret);
                } catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "register");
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

    public void getBlackList(final String uid, final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object = null;
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    // The uid whose block list is requested goes in the form body.
                    hb.queryStringWithDefault("r", "blocks/blocking").formBody("uid", uid);

                    String ret = hb.post();

                    object = FastJSONObject.parseObject(ret);
                } catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "register");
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


}
