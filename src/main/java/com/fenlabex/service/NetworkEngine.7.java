package com.fenlabex.service;
import android.util.Log;
import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.WebRTCManager;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.task.DigiStringHttpResponseHandler;
import com.fenlabex.utils.AVC;
import com.global.context.helper.GlobalContextHelper;

/**
 * API request methods for notifications, follows, city and tag timelines, and the WebRTC call signalling.
 */
public class NetworkEngine {
	
  //接口地址
	public String api_rootUrl = AVC.getApiHost() + "/api.php";
	
	/**
	 * Every method here follows one pattern: build and post the form in doInBackground, parse the
	 * reply, and hand the result to the handler from onPostExecute. Any exception from building,
	 * posting or parsing is caught and replaced by an error object with code -10027, so failures
	 * reach the handler instead of being thrown. A null handler simply discards the result.
	 */
	public void getNotficationsList(final int count,final int pre,final int next,final DigiJsonHttpResponseHandler handler){
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try {

                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    // Numeric arguments go out as decimal strings, so a count of 20 is sent as
                    // "20" and -1 as "-1".
                    hb.queryStringWithDefault("r", "notifications/list")
                            .formBody("count",""+count,"prev_notification_id",""+pre,"next_notification_id",""+next);

                    String ret = hb.post();
                    object = FastJSONObject.parseObject(ret);
                } catch (Exception e) {
                    // "" + e.getMessage() turns a missing message into the text "null" rather than
                    // passing null on.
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
	
	public void replyFollow(final String uid,final int accepted,final DigiJsonHttpResponseHandler handler){
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try {

                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    // accepted is sent as its decimal string, so any int passes through, not only
                    // 0 or 1.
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
	
	public void delNotificationList(final String _id,final String _type,final DigiJsonHttpResponseHandler handler){
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try {
                	String id="";
                	String type="";
                	// A _type other than "all" or "id" leaves both id and all as empty strings,
                	// and that request is still posted. A null _type throws here and comes back as
                	// the error object.
                	if(_type.equals("all")){
                		// Deleting everything sends id "0" with all set to "1". Deleting a single
                		// notification sends the given _id with all set to "0".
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
	 * All five form values are passed through as the caller gives them, so date and timeZone must
	 * already be in the form the endpoint expects.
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
	
	
	public void sendQRCodeResult(final String uuid,final int confirm,final DigiJsonHttpResponseHandler handler){
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try {

                    Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
                    // The "from" field is a fixed literal that does not depend on the arguments.
                    // confirm goes out as its decimal string.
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
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try {
                    // The signalling calls post to webrtcApiRoolUrl(), not api_rootUrl. It is
                    // called inside the task, so it is read again on every request.
                    Http.HttpBuilder hb = new Http.HttpBuilder(webrtcApiRoolUrl());
                    // A null offer selects audio/join and sends no offer field. Any non-null
                    // offer, even an empty string, selects audio/newjoin and is sent as given.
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
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(webrtcApiRoolUrl());
                    // The form carries the same three fields as the string-returning overload
                    // below, but this version parses the reply into an object for the handler.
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
	 * Returns the raw response text instead of a parsed object. A failure is serialised with
	 * toJSONString, so the handler still receives JSON text carrying code -10027.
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
     * The reply comes back as raw text. Failures are turned into the error object's JSON string,
     * so the handler gets a string either way.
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
                    // The "auto" field is sent only when autoEndCall is true, so its value on the
                    // wire is always "1". When autoEndCall is false the field is left out
                    // entirely.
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
	
	public void RTCCall(final String sessionId,final String room,final String msg,final String offer,final DigiJsonHttpResponseHandler handler){
        new NetworkAsyncTask<Void, Void, FastJSONObject>() {

            @Override
            protected FastJSONObject doInBackground(Void... params) {
                FastJSONObject object;
                try {
                    Http.HttpBuilder hb = new Http.HttpBuilder(webrtcApiRoolUrl());
                    // This is the same split as in RTCJoin. A null offer posts audio/call;
                    // otherwise audio/newcall is posted with the offer added.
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
	 * The dict passed in is changed in place. For video calls, four keys are added before the
	 * request is queued. The same object is serialised later in the background step, so any
	 * changes the caller makes after this call can end up in the message. On a video call, a null
	 * dict throws here before any request starts. On an audio call, it fails inside the task and
	 * only yields an error string.
	 */
	public void RTCAnswer(final String sessionId,final String room,FastJSONObject dict){
        // Only video calls advertise H.264 support and the current screen size, read from the
        // global context at the moment of answering. Audio answers send the dict unchanged.
        if (WebRTCManager.getSingleton().getCallType()== WebRTCManager.CallType.Video){
            dict.put("supportH264", true);
            dict.put("screenScale", false);
            dict.put("screenWidth", GlobalContextHelper.getSingleton().getScreenWidth());
            dict.put("screenHeight", GlobalContextHelper.getSingleton().getScreenHeight());
        }

		// No handler is taken, so the reply or error string is dropped once the task finishes.
		new NetworkAsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                Http.HttpBuilder hb;
                String ret;
                try {
                    hb = new Http.HttpBuilder(webrtcApiRoolUrl());
                    hb.queryStringWithDefault("r", "audio/answer");
                    // dict.toString() runs here in the background step, so the video keys added
                    // above are part of the message.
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
	 * The reply and any error string are discarded in onPostExecute, so the caller never learns
	 * whether the decline arrived.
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
           }
       }.execute();
	}
	
	/**
	 * As with RTCDecline, nothing is reported back, so a failed heartbeat is silent for the
	 * caller.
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
     * The result of audio/start is not reported to any caller.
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

	public void RTCGetView(final String sessionId,final String revision,final DigiStringHttpResponseHandler handler){
       new NetworkAsyncTask<Void, Void, String>() {

           @Override
           protected String doInBackground(Void... params) {
               Http.HttpBuilder hb;
               String ret;
               try {
                   hb = new Http.HttpBuilder(webrtcApiRoolUrl());
                   hb.queryStringWithDefault("r", "audio/getRtcInfo");
                   // This endpoint takes the session under "sessionId" plus a revision, not the
                   // room and msg_id fields used by the other audio calls.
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
               // Here the handler runs before super.onPostExecute, the reverse of the order used
               // in the other methods.
               if(handler!=null)handler.onFinish(result);
               super.onPostExecute(result);
           }
       }.execute();

		
	}

	
	
	
	/**
	 * maxFeedId is sent as its decimal string under the same key name.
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

}
