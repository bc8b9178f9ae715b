package com.fenlabex.service;
import android.util.Log;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.utils.AVC;
import java.util.TreeMap;

/**
 * Every request method here builds its own background task and posts to api_rootUrl. Failures are
 * folded into a result object, so a non-null handler always gets exactly one callback per call.
 */
public class NetworkEngine {

    /**
     * Typed callback for calls that convert the response before delivery. onGetData receives the
     * converted value and onGetDataError receives a failure.
     */
    public interface GetDataListener<T> {
        void onGetData(T data);
        void onGetDataError(ERROR_CODE.ErrorInfo errorInfo);
        void onGetDataCache(T geData);
    }

    /**
     * Computed once per instance at construction, so a later change to the API host does not reach
     * an existing engine. The field is not final, and each task reads it when its background step
     * runs, so reassigning it affects requests that have not started yet.
     */
    public String api_rootUrl = AVC.getApiHost() + "/api.php";

    /**
     * Form parameter map whose keys stay sorted in natural String order, so the form body from
     * likeFeed lists fields alphabetically rather than in insertion order. A null key throws,
     * because TreeMap compares keys. A null value is stored as is.
     */
    public static class ParamMap extends TreeMap<String, String>
    {
        static final long serialVersionUID = 0L;

        /**
         * Stores the decimal text of the number, e.g. 42 becomes "42" and -7 becomes "-7". Each
         * overload returns the previous string value for the key, or null if there was none.
         */
        public String put(String key, int value)
        {
            return super.put(key, value + "");
        }

        public String put(String key, long value)
        {
            return super.put(key, value + "");
        }

        /**
         * Stores the text form of the boolean ("true" or "false"), not "1" or "0". Use
         * putBooleanToInt where the server expects numbers.
         */
        public String put(String key, boolean value)
        {
            return super.put(key, value + "");
        }

