/*
 * Streams an HTTP response body in chunks. execute starts a background task that opens a GET or
 * URL-encoded POST connection and reads up to 1024 bytes at a time, queueing each chunk for the
 * handler. The handler hands the chunks to the listener on the handler's thread, followed by one
 * onFinish. The URL is built from the given address and query parameters after common parameters
 * are added. The connection and stream fields are shared by init, readData and destroy, and a
 * client runs one task at a time and none once it has finished.
 */
package com.fenlabex.service;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.fenlabex.utils.LogUtility;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.client.utils.URLEncodedUtils;

public class HttpTrunkClient {
	public enum Status {
		Failed,
		Disconnect,
		Complete,
		True,
		False,
	}

	/**
	 * Out-parameter for readData: a non-null mData is a chunk, a null mData with mIsComplete set
	 * means end of stream, and both unset means a failure.
	 */
	public static class ReadReturnInfo {
		byte[] mData;
		boolean mIsComplete;
	}

	public interface LoadListener {
		void onLoading(byte[] data);
		void onFinish(boolean isComplete);
	}

	private boolean mIsFinish;
	private InputStream mInputStream;
	private HttpURLConnection mConnection;
	private String mUrl;
	private NetworkEngine.ParamMap mPostParams;
	private String mUserAgent;
	private LoadListener mListener;
	/**
	 * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
	 * that constructs this client, and listener callbacks run on that thread.
	 */
	private LoadHandler mHandler = new LoadHandler();
	/**
	 * One read buffer is reused for every read, so each chunk is copied out of it before being
	 * queued.
	 */
	private byte[] mTempReadData = new byte[1024];
	private int mTimeOut;
	private boolean mIsStop;

	private boolean mIsExecute;// 是否正在执行任务

	public HttpTrunkClient(String url, NetworkEngine.ParamMap params, NetworkEngine.ParamMap postParams, String UserAgent, int timeOut, LoadListener listener) {
		params = NetworkEngineImpl.getSingleton().putCommonParams(params);
		mUrl = NetworkEngineImpl.getSingleton().combineUrlAndGetParams(url, params);
		mPostParams = postParams;
		mUserAgent = UserAgent;
		mTimeOut = timeOut;
		mListener = listener;
	}

	public void execute() {
		// A finished client cannot be restarted and a running one is not started twice; mIsExecute
		// is cleared only in onPostExecute.
		if (mIsFinish || mIsExecute) {
			return;
		}

		mIsExecute = true;

		LoadTask task = new LoadTask();
		task.execute();
	}

	public void stop() {
		// The load loop checks this before each read and then returns without calling finish, so
		// no onFinish is delivered.
		mIsStop = true;
	}

