/*
 * Keeps one process-wide binding to the video album service and lets any number of client objects
 * block until that binding is available. The static ServiceConnection stores the interface in the
 * shared remoteService field. It then wakes threads waiting in wait4ServiceConnected and calls
 * onServerConnected on every live instance. When the service drops, it clears the field and binds
 * again. Instances register themselves in a weak map when they are constructed. Reads and writes
 * of remoteService and of the map are guarded by the class monitor.
 */
package com.fenlabex.videoalbum.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.utils.AVC;
import com.fenlabex.utils.LogUtility;
import com.global.context.helper.GlobalContextHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class VideoAlbumServiceConnection {

    private static final String TAG = "VideoAlbumServiceConnection";
    protected static IVideoAlbumService remoteService = null;
    private static ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtility.debug(TAG, "onServiceConnected");
            List<VideoAlbumServiceConnection> snapshot;
            synchronized (VideoAlbumServiceConnection.class) {
                remoteService = IVideoAlbumService.Stub.asInterface(service);
                VideoAlbumServiceConnection.class.notifyAll();
                // The copy is taken under the lock, and the callbacks run after the lock is
                // released, so subclass code cannot hold up binding or waiting threads.
                snapshot = new ArrayList<VideoAlbumServiceConnection>(VideoAlbumServiceConnection.connections.keySet());
            }
            for(VideoAlbumServiceConnection connection: snapshot){
                connection.onServerConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtility.debug(TAG, "onServiceDisconnected");
            synchronized (VideoAlbumServiceConnection.class) {
                remoteService = null;
                // Rebinding at once means the field stays null only until the next
                // onServiceConnected.
                startAndBind();
            }
        }
    };

    /**
     * Keys are weak, so an instance that is no longer referenced drops out and stops receiving
     * onServerConnected; the values are unused.
     */
    private static WeakHashMap<VideoAlbumServiceConnection, Void> connections = new WeakHashMap<VideoAlbumServiceConnection, Void>();


    public VideoAlbumServiceConnection() {
        synchronized (VideoAlbumServiceConnection.class) {
            // An instance created after the connection missed the broadcast in onServiceConnected,
            // so it gets its callback here at once.
            if (remoteService != null) onServerConnected();
            connections.put(this, null);
        }
    }

    private static void startAndBind() {
        Context context = GlobalContextHelper.getContext();

        // Binds only when the album feature is enabled or the login is valid; otherwise nothing is
        // bound and remoteService stays null.
        if (MyUserInfo.getSingleton().isVideoAlbumEnable()) {
            // The service loads the login (and starts its upload thread) only on a login start.
            VideoAlbumService.start4Login(context, LoginInfo.getSingleton());
            VideoAlbumService.start4VideoAlbumEnable(context);
            Intent intent = new Intent(context, VideoAlbumService.class);
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } else if (LoginInfo.getSingleton().isValid()) {
            VideoAlbumService.start4Login(context, LoginInfo.getSingleton());
            Intent intent = new Intent(context, VideoAlbumService.class);
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Blocks the caller until remoteService is set, re-running startAndBind and waking at least
     * once per second; an interrupt is ignored and the loop goes on. In dev builds a call from the
     * main looper thread throws instead.
     */
    protected void wait4ServiceConnected() {
        if (AVC.isDev() && Looper.getMainLooper() == Looper.myLooper()) {
            throw new RuntimeException("VideoAlbumServiceConnection wait at UI thread!!");
        }
        synchronized (VideoAlbumServiceConnection.class) {
            while (remoteService == null) {
                startAndBind();
                try {
                    // wait releases the class monitor, which lets onServiceConnected take it, set
                    // the field and call notifyAll.
                    VideoAlbumServiceConnection.class.wait(1000);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    protected void onServerConnected() {
    }


    public void unbindService(Context context) {
    }
}
