/*
 * Client for the app's HTTP API. Each public method starts one background task that builds a
 * request with Http.HttpBuilder, usually a POST to api_rootUrl whose r parameter names the server
 * action. The task parses the reply with fastjson and hands the result to a handler, listener or
 * callback in onPostExecute on the main thread. Almost every task extends NetworkAsyncTask, whose
 * execute() runs it on one shared thread pool; FetchFeedTask uses the platform default instead.
 * Failures inside a task mostly become an error object or ErrorInfo with code -10027 rather than
 * being thrown, so callers must look for error_code in what they receive. Some tasks first publish
 * locally stored data through onProgressUpdate, and some write fresh replies through DataHelper or
 * a FeedDatabaseHelper.
 */
package com.fenlabex.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.baseinfo.CallLogData;
import com.fenlabex.baseinfo.CallLogManager;
import com.fenlabex.callout.AdvertisementData;
import com.fenlabex.callout.CallOutCredit;
import com.fenlabex.baseinfo.NotiFeedBean;
import com.fenlabex.baseinfo.UserInfoManager;
import com.fenlabex.baseinfo.ChatImageItem;
import com.fenlabex.baseinfo.ChatItem;
import com.fenlabex.baseinfo.ChatMsgInfoManager;
import com.fenlabex.baseinfo.ChatSessionInfo;
import com.fenlabex.baseinfo.ChatSessionInfoManager;
import com.fenlabex.baseinfo.ContactFriendInfo;
import com.fenlabex.baseinfo.ContactFriendInfoManager;
import com.fenlabex.baseinfo.FriendInfoManager;
import com.fenlabex.baseinfo.JChatMsg;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.baseinfo.NewFriendInfoManager;
import com.fenlabex.baseinfo.SysConfigManager;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.baseinfo.UserInfoManager;
import com.fenlabex.baseinfo.WebRTCManager;
import com.fenlabex.constant.JsonKey;
import com.fenlabex.data.db.DataHelper;
import com.fenlabex.feed.CommentBean;
import com.fenlabex.feed.FeedBean;
import com.fenlabex.feed.FeedDatabaseHelper;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.task.DigiStringHttpResponseHandler;
import com.fenlabex.utils.AVC;
import com.fenlabex.utils.MD5;
import com.fenlabex.view.R;
import com.fenlabex.videoalbum.service.VideoAlbumMetaData;
import com.fenlabex.videoalbum.service.VideoAlbumUploadInfo;
import com.fenlabex.view.message.ViewUtil;
import com.global.context.helper.GlobalContextHelper;
import com.ralrelix.didi.dao.DbNewVersion;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Sends requests to the API server on background tasks and reports the
 * results on the main thread.
 */
public class NetworkEngine {
    /**
     * Tag for the Log calls that use it; several tasks pass the literal "NetworkEngine" instead,
     * which logs under the same tag.
     */
    private static final String LOGTAG = "NetworkEngine";
    /**
     * Built during class initialisation, so every getSingleton call returns this same instance
     * without locking. The private constructor keeps it the only one.
     */
    private static final NetworkEngine sSingleton = new NetworkEngine();

    public final String consumerKey = "YOUR_CONSUMER_KEY";
    public final String consumerSecret = "YOUR_CONSUMER_SECRET";
    /**
     * Read once, when the singleton is built, so most requests keep the API host that
     * AVC.getApiHost() returned at that moment. The field is public and not final, so anything
     * that reassigns it redirects every later request that reads it.
     */
    public String api_rootUrl = AVC.getApiHost() + "/api.php";
    /**
     * Unlike api_rootUrl, this rebuilds the URL on each call. The call-signalling requests, the
     * missed-call fetch and the statistics upload therefore follow whatever host AVC.getApiHost()
     * returns at the time of the request.
     */
    private String webrtcApiRoolUrl() {
        return AVC.getApiHost() + "/api.php";
    }

    /**
     * Returns the same instance on every call.
     */
    public static NetworkEngine getSingleton() {
        return sSingleton;
    }

    private NetworkEngine() {
    }

    /**
     * Query key that names the server action. Some methods pass R_KEY and others the literal "r";
     * both produce the same parameter, so changing one spelling without the other splits the
     * requests across two keys.
     */
    public static final String R_KEY = "r";
    public static final int FILE_OPEN_ERROR = -1;
    public static final int FILE_READ_ERROR = -2;

