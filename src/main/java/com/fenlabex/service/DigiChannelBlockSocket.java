/*
 * Keeps one TCP connection to the host and port from AVC, reconnects after it drops, and passes
 * state changes and received bytes to a ChannelListener. connect starts up to mMaxConnectTaskNum
 * ConnectTask jobs on the executor. Each job retries every second until its socket connects. The
 * first job that finishes connected becomes mConnectedSocket through _connected, which closes the
 * other attempts and starts a reader thread. The reader posts chunks of data to its Handler. When
 * the stream ends or fails, it posts a what of -1, which leads to _disconnected: that closes the
 * socket and calls connect again, either at once or after mReconnectWaitTime.
 */
package com.fenlabex.service;

import android.os.Handler;
import android.os.Message;

import com.fenlabex.utils.AVC;
import com.fenlabex.utils.LogUtility;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashSet;

public class DigiChannelBlockSocket {

    public static class ConnectTaskSet extends HashSet<ConnectTask> {

        public static final long serialVersionUID = 0;
        
    }
    
    public static enum State {
        Disconnect,
        Connecting,
        Connected
    }

    public static interface ChannelListener {
        void onConnectStateChanged(State state);
        void onReadData(byte[] data, int len);
        void onReconnect(int retryNum);
    }
    
    private ChannelListener mListener;
    private State mState = State.Disconnect;
    /**
     * Goes up each time a new round of attempts starts with none running, and resets to zero on
     * success. The first connect sets it to 1 silently; after a drop, the next round sets it to 2
     * and reports 2 through onReconnect.
     */
    private int mRetryConnectCount;
    /**
     * Delay in milliseconds before a dropped or failed connection is retried; zero retries at
     * once.
     */
    private long mReconnectWaitTime = 1000;
    private int mMaxConnectTaskNum = 1;
    private Socket mConnectedSocket;
    private ConnectTaskSet mRuningConnectTaskSet = new ConnectTaskSet();
    private ReadDataRunable mReadDataRunable;
    /**
     * Caps concurrent attempts at 10, so any connect tasks above 10 wait in the executor.
     */
    private DigiAsyncTaskExecutor mExecutor = new DigiAsyncTaskExecutor(10);
    
    public DigiChannelBlockSocket() {
        mReadDataRunable = new ReadDataRunable();
    }
    
    public void setListener(ChannelListener listener) {
        mListener = listener;
    }
    
    public void setReconnectWaitTime(long waitTime) {
        mReconnectWaitTime = waitTime < 0 ? 0 : waitTime;
    }
    
