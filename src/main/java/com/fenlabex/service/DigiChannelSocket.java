/*
 * Keeps one TCP connection to the host and port read from AVC, reconnecting after failures and
 * handing received bytes to a listener. connect() opens a shared Selector, then starts up to
 * mMaxConnectTaskNum ConnectTask jobs on the executor, each retrying a blocking connect once a
 * second. The first finished task with a connected channel registers it for reads, becomes the
 * connection and closes the rest. A ReadDataRunable thread then polls the selector and posts data,
 * and a final end-of-loop message, through Handlers to the thread that built this object. When the
 * read loop ends or every task finishes without a channel, _disconnected() drops the key and
 * schedules connect() again after mReconnectWaitTime.
 */
package com.fenlabex.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fenlabex.utils.AVC;
import com.fenlabex.utils.LogUtility;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashSet;
import java.util.Set;

public class DigiChannelSocket {
	
	public enum State {
		Disconnect,
		Connecting,
		Connected
	}
	
	public static interface ChannelListener {
		/**
		 * the socket is reconnected for abnormal
		 */
		public void onReconnect(int retryConnectCount);
		
		public void onConnectStateChanged(State state);
		
		/**
		 * length is the count of valid bytes at the start of data; data is the whole 1024-byte
		 * read buffer, so bytes past length are zero.
		 */
		public void onReadData(byte[] data, int length);
	}

	
	private State mState = State.Disconnect;
	private ChannelListener mListener;
	/**
	 * Delay in ms before connect() is retried after a drop; 0 makes _disconnected() call connect()
	 * directly on the same call stack.
	 */
	private long mReconnectWaitTime = 1000;
	private int mMaxConnectTaskNum = 1;
	
	private Selector mSelector;
	private SelectionKey mConnectedSelectionKey;
	/**
	 * Tasks started but not yet finished; when it is empty no attempt is in flight, and connect()
	 * counts a new retry round.
	 */
	private ConnectTaskSet mRuningConnectTaskSet = new ConnectTaskSet();
	
