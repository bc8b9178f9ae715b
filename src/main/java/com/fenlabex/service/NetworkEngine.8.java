package com.fenlabex.service;
import android.os.Build;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.SysConfigManager;
import com.fenlabex.baseinfo.WebRTCManager;
import com.fenlabex.data.db.DataHelper;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.task.DigiStringHttpResponseHandler;
import com.fenlabex.utils.AVC;
import com.fenlabex.view.R;
import com.global.context.helper.GlobalContextHelper;
import com.ralrelix.didi.dao.DbNewVersion;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NetworkEngine {
	/**
	 * Built once when the engine is constructed. A later change to the API host does not reach
	 * this field.
	 */
	public String api_rootUrl = AVC.getApiHost() + "/api.php";

	/**
	 * Callbacks for requests that may first deliver a locally cached value and then the fresh
	 * result or an error.
	 */
	public interface GetDataListener<T> {
		void onGetDataCache(T dataCache);
		void onGetData(T data);
		void onGetDataError(ERROR_CODE.ErrorInfo err);
	}

	public void getNewVersionInfo(final GetDataListener<String[]> listener) {
		new NetworkAsyncTask<Void, String[], String[]>() {

			@Override
			protected String[] doInBackground(Void... params) {
				try{
					// The stored version, if any, is published first through onGetDataCache. A
					// listener can therefore get the cached value and later onGetDataError for the
					// same call.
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
					// Only the first element child of the root is used. Text and whitespace nodes
					// between elements are skipped.
					for (int i = 0; i < items.getLength(); i++) {
						Node item = items.item(i);
						if (item.getNodeType() == Node.ELEMENT_NODE) {
							versionItem = item;
							break;
						}
					}
					if(versionItem == null)
						return null;
					// A missing "name" or "download_url" attribute throws here. The catch then
					// turns it into a null result and error -10027.
					String name = versionItem.getAttributes().getNamedItem("name").getTextContent();
					String url = versionItem.getAttributes().getNamedItem("download_url").getTextContent();
					is.close();
					DbNewVersion version = new DbNewVersion();
					version.setName(name);
					version.setUrl(url);
					// The fresh pair is stored before it is returned, so the next call's cache
					// reflects this response.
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
					// Any failure in doInBackground, or a root with no element child, arrives here
					// as null. It is reported with code -10027 and an empty message.
					if (result == null) {
						listener.onGetDataError(new ERROR_CODE.ErrorInfo(-10027, ""));
					} else
						listener.onGetData(result);
				}
			}
		}.execute();
	}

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
			}
		}.execute();
	}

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
					// The top-level JSON array is wrapped under "array" because the handler takes
					// an object. Errors arrive instead as an error object built by ERROR_CODE.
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

	public void updateStealthStatus(final boolean enabled, final DigiJsonHttpResponseHandler handler){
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
					// If parsing gives no array, the handler receives null rather than an error
					// object.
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
		// Caller id and session id are read on the calling thread before the task starts. If
		// either is missing, the method returns without calling the handler.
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
		// For a compile version other than these three, type stays null and is passed as
		// token_type.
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
					// The query is built explicitly from the arguments rather than with
					// queryStringWithDefault, so the given oauth token and uid are sent. No
					// onPostExecute is defined, so the result is discarded.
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
	 * Only one of these methods is called per download, and only when a callback is given.
	 */
	public static interface FileCallback {
		void onFileDownloadCompleted(File file);
		void onFileDownloadError(Exception e);
	}

	/**
	 * Keys are kept sorted by TreeMap. Every value is stored as a string, for example put("n", 5)
	 * stores "5" and put("b", true) stores "true".
	 */
	public static class ParamMap extends TreeMap<String, String> {
		static final long serialVersionUID = 0l;

		public String put(String k, int v) {
			return super.put(k, v + "");
		}

		public String put(String k, long v) {
			return super.put(k, v + "");
		}

		public String put(String k, boolean v) { return super.put(k, v + ""); }

		/**
		 * Stores "1" for true and "0" for false, unlike put(k, boolean), which stores "true" or
		 * "false".
		 */
		public String putBooleanToInt(String k, boolean v) {
			return this.put(k, v ? 1 : 0);
		}
	}

	public void sendAudioWebLog(ParamMap urlParams, final DigiJsonHttpResponseHandler handler) {
		String sessionId = WebRTCManager.getSingleton().getSessionId();
		if(sessionId == null)
			return;

		// A non-null map passed in is changed in place. The caller's map afterwards holds msg_id,
		// mobileModel, networkStatus, from, to and r.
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
		var to = WebRTCManager.getSingleton().getTarget().getId();
		// When this side is the callee, the ids are swapped so that "from" always names the
		// calling party. For example, login id 7 answering target 9 sends from=9, to=7.
		if(WebRTCManager.getSingleton().isCallee()){
			var temp = from;
			from = to;
			to = temp;
		}
		urlParams.put("from", from);
		urlParams.put("to", to);
		// Set last, so it replaces any "r" the caller put in the map.
		urlParams.put("r", "audio/weblog");
		var urlP = urlParams;
		new NetworkAsyncTask<Void, Void, FastJSONObject>() {
			@Override
			protected FastJSONObject doInBackground(Void... params) {
				FastJSONObject result;
				try{
					Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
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

	public void getSearchStickerListByChunk(final String keyword, final int page, final DigiJsonHttpResponseHandler handler){
		new NetworkAsyncTask<Void, FastJSONObject, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					Http.HttpBuilder hb = new Http.HttpBuilder(api_rootUrl);
					InputStream is = hb.queryStringWithDefault("r", "sticker/search_new", "keyword", keyword + "", "page", page + "").getStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(is, Charset.forName("utf8")));
					StringBuilder sb = new StringBuilder(1024);
					// The response is read as newline-delimited JSON. Each non-empty line is
					// parsed as its own object and published at once, so the handler's onFinish
					// runs once per line on the UI thread. It is not called for errors or at the
					// end of the stream.
					while (true) {
						String line = br.readLine();
						if (line == null)
							break;
						if (line.length() == 0)
							continue;
						sb.append(line);
						String ret = sb.toString();
						FastJSONObject response = JSON.parseObject(ret);
						publishProgress(response);
						// Clear the buffer so the next line is parsed alone. A line that fails to
						// parse ends the whole read through the catch below.
						sb.setLength(0);
					}
				}
				catch(Exception e){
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
		// Any URL not starting with "http", which includes "https", is treated as a path on the
		// API host.
		var url = (strUrl.startsWith("http")) ? strUrl : AVC.getApiHost() + strUrl;
		var na = new NetworkAsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... params) {
				var is = (InputStream) null;
				var fos = (FileOutputStream) null;
				try {
					var file = new File(filePath);
					// An existing file is removed first so the download never appends to old
					// content.
					if(file.exists()){
						file.delete();
					}
					// A filePath with no parent directory makes getParentFile return null. The
					// resulting exception goes to onFileDownloadError.
					file.getParentFile().mkdirs();
					file.createNewFile();
					fos = new FileOutputStream(file);

					var bh = new Http.HttpBuilder(url);
					is = bh.getStream();
					var buffer = new byte[4096];
					while (true) {
						var bytesRead = is.read(buffer);
						// read returns -1 at end of stream. Zero is also treated as the end.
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
					// Both streams are closed on success and on failure. An IOException from
					// closing is only printed and does not change the returned result.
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
	 * Runs synchronously on the calling thread, and every Throwable is swallowed, so a failed log
	 * post never reaches the caller.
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
}
