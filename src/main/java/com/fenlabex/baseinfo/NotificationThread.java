/*
 * Keeps a long-poll HTTP channel open to the channel host and turns its responses into
 * notification broadcasts. doNetwork loops while the login is valid: it opens a plain or TLS
 * socket, sends a GET carrying a per-connection pid, and reads responses until the connection
 * ends. Each complete "for(;;);"-prefixed JSON body is broadcast and triggers the next request. A
 * SimpleTimer periodically runs checkHeartBeat on a fresh thread; after a silence it closes the
 * socket, which fails the blocking read and makes the loop reconnect. The socket and force-close
 * state are shared across threads under a lock on NotificationThread.class.
 */
package com.fenlabex.baseinfo;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.android.androidutil.SimpleTimer;
import com.fenlabex.service.AudioWebLog;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.utils.AVC;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.http.HttpContext;
import com.fenlabex.utils.http.HttpProtocolClient;
import com.fenlabex.utils.http.XAutoBuffer;
import com.fenlabex.view.GCMReceiver;
import com.fenlabex.view.activity.LaunchActivity;
import com.global.context.helper.GlobalContextHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class NotificationThread extends Thread {

	public static enum IntentParam {
		ConnectCount, IsActive
	}
	
	
	private static final String LOGTAG = NotificationThread.class.getSimpleName();
	/**
	 * Created eagerly; getSingleton swaps in a fresh instance once this one has terminated,
	 * because a Thread can be started only once.
	 */
	private static NotificationThread sSingleton = new NotificationThread();
	
	public static NotificationThread getSingleton() {
		if (sSingleton.getState() == Thread.State.TERMINATED) {
			sSingleton = new NotificationThread();
		}
		return sSingleton;
	}
	
	private final static int KeepAliveHeartBeat = 60; // second
	private final static int KeepAliveHeartBeatRTC = 2; // second (小于 3 秒)
	private final static int KeepAliveTimeOut = 150;   // second
	private final static int KeepAliveTimeOutRTC = 5;   // second
    private static final int STATE_CODE_TIMEOUT = 408;
	
	/**
	 * Records which heartbeat mode was last applied; starting at 0 makes the first
	 * sendRequestMessage always pick a mode and rebuild the timer.
	 */
	private int currentHeartBeat = 0;
	private int currentTimeOut = 0;

	private String CHANNEL_URI;
	private Socket _socket = null; // notification socket
	private volatile boolean bStop;
	/**
	 * True when the previous socket was closed through activeCloseSocket; reported in the
	 * OnChannelConnect bundle.
	 */
	private volatile boolean mIsActive;
	private boolean mIsStart;
	/**
	 * Sent as p_<id>=pid; reset to 0 for each connection and incremented for each delivered
	 * notification.
	 */
	private int pid = 0;
	/**
	 * Consecutive connect attempts since the last success; 0 means connected, and checkHeartBeat
	 * and isShowDisconnected read it.
	 */
	private int connectRetries = 0;
	private volatile boolean mIsConnected;
	private long mConnectCount;
	public long lastServerMessageTime = 0;
	/**
	 * The socket that activeCloseSocket closed; doNetwork compares it with the old socket to
	 * decide whether mIsActive survives.
	 */
	private Socket mForceCloseSocket;
    /**
     * Posted doNotify runs go to the Looper of the thread that constructed this instance.
     */
    Handler mHandler = new Handler();
	SimpleTimer mTimer;
	
	private NotificationThread() {}
	
	@Override
	public synchronized void start() {
		// Makes start idempotent: only a NEW thread is started.
		if (getState() != Thread.State.NEW) {
			return;
		}
		mIsStart = true;
		this.setName(NotificationThread.class.getSimpleName());
		super.start();
		// Initial check period uses the normal 150 s timeout until sendRequestMessage picks a
		// mode.
		createHeartBeatTimer(KeepAliveTimeOut * 1000);
	}
	
	private synchronized void createHeartBeatTimer(long waitTime){
		// Stopping the old timer keeps exactly one periodic check alive.
		if(mTimer != null){
			mTimer.stop();
			mTimer = null;
		}
		mTimer = new SimpleTimer(){
			@Override
			public void onTimer() {
				// Runs the check off the timer callback so closing the socket does not block the
				// timer.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						checkHeartBeat();
					}
				}).start();
			}
		};
		// First fire after waitTime, then every waitTime, e.g. 150000 ms in normal mode or 5000 ms
		// with a WebRTC target.
		mTimer.schedule(waitTime, waitTime);
	}

	@Override
	public void run() {
		doNetwork();
	}
	
	public void checkHeartBeat() {
		// Only while connected; e.g. in normal mode a last message 151 s ago exceeds 150000 ms and
		// the socket is closed, ending the blocked read.
		if (connectRetries == 0 && 
				System.currentTimeMillis() - lastServerMessageTime > currentTimeOut * 1000) {
			activeCloseSocket();
		}
	}
	
	public boolean isActive() {
		return mIsActive;
	}
	
	public boolean isShowDisconnected() {
		// connectRetries is incremented before each attempt, so this turns true from the fourth
		// attempt without success.
		return connectRetries > 3;
	}

	public boolean isConnected() {
		// Reports connected when the thread was never started.
		return mIsStart ? mIsConnected : true;
	}
	
	private void initUrl(){
		NetworkEngine.ParamMap urlParams = new NetworkEngine.ParamMap();
		urlParams = NetworkEngine.getSingleton().putCommonParams(urlParams);
		// Rebuilt on every request so the common parameters are current.
		CHANNEL_URI = NetworkEngine.combineUrlAndGetParams("/api.php?r=apiChannel", urlParams);
	}
	
	public void setMaxConnectNum(int num) {
	}
	
	public void setReconnectWaitTime(int time) {
	}

	public void sendRequestMessage() throws IOException {
		Socket client = _socket;
		initUrl();
		String req = "GET " + CHANNEL_URI + "&p_" + LoginInfo.getSingleton().getId() + "=" + pid;
		
		if (GCMReceiver.GCMToken != null) {
			String type = "DiDi";
			
			if (AVC.compile_version == AVC.CompileVersion.release) {
				type = "DiDi";
			} else if (AVC.compile_version == AVC.CompileVersion.alpha) {
				type = "DigiAlpha";
			} else if (AVC.compile_version == AVC.CompileVersion.dev) {
				type = "DiDiDevp";
			}
			
			req += ("&apns_token=" + GCMReceiver.GCMToken + "&token_type=" + type);
		}
		
		// Without a WebRTC target the server is asked to hold for 60000 ms with a 150 s local
		// timeout; with one, 2000 ms and 5 s. The timer is rebuilt only when the mode changes.
		if (WebRTCManager.getSingleton().getTarget() == null) {
			req += ("&comet_timeout=60000");
			if (currentHeartBeat != KeepAliveHeartBeat) {
				currentHeartBeat = KeepAliveHeartBeat;
				currentTimeOut = KeepAliveTimeOut;
				createHeartBeatTimer(currentTimeOut * 1000);
			}
		} else {
			req += ("&comet_timeout=2000");
			if (currentHeartBeat != KeepAliveHeartBeatRTC) {
				currentHeartBeat = KeepAliveHeartBeatRTC;
				currentTimeOut = KeepAliveTimeOutRTC;
				createHeartBeatTimer(currentTimeOut * 1000);
			}
		}
			
		req += " HTTP/1.1\r\n" 
			+ "Accept: */*\r\n" + 
			"Accept-Language: en-US,en\r\n" + 
			"User-Agent: Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.0; WOW64; CFNetwork)\r\n" + 
			"Accept-Encoding: gzip, deflate\r\n"
			+ "Host: "+AVC.getChannelHost()+":"+AVC.getChannelPort()+"\r\n"+ "Connection: Keep-Alive\r\n\r\n";
		
		byte[] reqb = req.getBytes("UTF-8");
		// Writes to the socket captured at entry, so a concurrent reconnect cannot redirect this
		// request.
		client.getOutputStream().write(reqb);
		if (LogUtility.isEnable()) {
			LogUtility.trace("send request: local: " + client.getLocalSocketAddress()
					+ " remote: "
					+ client.getRemoteSocketAddress() + " req:" + req);
		}
	}

	private int proccessResponse(HttpContext ctx, final String content) {
		if (LogUtility.isEnable()) {
			LogUtility.trace();
		}
		// -1 tells readAndParseData to drop the connection; 0 means keep reading.
		int i = -1;
		// Expected body is "for(;;);" followed by JSON; group 1 captures the JSON.
		String pvstr = "\\s*for\\s*\\(\\s*;\\s*;\\s*\\)\\s*;\\s*(.*)";
		Pattern pv = Pattern.compile(pvstr);
		// Fallback for a bare brace-enclosed body: it goes to doNotify only, and the result stays
		// -1.
		String pvestr = "\\s*\\{.*\\}\\s*";
		Pattern pve = Pattern.compile(pvestr);
		Matcher m = pv.matcher(content);
		if (m.find()) {
			final String jsons = m.group(1);
			// Two characters is the shortest JSON object, "{}".
			if (jsons.length() >=2) {
				// A parse failure or a missing "t" field leaves -1, so the connection is closed.
				try {
					FastJSONObject obj = JSON.parseObject(jsons);
					String tt = obj.getString("t");
					if (tt != null) {
						// "continue" keeps the poll going without a broadcast or pid change.
						if (tt.equals("continue")) {
							i = 0;
						} else {
							if (LogUtility.isEnable()) {
								LogUtility.trace("broadcast ON_NOTIFICATION_RECEIVED");
							}
							Bundle bundle = new Bundle();
							bundle.putString("msg", jsons);
							BroadcastCenter.getInstance().send(BroadcastId.OnNotificationReceived, bundle);
							mHandler.post(new Runnable() {
								public void run() {
									doNotify(jsons);
								}
							});
							// The next request carries the new pid; after two notifications on one
							// connection it sends p_<id>=2.
							pid ++;
							i = 0;
						} 
					}
				} catch (Throwable e) {

				} 
			}
		} else {
			Matcher m2 = pve.matcher(content);
			if (m2.find()) {
				mHandler.post(new Runnable() {
					public void run() {
						doNotify(content);
					}
				});
			}
		}

		return i;
	}


	private void readAndParseData(Socket client, InputStream in) throws IOException {
		if (LogUtility.isEnable()) {
			LogUtility.trace();
		}
		int byteAvailable;
		// parseHttp consumes a prefix of this buffer, and any remainder is moved to the front.
		byte[] pCurrentBuf = new byte[512];
		HttpContext ctx = new HttpContext();
		XAutoBuffer pending_buf = new XAutoBuffer(4096);
		while (true) {
			try {
				// End of stream returns normally, so doNetwork reconnects without a backoff delay.
				if ((byteAvailable = in.read(pCurrentBuf)) <= 0) {
					break;
				}
			} catch (SocketTimeoutException e) {
				if (LogUtility.isEnable()) {
					LogUtility.trace();
				}
				// A read timeout is answered with a fresh request instead of a reconnect.
				sendRequestMessage();
				continue;
			}

			for (; byteAvailable > 0;) {
				int usedLen = HttpProtocolClient.parseHttp(ctx, pCurrentBuf,
						byteAvailable, pending_buf);
				// A negative count means the parser rejected the data, and the connection is
				// dropped.
				if (usedLen < 0) {
					if (LogUtility.isEnable()) {
						LogUtility.trace("usedLen <" + " 0:" + usedLen);
					}
					return;
				}
				byteAvailable -= usedLen;

				// Shifts the unconsumed bytes to index 0; e.g. 300 read and 120 used moves 180
				// bytes to the start.
				if (byteAvailable > 0) {
					System.arraycopy(pCurrentBuf, usedLen, pCurrentBuf, 0,
							byteAvailable);
				}
				// state 5: packet complete
				if (ctx.m_state == 5) {
					XAutoBuffer content = HttpProtocolClient.getContent(ctx, pending_buf);
					String pendingString = new String(pending_buf.GetBuffer(), 0, pending_buf.GetLength());
					if (LogUtility.isEnable()) {
						LogUtility.trace("pending_buf:" + pendingString);
					}
					if (content != null) {
                        // 408 responses are not parsed but still count as server messages and
                        // trigger the next request.
                        if(ctx.m_header.status_code != STATE_CODE_TIMEOUT){
    						String contentString = new String(content.GetBuffer(), 0,
    								content.GetLength());
    						int ret = proccessResponse(ctx, contentString);
    						if (ret != 0) {
    							if (LogUtility.isEnable()) {
    								LogUtility.trace("ret != 0: " + ret + " contentString: " + contentString);
    							}
    							return;
    						}
                        }
						// Clears parser state and buffered bytes before the next response on the
						// same connection.
						ctx.reset();
						pending_buf.Clear();
						// update once receive a server message
						lastServerMessageTime = System.currentTimeMillis();
						sendRequestMessage();
					} else {
						if (LogUtility.isEnable()) {
							LogUtility.trace("ctx.m_state != HttpProtocolClient.PACKET_COMPLETE: "
									+ ctx.m_state);
						}
						return;
					}
				}

			}
		}

		if (LogUtility.isEnable()) {
			LogUtility.trace("byteAvailable <= 0:" + byteAvailable);
		}
	}

	
	public void forceReconnect() {
		if (LogUtility.isEnable()) {
			LogUtility.trace("forceReconnect");
		}
		long curTime = System.currentTimeMillis();
		// Only closes after 10 s without a server message; a message 4 s ago leaves the socket
		// alone.
		if (curTime - lastServerMessageTime > 10000) {
			closeSocket();
		}
	}
	
	public void reconnect() {
		if (LogUtility.isEnable()) {
			LogUtility.trace("reconnect");
		}
		// only close the socket when there is no webrtc target
		if (WebRTCManager.getSingleton().getTarget() == null) {
			// Closes off the calling thread.
			new AsyncTask<Void, Void, FastJSONObject>() {
				protected FastJSONObject doInBackground(Void... params) {
					activeCloseSocket();
					return null;
				}
			}.execute();
		}

	}

	public void activeCloseSocket() {
		if (LogUtility.isEnable()) {
			LogUtility.trace("activeCloseSocket");
		}
		// Snapshot compared inside the lock, so a socket that doNetwork replaced in between is
		// neither closed nor marked.
		final Socket temp = this._socket;
		synchronized(NotificationThread.class) {
			if (temp != null && this._socket == temp) {
				// Lets doNetwork keep mIsActive true for the next connect broadcast.
				this.mForceCloseSocket = this._socket;
				this.mIsActive = true;
				closeSocket();
			}
		}
	}

	public void closeSocket() {
		if (LogUtility.isEnable()) {
			LogUtility.trace("closeSocket");
		}
		// Same lock as doNetwork, so closing cannot interleave with socket replacement.
		synchronized(NotificationThread.class) {
			if(_socket != null) {
				try {
					_socket.close();
				} catch (Throwable  e) {
					LogUtility.warn(e);
				}
			}
		}
	}

	private void doNetwork() {
		int connectCount = 0;
		int retryCount = 0;
		// Ends when bStop is set or the login becomes invalid.
		for (; !bStop;) {
			if (LoginInfo.getSingleton().isValid()) {
				try {
					pid = 0;
					if (LogUtility.isEnable()) {
						LogUtility.trace("new Socket()");
					}
					final Socket oldSocket = _socket;
					this.mIsConnected = false;
					synchronized(NotificationThread.class) {
						// mIsActive stays true only if the socket being replaced was the one
						// force-closed.
						if (mForceCloseSocket != oldSocket) {
							mIsActive = false;
						}
						
						// The first retry after a working connection broadcasts
						// OnChannelDisconnect; the fourth attempt also broadcasts
						// OnChannelShowDisconnect.
						if (connectRetries == 0) {
							BroadcastCenter.getInstance().send(BroadcastId.OnChannelDisconnect);
						}
						if (connectRetries == 3) {
							BroadcastCenter.getInstance().send(BroadcastId.OnChannelShowDisconnect);
						} 
						
						closeSocket();
						// The TLS path builds its own socket below.
						if (!AVC.enabled_okhttp_client) {
							_socket = new Socket();
						} 
						
						// Logs a channel drop only when a connection had succeeded before and this
						// is its first retry.
						if (connectRetries == 0 && mConnectCount != 0) {
							if(WebRTCManager.getSingleton().isCaller()){
								AudioWebLog.getSingleton().callerWebrtcChannelDisconnect();
							}else{
								AudioWebLog.getSingleton().calleeWebrtcChannelDisconnect();
							}
						}
						connectRetries++;
						// From the second consecutive attempt it pauses 500 ms while holding the
						// lock, so closeSocket callers wait too.
						if (connectRetries > 1) {
							sleep(500);
						}
						if (LogUtility.isEnable()) {
							LogUtility.trace("connect_socket_begin");
						}
						if (AVC.enabled_okhttp_client) {
							SSLSocket sslSocket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(AVC.getChannelHost(), AVC.getChannelPort());
							_socket = sslSocket;
							// Checks the session against the channel host; a mismatch closes the
							// socket and falls into the backoff below.
							if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(AVC.getChannelHost(), sslSocket.getSession())) {
								sslSocket.close();
								throw new SSLPeerUnverifiedException("channel host name mismatch");
							}
						} else {
							_socket.connect(new InetSocketAddress(AVC.getChannelHost(), AVC.getChannelPort()));
						}
					}
					if (LogUtility.isEnable()) {
						LogUtility.trace("connect_socket_end");
					}
					
					// A fresh timestamp keeps checkHeartBeat from firing straight away on a new
					// connection.
					lastServerMessageTime = System.currentTimeMillis();
					retryCount = 0;
					this.mIsConnected = true;
					connectRetries = 0;
					mConnectCount ++;
					if (LogUtility.isEnable()) {
						LogUtility.trace("channel connect: " + AVC.getChannelHost()+":"+AVC.getChannelPort());
					}
					
					connectCount ++;
					Bundle bundle = new Bundle();
					bundle.putInt(IntentParam.ConnectCount.name(), connectCount);
					bundle.putBoolean(IntentParam.IsActive.name(), mIsActive);
					BroadcastCenter.getInstance().send(BroadcastId.OnChannelConnect,
							bundle);
					WebRTCManager.getSingleton().updateView();

					// Blocks reading until the connection ends; a normal return loops straight
					// into a reconnect.
					sendRequestMessage();
					InputStream in = _socket.getInputStream();
					readAndParseData(_socket, in);
				} catch (Throwable e) {
					try {
						// retryCount grows only on failures and resets on success, e.g. the fifth
						// straight failure waits 3000 ms.
						int delay = getReConnectDelay(retryCount);
						Thread.sleep(delay);
					} catch (InterruptedException e2) {
					}
					retryCount++;
					LogUtility.warn(e);
					Log.e(LOGTAG, "", e);
				}
			} else {
				if (LogUtility.isEnable()) {
					LogUtility.trace("doNetwork: break");
				}
				break;
			}
		}
	}
	
	public int getReConnectDelay(int retryCount) {
		if (WebRTCManager.getSingleton().getTarget() == null) {
			// Indexed by the failure count; e.g. retryCount 4 gives 3000 ms, and 15 or more gives
			// 60000 ms. With a WebRTC target it always gives 1 ms.
			int [] delay = new int[]{0, 0, 0, 3000, 3000, 3000, 5000, 5000, 5000, 10000, 10000, 10000, 30000, 30000, 30000};
			if (retryCount >= delay.length) {
				return 60000;
			} 
			return delay[retryCount];
		} else {
			return 1;
		}
	}
	
	private void sleep(int time) {
		// Skipped once stopping; interruptions are ignored.
		if (!bStop) {
			try {
				Thread.sleep(time);
			} catch (Throwable e) {

			}
		}
	}

	private void doNotify(final String content) {
		try {
			FastJSONObject obj = JSON.parseObject(content);
			// Only payloads with a system error code act: 10010 or 10013 log out, and every code
			// except 10008 posts a notification.
			if(ERROR_CODE.hasSystemErrorCode(obj)){
				String barTitle = "DIGI SYSTEM ERROR";
				String msg = ERROR_CODE.getSystemErrorMsg(GlobalContextHelper.getContext(), obj);
				int errorCode = obj.optInt("error_code");
				if(10010 == errorCode || 10013 == errorCode){
					LaunchActivity.logout(null);
				}
				if(10008 != errorCode){
					NotificationInfoManager.getSingleton().notiErrorChannelMsg(barTitle, msg);
				}
			}
		} catch (Throwable e) {
			if(LogUtility.isEnable()){
				LogUtility.error(e);
			}
		}
	}

}
