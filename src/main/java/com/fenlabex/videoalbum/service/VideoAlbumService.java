/*
 * Runs a background Android service that keeps one merged album list built from server entries,
 * upload records in a local database and new pictures and mp4 videos found in the device media
 * store, and uploads the pending local items. Bound clients call it through the IVideoAlbumService
 * stub and get callbacks through a registered IVideoAlbumManager, with every callback posted to
 * notifyHandler. Sync work (login init, server sync, media-store scans) runs on the update_thread
 * Looper, while one upload thread started in init4Login picks the next Waiting item and hands it
 * to one of two thread pools. dataList, pendingList and pendingListUrgent are guarded by
 * dataSemaphore, and the monitor of dataList is the wake-up signal for the upload thread whenever
 * pause, network, playback or list state changes. Pictures are scaled to JPEG before upload, while
 * videos are cut into .ts segments by the native VideoLib and sent segment by segment, with
 * resumable progress saved in the segment cache directory.
 */
package com.fenlabex.videoalbum.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Video;
import android.provider.MediaStore.Video.VideoColumns;
import android.text.TextUtils;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.baseinfo.NotificationInfoManager;
import com.fenlabex.data.db.DataHelper;
import com.fenlabex.service.Http;
import com.fenlabex.service.Http.HttpBuilder;
import com.fenlabex.service.Http.MultipartStreamEntity;
import com.fenlabex.service.Http.MultipartStringEntity;
import com.fenlabex.service.Http.UploadProcessListener;
import com.fenlabex.utils.AVC;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.videoalbum.service.PackageRunningDetector.PackageRunningListener;
import com.fenlabex.videoalbum.service.VideoAlbumUploadInfo.UploadState;
import com.fenlabex.view.R;
import com.welnorel.jni.VideoLib;
import com.welnorel.jni.VideoLib.VideoSegmentController;
import com.welnorel.jni.VideoLib.VideoSegmentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements Runnable so that run() is the body of the upload thread, and PackageRunningListener
 * so that the detector can wake that thread when the watched package stops running.
 */
public class VideoAlbumService extends Service implements Runnable, PackageRunningListener {
    private static final String TAG = "VideoAlbumService";

    /**
     * Page size for getVideoAlbumDataList: a client reads dataList in slices of at most 200
     * entries, for example at indexes 0, 200 and 400 for a 450-entry list.
     */
    public static final int MAX_DATALIST_TRUNK_SIZE = 200;

    /**
     * Callback target set by registerManager; it stays null until a client registers, and every
     * notify method checks for null before calling it.
     */
    private IVideoAlbumManager remoteManager;
    /**
     * Bound to the Looper of handlerThread and assigned on that thread, so it is null until
     * handlerThread has run Looper.prepare, which onCreate waits for.
     */
    private Handler updateListHandler;
    /**
     * Created in onCreate without an explicit Looper, so client callbacks and the notifyChange
     * batching delay run on the thread that called onCreate, which for a service is the main
     * thread.
     */
    private Handler notifyHandler;
    private PackageRunningDetector mPackageRunningDetector;

    /**
     * Clients receive the ordinal, not the name, so the order of the constants is part of the
     * interface and must stay as it is.
     */
    public enum ServiceSyncState {
        Sync, Idle // 0,1
    }

    /**
     * Also sent to clients as an ordinal; getServiceUploadState decides which value applies.
     */
    public enum ServiceUploadState {
        uploding, pause, waiting, pause4wifi
    }

    private VideoHttpProxyServer videoCacheHttpServer;

    /**
     * Preferences file holding KEY_STATE (0 after logout, 1 after login, 2 after enabling the
     * album) and one pause flag per user id, so user 42's flag is stored under the key is_pause42.
     */
    private static final String VIDEO_ALBUM_SERVICE_STATE = "video_album_service_state";
    private static final String KEY_STATE = "state";
    private static final String KEY_IS_PAUSE = "is_pause";

    /**
     * Extras used by the start4 helpers to pass an ACTION_* code and, for login, a serialized
     * LoginInfo to onStartCommand.
     */
    private static final String INTENT_ACTION = "action";
    private static final String INTENT_LOGIN_INFO = "login_info";

    /**
     * Directory for native segment output and resume files; onCreate replaces this initial value
     * with an app-specific external directory or the cache directory before the upload thread
     * exists.
     */
    private String VIDOE_SEGMENT_CACHE_DIR = "/mnt/sdcard/ffmpeg_jni/";

    /**
     * Set after the first media-store scan ends; the background-synced notice in
     * notifyServiceUploadStateChange waits for it, so an empty pending list before the scan does
     * not count as finished.
     */
    private volatile boolean isSystemAlbumChecked = false;

    /**
     * Cleared in onDestroy; the upload loop exits on it and onSegmentProcessChanged returns false
     * once it is false.
     */
    private volatile boolean isServiceRunning = false;

    /**
     * Binary lock for dataList, pendingList and pendingListUrgent. A semaphore rather than a
     * monitor, so it can be taken in one call and released in a later one, as
     * getVideoAlbumDataList does across its paged calls.
     */
    private Semaphore dataSemaphore = new Semaphore(1);

    /**
     * True once the album is enabled; while false the upload loop takes only urgent items
     * requested through uploadVideo or uploadPicture.
     */
    private volatile boolean isEnableVideoAlbum = false;
    /**
     * True while a video task is inside the native segmenter; the upload loop skips video items
     * while it is set.
     */
    private volatile boolean isVideoSegmenting = false;
    /**
     * Set by clients through setIsPlayingVideo; while true, no new video is picked for segmenting
     * and a running segmenter is told to stop by onSegmentProcessChanged.
     */
    private volatile boolean isVideoPlaying = false;

    /**
     * Action codes carried in INTENT_ACTION; the first-enable variant also clears the user's pause
     * flag before enabling the album.
     */
    private static final int ACTION_LOGIN = 0;
    private static final int ACTION_LOGOUT = 1;
    private static final int ACTION_ENABLE_VIDEOALBUM = 2;
    private static final int ACTION_FIRST_ENABLE_VIDEOALBUM = 3;

    /**
     * Highest media-store _ID seen so far for images and videos; each scan asks only for rows
     * above it, so after a scan that reached 500 a new photo with _ID 501 is the only row
     * returned. -1 covers every row, and logout resets both to -1.
     */
    private volatile long systemAlbumPictureMaxId = -1;
    private volatile long systemAlbumVideoMaxId = -1;

    /**
     * Holds uploaded, deleted and unsupported records plus the latest server update time, which is
     * used as the sync cursor.
     */
    private VideoAlbumDatabaseHelper database = new VideoAlbumDatabaseHelper(this);
    /**
     * Every entry shown to clients, re-sorted with Collections.sort after bulk changes; contains
     * and indexOf rely on VideoAlbumUploadInfo.equals. Its monitor doubles as the upload thread's
     * wake-up signal.
     */
    private ArrayList<VideoAlbumUploadInfo> dataList = new ArrayList<>();
    /**
     * Items waiting for a background upload, which needs wifi, no pause and a free pool slot;
     * entries are added to dataList at the same moment they are added here.
     */
    private ArrayList<VideoAlbumUploadInfo> pendingList = new ArrayList<>();
    /**
     * Items requested through uploadVideo or uploadPicture; the upload loop checks this list first
     * and sends its items regardless of network type or pause.
     */
    private ArrayList<VideoAlbumUploadInfo> pendingListUrgent = new ArrayList<>();

