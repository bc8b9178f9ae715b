/*
 * Client-side singleton over the shared service binding that turns remote upload and lookup calls
 * into blocking methods. Each call first waits in wait4ServiceConnected and then invokes
 * remoteService. Remote failures are printed and yield null, or, for the two lookup methods, a
 * locally built Uploaded record. Upload progress comes back through one binder callback object.
 * That object routes each update by file path to the listener registered for that call in
 * listenerMap.
 */
package com.fenlabex.videoalbum.service;

import android.os.RemoteException;

import java.util.HashMap;

public class VideoAlbumUploadManager extends VideoAlbumServiceConnection {

    private static final String TAG = "VideoAlbumUploadManager";
    public interface UploadProgressListener{
        void onProgressUpdate(float progress);
    }

    /**
     * Built eagerly at class load; its constructor registers it in the parent's weak map, where
     * this static reference keeps it alive.
     */
    private static final VideoAlbumUploadManager instance = new VideoAlbumUploadManager();

    public static VideoAlbumUploadManager getInstance() {
        return instance;
    }

    /**
     * Keyed by file path and guarded by its own monitor, since upload callers and the binder
     * callback may reach it from different threads.
     */
    private HashMap<String, UploadProgressListener> listenerMap = new HashMap<String, UploadProgressListener>();
    private VideoAlbumUploadManager() {
    }

    /**
     * Updates for a path with no registered listener are dropped, and the listener is called
     * outside the lock.
     */
    private IVideoAlbumUploadProgress.Stub localListener = new IVideoAlbumUploadProgress.Stub() {
        @Override
        public void onProgressUpdate(String filePath, float progress) throws RemoteException {
            UploadProgressListener listener;
            synchronized (listenerMap) {
                listener = listenerMap.get(filePath);
            }
            if (listener != null) {
                listener.onProgressUpdate(progress);
            }
        }
    };

    public VideoAlbumUploadInfo uploadPicture(String filePath){
        return uploadPicture(filePath, null);
    }

    /**
     * Registers the listener before the remote call and removes it once the call returns, so
     * progress is forwarded only while the call is in flight. Two concurrent uploads of the same
     * path share one entry: the later put replaces the first listener, and whichever call finishes
     * first removes it.
     */
    public VideoAlbumUploadInfo uploadPicture(String filePath, UploadProgressListener listener) {
        wait4ServiceConnected();
        if (listener != null) {
            synchronized (listenerMap) {
                listenerMap.put(filePath, listener);
            }
        }
        VideoAlbumUploadInfo info = null;
        try {
            // This is a synchronous remote call; a RemoteException leaves info null, and that null
            // is returned.
            info = remoteService.uploadPicture(filePath, localListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        synchronized (listenerMap) {
            listenerMap.remove(filePath);
        }
        return info;
    }

    public VideoAlbumUploadInfo uploadVideo(String filePath){
        return uploadVideo(filePath, null);
    }

    /**
     * Handles the listener the same way as uploadPicture, but calls the remote video method.
     */
    public VideoAlbumUploadInfo uploadVideo(String filePath, UploadProgressListener listener) {
        wait4ServiceConnected();
        if (listener != null) {
            synchronized (listenerMap) {
                listenerMap.put(filePath, listener);
            }
        }
        VideoAlbumUploadInfo info = null;
        try {
            info = remoteService.uploadVideo(filePath, localListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        synchronized (listenerMap) {
            listenerMap.remove(filePath);
        }
        return info;
    }

    public VideoAlbumUploadInfo getPictureVideoAlbumUploadInfo(String hashId, int width, int height,
                                                               String dc) {
        wait4ServiceConnected();
        VideoAlbumUploadInfo info = null;
        try {
            info = remoteService.getPictureVideoAlbumUploadInfo(hashId, width, height, dc);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // On a null result or a remote failure, returns a record marked Uploaded with progress
        // 1.0, built from the given arguments with the other metadata fields zero.
        if (info == null) {
            VideoAlbumMetaData metaData = new VideoAlbumMetaData(0, hashId, 0, width, height,
                    0, 0, 0, dc, 0, 0, 0);
            info = new VideoAlbumUploadInfo(VideoAlbumUploadInfo.UploadState.Uploaded, metaData, 1.0f);
        }
        return info;
    }

    public VideoAlbumUploadInfo getVideoVideoAlbumUploadInfo(String hashId, int width, int height,
                                                              String dc, double duration, int transposeDegree) {
        wait4ServiceConnected();
        VideoAlbumUploadInfo info = null;
        try {
            info = remoteService.getVideoVideoAlbumUploadInfo(hashId, width, height, dc, duration,
                    transposeDegree);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Same fallback as the picture variant, with duration and transposeDegree also carried
        // into the metadata.
        if (info == null) {
            VideoAlbumMetaData metaData = new VideoAlbumMetaData(1, hashId, 0, width, height, 0, 0,
                    0, dc, duration, transposeDegree, 0);
            info = new VideoAlbumUploadInfo(VideoAlbumUploadInfo.UploadState.Uploaded, metaData, 1.0f);
        }
        return info;
    }


    /**
     * Forwards the request and ignores any result, but still blocks until the service is bound.
     */
    public void trggerVideoSegmentPreload(String hashId){
        wait4ServiceConnected();
        try {
            remoteService.trggerVideoSegmentPreload(hashId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }



}