    /**
     * Negative values become 1, but zero is kept. With zero, connect starts no task and the state
     * stays Connecting.
     */
    public void setMaxConnectTaskNum(int maxNum) {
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
    
    /**
     * Calling this while already Connecting only tops the attempts up to the maximum. Removing the
     * delayed message first keeps a scheduled retry from starting a second round.
     */
    public void connect() {
        if (mState == State.Connected) {
            return;
        }
        
        mDelayConnectHandler.removeMessages(0);
        
        setState(State.Connecting);

        // Counting only when no attempt is running stops repeated calls during one round from
        // inflating the retry number.
        if (mRuningConnectTaskSet.isEmpty()) {
            mRetryConnectCount++;
            if (mRetryConnectCount > 1 && mListener != null) {
                mListener.onReconnect(mRetryConnectCount);
            }
        }

        while (mRuningConnectTaskSet.size() < mMaxConnectTaskNum) {
            ConnectTask task = new ConnectTask();
            mExecutor.execute(task);
            mRuningConnectTaskSet.add(task);
        }
    }
    
    /**
     * Reached when the read loop ends, or when the last connect task finishes without a socket. A
     * failed round leaves the state at Connecting rather than showing Disconnect before the next
     * attempt.
     */
    private void _disconnected() {
        closeSocket();
        if (mState != State.Connecting) {
            setState(State.Disconnect);
        }
        if (mReconnectWaitTime <= 0) {
            connect();
        } else {
            mDelayConnectHandler.sendEmptyMessageDelayed(0, mReconnectWaitTime);
        }
    }
    
    /**
     * Closes the output stream, then the input stream, then the socket. Errors are logged, and the
     * field is cleared either way.
     */
    private void closeSocket() {
        if (mConnectedSocket != null) {
            synchronized (mConnectedSocket) {
                Socket channel = mConnectedSocket;
                try {
                    channel.getOutputStream().close();
                    channel.getInputStream().close();
                    channel.close();
                } catch (Throwable e) {
                    LogUtility.warn(e);
                }
                
                mConnectedSocket = null;
            }
        }
    }
    
    private boolean _connected(Socket channel) {
        boolean result = false;
        
        if (LogUtility.isEnable()) {
            LogUtility.trace("test_channel_socket: _connected");
        }
        
        try {
            mConnectedSocket = channel;
        } catch (Throwable e) {
            LogUtility.warn(e);
            _disconnected();
            
            return result;
        }
        
        // Only a success resets the counter, so onReconnect numbers keep growing across failed
        // rounds.
        mRetryConnectCount = 0;
        
        setState(State.Connected);
        
        // onPostExecute has already removed the winning task from this set, so only the other
        // attempts are closed. Closing their sockets makes a blocked connect throw, and their
        // loops end.
        for (ConnectTask task : mRuningConnectTaskSet) {
            task.close();
        }
        
        // The same reader object is reused for each connection, so the stop flag left by the
        // previous close is cleared before a new thread starts.
        mReadDataRunable.init();
        
        Thread thread = new Thread(mReadDataRunable);
        thread.start();
        
        result = true;

        return result;
    }
    
    /**
     * When Connected, this stops the reader and closes the socket. The read loop then ends and
     * posts -1, and _disconnected schedules a new connect. When Connecting it tops up the
     * attempts; when disconnected it does nothing.
     */
    public void reconnect() {
        if (LogUtility.isEnable()) {
            LogUtility.trace("test_channel_socket: reconnect socket channel: " + this);
        }
        
        switch (mState) {
            case Connected:
                mReadDataRunable.close();
                closeSocket();
                break;
            case Connecting:
                connect();
                break;
            default:
                break;
        }
    }
    
    /**
     * Writes on the caller's thread and returns false when there is no socket or the write throws;
     * it never changes the state.
     */
    public boolean write(byte[] data) {
        if (LogUtility.isEnable()) {
            LogUtility.trace("test_channel_socket: write");
        }
        
        boolean result = false;
        
        if (mConnectedSocket != null) {
            try {
                mConnectedSocket.getOutputStream().write(data);
                result = true;
            } catch (Throwable e) {
                LogUtility.warn(e);
            }
        }

        return result;
    }
    
    /**
     * Carries the delayed retry from _disconnected; connect removes any pending one.
     */
    private Handler mDelayConnectHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            connect();
        }
        
    };
    
    private class ConnectTask extends DigiAsyncTask<Void, Void, Void> {

        Socket mSocketChannel;
        private boolean mIsEnable = true;
        
        /**
         * Clearing the flag ends the retry loop, and closing the socket interrupts a blocked
         * connect. Both happen under this task's lock, the same lock that guards creating the
         * socket.
         */
        void close() {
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
        public Void doInBackground(Void[] params) {
            // Socket.connect with no timeout blocks until it succeeds or fails. Only a connected
            // socket breaks the loop early; otherwise the loop sleeps one second and tries again
            // until the task is disabled.
            while (mIsEnable) {
                mSocketChannel = null;
                
                try {
                    synchronized (this) {
                        mSocketChannel = new Socket();
                    }
                    
                    // a disabled task skips connecting but still waits before the loop ends
                    if (mIsEnable) {
                        String host = AVC.getChannelHost();
                        int port = AVC.getChannelPort();
                        InetSocketAddress isa = new InetSocketAddress(host, port);
                        mSocketChannel.connect(isa);
                        
                        if (mSocketChannel.isConnected()) {
                            break;
                        }
                    }
                } catch (Throwable e) {
                    // Clearing the field on failure means that a task disabled after an error
                    // reaches onPostExecute with no socket.
                    mSocketChannel = null;
                }
                
                try {
                    Thread.sleep(1000);
                } catch (Throwable e) {
                }
                
            }
            
            return null;
        }

        /**
         * Runs on the executor's handler thread. A connected socket becomes the channel when none
         * is held yet, and any other socket is closed. With no socket, the last task of a round
         * that produced no connection starts the retry cycle.
         */
        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            
            mRuningConnectTaskSet.remove(this);
            
            if (mSocketChannel != null) {
                if (mConnectedSocket == null && mSocketChannel.isConnected()) {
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
            } else if (mRuningConnectTaskSet.isEmpty() && mConnectedSocket == null) {
                _disconnected();
            }
        }
        
        @Override
        public String toString() {
            return getClass().getSimpleName() + " @ " + hashCode();
        }
        
    }
    
    public class ReadDataRunable implements Runnable {
        
        private boolean mIsStop;
        
        private void init() {
            mIsStop = false;
        }
        
        private void close() {
            if (LogUtility.isEnable()) {
                LogUtility.trace("test_channel_socket: close");
            }
            
            mIsStop = true;
        }
        
        @Override
        public void run() {
            if (LogUtility.isEnable()) {
                LogUtility.trace("test_channel_socket: read loop begin");
            }
            
            int sleepCount = 0;
            
            // A false result from readData leads to a 10 ms sleep. A trace is written every 1000
            // idle sleeps, and its figure is 10 × 1000 = 10000 ms.
            while (!mIsStop) {
                boolean hadReadedData = readData();
                if (!hadReadedData) {
                    int time = 10;
                    int logNum = 1000;
                    try {
                        if (sleepCount % logNum == 0 && LogUtility.isEnable()) {
                            LogUtility.trace("test_channel_socket: read loop sleep: " + time * logNum);
                        }
                        sleepCount++;
                        Thread.sleep(time);
                    } catch (Throwable e) {
                        LogUtility.warn(e);
                    }
                } else {
                    sleepCount = 0;
                }
            }
            
            if (LogUtility.isEnable()) {
                LogUtility.trace("test_channel_socket: read loop end");
            }
            
            // A negative what tells the handler the loop has ended, so it runs _disconnected on
            // the handler's thread.
            Message msg = mHandler.obtainMessage();
            msg.what = -1;
            mHandler.sendMessage(msg);
        }
        
        /**
         * Reads in 1024-byte chunks and posts each chunk that is not empty, with its length as
         * what. It keeps reading only while a read fills the whole buffer: for example, 1500
         * available bytes may arrive as 1024 and then 476. End of stream or an error sets the stop
         * flag.
         */
        public boolean readData() {
            boolean hadReadedData = false;
            
            try {
                while (true) {
                    int bufLen = 1024;
                    byte[] buff = new byte[bufLen];
                    
                    int len = 0;
                    try {
                        len = mConnectedSocket.getInputStream().read(buff);
                    } catch (Throwable e) {
                        LogUtility.warn(e);
                        close();
                        return hadReadedData;
                    }
                    
                    if (len < 0) {
                        close();
                        break;
                    }
                    if (len > 0) {
                        // A new buffer on each pass keeps posted arrays from being overwritten.
                        // Every array is 1024 long, so receivers must use msg.what as the length.
                        byte[] array = buff;
                        Message msg = mHandler.obtainMessage();
                        msg.what = len;
                        msg.getData().putByteArray("data", array);
                        mHandler.sendMessage(msg);
                        hadReadedData = true;
                    }
                    
                    if (len < bufLen) {
                        break;
                    }
                }
                
                
            } catch (Throwable e) {
                LogUtility.warn(e);
            }
            
            return hadReadedData;
        }
        
        private Handler mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // A negative what means the read loop has ended; any other value is the number of
                // valid bytes in the array.
                if (msg.what < 0) {
                    _disconnected();
                } else {
                    byte[] array = msg.getData().getByteArray("data");
                    if (array != null && mListener != null) {
                        if (LogUtility.isEnable()) {
                            LogUtility.trace("test_channel_socket: read data: " + array + " len: " + msg.what);
                        }
        
                        mListener.onReadData(array, msg.what);
                    }
                }
            }
            
        };
        
    }
    
}