	/**
	 * Rounds of connect attempts since the last success; _connected() resets it to 0, so
	 * onReconnect first fires with 2.
	 */
	private int mRetryConnectCount;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that created this object, so
	 * delayed reconnects run connect() there; message 0 is the only one used, and connect()
	 * removes it first.
	 */
	private Handler mDelayConnectHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
        	connect();
        }

    };
	
	private ReadDataRunable mReadDataRunable = new ReadDataRunable();
	
	private DigiAsyncTaskExecutor mExecutor = new DigiAsyncTaskExecutor(10);

	public void setListener(ChannelListener listener) {
		mListener = listener;
	}
	
	public void setReconnectWaitTime(long waitTime) {
		// Negative waits become 0, so a drop reconnects at once instead of posting a delayed
		// message.
		mReconnectWaitTime = waitTime < 0 ? 0 : waitTime;
	}
	
	public void setMaxConnectTaskNum(int maxNum) {
		// Only negative values are replaced by 1; 0 is kept, and then the top-up loop in connect()
		// starts no task.
		mMaxConnectTaskNum = maxNum < 0 ? 1 : maxNum;
	}
	
	private void setState(State state) {
		if (mState != state) {
			mState = state;
			if (mListener != null) {
				mListener.onConnectStateChanged(state);
			}
		}
	}
	
	public State getState() {
		return mState;
	}
	
	public void connect() {
		// Does nothing while connected; from Disconnect or Connecting it tops up the set of
		// running attempts.
		if (mState != State.Connected) {
			// Drops any pending delayed reconnect so a manual call and a scheduled one don't both
			// run.
			mDelayConnectHandler.removeMessages(0);
		
			// must be first to initilaizing mSelector in asyntask
			if (mSelector == null) {
				try {
					mSelector = Selector.open();
				} catch (Throwable e) {
					LogUtility.warn(e);
					mSelector = null;
				}
			}
			
			// If the selector can't be opened, the state is unchanged and no task starts; a later
			// call tries again.
			if (mSelector != null) {
				setState(State.Connecting);
				
				// A new round is counted only when no attempt is running; after a success the
				// first drop makes the count 1 with no callback, and a failed round after that
				// makes it 2 and calls onReconnect(2).
				if (mRuningConnectTaskSet.isEmpty()) {
					mRetryConnectCount++;
					if (mRetryConnectCount > 1 && mListener != null) {
						mListener.onReconnect(mRetryConnectCount);
					}
				}
				
				// Adds only the shortfall; e.g. with a max of 3 and 1 task still running, it
				// starts 2.
				while (mRuningConnectTaskSet.size() < mMaxConnectTaskNum) {
					ConnectTask task = new ConnectTask();
					mExecutor.execute(task);
					mRuningConnectTaskSet.add(task);
				}
			}
		}
	}
	
	public static class ConnectTaskSet extends HashSet<ConnectTask> {
		public static final long serialVersionUID = 0L;
	}
	
	/**
	 * One attempt loop: doInBackground retries until it holds a connected channel or close() is
	 * called, and onPostExecute decides whether that channel becomes the connection.
	 */
	private class ConnectTask extends DigiAsyncTask<Void, Void, Void> {
		private boolean mIsEnable = true;
		SocketChannel mSocketChannel;
		
		void close() {
			// Uses the same monitor as the open in doInBackground, so a channel is either closed
			// here or opened after mIsEnable is false and then never connected; closing a blocking
			// channel also aborts a connect in progress with an exception.
			synchronized (this) {
				mIsEnable = false;

				if (mSocketChannel != null) {
					if (LogUtility.isEnable()) {
						LogUtility.trace("test_channel_socket: close repeat socket channel: " + this);
					}
					
					try {
						mSocketChannel.close();
					} catch (Throwable e) {
						LogUtility.warn(e);
					}
				}
			}
		}
		
		@Override
		public Void doInBackground(Void... params) {
			while (mIsEnable) {
				boolean connected = false;
				// Cleared each round so a failed round leaves no stale channel for onPostExecute.
				mSocketChannel = null;
				try {
					synchronized (this) {
						mSocketChannel = SocketChannel.open();
					}
					
					if (mIsEnable) {
						String host = AVC.getChannelHost();
						int port = AVC.getChannelPort();
						InetSocketAddress isa = new InetSocketAddress(host, port);
						// Still in blocking mode, so this returns only when connected or throws.
						mSocketChannel.connect(isa);
						connected = mSocketChannel.isConnected();
						if (connected) {
							// Leaves the loop with the open channel kept in mSocketChannel for
							// onPostExecute.
							break;
						}
					}
				} catch (Throwable e) {
					// Any failure, including the close done by close(), drops the channel and
					// waits 1 s before the next round.
					mSocketChannel = null;
				}
				
				try {
					Thread.sleep(1000);
				} catch (Throwable e) {
				}
			}
			
			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Removed first so the empty-set check below counts only other tasks still running.
			mRuningConnectTaskSet.remove(this);
			if (mSocketChannel != null) {
				// Only the first connected channel is kept; a later one, or one left unconnected
				// because close() ended the loop, is closed in the else branch.
				if (mConnectedSelectionKey == null && mSocketChannel.isConnected()) {
					if (_connected(mSocketChannel)) {
						if (LogUtility.isEnable()) {
							LogUtility.trace("test_channel_socket: connected by using socket channel: " + this);
						}
					}
				} else {
					if (LogUtility.isEnable()) {
						LogUtility.trace("test_channel_socket: close repeat socket channel: " + this);
					}
					
					try {
						mSocketChannel.close();
					} catch (Throwable e) {
						LogUtility.warn(e);
					}
				}
			} else if (mRuningConnectTaskSet.isEmpty() && mConnectedSelectionKey == null) {
				_disconnected();
			}
		}
		
		@Override
		public String toString() {
			return getClass().getSimpleName() + " @ " + hashCode();
		}
	}
	
	private void _disconnected() {
		closeSelectionKey();
		
		// While Connecting the state is left alone so a failed round doesn't flip it to
		// Disconnect; from Connected it reports Disconnect before reconnecting.
		if (mState != State.Connecting) {
			setState(State.Disconnect);
		}
		
		if (mReconnectWaitTime <= 0) {
			connect();
		} else {
			mDelayConnectHandler.sendEmptyMessageDelayed(0, mReconnectWaitTime);
		}
	}
	
	private void closeSelectionKey() {
		if (mConnectedSelectionKey != null) {
			// Locks the key as readData() does, so the key isn't cancelled and its channel closed
			// in the middle of a read.
			synchronized (mConnectedSelectionKey) {
				mConnectedSelectionKey.cancel();
				try {
					SocketChannel sc = (SocketChannel) mConnectedSelectionKey.channel();
					sc.close();
				} catch (Throwable e) {
					LogUtility.warn(e);
				}
				
				// Null again lets the next connected task take over in onPostExecute and makes
				// write() return false.
				mConnectedSelectionKey = null;
			}
		}
	}
	
	private boolean _connected(SocketChannel sc) {
		boolean result = true;
		
		if (LogUtility.isEnable()) {
			LogUtility.trace("test_channel_socket: _connected");
		}
		
		try {
			// A channel must be non-blocking before it can be registered with a Selector.
			sc.configureBlocking(false);
			mConnectedSelectionKey = sc.register(mSelector, SelectionKey.OP_READ);
		} catch (Throwable e) {
			LogUtility.warn(e);
			// A registration failure is handled like a drop, and a reconnect is scheduled.
			_disconnected();
			return false;
		}
		
		mRetryConnectCount = 0;
		setState(State.Connected);
		// Stops the other attempts; their onPostExecute then closes whatever channel they hold,
		// because mConnectedSelectionKey is set.
		for (ConnectTask task : mRuningConnectTaskSet) {
			task.close();
		}
		
		// init() must run before the thread starts, or a flag left true by an earlier close()
		// would end the new loop at once.
		mReadDataRunable.init();
		Thread th = new Thread(mReadDataRunable);
		th.start();
		
		return result;
	}
	
	public void reconnect() {
		if (LogUtility.isEnable()) {
			LogUtility.trace("test_channel_socket: reconnect socket channel: " + this);
		}
		
		// Connected: stopping the read loop makes it post -1, whose handler runs _disconnected()
		// and so a fresh connect; Connecting: tops up attempts.
		switch(mState) {
		case Connected:
			mReadDataRunable.close();
			closeSelectionKey();
			break;
		case Connecting:
			connect();
			break;
		}
	}
	
	public boolean write(byte[] bytes) {
		if (LogUtility.isEnable()) {
			LogUtility.trace("test_channel_socket: write");
		}
		
		// Returns false when not connected or when a write throws.
		if (null != mConnectedSelectionKey) {
			ByteBuffer buf = ByteBuffer.wrap(bytes);
			try {
				SocketChannel sc = (SocketChannel) mConnectedSelectionKey.channel();
				// The channel is non-blocking, so one write may take part of the buffer or none;
				// this loops on the calling thread until every byte is sent.
				while (buf.hasRemaining()) {
					sc.write(buf);
				}
				return true;
			} catch (Throwable e) {
				LogUtility.warn(e);
			}
		}
		
		return false;
	}
	
	public class ReadDataRunable implements Runnable {
		private boolean mIsStop;
		/**
		 * Created with the outer object, so it runs on that thread's looper; what is -1 for end of
		 * loop, otherwise the byte count.
		 */
		private Handler mHandler = new Handler() {
            
            @Override
            public void handleMessage(Message msg) {
                if (msg.what < 0) {
                	_disconnected();
                } else {
                	byte[] data = msg.getData().getByteArray("data");
                	if (null != data) {
                		if (null != mListener) {
                			if (LogUtility.isEnable()) {
            	    			LogUtility.trace("test_channel_socket: read data: " + data + " len: " + msg.what);
            	    		}
                			mListener.onReadData(data, msg.what);
                		}
                	}
                }
            }

        };
	    
	    private void init() {
	    	mIsStop = false;
	    }
	    
		private void close() {
			if (LogUtility.isEnable()) {
				LogUtility.trace("test_channel_socket: close");
			}
			// Only sets the flag; run() sees it after its current pass.
			mIsStop = true;
		}
		
		@Override
		public void run() {
			if (LogUtility.isEnable()) {
				LogUtility.trace("test_channel_socket: read loop begin");
			}
			
			int sleepCount = 0;
			while (!mIsStop) {
				boolean hadReadedData = readData();

				if (!hadReadedData) {
					try {
						final int sleepTime = 10;
						// Logs once per 1000 idle passes, first on the first idle pass; the
						// printed 10000 is 10 ms times 1000 passes.
						if (sleepCount++ % 1000 == 0) {
							if (LogUtility.isEnable()) {
								LogUtility.trace("test_channel_socket: read loop sleep: " + (sleepTime * 1000));
							}
						}
						Thread.sleep(sleepTime);
					} catch (Throwable e) {
						LogUtility.warn(e);
					}
				} else {
					// Reset so the idle log starts again on the first empty pass after data.
					sleepCount = 0;
				}
			}
			
			if (LogUtility.isEnable()) {
				LogUtility.trace("test_channel_socket: read loop end");
			}
			
			// Posted however the loop stopped, so any end of reading leads to _disconnected() on
			// the handler thread.
			Message msg = mHandler.obtainMessage();
			msg.what = -1;
			mHandler.sendMessage(msg);
		}
		
		public boolean readData() {
			boolean hadReadedData = false;
			
			try {
				// selectNow() never blocks, which is why run() sleeps between empty passes.
				if (mSelector.selectNow() > 0) {
					Set<SelectionKey> selectionKeys = mSelector.selectedKeys();
					for (SelectionKey sk : mSelector.selectedKeys()) {
						selectionKeys.remove(sk);// attention: must remove
						// from all selected keys, otherwise the
						// old selected keys will select again.
						synchronized (sk) {   
	                        if (sk.isReadable()) {
	                            SocketChannel sc = (SocketChannel) sk.channel();
	                            
	                            boolean isCanRead = true;
	                            do {
	                            	final int bufLen = 1024;
	                            	// A fresh buffer for each read, because its array is handed to
	                            	// the handler and must not be overwritten by the next read.
	                            	ByteBuffer buff = ByteBuffer.allocate(bufLen);
	                            	
	                            	int len;
	                            	try {
	                            		len = sc.read(buff);
	                            	} catch (Throwable e) {
	                            		LogUtility.warn(e);
	                            		// Stops the read loop; run() then posts -1 and the
	                            		// connection is rebuilt.
	                            		close(); // disconnected
	                            		isCanRead = false;
	                            		break;
	                            	}
	                            	
	                            	if (len < 0) {
	                            		close(); // disconnected
	                            		isCanRead = false;
	                            		break;
	                            	} else if (len > 0) {
	                            		byte[] data = buff.array();
	                                	
	                                	Message msg = mHandler.obtainMessage();
                    	                // Only the first len bytes of the posted 1024-byte array
                    	                // are data.
                    	                msg.what = len;
                    	                Bundle bundle = msg.getData();
                    	                bundle.putByteArray("data", data);
                    	                mHandler.sendMessage(msg);
	                        			
	                        			hadReadedData = true;
	                            	}
	                        		
	                            	// A short read means the socket is drained for now; e.g. reads
	                            	// of 1024, 1024 and 452 bytes post three messages and stop
	                            	// after the third.
	                            	if (len < bufLen) {
	                            		break;
	                            	}
	                            } while (isCanRead);
	                        }
	                    }
					}
				}
			} catch (Throwable ex) {
				LogUtility.warn(ex);
			}
			
			return hadReadedData;
		}
	}


}
