package com.fenlabex.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.baseinfo.ChatImageItem;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.data.db.DataHelper;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.task.DigiStringHttpResponseHandler;
import com.fenlabex.utils.AVC;
import com.fenlabex.utils.MD5;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class NetworkEngine {

    public interface LoginListener {
        public void onLoginFailed(ERROR_CODE.ErrorInfo errorInfo);
        public void onLoginSuccess(String account, String token, LoginInfo.AccountType accountType, int userId,
                                   String nickName, String extra, boolean firstLogin);
    }

    private static class TaskResult<T> {
        public int code;
        public T obj;
        public ERROR_CODE.ErrorInfo errorInfo;
        public TaskResult(int code, ERROR_CODE.ErrorInfo errorInfo) {
            this.code = code;
            this.errorInfo = errorInfo;
        }
        public TaskResult(int code, T obj) {
            this.code = code;
            this.obj = obj;
        }
        public TaskResult(int code) {
            this.code = code;
        }
    }

    public interface SendImageChatMessageListener {
        public void onProgressUpdate(ChatImageItem imagePath, float progress);
        public void onSendError(ChatImageItem imagePath);
        public void onSendSuccess(ChatImageItem imagePath, int discussSessionId);
    }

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
                String sendTo = imageItem.getServerSessionId() + "";
                String pictureType = "jpg";
                InputStream data = null;
                String localImage = imageItem.getLocalOriginImage();
                String msgText = imageItem.getMsgText();
                int openstickerId = imageItem.getOpenStickerId();
                if (openstickerId == 0 && imageItem.getSticker() == null && localImage != null) {
                    try {
                        data = new FileInputStream(localImage);
                    }
                    catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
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
                    hb.queryStringWithDefault("msg_text", (msgText == null? "" : msgText),
                            "has_picture", (data != null? "1" : "0"))
                            .inputStreamBody(data);
                    hb.appendqueryString("picture_type", pictureType);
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
                    String ret = hb.post(new Http.UploadProcessListener() {
                        @Override
                        public void onProcessUpdate(float process) {
                            Float[] progressValues = new Float[1];
                            progressValues[0] = Float.valueOf(process);
                            publishProgress(progressValues);
                        }
                    });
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
                            if(imageItem.getServerMsgId() == 0){
                                DataHelper.delChatItem(imageItem.getServerSessionId(),imageItem.getChatType(),imageItem.getServerMsgId(),imageItem.getClientMsgId());
                                imageItem.setServerMsgId(retServerMessageId);
                            }
                            imageItem.setOriginImageUrl(retOrginal);
                            return new TaskResult<Integer>(0, retDiscSessionId);
                        }
                    }
                } catch (Exception e) {
                    Log.e("NetworkEngine", "", e);
                }
                return new TaskResult<Integer>(1);
            }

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
                float progress = values[0];
                if(listener != null)
                    listener.onProgressUpdate(imageItem, progress);
            }

            @Override
            protected void onPostExecute(TaskResult<Integer> integerTaskResult) {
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

    public String api_rootUrl = AVC.getApiHost() + "/api.php";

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

    public AsyncTask loginFacebook(Context context, String accessToken, String expiresIn, String code, String nickName,
                                   String sex, String page, LoginListener listener) {
        return new FacebookLoginTask(context, accessToken, expiresIn, code, nickName, sex, page, listener).execute();
    }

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

}