    /**
     * Registers an account and reports through LoginListener on the main thread. The password is
     * sent only as its MD5 digest (mpass), and the account type as its enum ordinal, so reordering
     * LoginInfo.AccountType changes what the server receives. The started task is returned so the
     * caller can hold or cancel it.
     */
    public AsyncTask register(final Context context, final String account, final String pass, final LoginInfo.AccountType type, final String verifier,
                              final String nick, final String countryCode, final LoginListener listener) {
        // Code 0 carries {userId, token, secret} as an Object array and code 1 carries an
        // ErrorInfo; onPostExecute relies on that order when it casts the array back.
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
                    // Any reply holding error_code is a failure, whatever else it contains. The
                    // message text comes from ERROR_CODE.getSystemErrorMsg, which is why this
                    // overload takes a Context.
                    if (obj.has("error_code")) {
                        int errorCode = obj.getIntValue("error_code");
                        String errorMessage = ERROR_CODE.getSystemErrorMsg(context, obj);
                        result = new TaskResult(1, new ERROR_CODE.ErrorInfo(errorCode, errorMessage));

                    } else {
                        // Missing fields don't fail the request: an absent oauth_token becomes the
                        // empty string, and the listener still hears success.
                        final int userId = obj.optInt("user_id");
                        final String token = obj.optString("oauth_token", "");
                        final String secret = obj.optString("oauth_token_secret");
                        result = new TaskResult(0, new Object[]{userId, token, secret});
                    }
                } catch (Exception e) {
                    // A network failure, an unparseable reply or a null type all end here as
                    // -10027, because type.ordinal() is inside the try. The "" + prefix turns a
                    // null exception message into the text "null".
                    Log.e(LOGTAG, "", e);
                    result = new TaskResult(1, new ERROR_CODE.ErrorInfo(-10027,
                            "" + e.getMessage()));
                }
                return result;
            }

            @Override
            protected void onPostExecute(TaskResult<Object[]> result) {
                super.onPostExecute(result);
                if (listener != null) {
                    // Only codes 0 and 1 are built above, so a listener that is present hears
                    // exactly one of its two callbacks.
                    if (result.code == 0) {
                        final Object[] data = result.obj;
                        // The listener gets the plain password as it was passed in, not the
                        // digest, and isNewCreate is false on this path.
                        listener.onLoginSuccess(account, pass, type,
                                (Integer) data[0], (String) data[1], (String) data[2], false);
                    } else if (result.code == 1) {
                        listener.onLoginFailed(result.errorInfo);
                    }
                }
            }

        }.execute();
    }


    /**
     * The handler receives the parsed bind reply, which may itself carry an error_code, or on any
     * exception an error object tagged "bind". toType is sent as its decimal text, and the other
     * values as given.
     */
    public void bind(final String toAccount, final int toType, final String authString, final String countryCode, final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                // Only forwards to doInBackgroundbind; both run on the pool thread, so the request
                // never runs on the main thread.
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
                    // onFinish runs on the main thread. The exception path gives it an error
                    // object rather than null, and a completed HTTP exchange can still deliver a
                    // server error object.
                    handler.onFinish(result);
                }
            }

        }.execute();
    }


    /**
     * Holds a status code with either a payload (obj) or an ErrorInfo, depending on which
     * constructor the task used; the other field stays null. Which code means success is each
     * task's choice: 0 in most tasks, 1 in getUserInfoBatch.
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

        /**
         * Code-only form, used by sendImageChatMessage for a failure. obj and errorInfo both stay
         * null, so readers must not rely on errorInfo for this form.
         */
        TaskResult(int code) {
            this.code = code;

        }

        public int code;
        public T obj;
        public ERROR_CODE.ErrorInfo errorInfo;
    }

    /**
     * Success-only callback: getUserInfoBatch makes no call on a failed request, so a caller that
     * needs to notice failure has to track it itself.
     */
    public  interface UserInfoBatchListener {

        /**
         * Called with the users that were fetched.
         */
        void onGetUserInfoSuccess(ArrayList<UserBean> userlist);
    }

    /**
     * Shared by direct login, registration and the fblogin task. isNewCreate is true only when
     * that task sees a non-zero user id together with registered "0"; the other paths pass false.
     * The fblogin path passes a null password.
     */
    public  interface LoginListener {
        void onLoginSuccess(String account, String password, LoginInfo.AccountType accountType,
                            int userId, String oauthToken, String oauthTokenSecret, boolean isNewCreate);

        void onLoginFailed(ERROR_CODE.ErrorInfo errorInfo);

    }

    /**
     * Tasks here call onGetDataCache with locally stored data first, where such data exists, and
     * then onGetData or onGetDataError with the outcome of the request. getConversationList
     * differs: it calls onGetData once per published batch and finishes with its own callback.
     */
    public interface GetDataListener<T> {
        void onGetData(T dataList);

        void onGetDataCache(T dataCache);

        void onGetDataError(ERROR_CODE.ErrorInfo errorInfo);
    }

    /**
     * userIdList goes to users/show unchanged as user_id. The reply may be a JSON array of users
     * or a single user object; both become a list of UserBean in reply order.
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
                    // A reply that isn't an array makes parseArray throw, which is the signal to
                    // parse it as one object and wrap it in a one-element array. If the object
                    // parse also fails, the outer catch takes over.
                    try {
                        uidsJson = FastJSONObject.parseArray(ret);
                    } catch (Exception e) {
                        uidsJson = new FastJSONArray();
                        final FastJSONObject temp = FastJSONObject.parseObject(ret);
                        uidsJson.add(temp);
                    }

                    int count = uidsJson.length();
                    final ArrayList<UserBean> tempUserList = new ArrayList<>(count);
                    // A zero-length array gives an empty list, which is still reported as success.
                    if (count > 0) {
                        for (int i = 0; i < count; i++) {
                            final FastJSONObject userObj = uidsJson.getJSONObject(i);
                            final UserBean bean = new UserBean();
                            bean.parseJson(userObj, false);
                            tempUserList.add(bean);
                        }
                    }
                    // In this task code 1 means success and code 0 failure, the reverse of the
                    // other TaskResult users; onPostExecute checks for 1.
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
                    // A failure (code 0) produces no callback at all.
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
        // The request fills a clone, so the caller's bean only changes on the main thread, through
        // copyData, after a complete parse. A failure leaves the bean untouched and calls
        // notifyDataLoadError on it instead.
        final String userId = "" + userBean.getId();
        final UserBean temp = (UserBean) userBean.clone();

        new NetworkAsyncTask<Void, Void, TaskResult<UserBean>>() {
            protected TaskResult<UserBean> doInBackground(Void... params) {
                TaskResult result;
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    // Without an app source only user_id is posted. With one, app_source goes into
                    // the query string and into the form body.
                    if (appSource == null || appSource.equals("")) {
                        hb.queryStringWithDefault(R_KEY, "users/show").formBody("user_id", userId);
                    } else {
                        hb.queryStringWithDefault(R_KEY, "users/show", "app_source", appSource)
                                .formBody("user_id", userId, "app_source", appSource);
                    }
                    String ret = hb.post();
                    final FastJSONObject obj = FastJSONObject.parseObject(ret);
                    // Error replies keep an empty message; only the server's code reaches
                    // notifyDataLoadError.
                    if (ERROR_CODE.hasSystemErrorCode(obj)) {
                        int errorCode = obj.getIntValue("error_code");
                        String errorMessage = "";
                        result = new TaskResult(1, new ERROR_CODE.ErrorInfo(errorCode, errorMessage));

                    } else {
                        temp.parseJson(obj, false);
                        // The raw reply text is cached, not the bean. MyUserInfo has its own slot;
                        // any other bean is keyed by the id just parsed from the reply.
                        if (userBean instanceof MyUserInfo) {
                            DataHelper.insertMyUserCache(ret);
                        } else {
                            DataHelper.insertUserCache(temp.getId(), ret);
                        }
                        result = new TaskResult(0, temp);
                    }
                } catch (Exception e) {
                    Log.e(LOGTAG, "", e);
                    // Exceptions report -10027 with the exception's message, which may be null
                    // here because it isn't prefixed with "".
                    result = new TaskResult(1, new ERROR_CODE.ErrorInfo(-10027, e.getMessage()));
                }
                return result;
            }

            @Override
            protected void onPostExecute(TaskResult<UserBean> result) {
                super.onPostExecute(result);
                // Code 0 copies the parsed clone into the original bean; any other code passes
                // errorInfo to it.
                if (result.code == 0) {
                    userBean.copyData(result.obj);
                } else {
                    userBean.notifyDataLoadError(result.errorInfo);
                }
            }

        }.execute();

    }


    /**
     * Friend list with an optional cache step. With isReadCache the stored list is parsed and
     * published first through onGetDataCache; then friends/list is fetched and reported by
     * onGetData or onGetDataError.
     */
    public void getFriendList(final boolean isReadCache, final GetDataListener<ArrayList<FriendInfoManager.ItemType>> handler) {
        new NetworkAsyncTask<Void, ArrayList<FriendInfoManager.ItemType>, TaskResult<ArrayList<FriendInfoManager.ItemType>>>() {

            @Override
            protected TaskResult<ArrayList<FriendInfoManager.ItemType>> doInBackground(Void... params) {
                TaskResult result;
                try {
                    if (isReadCache) {
                        // Any problem reading or parsing the cache, even a Throwable, is printed
                        // and skipped, so the network request still runs.
                        try {
                            String str = DataHelper.GetFriendCache();
                            if (str != null && str.length() > 0) {
                                // true tells parseJson2Array the JSON comes from the cache; the
                                // live reply below is parsed with false.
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
                    // Only a reply without a system error code is parsed and replaces the cached
                    // text, so an error reply never overwrites the stored list.
                    if (ERROR_CODE.hasSystemErrorCode(jso)) {
                        int errorCode = jso.getIntValue("error_code");
                        String errorMessage = "";
                        result = new TaskResult(1, new ERROR_CODE.ErrorInfo(errorCode, errorMessage));
                    } else {
                        ArrayList<FriendInfoManager.ItemType> tempList = FriendInfoManager.parseJson2Array(jso, false);
                        // The cache is written before the result is returned, so the next
                        // isReadCache call shows this list even if this task's listener ignores
                        // it.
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


    /**
     * New-friend requests, fetched relative to the cache. The cached data is always read and
     * published first, and its lastUpdateTime goes to the server as last_update_time.
     */
    public void getNewFriends(final GetDataListener<NewFriendInfoManager.NewFriendsNetData> handler) {
        new NetworkAsyncTask<Void, NewFriendInfoManager.NewFriendsNetData, TaskResult<NewFriendInfoManager.NewFriendsNetData>>() {

            @Override
            protected TaskResult<NewFriendInfoManager.NewFriendsNetData> doInBackground(Void... params) {
                TaskResult result;
                NewFriendInfoManager.NewFriendsNetData data;
                try {
                    long lastUpdateTime = 0;
                    String cacheStr = DataHelper.getNewFriendsCache();
                    // A cache that fails to parse is printed and skipped, leaving lastUpdateTime
                    // at 0, the same value sent when there is no cache.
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
                    // A reply counts as data only when it has both the list and last_update_time
                    // keys. Anything else, error replies included, becomes -10027 with an empty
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

    /**
     * One page of a session's messages. All arguments are strings sent as given, with
     * mylastMessageId as prev_id and num as count, and for_cache is fixed to "1".
     */
    public void getChatHistory(final String sessionId, final String type, final String mylastMessageId, final String num,
                               final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                // Forwards to the helper, which still runs on the pool thread.
                return this.doInBackgroundgetChatHistory(params);

            }

            protected FastJSONObject doInBackgroundgetChatHistory(Void... params) {
                FastJSONObject object;

                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    hb.queryStringWithDefault(R_KEY, "chat/history")
                            .formBody("id", sessionId,
                                    "type", type,
                                    "prev_id", mylastMessageId,
                                    "count", num,
                                    "for_cache", "1"
                            );
                    String ret = hb.post();
                    // The parsed reply goes to the handler as it is; error replies from the server
                    // are not separated out here.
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
     * Asks the server about one message by its client time-and-id string; the handler gets the
     * parsed reply or an error object.
     */
    public void checkChatMsg(final String clientTimeAndId, final DigiJsonHttpResponseHandler handler) {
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
     * Shared tail of the chat senders. The caller has already put the message content on hb (body,
     * msg_text and the media flags). This method sets the URL, adds the chat/sendBin action and
     * the addressing fields, posts on a pool thread and hands the raw reply string to the handler
     * on the main thread.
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
                    // ret only records whether chatType is non-null, so the discuss check below
                    // can call equals without dereferencing null.
                    boolean ret = chatType == null ? false : true;
                    // url() sets the target, which completes builders created without one (the
                    // text, voice, forward and item senders). clientTime is sent twice, as
                    // client_time and presenceTime, and receiver goes as to.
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
                    // The bubble name is added only when one is given.
                    if (bubbleName != null) {
                        hb.appendqueryString("bubbleName", bubbleName);
                    }
                    // Discuss membership goes only with chat type "discuss" and a non-empty uid
                    // list; the group id is added together with it.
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
     * A message that fills the chat/sendBin form itself (ChatItem.sendChatItem, which may upload
     * first), off the UI thread; when that throws, handler.onFinish gets null.
     */
    public void sendItemChatMsg(final ChatItem item, final String receiver, final String chatType,
                                final long clientTime, final String clientTimeAndId,
                                final String discussUids, final String discussGId, final String app_source, final String bubbleName, final DigiStringHttpResponseHandler handler) {
        // Two stages. First the item fills a fresh builder on a pool thread, which may include an
        // upload whose progress is ignored. Then onPostExecute starts sendChatMsg with that
        // builder as a second task; a failure in the first stage reaches the handler as null.
        new NetworkAsyncTask<Void, Void, Http.HttpBuilder>() {
            @Override
            protected Http.HttpBuilder doInBackground(Void... params) {
                Http.HttpBuilder hb = new Http.HttpBuilder();
                try {
                    // Default query parameters are set before the item adds its own fields.
                    hb.queryStringWithDefault();
                    item.sendChatItem(hb, new Http.UploadProcessListener() {
                        @Override
                        public void onProcessUpdate(float presentent) {
                        }
                    });
                    return hb;
                } catch (Exception e) {
                    Log.e(LOGTAG, "", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Http.HttpBuilder hb) {
                super.onPostExecute(hb);
                if (hb != null) {
                    // msg is empty and data null here, because the content already came from
                    // sendChatItem.
                    sendChatMsg(hb, receiver, chatType, clientTime, clientTimeAndId, discussUids, discussGId, app_source, bubbleName, handler, "", null);
                } else if (handler != null) {
                    handler.onFinish(null);
                }
            }
        }.execute();
    }

    /**
     * Relays an existing server message by id instead of sending content: relay_message_id, both
     * media flags 0 and an empty msg_text. The builder is filled on the caller's thread; only the
     * post runs in the background.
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
     * Plain text: msg goes in the form body as msg_text, with has_picture and has_voice both "0".
     * The builder is filled on the caller's thread.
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

    // Older call forms, used by the callers of NetworkEngineImpl.
    public void sayHi(String target, String msg, String type, DigiJsonHttpResponseHandler handler) {
        // Integer.parseInt runs on the caller's thread, so a non-numeric target throws
        // NumberFormatException there, before any task starts.
        sayHi(Integer.parseInt(target), msg, type, handler);
    }

    public void getUserInfo(String uid, DigiJsonHttpResponseHandler handler) {
        // A null app source is treated like an empty one, so only user_id is sent.
        getUserInfo(uid, null, handler);
    }

    /**
     * register as above, handing the raw reply (or an error object) to the handler.
     */
    public void register(final String account, final String pass, final LoginInfo.AccountType type, final String verifier,
                         final String nick, final String countryCode, final DigiJsonHttpResponseHandler handler) {
        // The same request as the listener overload, but the raw reply goes to the handler and no
        // error text is looked up, so no Context is needed. Exceptions become an error object
        // tagged "register".
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    hb.queryStringWithDefault(R_KEY, "register").formBody("account", account, "mpass", MD5.compute(pass),
                            "type", "" + type.ordinal(), "nick", nick, "verifier", verifier, "countryCode", countryCode);
                    return FastJSONObject.parseObject(hb.post());
                } catch (Exception e) {
                    return ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "register");
                }
            }

            @Override
            protected void onPostExecute(FastJSONObject result) {
                if (handler != null) {
                    handler.onFinish(result);
                }
            }
        }.execute();
    }

    /**
     * users/show as in getMyUserInfo, handing the raw reply (or an error object) to the handler.
     */
    public void getUserInfo(final String uid, final String appSource, final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    // The same request shape as getMyUserInfo, but nothing is cached and no bean
                    // is updated; the handler reads the reply itself.
                    if (appSource == null || appSource.equals("")) {
                        hb.queryStringWithDefault(R_KEY, "users/show").formBody("user_id", uid);
                    } else {
                        hb.queryStringWithDefault(R_KEY, "users/show", "app_source", appSource)
                                .formBody("user_id", uid, "app_source", appSource);
                    }
                    return FastJSONObject.parseObject(hb.post());
                } catch (Exception e) {
                    return ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "getUserInfo");
                }
            }

            @Override
            protected void onPostExecute(FastJSONObject result) {
                if (handler != null) {
                    handler.onFinish(result);
                }
            }
        }.execute();
    }

    public void updateMyIcon(String type, byte[] picture, final DigiStringHttpResponseHandler handler) {
        // Adapter: runs the object overload and re-serialises its result with toJSONString, so the
        // string handler sees re-encoded JSON rather than the server's original text. A null
        // object stays null.
        updateMyIcon(type, picture, new DigiJsonHttpResponseHandler() {
            @Override
            public void onFinish(FastJSONObject content) {
                if (handler != null) {
                    handler.onFinish(content == null ? null : content.toJSONString());
                }
            }
        });
    }

    /**
     * (inf.) The hot list of the whole world: the city timeline with no place given.
     */
    public void getHotPostList(int count, String page, DigiJsonHttpResponseHandler handler) {
        // page must be decimal text; parseInt throws on the caller's thread otherwise, before any
        // request.
        getCityHotList(count, "", "", "", Integer.parseInt(page), handler);
    }



    /**
     * Progress is the uploader's float value. Success carries the discuss session id read from the
     * reply payload's discId.
     */
    public interface SendImageChatMessageListener {
        public void onProgressUpdate(ChatImageItem imagePath, float progress);
        public void onSendError(ChatImageItem imagePath);
        public void onSendSuccess(ChatImageItem imagePath, int discussSessionId);
    }

    /**
     * Image or sticker chat message in one task, with upload progress. A local file (no sticker of
     * either kind) is streamed as the body with picture type jpg. A named sticker sends its name
     * as msg_text with type sticker; otherwise the open sticker id is sent as msg_text with type
     * psticker.
     */
    public void sendImageChatMessage(
            final ChatImageItem imageItem,
            final String chatType,
            final String discussUids,
            final String discussGId,
            final String appSource,
            final String bubbleName,
            final SendImageChatMessageListener listener) {

        (new NetworkAsyncTask<Void, Float, TaskResult<Integer>> () {
            @Override
            protected TaskResult<Integer> doInBackground(Void... params) {
                // The item's server session id is the recipient, sent as to.
                String sendTo = imageItem.getServerSessionId() + "";
                String pictureType = "jpg";
                InputStream data = null;
                String localImage = imageItem.getLocalOriginImage();
                String msgText = imageItem.getMsgText();
                int openstickerId = imageItem.getOpenStickerId();
                // The file case needs all three: no open sticker, no named sticker and a local
                // path. For example, id 0 with no sticker and a null path falls through to the
                // last branch and goes out as psticker with msg_text "0".
                if (openstickerId == 0 && imageItem.getSticker() == null && localImage != null) {
                    try {
                        data = new FileInputStream(localImage);
                    }
                    catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    // A file that can't be opened ends the task with null, and onPostExecute then
                    // calls neither listener method.
                    if (data == null) {
                        return null;
                    }
                }else if(imageItem.getSticker() != null){
                    pictureType = "sticker";
                    msgText = imageItem.getSticker();
                }else{
                    pictureType = "psticker";
                    msgText = openstickerId + "";
                }

                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder();
                    // has_picture is "1" only when a stream was opened; sticker messages pass a
                    // null stream to inputStreamBody.
                    hb.queryStringWithDefault("msg_text", (msgText == null? "" : msgText),
                            "has_picture", (data != null? "1" : "0"))
                            .inputStreamBody(data);
                    hb.appendqueryString("picture_type", pictureType);
                    // The addressing fields go on after the content fields, as in sendChatMsg.
                    // client_time and presenceTime both come from the item's client time.
                    hb.url(api_rootUrl)
                            .appendqueryString("r", "chat/sendBin",
                                    "app_source", appSource,
                                    "msg_id", imageItem.getClientMsgId(),
                                    "client_time", imageItem.getClient_time() + "",
                                    "to", sendTo,
                                    "num_tabs", "1", "pvs_time", "0",
                                    "to_offline", "true",
                                    "to_idle", "false", "popped_out", "false",
                                    "type", chatType, "presenceTime", String.valueOf(imageItem.getClient_time()));
                    if(bubbleName != null){
                        hb.appendqueryString("bubbleName" , bubbleName);
                    }
                    if(chatType !=null && chatType.equals("discuss") && discussUids !=null && !discussUids.equals("")){
                        hb.appendqueryString("discussUids" , discussUids);
                        hb.appendqueryString("discussGId" , discussGId);
                    }
                    // Each upload progress value is republished, so onProgressUpdate hands it to
                    // the listener on the main thread.
                    String ret = hb.post(new Http.UploadProcessListener() {
                        @Override
                        public void onProcessUpdate(float process) {
                            Float[] progressValues = new Float[1];
                            progressValues[0] = Float.valueOf(process);
                            publishProgress(progressValues);
                        }
                    });
                    // The reply may start with "for (;;);" before the JSON. That prefix is cut off
                    // and the rest trimmed, as the contacts upload also does.
                    if(ret.startsWith("for (;;);")){
                        ret = ret.substring("for (;;);".length()).trim();
                    }
                    FastJSONObject result = JSON.parseObject(ret);//handle picture return info
                    if(result !=null && !ERROR_CODE.hasSystemErrorCode(result)){
                        FastJSONObject payload = result.optJSONObject("payload");
                        if(payload != null){
                            int retServerMessageId = payload.optInt("messageId");
                            int retDiscSessionId = payload.optInt("discId");
                            String retOrginal = payload.optString("orginal");
                            // Only an item without a server id yet (0) has its local row removed
                            // and takes the id from the reply. delChatItem runs before
                            // setServerMsgId, so it is given the old id 0 together with the client
                            // message id.
                            if(imageItem.getServerMsgId() == 0){
                                DataHelper.delChatItem(imageItem.getServerSessionId(),imageItem.getChatType(),imageItem.getServerMsgId(),imageItem.getClientMsgId());
                                imageItem.setServerMsgId(retServerMessageId);
                            }
                            // The original image URL is read from the payload key "orginal" and
                            // set whether or not the message id was replaced.
                            imageItem.setOriginImageUrl(retOrginal);
                            // Success needs a parsed reply without a system error code and with a
                            // payload. Anything else, including exceptions, ends as code 1.
                            return new TaskResult<Integer>(0, retDiscSessionId);
                        }
                    }
                } catch (Exception e) {
                    Log.e("NetworkEngine", "", e);
                }
                return new TaskResult<Integer>(1);
            }

            // Copies in 1 KB chunks until read returns 0 or less, then closes both streams.
            public void copy(InputStream inStream, OutputStream outStream) throws IOException {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while((bytesRead=inStream.read(buffer)) > 0){
                    outStream.write(buffer, 0, bytesRead);
                }
                inStream.close();
                outStream.close();
            }

            @Override
            protected void onProgressUpdate(Float[] values) {
                // values[0] is the single progress value each publishProgress call wraps.
                float progress = values[0];
                if(listener != null)
                    listener.onProgressUpdate(imageItem, progress);
            }

            @Override
            protected void onPostExecute(TaskResult<Integer> integerTaskResult) {
                // A null result (the unopened-file case) reports nothing. Otherwise code 0 is
                // success and any other code is an error.
                if(integerTaskResult != null && listener != null) {
                    if (integerTaskResult.code == 0) {
                        listener.onSendSuccess(imageItem, integerTaskResult.obj);

                    } else {
                        listener.onSendError(imageItem);
                    }
                }
            }
        }).execute();
    }


    /**
     * Older image sender: data becomes the raw body, with has_picture "1" when it is non-null, and
     * picture_type is added only for a non-null type. There is no progress and no id handling; the
     * handler gets the raw reply string.
     */
    @Deprecated
    public void sendImageChatMsg(String receiver, String chatType, long clientTime, String clientTimeAndId, String discussUids, String discussGId,
                                 String app_source, String bubbleName,
                                 DigiStringHttpResponseHandler handler, String msg, String type, byte[] data){
        try {
            Http.HttpBuilder hb = new Http.HttpBuilder();
            hb.queryStringWithDefault("msg_text", (msg == null? "" : msg),
                                                   "has_picture", (data != null? "1" : "0"))
                                                   .body(data);
            if(type !=null){
                hb.appendqueryString("picture_type", type);
            }
            sendChatMsg(hb, receiver, chatType,clientTime, clientTimeAndId, discussUids, discussGId,
                    app_source, bubbleName,handler, msg, data);
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * When type and non-empty data are given, has_voice carries the voice length from voiceTime
     * rather than a flag; for example, voiceTime 7 sends has_voice=7 together with voice_type.
     * Otherwise the message goes out as empty text with both flags 0. The body is data in both
     * cases.
     */
    public void sendVoiceChatMsg(String receiver, String chatType, long clientTime, String clientTimeAndId, String discussUids, String discussGId,
                                 String app_source, String bubbleName,
                                 DigiStringHttpResponseHandler handler, String type, byte[] data, int voiceTime){
        try {
            Http.HttpBuilder hb = new Http.HttpBuilder();
            if (type != null && data != null && data.length > 0) {
                hb.queryStringWithDefault("has_voice", voiceTime + "", "voice_type", type, "msg_text", "");
            } else {
                hb.queryStringWithDefault("has_picture", "0", "has_voice", "0", "msg_text", "");
            }
            hb.body(data);

            sendChatMsg(hb, receiver, chatType,clientTime, clientTimeAndId, discussUids, discussGId,
                    app_source, bubbleName,handler, "", data);
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cursor-paged timeline of new friend posts. The ints are sent as decimal text, and the parsed
     * reply goes to the handler unchanged.
     */
    public void getNewsFeedList(final int userId, final int prev_cursor, final int next_cursor, final int count,
                                final DigiJsonHttpResponseHandler handler){
        (new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                try{
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    hb.queryStringWithDefault("r", "statuses/new_friends_timeline");
                    hb.formBody("user_id", "" + userId,
                                        "prev_cursor", "" + prev_cursor,
                                        "next_cursor", "" + next_cursor,
                                        "count", "" + count);

                    String ret = hb.post();
                    return FastJSONObject.parseObject(ret);
                }catch (Exception e){
                    return ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "register");
                }
            }

            @Override
            protected void onPostExecute(FastJSONObject fastJsonObject) {
                super.onPostExecute(fastJsonObject);
                if(handler != null){
                    handler.onFinish(fastJsonObject);
                }
            }
        }).execute();
    }


    /**
     * binData is the raw body, and every strMap entry becomes a query parameter, added after the
     * action and the device language from Locale.getDefault(). A null strMap throws inside the try
     * and comes back as an error object.
     */
    public void postFeedNew(final HashMap<String, String> strMap, final byte[] binData,
                            final DigiJsonHttpResponseHandler handler){
        (new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                try{
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    hb.queryStringWithDefault("r", "statuses/uploadBin", "lan", Locale.getDefault().getLanguage());
                    hb.body(binData);

                    Iterator<Map.Entry<String, String>> iter = strMap.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, String> entry = iter.next();
                        String key = entry.getKey();
                        String val = entry.getValue();
                        hb.appendqueryString(key, val);
                    }

                    String ret = hb.post();
                    return FastJSONObject.parseObject(ret);
                }catch (Exception e){
                    return ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "register");
                }
            }

            @Override
            protected void onPostExecute(FastJSONObject fastJsonObject) {
                super.onPostExecute(fastJsonObject);
                if(handler != null){
                    handler.onFinish(fastJsonObject);
                }
            }
        }).execute();
    }

    /**
     * temp_id and reply_comment pass through unchanged. This string overload touches no database,
     * unlike the commentFeed that takes a FeedDatabaseHelper.
     */
    public void commentFeed(final String feedId, final String msg, final String temp_id, final String reply_comment,
                            final DigiJsonHttpResponseHandler handler){
        (new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                try{
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    hb.queryStringWithDefault("r", "statuses/comment");
                    hb.formBody("id",feedId,"comment", msg, "temp_id", temp_id, "reply_comment", reply_comment);

                    String ret = hb.post();
                    return FastJSONObject.parseObject(ret);
                }catch (Exception e){
                    return ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "register");
                }
            }

            @Override
            protected void onPostExecute(FastJSONObject fastJsonObject) {
                super.onPostExecute(fastJsonObject);
                if(handler != null){
                    handler.onFinish(fastJsonObject);
                }
            }
        }).execute();
    }


    /**
     * Reposts feedId with the given status text; the parsed reply goes to the handler.
     */
    public void rePostFeed(final String feedId, final String status,
                           final DigiJsonHttpResponseHandler handler){
        (new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                try{
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    hb.queryStringWithDefault("r", "statuses/repost");
                    hb.formBody("id",feedId,"status", status);

                    String ret = hb.post();
                    return FastJSONObject.parseObject(ret);
                }catch (Exception e){
                    return ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "register");
                }
            }

            @Override
            protected void onPostExecute(FastJSONObject fastJsonObject) {
                super.onPostExecute(fastJsonObject);
                if(handler != null){
                    handler.onFinish(fastJsonObject);
                }
            }
        }).execute();
    }


    /**
     * Server-side delete only; the overload taking a FeedDatabaseHelper also removes the cached
     * feed.
     */
    public void deleteFeed(final String feedId, final DigiJsonHttpResponseHandler handler){
        (new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                try{
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    hb.queryStringWithDefault("r", "statuses/destroy");
                    hb.formBody("id",feedId);

                    String ret = hb.post();
                    return FastJSONObject.parseObject(ret);
                }catch (Exception e){
                    return ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "register");
                }
            }

            @Override
            protected void onPostExecute(FastJSONObject fastJsonObject) {
                super.onPostExecute(fastJsonObject);
                if(handler != null){
                    handler.onFinish(fastJsonObject);
                }
            }
        }).execute();
    }


    /**
     * The picture bytes are the raw body, and type travels in the query string beside the action.
     * With a null handler the request is still sent and its reply dropped.
     */
    public void updateMyIcon(final String type, final byte[] picture, final DigiJsonHttpResponseHandler handler){
        (new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                try{
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    hb.queryStringWithDefault("type", type, "r", "account/update_profile_imageBin").body(picture);

                    String ret = hb.post();
                    return FastJSONObject.parseObject(ret);
                }catch (Exception e){
                    return ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "register");
                }
            }

            @Override
            protected void onPostExecute(FastJSONObject fastJsonObject) {
                super.onPostExecute(fastJsonObject);
                if(handler != null){
                    handler.onFinish(fastJsonObject);
                }
            }
        }).execute();
    }

    /**
     * msg goes as the msg field of account/update_profile; the handler gets the parsed reply.
     */
    public void updateWhatsUp(final String msg,final DigiJsonHttpResponseHandler handler){
        (new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                try{
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    hb.queryStringWithDefault("r", "account/update_profile");
                    hb.formBody("msg", msg);

                    String ret = hb.post();
                    return FastJSONObject.parseObject(ret);
                }catch (Exception e){
                    return ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "register");
                }
            }

            @Override
            protected void onPostExecute(FastJSONObject fastJsonObject) {
                super.onPostExecute(fastJsonObject);
                if(handler != null){
                    handler.onFinish(fastJsonObject);
                }
            }
        }).execute();
    }

    /**
     * Starts FacebookLoginTask and returns it. Success reaches the listener with a null password
     * and isNewCreate taken from the reply.
     */
    public AsyncTask loginFacebook(Context context, String accessToken, String expiresIn, String code, String nickName,
                                   String sex, String page, LoginListener listener) {
        return new FacebookLoginTask(context, accessToken, expiresIn, code, nickName, sex, page, listener).execute();
    }

    /**
     * Here type is an AccountType name: Email's name becomes "email", PhoneNumber's becomes
     * "mobile", and any other name is sent unchanged. A null type throws inside the try and
     * becomes an error object.
     */
    public void retrievePassword(final String type, final String account, final String countryCode,
                                   final DigiJsonHttpResponseHandler handler) {
        (new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                try {
                    String typeStr = type;
                    if (type.equals(LoginInfo.AccountType.Email.name())) {
                        typeStr = "email";
                    } else if (type.equals(LoginInfo.AccountType.PhoneNumber.name())) {
                        typeStr = "mobile";
                    }
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    hb.queryStringWithDefault("r", "oauth/retrieve_password");
                    hb.formBody("account_type", typeStr,
                            "account", account,
                            "countryCode", countryCode);

                    String ret = hb.post();

                    return FastJSONObject.parseObject(ret);
                } catch (Exception e) {
                    return ERROR_CODE.createErrorJsonObj(-10027,
                            "" + e.getMessage(), "register");
                }
            }

            @Override
            protected void onPostExecute(FastJSONObject fastJsonObject) {
                super.onPostExecute(fastJsonObject);
                if (handler != null) {
                    handler.onFinish(fastJsonObject);
                }
            }
        }).execute();
    }

    /**
     * Here type is an AccountType ordinal written as decimal text, unlike retrievePassword's enum
     * name; for example, the ordinal of PhoneNumber becomes "mobile". Other values are sent
     * unchanged.
     */
    public void resetPassword(final String type, final String account, final String keycode, final String newPassword, final String countryCode,
                               final DigiJsonHttpResponseHandler handler) {
        (new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {

                try {
                    String typeStr = type;
                    if (type.equals(LoginInfo.AccountType.Email.ordinal() + "")) {
                        typeStr = "email";
                    } else if (type.equals(LoginInfo.AccountType.PhoneNumber.ordinal() + "")) {
                        typeStr = "mobile";
                    }
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    hb.queryStringWithDefault("r", "oauth/reset_password");
                    hb.formBody("account_type", typeStr,
                            "account", account,
                            "countryCode", countryCode,
                            "keycode", keycode,
                            "mpass", MD5.compute(newPassword.trim()));

                    String ret = hb.post();
                    return FastJSONObject.parseObject(ret);
                } catch (Exception e) {
                    return ERROR_CODE.createErrorJsonObj(-10027,
                            "" + e.getMessage(), "register");
                }
            }

            @Override
            protected void onPostExecute(FastJSONObject fastJsonObject) {
                super.onPostExecute(fastJsonObject);
                if (handler != null) {
                    handler.onFinish(fastJsonObject);
                }
            }
        }).execute();
    }



    /**
     * Publishes the local contact list first. Then, only when a mobile number is bound, it uploads
     * the contacts not uploaded before, records them as uploaded, and fetches the server's
     * matches, laid over the local entries. Without a bound mobile the result is null, which
     * reaches the listener as -10027 after the cached list.
     */
    public void getContactFriendInfo(final boolean isBindMobile, final GetDataListener<ContactFriendInfoManager.ContactFriendInfoList> listener) {
        new NetworkAsyncTask<Void, ContactFriendInfoManager.ContactFriendInfoList, ContactFriendInfoManager.ContactFriendInfoList>() {
            @Override
            protected ContactFriendInfoManager.ContactFriendInfoList doInBackground(Void... params) {
                // Tries the newer local list, then the older form, then an empty list, so
                // publishProgress never receives null.
                ContactFriendInfoManager.ContactFriendInfoList localList = ContactFriendInfoManager.loadLocalListNew();
                if (localList == null) {
                    localList = ContactFriendInfoManager.loadLocalList();
                }
                if (localList == null) {
                    localList = new ContactFriendInfoManager.ContactFriendInfoList();
                }
                publishProgress(localList);

				if (isBindMobile) {
					ContactFriendInfoManager.ContactFriendInfoList uploadedSuccessList = ContactFriendInfoManager.loadUploadedSuccessList();
					// Only the difference between the local list and what the server already
					// accepted is sent.
					ContactFriendInfoManager.ContactFriendInfoList needUploadList = ContactFriendInfoManager.getNeedUploadList(localList, uploadedSuccessList);
					// Runs while anything remains to upload. After a successful upload the
					// difference is recomputed from the grown accepted set; a rejected or failed
					// upload ends the whole task with null.
					while (!needUploadList.isEmpty()) {
						FastJSONArray array = new FastJSONArray();
						for (ContactFriendInfo info : needUploadList) {
							FastJSONObject obj = new FastJSONObject();
							// Each contact becomes {name, iphone}. The whole batch goes as one
							// JSON text in the contacts form field, with an empty verifier.
							obj.put("name", info.getName());
							obj.put("iphone", info.getPhone());
							array.add(obj);
						}

						FastJSONObject mobileContacts = new FastJSONObject();
						mobileContacts.put("contacts", array);

						String str = mobileContacts.toString();

						try {
							Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
							hb
									.queryStringWithDefault("r", "uploadcontacts")
									.formBody("contacts", str, "verifier", "");

							String ret = hb.post();

							// strip the anti-JSON-hijacking prefix
							final String prefix = "for (;;);";
							if (ret.startsWith(prefix)) {
								ret = ret.substring(prefix.length()).trim();
							}

							FastJSONObject result = JSON.parseObject(ret);
							if (result != null && !ERROR_CODE.hasSystemErrorCode(result)) {
								// Accepted batch: the uploaded set grows and is stored as JSON
								// text through toDbJson and insertUploadedContactList. The need
								// list is cleared before it is recomputed.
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

					// Called on this pool thread after the upload stage and before the match list
					// is fetched.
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

						// dataList starts as a copy of the local list, so localList itself stays
						// as it was published.
						ContactFriendInfoManager.ContactFriendInfoList dataList = new ContactFriendInfoManager.ContactFriendInfoList();
						dataList.addAll(localList);

						// replace matching local entries with the server's version
						for (ContactFriendInfo netInfo : netDataList) {
							// The first local entry that isEquals the server entry is replaced at
							// the same index, keeping the order; server entries without a local
							// match are not added. Example: local [A, B, C] with a server entry B2
							// equal to B gives [A, B2, C].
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
						// A failed match fetch is logged and the task returns null, even though
						// the upload stage succeeded.
						Log.e("NetworkEngine", "", e);
					}
					return null;
				}
				return null;
            }

            @Override
            protected void onProgressUpdate(ContactFriendInfoManager.ContactFriendInfoList... values) {
                super.onProgressUpdate(values);
                if (listener != null) {
                    listener.onGetDataCache(values[0]);
                }
            }

            @Override
            protected void onPostExecute(ContactFriendInfoManager.ContactFriendInfoList result) {
                super.onPostExecute(result);
                if (listener != null) {
                    if (result != null) {
                        listener.onGetData(result);
                    } else {
                        // null covers every failure (no bound mobile, rejected upload, failed
                        // fetch) and is reported as -10027 with an empty message.
                        listener.onGetDataError(new ERROR_CODE.ErrorInfo(-10027 , ""));
                    }
                }
            }

        }.execute();
    }
    /**
     * The same getcontactlist action the merge above uses, but with the caller's type and friend
     * type, and the raw reply goes to the handler.
     */
    public void getMactchContactsList(final String type, final String user_friend_type, final DigiJsonHttpResponseHandler handler){

        new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object = null;
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    hb.queryStringWithDefault("r", "getcontactlist").formBody("type", type, "user_friend_type", user_friend_type);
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
     * Asks for a registration code for the mobile number; isCall adds voice=1 to the query.
     */
    public void requestRegisterVerifyCode(final String mobile, final String countryCode,final  String resend, final boolean isCall, final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object = null;
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    hb.queryStringWithDefault("r", "getregisterverifier", "flag", "resend").formBody("mobile", mobile,"countryCode",countryCode);

                    if (isCall) {
                        hb.appendqueryString("voice", "1");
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
     * Comments of a feed, paged by prev_cursor; all three values are strings sent as given.
     */
    public void getFeedComments(final String feedId, final String count, final String prev_cursor, final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object = null;
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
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

    /**
     * A user's timeline, paged by both cursors; count is sent as decimal text.
     */
    public void getFeedListById(final String uid, final String prev_cursor, final String next_cursor, final int count, final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object = null;
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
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

    /**
     * target is the numeric user id, sent as decimal text with msg and type; the String overload
     * parses its argument into this one.
     */
    public void sayHi(final int target, final String msg, final String type, final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object = null;
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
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
        // Follows the user given as uid. The handler reads success or refusal from the reply;
        // nothing local changes here.
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object = null;
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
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
        // Reverse of followUser, with the same uid field; local lists are left for the caller to
        // update.
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object = null;
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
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
        // Removes the friend by uid on the server only; callers update their own lists from the
        // reply.
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object = null;
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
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
        // blocked "1" selects blocks/userObj and "0" selects blocks/user_delete. uid is put on the
        // form first, and the action is chosen afterwards on the same builder.
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object = null;
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    hb.formBody("uid", target);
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
        // target is an int id sent as decimal text, and comment becomes the name field of
        // users/rename.
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object = null;
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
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

    /**
     * Passes the access token, its expiry and the code straight to uploadfbcontacts; nothing is
     * stored locally.
     */
    public void uploadFacebookFriendList(final String access_token, final String expires_in, final String code, final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object = null;
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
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

    /**
     * The feedback text goes as msg; the handler gets the parsed reply or an error object.
     */
    public void sendFeedback(final String msg, final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object = null;
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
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

    /**
     * The message is named both ways: message_id is the client id-and-time text and msg_id the
     * server id. The type, publish time and sender id follow, the numbers as decimal text.
     */
    public void delChatMsg(final int receiver, final String clientMsgIdAndTime,final int serverMsgId,final String chatType,final long serverTime,final int senderId, final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object = null;
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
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


    /**
     * The new nickname is sent as given; the local profile isn't updated here.
     */
    public void updateMyNickName(final String newNickName, final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object = null;
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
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

    /**
     * locationInfoJson is already JSON text and goes as a single form field.
     */
    public void updateMyLocation(final String locationInfoJson, final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object = null;
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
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

    /**
     * send is always "1"; uid, accepted and fromType pass through as strings.
     */
    public void replySayHi(final String uid, final String accepted, final String fromType, final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object = null;
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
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

    /**
     * uid is sent as given to blocks/blocking; the handler reads the list from the reply.
     */
    public void getBlackList(final String uid, final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {
            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object = null;
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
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




    /**
     * Request parameters kept sorted by key, because it is a TreeMap, so anything built from it
     * lists parameters in alphabetical key order. The overloads store numbers and booleans as
     * their decimal or "true"/"false" text.
     */
    public static class ParamMap extends TreeMap<String, String>
    {
        static final long serialVersionUID = 0L;

        public String put(String key, int value)
        {
            return super.put(key, value + "");
        }

        public String put(String key, long value)
        {
            return super.put(key, value + "");
        }

        public String put(String key, boolean value)
        {
            return super.put(key, value + "");
        }

        /**
         * Stores "1" or "0" instead of "true"/"false"; for example, putBooleanToInt("state", true)
         * stores "1".
         */
        public String putBooleanToInt(String key, boolean value)
        {
            return put(key, value ? 1 : 0);
        }
    }

    /**
     * The id is sent as given; the handler gets the parsed detail or an error object.
     */
    public void getNotificationDetail(String id,
                                  final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void,Void,FastJSONObject>(){
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try{
                    Http.HttpBuilder hb = new Http.HttpBuilder(
                            api_rootUrl);
                    hb.queryStringWithDefault("r", "notifications/detail");
                    hb.formBody("id",id);
                    String ret = hb.post();
                    object = FastJSONObject.parseObject(ret);
                }
                catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027,"" + e.getMessage(), "register");
                }
                return object;
            }

            @Override
            protected void onPostExecute(FastJSONObject result) {
                super.onPostExecute(result);
                if(handler != null)
                {
                    handler.onFinish(result);
                }
            }
        }.execute();
    }

    /**
     * Code request for binding a mobile number; the handler gets the parsed reply.
     */
    public void requestBindMobileVerifyCode(String mobile, String countryCode,
                                       final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void,Void,FastJSONObject>(){
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try{
                    Http.HttpBuilder hb = new Http.HttpBuilder(
                            api_rootUrl);
                    hb.queryStringWithDefault("r", "getBindMobileVerifier");
                    hb.formBody("mobile",mobile,"countryCode",countryCode);
                    String ret = hb.post();
                    object = FastJSONObject.parseObject(ret);
                }
                catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027,"" + e.getMessage(), "register");
                }
                return object;
            }

            @Override
            protected void onPostExecute(FastJSONObject result) {
                super.onPostExecute(result);
                if(handler != null)
                {
                    handler.onFinish(result);
                }
            }
        }.execute();
    }

    /**
     * codeType goes as type, and account_type is a separate field; all five values are strings
     * sent unchanged.
     */
    public void checkVerifyCode(String code,String codeType, String countryCode,String account,String account_type,
                                           final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void,Void,FastJSONObject>(){
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try{
                    Http.HttpBuilder hb = new Http.HttpBuilder(
                            api_rootUrl);
                    hb.queryStringWithDefault("r", "oauth/checkCode");
                    hb.formBody("code",code,"type",codeType,"account",account,"account_type",account_type,"countryCode",countryCode);
                    String ret = hb.post();
                    object = FastJSONObject.parseObject(ret);
                }
                catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027,"" + e.getMessage(), "register");
                }
                return object;
            }

            @Override
            protected void onPostExecute(FastJSONObject result) {
                super.onPostExecute(result);
                if(handler != null)
                {
                    handler.onFinish(result);
                }
            }
        }.execute();
    }

    /**
     * type names which binding to clear and is sent as given.
     */
    public void unBind(String type,
                       final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void,Void,FastJSONObject>(){
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try{
                    Http.HttpBuilder hb = new Http.HttpBuilder(
                            api_rootUrl);
                    hb.queryStringWithDefault("r", "bind/clear");
                    hb.formBody("type",type);
                    String ret = hb.post();
                    object = FastJSONObject.parseObject(ret);
                }
                catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027,"" + e.getMessage(), "register");
                }
                return object;
            }

            @Override
            protected void onPostExecute(FastJSONObject result) {
                super.onPostExecute(result);
                if(handler != null)
                {
                    handler.onFinish(result);
                }
            }
        }.execute();
    }

    /**
     * Code request for binding an email address; the handler reads the outcome from the reply.
     */
    public void requestBindEmailVerifyCode(String email,
                                       final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void,Void,FastJSONObject>(){
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try{
                    Http.HttpBuilder hb = new Http.HttpBuilder(
                            api_rootUrl);
                    hb.queryStringWithDefault("r", "bind/emailVerifierCode");
                    hb.formBody("email",email);
                    String ret = hb.post();
                    object = FastJSONObject.parseObject(ret);
                }
                catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027,"" + e.getMessage(), "register");
                }
                return object;
            }

            @Override
            protected void onPostExecute(FastJSONObject result) {
                super.onPostExecute(result);
                if(handler != null)
                {
                    handler.onFinish(result);
                }
            }
        }.execute();
    }

    /**
     * invite_user_list is a string the caller formats, sent as one field.
     */
    public void notifyThirdPartyInviteFriend(String invite_id, String invite_user_list, String type,
                                       final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void,Void,FastJSONObject>(){
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try{
                    Http.HttpBuilder hb = new Http.HttpBuilder(
                            api_rootUrl);
                    hb.queryStringWithDefault("r", "friends/invite");
                    hb.formBody("invite_id",invite_id,"invite_user_list",invite_user_list,"type",type);
                    String ret = hb.post();
                    object = FastJSONObject.parseObject(ret);
                }
                catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027,"" + e.getMessage(), "register");
                }
                return object;
            }

            @Override
            protected void onPostExecute(FastJSONObject result) {
                super.onPostExecute(result);
                if(handler != null)
                {
                    handler.onFinish(result);
                }
            }
        }.execute();
    }

    /**
     * uid and type pass through unchanged to friends/add.
     */
    public void addFriend(String uid,String type,
                           final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void,Void,FastJSONObject>(){
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try{
                    Http.HttpBuilder hb = new Http.HttpBuilder(
                            api_rootUrl);
                    hb.queryStringWithDefault("r", "friends/add");
                    hb.formBody("uid",uid,"type",type);
                    String ret = hb.post();
                    object = FastJSONObject.parseObject(ret);
                }
                catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027,"" + e.getMessage(), "register");
                }
                return object;
            }

            @Override
            protected void onPostExecute(FastJSONObject result) {
                super.onPostExecute(result);
                if(handler != null)
                {
                    handler.onFinish(result);
                }
            }
        }.execute();
    }

    /**
     * sex is an int sent as decimal text.
     */
    public void updateSex(final int sex,final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void,Void,FastJSONObject>(){
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try{
                    Http.HttpBuilder hb = new Http.HttpBuilder(
                            api_rootUrl);
                    hb.queryStringWithDefault("r", "users/updateSex");
                    hb.formBody("sex",sex+"");
                    String ret = hb.post();
                    object = FastJSONObject.parseObject(ret);
                }
                catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027,"" + e.getMessage(), "register");
                }
                return object;
            }

            @Override
            protected void onPostExecute(FastJSONObject result) {
                super.onPostExecute(result);
                if(handler != null)
                {
                    handler.onFinish(result);
                }
            }
        }.execute();
    }

    /**
     * A ParamMap holds the form so the optional share tokens can be added only when given; the
     * map's sorted keys set the field order.
     */
    public void likeFeed(String id,String action ,String fb_token,String tw_token,String tw_secret,
                          final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void,Void,FastJSONObject>(){
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try{
                    Http.HttpBuilder hb = new Http.HttpBuilder(
                            api_rootUrl);
                    hb.queryStringWithDefault("r", "statuses/like");

                    ParamMap postParams = new ParamMap();
                    postParams.put("id",id);
                    postParams.put("action",action);
                    // Each token must be both non-null and non-empty to be sent.
                    if(fb_token != null && fb_token.equals("") == false)
                    {
                        postParams.put("fb_token",fb_token);
                    }
                    if(tw_token != null && tw_token.equals("") == false)
                    {
                        postParams.put("tw_token",tw_token);
                    }
                    if(tw_secret != null && tw_secret.equals("") == false)
                    {
                        postParams.put("tw_secret",tw_secret);
                    }
                    hb.formBody(postParams);
                    String ret = hb.post();
                    object = FastJSONObject.parseObject(ret);
                }
                catch (Exception e) {
                    // Unlike most methods here, the error object is tagged with this method's own
                    // name.
                    object = ERROR_CODE.createErrorJsonObj(-10027,"" + e.getMessage(), "likeFeed");
                }
                return object;
            }

            @Override
            protected void onPostExecute(FastJSONObject result) {
                super.onPostExecute(result);
                if(handler != null)
                {
                    handler.onFinish(result);
                }
            }
        }.execute();
    }

    /**
     *  获取群列表
     * @param count
     * @param prev_cursor
     * @param handler
     */
    public void getGroupList(String count,String prev_cursor,
                                       final DigiJsonHttpResponseHandler handler) {
        // Group list paged by prev_cursor; count and prev_cursor are strings sent as given.
        new NetworkAsyncTask<Void,Void,FastJSONObject>(){
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try{
                    Http.HttpBuilder hb = new Http.HttpBuilder(
                            api_rootUrl);
                    hb.formBody("count",count,"prev_cursor",prev_cursor);
                    hb.queryStringWithDefault("r", "chat/groupList");
                    String ret = hb.post();
                    object = FastJSONObject.parseObject(ret);
                }
                catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027,"" + e.getMessage(), "register");
                }
                return object;
            }

            @Override
            protected void onPostExecute(FastJSONObject result) {
                super.onPostExecute(result);
                if(handler != null)
                {
                    handler.onFinish(result);
                }
            }
        }.execute();
    }

    /**
     * 获取群组详细
     * @param id
     * @param handler
     */
    public void getGroupDetail(String id,
                                     final DigiJsonHttpResponseHandler handler) {
        // The group id is sent under the key id.
        new NetworkAsyncTask<Void,Void,FastJSONObject>(){
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try{
                    Http.HttpBuilder hb = new Http.HttpBuilder(
                            api_rootUrl);
                    hb.formBody("id",id);
                    hb.queryStringWithDefault("r", "group/detail");
                    String ret = hb.post();
                    object = FastJSONObject.parseObject(ret);
                }
                catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027,"" + e.getMessage(), "register");
                }
                return object;
            }

            @Override
            protected void onPostExecute(FastJSONObject result) {
                super.onPostExecute(result);
                if(handler != null)
                {
                    handler.onFinish(result);
                }
            }
        }.execute();
    }

    /**
     * 获取群成员列表
     * @param group_id
     * @param count
     * @param prev_cursor
     * @param handler
     */
    public void getGroupMemberList(String group_id,String count,String prev_cursor,
                               final DigiJsonHttpResponseHandler handler) {
        // group_id goes under the key id, paged like getGroupList.
        new NetworkAsyncTask<Void,Void,FastJSONObject>(){
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try{
                    Http.HttpBuilder hb = new Http.HttpBuilder(
                            api_rootUrl);
                    hb.formBody("id",group_id,"count",count,"prev_cursor",prev_cursor);
                    hb.queryStringWithDefault("r", "group/memberList");
                    String ret = hb.post();
                    object = FastJSONObject.parseObject(ret);
                }
                catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027,"" + e.getMessage(), "register");
                }
                return object;
            }

            @Override
            protected void onPostExecute(FastJSONObject result) {
                super.onPostExecute(result);
                if(handler != null)
                {
                    handler.onFinish(result);
                }
            }
        }.execute();
    }

    /**
     * 获取关注列表
     *
     * @param user_id
     * @param count
     * @param prev_cursor
     * @param handler
     */
    public void getFollowList(int user_id,String count,String prev_cursor,
                                       final DigiJsonHttpResponseHandler handler) {
        // Users followed by user_id, an int sent as decimal text.
        new NetworkAsyncTask<Void,Void,FastJSONObject>(){
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try{
                    Http.HttpBuilder hb = new Http.HttpBuilder(
                            api_rootUrl);
                    hb.formBody("user_id",user_id+"","count",count,"prev_cursor",prev_cursor);
                    hb.queryStringWithDefault("r", "follow/list");
                    String ret = hb.post();
                    object = FastJSONObject.parseObject(ret);
                }
                catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027,"" + e.getMessage(), "register");
                }
                return object;
            }

            @Override
            protected void onPostExecute(FastJSONObject result) {
                super.onPostExecute(result);
                if(handler != null)
                {
                    handler.onFinish(result);
                }
            }
        }.execute();
    }

    /**
     * 获取粉丝列表
     *
     * @param user_id
     * @param count
     * @param prev_cursor
     * @param handler
     */
    public void getFansList(int user_id,String count,String prev_cursor,
                              final DigiJsonHttpResponseHandler handler) {
        // Same paging as getFollowList, for the users following user_id.
        new NetworkAsyncTask<Void,Void,FastJSONObject>(){
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try{
                    Http.HttpBuilder hb = new Http.HttpBuilder(
                            api_rootUrl);
                    hb.formBody("user_id",user_id+"","count",count,"prev_cursor",prev_cursor);
                    hb.queryStringWithDefault("r", "follow/fanslist");
                    String ret = hb.post();
                    object = FastJSONObject.parseObject(ret);
                }
                catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027,"" + e.getMessage(), "register");
                }
                return object;
            }

            @Override
            protected void onPostExecute(FastJSONObject result) {
                super.onPostExecute(result);
                if(handler != null)
                {
                    handler.onFinish(result);
                }
            }
        }.execute();
    }

    /**
     * 用户之间聊天标记已读
     * @param sessionId
     * @param messageId
     * @param handler
     */
    public void markChatMessageAsRead(int sessionId,int messageId,
                                   final DigiJsonHttpResponseHandler handler) {
        // Both ids are ints sent as decimal text, under messageId and session_id.
        new NetworkAsyncTask<Void,Void,FastJSONObject>(){
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try{
                    Http.HttpBuilder hb = new Http.HttpBuilder(
                            api_rootUrl);
                    hb.formBody("messageId",messageId+"","session_id",sessionId+"");
                    hb.queryStringWithDefault("r", "chat/markread");
                    String ret = hb.post();
                    object = FastJSONObject.parseObject(ret);
                }
                catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027,"" + e.getMessage(), "register");
                }
                return object;
            }

            @Override
            protected void onPostExecute(FastJSONObject result) {
                super.onPostExecute(result);
                if(handler != null)
                {
                    handler.onFinish(result);
                }
            }
        }.execute();
    }

     /**
     * 标记语音已读
     * @param sessionId
     * @param messageId
     * @param handler
     */
    public void markVoicePlayed(int sessionId,int messageId,
                                      final DigiJsonHttpResponseHandler handler) {
        // Same fields as markChatMessageAsRead, for a voice message that has been played.
        new NetworkAsyncTask<Void,Void,FastJSONObject>(){
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try{
                    Http.HttpBuilder hb = new Http.HttpBuilder(
                            api_rootUrl);
                    hb.formBody("messageId",messageId+"","session_id",sessionId+"");
                    hb.queryStringWithDefault("r", "chat/markVoicePlayed");
                    String ret = hb.post();
                    object = FastJSONObject.parseObject(ret);
                }
                catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027,"" + e.getMessage(), "register");
                }
                return object;
            }

            @Override
            protected void onPostExecute(FastJSONObject result) {
                super.onPostExecute(result);
                if(handler != null)
                {
                    handler.onFinish(result);
                }
            }
        }.execute();
    }

    /**
     * isEnable becomes state "1" or "0"; the long id is sent as gid.
     */
    public void enableGroupPush(final long id,String type,final boolean isEnable,
                                            final DigiJsonHttpResponseHandler handler)
    {
        new NetworkAsyncTask<Void,Void,FastJSONObject>(){
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try{
                    Http.HttpBuilder hb = new Http.HttpBuilder(
                            api_rootUrl);
                    hb.formBody("gid",id+"","type",type,"state",isEnable ? "1" : "0");
                    hb.queryStringWithDefault("r", "group/updateGroupPushStateForUser");
                    String ret = hb.post();
                    object = FastJSONObject.parseObject(ret);
                }
                catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027,"" + e.getMessage(), "register");
                }
                return object;
            }

            @Override
            protected void onPostExecute(FastJSONObject result) {
                super.onPostExecute(result);
                if(handler != null)
                {
                    handler.onFinish(result);
                }
            }
        }.execute();
    }

    /**
     *
     * @param friend_uid long
     * @param isEnable boolean 是否开启推送
     * @param handler DigiJsonHttpResponseHandler
     */
    public void enableFriendPush(final long friend_uid,final boolean isEnable,
                               final DigiJsonHttpResponseHandler handler)
    {
        // isEnable becomes isReceive "1" or "0" for friend_uid.
        new NetworkAsyncTask<Void,Void,FastJSONObject>(){
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try{
                    Http.HttpBuilder hb = new Http.HttpBuilder(
                            api_rootUrl);
                    hb.formBody("friend_uid",friend_uid+"","isReceive",isEnable ? "1" : "0");
                    hb.queryStringWithDefault("r", "friends/setFriendsNotification");
                    String ret = hb.post();
                    object = FastJSONObject.parseObject(ret);
                }
                catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027,"" + e.getMessage(), "register");
                }
                return object;
            }

            @Override
            protected void onPostExecute(FastJSONObject result) {
                super.onPostExecute(result);
                if(handler != null)
                {
                    handler.onFinish(result);
                }
            }
        }.execute();
    }

    /**
     * 获取开启推送的群列表
     * @param handler
     */
    public void getOpenPushGroupList(final GetDataListener<int[]> handler)
    {
        // Collects gid values from two arrays. The first pass adds up their lengths to size the
        // result and the second copies in order: 2 entries under discusslist and 3 under list give
        // a 5-element array, discussion ids first.
        new NetworkAsyncTask<Void,Void,int[]>(){
            protected int[] doInBackground(Void... params) {
                int[] data = null;
                try{
                    Http.HttpBuilder hb = new Http.HttpBuilder(
                            api_rootUrl);
                    hb.queryStringWithDefault("r", "group/getOpenPushGroupList");
                    String ret = hb.post();
                    FastJSONObject obj = FastJSONObject.parseObject(ret);

                    // An error reply gives null, which the listener sees as -10027, the same as a
                    // network failure.
                    if(ERROR_CODE.hasSystemErrorCode(obj)) return null;

                    int dataCount = 0;
                    String[] keys = {"discusslist","list"};
                    for(int i=0;i<keys.length;i++) {
                        FastJSONArray tempArray = obj.optJSONArray(keys[i]);
                        if (tempArray != null) {
                            dataCount += tempArray.length();
                        }
                    }

                    data = new int[dataCount];
                    int count = 0;
                    for(int i=0;i<keys.length;i++) {
                        FastJSONArray tempArray = obj.optJSONArray(keys[i]);
                        if (tempArray != null) {
                            for (int j = 0; j < tempArray.length(); j++) {
                                int sessionId = tempArray.optJSONObject(j).optInt("gid");
                                data[count] = sessionId;
                                count++;
                            }
                        }
                    }
                }
                catch (Exception e) {
                    // Any exception also gives null, so the listener can't tell an error reply
                    // from a network failure.
                    data = null;
                }
                return data;
            }

            @Override
            protected void onPostExecute(int[] result) {
                super.onPostExecute(result);
                if(handler != null) {
                    if (result != null) {
                        handler.onGetData(result);
                    }
                    else
                    {
                        handler.onGetDataError(new ERROR_CODE.ErrorInfo(-10027, ""));
                    }
                }
            }
        }.execute();
    }

    /**
     * 已关闭接收新消息通知的好友
     * @param handler
     */
    public void getClosePushFriendList(final GetDataListener<int[]> handler)
    {
        // The fid of each list entry, in reply order. A null or error reply gives null, reported
        // as -10027.
        new NetworkAsyncTask<Void,Void,int[]>(){
            protected int[] doInBackground(Void... params) {
                int[] data = null;
                try{
                    Http.HttpBuilder hb = new Http.HttpBuilder(
                            api_rootUrl);
                    hb.queryStringWithDefault("r", "friends/getNoPushFriendList");
                    String ret = hb.post();
                    FastJSONObject obj = FastJSONObject.parseObject(ret);
                    if(obj == null || ERROR_CODE.hasSystemErrorCode(obj)) return null;

                    FastJSONArray tempArray = obj.optJSONArray("list");

                    // If list is absent and optJSONArray gives null, length() throws and the catch
                    // returns null.
                    int dataCount = tempArray.length();
                    data = new int[dataCount];
                    for(int i=0;i<dataCount;i++) {
                        int sessionId = tempArray.optJSONObject(i).optInt("fid");
                        data[i] = sessionId;
                    }
                }
                catch (Exception e) {
                    Log.e("NetworkEngine", "", e);
                    return null;
                }
                return data;
            }

            @Override
            protected void onPostExecute(int[] result) {
                super.onPostExecute(result);
                if(handler != null) {
                    if (result != null) {
                        handler.onGetData(result);
                    }
                    else
                    {
                        handler.onGetDataError(new ERROR_CODE.ErrorInfo(-10027, ""));
                    }
                }
            }
        }.execute();
    }