        /**
         * Sends a boolean in the numeric form the other endpoints use: true becomes "1", false
         * becomes "0". The ternary yields an int, so this goes through put(String, int), not the
         * boolean overload that would store "true" or "false".
         */
        public String putBooleanToInt(String key, boolean value)
        {
            return put(key, value ? 1 : 0);
        }
    }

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
                    // The raw response text is parsed as is. Checking for server-side error codes
                    // is left to the handler.
                    object = FastJSONObject.parseObject(ret);
                }
                catch (Exception e) {
                    // The "" + prefix keeps the text non-null: an exception without a message
                    // gives the string "null". The handler receives this object through the same
                    // onFinish as a real response, so it must inspect the content to tell success
                    // from failure.
                    object = ERROR_CODE.createErrorJsonObj(-10027,"" + e.getMessage(), "register");
                }
                return object;
            }

            @Override
            protected void onPostExecute(FastJSONObject result) {
                super.onPostExecute(result);
                // The handler is optional. With null, the request is still sent and its result
                // dropped.
                if(handler != null)
                {
                    handler.onFinish(result);
                }
            }
        }.execute();
    }

    public void requestBindMobileVerifyCode(String mobile, String countryCode,
                                       final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void,Void,FastJSONObject>(){
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try{
                    Http.HttpBuilder hb = new Http.HttpBuilder(
                            api_rootUrl);
                    hb.queryStringWithDefault("r", "getBindMobileVerifier");
                    // Keys must match the server's field names exactly, including the mixed-case
                    // "countryCode".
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

    public void checkVerifyCode(String code,String codeType, String countryCode,String account,String account_type,
                                           final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void,Void,FastJSONObject>(){
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try{
                    Http.HttpBuilder hb = new Http.HttpBuilder(
                            api_rootUrl);
                    hb.queryStringWithDefault("r", "oauth/checkCode");
                    // codeType goes out under the key "type". The pair order follows the builder's
                    // key/value convention: key first, then value.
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

    public void updateSex(final int sex,final DigiJsonHttpResponseHandler handler) {
        new NetworkAsyncTask<Void,Void,FastJSONObject>(){
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try{
                    Http.HttpBuilder hb = new Http.HttpBuilder(
                            api_rootUrl);
                    hb.queryStringWithDefault("r", "users/updateSex");
                    // The int is sent as its decimal text, e.g. 1 becomes "1".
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
                    // Each token is sent only when non-null and non-empty, so the server sees the
                    // field as absent rather than blank. id and action are always added, even when
                    // null.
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
                    // The body follows ParamMap's sorted key order, not the order of the put calls
                    // above.
                    hb.formBody(postParams);
                    String ret = hb.post();
                    object = FastJSONObject.parseObject(ret);
                }
                catch (Exception e) {
                    // Unlike the other methods, the error object here is built with "likeFeed" as
                    // its third argument.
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
        new NetworkAsyncTask<Void,Void,FastJSONObject>(){
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try{
                    Http.HttpBuilder hb = new Http.HttpBuilder(
                            api_rootUrl);
                    // count and prev_cursor are passed through as strings, so any formatting or
                    // validation of them is the caller's job.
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
        new NetworkAsyncTask<Void,Void,FastJSONObject>(){
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try{
                    Http.HttpBuilder hb = new Http.HttpBuilder(
                            api_rootUrl);
                    // The group id goes out under the key "id", not "group_id".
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
        new NetworkAsyncTask<Void,Void,FastJSONObject>(){
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try{
                    Http.HttpBuilder hb = new Http.HttpBuilder(
                            api_rootUrl);
                    // user_id is sent as its decimal text.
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
        new NetworkAsyncTask<Void,Void,FastJSONObject>(){
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try{
                    Http.HttpBuilder hb = new Http.HttpBuilder(
                            api_rootUrl);
                    // The session goes under "session_id" (snake case) and the message under
                    // "messageId" (camel case). These are server field names and must not be
                    // unified.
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
        new NetworkAsyncTask<Void,Void,FastJSONObject>(){
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try{
                    Http.HttpBuilder hb = new Http.HttpBuilder(
                            api_rootUrl);
                    // Same field names as markChatMessageAsRead, but a different route.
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

    public void enableGroupPush(final long id,String type,final boolean isEnable,
                                            final DigiJsonHttpResponseHandler handler)
    {
        new NetworkAsyncTask<Void,Void,FastJSONObject>(){
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try{
                    Http.HttpBuilder hb = new Http.HttpBuilder(
                            api_rootUrl);
                    // The id is sent as "gid" and the flag as "state" with "1" for enabled and "0"
                    // for disabled.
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
        new NetworkAsyncTask<Void,Void,FastJSONObject>(){
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try{
                    Http.HttpBuilder hb = new Http.HttpBuilder(
                            api_rootUrl);
                    // The flag goes under "isReceive" as "1" or "0". The long id is sent as its
                    // decimal text.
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
        new NetworkAsyncTask<Void,Void,int[]>(){
            protected int[] doInBackground(Void... params) {
                // Stays null on any exception, which is the failure signal checked in
                // onPostExecute.
                int[] data = null;
                try{
                    Http.HttpBuilder hb = new Http.HttpBuilder(
                            api_rootUrl);
                    hb.queryStringWithDefault("r", "group/getOpenPushGroupList");
                    String ret = hb.post();
                    FastJSONObject obj = FastJSONObject.parseObject(ret);

                    // A response carrying a system error code yields null, which onPostExecute
                    // reports as error -10027 with an empty message.
                    if(ERROR_CODE.hasSystemErrorCode(obj)) return null;

                    // Two passes over the same keys: the first sums the lengths so the array can
                    // be sized exactly, and the second fills it. With "discusslist" = [a, b] and
                    // "list" = [c], dataCount is 3 and data is {a, b, c}. The key order here fixes
                    // the order of ids in the result.
                    int dataCount = 0;
                    String[] keys = {"discusslist","list"};
                    for(int i=0;i<keys.length;i++) {
                        FastJSONArray tempArray = obj.optJSONArray(keys[i]);
                        // A missing array adds nothing. If both are missing the result is an empty
                        // array, which still goes to onGetData rather than onGetDataError.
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
                                // A null entry in either array throws here. The catch below turns
                                // the whole result into null, and the caller gets onGetDataError,
                                // not a partial list.
                                int sessionId = tempArray.optJSONObject(j).optInt("gid");
                                data[count] = sessionId;
                                count++;
                            }
                        }
                    }
                }
                catch (Exception e) {
                    data = null;
                }
                return data;
            }

            @Override
            protected void onPostExecute(int[] result) {
                super.onPostExecute(result);
                if(handler != null) {
                    // null from the background step is the only failure signal. The exception
                    // detail is not passed on; every failure looks like -10027 with an empty
                    // message.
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
        new NetworkAsyncTask<Void,Void,int[]>(){
            protected int[] doInBackground(Void... params) {
                int[] data = null;
                try{
                    Http.HttpBuilder hb = new Http.HttpBuilder(
                            api_rootUrl);
                    hb.queryStringWithDefault("r", "friends/getNoPushFriendList");
                    String ret = hb.post();
                    FastJSONObject obj = FastJSONObject.parseObject(ret);
                    // A null parse result or a system error code both give the same -10027 error
                    // callback.
                    if(obj == null || ERROR_CODE.hasSystemErrorCode(obj)) return null;

                    // If "list" is absent and this returns null, the length() call below throws.
                    // The catch logs it and reports the -10027 error, so an absent list is an
                    // error here while an empty list gives a zero-length array.
                    FastJSONArray tempArray = obj.optJSONArray("list");

                    int dataCount = tempArray.length();
                    data = new int[dataCount];
                    for(int i=0;i<dataCount;i++) {
                        // Collects the "fid" of each entry, in server order. A null entry throws
                        // and fails the whole call the same way.
                        int sessionId = tempArray.optJSONObject(i).optInt("fid");
                        data[i] = sessionId;
                    }
                }
                catch (Exception e) {
                    // Logged with an empty message under the "NetworkEngine" tag, so the stack
                    // trace is the only detail.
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

}
