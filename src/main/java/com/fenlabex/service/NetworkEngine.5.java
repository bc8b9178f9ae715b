package com.fenlabex.service;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.utils.AVC;
import com.fenlabex.utils.MD5;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Sends requests to the server API in background tasks and passes the results to a handler.
 */
public class NetworkEngine {
	public String				api_rootUrl = AVC.getApiHost() + "/api.php";

	//////////////////
	//
	//		Definition
	//
	//////////////////
	
	public static interface GetDataListener<T> {
		public void onGetDataCache (T result);
		public void onGetData (T result);
		public void onGetDataError(ERROR_CODE.ErrorInfo errorInfo);
	}
	
	
	public void enableInApp(final long sessionId, final String type, final boolean isEnable, final DigiJsonHttpResponseHandler handler){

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
	
	public void qrCodeBind(final String szParam, final DigiJsonHttpResponseHandler handler){

        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject jsonResponse;
                Http.HttpBuilder hb;
                try {
                    // szParam is the full URL read from the QR code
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
	
	public int replyPost(final String id, final String has_voice, final String voice_type, final String voice_file,
            final String temp_id, final String reply_comment, final String fb_token, final String tw_token, final String tw_secret, final DigiJsonHttpResponseHandler handler){

        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject jsonResponse;
                Http.HttpBuilder hb;
                try {
                    File f = new File(voice_file);
                    if (f.exists() && f.isDirectory() == false && f.length() != 0 && f.length() <= 100000000L) {
                        int len = (int) f.length();
                        byte[] data = new byte[len];

                        InputStream is = new FileInputStream(f);
                        is.read(data);
                        is.close();
                        hb = new Http.HttpBuilder(api_rootUrl);

                        hb.queryStringWithDefault("r", "statuses/CommentBin", "id", id, "has_voice", has_voice, "voice_type", "high", "temp_id", temp_id, "reply_comment", reply_comment);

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
	
	public void getCityInfo(final DigiJsonHttpResponseHandler handler){
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject jsonResponse;
                Http.HttpBuilder hb;
                try {
                    // this request always goes to a fixed host, not to api_rootUrl
                    if (AVC.isAlpha() == true) {
                        hb = new Http.HttpBuilder("https://latestapi.example:443/api.php");
                    } else {
                        hb = new Http.HttpBuilder("https://useapi.example:443/api.php");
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
	
}
