package com.fenlabex.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.baseinfo.FriendInfoManager;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.baseinfo.NewFriendInfoManager;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.constant.JsonKey;
import com.fenlabex.data.db.DataHelper;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.task.DigiStringHttpResponseHandler;
import com.fenlabex.utils.AVC;
import com.fenlabex.utils.MD5;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Sends requests to the API server on background tasks and reports the
 * results on the main thread.
 */
public class NetworkEngine {
    private static final String LOGTAG = "NetworkEngine";
    /**
     * Created eagerly when the class loads. api_rootUrl is therefore read from AVC.getApiHost()
     * once, while webrtcApiRoolUrl() asks AVC again on each call.
     */
    private static final NetworkEngine sSingleton = new NetworkEngine();

    public final String consumerKey = "YOUR_CONSUMER_KEY";
    public final String consumerSecret = "YOUR_CONSUMER_SECRET";
    public String api_rootUrl = AVC.getApiHost() + "/api.php";
    private String webrtcApiRoolUrl() {
        return AVC.getApiHost() + "/api.php";
    }

    public static NetworkEngine getSingleton() {
        return sSingleton;
    }

    private NetworkEngine() {
    }

    /**
     * Query key passed with the action path, such as "register" or "friends/list", to
     * queryStringWithDefault.
     */
    public static final String R_KEY = "r";
    public static final int FILE_OPEN_ERROR = -1;
    public static final int FILE_READ_ERROR = -2;

