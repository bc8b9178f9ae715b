package com.fenlabex.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.ChatImageItem;
import com.fenlabex.baseinfo.ChatMsgInfoManager;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.SysConfigManager;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.utils.AVC;
import com.fenlabex.utils.MD5;
import com.fenlabex.view.R;
import com.global.context.helper.GlobalContextHelper;
import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class NetworkEngine {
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
	public String api_rootUrl = AVC.getApiHost()+"/api.php";
	
	public static interface LoginListener
	{
		void onLoginSuccess( String account, String password, LoginInfo.AccountType account_type, int uid, String token, String secret,
				boolean showRealname );
		void onLoginFailed( ERROR_CODE.ErrorInfo errorInfo );
	}
	
	public AsyncTask login(Context mContent,String account,String password,String countryCode,LoginInfo.AccountType account_type
				,LoginListener listener )
	{
		NetworkAsyncTask<Void,Void,TaskResult<Object[]>> task = new LoginDirectlyTask(mContent,account,password,countryCode,account_type,listener);
		return task.execute();
	}
	
	public static class ParamMap extends TreeMap<String, String>
	{
		static final long serialVersionUID = 0L;
		
		public String put( String name, int value )
		{
			return super.put( name, value + "" );
		}
		
		public String put( String name, long value )
		{
			return super.put( name, value + "" );
		}
		
		public String put( String name, boolean value )
		{
			return super.put( name, value + "" );
		}
		
		public String putBooleanToInt( String name, boolean value )
		{
			return put( name, value ? 1 : 0 );
		}
	}
	
	static List<NameValuePair> convertParamMapToList( ParamMap map )
	{
		List<NameValuePair> list = new LinkedList<NameValuePair>();
    	for( Map.Entry<String, String> entry : map.entrySet() )
    	{
    		list.add( new BasicNameValuePair( entry.getKey(), entry.getValue() ) );
    	}
    	return list;
	}
	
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
	
	
	public interface UserInfoBatchListener
	{
		void onGetUserInfoSuccess( ArrayList<UserBean> array );
	}
	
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
	
	String getUserAgent(){
		String sysinfo =  System.getProperty("http.agent");
		return sysinfo + " Apache-HttpClient/UNAVAILABLE (java 1.4) " + GlobalContextHelper.getContext().getString(R.string.app_name);
	}
	
	public static interface GetDataListener<T>
	{
		void onGetDataCache( T result );
		void onGetData( T result );
		void onGetDataError( ERROR_CODE.ErrorInfo errorInfo );
	}

	public static interface GetConversationListListener extends GetDataListener<ChatMsgInfoManager.ItemListType>
	{
		void onLoadFinish();
	}
	 
	public interface SendImageChatMessageListener
	{
		void onProgressUpdate( ChatImageItem msg, float process );
		void onSendError(ChatImageItem msg);
		void onSendSuccess(ChatImageItem msg, int index);
	}
	
	public interface FileCallback{
		void onFileDownloadCompleted(File file);
		void onFileDownloadError(Exception ex); 
	}
	
	public static String combineUrlAndGetParams( String url, ParamMap params )
	{
		String p = URLEncodedUtils.format( convertParamMapToList( params ), "UTF-8" );
		return  url.indexOf("?") == -1 ? url+"?"+p : url+"&"+p;
	}
	
	private static class TaskResult<T>
	{	
		public TaskResult(int code, ERROR_CODE.ErrorInfo info)
		{
			this.code = code;
			this.errorInfo = info;
		}
		public TaskResult(int code, T obj)
		{
			this.code = code;
			this.obj = obj;
		}
		public TaskResult(int code)
		{
			this.code = code;
		}
		
		public int code;
		public T obj;
		public ERROR_CODE.ErrorInfo errorInfo;
	}
	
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
					String key = obj.getString("lsi");
					int uid = obj.getIntValue("user_id");
					String secret = obj.getString("lsk");
					TaskResult<Object[]> result = new TaskResult<Object[]>(0, new Object[]{uid,key,secret});
					return result;
				}
			}
			catch (Exception e) 
			{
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
					int errorCoed = obj.getIntValue( "error_code" );
					String errorMessage =  ERROR_CODE.getSystemErrorMsg(context, obj);
					TaskResult<Object[]> result = new TaskResult<Object[]>(1, new ERROR_CODE.ErrorInfo(errorCoed, errorMessage));
					return result;
				}
				else
				{
					String account = obj.getString("facebookid");
					String key = obj.getString("oauth_token");
					int uid = obj.getIntValue("user_id");
					String secret = obj.getString("oauth_token_secret");
					String isRegistered = obj.optString("registered",	"1");
					boolean isRegister = (uid != 0 && isRegistered.equals("0"))?true:false;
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
	
	@SuppressLint("NewApi")
	private static abstract class NetworkAsyncTask<A, B, C> extends AsyncTask<A, B, C>
	{
		private final static ThreadFactory sThreadFactory = new ThreadFactory() {
			private final AtomicInteger mCount = new AtomicInteger(1);

			public Thread newThread(Runnable r) {
				return new Thread(r, "NetworkEngine #" + mCount.getAndIncrement());
			}
		};
		private final static BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(128);
		public final static Executor THREAD_POOL_EXECUTOR
		= new ThreadPoolExecutor(5, 50, 2, TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);
		
		// Runs on the engine's own pool where executeOnExecutor is available
		@SuppressLint("NewApi")
		@SuppressWarnings("unchecked")
		public NetworkAsyncTask<A, B, C> execute()
		{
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
	
	
	public static interface SendFeedListener
	{
		void onFinish();
	}
	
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
		
	public static interface FetchFeedListener
	{
		void onFinish();
	}
	
	public void fetchFeed( long feedId, String preOrPost, String cacheFeedId, String cacheFeedVersion, FetchFeedListener listener )
	{
		FetchFeedTask task =  new FetchFeedTask( feedId, preOrPost, cacheFeedId, cacheFeedVersion, listener );
		task.execute();
	}
	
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