/**
 * Sends requests to the server API in background tasks and passes the results to a handler.
 */
	
	
	public void enableInApp(final long sessionId, final String type, final boolean isEnable, final DigiJsonHttpResponseHandler handler){

        // For example, isEnable false sends state "1"; the long session id goes as gid.
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject jsonResponse;
                Http.HttpBuilder hb;
                try {
                    // the server expects "1" when in-app push is rejected
                    hb = new Http.HttpBuilder(api_rootUrl)
                            .queryStringWithDefault("r", "chat/setRecvPushInApp")
                            .formBody("gid", "" + sessionId, "type", type, "state", "" + (isEnable ? "0":"1"));
                    String ret = hb.post();

                    jsonResponse = FastJSONObject.parseObject(ret);

                } catch (Exception e) {
                    jsonResponse = ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "register");
                }
                return jsonResponse;
            }

            @Override
            protected void onPostExecute(FastJSONObject result) {
                super.onPostExecute(result);
                if (handler != null)
                    handler.onFinish(result);
            }
        }.execute();
	}
	

	
	/**
	 * The reply's list object holds three arrays, discuss, group and friend, of plain ints. Their
	 * values are flattened in that order into one array, with no record of which kind each id was.
	 */
	public void getCloseInAppList(final GetDataListener<int[]> handler){

        new NetworkAsyncTask<Void, int[], int[]>() {

            @Override
            protected int[] doInBackground(Void... params) {
                FastJSONObject jsonResponse;
                Http.HttpBuilder hb;
                int []nids = null;
                try {
                    hb = new Http.HttpBuilder(api_rootUrl)
                            .queryStringWithDefault("r", "chat/getRejectPushInApp");
                    String ret = hb.post();

                    jsonResponse = FastJSONObject.parseObject(ret);
                    // An error reply, like any exception, gives null and then -10027 to the
                    // listener.
                    if(ERROR_CODE.hasSystemErrorCode(jsonResponse)){
                        nids = null;
                    }
                    else{
                    	jsonResponse = jsonResponse.optJSONObject("list");
                    	int elementCount = 0;
                    	String []keyList = new String[]{"discuss", "group","friend"};
                    	
                    	// first pass counts the ids, second pass copies them
                    	for(int i = 0; i < keyList.length; i++){
                    		FastJSONArray tempArray = jsonResponse.optJSONArray(keyList[i]);
                    		if(tempArray != null){
                    			elementCount += tempArray.length();
                    		}
                    	}
                    	
                    	nids = new int[elementCount];
                    	int count = 0;
                    	
                    	for(int i = 0; i < keyList.length; i++){
                    		FastJSONArray tempArray = jsonResponse.optJSONArray(keyList[i]);
                    		if(tempArray != null){
                    			for(int j = 0; j < tempArray.length(); j++){

                                    int sessionId = tempArray.optInt(j);
                                    nids[count] = sessionId;
                    				count++;
                    			}
                    		}
                    	}
                    }
                } catch (Exception e) {
                    nids = null;
                }
                return nids;
            }

            @Override
            protected void onPostExecute(int[] result) {
                super.onPostExecute(result);
                if (handler != null) {
                    if (result != null)
                        handler.onGetData(result);
                    else{
                       handler.onGetDataError(new ERROR_CODE.ErrorInfo(-10027,""));
                    }
                }
            }
        }.execute();
	}
	
	
	
	
	
	/**
	 * All four values pass through as strings; the handler reads the outcome from the reply.
	 */
	public void joinConfirm(final String id, final String uid, final String gid, final String flag, final DigiJsonHttpResponseHandler handler){

        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject jsonResponse;
                Http.HttpBuilder hb;
                try {
                    hb = new Http.HttpBuilder(api_rootUrl)
                            .queryStringWithDefault("r", "group/JoinConfirm")
                            .formBody("id", id, "uid", uid, "gid", gid, "flag", flag);
                    String ret = hb.post();

                    jsonResponse = FastJSONObject.parseObject(ret);

                } catch (Exception e) {
                    jsonResponse = ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "register");
                }

                return jsonResponse;
            }

            @Override
            protected void onPostExecute(FastJSONObject result) {
                super.onPostExecute(result);
                if (handler != null)
                    handler.onFinish(result);
            }
        }.execute();
	}
	
	
	/**
	 * Both passwords go only as MD5 digests, without the trimming resetPassword applies.
	 */
	public void updatePassword(final String old_pass, final String new_pass, final DigiJsonHttpResponseHandler handler){

        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject jsonResponse;
                Http.HttpBuilder hb;
                try {
                    hb = new Http.HttpBuilder(api_rootUrl)
                            .queryStringWithDefault("r", "account/updatePassword")
                            .formBody("old_mpass", MD5.compute(old_pass), "new_mpass", MD5.compute(new_pass));
                    String ret = hb.post();

                    jsonResponse = FastJSONObject.parseObject(ret);

                } catch (Exception e) {
                    jsonResponse = ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "register");
                }

                return jsonResponse;
            }

            @Override
            protected void onPostExecute(FastJSONObject result) {
                super.onPostExecute(result);
                if (handler != null)
                    handler.onFinish(result);
            }
        }.execute();
	}
	
	/**
	 * countryCode is sent only when non-empty; discussUids is one caller-formatted string.
	 */
	public void addFriendtoDiscuss(final String discId, final String discussUids, final String countryCode, final DigiJsonHttpResponseHandler handler){

        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject jsonResponse;
                Http.HttpBuilder hb;
                try {
                    hb = new Http.HttpBuilder(api_rootUrl)
                            .queryStringWithDefault("r", "group/addFriendtoDiscuss");
                    if (countryCode != null && !countryCode.equals("")) {
                        hb.formBody("discId", discId, "discussUids", discussUids, "countryCode", countryCode);

                    } else {
                        hb.formBody("discId", discId, "discussUids", discussUids);
                    }
                    String ret = hb.post();

                    jsonResponse = FastJSONObject.parseObject(ret);

                } catch (Exception e) {
                    jsonResponse = ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "register");
                }

                return jsonResponse;
            }

            @Override
            protected void onPostExecute(FastJSONObject result) {
                super.onPostExecute(result);
                if (handler != null)
                    handler.onFinish(result);
            }
        }.execute();
	}
	
	/**
	 * The discuss id goes as discId; the handler reads the members from the reply.
	 */
	public void getDiscussMemberList(final String discId, final DigiJsonHttpResponseHandler handler){

        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject jsonResponse;
                Http.HttpBuilder hb;
                try {
                    hb = new Http.HttpBuilder(api_rootUrl)
                            .queryStringWithDefault("r", "group/memberListDisc")
                            .formBody("discId", discId);
                    String ret = hb.post();

                    jsonResponse = FastJSONObject.parseObject(ret);

                } catch (Exception e) {
                    jsonResponse = ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "register");
                }

                return jsonResponse;
            }

            @Override
            protected void onPostExecute(FastJSONObject result) {
                super.onPostExecute(result);
                if (handler != null)
                    handler.onFinish(result);
            }
        }.execute();
	}
	
	/**
	 * discussUids is sent only when non-empty; client_time and message_id go as given.
	 */
	public void updateDiscName(final String discId, final String discussUids, final String client_time, final String message_id, final String discName, final DigiJsonHttpResponseHandler handler){

        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject jsonResponse;
                Http.HttpBuilder hb;
                try {
                    hb = new Http.HttpBuilder(api_rootUrl)
                            .queryStringWithDefault("r", "group/updateDiscName");
                    if (discussUids != null && !discussUids.equals("")) {
                        hb.formBody("discId", discId, "client_time", client_time, "message_id", message_id, "discName", discName, "discussUids", discussUids);

                    } else {
                        hb.formBody("discId", discId, "client_time", client_time, "message_id", message_id, "discName", discName);
                    }
                    String ret = hb.post();

                    jsonResponse = FastJSONObject.parseObject(ret);

                } catch (Exception e) {
                    jsonResponse = ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "register");
                }

                return jsonResponse;
            }

            @Override
            protected void onPostExecute(FastJSONObject result) {
                super.onPostExecute(result);
                if (handler != null)
                    handler.onFinish(result);
            }
        }.execute();
	}
	
	/**
	 * The discuss id is sent under gid, not discId.
	 */
	public void exitDisc(final String discId, final DigiJsonHttpResponseHandler handler){

        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject jsonResponse;
                Http.HttpBuilder hb;
                try {
                    hb = new Http.HttpBuilder(api_rootUrl)
                            .queryStringWithDefault("r", "group/leaveDiscGrp");
                    hb.formBody("gid", discId);
                    String ret = hb.post();

                    jsonResponse = FastJSONObject.parseObject(ret);

                } catch (Exception e) {
                    jsonResponse = ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "register");
                }

                return jsonResponse;
            }

            @Override
            protected void onPostExecute(FastJSONObject result) {
                super.onPostExecute(result);
                if (handler != null)
                    handler.onFinish(result);
            }
        }.execute();

	}
	
	/**
	 * Only URLs under the current API host followed by "/" are posted to; any other URL gets an
	 * error object tagged qrCodeBind without a request. The scanned URL itself is the target, with
	 * from=DigiApp added to its query.
	 */
	public void qrCodeBind(final String szParam, final DigiJsonHttpResponseHandler handler){

        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject jsonResponse;
                Http.HttpBuilder hb;
                try {
                    // szParam is the full URL read from the QR code
                    if (!szParam.startsWith(AVC.getApiHost() + "/")) {
                        return ERROR_CODE.createErrorJsonObj(-10027, "", "qrCodeBind");
                    }
                    hb = new Http.HttpBuilder(szParam).queryStringWithDefault("from", "DigiApp");
                    String ret = hb.post();

                    jsonResponse = FastJSONObject.parseObject(ret);

                } catch (Exception e) {
                    jsonResponse = ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "register");
                }

                return jsonResponse;
            }

            @Override
            protected void onPostExecute(FastJSONObject result) {
                super.onPostExecute(result);
                if (handler != null)
                    handler.onFinish(result);
            }
        }.execute();
	}
	
	public void GetLikeList(final String feed_id, final int count, final String newID, final int type, final DigiJsonHttpResponseHandler handler){
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject jsonResponse;
                Http.HttpBuilder hb;
                try {
                    // newID is the paging cursor, sent as prev_cursor; count and type are ints
                    // sent as text.
                    hb = new Http.HttpBuilder(api_rootUrl)
                            .formBody("feed_id", feed_id, "count", "" + count, "prev_cursor", newID, "type", "" + type)
                    ;
                    // logged-in users and guests use different endpoints
                    if (LoginInfo.getSingleton().isValid()) {
                        hb.queryStringWithDefault("r", "statuses/likelist");
                    } else {
                        hb.queryStringWithDefault("r", "feedList/likelist");
                    }

                    String ret = hb.post();
                    jsonResponse = FastJSONObject.parseObject(ret);
                } catch (Exception e) {
                    jsonResponse = ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "register");
                }
                return jsonResponse;
            }

            @Override
            protected void onPostExecute(FastJSONObject result) {
                super.onPostExecute(result);
                if (handler != null)
                    handler.onFinish(result);
            }
        }.execute();
	}
	
	/**
	 * Reads the voice file into memory and posts it as the body of statuses/CommentBin. The int
	 * returned is always 0 and says nothing about the request, which finishes later on the pool.
	 */
	public int replyPost(final String id, final String has_voice, final String voice_type, final String voice_file,
            final String temp_id, final String reply_comment, final String fb_token, final String tw_token, final String tw_secret, final DigiJsonHttpResponseHandler handler){

        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject jsonResponse;
                Http.HttpBuilder hb;
                try {
                    File f = new File(voice_file);
                    // Only an existing regular file of 1 to 100,000,000 bytes is sent; anything
                    // else gives an error object tagged replyPost without a request. The cap also
                    // keeps the length inside int range for the cast below.
                    if (f.exists() && f.isDirectory() == false && f.length() != 0 && f.length() <= 100000000L) {
                        int len = (int) f.length();
                        byte[] data = new byte[len];

                        InputStream is = new FileInputStream(f);
                        is.read(data);
                        is.close();
                        hb = new Http.HttpBuilder(api_rootUrl);

                        hb.queryStringWithDefault("r", "statuses/CommentBin", "id", id, "has_voice", has_voice, "voice_type", "high", "temp_id", temp_id, "reply_comment", reply_comment);

                        // Each share token is added only when it is non-null and non-empty.
                        if (fb_token != null && !fb_token.equals("")) {
                            hb.appendqueryString("fb_token", fb_token);
                        }
                        if (tw_token != null && !tw_token.equals("")) {
                            hb.appendqueryString("tw_token", tw_token);
                        }
                        if (tw_secret != null && !tw_secret.equals("")) {
                            hb.appendqueryString("tw_secret", tw_secret);
                        }

                        // the voice file is sent as the raw request body
                        hb.body(data);
                        String ret = hb.post();
                        jsonResponse = FastJSONObject.parseObject(ret);
                    } else {
                        jsonResponse = ERROR_CODE.createErrorJsonObj(-10027, "", "replyPost");
                    }

                } catch (Exception e) {
                    jsonResponse = ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "replyPost");

                }
                return jsonResponse;
            }

            @Override
            protected void onPostExecute(FastJSONObject result) {
                super.onPostExecute(result);
                if (handler != null)
                    handler.onFinish(result);
            }
        }.execute();
        return 0;
    }
	
	/**
	 * Status details by id; the parsed reply goes to the handler.
	 */
	public void GetStatusInfo(final String id, final DigiJsonHttpResponseHandler handler){
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject jsonResponse;
                Http.HttpBuilder hb;
                try {

                    hb = new Http.HttpBuilder(api_rootUrl);
                    hb.queryStringWithDefault("r", "statuses/getStatusInfo")
                            .formBody("id", id);

                    String ret = hb.post();
                    jsonResponse = FastJSONObject.parseObject(ret);

                } catch (Exception e) {
                    jsonResponse = ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "replyPost");
                }
                return jsonResponse;
            }

            @Override
            protected void onPostExecute(FastJSONObject result) {
                super.onPostExecute(result);
                if (handler != null)
                    handler.onFinish(result);
            }
        }.execute();
	}
	
	/**
	 * Sends nothing beyond the action; the handler gets the parsed tag list or an error object.
	 */
	public void GetHotTagList(final DigiJsonHttpResponseHandler handler){

        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject jsonResponse;
                Http.HttpBuilder hb;
                try {

                    hb = new Http.HttpBuilder(api_rootUrl);
                    hb.queryStringWithDefault("r", "statuses/tag_hot");

                    String ret = hb.post();
                    jsonResponse = FastJSONObject.parseObject(ret);

                } catch (Exception e) {
                    jsonResponse = ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "GetHotTagList");
                }
                return jsonResponse;
            }

            @Override
            protected void onPostExecute(FastJSONObject result) {
                super.onPostExecute(result);
                if (handler != null)
                    handler.onFinish(result);
            }
        }.execute();
	}
	
	/**
	 * id, report and type pass through unchanged.
	 */
	public void ReportPost(final String id, final String report, final String type, final DigiJsonHttpResponseHandler handler){

        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject jsonResponse;
                Http.HttpBuilder hb;
                try {

                    hb = new Http.HttpBuilder(api_rootUrl);
                    hb.queryStringWithDefault("r", "Blocks/ReportFeed")
                            .formBody("id", id, "report", report, "type", type);

                    String ret = hb.post();
                    jsonResponse = FastJSONObject.parseObject(ret);

                } catch (Exception e) {
                    jsonResponse = ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "GetHotTagList");
                }
                return jsonResponse;
            }

            @Override
            protected void onPostExecute(FastJSONObject result) {
                super.onPostExecute(result);
                if (handler != null)
                    handler.onFinish(result);
            }
        }.execute();
	}
	
	/**
	 * mute is sent as given for the feed.
	 */
	public void mutePost(final String feed_id, final String mute, final DigiJsonHttpResponseHandler handler){

        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject jsonResponse;
                Http.HttpBuilder hb;
                try {

                    hb = new Http.HttpBuilder(api_rootUrl);
                    hb.queryStringWithDefault("r", "Notifications/mutePost")
                            .formBody("feed_id", feed_id, "mute", mute);

                    String ret = hb.post();
                    jsonResponse = FastJSONObject.parseObject(ret);

                } catch (Exception e) {
                    jsonResponse = ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "GetHotTagList");
                }
                return jsonResponse;
            }

            @Override
            protected void onPostExecute(FastJSONObject result) {
                super.onPostExecute(result);
                if (handler != null)
                    handler.onFinish(result);
            }
        }.execute();
	}
	
	/**
	 * id and prev_cursor are sent as given; the handler reads the count from the reply.
	 */
	public void checkNewComment(final String id, final String prev_cursor, final DigiJsonHttpResponseHandler handler){

        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject jsonResponse;
                Http.HttpBuilder hb;
                try {

                    hb = new Http.HttpBuilder(api_rootUrl);
                    hb.queryStringWithDefault("r", "statuses/commentnum")
                            .formBody("id", id, "prev_cursor", prev_cursor);

                    String ret = hb.post();
                    jsonResponse = FastJSONObject.parseObject(ret);

                } catch (Exception e) {
                    jsonResponse = ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "GetHotTagList");
                }
                return jsonResponse;
            }

            @Override
            protected void onPostExecute(FastJSONObject result) {
                super.onPostExecute(result);
                if (handler != null)
                    handler.onFinish(result);
            }
        }.execute();
	}
	
	/**
	 * enable_comment is sent as given for the feed.
	 */
	public void enableComment(final String feed_id, final String enable_comment, final DigiJsonHttpResponseHandler handler){

        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject jsonResponse;
                Http.HttpBuilder hb;
                try {

                    hb = new Http.HttpBuilder(api_rootUrl);
                    hb.queryStringWithDefault("r", "statuses/enableComment")
                            .formBody("feed_id", feed_id, "enable_comment", enable_comment);

                    String ret = hb.post();
                    jsonResponse = FastJSONObject.parseObject(ret);

                } catch (Exception e) {
                    jsonResponse = ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "GetHotTagList");
                }
                return jsonResponse;
            }

            @Override
            protected void onPostExecute(FastJSONObject result) {
                super.onPostExecute(result);
                if (handler != null)
                    handler.onFinish(result);
            }
        }.execute();
	}
	
	/**
	 * Sends only the action; the handler gets the parsed city information or an error object.
	 */
	public void getCityInfo(final DigiJsonHttpResponseHandler handler){
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject jsonResponse;
                Http.HttpBuilder hb;
                try {
                    // this request always goes to a fixed host, not to api_rootUrl
                    if (AVC.isAlpha() == true) {
                        hb = new Http.HttpBuilder(AVC.getApiHost() + "/api.php");
                    } else {
                        hb = new Http.HttpBuilder(AVC.getApiHost() + "/api.php");
                    }

                    hb.queryStringWithDefault("r", "statuses/getCityInfo");

                    String ret = hb.post();
                    jsonResponse = FastJSONObject.parseObject(ret);

                } catch (Exception e) {
                    jsonResponse = ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "GetHotTagList");
                }
                return jsonResponse;
            }

            @Override
            protected void onPostExecute(FastJSONObject result) {
                super.onPostExecute(result);
                if (handler != null)
                    handler.onFinish(result);
            }
        }.execute();
	}
	
	/**
	 * Told true only when the server answers with status 1.
	 */
	public interface EnableVideoAlbumCallback {
		void onVideoAlbumEnable(boolean enable);
	}

	/** Turns the cloud album on for this account (r=cloudAlbum/enable; status 1 is success). */
	public void enableVideoAlbum(Context context, final EnableVideoAlbumCallback callback) {
		new NetworkAsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					Http.HttpBuilder hb = new Http.HttpBuilder(AVC.getApiHost() + "/api.php");
					hb.queryStringWithDefault("r", "cloudAlbum/enable");
					// A status other than 1, a missing status, or any failure all report false.
					return FastJSONObject.parseObject(hb.post()).getIntValue("status") == 1;
				} catch (Exception e) {
					Log.e(LOGTAG, "", e);
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (callback != null)
					callback.onVideoAlbumEnable(result);
			}
		}.execute();
	}

	/**
	 * The error code passed is always -1 from getLocationNameFromGoogle, whatever failed.
	 */
	public interface GetLocationNameListener {
		void onGetLocationSuccess(String locationName);

		void onGetLocationError(int errorCode);
	}

	/**
	 * The address at the coordinates, from the geocoding service's reverse lookup (its first
	 * result's formatted_address); the listener hears on the UI thread.
	 */
	public AsyncTask getLocationNameFromGoogle(final double lat, final double lng,
			final GetLocationNameListener listener) {
		return new NetworkAsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				try {
					// A GET built with queryString rather than queryStringWithDefault, unlike the
					// API calls. latlng is "lat,lng" in the default text form of the two doubles.
					Http.HttpBuilder hb = new Http.HttpBuilder(AVC.getApiHost() + "/maps/api/geocode/json");
					hb.queryString("latlng", lat + "," + lng, "sensor", "true");
					FastJSONObject jo = FastJSONObject.parseObject(hb.get());
					FastJSONArray results = jo.getJSONArray("results");
					// Success needs status "OK" and a non-empty results array, and returns the
					// first result's formatted_address. Everything else gives null.
					if ("OK".equals(jo.getString("status")) && results != null && results.length() > 0) {
						return results.getJSONObject(0).getString("formatted_address");
					}
				} catch (Exception e) {
					Log.e(LOGTAG, "", e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (listener == null)
					return;
				if (result != null)
					listener.onGetLocationSuccess(result);
				else
					listener.onGetLocationError(-1);
			}
		}.execute();
	}

	/**
	 * The handler always gets an object: the wrapped array or an error object.
	 */
	public void searchDigiUser(final String keyword, final DigiJsonHttpResponseHandler handler){

        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject jsonResponse;
                Http.HttpBuilder hb;
                try {

                    hb = new Http.HttpBuilder(api_rootUrl);
                    hb.queryStringWithDefault("r", "search/search_digi_user")
                            .formBody("keyword", keyword);

                    // the server answers with a bare array, wrapped here under "array"
                    String ret = hb.post();
                    FastJSONArray jsonArray = FastJSONArray.parseArray(ret);
                    jsonResponse = new FastJSONObject();
                    jsonResponse.put("array", jsonArray);

                } catch (Exception e) {
                    jsonResponse = ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "GetHotTagList");
                }
                return jsonResponse;
            }

            @Override
            protected void onPostExecute(FastJSONObject result) {
                super.onPostExecute(result);
                if (handler != null)
                    handler.onFinish(result);
            }
        }.execute();
	}
	


	/**
	 * fansUid goes as uid.
	 */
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

	/**
	 * Both ids pass through as strings; deteleComment, the overload with a database, also updates
	 * the cache.
	 */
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

	/**
	 * The token and secret go as access_token and access_token_secret. The handler reads the login
	 * result itself, unlike the LoginListener paths.
	 */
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

	/**
	 * All four fields are strings sent as given.
	 */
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

	/**
	 * allow_follow is sent as given; the stored profile isn't updated here.
	 */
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

	/**
	 * allow_friend is sent as given; the stored profile isn't updated here.
	 */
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

	/**
	 * family_safe is sent as given; the stored profile isn't updated here.
	 */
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

	/**
	 * type is an int sent as decimal text; blocks/user is a different action from the ones
	 * setBlackListUser uses.
	 */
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

	/**
	 * The handler gets the raw reply text. A failure becomes an error object serialised to text,
	 * so an exception never reaches the handler as null.
	 */
	public void updateUserBg(final String type, final byte[] data,
			final DigiStringHttpResponseHandler handler) {

		new NetworkAsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {

				String s = null;
				try{
					Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
					hb.queryStringWithDefault("r", "users/updateBg", "type",
							type).body(data);

					s = hb.post();
				}catch(Exception e){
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

	/**
	 * Tokens are added when non-null, so empty strings are sent, unlike likeFeed's non-empty
	 * check. data is the raw body and type goes as picture_type.
	 */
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

	/**
	 * type and status are sent as given.
	 */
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

	/**
	 * Every field goes in the query string, each only when non-null; there is no form body.
	 */
	public void shareFeedForFBTW(String id, String status, String share_digi,
			String fb_token, String tw_token, String tw_secret,
			String share_type, final DigiJsonHttpResponseHandler handler) {

		new NetworkAsyncTask<Void, Void, FastJSONObject>() {
			@Override
			protected FastJSONObject doInBackground(Void... params) {
				FastJSONObject object = null;
				try{
					Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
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

	/**
	 * feed_id and type are sent as given.
	 */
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

		// Progress values are {ItemType, List of ChatItem} pairs, one per session. The result is
		// the saved session list, or null on failure.
		return new NetworkAsyncTask<Void, Object[], ChatMsgInfoManager.ItemListType>() {
			@Override
			protected ChatMsgInfoManager.ItemListType doInBackground(Void... params) {
				try{
					// The highest stored chat message id goes as next_session_id, with
					// prev_session_id 0, the status update time and a fixed count of 500.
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
						// An entry whose fromJson fails is left out of netMsg and netJsonMsg, but
						// its history is still stored and published.
						if (msgItem.fromJson(jsonMsg)) {
							netMsg.add(msgItem);
							netJsonMsg.add(jsonMsg);
						}
						
						List<Integer> serverMsgIds = new LinkedList<Integer>();
						List<ChatItem> itemList = new ArrayList<ChatItem>();

						ChatSessionInfo.Type chatType = msgItem.getChatType();
						String iconUrl = "";
						String name = "";
						int serverSessionId = msgItem.getSessionId();
						
						FastJSONArray historyJsonArray = jsonMsg.getJSONArray("history");
						for (int j = 0; j < historyJsonArray.length(); ++j) {
							FastJSONObject msgJson = historyJsonArray.getJSONObject(j);
							JChatMsg jmsg = new JChatMsg();
							jmsg.setJSONObject(msgJson);
							// For messages from id 1 the text is parsed as JSON and replaced by
							// ViewUtil.getTxtFromDiscussNoti's result; any Throwable leaves the
							// text as it was. iconUrl and name keep the previous message's values
							// in this branch.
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
							// A per-message avatar or name then overrides whatever the branch
							// chose, for every chat type.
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
						// The server ids of this batch are deleted locally before the items are
						// inserted again, so a repeated fetch replaces rows rather than adding
						// duplicates.
						DataHelper.delChatItems(serverSessionId, serverMsgIds);
						DataHelper.insertOrUpdateChatItems(itemList);
						// The last element of the history array is taken as the newest item, so
						// the order the server sends matters.
						if (!itemList.isEmpty()) {
                            msgItem.setLastChatItem(itemList.get(itemList.size() - 1));
                        }
						// Each session is published on its own as soon as its history is stored.
						publishProgress(new Object[][] { { msgItem, itemList } });
				
					}
					// saveLocalMessage may return a different list, which becomes the result.
					if (!netMsg.isEmpty()) {
						netMsg = ChatMsgInfoManager
							.saveLocalMessage(netMsg, netJsonMsg);
					}
					return netMsg;
				}catch(Exception e){
					// Failures are logged at debug level and give null, reported as -10027 after
					// any sessions already published.
					Log.d("NetworkEngine", "", e);
				}
				
				return null;
			}

			// Cancellation reports nothing to the listener.
			@Override
			protected void onCancelled(ChatMsgInfoManager.ItemListType result) {
				
			}

			@Override
			protected void onProgressUpdate(Object[]... values) {
				if (listener != null) {
					ChatMsgInfoManager.ItemListType result = new ChatMsgInfoManager.ItemListType();
					for (Object[] datas : values) {
						ChatMsgInfoManager.ItemType chatmsg = (ChatMsgInfoManager.ItemType) datas[0];
						ArrayList<ChatItem> chatItems = (ArrayList<ChatItem>) datas[1];
						ChatSessionInfo.Type t = ChatSessionInfo.Type.Single;
						// Maps the server type string to a session type: pvp_chat is Single,
						// group_chat is Group, and discuss or multi_chat is Discuss; unknown types
						// stay Single.
						if(chatmsg.getType().equals("pvp_chat")){
							t=ChatSessionInfo.Type.Single;
						} else if("group_chat".equals(chatmsg.getType())){
							t=ChatSessionInfo.Type.Group;
						} else if("discuss".equals(chatmsg.getType()) || "multi_chat".equals(chatmsg.getType())){
							t=ChatSessionInfo.Type.Discuss;
						}
						// The session is found or created by server id and the items are added to
						// it before the listener is told, so the listener sees sessions that
						// already hold the new items.
						ChatSessionInfo info = ChatSessionInfoManager.getSingleton().createOrGetSessionByServerId(chatmsg.getSessionId(), t);
						if(null != info){
							info.addDataList(chatItems, false);
						}
						result.add(chatmsg);
					}
					// One onGetData call per progress batch, each with that batch's sessions only.
					listener.onGetData(result);
				}
			}

			@Override
			protected void onPostExecute(ChatMsgInfoManager.ItemListType result) {
				if (listener != null) {
					if (result != null) {
						// Success ends with onLoadFinish rather than onGetData, because the data
						// already came through progress.
						listener.onLoadFinish();
					} else {
						listener.onGetDataError(new ERROR_CODE.ErrorInfo(-10027, ""));
					}
				}
			}
		}.execute();
	}

	/**
	 * Adds onLoadFinish, which getConversationList calls instead of onGetData once every session
	 * has been published.
	 */
	public interface GetConversationListListener extends
			GetDataListener<ChatMsgInfoManager.ItemListType> {
		public void onLoadFinish();
	}


/**
 * API request methods for notifications, follows, city and tag timelines, and the WebRTC call signalling.
 */
	
	public void getNotficationsList(final int count,final int pre,final int next,final DigiJsonHttpResponseHandler handler){
        // Notifications paged by ids: count, pre and next are ints sent as decimal text.
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try {

                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    hb.queryStringWithDefault("r", "notifications/list")
                            .formBody("count",""+count,"prev_notification_id",""+pre,"next_notification_id",""+next);

                    String ret = hb.post();
                    object = FastJSONObject.parseObject(ret);
                } catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027, "" +
                            e.getMessage(), "getNotficationsList");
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
	 * On failure the code is the reply's error_code, or -10027 when there is no reply.
	 */
	public interface NotifyBatchListener {
		void onGetSuccess(ArrayList<NotiFeedBean> list);

		void onGetError(int errorCode);
	}

	/**
	 * The feed's notifications around preId: "pre" asks for those newer than it, "post" for older
	 * ones. Each list item becomes a NotiFeedBean with its user.
	 */
	public void getNotficationsListNew(final long preId, final int count, final String type, final NotifyBatchListener listener) {
		new NetworkAsyncTask<Void, Void, FastJSONObject>() {
			@Override
			protected FastJSONObject doInBackground(Void... params) {
				try {
					Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
					hb.queryStringWithDefault("r", "notifications/list")
							.formBody("count", "" + count, "notification_id", "" + preId, "type", type);
					return FastJSONObject.parseObject(hb.post());
				} catch (Exception e) {
					return ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "getNotficationsListNew");
				}
			}

			@Override
			protected void onPostExecute(FastJSONObject result) {
				// The listener is called without a null check, so one must be given. A missing
				// reply or a reply with a system error code reports that code, or -10027.
				if (result == null || ERROR_CODE.hasSystemErrorCode(result)) {
					listener.onGetError(result == null ? -10027 : result.getIntValue("error_code"));
					return;
				}
				ArrayList<NotiFeedBean> list = new ArrayList<NotiFeedBean>();
				FastJSONArray items = result.optJSONArray("list");
				// A missing list gives an empty list, which is still a success.
				for (int i = 0; items != null && i < items.length(); i++) {
					FastJSONObject o = items.getJSONObject(i);
					NotiFeedBean bean = new NotiFeedBean(o.getLongValue("id"), o.getIntValue("notify_type"),
							o.getIntValue("notify_uid"), o.getLongValue("comment_id"), o.getString("comment_text"),
							o.getLongValue("feed_id"), o.getIntValue("feed_uid"), o.getString("feed_text"),
							o.getIntValue("feed_type"), o.getIntValue("lasttime"));
					// The embedded user is registered with UserInfoManager, and the bean it
					// returns is kept on the notification.
					bean.userBean = UserInfoManager.getSingleton().addUser(o.getJSONObject("user"));
					// The list screen reads the same item in the list's form (type, target, names).
					bean.setJson(o);
					list.add(bean);
				}
				listener.onGetSuccess(list);
			}
		}.execute();
	}

	/** Tells the server that every notification up to maxReadId has been read. */
	public void markNotification(final long maxReadId) {
		// Fire-and-forget: there is no onPostExecute, so the reply and any error are dropped.
		new NetworkAsyncTask<Void, Void, FastJSONObject>() {
			@Override
			protected FastJSONObject doInBackground(Void... params) {
				try {
					Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
					hb.queryStringWithDefault("r", "notifications/mark").formBody("max_id", "" + maxReadId);
					return FastJSONObject.parseObject(hb.post());
				} catch (Exception e) {
					return ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "markNotification");
				}
			}
		}.execute();
	}

	/** Id "0" deletes them all. */
	public void delNotificationList(String id, DigiJsonHttpResponseHandler handler) {
		delNotificationList(id, "0".equals(id) ? "all" : "id", handler);
	}

	/**
	 * accepted is an int sent as decimal text.
	 */
	public void replyFollow(final String uid,final int accepted,final DigiJsonHttpResponseHandler handler){
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try {

                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    hb.queryStringWithDefault("r", "follow/ReplyFollow")
                            .formBody("uid",uid,"accepted",""+accepted);

                    String ret = hb.post();
                    object = FastJSONObject.parseObject(ret);
                } catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027, "" +
                            e.getMessage(), "GetHotTagList");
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
	 * _type "all" sends id "0" with all "1", and "id" sends the given id with all "0"; any other
	 * value sends both fields empty.
	 */
	public void delNotificationList(final String _id,final String _type,final DigiJsonHttpResponseHandler handler){
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try {
                	String id="";
                	String type="";
                	if(_type.equals("all")){
                		id = "0";
                		type="1";
                	}else if(_type.equals("id")){
                		id = _id;
                		type="0";
                	}
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    hb.queryStringWithDefault("r", "notifications/del")
                            .formBody("id",id,"all",type);

                    String ret = hb.post();
                    object = FastJSONObject.parseObject(ret);
                } catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027, "" +
                            e.getMessage(), "GetHotTagList");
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
	 * Region, city and country code are sent even when empty, which is how getHotPostList asks for
	 * the whole world.
	 */
	public void getCityHotList(final int count,final String region,final String city,final String country_code,final int page,final DigiJsonHttpResponseHandler handler){
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try {

                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    hb.queryStringWithDefault("r", "statuses/new_city_timeline")
                            .formBody("count",""+count,"region",region,"city",city,"country_code",country_code,"page",""+page);

                    String ret = hb.post();
                    object = FastJSONObject.parseObject(ret);
                } catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027, "" +
                            e.getMessage(), "GetHotTagList");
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
	 * All five values are strings sent as given.
	 */
	public void getCityTopList(final String timeZone,final String region,final String city,final String country_code,final String date,final DigiJsonHttpResponseHandler handler){
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try {

                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    hb.queryStringWithDefault("r", "statuses/new_citytop_timeline")
                            .formBody("timeZone",timeZone,"region",region,"city",city,"country_code",country_code,"date",date);

                    String ret = hb.post();
                    object = FastJSONObject.parseObject(ret);
                } catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027, "" +
                            e.getMessage(), "GetHotTagList");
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
	 * tag is sent as given, paged by page; count and page are sent as decimal text.
	 */
	public void getTagPostList(final int count,final int page,final String tag,final DigiJsonHttpResponseHandler handler){
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try {

                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    hb.queryStringWithDefault("r", "statuses/new_tag_timeline")
                            .formBody("count",""+count,"page",""+page,"tag",tag);

                    String ret = hb.post();
                    object = FastJSONObject.parseObject(ret);
                } catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027, "" +
                            e.getMessage(), "GetHotTagList");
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
	 * Top posts for a tag, for a date in the given time zone; all strings as given.
	 */
	public void getTagTopList(final String date,final String timeZone,final String tag,final DigiJsonHttpResponseHandler handler){
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try {

                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    hb.queryStringWithDefault("r", "statuses/new_tagtop_timeline")
                            .formBody("date",date,"timeZone",timeZone,"tag",tag);

                    String ret = hb.post();
                    object = FastJSONObject.parseObject(ret);
                } catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027, "" +
                            e.getMessage(), "GetHotTagList");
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
	 * 获取大家Top数据
	 * @param date 日期
	 * @param timeZone 时区
	 * @param handler 结果回调
	 */
	public void getTopPostList(final String date,final String timeZone,final DigiJsonHttpResponseHandler handler){
		 // Same shape as getTagTopList, without a tag.
		 new NetworkAsyncTask<Void, Void, FastJSONObject>() {

	            @Override
	            protected FastJSONObject doInBackground(Void... params) {
	                FastJSONObject object;
	                try {

	                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
	                    hb.queryStringWithDefault("r", "statuses/new_top_timeline")
	                            .formBody("date",date,"timeZone",timeZone);

	                    String ret = hb.post();
	                    object = FastJSONObject.parseObject(ret);
	                } catch (Exception e) {
	                    object = ERROR_CODE.createErrorJsonObj(-10027, "" +
	                            e.getMessage(), "GetHotTagList");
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
	 * confirm is an int sent as decimal text, with the same from=DigiApp value qrCodeBind adds.
	 */
	public void sendQRCodeResult(final String uuid,final int confirm,final DigiJsonHttpResponseHandler handler){
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try {

                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    hb.queryStringWithDefault("r", "chat/chatLogin")
                            .formBody("uuid",uuid,"confirm",""+confirm,"from","DigiApp");

                    String ret = hb.post();
                    object = FastJSONObject.parseObject(ret);
                } catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027, "" +
                            e.getMessage(), "GetHotTagList");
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
	
	/*************************************************语音聊天接口**********************************************************/
	/**
	 * 语音通话登录服务器
	 * @param sessionId
	 * @param room
	 * @param offer 为null时调用audio/join，否则调用audio/newjoin
	 * @param handler
	 */
	public void RTCJoin(final String sessionId,final String room,final String offer,final DigiJsonHttpResponseHandler handler){
        // Call requests go to webrtcApiRoolUrl; the handler gets the parsed reply or an error
        // object tagged RTCJoin.
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(webrtcApiRoolUrl());
                    if(offer==null){
	                    hb.queryStringWithDefault("r", "audio/join")
	                     	 .formBody("room",room,"msg_id",sessionId);                	
                    }else{
	                    hb.queryStringWithDefault("r", "audio/newjoin")
	                     	 .formBody("room",room,"msg_id",sessionId,"offer",offer);
                    }
                    String ret = hb.post();
                
                    object = FastJSONObject.parseObject(ret);
                } catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027, "" +
                            e.getMessage(), "RTCJoin");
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
	 * 发送信令消息
	 * @param sessionId
	 * @param room
	 * @param msg
	 * @param handler
	 */
	public void RTCSendMessage(final String sessionId,final String room,final String msg,final DigiJsonHttpResponseHandler handler){
        // A signalling message relayed through audio/message; the handler gets the parsed reply.
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(webrtcApiRoolUrl());
                    hb.queryStringWithDefault("r", "audio/message")
                    		 .formBody("room",room,"message",msg,"msg_id",sessionId);
                    String ret = hb.post();
                
                    object = FastJSONObject.parseObject(ret);
                } catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027, "" +
                            e.getMessage(), "GetHotTagList");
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
	 * String variant of RTCSendMessage: the same request, but the handler gets the raw text, and a
	 * failure becomes an error object serialised to text.
	 */
	public void RTCSendMessage(final String sessionId, final String room, final String msg,final int maxResendNum,final int maxConnectNum,final long waitReceiveTime,final int timeOut,final DigiStringHttpResponseHandler handler) {


        new NetworkAsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                Http.HttpBuilder hb;
                String ret;
                try {
                    hb = new Http.HttpBuilder(webrtcApiRoolUrl());
                    hb.queryStringWithDefault("r", "audio/message")
                            .formBody("room", room, "message", msg, "msg_id", sessionId);
                    ret = hb.post();
                } catch (Exception e) {
                    ret = ERROR_CODE.createErrorJsonObj(-10027, "" +
                            e.getMessage(), "GetHotTagList").toJSONString();
                }
                return ret;
            }

            @Override
            protected void onPostExecute(String ret) {
                super.onPostExecute(ret);
                if (handler != null) {
                    handler.onFinish(ret);
                }
            }

        }.execute();
    }
    /**
     * auto is sent only when autoEndCall is true, so its value is always "1"; otherwise the field
     * is left out.
     */
    public void RTCLeave(final String sessionId, final String room, final boolean autoEndCall, final DigiStringHttpResponseHandler handler) {


        new NetworkAsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                Http.HttpBuilder hb;
                String ret;
                try {
                    hb = new Http.HttpBuilder(webrtcApiRoolUrl());
                    hb.queryStringWithDefault("r", "audio/leave");
                    if (autoEndCall) {
                        hb.formBody("room", room, "msg_id", sessionId, "auto",autoEndCall?"1":"0");
                    } else {
                        hb.formBody("room", room, "msg_id", sessionId);
                    }
                    ret = hb.post();
                } catch (Exception e) {
                    ret = ERROR_CODE.createErrorJsonObj(-10027, "" +
                            e.getMessage(), "GetHotTagList").toJSONString();
                }
                return ret;
            }

            @Override
            protected void onPostExecute(String ret) {
                super.onPostExecute(ret);
                if (handler != null) {
                    handler.onFinish(ret);
                }
            }

        }.execute();
    }
	
	/**
	 * A null offer selects audio/call; otherwise audio/newcall is used with the offer added.
	 */
	public void RTCCall(final String sessionId,final String room,final String msg,final String offer,final DigiJsonHttpResponseHandler handler){
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(webrtcApiRoolUrl());
                    if(offer==null){
                     	 hb.queryStringWithDefault("r", "audio/call");
                     	 hb.formBody("room",room,"msg_id",sessionId,"message",msg);                	
                    }else{
                    	 hb.queryStringWithDefault("r", "audio/newcall");
	                     hb.formBody("room",room,"msg_id",sessionId,"message",msg,"offer",offer);
                    }    

                    String ret = hb.post();
                
                    object = FastJSONObject.parseObject(ret);
                } catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027, "" +
                            e.getMessage(), "GetHotTagList");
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
	 * For video calls the caller's dict is changed in place, on the calling thread, with the codec
	 * flag and screen size before the task serialises it. The reply is not passed on.
	 */
	public void RTCAnswer(final String sessionId,final String room,FastJSONObject dict){
        if (WebRTCManager.getSingleton().getCallType()== WebRTCManager.CallType.Video){
            dict.put("supportH264", true);
            dict.put("screenScale", false);
            dict.put("screenWidth", GlobalContextHelper.getSingleton().getScreenWidth());
            dict.put("screenHeight", GlobalContextHelper.getSingleton().getScreenHeight());
        }

		new NetworkAsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                Http.HttpBuilder hb;
                String ret;
                try {
                    hb = new Http.HttpBuilder(webrtcApiRoolUrl());
                    hb.queryStringWithDefault("r", "audio/answer");
                    hb.formBody("room", room, "msg_id", sessionId, "message", dict.toString());
                    Log.d("WEBRTC","调用接口 audio/answer");
                    ret = hb.post();
                } catch (Exception e) {
                    ret = ERROR_CODE.createErrorJsonObj(-10027, "" +
                            e.getMessage(), "GetHotTagList").toJSONString();
                }
                return ret;

            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
            }
        }.execute();
	}
	

	
	
	/**
	 * Fire-and-forget: the reply is kept only as the task's result.
	 */
	public void RTCDecline(final String sessionId,final String room,final String msg){
       new NetworkAsyncTask<Void, Void, String>() {

           @Override
           protected String doInBackground(Void... params) {
               Http.HttpBuilder hb;
               String ret;
               try {
                   hb = new Http.HttpBuilder(webrtcApiRoolUrl());
                   hb.queryStringWithDefault("r", "audio/decline");
                   hb.formBody("room", room, "msg_id", sessionId, "message", msg);
                   ret = hb.post();
               } catch (Exception e) {
                   ret = ERROR_CODE.createErrorJsonObj(-10027, "" +
                           e.getMessage(), "GetHotTagList").toJSONString();
               }
               return ret;

           }

           @Override
           protected void onPostExecute(String result) {
               super.onPostExecute(result);
           }
       }.execute();
	}
	
	/**
	 * The reply is parsed on the main thread in onPostExecute, unlike most tasks; a parse failure
	 * becomes an error object tagged RTCMember.
	 */
	public void RTCMember(final String sessionId,final String room,final DigiJsonHttpResponseHandler handler){
       new NetworkAsyncTask<Void, Void, String>() {

           @Override
           protected String doInBackground(Void... params) {
               Http.HttpBuilder hb;
               String ret;
               try {
                   hb = new Http.HttpBuilder(webrtcApiRoolUrl());
                   hb.queryStringWithDefault("r", "audio/getmember");
                   hb.formBody("room", room, "msg_id", sessionId);
                   ret = hb.post();
               } catch (Exception e) {
                   ret = ERROR_CODE.createErrorJsonObj(-10027, "" +
                           e.getMessage(), "GetHotTagList").toJSONString();
               }
               return ret;

           }

           @Override
           protected void onPostExecute(String result) {
               super.onPostExecute(result);
               if (handler != null) {
                   FastJSONObject obj;
                   try {
                       obj = FastJSONObject.parseObject(result);
                   } catch (Exception e) {
                       obj = ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "RTCMember");
                   }
                   handler.onFinish(obj);
               }
           }
       }.execute();
	}
	
	/**
	 * Fire-and-forget heartbeat; the reply is not used.
	 */
	public void RTCHeartbeat(final String sessionId,final String room,final String msg){
       new NetworkAsyncTask<Void, Void, String>() {

           @Override
           protected String doInBackground(Void... params) {
               Http.HttpBuilder hb;
               String ret;
               try {
                   hb = new Http.HttpBuilder(webrtcApiRoolUrl());
                   hb.queryStringWithDefault("r", "audio/heartbeat");
                   hb.formBody("room", room, "message", msg, "msg_id", sessionId);
                   ret = hb.post();
               } catch (Exception e) {
                   ret = ERROR_CODE.createErrorJsonObj(-10027, "" +
                           e.getMessage(), "GetHotTagList").toJSONString();
               }
               return ret;

           }

           @Override
           protected void onPostExecute(String result) {
               super.onPostExecute(result);
           }
       }.execute();
	}
	


    /**
     * Fire-and-forget, with room and session id only.
     */
    public void RTCStartChat(final String sessionId, final String room) {
        new NetworkAsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                Http.HttpBuilder hb;
                String ret;
                try {
                    hb = new Http.HttpBuilder(webrtcApiRoolUrl());
                    hb.queryStringWithDefault("r", "audio/start");
                    hb.formBody("room", room, "msg_id", sessionId);
                    ret = hb.post();
                } catch (Exception e) {
                    ret = ERROR_CODE.createErrorJsonObj(-10027, "" +
                            e.getMessage(), "GetHotTagList").toJSONString();
                }
                return ret;

            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
            }
        }.execute();
    }

	/** A call token for a call-out (type: PhoneManager.TYPE_*), or the server's refusal. */
	public interface GetCallOutTokenListener {
		void onToken(int type, String token);

		/**
		 * errorObj is the whole reply, or null when there is none.
		 */
		void onError(int errorCode, String errorMsg, FastJSONObject errorObj);
	}

	public interface InviteCallOutCallback {
		void onInviteSuccess(int credits);

		void onInviteError(int errorCode, String errorMsg);
	}

	/** Posts a call-out action; a failure comes back as an error object. */
	private FastJSONObject callOutPost(String action, String... form) {
		try {
			Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
			// form is an alternating key/value list; callers without fields pass none. Any
			// exception, including a parse failure, becomes an error object tagged with the
			// action.
			hb.queryStringWithDefault(R_KEY, action).formBody(form);
			return FastJSONObject.parseObject(hb.post());
		} catch (Exception e) {
			return ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), action);
		}
	}

	/** The call-out screen's adverts (AppDataV1); the server lists none unless some are set up. */
	public void getCalloutAdvertisement(GetDataListener<ArrayList<AdvertisementData.AppData>> listener) {
		getAdvertisements("callout/advertisement", false, listener);
	}

	/** The settings' games adverts (AppDataV2). */
	public void getSettingAdvertisementV2(GetDataListener<ArrayList<AdvertisementData.AppData>> listener) {
		getAdvertisements("setting/advertisementV2", true, listener);
	}

	/**
	 * Turns the reply's list into AppDataV2 (avatar fields and version) or AppDataV1 (screenshot
	 * fields), then sets the shared id, store URL and package names. A reply without a list, error
	 * replies included, goes to onGetDataError with the reply's error code. The listener must not
	 * be null.
	 */
	private void getAdvertisements(final String action, final boolean v2,
			final GetDataListener<ArrayList<AdvertisementData.AppData>> listener) {
		new NetworkAsyncTask<Void, Void, FastJSONObject>() {
			@Override
			protected FastJSONObject doInBackground(Void... params) {
				return callOutPost(action);
			}

			@Override
			protected void onPostExecute(FastJSONObject r) {
				super.onPostExecute(r);
				FastJSONArray list = r == null ? null : r.optJSONArray("list");
				if (list == null) {
					listener.onGetDataError(new ERROR_CODE.ErrorInfo(r == null ? -10027 : r.optInt(ERROR_CODE.ERROR_CODE_KEY), ""));
					return;
				}
				ArrayList<AdvertisementData.AppData> ads = new ArrayList<AdvertisementData.AppData>();
				for (int i = 0; i < list.size(); i++) {
					FastJSONObject o = list.getJSONObject(i);
					AdvertisementData.AppData ad;
					if (v2) {
						AdvertisementData.AppDataV2 a = new AdvertisementData.AppDataV2();
						a.avatarUrl = o.optString("avatar_url");
						a.avatarWidth = o.optInt("avatar_width");
						a.avatarHeight = o.optInt("avatar_height");
						a.version = o.optInt("version");
						ad = a;
					} else {
						AdvertisementData.AppDataV1 a = new AdvertisementData.AppDataV1();
						a.screenshotUrl = o.optString("screenshot_url");
						a.screenShotWidth = o.optInt("screenshot_width");
						a.screenShotHeight = o.optInt("screenshot_height");
						ad = a;
					}
					ad.adId = o.optString("ad_id");
					ad.storeUrl = o.optString("store_url");
					FastJSONArray packages = o.optJSONArray("package_names");
					// package_names may be absent, in which case the list stays empty.
					for (int j = 0; packages != null && j < packages.size(); j++) {
						ad.packageNameList.add(packages.getString(j));
					}
					ads.add(ad);
				}
				listener.onGetData(ads);
			}
		}.execute();
	}

	/** action: "show", "click" or "install" (with the package that was installed). */
	public void reportAdvertisementData(final String adId, final String packageName, final String action) {
		new NetworkAsyncTask<Void, Void, FastJSONObject>() {
			@Override
			protected FastJSONObject doInBackground(Void... params) {
				// A null package is sent as ""; the reply is dropped.
				return callOutPost("advertisement/report", "ad_id", adId, "package_name",
						packageName == null ? "" : packageName, "action", action);
			}
		}.execute();
	}

	/** The server checks the credit and the limits before it gives a token for the number. */
	public void getCallOutToken(final String number, final GetCallOutTokenListener listener) {
		new NetworkAsyncTask<Void, Void, FastJSONObject>() {
			@Override
			protected FastJSONObject doInBackground(Void... params) {
				return callOutPost("callout/token", "number", number);
			}

			@Override
			protected void onPostExecute(FastJSONObject result) {
				super.onPostExecute(result);
				// An empty or missing token counts as failure even without an error code; the
				// error text comes from the reply's error field.
				if (result == null || ERROR_CODE.hasSystemErrorCode(result) || result.optString("token").length() == 0) {
					listener.onError(result == null ? -10027 : result.optInt(ERROR_CODE.ERROR_CODE_KEY),
							result == null ? null : result.optString("error", null), result);
				} else {
					listener.onToken(result.optInt("type"), result.optString("token"));
				}
			}
		}.execute();
	}

	/**
	 * A credit summary built from the reply's fields; an error reply goes to onGetDataError. The
	 * listener must not be null.
	 */
	public void getCallOutCredits(Context context, final GetDataListener<CallOutCredit> listener) {
		new NetworkAsyncTask<Void, Void, FastJSONObject>() {
			@Override
			protected FastJSONObject doInBackground(Void... params) {
				return callOutPost("callout/credits");
			}

			@Override
			protected void onPostExecute(FastJSONObject r) {
				super.onPostExecute(r);
				if (r == null || ERROR_CODE.hasSystemErrorCode(r)) {
					listener.onGetDataError(new ERROR_CODE.ErrorInfo(r == null ? -10027 : r.optInt(ERROR_CODE.ERROR_CODE_KEY), ""));
				} else {
					listener.onGetData(new CallOutCredit(r.optInt("credits"), r.optInt("show_get_credits"),
							r.optInt("invite_reward_credits"), r.optInt("base_credits"), r.optInt("regular_reward_credits"),
							r.getLongValue("available_time"), r.optInt("today_credits")));
				}
			}
		}.execute();
	}

	/** The server's rule decides whether the invite ID earns a reward. */
	public void inviteCallOutFriend(final String userId, final InviteCallOutCallback callback) {
		new NetworkAsyncTask<Void, Void, FastJSONObject>() {
			@Override
			protected FastJSONObject doInBackground(Void... params) {
				return callOutPost("callout/invite", "invite_uid", userId);
			}

			@Override
			protected void onPostExecute(FastJSONObject r) {
				super.onPostExecute(r);
				// Success reports the credits field of the reply; failure passes the code and the
				// error text.
				if (r == null || ERROR_CODE.hasSystemErrorCode(r)) {
					callback.onInviteError(r == null ? -10027 : r.optInt(ERROR_CODE.ERROR_CODE_KEY), r == null ? null : r.optString("error", null));
				} else {
					callback.onInviteSuccess(r.optInt("credits"));
				}
			}
		}.execute();
	}

	/**
	 * The free calls missed while the app was away go to the call log, each as an unread Miss.
	 */
	public void getMissedCallLog() {
		new NetworkAsyncTask<Void, Void, FastJSONObject>() {
			@Override
			protected FastJSONObject doInBackground(Void... params) {
				try {
					Http.HttpBuilder hb = new Http.HttpBuilder(webrtcApiRoolUrl());
					hb.queryStringWithDefault("r", "audio/missedCalls");
					return FastJSONObject.parseObject(hb.post());
				} catch (Exception e) {
					return ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "getMissedCallLog");
				}
			}

			@Override
			protected void onPostExecute(FastJSONObject result) {
				super.onPostExecute(result);
				// A reply without calls, error replies included, is dropped without notice.
				FastJSONArray calls = result == null ? null : result.optJSONArray("calls");
				if (calls == null) {
					return;
				}
				ArrayList<CallLogData> list = new ArrayList<CallLogData>();
				for (int i = 0; i < calls.size(); i++) {
					FastJSONObject c = calls.getJSONObject(i);
					// video 1 makes a video-call entry and anything else a free call. Each entry
					// is Miss and unread, from the caller id, with the reply's msg_id and time.
					list.add(new CallLogData(c.optInt("video") == 1 ? CallLogData.CallLogType.VideoCallIncoming
							: CallLogData.CallLogType.FreeCallInComing, CallLogData.CallStatus.Miss, c.optInt("from"),
							c.optString("msg_id"), 0, c.getLongValue("time"), false));
				}
				CallLogManager.getInstance().addMissFreeCallFromNet(list);
			}
		}.execute();
	}

	/**
	 * The handler is called before super.onPostExecute here, and gets raw text or a serialised
	 * error object.
	 */
	public void RTCGetView(final String sessionId,final String revision,final DigiStringHttpResponseHandler handler){
       new NetworkAsyncTask<Void, Void, String>() {

           @Override
           protected String doInBackground(Void... params) {
               Http.HttpBuilder hb;
               String ret;
               try {
                   hb = new Http.HttpBuilder(webrtcApiRoolUrl());
                   hb.queryStringWithDefault("r", "audio/getRtcInfo");
                   hb.formBody("revision", revision, "sessionId", sessionId);
                   ret = hb.post();
               } catch (Exception e) {
                   ret = ERROR_CODE.createErrorJsonObj(-10027, "" +
                           e.getMessage(), "RTCGetView").toJSONString();
               }
               return ret;

           }

           @Override
           protected void onPostExecute(String result) {
               if(handler!=null)handler.onFinish(result);
               super.onPostExecute(result);
           }
       }.execute();

		
	}

	
	
	
	/**
	 * maxFeedId is an int sent as decimal text.
	 */
	public void getNewFeedNoti(final int maxFeedId,final DigiJsonHttpResponseHandler handler){
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try {

                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    hb.queryStringWithDefault("r", "statuses/newPost")
                            .formBody("maxFeedId",""+maxFeedId);

                    String ret = hb.post();
                    object = FastJSONObject.parseObject(ret);
                } catch (Exception e) {
                    object = ERROR_CODE.createErrorJsonObj(-10027, "" +
                            e.getMessage(), "GetHotTagList");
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
	 * Publishes the cached version first, then downloads the version XML and takes the first
	 * element child of its root. It reads that element's name and download_url attributes, saves
	 * them and returns {name, url}.
	 */
	public void getNewVersionInfo(final GetDataListener<String[]> listener) {
		new NetworkAsyncTask<Void, String[], String[]>() {

			@Override
			protected String[] doInBackground(Void... params) {
				try{
					DbNewVersion info = DataHelper.getNewVersionInfo();
					if(info != null) {
						String[] cache = new String[2];
						cache[0] = info.getName();
						cache[1] = info.getUrl();
						publishProgress(cache);
					}
					Http.HttpBuilder hb = new Http.HttpBuilder(AVC.getApiHost() + "/setup/apk.html");
					hb.queryStringWithDefault();
					String ret = hb.get();

					// 解析xml
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					// keep external entities out of the parsed document
					try {
						factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (ParserConfigurationException ignored) {
						// the platform parser does not support these features
					}
					DocumentBuilder builder = factory.newDocumentBuilder();
					InputStream is = new ByteArrayInputStream(ret.getBytes("UTF-8"));
					Document dom = builder.parse(is);
					Element root = dom.getDocumentElement();
					NodeList items = root.getChildNodes();
					Node versionItem = null;
					// Only the first element child is used; text and comment nodes before it are
					// skipped.
					for (int i = 0; i < items.getLength(); i++) {
						Node item = items.item(i);
						if (item.getNodeType() == Node.ELEMENT_NODE) {
							versionItem = item;
							break;
						}
					}
					if(versionItem == null)
						return null;
					// A missing attribute makes getNamedItem return null and this chain throw; the
					// catch turns that into null, reported as -10027.
					String name = versionItem.getAttributes().getNamedItem("name").getTextContent();
					String url = versionItem.getAttributes().getNamedItem("download_url").getTextContent();
					is.close();
					DbNewVersion version = new DbNewVersion();
					version.setName(name);
					version.setUrl(url);
					// Saved only after both attributes are read, so a failed parse leaves the
					// previously cached version in place.
					DataHelper.saveNewVersionInfo(version);
					
					return new String[]{name, url};
				}
				catch (Exception e) {

				}
				return null;
			}

			@Override
			protected void onProgressUpdate(String[]... values) {
				super.onProgressUpdate(values);
				if(listener != null) {
					listener.onGetDataCache(values[0]);
				}
			}

			@Override
			protected void onPostExecute(String[] result) {
				super.onPostExecute(result);
				if (listener != null) {
					if (result == null) {
						listener.onGetDataError(new ERROR_CODE.ErrorInfo(-10027, ""));
					} else
						listener.onGetData(result);
				}
			}
		}.execute();
	}

	/**
	 * Reads the version the server offers, as getNewVersionInfo does, on the caller's thread:
	 * {"code": its version code, "url": its download path}, or an error object.
	 */
	public FastJSONObject readLastestVersionInfo() {
		try {
			Http.HttpBuilder hb = new Http.HttpBuilder(AVC.getApiHost() + "/setup/apk.html");
			hb.queryStringWithDefault();
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// getElementsByTagName("*") lists all descendant elements in document order, so
			// item(0) is the first element below the root. Its code and download_url attributes
			// are read.
			Element version = (Element) builder.parse(new ByteArrayInputStream(hb.get().getBytes("UTF-8")))
					.getDocumentElement().getElementsByTagName("*").item(0);
			FastJSONObject obj = new FastJSONObject();
			// A non-numeric code throws NumberFormatException and returns the error object.
			obj.put("code", Integer.parseInt(version.getAttribute("code")));
			obj.put("url", version.getAttribute("download_url"));
			return obj;
		} catch (Exception e) {
			return ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), "readLastestVersionInfo");
		}
	}

	/**
	 * Raw XML text from the admin path. Any failure gives null, which the handler must accept.
	 */
	public void getDownHostInfo(final DigiStringHttpResponseHandler handler){
		new NetworkAsyncTask<Void, Void, String>(){

			@Override
			protected String doInBackground(Void... params) {
				var sret = (String)null;
				try{
					Http.HttpBuilder hb = new Http.HttpBuilder(AVC.getApiHost() + "/admin/stat/fdfsclientstorage.xml");
					hb.queryStringWithDefault();
					sret = hb.get();
					return sret;
				}
				catch (Exception e){

				}
				return sret;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if(handler != null){
					handler.onFinish(result);
				}
			}
		}.execute();
	}

	/**
	 * The reply is a bare array, wrapped under "array" as in searchDigiUser; type and seq are sent
	 * as decimal text.
	 */
	public void getStickerList(final int type, final int seq, final DigiJsonHttpResponseHandler handler){
		new NetworkAsyncTask<Void, Void, FastJSONObject>(){

			@Override
			protected FastJSONObject doInBackground(Void... params) {
				FastJSONObject result;
				try{
					Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
					hb.queryStringWithDefault("r", "sticker/getKeywords")
						.formBody("type", type + "", "seq", seq + "");
					String ret = hb.post();
					FastJSONArray array = FastJSONArray.parseArray(ret);
					result = new FastJSONObject();
					result.put("array", array);
				}
				catch (Exception e){
					result = ERROR_CODE.createErrorJsonObj(-10027, e.getMessage() + "", "GetHotTagList");
				}
				return result;
			}

			@Override
			protected void onPostExecute(FastJSONObject result) {
				super.onPostExecute(result);
				if(handler != null){
					handler.onFinish(result);
				}
			}
		}.execute();
	}

	/**
	 * keyword is sent as given; the reply array is wrapped under "array".
	 */
	public void getSubStickerList(final String keyword, final DigiJsonHttpResponseHandler handler){
		new NetworkAsyncTask<Void, Void, FastJSONObject>(){

			@Override
			protected FastJSONObject doInBackground(Void... params) {
				FastJSONObject result;
				try{
					Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
					hb.queryStringWithDefault("r", "sticker/getSticker")
						.formBody("keyword", keyword);
					String ret = hb.post();
					FastJSONArray array = FastJSONArray.parseArray(ret);
					result = new FastJSONObject();
					result.put("array", array);
				}
				catch (Exception e){
					result = ERROR_CODE.createErrorJsonObj(-10027, e.getMessage() + "", "GetHotTagList");
				}
				return result;
			}

			@Override
			protected void onPostExecute(FastJSONObject result) {
				super.onPostExecute(result);
				if(handler != null){
					handler.onFinish(result);
				}
			}
		}.execute();
	}

	/**
	 * isAgree is an int sent as decimal text.
	 */
	public void sendAgreeToSendContactSms(final int isAgree, final DigiJsonHttpResponseHandler handler){
		new NetworkAsyncTask<Void, Void, FastJSONObject>(){
			@Override
			protected FastJSONObject doInBackground(Void... params) {
				FastJSONObject result;
				try{
					Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
					hb.queryStringWithDefault("r", "uploadcontacts/agreeSendSms")
						.formBody("agree", "" + isAgree);
					String ret = hb.post();
					result =  FastJSONObject.parseObject(ret);
				}
				catch (Exception e){
					result = ERROR_CODE.createErrorJsonObj(-10027, e.getMessage() + "", "GetHotTagList");
				}
				return result;
			}

			@Override
			protected void onPostExecute(FastJSONObject result) {
				super.onPostExecute(result);
				if(handler != null){
					handler.onFinish(result);
				}
			}
		}.execute();
	}

    /**
     * Both ids are sent as decimal text.
     */
    public void setChatTyping(final long conversationId, final int typeId, final DigiJsonHttpResponseHandler handler){
        new NetworkAsyncTask<Void, Void, FastJSONObject>(){
            @Override
            protected FastJSONObject doInBackground(Void... params) {
				FastJSONObject result;
                try{
                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    hb.queryStringWithDefault("r", "chat/setTyping")
                            .formBody("conversationId", "" + conversationId, "typeId", "" + typeId);
                    String ret = hb.post();
                    result = FastJSONObject.parseObject(ret);
                }
                catch (Exception e){
					result = ERROR_CODE.createErrorJsonObj(-10027, e.getMessage() + "", "setChatTyping");
                }
                return result;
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

	public void updateOnlineStatus(final boolean isOnline, final DigiJsonHttpResponseHandler handler){
		// Computed on the caller's thread so the anonymous task can capture it as an effectively
		// final variable.
		var status = isOnline ? "online" : "offline";
		new NetworkAsyncTask<Void, Void, FastJSONObject>(){
			@Override
			protected FastJSONObject doInBackground(Void... params) {
				FastJSONObject result;
				try{
					Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
					hb.queryStringWithDefault("r", "users/updateOnlineStatus")
						.formBody("status", status);
					String ret = hb.post();
					result = FastJSONObject.parseObject(ret);
				}
				catch (Exception e){
					result = ERROR_CODE.createErrorJsonObj(-10027, e.getMessage() + "", "updateOnlineStatus");
				}
				return result;
			}

			@Override
			protected void onPostExecute(FastJSONObject result) {
				super.onPostExecute(result);
				if(handler != null){
					handler.onFinish(result);
				}
			}
		}.execute();
	}

	/**
	 * (inf.) Sends a statistics record (JSON text) under an id to the call service; the reply is
	 * not read. No caller of the app's own reaches it yet (NewCpuFeatures.reportCupInfo).
	 */
	public void RTCSendStatistics(final String id, final String json){
		// A Void task with no onPostExecute: failures are only logged.
		new NetworkAsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				try{
					Http.HttpBuilder hb = new Http.HttpBuilder(webrtcApiRoolUrl());
					hb.queryStringWithDefault("r", "audio/statistics").formBody("id", id, "data", json);
					hb.post();
				}
				catch (Exception e){
					Log.e(LOGTAG, "", e);
				}
				return null;
			}
		}.execute();
	}

	public void updateStealthStatus(final boolean enabled, final DigiJsonHttpResponseHandler handler){
		// "1" or "0", computed outside the task so it can be captured.
		var status = enabled ? "1" : "0";
		new NetworkAsyncTask<Void, Void, FastJSONObject>(){
			@Override
			protected FastJSONObject doInBackground(Void... params) {
				FastJSONObject result;
				try{
					Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
					hb.queryStringWithDefault("r", "account/updateStealth")
						.formBody("stealth", status);
					String ret = hb.post();
					result = FastJSONObject.parseObject(ret);
				}
				catch (Exception e){
					result = ERROR_CODE.createErrorJsonObj(-10027, e.getMessage() + "", "updateStealthStatus");
				}
				return result;
			}

			@Override
			protected void onPostExecute(FastJSONObject result) {
				super.onPostExecute(result);
				if(handler != null){
					handler.onFinish(result);
				}
			}
		}.execute();
	}

	public void getBubbleFileList(final DigiJsonHttpResponseHandler handler){
		new NetworkAsyncTask<Void, Void, FastJSONObject>(){
			@Override
			protected FastJSONObject doInBackground(Void... params) {
				FastJSONObject result;
				try{
					Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
					hb.queryStringWithDefault("r", "register/GetBubbleJson2");
					String ret = hb.post();
					FastJSONArray arr = FastJSONObject.parseArray(ret);
					// If parseArray gives null, result stays null and the handler receives null.
					result = null;
					if(arr != null){
						result = new FastJSONObject();
						result.put("array", arr);
					}
				}
				catch (Exception e){
					result = ERROR_CODE.createErrorJsonObj(-10027, e.getMessage() + "", "getBubbleFileList");
				}
				return result;
			}

			@Override
			protected void onPostExecute(FastJSONObject result) {
				super.onPostExecute(result);
				if(handler != null){
					handler.onFinish(result);
				}
			}
		}.execute();
	}

	public void sendAudioRinged(final DigiJsonHttpResponseHandler handler){
		// Needs an active call: with no target or no session id, nothing is sent and the handler
		// is never called.
		var caller = WebRTCManager.getSingleton().getTarget();
		if(caller == null)
			return;
		var callerId = caller.getId();
		var msgId = WebRTCManager.getSingleton().getSessionId();
		if(msgId == null)
			return;
		new NetworkAsyncTask<Void, Void, FastJSONObject>(){
			@Override
			protected FastJSONObject doInBackground(Void... params) {
				FastJSONObject result;
				try{
					Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
					hb.queryStringWithDefault("r", "audio/ringed")
							.formBody("callerid", callerId + "", "msg_id", msgId + "");
					String ret = hb.post();
					result = FastJSONObject.parseObject(ret);
				}
				catch (Exception e){
					result = ERROR_CODE.createErrorJsonObj(-10027, e.getMessage() + "", "GetHotTagList");
				}
				return result;
			}

			@Override
			protected void onPostExecute(FastJSONObject result) {
				super.onPostExecute(result);
				if(handler != null){
					handler.onFinish(result);
				}
			}
		}.execute();
	}

	/**
	 * Registers a push token of the given type; the parsed reply goes to the handler.
	 */
	public void activeGCM(final String token, final String type, final DigiJsonHttpResponseHandler handler){
		new NetworkAsyncTask<Void, Void, FastJSONObject>(){
			@Override
			protected FastJSONObject doInBackground(Void... params) {
				FastJSONObject result;
				try{
					Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
					hb.queryStringWithDefault("r", "account/activeGCM")
							.formBody("token", token, "token_type", type);
					String ret = hb.post();
					result = FastJSONObject.parseObject(ret);
				}
				catch (Exception e){
					result = ERROR_CODE.createErrorJsonObj(-10027, e.getMessage() + "", "GetHotTagList");
				}
				return result;
			}

			@Override
			protected void onPostExecute(FastJSONObject result) {
				super.onPostExecute(result);
				if(handler != null){
					handler.onFinish(result);
				}
			}
		}.execute();
	}

	public void inactiveGCM(final String token, final String oauthToken, final String uid){
		var temp = (String)null;
		// token_type comes from the build flavour: release, alpha and dev each map to a fixed
		// name, and any other flavour leaves it null.
		if(AVC.compile_version == AVC.CompileVersion.release){
			temp = "DiDi";
		}
		else if(AVC.compile_version == AVC.CompileVersion.alpha){
			temp = "DigiAlpha";
		}
		else
		if(AVC.compile_version == AVC.CompileVersion.dev){
			temp = "DiDiDevp";
		}
		var type = temp;
		new NetworkAsyncTask<Void, Void, FastJSONObject>(){
			@Override
			protected FastJSONObject doInBackground(Void... params) {
				FastJSONObject result;
				try{
					Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
					// Writes the same fields putCommonParams fills, by hand, using the passed
					// oauth token and uid rather than LoginInfo's. There is no onPostExecute, so
					// the reply is dropped.
					hb.queryString("oauth_token", oauthToken,
							"__uid", uid,
							"ver", GlobalContextHelper.getSingleton().getVersionName(),
							"__imei", GlobalContextHelper.getSingleton().getIMEI(),
							"appname", GlobalContextHelper.getContext().getString(R.string.app_name),
							"lan", SysConfigManager.getSysLan(),
							"apptype", NetworkEngine.getSingleton().getAppType() + "",
							"r", "account/InactiveGCM")
							.formBody("token", token, "token_type", type);
					String ret = hb.post();
					result = FastJSONObject.parseObject(ret);
				}
				catch (Exception e){
					result = ERROR_CODE.createErrorJsonObj(-10027, e.getMessage() + "", "GetHotTagList");
				}
				return result;
			}
		}.execute();
	}

	/**
	 * When a callback is given, one of the two methods is called once per downloadFile, on the
	 * main thread.
	 */
	public static interface FileCallback {
		void onFileDownloadCompleted(File file);
		void onFileDownloadError(Exception e);
	}

	/**
	 * Builds a GET query from urlParams plus the call details; with no session id nothing is sent.
	 */
	public void sendAudioWebLog(ParamMap urlParams, final DigiJsonHttpResponseHandler handler) {
		String sessionId = WebRTCManager.getSingleton().getSessionId();
		if(sessionId == null)
			return;

		// A null map is replaced with a new one; a given map is changed in place and keeps the
		// added fields.
		if(urlParams == null) {
			urlParams = new NetworkEngine.ParamMap();
		}

		urlParams.put("msg_id", sessionId);


		urlParams.put("mobileModel", Build.MODEL);

		int networkStatus = 0; // 1 : mobile network (CMNET/CMWAP), 0 : otherwise
		GlobalContextHelper.NetState netState = GlobalContextHelper.getSingleton().getNetType();
		if(netState == GlobalContextHelper.NetState.CMNET || netState == GlobalContextHelper.NetState.CMWAP)
			networkStatus = 1;
		urlParams.put("networkStatus", networkStatus);

		var from = LoginInfo.getSingleton().getId();
		// getTarget() is dereferenced without a check, so a call target must exist whenever a
		// session id does.
		var to = WebRTCManager.getSingleton().getTarget().getId();
		// For the callee, from and to are swapped so that from is always the caller: user 5
		// receiving from user 9 sends from=9, to=5.
		if(WebRTCManager.getSingleton().isCallee()){
			var temp = from;
			from = to;
			to = temp;
		}
		urlParams.put("from", from);
		urlParams.put("to", to);
		urlParams.put("r", "audio/weblog");
		// Copied into a new variable because urlParams was reassigned above and so can't be
		// captured by the task.
		var urlP = urlParams;
		new NetworkAsyncTask<Void, Void, FastJSONObject>() {
			@Override
			protected FastJSONObject doInBackground(Void... params) {
				FastJSONObject result;
				try{
					Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
					// The whole map, action included, becomes the query.
					hb.queryStringWithDefault(urlP);
					String ret = hb.get();
					result = FastJSONObject.parseObject(ret);
				}
				catch (Exception e){
					result = ERROR_CODE.createErrorJsonObj(-10027, e.getMessage() + "", "GetHotTagList");
				}
				return result;
			}

			@Override
			protected void onPostExecute(FastJSONObject result) {
				super.onPostExecute(result);
				if(handler != null){
					handler.onFinish(result);
				}
			}
		}.execute();
	}

	/**
	 * Streams the reply line by line: each non-empty line is parsed as one JSON object and passed
	 * to the handler at once. onFinish may therefore run many times, and no call marks the end.
	 */
	public void getSearchStickerListByChunk(final String keyword, final int page, final DigiJsonHttpResponseHandler handler){
		new NetworkAsyncTask<Void, FastJSONObject, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
					InputStream is = hb.queryStringWithDefault("r", "sticker/search_new", "keyword", keyword + "", "page", page + "").getStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(is, Charset.forName("utf8")));
					StringBuilder sb = new StringBuilder(1024);
					while (true) {
						String line = br.readLine();
						if (line == null)
							break;
						if (line.length() == 0)
							continue;
						sb.append(line);
						// sb holds one line at a time and is cleared after each parse.
						String ret = sb.toString();
						FastJSONObject response = JSON.parseObject(ret);
						publishProgress(response);
						sb.setLength(0);
					}
				}
				catch(Exception e){
					// A bad line or read error ends the stream read; objects already published
					// stay delivered.
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(FastJSONObject[] values) {
				if(handler != null){
					for(var fjo : values){
						handler.onFinish(fjo);
					}
				}
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
			}
		}.execute();
	}

	public void downloadFile(String strUrl, final String filePath, final FileCallback callback){
		// Paths starting with "http" are used as they are; anything else is joined to the API
		// host.
		var url = (strUrl.startsWith("http")) ? strUrl : AVC.getApiHost() + strUrl;
		var na = new NetworkAsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... params) {
				var is = (InputStream) null;
				var fos = (FileOutputStream) null;
				try {
					var file = new File(filePath);
					// Any existing file is deleted and recreated empty, after its parent
					// directories are made.
					if(file.exists()){
						file.delete();
					}
					file.getParentFile().mkdirs();
					file.createNewFile();
					fos = new FileOutputStream(file);

					var bh = new Http.HttpBuilder(url);
					is = bh.getStream();
					var buffer = new byte[4096];
					// Reads 4096 bytes at a time until read returns 0 or -1.
					while (true) {
						var bytesRead = is.read(buffer);
						if (bytesRead <= 0)
							break;
						fos.write(buffer, 0, bytesRead);
					}
					// The task returns either the File or the Exception, and onPostExecute
					// dispatches on the runtime type.
					return file;
				} catch (Exception e) {
					e.printStackTrace();
					return e;
				} finally {
					// Both streams are closed whatever happened; a failed close is only printed
					// and doesn't change the result.
					try {
						if (is != null)
							is.close();
						if (fos != null)
							fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				if(callback != null){
					if(result instanceof Exception){
						callback.onFileDownloadError((Exception)result);
					}
					else
					if(result instanceof File){
						callback.onFileDownloadCompleted((File) result);
					}
				}
			}
		};
		na.execute();
	}

	/**
	 * Runs synchronously on the caller's thread and swallows every Throwable. The action is
	 * written into the URL string rather than set with queryStringWithDefault.
	 */
	public void sendExceptionMsg(String msg){
		try {
			var url = api_rootUrl + "?r=oauth/log";
			var hb = new Http.HttpBuilder(url).formBody("msg", msg);
			hb.post();
		}
		catch (Throwable e){
			e.printStackTrace();
		}
	}
	/**
	 * App type codes, three per platform name: 1001 to 1003, 2001 to 2003 and 3001 to 3003, each
	 * ending in 1, 2 and 3 for REL, ALPHA and DEV; 0 is OLDVER.
	 */
	private class _EAPP_TYPE{
		private static final int OLDVER	= 0;
		private static final int	IOS_DIDI_REL = 1001;
		private static final int	IOS_DIDI_ALPHA = 1002;
		private static final int	IOS_DIDI_DEV = 1003;
		private static final int ANDROID_DIDI_REL = 2001;
		private static final int ANDROID_DIDI_ALPHA = 2002;
		private static final int ANDROID_DIDI_DEV = 2003;
		private static final int WEB_DIDI_REL= 3001;
		private static final int WEB_DIDI_ALPHA = 3002;
		private static final int WEB_DIDI_DEV = 3003;
	}
	
	public AsyncTask login(Context mContent,String account,String password,String countryCode,LoginInfo.AccountType account_type
				,LoginListener listener )
	{
		// Direct account login; the started task is returned.
		NetworkAsyncTask<Void,Void,TaskResult<Object[]>> task = new LoginDirectlyTask(mContent,account,password,countryCode,account_type,listener);
		return task.execute();
	}
	
	/**
	 * Keeps the TreeMap's sorted key order in the list.
	 */
	static List<NameValuePair> convertParamMapToList( ParamMap map )
	{
		List<NameValuePair> list = new LinkedList<NameValuePair>();
    	for( Map.Entry<String, String> entry : map.entrySet() )
    	{
    		list.add( new BasicNameValuePair( entry.getKey(), entry.getValue() ) );
    	}
    	return list;
	}
	
	/**
	 * For example, an alpha build gives 2002, and a flavour outside the three gives 0.
	 */
	public int getAppType(){
		int plat = _EAPP_TYPE.OLDVER;
		switch (AVC.compile_version) {
		case release:
			plat =_EAPP_TYPE.ANDROID_DIDI_REL;
			break;
		case alpha:
			plat =_EAPP_TYPE.ANDROID_DIDI_ALPHA;
			break;
		case dev:
			plat =_EAPP_TYPE.ANDROID_DIDI_DEV;
			break;
		default:
			break;
		}
		return plat;
	}
	
	/**
	 * Fills the common fields into the given map, creating one if it is null, and returns it.
	 * Existing values for these keys are overwritten.
	 */
	public ParamMap putCommonParams(ParamMap params_r)
	{
		if(params_r == null)
			params_r = new ParamMap();
		params_r.put("oauth_token", LoginInfo.getSingleton().getToken());
		params_r.put("__uid", LoginInfo.getSingleton().getId());
		params_r.put("ver", GlobalContextHelper.getSingleton().getVersionName());
		params_r.put("__imei", GlobalContextHelper.getSingleton().getIMEI());
		params_r.put("appname", GlobalContextHelper.getContext().getString(R.string.app_name));
		params_r.put("lan", SysConfigManager.getSysLan());
		params_r.put("apptype", getAppType());
		return params_r;
	}
	
	/**
	 * The system http.agent value plus a fixed client string and the app name; a missing property
	 * puts the text "null" at the front.
	 */
	String getUserAgent(){
		String sysinfo =  System.getProperty("http.agent");
		return sysinfo + " Apache-HttpClient/UNAVAILABLE (java 1.4) " + GlobalContextHelper.getContext().getString(R.string.app_name);
	}
	
	/**
	 * Form-encodes the map in UTF-8 (sorted keys) and joins it with "?" or "&" depending on
	 * whether url already has a query: "/a?x=1" with {b=2} gives "/a?x=1&b=2".
	 */
	public static String combineUrlAndGetParams( String url, ParamMap params )
	{
		String p = URLEncodedUtils.format( convertParamMapToList( params ), "UTF-8" );
		return  url.indexOf("?") == -1 ? url+"?"+p : url+"&"+p;
	}
	
	/**
	 * Posts oauth/loginDirect with the account type ordinal and the MD5 of the password, and reads
	 * the token pair from lsi and lsk.
	 */
	private class LoginDirectlyTask extends NetworkAsyncTask<Void, Void, TaskResult<Object[]>>
	{
		private String account;
		private String password;
		private String countryCode;
		private LoginInfo.AccountType  	accountType;
		private LoginListener listener;
		private Context context;
		
		public LoginDirectlyTask( Context mContent, String account,String password,String countryCode, LoginInfo.AccountType account_type, LoginListener listener )
		{
			this.account = account;
			this.password = password;
			this.countryCode=countryCode;
			this.accountType = account_type;
			this.listener = listener;
			this.context =mContent;
		}

		@Override
		protected TaskResult<Object[]> doInBackground( Void... info )
		{
			try
			{
				Http.HttpBuilder hb = new Http.HttpBuilder();
				hb.url(api_rootUrl).queryStringWithDefault("r", "oauth/loginDirect").formBody("type",""+accountType.ordinal() ,"username", account,"mpass",MD5.compute( password),"countryCode",countryCode);
				
				// postExt returns an HttpResult, but only its data is read here; the status code
				// isn't checked.
				Http.HttpResult<String> ret = hb.postExt();
				
				FastJSONObject obj = FastJSONObject.parseObject(ret.data);
				
				if( obj.has( "error_code" ) )
				{
					int errorCode = obj.getIntValue( "error_code" );
					String errorMessage =  ERROR_CODE.getSystemErrorMsg(context, obj);
					
					final ERROR_CODE.ErrorInfo errorInfo =  new ERROR_CODE.ErrorInfo(errorCode,errorMessage);
					TaskResult<Object[]> result = new TaskResult<Object[]>(1, errorInfo);
					return result;
				}
				else
				{
					// Success yields {uid, key, secret} in that order, which onPostExecute casts
					// back.
					String key = obj.getString("lsi");
					int uid = obj.getIntValue("user_id");
					String secret = obj.getString("lsk");
					TaskResult<Object[]> result = new TaskResult<Object[]>(0, new Object[]{uid,key,secret});
					return result;
				}
			}
			catch (Exception e) 
			{
				// Exception messages here start with "server error ".
				return new TaskResult<Object[]>(1, new ERROR_CODE.ErrorInfo(-10027,( "server error " + e.getMessage())));
			}
		}

		@Override
		protected void onPostExecute( TaskResult<Object[]> result )
		{
			super.onPostExecute( result );
			if( listener != null )
			{
				switch( result.code )
				{
				case 0:
					listener.onLoginSuccess( account, password, accountType, (Integer)result.obj[0], (String) result.obj[1], (String) result.obj[2], false );
					break;
				case 1:
					listener.onLoginFailed( result.errorInfo );
				}
			}
		}
	}
	
	/**
	 * Posts the access token, expiry, code, sex and page to fblogin and reports through
	 * LoginListener.
	 */
	private class FacebookLoginTask extends NetworkAsyncTask<Void, Void, TaskResult<Object[]>>
	{
		private String accessToken;
		private String expiresIn;
		private String code;
		private String nickName;  
		private String sex;
		private String page;
		private LoginListener listener;
		private Context context;
		
		public FacebookLoginTask( Context mContent, String accessToken,String expiresIn,String code,String nickName,String sex,String page,LoginListener listener ){
			
			this.accessToken = accessToken;
			this.expiresIn = expiresIn;
			this.code = code;
			this.nickName = nickName;
			this.sex = sex;
			this.page = page;
			this.listener = listener;
			this.context =mContent;
		}

		@Override
		protected TaskResult<Object[]> doInBackground( Void... params )
		{
			try
			{
				Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
				String ret = hb.queryStringWithDefault("r", "fblogin").formBody("access_token",accessToken,"expires_in",expiresIn,"code",code,"sex",sex,"page",page).post();
				FastJSONObject obj = FastJSONObject.parseObject( ret );
			    
				
				if( obj.has( "error_code" ) )
				{
					int errorCode = obj.getIntValue( "error_code" );
					String errorMessage =  ERROR_CODE.getSystemErrorMsg(context, obj);
					TaskResult<Object[]> result = new TaskResult<Object[]>(1, new ERROR_CODE.ErrorInfo(errorCode, errorMessage));
					return result;
				}
				else
				{
					String account = obj.getString("facebookid");
					String key = obj.getString("oauth_token");
					int uid = obj.getIntValue("user_id");
					String secret = obj.getString("oauth_token_secret");
					// registered defaults to "1"; isNewCreate is true only with a non-zero user id
					// and registered "0".
					String isRegistered = obj.optString("registered",	"1");
					boolean isRegister = (uid != 0 && isRegistered.equals("0"))?true:false;
					// The payload order {account, uid, token, secret, isNew} matches the casts in
					// onPostExecute.
					TaskResult<Object[]> result = new TaskResult<Object[]>(0, new Object[]{account,uid,key,secret,isRegister});
					return result;
				}
			}
			catch (Exception e) 
			{
				return new TaskResult<Object[]>(1, new ERROR_CODE.ErrorInfo(-10027, e.getMessage()));
			}
		}

		@Override
		protected void onPostExecute( TaskResult<Object[]> result )
		{
			super.onPostExecute( result );
			if( listener != null )
			{
				switch( result.code )
				{
				case 0:
					Object[] data = result.obj;
					listener.onLoginSuccess((String)data[0], null, LoginInfo.AccountType.Facebook, (Integer)data[1], (String) data[2], (String) data[3],(Boolean)data[4]);
					break;
				case 1:
					listener.onLoginFailed( result.errorInfo );
				}
			}
		}
	}
	
	/**
	 * A no-argument execute() is an overload that Java picks over AsyncTask's varargs execute, so
	 * every .execute() call on these tasks goes through it. All tasks run on one static pool
	 * shared across the class.
	 */
	@SuppressLint("NewApi")
	private static abstract class NetworkAsyncTask<A, B, C> extends AsyncTask<A, B, C>
	{
		private final static ThreadFactory sThreadFactory = new ThreadFactory() {
			private final AtomicInteger mCount = new AtomicInteger(1);

			public Thread newThread(Runnable r) {
				// Threads are named "NetworkEngine #1", "#2" and so on.
				return new Thread(r, "NetworkEngine #" + mCount.getAndIncrement());
			}
		};
		/**
		 * With this bounded queue, ThreadPoolExecutor only adds threads beyond the 5 core ones
		 * once 128 tasks are waiting. Extra threads end after 2 idle seconds, and with 50 threads
		 * and a full queue, new tasks are rejected.
		 */
		private final static BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(128);
		public final static Executor THREAD_POOL_EXECUTOR
		= new ThreadPoolExecutor(5, 50, 2, TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);
		
		// Runs on the engine's own pool where executeOnExecutor is available
		@SuppressLint("NewApi")
		@SuppressWarnings("unchecked")
		public NetworkAsyncTask<A, B, C> execute()
		{
			// (A[]) null passes no parameters, so doInBackground sees a null params array; none of
			// the tasks here read it.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
			{
				super.executeOnExecutor( THREAD_POOL_EXECUTOR, (A[])null );
			}
			else
			{
				super.execute((A[])null);
			}
			return this;
		}
	}
	
	
	/** The answer to a feed list request: new feeds, and changes to (or deletions of) cached ones. */
	public static interface FeedInfoBatchListener
	{
		void onGetSuccess(ArrayList<FeedBean> newList, ArrayList<ModifyFeed> modifyList, long checkUpdateTime, long nextFeedId);
		void onGetFailed();
		void onGetCacheData(ArrayList<FeedBean> cacheList, String requestType);
	}

	/** A change to a feed the client holds: deleted, or comments and likes added and removed. */
	public static class ModifyFeed
	{
		public long feedId;
		public boolean isDelete;
		public FeedBean newFeed;
		/**
		 * Each list starts empty, never null.
		 */
		public ArrayList<CommentBean> newCommentList = new ArrayList<CommentBean>();
		public ArrayList<Long> delCommentList = new ArrayList<Long>();
		public ArrayList<Integer> newLikeList = new ArrayList<Integer>();
		public ArrayList<Integer> unlikeList = new ArrayList<Integer>();
	}

	/**
	 * onFeedSendDuplicate reports the server's feed id together with the local temporary id.
	 */
	public static interface SendFeedCallback
	{
		void onFeedSendFinish(long feedId, long lastFeedId);
		void onSendFeedError();
		void onFeedSendDuplicate(long feedId, long tempFeedId);
	}

	public static interface CommentFeedCallback
	{
		void onCommentFeedFinish(boolean isSuccess, CommentBean comment);
	}

	public static interface FeedLikeCallback
	{
		void onFeedLikeSuccess(boolean isSuccess);
	}

	/** Posts a form to a feed action on this thread; a failure comes back as an error object. */
	private FastJSONObject feedCall(String action, String... form)
	{
		try
		{
			Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
			hb.queryStringWithDefault("r", action).formBody(form);
			FastJSONObject obj = FastJSONObject.parseObject(hb.post());
			// A null parse also becomes an error object, so callers may test has("error_code")
			// without a null check.
			return obj != null ? obj : ERROR_CODE.createErrorJsonObj(-10027, "empty reply", action);
		}
		catch (Exception e)
		{
			return ERROR_CODE.createErrorJsonObj(-10027, "" + e.getMessage(), action);
		}
	}

	/** A feed list reply read on a network thread, handed to the listener on the UI thread. */
	private static class FeedListReply
	{
		ArrayList<FeedBean> newList;
		ArrayList<ModifyFeed> modifyList;
		long checkUpdateTime, nextFeedId;

		void deliver(FeedInfoBatchListener listener)
		{
			// newList is null only when readFeedListReply saw an error reply.
			if (newList == null) listener.onGetFailed();
			else listener.onGetSuccess(newList, modifyList, checkUpdateTime, nextFeedId);
		}
	}

	/**
	 * Reads a feed list reply ({"users", "feeds", "modify", "check_update_time", "next_feed_id"});
	 * with a database, new feeds are cached and changes applied. Off the UI thread: a feed's media
	 * come from the album service, which is waited for.
	 */
	private FeedListReply readFeedListReply(FastJSONObject obj, FeedDatabaseHelper database)
	{
		FeedListReply reply = new FeedListReply();
		// Error reply: newList stays null, so deliver reports onGetFailed, and the database is not
		// touched.
		if (obj.has("error_code"))
		{
			return reply;
		}
		FastJSONArray users = obj.optJSONArray("users");
		for (int i = 0; users != null && i < users.length(); i++)
		{
			// Users are registered first, before any feed in the reply is parsed.
			UserInfoManager.getSingleton().addUser(users.getJSONObject(i));
		}
		ArrayList<FeedBean> newList = new ArrayList<FeedBean>();
		FastJSONArray feeds = obj.optJSONArray("feeds");
		for (int i = 0; feeds != null && i < feeds.length(); i++)
		{
			newList.add(new FeedBean().setJsonNew(feeds.getJSONObject(i)));
		}
		ArrayList<ModifyFeed> modifyList = new ArrayList<ModifyFeed>();
		FastJSONArray modify = obj.optJSONArray("modify");
		for (int i = 0; modify != null && i < modify.length(); i++)
		{
			FastJSONObject m = modify.getJSONObject(i);
			ModifyFeed mf = new ModifyFeed();
			mf.feedId = m.optLong("feed_id");
			mf.isDelete = m.optBoolean("deleted");
			FastJSONArray comments = m.optJSONArray("comments");
			for (int j = 0; comments != null && j < comments.length(); j++)
			{
				mf.newCommentList.add(new CommentBean().setJsonNew(mf.feedId, comments.getJSONObject(j)));
			}
			FastJSONArray delComments = m.optJSONArray("del_comments");
			for (int j = 0; delComments != null && j < delComments.length(); j++)
			{
				mf.delCommentList.add(delComments.getLongValue(j));
			}
			FastJSONArray likes = m.optJSONArray("likes");
			for (int j = 0; likes != null && j < likes.length(); j++)
			{
				mf.newLikeList.add(likes.getIntValue(j));
			}
			FastJSONArray unlikes = m.optJSONArray("unlikes");
			for (int j = 0; unlikes != null && j < unlikes.length(); j++)
			{
				mf.unlikeList.add(unlikes.getIntValue(j));
			}
			modifyList.add(mf);
			// With a database, each change is applied at once: the feed is deleted if marked, then
			// comments and likes are added and removed, in that order for each entry.
			if (database != null)
			{
				if (mf.isDelete)
				{
					database.deleteFeed(mf.feedId);
				}
				for (CommentBean cb : mf.newCommentList) database.insertComment(mf.feedId, cb);
				for (long commentId : mf.delCommentList) database.deleteComment(commentId);
				for (int uid : mf.newLikeList) database.insertLike(true, mf.feedId, uid);
				for (int uid : mf.unlikeList) database.deleteLike(mf.feedId, uid);
			}
		}
		if (database != null)
		{
			// New feeds are inserted after all modifications have been applied.
			database.insertFeedList(newList);
		}
		reply.newList = newList;
		reply.modifyList = modifyList;
		// Both values default through optLong when absent.
		reply.checkUpdateTime = obj.optLong("check_update_time");
		reply.nextFeedId = obj.optLong("next_feed_id");
		return reply;
	}

	/** The feeds of a user as the viewer may see them, paged like getFeedList; no cache. */
	public void getProfileFeedById(final int uid, final long boundaryFeedId, final String requestType,
			final long maxCacheFeedId, final long minCacheFeedId, final long cacheFeedTime, final FeedInfoBatchListener listener)
	{
		// No database is passed, so nothing is cached or changed locally.
		new NetworkAsyncTask<Void, Void, FeedListReply>() {
			@Override
			protected FeedListReply doInBackground(Void... params) {
				return readFeedListReply(feedCall("oauth/fetchProfileFeed", "uid", "" + uid, "feedId", "" + boundaryFeedId, "type", requestType,
						"cache_feed_id", "" + maxCacheFeedId, "min_cache_feed_id", "" + minCacheFeedId, "cache_feed_version", "" + cacheFeedTime), null);
			}

			@Override
			protected void onPostExecute(FeedListReply result) {
				// result is never null, since readFeedListReply always returns a reply.
				result.deliver(listener);
			}
		}.execute();
	}

	/**
	 * The feeds of the user and his friends: first the database's page beyond the boundary
	 * (onGetCacheData), then the server's page and the changes to the cached range since
	 * minCheckUpdateTime (onGetSuccess).
	 */
	public void getFeedList(final FeedDatabaseHelper database, final long boundaryFeedId, final String requestType,
			final long maxCacheFeedId, final long minCacheFeedId, final long minCheckUpdateTime, final FeedInfoBatchListener listener)
	{
		new NetworkAsyncTask<Void, ArrayList<FeedBean>, FeedListReply>() {
			@SuppressWarnings("unchecked")
			@Override
			protected FeedListReply doInBackground(Void... params) {
				ArrayList<FeedBean> cacheList = new ArrayList<FeedBean>();
				// database must not be null: the cache page is read and published before the
				// request.
				database.getFeedListCache(requestType, boundaryFeedId, cacheList);
				publishProgress(cacheList);
				// minCheckUpdateTime is sent as cache_feed_version.
				return readFeedListReply(feedCall("oauth/fetchFeed", "feedId", "" + boundaryFeedId, "type", requestType,
						"cache_feed_id", "" + maxCacheFeedId, "min_cache_feed_id", "" + minCacheFeedId, "cache_feed_version", "" + minCheckUpdateTime), database);
			}

			@Override
			protected void onProgressUpdate(ArrayList<FeedBean>... cacheList) {
				// cacheList[0] is the one list published; requestType is passed back as given.
				listener.onGetCacheData(cacheList[0], requestType);
			}

			@Override
			protected void onPostExecute(FeedListReply result) {
				result.deliver(listener);
			}
		}.execute();
	}

	/** One feed: an empty list with a deleted modify entry when it is gone or hidden. */
	public void getFeedDetail(final long feedId, final FeedInfoBatchListener listener)
	{
		new NetworkAsyncTask<Void, Void, FeedListReply>() {
			@Override
			protected FeedListReply doInBackground(Void... params) {
				// No database is passed, so the single feed is not cached.
				return readFeedListReply(feedCall("oauth/feedDetail", "feedId", "" + feedId), null);
			}

			@Override
			protected void onPostExecute(FeedListReply result) {
				result.deliver(listener);
			}
		}.execute();
	}

	/** Posts a feed (its text, privacy, who may see it and its media's hash ids). */
	public void sendFeed(final FeedDatabaseHelper database, final FeedBean feed, final SendFeedCallback callback)
	{
		// The local temporary id is captured before the task so the duplicate callback can report
		// it.
		final long tempFeedId = feed.feedId;
		final FastJSONArray canSee = new FastJSONArray();
		canSee.addAll(feed.canSeeFriendList);
		final FastJSONArray media = new FastJSONArray();
		// Media metadata is gathered on the caller's thread into JSON, one object per item.
		for (VideoAlbumUploadInfo info : feed.mediaList)
		{
			VideoAlbumMetaData data = info.getMetaData();
			FastJSONObject m = new FastJSONObject();
			m.put("type", data.getType());
			m.put("hashid", data.getHashId());
			m.put("width", data.getWidth());
			m.put("height", data.getHeight());
			m.put("dc", data.getDataCenter());
			m.put("duration", data.getDuration());
			m.put("transpose", data.getTranspose());
			media.add(m);
		}
		new NetworkAsyncTask<Void, Void, FastJSONObject>() {
			@Override
			protected FastJSONObject doInBackground(Void... params) {
				return feedCall("oauth/sendFeed", "content", feed.rawText, "private", "" + feed.privacy, "can_see",
						canSee.toJSONString(), "media", media.toJSONString(), "temp_id", "" + tempFeedId);
			}

			@Override
			protected void onPostExecute(FastJSONObject result) {
				// An error object (from the server or from feedCall) reports onSendFeedError; the
				// callback must not be null.
				if (result.has("error_code"))
				{
					callback.onSendFeedError();
				}
				else if (result.optBoolean("duplicate"))
				{
					callback.onFeedSendDuplicate(result.optLong("feed_id"), tempFeedId);
				}
				else
				{
					callback.onFeedSendFinish(result.optLong("feed_id"), result.optLong("last_feed_id"));
				}
			}
		}.execute();
	}

	/** Likes or unlikes a feed; the cache follows the server's answer. */
	public void likeFeed(final FeedDatabaseHelper database, final long feedId, final boolean like, final FeedLikeCallback callback)
	{
		new NetworkAsyncTask<Void, Void, FastJSONObject>() {
			@Override
			protected FastJSONObject doInBackground(Void... params) {
				FastJSONObject obj = feedCall("oauth/sendLike", "feedId", "" + feedId, "like", like ? "1" : "0");
				if (!obj.has("error_code"))
				{
					// The cache changes on the pool thread, only after the server accepts, using
					// the logged-in user's id.
					if (like) database.insertLike(true, feedId, LoginInfo.getSingleton().getId());
					else database.deleteLike(feedId, LoginInfo.getSingleton().getId());
				}
				return obj;
			}

			@Override
			protected void onPostExecute(FastJSONObject result) {
				// The callback must not be null; it gets true exactly when the reply has no
				// error_code.
				callback.onFeedLikeSuccess(!result.has("error_code"));
			}
		}.execute();
	}

	/** Comments on a feed (a reply when the comment names a reply user); the comment gets the server's id. */
	public void commentFeed(final FeedDatabaseHelper database, final long feedId, final CommentBean comment, final CommentFeedCallback callback)
	{
		new NetworkAsyncTask<Void, Void, FastJSONObject>() {
			@Override
			protected FastJSONObject doInBackground(Void... params) {
				// A comment without replyUserBean sends "0" for both reply fields.
				boolean reply = comment.replyUserBean != null;
				FastJSONObject obj = feedCall("oauth/sendComment", "feedId", "" + feedId, "content", comment.rawText,
						"reply_comment", reply ? "" + comment.replyCommentID : "0", "reply_uid", reply ? "" + comment.replyUserBean.getId() : "0");
				return obj;
			}

			@Override
			protected void onPostExecute(FastJSONObject result) {
				boolean ok = !result.has("error_code");
				if (ok)
				{
					// On success the comment takes the server id and is stored on the main thread,
					// unlike likeFeed's pool-thread write.
					comment.commentId = result.optLong("comment_id");
					comment.isSend = true;
					database.insertComment(feedId, comment);
				}
				callback.onCommentFeedFinish(ok, comment);
			}
		}.execute();
	}

	/**
	 * The cached feed is deleted first, on the caller's thread, whatever the server later answers;
	 * the reply is ignored.
	 */
	public void deleteFeed(final FeedDatabaseHelper database, final long feedId)
	{
		database.deleteFeed(feedId);
		new NetworkAsyncTask<Void, Void, FastJSONObject>() {
			@Override
			protected FastJSONObject doInBackground(Void... params) {
				return feedCall("oauth/deleteFeed", "feedId", "" + feedId);
			}
		}.execute();
	}

	/**
	 * The cached comment is removed first, on the caller's thread; the server reply is ignored.
	 */
	public void deteleComment(final FeedDatabaseHelper database, final long feedId, final long commentId)
	{
		database.deleteComment(commentId);
		new NetworkAsyncTask<Void, Void, FastJSONObject>() {
			@Override
			protected FastJSONObject doInBackground(Void... params) {
				return feedCall("statuses/DeleteComment", "feed_id", "" + feedId, "comment_id", "" + commentId);
			}
		}.execute();
	}

	/** Sets who sees a feed: 1 all friends, 4 only the author, 6 a chosen group. */
	public void changePrivacy(final FeedDatabaseHelper database, final long feedId, final int privacy)
	{
		// The cached privacy is changed first, on the caller's thread; the server reply is
		// ignored.
		database.changePrivacy(feedId, privacy);
		new NetworkAsyncTask<Void, Void, FastJSONObject>() {
			@Override
			protected FastJSONObject doInBackground(Void... params) {
				return feedCall("oauth/changePrivacy", "feedId", "" + feedId, "private", "" + privacy);
			}
		}.execute();
	}

	public static interface SendFeedListener
	{
		void onFinish();
	}
	
	/**
	 * Multipart upload of type, file_count, content and private, then file_0 to file_n-1 in list
	 * order.
	 */
	public void sendFeed( int type, List<File> fileList, String content, int privateOrNot, SendFeedListener listener )
	{
		SendFeedTask task =  new SendFeedTask( type, fileList, content, privateOrNot, listener );
		task.execute();
	}
		private class SendFeedTask extends NetworkAsyncTask<String, Void, FastJSONObject>
		{
			private int type;
			private List<File> fileList;
			private String content;
			private int privateOrNot;
			private SendFeedListener listener;
			
			public SendFeedTask( int type, List<File> fileList, String content, int privateOrNot, SendFeedListener listener )
			{
				this.type = type;
				this.fileList = fileList;
				this.content = content;
				this.privateOrNot = privateOrNot;
				this.listener = listener;
			}
			
			protected FastJSONObject doInBackground( String... params )
			{
				FastJSONObject obj;
				try
				{
					Http.HttpBuilder  hb = new Http.HttpBuilder();
					hb.url(api_rootUrl).queryStringWithDefault("r","oauth/sendFeed");
					hb.multipartBody(new Http.MultipartStringEntity("type", type +""));
					hb.multipartBody(new Http.MultipartStringEntity("file_count", fileList.size()+""));
					hb.multipartBody(new Http.MultipartStringEntity("content", content));
					hb.multipartBody(new Http.MultipartStringEntity("private", privateOrNot + ""));
					for( int i = 0; i<fileList.size(); i++ ){
						hb.multipartBody(new Http.MultipartStreamEntity("file_" + i, fileList.get(i) ));
					}
	                String result = hb.postMultipart(new Http.UploadProcessListener()
	                {
	                    @Override
	                    public void onProcessUpdate( float process )
	                    {
	                    }
	                });
	                // The raw reply is wrapped under data. The listener only learns that the task
	                // ended, not its outcome.
	                obj = new FastJSONObject();
	                obj.put("data", result);
				}
				catch( Exception e )
				{
					obj = ERROR_CODE.createErrorJsonObj(-10027, "server error " + e.getMessage(), "login");
				}
				return obj;
			}
			
			protected void onPostExecute( FastJSONObject result )
			{
				super.onPostExecute( result );
				// The listener must not be null; it is called on success and failure alike.
				listener.onFinish();
			}
		}
		
	public static interface FetchFeedListener
	{
		void onFinish();
	}
	
	public void fetchFeed( long feedId, String preOrPost, String cacheFeedId, String cacheFeedVersion, FetchFeedListener listener )
	{
		FetchFeedTask task =  new FetchFeedTask( feedId, preOrPost, cacheFeedId, cacheFeedVersion, listener );
		task.execute();
	}
	
		/**
		 * Extends AsyncTask directly, so execute() here is the platform's own and doesn't use the
		 * engine pool.
		 */
		@SuppressLint("NewApi")
		private class FetchFeedTask extends AsyncTask<String, Void, FastJSONObject>
		{
			private long feedId;
			private String preOrPost;
			private String cacheFeedId;
			private String cacheFeedVersion;
			private FetchFeedListener listener;
			
			public FetchFeedTask( long feedId, String preOrPost, String cacheFeedId, String cacheFeedVersion, FetchFeedListener listener )
			{
				this.feedId = feedId;
				this.preOrPost = preOrPost;
				this.cacheFeedId = cacheFeedId;
				this.cacheFeedVersion = cacheFeedVersion;
				this.listener = listener;
			}
			
			protected FastJSONObject doInBackground( String... params )
			{
				FastJSONObject obj;
				try
				{
					Http.HttpBuilder hb = new Http.HttpBuilder();
					hb.url(api_rootUrl).queryStringWithDefault("r", "oauth/fetchFeed").formBody("feedId", feedId + "", "type", preOrPost , "cache_feed_id", cacheFeedId, "cache_feed_version", cacheFeedVersion);
					Http.HttpResult<String> ret = hb.postExt();
					// A status other than 200 gives an error object with the status code in its
					// message.
					if( ret.code != HttpURLConnection.HTTP_OK )
					{
						obj = ERROR_CODE.createErrorJsonObj(-10027, "server error " + ret.code, "login");
					}
					else
					{
						obj = FastJSONObject.parseObject(ret.data);
					}
				}
				catch( Exception e )
				{
					obj = ERROR_CODE.createErrorJsonObj(-10027, "server error " + e.getMessage(), "login");
				}
				return obj;
			}
			
			protected void onPostExecute( FastJSONObject result )
			{
				super.onPostExecute( result );
				// The listener must not be null; the fetched object is not passed on.
				listener.onFinish();
			}
		}
		
	public static interface SendLikeListener
	{
		void onFinish();
	}
	
	public void sendLike( long feedId, SendLikeListener listener )
	{
		SendLikeTask task =  new SendLikeTask( feedId, listener );
		task.execute();
	}
		private class SendLikeTask extends NetworkAsyncTask<String, Void, FastJSONObject>
		{
			private long feedId;
			private SendLikeListener listener;
			
			public SendLikeTask( long feedId, SendLikeListener listener )
			{
				this.feedId = feedId;
				this.listener = listener;
			}
			
			protected FastJSONObject doInBackground( String... params )
			{
				FastJSONObject obj;
				try
				{
					Http.HttpBuilder hb = new Http.HttpBuilder();
					// Only feedId is sent; unlike likeFeed there is no like flag.
					hb.url(api_rootUrl).queryStringWithDefault("r", "oauth/sendLike").formBody("feedId", feedId + "");
					Http.HttpResult<String> ret = hb.postExt();
					if( ret.code != HttpURLConnection.HTTP_OK )
					{
						obj = ERROR_CODE.createErrorJsonObj(-10027, "server error " + ret.code, "login");
					}
					else
					{
						obj = FastJSONObject.parseObject(ret.data);
					}
				}
				catch( Exception e )
				{
					obj = ERROR_CODE.createErrorJsonObj(-10027, "server error " + e.getMessage(), "login");
				}
				return obj;
			}
			
			protected void onPostExecute( FastJSONObject result )
			{
				super.onPostExecute( result );
				listener.onFinish();
			}
		}
		
	public static interface SendCommentListener
	{
		void onFinish();
	}
	
	public void sendComment( long feedId, int type, String txtContent,File audio, SendCommentListener listener )
	{
		SendCommentTask task =  new SendCommentTask( feedId, type, txtContent, audio, listener );
		task.execute();
	}
		private class SendCommentTask extends NetworkAsyncTask<String, Void, FastJSONObject>
		{
			private long feedId;
			private int type;
			private String content;
			private File audio;
			private SendCommentListener listener;
			
			public SendCommentTask( long feedId, int type, String content,File audio, SendCommentListener listener )
			{
				this.feedId = feedId;
				this.type = type;
				this.content = content;
				this.audio = audio;
				this.listener = listener;
			}
			
			protected FastJSONObject doInBackground( String... params )
			{
				FastJSONObject obj;
				try
				{
					Http.HttpBuilder hb = new Http.HttpBuilder();
					hb.url(api_rootUrl).queryStringWithDefault("r", "oauth/sendComment");
					
					hb.multipartBody(new Http.MultipartStringEntity("feedId",  feedId + ""));
					hb.multipartBody(new Http.MultipartStringEntity("type",  type + ""));
					hb.multipartBody(new Http.MultipartStringEntity("content",  content));
					// audio is always attached as a stream part and content as a text part.
					hb.multipartBody(new Http.MultipartStreamEntity("audio", audio));
	                String result =  hb.postMultipart(new Http.UploadProcessListener()
	                {
	                    @Override
	                    public void onProcessUpdate( float process )
	                    {
	                    }
	                });
	                obj = new FastJSONObject();
	                obj.put("data", result);
				}
				catch( Exception e )
				{
					obj = ERROR_CODE.createErrorJsonObj(-10027, "server error " + e.getMessage(), "login");
				}
				return obj;
			}
			
			protected void onPostExecute( FastJSONObject result )
			{
				super.onPostExecute( result );
				listener.onFinish();
			}
		}
	
	public static interface DeleteFeedListener
	{
		void onFinish();
	}
	
	public void deleteFeed( long feedId, DeleteFeedListener listener )
	{
		DeleteFeedTask task =  new DeleteFeedTask( feedId, listener );
		task.execute();
	}
		private class DeleteFeedTask extends NetworkAsyncTask<String, Void, FastJSONObject>
		{
			private long feedId;
			private DeleteFeedListener listener;
			
			public DeleteFeedTask( long feedId, DeleteFeedListener listener )
			{
				this.feedId = feedId;
				this.listener = listener;
			}
			
			protected FastJSONObject doInBackground( String... params )
			{
				FastJSONObject obj;
				try
				{
					Http.HttpBuilder hb = new Http.HttpBuilder();
					hb.url(api_rootUrl).queryStringWithDefault("r", "oauth/deleteFeed").formBody("feedId", feedId + "");
					Http.HttpResult<String> ret = hb.postExt();
					
					// A status other than 200 gives an error object; the listener only hears that
					// the task finished.
					if( ret.code != HttpURLConnection.HTTP_OK )
					{
						obj = ERROR_CODE.createErrorJsonObj(-10027, "server error " + ret.code, "login");
					}
					else
					{
						obj = FastJSONObject.parseObject(ret.data);
					}
					
				}
				catch( Exception e )
				{
					obj = ERROR_CODE.createErrorJsonObj(-10027, "server error " + e.getMessage(), "login");
				}
				return obj;
			}
			
			protected void onPostExecute( FastJSONObject result )
			{
				super.onPostExecute( result );
				listener.onFinish();
			}
		}
	
}