    /**
     * Result code 0 means success and 1 means failure. The password is sent as its MD5 digest,
     * while the plain value is handed back to onLoginSuccess.
     */
    public AsyncTask register(final Context context, final String account, final String pass, final LoginInfo.AccountType type, final String verifier,
                              final String nick, final String countryCode, final LoginListener listener) {
        return new NetworkAsyncTask<Void, Void, TaskResult<Object[]>>() {

            @Override
            protected TaskResult<Object[]> doInBackground(Void... params) {
                TaskResult result;

                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    hb.queryStringWithDefault(R_KEY, "register")
                            .formBody("account", account,
                                    "mpass", MD5.compute(pass),
                                    "type", "" + type.ordinal(),
                                    "nick", nick,
                                    "verifier", verifier,
                                    "countryCode", countryCode
                            );
                    String ret = hb.post();
                    final FastJSONObject obj = FastJSONObject.parseObject(ret);
                    // The presence of error_code alone marks a failure. The message text comes
                    // from ERROR_CODE.getSystemErrorMsg.
                    if (obj.has("error_code")) {
                        int errorCoed = obj.getIntValue("error_code");
                        String errorMessage = ERROR_CODE.getSystemErrorMsg(context, obj);
                        result = new TaskResult(1, new ERROR_CODE.ErrorInfo(errorCoed, errorMessage));

                    } else {
                        final int userId = obj.optInt("user_id");
                        // A missing token becomes an empty string rather than null.
                        final String token = obj.optString("oauth_token", "");
                        final String secret = obj.optString("oauth_token_secret");
                        result = new TaskResult(0, new Object[]{userId, token, secret});
                    }
                } catch (Exception e) {
                    Log.e(LOGTAG, "", e);
                    // -10027 is the code this class uses for every local failure, such as network
                    // or parse errors. A null exception message becomes the text "null".
                    result = new TaskResult(1, new ERROR_CODE.ErrorInfo(-10027,
                            "" + e.getMessage()));
                }
                return result;
            }

            @Override
            protected void onPostExecute(TaskResult<Object[]> result) {
                super.onPostExecute(result);
                if (listener != null) {
                    if (result.code == 0) {
                        final Object[] data = result.obj;
                        listener.onLoginSuccess(account, pass, LoginInfo.AccountType.PhoneNumber,
                                (Integer) data[0], (String) data[1], (String) data[2], false);
                    } else if (result.code == 1) {
                        listener.onLoginFailed(result.errorInfo);
                    }
                }
            }

        }.execute();
    }


    /**
     * The handler always receives a JSON object. It is either the parsed server reply or an error
     * object built by ERROR_CODE, so the handler has to tell the two apart itself.
     */
    public void bind(final String toAccount, final int toType, final String authString, final String countryCode, final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                return doInBackgroundbind(params);

            }

            protected FastJSONObject doInBackgroundbind(Void... params) {
                FastJSONObject object;

                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    hb.queryStringWithDefault(R_KEY, "bind")
                            .formBody("toaccount", toAccount,
                                    "totype", "" + toType,
                                    "authstring", authString,
                                    "countryCode", countryCode
                            );
                    String ret = hb.post();
                    object = FastJSONObject.parseObject(ret);


                } catch (Exception e) {
                    Log.e(LOGTAG, "", e);
                    object = ERROR_CODE.createErrorJsonObj(-10027,
                            "" + e.getMessage(), "bind");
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
     * Holds either obj or errorInfo, depending on the constructor used; the other field stays
     * null. The meaning of code is set by each caller. Most methods here use 0 for success and 1
     * for failure, but getUserInfoBatch uses 1 for success and 0 for failure.
     */
    private static class TaskResult<T> {
        TaskResult(int code, ERROR_CODE.ErrorInfo errorInfo) {
            this.code = code;
            this.errorInfo = errorInfo;
        }

        TaskResult(int code, T obj) {
            this.code = code;
            this.obj = obj;
        }

        TaskResult(int code) {
            this.code = code;

        }

        public int code;
        public T obj;
        public ERROR_CODE.ErrorInfo errorInfo;
    }

    public  interface UserInfoBatchListener {

        /**
         * Called with the users that were fetched.
         */
        void onGetUserInfoSuccess(ArrayList<UserBean> userlist);
    }

    public  interface LoginListener {
        void onLoginSuccess(String account, String password, LoginInfo.AccountType accountType,
                            int userId, String oauthToken, String oauthTokenSecret, boolean isNewCreate);

        void onLoginFailed(ERROR_CODE.ErrorInfo errorInfo);

    }

    public interface GetDataListener<T> {
        void onGetData(T dataList);

        void onGetDataCache(T dataCache);

        void onGetDataError(ERROR_CODE.ErrorInfo errorInfo);
    }

    /**
     * userIdList is sent as a single form value. Only a successful result reaches the listener. On
     * any failure no callback is made, so callers must not wait for one.
     */
    public void getUserInfoBatch(final String userIdList, final UserInfoBatchListener handler) {
        new NetworkAsyncTask<Void, Void, TaskResult<ArrayList<UserBean>>>() {

            @Override
            protected TaskResult<ArrayList<UserBean>> doInBackground(Void... params) {
                TaskResult result;
                FastJSONArray uidsJson;

                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    hb.queryStringWithDefault(R_KEY, "users/show")
                            .formBody("user_id", userIdList);
                    String ret = hb.post();
                    // The server may answer with a single object instead of an array. That object
                    // is wrapped, so a request for one user id still yields a list of one. If the
                    // reply is neither an array nor an object, the second parse throws and the
                    // outer catch takes over.
                    try {
                        uidsJson = FastJSONObject.parseArray(ret);
                    } catch (Exception e) {
                        uidsJson = new FastJSONArray();
                        final FastJSONObject temp = FastJSONObject.parseObject(ret);
                        uidsJson.add(temp);
                    }

                    int count = uidsJson.length();
                    final ArrayList<UserBean> tempUserList = new ArrayList<>(count);
                    if (count > 0) {
                        for (int i = 0; i < count; i++) {
                            final FastJSONObject userObj = uidsJson.getJSONObject(i);
                            final UserBean bean = new UserBean();
                            bean.parseJson(userObj, false);
                            tempUserList.add(bean);
                        }
                    }
                    // In this method only, 1 means success.
                    result = new TaskResult(1, tempUserList);
                } catch (Exception e) {
                    Log.e(LOGTAG, "", e);
                    result = new TaskResult(0, new ERROR_CODE.ErrorInfo(-10027, e.getMessage()));
                }


                return result;
            }

            @Override
            protected void onPostExecute(TaskResult<ArrayList<UserBean>> result) {
                super.onPostExecute(result);
                if (handler != null) {
                    if (result.code == 1) {
                        handler.onGetUserInfoSuccess(result.obj);
                    }
                }
            }

        }.execute();
    }





    /**
     * 更新用户数据
     */
    public void getMyUserInfo(final UserBean userBean, final String appSource) {
        // The reply is parsed into a clone so the caller's bean is not touched on the background
        // thread. copyData applies the result later, on the main thread.
        final String userId = "" + userBean.getId();
        final UserBean temp = (UserBean) userBean.clone();

        new NetworkAsyncTask<Void, Void, TaskResult<UserBean>>() {
            protected TaskResult<UserBean> doInBackground(Void... params) {
                TaskResult result;
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    // A null or empty appSource leaves app_source out. Otherwise it is sent in
                    // both the query string and the form body.
                    if (appSource == null || appSource.equals("")) {
                        hb.queryStringWithDefault(R_KEY, "users/show").formBody("user_id", userId);
                    } else {
                        hb.queryStringWithDefault(R_KEY, "users/show", "app_source", appSource)
                                .formBody("user_id", userId, "app_source", appSource);
                    }
                    String ret = hb.post();
                    final FastJSONObject obj = FastJSONObject.parseObject(ret);
                    if (ERROR_CODE.hasSystemErrorCode(obj)) {
                        int errorCoed = obj.getIntValue("error_code");
                        // Server errors carry an empty message here, unlike in register.
                        String errorMessage = "";
                        result = new TaskResult(1, new ERROR_CODE.ErrorInfo(errorCoed, errorMessage));

                    } else {
                        temp.parseJson(obj, false);
                        // The raw reply is cached. For a MyUserInfo it goes to the own-user slot;
                        // for any other bean it is keyed by the parsed id.
                        if (userBean instanceof MyUserInfo) {
                            DataHelper.insertMyUserCache(ret);
                        } else {
                            DataHelper.insertUserCache(temp.getId(), ret);
                        }
                        result = new TaskResult(0, temp);
                    }
                } catch (Exception e) {
                    Log.e(LOGTAG, "", e);
                    result = new TaskResult(1, new ERROR_CODE.ErrorInfo(-10027, e.getMessage()));
                }
                return result;
            }

            @Override
            protected void onPostExecute(TaskResult<UserBean> result) {
                super.onPostExecute(result);
                // Success is copied into the caller's bean. Every failure, including a thrown
                // exception, goes to notifyDataLoadError.
                if (result.code == 0) {
                    userBean.copyData(result.obj);
                } else {
                    userBean.notifyDataLoadError(result.errorInfo);
                }
            }

        }.execute();

    }


    /**
     * With isReadCache, cached friends are delivered through onGetDataCache before the network
     * reply arrives. After that, onGetData or onGetDataError follows. A null or empty cache
     * produces no cache callback.
     */
    public void getFriendList(final boolean isReadCache, final GetDataListener<ArrayList<FriendInfoManager.ItemType>> handler) {
        new NetworkAsyncTask<Void, ArrayList<FriendInfoManager.ItemType>, TaskResult<ArrayList<FriendInfoManager.ItemType>>>() {

            @Override
            protected TaskResult<ArrayList<FriendInfoManager.ItemType>> doInBackground(Void... params) {
                TaskResult result;
                try {
                    if (isReadCache) {
                        try {
                            String str = DataHelper.GetFriendCache();
                            if (str != null && str.length() > 0) {
                                ArrayList<FriendInfoManager.ItemType> tempList = FriendInfoManager.parseJson2Array(JSON.parseObject(str), true);
                                publishProgress(tempList);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    hb.queryStringWithDefault(R_KEY, "friends/list");
                    String ret = hb.post();
                    FastJSONObject jso = FastJSONObject.parseObject(ret);
                    if (ERROR_CODE.hasSystemErrorCode(jso)) {
                        int errorCoed = jso.getIntValue("error_code");
                        String errorMessage = "";
                        result = new TaskResult(1, new ERROR_CODE.ErrorInfo(errorCoed, errorMessage));
                    } else {
                        ArrayList<FriendInfoManager.ItemType> tempList = FriendInfoManager.parseJson2Array(jso, false);
                        // The cache is replaced only after the reply has parsed without a server
                        // error code.
                        DataHelper.InsertFriendCache(ret);
                        result = new TaskResult(0, tempList);
                    }
                } catch (Exception e) {
                    Log.e(LOGTAG, "", e);
                    result = new TaskResult(1, new ERROR_CODE.ErrorInfo(-10027, e.getMessage()));
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(ArrayList<FriendInfoManager.ItemType>[] values) {
                if (handler != null) {
                    handler.onGetDataCache(values[0]);
                }
            }

            @Override
            protected void onPostExecute(TaskResult<ArrayList<FriendInfoManager.ItemType>> result) {
                super.onPostExecute(result);
                if (handler != null) {
                    if (result.code == 0) {
                        handler.onGetData(result.obj);
                    } else if (result.code == 1) {
                        handler.onGetDataError(result.errorInfo);
                    }
                }
            }

        }.execute();
    }


    public void getNewFriends(final GetDataListener<NewFriendInfoManager.NewFriendsNetData> handler) {
        new NetworkAsyncTask<Void, NewFriendInfoManager.NewFriendsNetData, TaskResult<NewFriendInfoManager.NewFriendsNetData>>() {

            @Override
            protected TaskResult<NewFriendInfoManager.NewFriendsNetData> doInBackground(Void... params) {
                TaskResult result;
                NewFriendInfoManager.NewFriendsNetData data;
                try {
                    // Stays 0 when there is no cache or the cache fails to parse. Otherwise the
                    // cached lastUpdateTime is sent.
                    long lastUpdateTime = 0;
                    String cacheStr = DataHelper.getNewFriendsCache();
                    if (cacheStr != null && cacheStr.length() > 0) {
                        try {
                            NewFriendInfoManager.NewFriendsNetData cache = NewFriendInfoManager.parseJson2Data(JSON.parseObject(cacheStr), true);
                            lastUpdateTime = cache.lastUpdateTime;
                            publishProgress(cache);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    hb.queryStringWithDefault(R_KEY, "friends/new").formBody("last_update_time", "" + lastUpdateTime);
                    String ret = hb.post();
                    FastJSONObject obj = FastJSONObject.parseObject(ret);
                    // A reply is accepted only when it carries both list and last_update_time.
                    // Anything else, including a server error object, becomes -10027 with an empty
                    // message.
                    if (obj.has(JsonKey.NewFriendKey.list.name()) && obj.has(JsonKey.NewFriendKey.last_update_time.name())) {
                        data = NewFriendInfoManager.parseJson2Data(obj, false);
                        result = new TaskResult(0, data);
                    } else {
                        result = new TaskResult(1, new ERROR_CODE.ErrorInfo(-10027, ""));
                    }

                } catch (Exception e) {
                    Log.e(LOGTAG, "", e);
                    result = new TaskResult(1, new ERROR_CODE.ErrorInfo(-10027, ""));
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(NewFriendInfoManager.NewFriendsNetData[] values) {
                if (handler != null) {
                    handler.onGetDataCache(values[0]);
                }
            }

            @Override
            protected void onPostExecute(TaskResult<NewFriendInfoManager.NewFriendsNetData> result) {
                super.onPostExecute(result);
                if (handler != null) {
                    if (result.code == 0) {
                        handler.onGetData(result.obj);
                    } else if (result.code == 1) {
                        handler.onGetDataError(result.errorInfo);
                    }
                }
            }
        }.execute();
    }

    public void getChatHistory(final String sessionId, final String type, final String mylastMessageId, final String num,
                               final DigiJsonHttpResponseHandler handler) {
        // Like bind, the handler always gets an object: the server reply or an error object from
        // ERROR_CODE.
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                return this.doInBackgroundgetChatHistory(params);

            }

            protected FastJSONObject doInBackgroundgetChatHistory(Void... params) {
                FastJSONObject object;

                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    // for_cache is always sent as "1".
                    hb.queryStringWithDefault(R_KEY, "chat/history")
                            .formBody("id", sessionId,
                                    "type", type,
                                    "prev_id", mylastMessageId,
                                    "count", num,
                                    "for_cache", "1"
                            );
                    String ret = hb.post();
                    object = FastJSONObject.parseObject(ret);


                } catch (Exception e) {
                    Log.e(LOGTAG, "", e);
                    object = ERROR_CODE.createErrorJsonObj(-10027,
                            "" + e.getMessage(), "getNewFriends");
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

    public void checkChatMsg(final String clientTimeAndId, final DigiJsonHttpResponseHandler handler) {
        // The handler always gets an object: the server reply or an error object from ERROR_CODE.
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                return this.doInBackgroundcheckChatMsg(params);

            }

            protected FastJSONObject doInBackgroundcheckChatMsg(Void... params) {
                FastJSONObject object;

                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    hb.queryStringWithDefault(R_KEY, "chat/checkMessage")
                            .formBody("msg_id", clientTimeAndId);
                    String ret = hb.post();
                    object = FastJSONObject.parseObject(ret);


                } catch (Exception e) {
                    Log.e(LOGTAG, "", e);
                    object = ERROR_CODE.createErrorJsonObj(-10027,
                            "" + e.getMessage(), "getNewFriends");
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
     * hb arrives already holding the caller's parameters. This method adds the URL and the fixed
     * chat/sendBin query on top of them. The reply string goes to handler.onFinish; after any
     * exception that string is null.
     */
    private void sendChatMsg(final Http.HttpBuilder hb, final String receiver, final String chatType,
                             final long clientTime, final String clientTimeAndId,
                             final String discussUids, final String discussGId, final String app_source, final String bubbleName, final DigiStringHttpResponseHandler handler,
                             final String msg, final byte[] data) {
        new NetworkAsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String s = null;
                try {
                    // Lets the discuss check below skip equals when chatType is null.
                    boolean ret = chatType == null ? false : true;
                    hb.url(api_rootUrl)
                            .appendqueryString("r", "chat/sendBin",
                                    "app_source", app_source,
                                    "msg_id", clientTimeAndId,
                                    "client_time", "" + clientTime,
                                    "to", receiver,
                                    "num_tabs", "1",
                                    "pvs_time", "0",
                                    "to_offline", "true",
                                    "to_idle", "false",
                                    "popped_out", "false",
                                    "type", chatType,
                                    "presenceTime", "" + clientTime
                            );
                    if (bubbleName != null) {
                        hb.appendqueryString("bubbleName", bubbleName);
                    }
                    // Discussion ids are appended only for discuss chats with a non-empty
                    // discussUids.
                    if (ret && chatType.equals("discuss") && discussUids != null && !discussUids.equals("")) {
                        hb.appendqueryString("discussUids", discussUids, "discussGId", discussGId);
                    }

                    s = hb.post();
                } catch (Exception e) {
                    Log.e(LOGTAG, "", e);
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

    /**
     * Forwards the message with the given relay id. msg_text is empty and the picture and voice
     * flags are 0.
     */
    public void sendForwardChatMsg(final  String receiver, final String chatType,
                                   final long clientTime, final String clientTimeAndId,
                                   final String discussUids, final String discussGId, final String app_source, final String bubbleName, final DigiStringHttpResponseHandler handler,
                                   int relay_message_id){
        Http.HttpBuilder hb = new Http.HttpBuilder();
        try {
            hb.queryStringWithDefault("relay_message_id", "" +relay_message_id, "has_picture", "0", "has_voice", "0")
                    .formBody( "msg_text", "");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        sendChatMsg(hb, receiver, chatType, clientTime, clientTimeAndId, discussUids, discussGId, app_source, bubbleName, handler, "", null);
    }

    /**
     * Sends plain text: msg goes in msg_text, and the picture and voice flags are 0.
     */
    public void sendTextChatMsg(final  String receiver, final String chatType,
                                   final long clientTime, final String clientTimeAndId,
                                   final String discussUids, final String discussGId, final String app_source, final String bubbleName, final DigiStringHttpResponseHandler handler,
                                final String msg){
        Http.HttpBuilder hb = new Http.HttpBuilder();
        try {
            hb.queryStringWithDefault("has_picture", "0", "has_voice", "0")
                    .formBody( "msg_text", msg);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        sendChatMsg(hb, receiver, chatType, clientTime, clientTimeAndId, discussUids, discussGId, app_source, bubbleName, handler, msg, null);
    }


}