    /**
     * Fires on media-store changes and runs the rescan on the update thread after 2 s. Each change
     * posts its own rescan, but the _ID cursors mean a second scan finds no rows the first one
     * already took.
     */
    private ContentObserver systemAlbumObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            updateListHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogUtility.debug(TAG, "onChange something to upload");
                    updateSystemAlbumList();
                }
            }, 2000);
        }
    };

    /**
     * Only a change that leaves wifi active wakes the upload thread and informs the proxy server
     * and clients; a switch away from wifi sends nothing here, and uploads notice it at their next
     * network check.
     */
    private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isNetworkSuit4Upload()) {
                synchronized (dataList) {
                    dataList.notify();
                }
                videoCacheHttpServer.notifyNetworkChange();
                notifyServiceUploadStateChange();
            }
        }
    };

    /**
     * Written only in notifyServiceSyncStateChange on notifyHandler and read by
     * getServiceSyncState.
     */
    private ServiceSyncState currentSyncState = ServiceSyncState.Idle;

    /**
     * Binder implementation returned from onBind; its methods run on binder threads, and those
     * that touch the lists take dataSemaphore first.
     */
    private IVideoAlbumService.Stub localService = new IVideoAlbumService.Stub() {

        // Stores the callback, then runs an incremental server sync on the update thread,
        // bracketed by Sync and Idle notices so the client sees when syncing starts and ends.
        @Override
        public void registerManager(IVideoAlbumManager manager) throws RemoteException {
            remoteManager = manager;
            updateListHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyServiceSyncStateChange(ServiceSyncState.Sync);
                    long maxTime = database.getMaxUpdateTime();
                    updateServerList(maxTime);
                    notifyServiceSyncStateChange(ServiceSyncState.Idle);
                }
            });
        }

        // Paged read: the call with startIndex 0 takes dataSemaphore and keeps it, later calls
        // read further slices without locking, and the call whose slice reaches the end releases
        // it. With 450 entries, calls at 0, 200 and 400 return 200, 200 and 50 items and the third
        // one releases; every writer waits meanwhile, so the pages form one consistent snapshot.
        @Override
        public List<VideoAlbumUploadInfo> getVideoAlbumDataList(int startIndex) throws RemoteException {
            ArrayList<VideoAlbumUploadInfo> temp = new ArrayList<>();
            if (startIndex == 0) {
                LogUtility.debug(TAG, "getVideoAlbumDataList index=" + startIndex + " lock");
                dataSemaphore.acquireUninterruptibly();
            }
            int size = dataList.size();
            int endIndex = startIndex + MAX_DATALIST_TRUNK_SIZE; // exclude
            // endIndex equal to size still counts as a full page and keeps the lock, so a
            // 200-entry list needs a second call at 200 that returns nothing and releases it.
            if (endIndex <= size) {
                temp.addAll(dataList.subList(startIndex, endIndex));
            } else {
                temp.addAll((dataList.subList(startIndex, size)));
                dataSemaphore.release();
                LogUtility.debug(TAG, "getVideoAlbumDataList index=" + startIndex + " unlock");
            }
            return temp;
        }

        // Blocking upload of one local video file; manualUpload does the work.
        @Override
        public VideoAlbumUploadInfo uploadVideo(String file, IVideoAlbumUploadProgress listener) throws RemoteException {
            return manualUpload(true, file, listener);
        }

        // Blocking upload of one local picture file; manualUpload does the work.
        @Override
        public VideoAlbumUploadInfo uploadPicture(String file, IVideoAlbumUploadProgress listener) throws RemoteException {
            return manualUpload(false, file, listener);
        }

        // Marks a local file urgent and blocks the binder caller until its upload ends. It reuses
        // the dataList entry with the same local path or builds a new Waiting entry from the file;
        // an entry already Uploaded is returned at once. Urgent entries move from pendingList to
        // pendingListUrgent, so the upload loop takes them first and runs them on urgentPool
        // whatever the network or pause state. It then polls every 250 ms, reporting progress to
        // listener, until the state is Uploaded or the entry has left dataList.
        private VideoAlbumUploadInfo manualUpload(boolean isVideo, String file, IVideoAlbumUploadProgress listener)
                throws RemoteException {
            VideoAlbumUploadInfo uploadInfo = null;
            int oldIndex = -1;
            dataSemaphore.acquireUninterruptibly();
            try {
                for (int i = 0; i < dataList.size(); i++) {
                    VideoAlbumUploadInfo info = dataList.get(i);
                    if (file.equals(info.getMetaData().getLocalURI())) {
                        uploadInfo = info;
                        oldIndex = i;
                        break;
                    }
                }
                // A file not yet in dataList is parsed into new metadata; if that throws, the
                // caller gets null and nothing is queued.
                if (uploadInfo == null) {
                    try {
                        if (isVideo) {
                            VideoAlbumMetaData data = new VideoAlbumMetaData(file, new Boolean(true));
                            uploadInfo = new VideoAlbumUploadInfo(UploadState.Waiting, data, 0);
                        } else {
                            VideoAlbumMetaData data = new VideoAlbumMetaData(file, new Boolean(false));
                            uploadInfo = new VideoAlbumUploadInfo(UploadState.Waiting, data, 0);
                        }
                    } catch (Exception e1) {
                        LogUtility.debug(TAG, e1.getMessage());
                        return null;
                    }
                }
                if (uploadInfo.getState() == UploadState.Uploaded) {
                    return uploadInfo;
                } else if (uploadInfo.getState() == UploadState.Uploading) {
                    uploadInfo.setUrgent(true);
                    if (pendingList.contains(uploadInfo)) {
                        pendingList.remove(uploadInfo);
                        pendingListUrgent.add(uploadInfo);
                    }
                } else if (uploadInfo.getState() == UploadState.Waiting) {
                    uploadInfo.setUrgent(true);
                    // A new entry goes straight into dataList and the urgent list, and dataList is
                    // re-sorted so paged readers see it in order.
                    if (oldIndex == -1) {
                        dataList.add(uploadInfo);
                        pendingListUrgent.add(uploadInfo);
                        Collections.sort(dataList);
                    } else {
                        // Only an entry currently in pendingList is moved; one already in
                        // pendingListUrgent stays where it is.
                        if (pendingList.contains(uploadInfo)) {
                            pendingList.remove(uploadInfo);
                            pendingListUrgent.add(uploadInfo);
                        }
                    }
                    notifyChange(uploadInfo);
                }

            } finally {
                dataSemaphore.release();
            }

            // Wakes the upload thread after the lock is released so it can pick the urgent item.
            synchronized (dataList) {
                dataList.notify();
            }
            notifyServiceUploadStateChange();
            // wait finish upload
            boolean isInProgress = true;
            // isInProgress starts true so the first pass always waits; the wait ends early when
            // the upload task notifies the item on success.
            while (uploadInfo.getState() != UploadState.Uploaded) {
                if (!isInProgress) {
                    break;
                }
                synchronized (uploadInfo) {
                    try {
                        uploadInfo.wait(250);
                    } catch (InterruptedException e) {
                    }
                }
                dataSemaphore.acquireUninterruptibly();
                try {
                    isInProgress = dataList.contains(uploadInfo);
                } finally {
                    dataSemaphore.release();
                }
                // Progress is read without the lock; the value comes from setProgress calls made
                // by the upload task.
                listener.onProgressUpdate(file, uploadInfo.getProgress());
            }
            return uploadInfo;
        }

        // Returns the dataList entry with this hashId, or, when none exists, a detached Uploaded
        // picture entry built from the given size and data center that is not added to dataList.
        @Override
        public VideoAlbumUploadInfo getPictureVideoAlbumUploadInfo(String hashId, int width, int height, String dc)
                throws RemoteException {
            dataSemaphore.acquireUninterruptibly();
            try {
                for (Iterator<VideoAlbumUploadInfo> iterator = dataList.iterator(); iterator.hasNext(); ) {
                    VideoAlbumUploadInfo info = iterator.next();
                    if (info.getMetaData().getHashId().equals(hashId)) {
                        return info;
                    }
                }
            } finally {
                dataSemaphore.release();
            }
            VideoAlbumMetaData metaData = new VideoAlbumMetaData(0, hashId, 0, width, height, 0, 0, 0, dc, 0, 0, 0);
            return new VideoAlbumUploadInfo(UploadState.Uploaded, metaData, 1);
        }

        // Same lookup as the picture variant, but it first asks the proxy server to preload this
        // video.
        @Override
        public VideoAlbumUploadInfo getVideoVideoAlbumUploadInfo(String hashId, int width, int height, String dc,
                                                                 double duration, int transpose) throws RemoteException {
            videoCacheHttpServer.triggerVideoPreload(hashId);
            dataSemaphore.acquireUninterruptibly();
            try {
                for (Iterator<VideoAlbumUploadInfo> iterator = dataList.iterator(); iterator.hasNext(); ) {
                    VideoAlbumUploadInfo info = iterator.next();
                    if (info.getMetaData().getHashId().equals(hashId)) {
                        return info;
                    }
                }
            } finally {
                dataSemaphore.release();
            }
            // The leading 1 marks a video, as type 0 marks a picture in the picture variant and in
            // the type checks of run().
            VideoAlbumMetaData metaData = new VideoAlbumMetaData(1, hashId, 0, width, height, 0, 0, 0, dc, duration, transpose, 0);
            return new VideoAlbumUploadInfo(UploadState.Uploaded, metaData, 1);
        }

        // Sends the hash ids as one comma-separated list to the delete API. Only on status 1 does
        // it record each item as deleted in the database and update dataList: entries whose local
        // file is still valid stay with the deleted flag, the others are removed. Any exception
        // returns false, including the one an empty input list causes at the substring call.
        @Override
        public boolean delete(List<VideoAlbumUploadInfo> itemToDelete) throws RemoteException {
            try {
                StringBuilder sb = new StringBuilder();
                for (VideoAlbumUploadInfo info : itemToDelete) {
                    sb.append(info.getMetaData().getHashId()).append(",");
                }
                HttpBuilder hb = new HttpBuilder(AVC.getApiHost() + "/api.php");
                hb.queryStringWithDefault("r", "cloudAlbum/delete")
                        .formBody("array_hashid", sb.substring(0, sb.length() - 1));
                String ret = hb.post();
                FastJSONObject jo = FastJSONObject.parseObject(ret);
                int retStatus = jo.getIntValue("status");
                if (retStatus == 1) {
                    for (VideoAlbumUploadInfo info : itemToDelete) {
                        database.insertUploaded(info.getMetaData(), true);
                    }

                    // Deleted items are taken out of both pending lists so the upload loop does
                    // not send them again.
                    dataSemaphore.acquireUninterruptibly();
                    try {
                        for (VideoAlbumUploadInfo info : itemToDelete) {
                            pendingList.remove(info);
                            pendingListUrgent.remove(info);
                            int index = dataList.indexOf(info);
                            dataList.get(index).setDeleted(true);
                            if (!info.getMetaData().isLocalFileValied()) {
                                dataList.remove(index);
                            }
                        }
                    } finally {
                        dataSemaphore.release();
                    }
                    return true;
                }
            } catch (Exception e) {
                LogUtility.error(TAG, "", e);
                return false;
            }
            return false;
        }

        // Persists the pause flag for the current user id and wakes the upload thread so it
        // re-reads the flag and holds back non-urgent uploads. The write happens under the
        // dataList monitor, the same one isPause reads under.
        @Override
        public void pause() throws RemoteException {
            int uid = LoginInfo.getSingleton().getId();
            synchronized (dataList) {
                SharedPreferences sp = getSharedPreferences(VIDEO_ALBUM_SERVICE_STATE, Context.MODE_PRIVATE);
                sp.edit().putBoolean(KEY_IS_PAUSE + uid, true).commit();
                dataList.notify();
            }
            notifyServiceUploadStateChange();
        }

        // Mirror of pause: clears the flag and wakes the upload thread so waiting background items
        // are sent again.
        @Override
        public void resume() throws RemoteException {
            int uid = LoginInfo.getSingleton().getId();
            synchronized (dataList) {
                SharedPreferences sp = getSharedPreferences(VIDEO_ALBUM_SERVICE_STATE, Context.MODE_PRIVATE);
                sp.edit().putBoolean(KEY_IS_PAUSE + uid, false).commit();
                dataList.notify();
            }
            notifyServiceUploadStateChange();
        }

        @Override
        public int getServiceSyncState() throws RemoteException {
            synchronized (currentSyncState) {
                return currentSyncState.ordinal();
            }
        }

        @Override
        public int getServiceUploadState() throws RemoteException {
            return VideoAlbumService.this.getServiceUploadState().ordinal();
        }

        @Override
        public void trggerVideoSegmentPreload(String hashId) throws RemoteException {
            videoCacheHttpServer.triggerVideoPreload(hashId);
        }

        // Same incremental sync as registerManager, without touching the registered callback.
        @Override
        public void trggerUpdateServerList() throws RemoteException {
            updateListHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyServiceSyncStateChange(ServiceSyncState.Sync);
                    long maxTime = database.getMaxUpdateTime();
                    updateServerList(maxTime);
                    notifyServiceSyncStateChange(ServiceSyncState.Idle);
                }
            });
        }

        // Only the change to not playing wakes the upload thread; a running segmenter learns of
        // playback on its own through onSegmentProcessChanged.
        @Override
        public void setIsPlayingVideo(boolean isPlaying) throws RemoteException {
            isVideoPlaying = isPlaying;
            if (!isVideoPlaying) {
                synchronized (dataList) {
                    dataList.notify();
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        LogUtility.debug(TAG, "onBind");
        return localService;
    }

    /**
     * Sets up what sync and upload depend on: cache directories, the local video proxy server, the
     * package detector, notifyHandler, the update thread, the network receiver and the media-store
     * observers. It then waits for handlerThread to create updateListHandler and posts
     * ensureInitRunnable, which restores login from saved state when LoginInfo is not valid.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        LogUtility.debug(TAG, "onCreate");
        isServiceRunning = true;

        // Installs a process-wide handler; an uncaught exception on any thread of this process is
        // logged and then passed on to the previous default handler.
        final UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                LogUtility.error(TAG, "uncaught exception in " + thread.getName(), ex);
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, ex);
                }
            }
        });

        // getExternalFilesDir returns null when external storage is unavailable, so internal cache
        // is used instead; the trailing separator lets later code append file names directly.
        File cacehDir = this.getExternalFilesDir("video_segment");
        if (cacehDir == null) {
            cacehDir = getCacheDir();
        }
        VIDOE_SEGMENT_CACHE_DIR = cacehDir.getAbsolutePath() + File.separator;

        cacehDir = this.getExternalFilesDir("video_cache");
        if (cacehDir == null) {
            cacehDir = getCacheDir();
        }
        // A failed start is only logged and the service keeps running without the proxy.
        videoCacheHttpServer = new VideoHttpProxyServer(cacehDir);
        try {
            videoCacheHttpServer.start();
        } catch (IOException e) {
            LogUtility.error(TAG, "", e);
        }
        // Below API 18 the service is put in the foreground with an empty notification.
        if (Build.VERSION.SDK_INT < 18) {
            startForeground(-1213, new Notification());
        }

        mPackageRunningDetector = new PackageRunningDetector(this, this);

        notifyHandler = new Handler();

        // Must start before anything posts to updateListHandler; the loop below covers the gap
        // until its Looper is ready.
        handlerThread.start();

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkStateReceiver, filter);

        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Uri videoUri = Video.Thumbnails.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = getContentResolver();
        // Image and video-thumbnail changes trigger the same rescan; with notifyForDescendants
        // false only changes reported on these exact URIs fire it.
        contentResolver.registerContentObserver(uri, false, systemAlbumObserver);
        contentResolver.registerContentObserver(videoUri, false, systemAlbumObserver);
        // Yields until handlerThread has assigned updateListHandler.
        while (updateListHandler == null) {
            Thread.yield();
        }
        updateListHandler.post(ensureInitRunnable);
    }

    /**
     * Callback from PackageRunningDetector; when the watched package stops, it wakes the upload
     * thread so videos skipped for segmenting can be picked.
     */
    @Override
    public void isTargetPAckageRunning(final boolean isRunning) {
        if (!isRunning) {
            synchronized (dataList) {
                dataList.notify();
            }
        }
    }

    /**
     * Starts the service with ACTION_LOGIN and the login data; onStartCommand copies the data into
     * the LoginInfo singleton on the update thread.
     */
    public static void start4Login(Context context, LoginInfo loginInfo) {
        Intent intent = new Intent(context, VideoAlbumService.class);
        intent.putExtra(INTENT_ACTION, ACTION_LOGIN);
        intent.putExtra(INTENT_LOGIN_INFO, loginInfo);
        context.startService(intent);
    }

    /**
     * Starts the service with ACTION_ENABLE_VIDEOALBUM, which enables background uploads without
     * touching the pause flag.
     */
    public static void start4VideoAlbumEnable(Context context) {
        Intent intent = new Intent(context, VideoAlbumService.class);
        intent.putExtra(INTENT_ACTION, ACTION_ENABLE_VIDEOALBUM);
        context.startService(intent);
    }

    /**
     * Starts the service with ACTION_FIRST_ENABLE_VIDEOALBUM, which also clears the user's pause
     * flag.
     */
    public static void start4VideoAlbumFirstEnable(Context context) {
        Intent intent = new Intent(context, VideoAlbumService.class);
        intent.putExtra(INTENT_ACTION, ACTION_FIRST_ENABLE_VIDEOALBUM);
        context.startService(intent);
    }

    /**
     * Starts the service with ACTION_LOGOUT, which clears all in-memory state and stops the
     * service.
     */
    public static void start4Logout(Context context) {
        Intent intent = new Intent(context, VideoAlbumService.class);
        intent.putExtra(INTENT_ACTION, ACTION_LOGOUT);
        context.startService(intent);
    }

    /**
     * Handles the four actions and records the result in KEY_STATE, so when the system restarts
     * the sticky service with a null intent the state can be rebuilt: 1 re-runs login init, 2 also
     * re-enables the album, and 0 does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        SharedPreferences sp = getSharedPreferences(VIDEO_ALBUM_SERVICE_STATE, Context.MODE_PRIVATE);
        if (intent != null) {
            int action = intent.getIntExtra(INTENT_ACTION, -1);
            // init4Login runs later on the update thread, while KEY_STATE is written here at once.
            if (action == ACTION_LOGIN) {
                final LoginInfo tempInfo = (LoginInfo) intent.getSerializableExtra(INTENT_LOGIN_INFO);
                LogUtility.debug(TAG, "onStartCommand login,info=" + tempInfo);
                updateListHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        init4Login(tempInfo);
                    }
                });
                sp.edit().putInt(KEY_STATE, 1).commit();
            } else if (action == ACTION_LOGOUT) {
                isEnableVideoAlbum = false;
                systemAlbumPictureMaxId = -1;
                systemAlbumVideoMaxId = -1;
                dataSemaphore.acquireUninterruptibly();
                try {
                    dataList.clear();
                    pendingList.clear();
                    pendingListUrgent.clear();
                } finally {
                    dataSemaphore.release();
                }
                sp.edit().putInt(KEY_STATE, 0).commit();
                stopSelf();
                LogUtility.debug(TAG, "onStartCommand logout");
            } else if (action == ACTION_ENABLE_VIDEOALBUM || action == ACTION_FIRST_ENABLE_VIDEOALBUM) {
                // Clears the pause flag, whose default in isPause is true, so enabling for the
                // first time starts uploading without a separate resume.
                if (action == ACTION_FIRST_ENABLE_VIDEOALBUM) {
                    int uid = LoginInfo.getSingleton().getId();
                    synchronized (dataList) {
                        sp.edit().putBoolean(KEY_IS_PAUSE + uid, false).commit();
                        dataList.notify();
                    }
                }
                isEnableVideoAlbum = true;
                LogUtility.debug(TAG, "onStartCommand enable videoalbum");
                sp.edit().putInt(KEY_STATE, 2).commit();
            }
        } else {
            int state = sp.getInt(KEY_STATE, 0);
            LogUtility.debug(TAG, "onStartCommand intent null,state=" + state);
            if (state == 1) {
                updateListHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        init4Login(null);
                    }
                });
            } else if (state == 2) {
                isEnableVideoAlbum = true;
                updateListHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        init4Login(null);
                    }
                });
            }
        }
        return START_STICKY;
    }

    /**
     * Copies supplied login data into the singleton, or reloads the saved data when called with
     * null, then restores cached user info. It starts the upload thread once, even when login is
     * invalid. With valid login it loads local records, syncs from the server using the cursor
     * read first, and scans the media store, reporting Sync and then Idle.
     */
    private void init4Login(LoginInfo tempInfo) {
        LoginInfo info = LoginInfo.getSingleton();
        if (tempInfo != null) {
            info.setAuthorized(tempInfo.isAuthorized());
            info.setId(tempInfo.getId());
            info.setToken(tempInfo.getToken());
            info.setTokenSecret(tempInfo.getTokenSecret());
            info.setAccount(tempInfo.getAccount());
            info.setPassword(tempInfo.getPassword());
            info.setAccoutType(tempInfo.getAccoutType());
        } else {
            info.readLocalLoginInfo();
        }

        // A cache that fails to parse is only logged and the user info keeps its previous values.
        String szCache = DataHelper.getMyUserCache();
        LogUtility.debug(TAG, "init4Login id=" + LoginInfo.getSingleton().getId());
        LogUtility.debug(TAG, "init4Login szCache=" + szCache);
        if (szCache != null) {
            try {
                com.alibaba.fastjson.FastJSONObject obj = com.alibaba.fastjson.JSON.parseObject(szCache);
                MyUserInfo.getSingleton().parseJson(obj, false);
            } catch (Exception e) {
                LogUtility.debug(TAG, "", e);
            }
        }

        // init4Login runs only on the update thread, so this check and assignment cannot race and
        // one upload thread is started per service object.
        if (uploadThread == null) {
            uploadThread = new Thread(this, "videoalbmu_main");
            uploadThread.start();
        }
        if (!LoginInfo.getSingleton().isValid()) {
            return;
        }
        notifyServiceSyncStateChange(ServiceSyncState.Sync);
        long maxTime = database.getMaxUpdateTime();
        updateLocalList();
        updateServerList(maxTime);
        updateSystemAlbumList();
        notifyServiceSyncStateChange(ServiceSyncState.Idle);
    }

    /**
     * Clears isServiceRunning and notifies dataList so the waiting upload loop wakes and can exit,
     * then quits the update Looper and undoes the receiver and observer registrations from
     * onCreate.
     */
    @Override
    public void onDestroy() {
        LogUtility.debug(TAG, "onDestroy");
        isServiceRunning = false;
        videoCacheHttpServer.stop();
        mPackageRunningDetector.stop();
        synchronized (dataList) {
            dataList.notify();
        }
        Http.resetSPDYConnection();
        updateListHandler.getLooper().quit();
        unregisterReceiver(networkStateReceiver);
        ContentResolver contentResolver = getContentResolver();
        contentResolver.unregisterContentObserver(systemAlbumObserver);
        super.onDestroy();
    }

    /**
     * Runs login init from the saved KEY_STATE when the LoginInfo singleton is not valid, for
     * instance after the process was restarted. It is posted from onCreate and from checkLoginInfo
     * whenever a sync step finds invalid login; state 0 leaves it doing nothing.
     */
    private Runnable ensureInitRunnable = new Runnable() {
        @Override
        public void run() {
            if (!LoginInfo.getSingleton().isValid()) {
                SharedPreferences sp = getSharedPreferences(VIDEO_ALBUM_SERVICE_STATE, Context.MODE_PRIVATE);
                int state = sp.getInt(KEY_STATE, 0);
                LogUtility.debug(TAG, "ensureInitRunnable state=" + state);
                if (state == 1) {
                    init4Login(null);
                } else if (state == 2) {
                    isEnableVideoAlbum = true;
                    init4Login(null);
                }
            }
        }
    };

    /**
     * Deletes every file in the segment directory whose name contains the hash id, for hash abc
     * for example abc-segment-3.ts, abc.uploadinfo, abc.jpg and abc_thumbnail.jpg.
     */
    private void cleanVideoTempFile(final VideoAlbumUploadInfo unuploadInfo) {
        final String hashId = unuploadInfo.getMetaData().getHashId();
        File dir = new File(VIDOE_SEGMENT_CACHE_DIR);
        File[] resultFile = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.indexOf(hashId) != -1;
            }
        });
        if (resultFile != null) {
            for (File file : resultFile) {
                file.delete();
            }
        }
    }

    /**
     * Only an active wifi connection counts; mobile data or no network returns false.
     */
    private boolean isNetworkSuit4Upload() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }

    /**
     * Reads the per-user pause flag; a user who never paused or resumed counts as paused, since
     * the default is true, until resume or the first-enable action clears it.
     */
    private boolean isPause() {
        int uid = LoginInfo.getSingleton().getId();
        synchronized (dataList) {
            SharedPreferences sp = getSharedPreferences(VIDEO_ALBUM_SERVICE_STATE, Context.MODE_PRIVATE);
            return sp.getBoolean(KEY_IS_PAUSE + uid, true);
        }
    }

    /**
     * Set once in init4Login and runs run(); no code path replaces it while the service object
     * lives.
     */
    private Thread uploadThread = null;

    /**
     * Upload dispatcher loop. Under dataSemaphore it picks the first Waiting item from
     * pendingListUrgent and then, if the album is enabled, from pendingList, skipping videos while
     * segmenting is blocked. A non-urgent item also needs a free pool slot, wifi and no pause.
     * When nothing qualifies it waits on the dataList monitor until some event notifies it. The
     * chosen item is marked Uploading before the lock is released and its task goes to urgentPool
     * or pool.
     */
    @Override
    public void run() {
        LogUtility.debug(TAG, "start run");

        // Names pool threads VideoAlbum#1, VideoAlbum#2 and so on with one counter shared by both
        // pools, and runs them at minimum priority.
        ThreadFactory factory = new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "VideoAlbum#" + mCount.getAndIncrement());
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            }
        };

        // When a pool has reached its maximum threads and its one-slot queue is full, this blocks
        // the upload thread until the queue has room instead of dropping the task.
        RejectedExecutionHandler handler = new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                LogUtility.debug(TAG, "Executor full!");
                try {
                    executor.getQueue().put(r);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        // Zero core threads with a 5 s keep-alive, so idle workers exit; with a queue of one slot,
        // a second queued task makes the pool add threads, up to 5 background uploads at once.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(0, 5, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(1));
        pool.setThreadFactory(factory);
        pool.setRejectedExecutionHandler(handler);

        // Urgent uploads get their own pool of up to 10 threads, so a full background pool does
        // not hold them back.
        ThreadPoolExecutor urgentPool = new ThreadPoolExecutor(0, 10, 5, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(1));
        urgentPool.setThreadFactory(factory);
        urgentPool.setRejectedExecutionHandler(handler);
        while (isServiceRunning) {
            VideoAlbumUploadInfo unuploadInfo = null;
            dataSemaphore.acquireUninterruptibly();
            try {
                boolean isVideoCanSegment = false;
                // A video may be segmented only while the watched package is not running, no video
                // is playing and no other segmenting is in progress.
                if (!mPackageRunningDetector.isPackageRunning() && !isVideoPlaying && !isVideoSegmenting) {
                    isVideoCanSegment = true;
                }
                for (int i = 0; i < pendingListUrgent.size(); i++) {
                    VideoAlbumUploadInfo temp = pendingListUrgent.get(i);
                    if (temp.getState() == UploadState.Waiting) {
                        if (!isVideoCanSegment && temp.getMetaData().getType() == 1) {
                            LogUtility.error("PackageRunningDetector", "not suit for video segment " + isVideoCanSegment + " "
                                    + isVideoPlaying + " " + isVideoSegmenting);
                            continue;
                        }
                        unuploadInfo = temp;
                        break;
                    }
                }
                // Background items are considered only while the album is enabled; urgent ones are
                // taken even when it is not.
                if (unuploadInfo == null && isEnableVideoAlbum) {
                    for (int i = 0; i < pendingList.size(); i++) {
                        VideoAlbumUploadInfo temp = pendingList.get(i);
                        if (temp.getState() == UploadState.Waiting) {
                            if (!isVideoCanSegment && temp.getMetaData().getType() == 1) {
                                LogUtility.error("PackageRunningDetector", "not suit for video segment " + isVideoCanSegment
                                        + " " + isVideoPlaying + " " + isVideoSegmenting);
                                continue;
                            }
                            unuploadInfo = temp;
                            break;
                        }
                    }
                }
                // The semaphore is released inside the dataList monitor right before waiting, and
                // every notifier takes that monitor, so a notify cannot slip in between the
                // release and the wait and be lost.
                if (unuploadInfo == null) {
                    try {
                        synchronized (dataList) {
                            dataSemaphore.release();
                            LogUtility.debug(TAG, "nothing to upload,wait");
                            dataList.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        // Reacquiring here keeps the outer finally's release balanced before
                        // continue rescans the lists.
                        dataSemaphore.acquireUninterruptibly();
                    }
                    continue;
                }

                // Urgent items skip the pool, wifi and pause checks.
                if (!unuploadInfo.isUrgent()) {
                    // getActiveCount is an estimate; with 5 busy threads the loop waits until a
                    // finishing task notifies dataList.
                    boolean isPoolFull = pool.getActiveCount() >= 5;
                    boolean isNetworkBad = false;
                    boolean isPause = false;
                    // The short-circuit or evaluates only up to the first failing reason, so
                    // isNetworkBad and isPause stay false when an earlier check already failed;
                    // this affects only the log line.
                    if (isPoolFull || (isNetworkBad = !isNetworkSuit4Upload()) || (isPause = isPause())) {
                        dataSemaphore.release();
                        try {
                            synchronized (dataList) {
                                LogUtility.debug(TAG, "pool?wifi?pause?,wait " + isPoolFull + " " + isNetworkBad + " " + isPause);
                                dataList.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } finally {
                            dataSemaphore.acquireUninterruptibly();
                        }
                        continue;
                    }
                }

                // Marking the item Uploading while still holding the lock keeps the next loop pass
                // from picking it again.
                unuploadInfo.setState(UploadState.Uploading);
                notifyChange(unuploadInfo);
            } finally {
                dataSemaphore.release();
            }
            // Type 0 is a picture; every other type goes through the video path.
            UploadTask task;
            if (unuploadInfo.getMetaData().getType() == 0) {
                task = new UploadPictureTask(unuploadInfo);
            } else {
                task = new UploadVideoTask(unuploadInfo);
            }
            if (unuploadInfo.isUrgent()) {
                urgentPool.execute(task);
            } else {
                pool.execute(task);
            }
            // Short pause between dispatches; the loop otherwise goes straight to the next pick.
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Runs one upload on a pool thread and applies the result to the shared lists. On success the
     * item leaves both pending lists, any manualUpload waiter is notified and the state becomes
     * Uploaded. On failure the item returns to Waiting with progress 0 and stays queued if its
     * local file exists, is non-empty and isRetryNextTime allows it; otherwise it is dropped from
     * all lists and stored with the flags that updateSystemAlbumList reads back as its unsupported
     * list, so later scans skip the file.
     */
    private abstract class UploadTask implements Runnable {

        protected VideoAlbumUploadInfo unuploadInfo;

        public UploadTask(VideoAlbumUploadInfo unuploadInfo) {
            super();
            this.unuploadInfo = unuploadInfo;
        }

        protected abstract boolean doUploadWork(VideoAlbumUploadInfo data);

        /**
         * Retry is allowed by default; the video task overrides this after the native segmenter
         * rejected the file.
         */
        protected boolean isRetryNextTime() {
            return true;
        }

        @Override
        public void run() {
            LogUtility.debug(TAG, "begin upload " + unuploadInfo.toString());
            boolean isSuccess = doUploadWork(unuploadInfo);
            boolean isFailedBecauseNet = false;
            dataSemaphore.acquireUninterruptibly();
            try {
                if (isSuccess) {
                    pendingList.remove(unuploadInfo);
                    pendingListUrgent.remove(unuploadInfo);
                    synchronized (unuploadInfo) {
                        unuploadInfo.notify();
                    }
                    unuploadInfo.setState(UploadState.Uploaded);
                    notifyChange(unuploadInfo);
                } else {
                    unuploadInfo.setState(UploadState.Waiting);
                    unuploadInfo.setProgress(0);
                    String localUri = unuploadInfo.getMetaData().getLocalURI();
                    File file = new File(localUri);
                    if (file.exists() && file.length() != 0 && isRetryNextTime()) {
                        notifyChange(unuploadInfo);
                        isFailedBecauseNet = true;
                    } else {
                        dataList.remove(unuploadInfo);
                        pendingList.remove(unuploadInfo);
                        pendingListUrgent.remove(unuploadInfo);
                        database.insertUploaded(unuploadInfo.getMetaData(), false, false);
                        notifyRemove(unuploadInfo);
                    }
                }

                // Wakes the upload loop, which may be waiting for a free pool slot or for more
                // work.
                synchronized (dataList) {
                    dataList.notify();
                }
                notifyServiceUploadStateChange();
            } finally {
                dataSemaphore.release();
            }

            // After a retryable failure the pool thread sleeps 1 s while still counted as an
            // active pool thread.
            if (isFailedBecauseNet) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }

        }

    }

    /**
     * Writes source as a JPEG of quality 90 that fits within maxWidth x maxHeight, rotated by the
     * EXIF orientation code. It decodes bounds first to pick an integer inSampleSize, then scales
     * the decoded bitmap exactly with a Matrix. For a 4000x3000 photo and a 1080x1920 box the
     * ratios 3.70 and 1.56 give inSampleSize 3, and whatever size the decoder yields, the matrix
     * scales by the smaller ratio so the result is 1080x810. Returns false only when decoding
     * fails.
     */
    private static boolean scaleBitmap(File source, File dest, float maxWidth, float maxHeight, int transpose)
            throws IOException {
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getAbsolutePath(), op);
        int width = op.outWidth;
        int height = op.outHeight;
        float widthSample = 1.0f;
        float heightSample = 1.0f;
        if (width > maxWidth) {
            widthSample = width / maxWidth;
        }
        if (height > maxHeight) {
            heightSample = height / maxHeight;
        }
        float sample = widthSample > heightSample ? widthSample : heightSample;
        op = new BitmapFactory.Options();
        // The cast truncates, so a ratio of 1.9 gives 1 and a full-size decode; the exact fit
        // comes from the matrix below.
        op.inSampleSize = (int) sample;
        Bitmap b = BitmapFactory.decodeFile(source.getAbsolutePath(), op);
        // A failed sampled decode is retried once at full size.
        if (b == null) {
            LogUtility.error(TAG, "bitmap decode error? file=" + source.getAbsolutePath());
            b = BitmapFactory.decodeFile(source.getAbsolutePath());
        }
        if (b == null) {
            return false;
        }
        int bitmapWidth = b.getWidth();
        int bitmapHeight = b.getHeight();
        float widthScale = 1.0f;
        float heightScale = 1.0f;
        if (bitmapWidth > maxWidth) {
            widthScale = maxWidth / bitmapWidth;
        }
        if (bitmapHeight > maxHeight) {
            heightScale = maxHeight / bitmapHeight;
        }
        // Using the smaller ratio on both axes keeps the aspect ratio; a widthScale of 0.54 with a
        // heightScale of 1 scales both axes by 0.54.
        float scale = widthScale < heightScale ? widthScale : heightScale;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);

        // Codes 6, 3 and 8 rotate by 90, 180 and 270 degrees after scaling; any other code leaves
        // the image unrotated.
        if (transpose == 6) {
            matrix.postRotate(90);
        } else if (transpose == 3) {
            matrix.postRotate(180);
        } else if (transpose == 8) {
            matrix.postRotate(270);
        }
        // If createBitmap throws, for instance from running out of memory, the unscaled decoded
        // bitmap is written instead.
        try {
            b = Bitmap.createBitmap(b, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
        } catch (Throwable e) {
            LogUtility.error(TAG, "", e);
        }
        FileOutputStream os = new FileOutputStream(dest);
        b.compress(CompressFormat.JPEG, 90, os);
        return true;
    }

    /**
     * Items changed since the last flush; notifyChange gathers them here and one delayed task
     * delivers them, so a burst of progress updates reaches the client once per flush.
     */
    private ArrayList<VideoAlbumUploadInfo> notifyChangeBufferList = new ArrayList<VideoAlbumUploadInfo>();

    /**
     * Tells the client to reload the whole list, for instance after a sync added or removed
     * entries.
     */
    private void notifyInvalidated() {
        notifyHandler.post(new Runnable() {
            @Override
            public void run() {
                if (remoteManager != null) {
                    try {
                        remoteManager.onVideoAlbumDataListInvalidated();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Coalesces change callbacks: the first change into an empty buffer posts a flush that sleeps
     * 800 ms on notifyHandler's thread and then sends each buffered item once. Later changes
     * before the flush only add or replace entries, so 50 progress updates for one item in that
     * window produce one callback. The flush clears the buffer under its lock, so a change
     * arriving during delivery waits and then starts a new flush.
     */
    private void notifyChange(VideoAlbumUploadInfo unuploadInfo) {
        synchronized (notifyChangeBufferList) {
            if (notifyChangeBufferList.isEmpty()) {
                notifyHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(800);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        synchronized (notifyChangeBufferList) {
                            ArrayList<VideoAlbumUploadInfo> temp = notifyChangeBufferList;
                            for (VideoAlbumUploadInfo info : temp) {
                                if (remoteManager != null) {
                                    try {
                                        remoteManager.onVideoAlbumDataListChange(info);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            notifyChangeBufferList.clear();
                        }
                    }
                });
            }
            // indexOf uses equals, so an item matching one already buffered replaces it instead of
            // adding a duplicate.
            int index = notifyChangeBufferList.indexOf(unuploadInfo);
            if (index == -1) {
                notifyChangeBufferList.add(unuploadInfo);
            } else {
                notifyChangeBufferList.set(index, unuploadInfo);
            }
        }
    }

    /**
     * Sends a removal on notifyHandler at once, without the batching used for changes.
     */
    private void notifyRemove(final VideoAlbumUploadInfo unuploadInfo) {
        notifyHandler.post(new Runnable() {
            @Override
            public void run() {
                if (remoteManager != null) {
                    try {
                        remoteManager.onVideoAlbumDataListRemove(unuploadInfo);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Posted to notifyHandler, so the stored state and the client callback follow the order in
     * which sync steps posted them; getServiceSyncState returns the old value until this runs.
     */
    private void notifyServiceSyncStateChange(final ServiceSyncState state) {
        notifyHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (currentSyncState) {
                    currentSyncState = state;
                    LogUtility.debug(TAG, "currentSyncState " + currentSyncState);
                    if (remoteManager != null) {
                        try {
                            remoteManager.onVideoAlbumServiceSyncStateChange(currentSyncState.ordinal());
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Computes the upload state on notifyHandler, sends it to the client, then advances the
     * first-sync record in VideoAlbumFirstInfo. With the album enabled, a record at INIT moves to
     * START when the state is anything but waiting, storing the total size of pending local files;
     * a record at START moves to FINISH and posts the background-synced notification once the
     * state is waiting and the media store has been scanned.
     */
    private void notifyServiceUploadStateChange() {
        notifyHandler.post(new Runnable() {
            @Override
            public void run() {
                ServiceUploadState newState = getServiceUploadState();
                if (remoteManager != null) {
                    try {
                        remoteManager.onVideoAlbumServiceUploadStateChange(newState.ordinal());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                if (isEnableVideoAlbum) {
                    VideoAlbumFirstInfo info = VideoAlbumFirstInfo.get(VideoAlbumService.this);
                    if (info.finishCount == VideoAlbumFirstInfo.FINISH_COUNT_INIT && newState != ServiceUploadState.waiting) {
                        // Lengths are summed at this moment; a missing file has length 0 and adds
                        // nothing.
                        int fileSize = 0;
                        dataSemaphore.acquireUninterruptibly();
                        try {
                            for (int i = 0; i < pendingListUrgent.size(); i++) {
                                VideoAlbumUploadInfo upload = pendingListUrgent.get(i);
                                String filePath = upload.getMetaData().getLocalURI();
                                if (!TextUtils.isEmpty(filePath)) {
                                    File file = new File(filePath);
                                    fileSize += file.length();
                                }
                            }
                            for (int i = 0; i < pendingList.size(); i++) {
                                VideoAlbumUploadInfo upload = pendingList.get(i);
                                String filePath = upload.getMetaData().getLocalURI();
                                if (!TextUtils.isEmpty(filePath)) {
                                    File file = new File(filePath);
                                    fileSize += file.length();
                                }
                            }
                        } finally {
                            dataSemaphore.release();
                        }
                        info.finishCount = VideoAlbumFirstInfo.FINISH_COUNT_START;
                        info.freeSpace = fileSize;
                        VideoAlbumFirstInfo.set(VideoAlbumService.this, info);
                    } else if (info.finishCount == VideoAlbumFirstInfo.FINISH_COUNT_START
                            && newState == ServiceUploadState.waiting && isSystemAlbumChecked) {
                        String str = getString(R.string.cloud_album_background_synced_tips);
                        NotificationInfoManager.getSingleton().notiVideoAlbumMsg(str);
                        info.finishCount = VideoAlbumFirstInfo.FINISH_COUNT_FINISH;
                        VideoAlbumFirstInfo.set(VideoAlbumService.this, info);
                    }
                }
            }
        });
    }

    /**
     * Chooses in priority order: pause when the user flag is set, which is the default; waiting
     * when both pending lists are empty; pause4wifi when wifi is not active; otherwise uploding. A
     * paused user with nothing pending still reads pause.
     */
    private ServiceUploadState getServiceUploadState() {
        boolean isPause = isPause();
        if (isPause) {
            return ServiceUploadState.pause;
        } else {
            dataSemaphore.acquireUninterruptibly();
            try {
                if (pendingList.isEmpty() && pendingListUrgent.isEmpty()) {
                    return ServiceUploadState.waiting;
                }
            } finally {
                dataSemaphore.release();
            }
            if (!isNetworkSuit4Upload()) {
                return ServiceUploadState.pause4wifi;
            } else {
                return ServiceUploadState.uploding;
            }
        }
    }

    /**
     * Uploads one picture as a scaled JPEG plus its metadata in a single multipart request.
     */
    private class UploadPictureTask extends UploadTask {
        public UploadPictureTask(VideoAlbumUploadInfo unuploadInfo) {
            super(unuploadInfo);
        }

        @Override
        protected boolean doUploadWork(final VideoAlbumUploadInfo data) {
            // The temp file name carries the thread id so picture tasks on different pool threads
            // write separate files; the finally deletes it.
            long threadId = Thread.currentThread().getId();
            File temp = getFileStreamPath("upload_temp_" + threadId);
            try {
                VideoAlbumMetaData metaData = data.getMetaData();
                File file = new File(metaData.getLocalURI());
                // An empty or missing file fails at once, and UploadTask then drops the item
                // because its own length check fails too.
                if (file.length() == 0) {
                    return false;
                }
                if (!scaleBitmap(file, temp, UPLOAD_PIC_WIDTH, UPLOAD_PIC_HEIGHT, data.getMetaData().getTranspose())) {
                    return false;
                }
                HttpBuilder hb = new HttpBuilder(AVC.getApiHost() + "/api.php");
                MultipartStringEntity en1 = new MultipartStringEntity("hashid", "" + metaData.getHashId());
                MultipartStringEntity en2 = new MultipartStringEntity("taken_time", "" + metaData.getTakenTime());
                MultipartStringEntity en3 = new MultipartStringEntity("type", "" + metaData.getType());
                MultipartStringEntity en4 = new MultipartStringEntity("width", "" + metaData.getWidth());
                MultipartStringEntity en5 = new MultipartStringEntity("height", "" + metaData.getHeight());
                MultipartStringEntity en6 = new MultipartStringEntity("duration", "" + metaData.getDuration());
                MultipartStringEntity en7 = new MultipartStringEntity("latitude", "" + metaData.getLatitude());
                MultipartStringEntity en8 = new MultipartStringEntity("longitude", "" + metaData.getLongitude());
                MultipartStringEntity en9 = new MultipartStringEntity("screenshot", "" + metaData.getPictureSourcce());
                MultipartStreamEntity en10 = new MultipartStreamEntity("file", "picture.jpg", temp);

                hb.multipartBody(en1, en2, en3, en4, en5, en6, en7, en8, en9, en10);
                hb.queryStringWithDefault("r", "cloudAlbum/upload");
                String ret = hb.postMultipart(new UploadProcessListener() {
                    @Override
                    public void onProcessUpdate(float process) {
                        data.setProgress(process);
                        notifyChange(data);
                    }
                });

                LogUtility.debug(TAG, ret);
                FastJSONObject jo = FastJSONObject.parseObject(ret);
                // The server returns the update time before and after this upload. If the before
                // value differs from the local cursor, other changes happened on the server, so
                // the list is resynced from the cursor instead of recording the item here.
                // Otherwise a latest time of 0 counts as failure, and a non-zero one is stored
                // with the data center as the item's record.
                long preUpdateTime = jo.getLongValue("pre_updateTime");
                long currentUpdateTime = jo.getLongValue("latest_updateTime");
                String dc = jo.getString("dc");
                long localUpdateTime = database.getMaxUpdateTime();
                if (preUpdateTime != localUpdateTime) {
                    LogUtility.debug(TAG, "upload find something new");
                    updateServerList(localUpdateTime);
                } else {
                    if (currentUpdateTime == 0) {
                        return false;
                    }
                    data.getMetaData().setUpdateTime(currentUpdateTime);
                    data.getMetaData().setDataCenter(dc);
                    database.insertUploaded(data.getMetaData(), false);
                }
                LogUtility.debug(TAG, "upload success");
                return true;
            } catch (Exception e) {
                LogUtility.error(TAG, "", e);
                return false;
            } finally {
                temp.delete();
            }
        }
    }

    /**
     * Uploads a video in resumable stages tracked by VideoSegmentInfo.state and saved in the
     * hash's .uploadinfo file: below 1 the native library cuts the file into .ts segments and
     * their sizes are recorded, below 2 the thumbnail goes as slice 0, and then the remaining
     * segment files are sent one by one. Each segment file is deleted after its request, so a
     * later attempt resumes with the files left. It also acts as the segment controller that
     * reports progress and can stop segmenting.
     */
    private class UploadVideoTask extends UploadTask implements VideoSegmentController {
        /**
         * Cleared when the segmenter returns -1 or -2 or leaves no segment files; isRetryNextTime
         * then returns false so the item is dropped instead of retried.
         */
        private boolean isSupportVideoEncode = true;

        public UploadVideoTask(VideoAlbumUploadInfo unuploadInfo) {
            super(unuploadInfo);
        }

        @Override
        protected boolean isRetryNextTime() {
            return isSupportVideoEncode;
        }

        /**
         * Serializes the progress record so a later attempt resumes at the same stage; errors are
         * only logged.
         */
        private void saveSegmentInfo(String hashId, VideoSegmentInfo info) {
            LogUtility.debug(TAG, "save VideoSegmentInfo " + info);
            File file = new File(VIDOE_SEGMENT_CACHE_DIR, hashId + ".uploadinfo");
            ObjectOutputStream oos = null;
            try {
                if (!file.exists()) {
                    file.createNewFile();
                }
                oos = new ObjectOutputStream(new FileOutputStream(file));
                oos.writeObject(info);
            } catch (Exception e) {
                LogUtility.error(TAG, "", e);
            } finally {
                if (oos != null) {
                    try {
                        oos.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        /**
         * A missing or unreadable file yields a fresh record, which makes the next attempt start
         * again from segmenting.
         */
        private VideoSegmentInfo getSegmentInfo(String hashId) {
            File file = new File(VIDOE_SEGMENT_CACHE_DIR, hashId + ".uploadinfo");
            if (!file.exists()) {
                return new VideoSegmentInfo();
            } else {
                ObjectInputStream ois = null;
                try {
                    ois = new ObjectInputStream(new FileInputStream(file));
                    return (VideoSegmentInfo) ois.readObject();
                } catch (Exception e) {
                    LogUtility.error(TAG, "", e);
                } finally {
                    if (ois != null) {
                        try {
                            ois.close();
                        } catch (IOException e) {
                        }
                    }
                }
                return new VideoSegmentInfo();
            }
        }

        /**
         * Parses the number between "-segment-" and ".ts", so abc-segment-12.ts gives 12; used
         * both for ordering and as the slice_id sent.
         */
        private int getSegmentIndex(String fileName) {
            int startIndex = fileName.indexOf("-segment-") + "-segment-".length();
            int endIndex = fileName.indexOf(".ts");
            String ret = fileName.substring(startIndex, endIndex);
            return Integer.parseInt(ret);
        }

        /**
         * Segmenting fills the first half of the progress range: frame 300 of 600 reports 0.25.
         * Returns false when the watched package is running, a video is playing or the service is
         * shutting down.
         */
        @Override
        public boolean onSegmentProcessChanged(int currentFrameCount, long totalFrameCount) {
            float progrss = 0.5f * currentFrameCount / totalFrameCount;
            unuploadInfo.setProgress(progrss);
            notifyChange(unuploadInfo);
            boolean isCameraRunning = mPackageRunningDetector.isPackageRunning();
            boolean isVideoPlaying = VideoAlbumService.this.isVideoPlaying;
            if (isCameraRunning || isVideoPlaying || !isServiceRunning) {
                return false;
            } else {
                return true;
            }
        }

        @Override
        protected boolean doUploadWork(final VideoAlbumUploadInfo data) {
            final VideoAlbumMetaData metaData = data.getMetaData();
            VideoSegmentInfo info = getSegmentInfo(metaData.getHashId());
            try {
                // The detector runs and isVideoSegmenting is set only around segmenting, and both
                // are reset in the finally even when segmenting fails or throws.
                mPackageRunningDetector.beginDetector();
                isVideoSegmenting = true;
                LogUtility.debug(TAG, "get VideoSegmentInfo " + info);
                if (info.state < 1) {
                    int retCode;
                    // Locking the class object lets only one task at a time run the native
                    // segmenter.
                    synchronized (VideoLib.class) {
                        retCode = VideoLib.procVideoFile(info, this, data.getMetaData().getLocalURI(), VIDOE_SEGMENT_CACHE_DIR,
                                metaData.getHashId());
                    }
                    // Codes -1 and -2 disable retry for this item, -4 fails with retry after this
                    // pool thread waits 60 s, and -3 fails with retry; each case first removes the
                    // item's partial files. Other codes carry on to the upload stages.
                    if (retCode == -1 || retCode == -2) {
                        LogUtility.error(TAG, "video segment retcode = " + retCode);
                        isSupportVideoEncode = false;
                        cleanVideoTempFile(data);
                        return false;
                    } else if (retCode == -4) {
                        LogUtility.error(TAG, "video segment retcode = " + retCode);
                        cleanVideoTempFile(data);
                        try {
                            Thread.sleep(60000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        return false;
                    } else if (retCode == -3) {
                        LogUtility.error(TAG, "video segment retcode = " + retCode);
                        cleanVideoTempFile(data);
                        return false;
                    }
                }
            } finally {
                isVideoSegmenting = false;
                mPackageRunningDetector.pauseDetector();
            }

            // segmentCount is the size of durationList and is sent as slice_count with every
            // request.
            final int segmentCount = info.durationList.size();

            File dir = new File(VIDOE_SEGMENT_CACHE_DIR);
            File[] resultFile = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.startsWith(metaData.getHashId() + "-segment-") && filename.endsWith(".ts");
                }
            });

            // With no segment files there is nothing to send, so the item is marked non-retryable
            // and its files removed.
            if (resultFile == null || resultFile.length == 0) {
                isSupportVideoEncode = false;
                cleanVideoTempFile(data);
                return false;
            }
            LinkedList<File> segmentList = new LinkedList<File>();
            for (File file : resultFile) {
                segmentList.add(file);
            }
            // Sorting by the parsed number puts segment 10 after segment 9, which name order would
            // not.
            Collections.sort(segmentList, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    int index1 = getSegmentIndex(lhs.getName());
                    int index2 = getSegmentIndex(rhs.getName());
                    return index1 - index2;
                }
            });

            // Stage 1 records file sizes in the order the slices are sent: the thumbnail first,
            // then every segment by index.
            if (info.state < 1) {
                String thumbnails = metaData.getVideoThumbnailsLocalURI();
                // Without a media-store thumbnail the path falls back to the hash's .jpg file in
                // the segment directory.
                if (thumbnails == null) {
                    thumbnails = VIDOE_SEGMENT_CACHE_DIR + metaData.getHashId() + ".jpg";
                }
                info.addSegmentFileSize(new File(thumbnails).length());
                for (File file : segmentList) {
                    info.addSegmentFileSize(file.length());
                }
                info.state = 1;
                saveSegmentInfo(metaData.getHashId(), info);
            }
            if (info.state < 2) {
                try {
                    String thumbnails = metaData.getVideoThumbnailsLocalURI();
                    // Here the fallback also applies when the media-store thumbnail file no longer
                    // exists.
                    if (thumbnails == null || !new File(thumbnails).exists()) {
                        thumbnails = VIDOE_SEGMENT_CACHE_DIR + metaData.getHashId() + ".jpg";
                    }
                    BitmapFactory.Options op = new BitmapFactory.Options();
                    op.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(thumbnails, op);
                    int width = op.outWidth;
                    int height = op.outHeight;
                    LogUtility.debug(TAG, "video thumbnails width=" + width + " height=" + height);

                    LogUtility.debug(TAG, "video thumbnails file=" + thumbnails);
                    try {
                        File tempFile = new File(VIDOE_SEGMENT_CACHE_DIR, metaData.getHashId() + "_thumbnail.jpg");
                        File thumbnailsFile = new File(thumbnails);
                        // A rotated thumbnail is redrawn upright into the hash's _thumbnail.jpg;
                        // passing its own width and height as the bounds means only rotation
                        // applies. Any error keeps the original file.
                        ExifInterface exif = new ExifInterface(thumbnails);
                        int transpose = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                        if (!(transpose == 0 || transpose == 1)) {
                            scaleBitmap(thumbnailsFile, tempFile, width, height, transpose);
                            thumbnails = tempFile.getAbsolutePath();
                        }
                    } catch (Exception e) {
                    }
                    final File thumbnailsFile = new File(thumbnails);
                    HttpBuilder hb = new HttpBuilder(AVC.getApiHost() + "/api.php");
                    MultipartStringEntity en1 = new MultipartStringEntity("hashid", "" + metaData.getHashId());
                    MultipartStringEntity en2 = new MultipartStringEntity("taken_time", metaData.getTakenTime() + "");
                    MultipartStringEntity en3 = new MultipartStringEntity("type", "" + metaData.getType());
                    MultipartStringEntity en4 = new MultipartStringEntity("width", "" + metaData.getWidth());
                    MultipartStringEntity en5 = new MultipartStringEntity("height", "" + metaData.getHeight());
                    MultipartStringEntity en6 = new MultipartStringEntity("duration", metaData.getDuration() + "");
                    MultipartStringEntity en7 = new MultipartStringEntity("latitude", metaData.getLatitude() + "");
                    MultipartStringEntity en8 = new MultipartStringEntity("longitude", metaData.getLongitude() + "");
                    MultipartStringEntity en9 = new MultipartStringEntity("slice_count", segmentCount + "");
                    // The thumbnail always goes as slice 0; segments send the index parsed from
                    // their file name.
                    MultipartStringEntity en10 = new MultipartStringEntity("slice_id", "0");
                    MultipartStreamEntity en11 = new MultipartStreamEntity("file", "thumbnails.png", thumbnailsFile);

                    hb.multipartBody(en1, en2, en3, en4, en5, en6, en7, en8, en9, en10, en11);
                    hb.queryStringWithDefault("r", "cloudAlbum/upload");
                    String ret = hb.postMultipart(new UploadProcessListener() {
                        @Override
                        public void onProcessUpdate(float progress) {
                            float p = info.getProgress(0, progress);
                            data.setProgress(p);
                            notifyChange(data);
                        }
                    });
                    // The response is only logged; any call that does not throw counts as success
                    // for this stage.
                    LogUtility.debug(TAG, ret);
                } catch (Exception e) {
                    LogUtility.error(TAG, "", e);
                    return false;
                }
                info.state = 2;
                saveSegmentInfo(metaData.getHashId(), info);
            }

            // targetDuration adds 1 to the longest segment and truncates: durations 4.0, 6.2 and
            // 3.1 give 7, and their sum 13.3 is sent as duration in place of the media-store
            // value.
            double maxDurantion = 0;
            double totalDuration = 0;
            for (Double duration : info.durationList) {
                if (maxDurantion > duration) {

                } else {
                    maxDurantion = duration;
                }
                totalDuration += duration;
            }
            int targetDuration = (int) (maxDurantion + 1);

            String ret = null;
            while (true) {
                if (segmentList.isEmpty()) {
                    break;
                } else if (!((isNetworkSuit4Upload() && !isPause()) || data.isUrgent())) {
                    break;
                }
                final File file = segmentList.getFirst();
                try {
                    final int segmentIndex = getSegmentIndex(file.getName());
                    LogUtility.debug(TAG, "upload video segment:" + file.getAbsolutePath());
                    HttpBuilder hb = new HttpBuilder(AVC.getApiHost() + "/api.php");
                    MultipartStringEntity en1 = new MultipartStringEntity("hashid", "" + metaData.getHashId());
                    MultipartStringEntity en2 = new MultipartStringEntity("taken_time", metaData.getTakenTime() + "");
                    MultipartStringEntity en3 = new MultipartStringEntity("type", "" + metaData.getType());
                    MultipartStringEntity en4 = new MultipartStringEntity("width", "" + metaData.getWidth());
                    MultipartStringEntity en5 = new MultipartStringEntity("height", "" + metaData.getHeight());
                    MultipartStringEntity en6 = new MultipartStringEntity("duration", totalDuration + "");
                    MultipartStringEntity en7 = new MultipartStringEntity("latitude", metaData.getLatitude() + "");
                    MultipartStringEntity en8 = new MultipartStringEntity("longitude", metaData.getLongitude() + "");
                    MultipartStringEntity en9 = new MultipartStringEntity("slice_count", segmentCount + "");
                    MultipartStringEntity en10 = new MultipartStringEntity("slice_id", segmentIndex + "");
                    MultipartStringEntity en11 = new MultipartStringEntity("transpose", info.transpose + "");
                    MultipartStringEntity en12 = new MultipartStringEntity("targetduration", targetDuration + "");
                    MultipartStreamEntity en13 = new MultipartStreamEntity("file", "segment.ts", file);
                    // Only the segment whose index equals segmentCount also carries the full list
                    // of segment durations as a JSON array.
                    if (segmentIndex == segmentCount) {
                        FastJSONArray ja = new FastJSONArray();
                        for (Double duration : info.durationList) {
                            ja.put(duration);
                        }
                        MultipartStringEntity en14 = new MultipartStringEntity("arr_slice_time", ja.toJSONString());
                        hb.multipartBody(en1, en2, en3, en4, en5, en6, en7, en8, en9, en10, en11, en12, en13, en14);
                    } else {
                        hb.multipartBody(en1, en2, en3, en4, en5, en6, en7, en8, en9, en10, en11, en12, en13);
                    }

                    hb.queryStringWithDefault("r", "cloudAlbum/upload");
                    ret = hb.postMultipart(new UploadProcessListener() {
                        @Override
                        public void onProcessUpdate(float progress) {
                            float p = info.getProgress(segmentIndex, progress);
                            data.setProgress(p);
                            notifyChange(data);
                        }
                    });
                    LogUtility.debug(TAG, ret);
                    // Deleting each file after a successful request is what makes resuming work:
                    // the next attempt finds only files not yet sent.
                    file.delete();
                } catch (Exception e) {
                    LogUtility.error(TAG, "", e);
                    return false;
                }
                segmentList.removeFirst();
                LogUtility.debug(TAG, "video segment upload success " + file.getAbsolutePath());
            }
            LogUtility.debug(TAG, "video segment upload finish ");
            // Only the last response is parsed, and only when every segment went out; if no
            // segment was sent in this call, ret stays null and the method returns false.
            if (ret != null && segmentList.isEmpty()) {
                try {
                    FastJSONObject jo = FastJSONObject.parseObject(ret);
                    long preUpdateTime = jo.getLongValue("pre_updateTime");
                    long currentUpdateTime = jo.getLongValue("latest_updateTime");
                    String dc = jo.getString("dc");
                    long localUpdateTime = database.getMaxUpdateTime();
                    // Unlike the picture path, a resync here does not replace recording: the item
                    // is still stored when the latest time is non-zero, and its temporary files
                    // are then removed.
                    if (preUpdateTime != localUpdateTime) {
                        LogUtility.debug(TAG, "upload find something new");
                        updateServerList(localUpdateTime);
                    }
                    if (currentUpdateTime == 0) {
                        return false;
                    }
                    metaData.setUpdateTime(currentUpdateTime);
                    metaData.setDataCenter(dc);
                    metaData.setTranspose(info.transpose);
                    database.insertUploaded(metaData, false);
                    cleanVideoTempFile(data);
                } catch (Exception e) {
                    LogUtility.error(TAG, "", e);
                    return false;
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Fetches every server change since maxTime, writes each row to the database and merges it
     * into dataList. Live entries are added if missing, with leftover segment files removed for
     * videos, and every live video triggers a preload; rows with status 1 count as deleted and are
     * flagged when the local file is valid or removed otherwise. Clients reload only when dataList
     * changed. On any error it logs and re-checks login, which can schedule ensureInitRunnable.
     */
    private void updateServerList(long maxTime) {
        if (!checkLoginInfo()) {

        } else {
            try {
                LogUtility.debug(TAG, "updateServerList " + maxTime);
                HttpBuilder hb = new HttpBuilder(AVC.getApiHost() + "/api.php");
                hb.queryStringWithDefault("r", "cloudAlbum/syncdata").formBody("latest_updateTime", maxTime + "");
                String ret = hb.post();
                FastJSONArray array = FastJSONArray.parseArray(ret);
                ArrayList<VideoAlbumUploadInfo> netList = new ArrayList<>();
                ArrayList<VideoAlbumUploadInfo> delNetList = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    FastJSONObject jo = array.getJSONObject(i);
                    String hashId = jo.getString("hashid");
                    long takenTime = jo.getLongValue("taken_time");
                    int type = jo.getIntValue("type");
                    int width = jo.getIntValue("width");
                    int height = jo.getIntValue("height");
                    double duration = jo.getDoubleValue("duration");
                    double latitude = jo.getDoubleValue("latitude");
                    double longitude = jo.getDoubleValue("longitude");
                    long updateTime = jo.getLongValue("update_time");
                    int status = jo.getIntValue("status");
                    String dc = jo.getString("dc");
                    int transpose = jo.getIntValue("transpose");
                    // Any screenshot value other than 1 becomes 0.
                    int pictureSource = jo.getIntValue("screenshot") == 1 ? 1 : 0;
                    boolean isDelete;
                    if (status == 1) {
                        isDelete = true;
                    } else {
                        isDelete = false;
                    }
                    VideoAlbumMetaData data = new VideoAlbumMetaData(type, hashId, takenTime, width, height, latitude,
                            longitude, updateTime, dc, duration, transpose, pictureSource);
                    // Every row, deleted or live, is written to the database before the in-memory
                    // merge.
                    database.insertUploaded(data, isDelete);
                    if (!isDelete) {
                        netList.add(new VideoAlbumUploadInfo(UploadState.Uploaded, data, 1));
                        if (data.getType() == 1) {
                            videoCacheHttpServer.triggerVideoPreload(data.getHashId());
                        }
                    } else {
                        delNetList.add(new VideoAlbumUploadInfo(UploadState.Uploaded, data, 1));
                    }
                }
                boolean isChange = false;
                dataSemaphore.acquireUninterruptibly();
                try {
                    for (int i = 0; i < netList.size(); i++) {
                        VideoAlbumUploadInfo info = netList.get(i);
                        if (!dataList.contains(info)) {
                            dataList.add(info);
                            isChange = true;
                            if (info.getMetaData().getType() == 1) {
                                cleanVideoTempFile(info);
                            }
                        }
                    }
                    for (int i = 0; i < delNetList.size(); i++) {
                        VideoAlbumUploadInfo info = delNetList.get(i);
                        int index = dataList.indexOf(info);
                        if (index != -1) {
                            VideoAlbumUploadInfo old = dataList.get(index);
                            if (old.getMetaData().isLocalFileValied()) {
                                old.setDeleted(true);
                            } else {
                                dataList.remove(index);
                            }
                            isChange = true;
                        }
                    }
                    Collections.sort(dataList);
                } finally {
                    dataSemaphore.release();
                }
                if (isChange) {
                    notifyInvalidated();
                }
                LogUtility.debug(TAG, "updateServerList netList " + netList.size() + " del " + delNetList.size());
                LogUtility.debug(TAG, "updateServerList dataList size" + dataList.size());
            } catch (Exception e) {
                LogUtility.error(TAG, "", e);
                checkLoginInfo();
            }
        }
    }

    /**
     * Returns whether login is valid; when it is not, schedules ensureInitRunnable on the update
     * thread to restore login from saved state.
     */
    private boolean checkLoginInfo() {
        if (!LoginInfo.getSingleton().isValid()) {
            updateListHandler.post(ensureInitRunnable);
            return false;
        }
        return true;
    }

    /**
     * Scans the media store for JPEG and PNG images and, on supported devices, mp4 videos with _ID
     * above the saved cursors, and merges them into dataList. Files stored as unsupported are
     * skipped, files stored as deleted come in as Uploaded and flagged deleted, and the rest come
     * in as Waiting and join pendingList. An existing matching entry gets the local path,
     * thumbnail, transpose and source copied in when it lacked a local path or had a different
     * source, and is saved again.
     */
    private void updateSystemAlbumList() {
        if (!checkLoginInfo()) {

        } else {
            LogUtility.debug(TAG, "updateSystemAlbumList pic id=" + systemAlbumPictureMaxId + " video id=" + systemAlbumVideoMaxId);

            ArrayList<VideoAlbumMetaData> systemAlbumList = new ArrayList<>();
            ContentResolver contentResolver = getContentResolver();

            // Always true here, so the image query always runs.
            boolean isPictureEnable = true;

            if (isPictureEnable) {
                Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                String[] projection = new String[]{ImageColumns._ID, ImageColumns.DATA};
                String selection = "(" + ImageColumns.MIME_TYPE + "=? or " + ImageColumns.MIME_TYPE + "=?) and "
                        + ImageColumns._ID + "> ?";
                // Starting from -1 the query returns every matching image.
                String[] selectionArgs = new String[]{"image/jpeg", "image/png", "" + systemAlbumPictureMaxId};
                String sortOrder = ImageColumns.DATE_MODIFIED + " DESC";
                Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            long id = cursor.getLong(cursor.getColumnIndex(ImageColumns._ID));
                            // The cursor keeps the highest _ID seen, because rows arrive sorted by
                            // modification date and not by id.
                            systemAlbumPictureMaxId = systemAlbumPictureMaxId > id ? systemAlbumPictureMaxId : id;
                            String localURI = cursor.getString(cursor.getColumnIndex(ImageColumns.DATA));
                            systemAlbumList.add(new VideoAlbumMetaData(localURI, new Boolean(false)));
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            }
            if (isVideoSupportDevice()) {
                Uri uri = Video.Media.EXTERNAL_CONTENT_URI;
                String[] projection = new String[]{VideoColumns._ID, VideoColumns.DATA, VideoColumns.DATE_ADDED,
                        Video.Media.LATITUDE, Video.Media.LONGITUDE, Video.Media.DURATION, Video.Media.RESOLUTION};
                String selection = VideoColumns.MIME_TYPE + "=? and " + VideoColumns._ID + "> ?";
                String[] selectionArgs = new String[]{"video/mp4", "" + systemAlbumVideoMaxId};
                String sortOrder = VideoColumns.DATE_MODIFIED + " DESC";
                Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            long id = cursor.getLong(cursor.getColumnIndex(VideoColumns._ID));
                            systemAlbumVideoMaxId = systemAlbumVideoMaxId > id ? systemAlbumVideoMaxId : id;
                            String localURI = cursor.getString(cursor.getColumnIndex(VideoColumns.DATA));
                            // Only .mp4 paths with a resolution giving non-zero width and height
                            // are kept, but the cursor still advances past skipped rows, so they
                            // are not scanned again.
                            if (localURI.toLowerCase().endsWith(".mp4")) {
                                // DATE_ADDED is in seconds and DURATION in milliseconds; 1500 s
                                // becomes 1500000 ms and 12345 ms becomes 12.345 s.
                                long dateTake = cursor.getLong(cursor.getColumnIndex(VideoColumns.DATE_ADDED)) * 1000;
                                double latitude = cursor.getDouble(cursor.getColumnIndex(Video.Media.LATITUDE));
                                double longitude = cursor.getDouble(cursor.getColumnIndex(Video.Media.LONGITUDE));
                                double duration = cursor.getDouble(cursor.getColumnIndex(Video.Media.DURATION)) / 1000;
                                String resolution = cursor.getString(cursor.getColumnIndex(Video.Media.RESOLUTION));
                                int width = 0;
                                int height = 0;
                                // A resolution of "1920x1080" splits into width 1920 and height
                                // 1080.
                                if (resolution != null && resolution.indexOf("x") != -1) {
                                    width = Integer.parseInt(resolution.split("x")[0]);
                                    height = Integer.parseInt(resolution.split("x")[1]);
                                }
                                if (width != 0 && height != 0) {
                                    String videoThumbnailsLoaclUri = null;
                                    Uri thumbnailsUri = Video.Thumbnails.EXTERNAL_CONTENT_URI;
                                    String[] thumbnailsProjection = new String[]{Video.Thumbnails.DATA};
                                    // The thumbnail path is looked up per video and stays null
                                    // when the media store has none.
                                    String thumbnailsSelection = Video.Thumbnails.VIDEO_ID + "= ?";
                                    String[] thumbnailsSelectionArgs = new String[]{"" + id};
                                    Cursor thumbnailsCursor = contentResolver.query(thumbnailsUri, thumbnailsProjection,
                                            thumbnailsSelection, thumbnailsSelectionArgs, null);
                                    if (thumbnailsCursor != null) {
                                        if (thumbnailsCursor.moveToFirst()) {
                                            videoThumbnailsLoaclUri = thumbnailsCursor.getString(thumbnailsCursor
                                                    .getColumnIndex(Video.Thumbnails.DATA));
                                        }
                                        thumbnailsCursor.close();
                                    }
                                    systemAlbumList.add(new VideoAlbumMetaData(dateTake, latitude, longitude, localURI,
                                            duration, width, height, videoThumbnailsLoaclUri));
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            }
            ArrayList<VideoAlbumMetaData> deletedList = database.queryUploadedList(true);
            ArrayList<VideoAlbumMetaData> unsupportList = database.queryUploadedList(false, false);
            boolean isChange = false;
            dataSemaphore.acquireUninterruptibly();
            try {
                for (int i = 0; i < systemAlbumList.size(); i++) {
                    VideoAlbumMetaData metaData = systemAlbumList.get(i);
                    // Files stored as unsupported after a failed upload are skipped entirely.
                    if (unsupportList.contains(metaData)) {

                    } else {
                        VideoAlbumUploadInfo info;
                        if (deletedList.contains(metaData)) {
                            info = new VideoAlbumUploadInfo(UploadState.Uploaded, metaData, 0);
                            info.setDeleted(true);
                        } else {
                            info = new VideoAlbumUploadInfo(UploadState.Waiting, metaData, 0);
                        }
                        // An entry already in dataList for the same item, such as one added from
                        // the server, is updated instead of duplicated.
                        int index = dataList.indexOf(info);
                        if (index == -1) {
                            dataList.add(info);
                            if (info.getState() != UploadState.Uploaded) {
                                pendingList.add(info);
                            }
                        } else {
                            VideoAlbumUploadInfo tempInfo = dataList.get(index);
                            VideoAlbumMetaData data = tempInfo.getMetaData();
                            if (TextUtils.isEmpty(data.getLocalURI())
                                    || info.getMetaData().getPictureSourcce() != data.getPictureSourcce()) {
                                data.setLocalURI(info.getMetaData().getLocalURI());
                                data.setVideoThumbnailsLocalURI(info.getMetaData().getVideoThumbnailsLocalURI());
                                data.setTranspose(info.getMetaData().getTranspose());
                                data.setPictureSourcce(info.getMetaData().getPictureSourcce());
                                database.insertUploaded(data, tempInfo.isDeleted());
                            }
                        }
                        // isChange is set for every scanned file that is not unsupported, whether
                        // or not dataList changed.
                        isChange = true;
                    }
                }
                LogUtility.debug(TAG, "updateSystemAlbumList systemAlbumList size " + systemAlbumList.size());
                LogUtility.debug(TAG, "updateSystemAlbumList dataList size " + dataList.size());
                // pendingList is re-sorted so the upload loop takes items in sort order, and the
                // upload thread is woken only when something is pending.
                Collections.sort(pendingList);
                Collections.sort(dataList);
                if (pendingList.size() != 0) {
                    synchronized (dataList) {
                        dataList.notify();
                    }
                }
            } finally {
                // Set in the finally so it holds even when the merge throws.
                isSystemAlbumChecked = true;
                dataSemaphore.release();
            }
            if (isChange) {
                notifyInvalidated();
                notifyServiceUploadStateChange();
            }
        }
    }

    /**
     * Adds every non-deleted uploaded record from the database to dataList as Uploaded, skipping
     * entries already present, and asks clients to reload when any were added.
     */
    private void updateLocalList() {
        if (!checkLoginInfo()) {

        } else {
            LogUtility.debug(TAG, "updateLocalList begin");
            ArrayList<VideoAlbumMetaData> uploadedList = database.queryUploadedList(false);
            boolean isChange = false;
            dataSemaphore.acquireUninterruptibly();
            try {
                for (int i = 0; i < uploadedList.size(); i++) {
                    VideoAlbumMetaData metaData = uploadedList.get(i);
                    VideoAlbumUploadInfo info = new VideoAlbumUploadInfo(UploadState.Uploaded, metaData, 1);
                    if (!dataList.contains(info)) {
                        dataList.add(info);
                        isChange = true;
                    }
                }
                Collections.sort(dataList);
            } finally {
                dataSemaphore.release();
            }
            if (isChange) {
                notifyInvalidated();
            }
            LogUtility.debug(TAG, "updateLocalList uploadedList size" + uploadedList.size());
            LogUtility.debug(TAG, "updateLocalList dataList size" + dataList.size());
        }
    }

    /**
     * Video scanning needs API 14 or later on an armeabi CPU, excluding two specific build
     * fingerprints; below API 16 only the four listed models qualify. Every other device gets
     * picture scanning only.
     */
    private boolean isVideoSupportDevice() {
        LogUtility.debug(TAG, "device=" + android.os.Build.MODEL + " version=" + android.os.Build.VERSION.SDK_INT);
        if (android.os.Build.VERSION.SDK_INT >= 14 && Build.CPU_ABI.startsWith("armeabi")
                && !Build.FINGERPRINT.startsWith("google/yakju/maguro:4.3") && !Build.FINGERPRINT.startsWith("samsung/m0xx/m0:4.3/JSS15J/I9300XXUG")) {
            if (Build.VERSION.SDK_INT >= 16
                    || ("U8860").equals(android.os.Build.MODEL) || ("SCH-i929").equals(android.os.Build.MODEL)
                    || ("GT-I9508").equals(android.os.Build.MODEL) || ("Nexus 5").equals(android.os.Build.MODEL)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Bounding box for uploaded pictures; it is not swapped for landscape images, so a 4000x3000
     * photo ends up 1080 wide.
     */
    private static final int UPLOAD_PIC_WIDTH = 1080;
    private static final int UPLOAD_PIC_HEIGHT = 1920;

    /**
     * Provides the Looper behind updateListHandler; all sync work posted to that handler runs here
     * one task at a time, and onDestroy quits the Looper.
     */
    private Thread handlerThread = new Thread("update_thread") {
        @Override
        public void run() {
            Looper.prepare();
            updateListHandler = new Handler();
            Looper.loop();
        }
    };

    /**
     * Per-user record of the first background sync, serialized to an app file whose name ends with
     * the user id. notifyServiceUploadStateChange moves finishCount from INIT to START to FINISH,
     * and freeSpace holds the bytes pending at START.
     */
    public static class VideoAlbumFirstInfo implements Serializable {
        public static final int FINISH_COUNT_FINISH = 2;
        public static final int FINISH_COUNT_INIT = 0;
        public static final int FINISH_COUNT_OVER = 3;
        public static final int FINISH_COUNT_START = 1;
        public static final int FINISH_COUNT_UNENABLE = -1;
        private static final long serialVersionUID = 1L;

        private static final String CACHE_NAME = "video_album_first_info";
        /**
         * A new record starts at -1, FINISH_COUNT_UNENABLE, so neither transition in
         * notifyServiceUploadStateChange applies until finishCount is set to INIT.
         */
        public int finishCount = -1;
        public int freeSpace = 0;

        /**
         * Returns the saved record for the current user id, or a new one when the file is missing
         * or unreadable; read errors are not logged.
         */
        public static VideoAlbumFirstInfo get(Context context) {
            int id = LoginInfo.getSingleton().getId();
            File file = context.getFileStreamPath(CACHE_NAME + "_" + id);
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(new FileInputStream(file));
                return (VideoAlbumFirstInfo) ois.readObject();
            } catch (Exception e) {
            } finally {
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException e) {
                    }
                }
            }
            return new VideoAlbumFirstInfo();
        }

        /**
         * Overwrites the current user's file with the record; errors are logged.
         */
        public static void set(Context context, VideoAlbumFirstInfo info) {
            int id = LoginInfo.getSingleton().getId();
            File file = context.getFileStreamPath(CACHE_NAME + "_" + id);
            ObjectOutputStream oos = null;
            try {
                oos = new ObjectOutputStream(new FileOutputStream(file));
                oos.writeObject(info);
            } catch (Exception e) {
                LogUtility.error(TAG, "", e);
            } finally {
                if (oos != null) {
                    try {
                        oos.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

}
