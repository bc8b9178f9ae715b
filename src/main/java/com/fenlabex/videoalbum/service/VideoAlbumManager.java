/*
 * Mirrors the remote upload service's item list and states on the UI thread and turns service
 * events into app broadcasts. A single instance connects to the service and pulls the full list in
 * pages once connected. It then registers a Binder callback object whose notifications are posted
 * to the UI handler and applied to dataList in place. Commands such as pause, resume, delete and
 * playback state are sent to the service from AsyncTasks after wait4ServiceConnected. Changes are
 * announced through three broadcast ids: data list, uploading item and sync state.
 */
package com.fenlabex.videoalbum.service;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.RemoteException;

import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.LogUtility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoAlbumManager extends VideoAlbumServiceConnection {

    private static final String TAG = "VideoAlbumManager";
    /**
     * Created lazily by getInstance. The first call also fixes the thread uiHandler posts to,
     * because a no-argument Handler binds to the creating thread's Looper, so that caller must
     * have one.
     */
    private static VideoAlbumManager instance;
    /**
     * Static, so the same Binder callback object is registered with the service. It reaches the
     * manager only through a weak reference set in the constructor.
     */
    private static LocalManager localManager = new LocalManager();
    // 主线程的更新列表数据使用的数据
    private ArrayList<VideoAlbumUploadInfo> dataList = new ArrayList<VideoAlbumUploadInfo>();
    /**
     * Cached result of getCurrentUploadingItem. It is cleared whenever the list is resynced or
     * this item is removed.
     */
    private VideoAlbumUploadInfo currentUploadingItem = null;
    /**
     * Local copies of the service states, kept as enums. The service sends them as ordinals, so
     * the enum order must match on both sides.
     */
    private VideoAlbumService.ServiceUploadState uploadState = VideoAlbumService.ServiceUploadState.waiting;
    private VideoAlbumService.ServiceSyncState syncState = VideoAlbumService.ServiceSyncState.Idle;
    private VideoAlbumDataListObserverWrapper observer;
    // 实现一个UI的Handle，用了在主现程中更新数据
    private Handler uiHandler = new Handler();

    public static VideoAlbumManager getInstance() {
        if (instance == null) {
            instance = new VideoAlbumManager();
        }
        return instance;
    }

    /**
     * Calls wait4ServiceConnected on a new thread, so the constructing thread does not run it.
     */
    private VideoAlbumManager() {
        observer = new VideoAlbumDataListObserverWrapper();
        localManager.setVideoAlbumManager(this);
        new Thread(new Runnable() {
            public void run() {
                wait4ServiceConnected();
            }
        }).start();
    }

    /**
     * The cached item is reused while it is still Uploading; otherwise the list is rescanned. An
     * Uploading type 0 item wins at once, then the first Uploading type 1, then the first Waiting,
     * else null. For example, [Waiting A, Uploading B type 1, Uploading C type 0] gives C; without
     * C it gives B; with neither it gives A.
     */
    public VideoAlbumUploadInfo getCurrentUploadingItem() {
        if (currentUploadingItem == null
                || currentUploadingItem.getState() != VideoAlbumUploadInfo.UploadState.Uploading) {
            currentUploadingItem = null;
            VideoAlbumUploadInfo firstWaittingItem = null;
            for (int i = 0; i < dataList.size(); i++) {
                VideoAlbumUploadInfo info = dataList.get(i);
                if (info.getState() == VideoAlbumUploadInfo.UploadState.Uploading) {
                    // type 0 takes precedence over type 1
                    if (info.getMetaData().getType() == 0) {
                        currentUploadingItem = info;
                        break;
                    } else if (currentUploadingItem == null && info.getMetaData().getType() == 1) {
                        currentUploadingItem = info;
                    }
                } else if (info.getState() == VideoAlbumUploadInfo.UploadState.Waiting) {
                    if (firstWaittingItem == null) {
                        firstWaittingItem = info;
                    }
                }
            }
            if (currentUploadingItem == null) {
                currentUploadingItem = firstWaittingItem;
            }
            return currentUploadingItem;
        } else {
            return currentUploadingItem;
        }
    }

    public VideoAlbumService.ServiceUploadState getUploadState() {
        return uploadState;
    }

    public VideoAlbumService.ServiceSyncState getSyncState() {
        return syncState;
    }

    /**
     * Returns the live list itself, not a copy. Service callbacks, sync results and delete change
     * it on the UI thread, so callers see those changes and should read it on that thread.
     */
    public ArrayList<VideoAlbumUploadInfo> getDataList() {
        return dataList;
    }

    /**
     * Builds a new list on each call. Items marked deleted are left out even if their state is
     * Uploaded.
     */
    public ArrayList<VideoAlbumUploadInfo> getUploadedList() {
        ArrayList<VideoAlbumUploadInfo> temp = new ArrayList<VideoAlbumUploadInfo>();
        for (VideoAlbumUploadInfo videoAlbumUploadInfo : dataList) {
            if (videoAlbumUploadInfo.getState() == VideoAlbumUploadInfo.UploadState.Uploaded &&
                    !videoAlbumUploadInfo.isDeleted()) {
                temp.add(videoAlbumUploadInfo);
            }
        }
        return temp;
    }

    /**
     * Waiting and Uploading items both count as in progress here, and deleted ones are excluded.
     */
    public ArrayList<VideoAlbumUploadInfo> getUploadingList() {
        ArrayList<VideoAlbumUploadInfo> temp = new ArrayList<VideoAlbumUploadInfo>();
        for (VideoAlbumUploadInfo videoAlbumUploadInfo : dataList) {
            if ((videoAlbumUploadInfo.getState() == VideoAlbumUploadInfo.UploadState.Uploading ||
                    videoAlbumUploadInfo.getState() == VideoAlbumUploadInfo.UploadState.Waiting)
                    && !videoAlbumUploadInfo.isDeleted()) {
                temp.add(videoAlbumUploadInfo);
            }
        }
        return temp;
    }

    /**
     * The local state and the broadcast change at once, before the service has been told. The
     * remote call then runs in the background after wait4ServiceConnected.
     */
    public void pause() {
        uploadState = VideoAlbumService.ServiceUploadState.pause;
        observer.onUploadingItemChange();
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                wait4ServiceConnected();
                try {
                    remoteService.pause();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    /**
     * Runs on the caller's thread and does nothing if remoteService is still null. The other
     * commands, by contrast, wait for the connection first.
     */
    public void trggerUpdateServerList() {
        if (remoteService != null) {
            try {
                remoteService.trggerUpdateServerList();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the local state is set here, with no broadcast. The service's later upload-state
     * callback overwrites it with the value the service reports.
     */
    public void resume() {
        uploadState = VideoAlbumService.ServiceUploadState.waiting;
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                wait4ServiceConnected();
                try {
                    remoteService.resume();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    /**
     * The flag is forwarded to the service in the background, and nothing changes locally.
     */
    public void setIsPlayingVideo(final boolean isPlayingVideo) {
        LogUtility.debug(TAG, "setIsPlayingVideo=" + isPlayingVideo);
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                wait4ServiceConnected();
                try {
                    remoteService.setIsPlayingVideo(isPlayingVideo);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            }
        }.execute();

    }

    /**
     * Called on the UI thread once a delete attempt finishes. It receives false also when the
     * remote call threw.
     */
    public static interface DeleteListener {
        public void onDeleteFinish(boolean isSuccess);
    }

    public void delete(final List<VideoAlbumUploadInfo> videoAlbumUploadInfos,
                       final DeleteListener listener) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                wait4ServiceConnected();
                boolean isSuccess = false;
                try {
                    isSuccess = remoteService
                            .delete(videoAlbumUploadInfos);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                return isSuccess;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // On success every item is marked deleted, but only items whose local file is no
                // longer valid are removed from dataList. The rest stay, and getUploadedList and
                // getUploadingList hide them through the deleted flag.
                if (result) {
                    for (VideoAlbumUploadInfo metaData : videoAlbumUploadInfos) {
                        metaData.setDeleted(true);
                        if (!metaData.getMetaData().isLocalFileValied()) {
                            dataList.remove(metaData);
                        }
                    }
                    observer.onDataListChanged();
                }
                // The listener is told on both success and failure.
                if (listener != null) {
                    listener.onDeleteFinish(result);
                }
            }
        }.execute();
    }

    @Override
    protected void onServerConnected() {
        super.onServerConnected();
        syncUploadInfoList();
        try {
            remoteService.registerManager(localManager);
        } catch (Exception e) {
            LogUtility.error(TAG, "", e);
        }
    }

    /**
     * Fetching runs in the background, and the result is applied in onPostExecute on the UI
     * thread, so dataList changes only there.
     */
    private void syncUploadInfoList() {
        LogUtility.error(TAG, "syncUploadInfoList");
        new AsyncTask<Void, Void, Object[]>() {

            @Override
            protected Object[] doInBackground(Void... params) {
                wait4ServiceConnected();
                List<VideoAlbumUploadInfo> list = new ArrayList<VideoAlbumUploadInfo>();
                int intUploadState = VideoAlbumService.ServiceUploadState.waiting
                        .ordinal();
                int intSyncState = VideoAlbumService.ServiceSyncState.Idle
                        .ordinal();
                try {
                    List<VideoAlbumUploadInfo> temp = null;
                    // the service returns the list in pages of 200 items
                    do {
                        // Each call passes the count fetched so far as the offset, and a page of
                        // exactly 200 means more may follow. For example, 450 items arrive as
                        // pages of 200, 200 and 50, so three calls; exactly 400 items need a third
                        // call that returns an empty page.
                        temp = remoteService
                                .getVideoAlbumDataList(list.size());
                        list.addAll(temp);
                    } while (temp.size() == 200);
                    intUploadState = remoteService.getServiceUploadState();
                    intSyncState = remoteService.getServiceSyncState();
                } catch (Exception e) {
                    // On any exception the list is replaced with an empty one. Each state keeps
                    // whatever value it had reached, starting from waiting and Idle.
                    list = new ArrayList<VideoAlbumUploadInfo>();
                    LogUtility.debug(TAG, "", e);
                }
                return new Object[]{list,
                        VideoAlbumService.ServiceUploadState.values()[intUploadState],
                        VideoAlbumService.ServiceSyncState.values()[intSyncState]};
            }

            @Override
            protected void onPostExecute(Object[] result) {
                super.onPostExecute(result);
                List<VideoAlbumUploadInfo> list = (List<VideoAlbumUploadInfo>) result[0];
                uploadState = (VideoAlbumService.ServiceUploadState) result[1];
                syncState = (VideoAlbumService.ServiceSyncState) result[2];
                // Clearing and refilling keeps the same list object, so references obtained from
                // getDataList stay valid. Resetting currentUploadingItem makes the next
                // getCurrentUploadingItem rescan the new contents.
                dataList.clear();
                dataList.addAll(list);
                LogUtility.debug(TAG, "syncUploadInfoList dataList " + dataList.size());
                currentUploadingItem = null;
                observer.onDataListChanged();
                observer.onUploadingItemChange();
            }

        }.execute();
    }

    /**
     * Binder stub that the service calls back. Calls arrive on Binder threads, so the change and
     * remove callbacks and both state callbacks post their work to the manager's uiHandler before
     * touching its fields.
     */
    private static class LocalManager extends IVideoAlbumManager.Stub {
        /**
         * Starts empty, so callbacks received before setVideoAlbumManager are ignored.
         */
        private WeakReference<VideoAlbumManager> managerReference = new WeakReference<VideoAlbumManager>(
                null);

        public void setVideoAlbumManager(final VideoAlbumManager manager) {
            managerReference = new WeakReference<VideoAlbumManager>(manager);
        }

        /**
         * Matching uses equals on VideoAlbumUploadInfo. An unknown item is appended and the list
         * re-sorted by its natural order. For a known item, progress, state and selected metadata
         * fields are copied into the existing object, so objects the UI already holds reflect the
         * update.
         */
        public void onVideoAlbumDataListChange(final VideoAlbumUploadInfo info)
                throws RemoteException {
            final VideoAlbumManager manager = managerReference.get();
            if (manager != null) {
                manager.uiHandler.post(new Runnable() {
                    public void run() {
                        LogUtility.debug(TAG, "onVideoAlbumDataListChange ");
                        int index = manager.dataList.indexOf(info);
                        if (index == -1) {
                            manager.dataList.add(info);
                            Collections.sort(manager.dataList);
                        } else {
                            VideoAlbumUploadInfo old = manager.dataList.get(index);
                            old.setProgress(info.getProgress());
                            old.setState(info.getState());
                            VideoAlbumMetaData oldMetadata = old.getMetaData();
                            VideoAlbumMetaData newMetaData = info.getMetaData();
                            oldMetadata.setLocalURI(newMetaData.getLocalURI());
                            oldMetadata.setVideoThumbnailsLocalURI(newMetaData.getVideoThumbnailsLocalURI());
                            oldMetadata.setUpdateTime(newMetaData.getUpdateTime());
                            oldMetadata.setTranspose(newMetaData.getTranspose());
                            oldMetadata.setDataCenter(newMetaData.getDataCenter());
                        }
                        manager.observer.onDataListChanged();
                        // The uploading-item broadcast is sent only when the changed item is the
                        // cached current one.
                        if (info.equals(manager.currentUploadingItem)) {
                            manager.observer.onUploadingItemChange();
                        }
                    }
                });
            }
        }

        public void onVideoAlbumDataListRemove(
                final VideoAlbumUploadInfo info) throws RemoteException {
            final VideoAlbumManager manager = managerReference.get();
            if (manager != null) {
                manager.uiHandler.post(new Runnable() {
                    public void run() {
                        LogUtility.debug(TAG, "onVideoAlbumDataListRemove");
                        manager.dataList.remove(info);
                        manager.observer.onDataListChanged();
                        // If the removed item was the cached current one, the cache is cleared so
                        // the next lookup rescans.
                        if (info.equals(manager.currentUploadingItem)) {
                            manager.currentUploadingItem = null;
                            manager.observer.onUploadingItemChange();
                        }
                    }
                });
            }
        }

        /**
         * Answers a service-side reset by refetching the whole list rather than patching it.
         */
        public void onVideoAlbumDataListInvalidated()
                throws RemoteException {
            final VideoAlbumManager manager = managerReference.get();
            if (manager != null) {
                LogUtility.debug(TAG, "onVideoAlbumDataListInvalidated");
                manager.syncUploadInfoList();
            }
        }

        /**
         * state is an ordinal of ServiceSyncState, and a value outside its range would throw
         * inside the posted runnable.
         */
        public void onVideoAlbumServiceSyncStateChange(final int state)
                throws RemoteException {
            final VideoAlbumManager manager = managerReference.get();
            if (manager != null) {
                manager.uiHandler.post(new Runnable() {
                    public void run() {
                        manager.syncState = VideoAlbumService.ServiceSyncState
                                .values()[state];
                        LogUtility.debug(TAG, "onVideoAlbumServiceStateChange "
                                + manager.syncState);
                        manager.observer.onSyncStateChange();
                    }
                });
            }
        }

        /**
         * Uses the same ordinal conversion for the upload state. There is no separate upload-state
         * broadcast, so the change goes out as an uploading-item change, as pause does.
         */
        public void onVideoAlbumServiceUploadStateChange(
                final int state) throws RemoteException {
            final VideoAlbumManager manager = managerReference.get();
            if (manager != null) {
                manager.uiHandler.post(new Runnable() {
                    public void run() {
                        manager.uploadState = VideoAlbumService.ServiceUploadState
                                .values()[state];
                        LogUtility
                                .debug(TAG,
                                        "onVideoAlbumServiceUploadStateChange "
                                                + manager.uploadState);
                        manager.observer.onUploadingItemChange();
                    }
                });
            }
        }
    }

    /**
     * Maps each manager event to one BroadcastCenter id. The send calls pass only the id, so
     * listeners read the new state back from the manager.
     */
    private class VideoAlbumDataListObserverWrapper {

        public void onDataListChanged() {
            BroadcastCenter.getInstance().send(
                    BroadcastId.VideoAlbumDataList);
        };

        public void onUploadingItemChange() {
            BroadcastCenter.getInstance().send(
                    BroadcastId.VideoAlbumUploadItem);
        };

        public void onSyncStateChange() {
            BroadcastCenter.getInstance().send(
                    BroadcastId.VideoAlbumSyncState);
        }
    }
}