	private class LoadHandler extends Handler {
		/**
		 * Written by the background task and drained on the handler thread.
		 */
		public LinkedBlockingQueue<byte[]> mDataQueue = new LinkedBlockingQueue<byte[]>();

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Drains every chunk queued so far at once, so one message can deliver several chunks,
			// in read order.
			case 0: {
				LinkedList<byte[]> dataList = new LinkedList<byte[]>();
				mDataQueue.drainTo(dataList);

				for (byte[] data : dataList) {
					if (mListener != null) {
						mListener.onLoading(data);
					}
				}
			}
				break;
			case 1: {
				boolean isComplete = msg.getData().getBoolean("isComplete");
				if (mListener != null) {
					mListener.onFinish(isComplete);
				}
			}
				break;
			}
		}
	}

	private class LoadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			load();
			return null;
		}

		private void finish(boolean isComplete) {
			// Marks the client finished and closes the stream before posting the result, so any
			// later execute is ignored.
			mIsFinish = true;
			destroy();

			Message msg = mHandler.obtainMessage();
			msg.getData().putBoolean("isComplete", isComplete);
			msg.what = 1;
			mHandler.sendMessage(msg);
		}

		private void load() {
			HttpTrunkClient.Status initStatus = init();

			if (initStatus == HttpTrunkClient.Status.Failed) {
				finish(false);
			} else if (initStatus == HttpTrunkClient.Status.Disconnect) {
				finish(false);
			} else {
				ReadReturnInfo readInfo = new ReadReturnInfo();
				while (true) {
					if (mIsStop || !(mTimeOut <= 0 || mTimeOut > 0)) {
						return;
					}

					readInfo.mData = null;
					readInfo.mIsComplete = false;
					readData(readInfo);
					if (readInfo.mData != null) {
						mHandler.mDataQueue.add(readInfo.mData);
						readInfo.mData = null;
						// Posts a new message only when none is pending; the pending message will
						// drain this chunk as well, so the message queue does not grow with each
						// read.
						if (!mHandler.hasMessages(0)) {
							mHandler.sendEmptyMessage(0);
						}
					} else if (readInfo.mIsComplete) {
						finish(true);
						break;
					} else {
						finish(false);
						break;
					}
				}
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mIsExecute = false;
		}
	}

	private Status init() {
		HttpURLConnection conn = mConnection;
		InputStream is = mInputStream;

		// Opens a connection only when none is held; otherwise the existing connection and stream
		// are reused and True is returned.
		if (conn == null && is == null) {
			try {
				URL feedUrl = new URL(mUrl);

				conn = (HttpURLConnection) feedUrl.openConnection();
				mConnection = conn;
				conn.setDoOutput(mPostParams != null);
				conn.setRequestProperty("User-agent", mUserAgent);

				// POST parameters are URL-encoded and written as the request body before the
				// response is requested.
				if (mPostParams != null) {
					conn.setRequestMethod("POST");
					String paramStr = URLEncodedUtils.format(NetworkEngineImpl.getSingleton().convertParamMapToList(mPostParams), "UTF-8");
					conn.getOutputStream().write(paramStr.getBytes());
					conn.getOutputStream().flush();
					conn.getOutputStream().close();
				} else {
					conn.setRequestMethod("GET");
				}

			} catch (Throwable t) {
				LogUtility.error("loadImageFromUrl: connection failed:" + mUrl);
				t.printStackTrace();
				// Any failure while opening or writing the request is reported as Disconnect,
				// which load handles like a failure.
				return Status.Disconnect;
			}

			conn.setConnectTimeout(5000);

			// getInputStream waits for the response; an exception here, including the one
			// HttpURLConnection throws for error status codes, also yields Disconnect.
			try {
				is = conn.getInputStream();
			} catch (Exception e) {
				e.printStackTrace();
				is = null;
				return Status.Disconnect;
			}

			mConnection = conn;
			mInputStream = is;
		}

		return Status.True;
	}

	private void destroy() {
		// Closes the stream, ignoring close errors, then disconnects and clears both fields, so
		// init would open a fresh connection.
		HttpURLConnection conn = mConnection;
		InputStream is = mInputStream;

		try {
			if (is != null) {
				is.close();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		is = null;

		if (conn != null) {
			conn.disconnect();
			conn = null;
		}

		mConnection = conn;
		mInputStream = is;
	}

	private void sleep(long time) {
		try {
			Thread.sleep(time);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private void readData(ReadReturnInfo retInfo) {
		retInfo.mData = null;
		retInfo.mIsComplete = false;
		if (mInputStream == null) {
			return;
		}

		InputStream is = mInputStream;

		int readLen = 0;
		try {
			readLen = is.read(mTempReadData);
		} catch (Throwable t) {
			t.printStackTrace();
			return;
		}

		if (readLen == -1) {
			retInfo.mIsComplete = true;
		} else {
			// Copies only the bytes read; for example, a 300-byte read yields a 300-byte array
			// taken from the 1024-byte buffer.
			byte[] retData = new byte[readLen];
			System.arraycopy(mTempReadData, 0, retData, 0, readLen);

			retInfo.mData = retData;
		}
	}
}
