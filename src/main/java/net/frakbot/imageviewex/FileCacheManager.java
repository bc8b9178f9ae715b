/*
 * Turns an image source into an InputStream for a FileLoadListener: disk paths and assets are
 * opened directly, while network URLs are served from a DiskLruCache and, on a miss, downloaded
 * straight into a cache editor. Listeners waiting on the same URL are grouped in a set keyed by
 * source type and URL; each new listener triggers a cache lookup, and a download already in flight
 * for that URL is joined by reusing its editor and output stream. When a download ends,
 * FileDownloadListener commits or aborts the editor, reopens the snapshot and passes it to
 * onNetworkCallback, which hands one shared stream to every waiting listener. A per-snapshot
 * reference count lets closeInputStream close the snapshot only after the last non-preload
 * listener releases it. The disk cache opens lazily on first use, so initCacheSize only takes
 * effect if it is called before that.
 */
package net.frakbot.imageviewex;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.fenlabex.utils.AVC;
import com.global.context.helper.GlobalContextHelper;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;

import net.frakbot.cache.CacheHelper;

/**
 * 文件管理类
 */
public class FileCacheManager {

    public static final String CACHE_DIR = "imagecache";

    private static final String TAG = FileCacheManager.class.getSimpleName();

    /**
     * One value per cache entry; every read and write uses index 0, which is why getCacheFilePath
     * appends ".0" to the key.
     */
    private static final int DISK_CACHE_VALUE_COUNT = 1;
    private static final boolean sIsEnableDiskCache = true;

    /**
     * Passed to DiskLruCache.open as the app version; DiskLruCache discards existing entries when
     * the version recorded in its journal differs.
     */
    private static int mAppVersion = 1;

    /**
     * Maximum cache size in bytes (50 * 1024 * 1024 = 52,428,800); read only when the cache is
     * first opened.
     */
    private int mDiskCacheSize = 50 * 1024 * 1024; // 50 MB

    /**
     * Opened lazily by getDiskCache and stays null if opening fails.
     */
    private DiskLruCache mDiskCache;

    /**
     * Maps SourceType to URL to the set of listeners waiting for that URL; only SourceType.Net
     * entries are ever created.
     */
    private TypeStringFileLoadListenerSetMapMap mFileLoadListenerMap = new TypeStringFileLoadListenerSetMapMap();
    private FileDownloadManager mFileDownloadManager = new FileDownloadManager();
    /**
     * A single download listener is shared by all downloads and is also passed when cancelling, so
     * it must be the same instance each time.
     */
    private FileDownloadListener mFileDownloadListener = new FileDownloadListener();
    /**
     * URL to the open cache editor and its output stream; an entry means a download into the cache
     * is in progress for that URL.
     */
    private StringDownloadingInfoMap mUrlEditorMap = new StringDownloadingInfoMap();
    /**
     * Snapshot to the number of non-preload listeners that still hold its stream; closeInputStream
     * counts it down to zero.
     */
    private SnapshotIntMap mInputStreamRefMap = new SnapshotIntMap();

    /**
     * 获取文件下载管理器
     * @return
     */
    public FileDownloadManager getFileDownloadManager() {
        return mFileDownloadManager;
    }

    /**
     * 获取缓存路径
     * @return
     */
    private String getCachePath() {

        final String aCacheDir = "imagecache";

        // A null helper result falls back to an "unfound" folder under external storage; either
        // way "imagecache" is appended, e.g. "/x/cache" becomes "/x/cache/imagecache".
        String aCachePath = CacheHelper.getCachePath(GlobalContextHelper.getContext());
        if (aCachePath == null) {
            aCachePath = Environment.getExternalStorageDirectory().getPath() + File.separator + "unfound";
        }

        return aCachePath + File.separator + aCacheDir;
    }

    /**
     * 初始化大小
     * @param size
     */
    public void initCacheSize(int size) {

        // Has no effect once the cache is open, because the size is only read inside
        // DiskLruCache.open.
        mDiskCacheSize = size;
    }

    /**
     * 获取磁盘缓存类
     *
     * @return
     */
    public DiskLruCache getDiskCache() {

        if (mDiskCache == null) {

            String aCacheDir = getCachePath();
            File aDiskCacheDir = new File(aCacheDir);
            try {

                // On IOException mDiskCache stays null, so the next call retries the open; every
                // caller checks the returned cache for null.
                mDiskCache = DiskLruCache.open(aDiskCacheDir, mAppVersion, DISK_CACHE_VALUE_COUNT, mDiskCacheSize);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return mDiskCache;
    }

    /**
     * 获取资源类型
     *
     * @param sourcePath
     * @return
     */
    public static SourceType getSourceType(String sourcePath) {

        if (sourcePath == null) {

            return null;
        } else if (sourcePath.startsWith("http")) {
            return SourceType.Net;
        } else {
            return SourceType.Disk;
        }
    }

    /**
     * 加载
     *
     * @param context
     * @param url
     * @param loadListener
     */
    public void load(Context context, String url, FileLoadListener loadListener) {

        // A null URL is dropped silently, with no listener callback at all.
        if (url != null) {
            SourceType aSourceType = getSourceType(url);
            load(context, aSourceType, url, loadListener);
        }
    }

    /**
     * 加载
     *
     * @param context
     * @param sourceType
     * @param path
     * @param fileLoadListener
     */
    public void load(Context context, SourceType sourceType, String path, FileLoadListener fileLoadListener) {

        // A null or unmatched source type does nothing and calls no listener.
        if (sourceType == SourceType.Net) {

            loadFromUrl(path, fileLoadListener);
        } else if (sourceType == SourceType.Disk) {

            loadFromDisk(path, fileLoadListener);
        } else if (sourceType == SourceType.Asset) {

            loadFromAssets(context, path, fileLoadListener);
        }
    }

    /**
     *
     * 预加载URL
     *
     * @param url
     */
    public void preloadUrl(String url) {

        // Warms the disk cache: loadFromUrl replaces the null listener with a
        // PreLoadFileLoadListener, so the download runs without anyone consuming the stream.
        loadFromUrl(url, null);
    }

    /**
     * 通过Url加载
     *
     * @param url
     * @param loadListener
     */
    private void loadFromUrl(String url, final FileLoadListener loadListener) {

        FileLoadListener aFileLoadListener = loadListener;

        // A fresh preload listener gives the set a distinct member, so a preload never collides
        // with a real listener in the HashSet.
        if (aFileLoadListener == null) {
            aFileLoadListener = new PreLoadFileLoadListener();
        }

        if (aFileLoadListener != null) {
            // onLoadStarted fires before validation and before the duplicate check, so a listener
            // registered twice still gets a second onLoadStarted.
            aFileLoadListener.onLoadStarted(SourceType.Net, url);
        }

        if (TextUtils.isEmpty(url)) {

            if (aFileLoadListener != null) {
                aFileLoadListener.onLoadError(SourceType.Net, url, LoadError.SourceInvalid, null);
            }

        } else {
            if (aFileLoadListener != null) {
                FileLoadListenerSet aFileLoadListenerSet = createListenerSet(SourceType.Net, url);
                // add returns false when this same listener is already waiting for the URL;
                // returning here avoids a second lookup and a second download request.
                if (!aFileLoadListenerSet.add(aFileLoadListener)) {
                    return;
                }
            }

            // A cache hit is delivered synchronously through onNetworkCallback; only a miss falls
            // through to the network.
            if (!getFromDiskCache(url, aFileLoadListener)) {

                // Starts or joins a download; completion arrives later through
                // FileDownloadListener.onFinish.
                boolean aResult = getFromNetwork(url, aFileLoadListener);

                if (!aResult) {

                    // Only this listener is removed, so others already waiting on an in-flight
                    // download keep their registration; an empty set is dropped so getCacheStatus
                    // no longer reports Loading.
                    FileLoadListenerSet aFailedSet = getListenerSet(SourceType.Net, url);
                    if (aFailedSet != null) {
                        aFailedSet.remove(aFileLoadListener);
                        if (aFailedSet.isEmpty()) {
                            removeListenerSet(SourceType.Net, url);
                        }
                    }

                    if (aFileLoadListener != null) {
                        aFileLoadListener.onLoadError(SourceType.Net, url, LoadError.LoadUrlFailed, null);
                    }
                }
            }
        }
    }

    /**
     * 通过硬盘加载
     */
    private void loadFromDisk(String path, FileLoadListener loadListener) {

        // Without a listener nothing is opened, since nobody could receive or close the stream.
        if (loadListener != null) {

            loadListener.onLoadStarted(SourceType.Disk, path);

            if (TextUtils.isEmpty(path)) {
                loadListener.onLoadError(SourceType.Disk, path, LoadError.SourceInvalid, null);
            } else {

                InputStream aInputStream = null;
                try {

                    // The open stream passes to the listener, which closes it through
                    // closeInputStream with a null tag; a non-snapshot tag counts as 1, so the
                    // stream is closed on that first call.
                    aInputStream = new FileInputStream(path);
                }catch (Throwable e){
                    loadListener.onLoadError(SourceType.Disk, path, LoadError.LoadDiskFailed, e);
                    return ;
                }

                if (aInputStream != null) {

                    loadListener.onLoadCompleted(SourceType.Disk, path, aInputStream, null);
                }
            }
        }
    }

    /**
     * 通过assets加载
     */
    private void loadFromAssets(Context context, String path, FileLoadListener loadListener) {

        if (loadListener != null) {

            loadListener.onLoadStarted(SourceType.Asset, path);

            if (TextUtils.isEmpty(path)) {
                loadListener.onLoadError(SourceType.Asset, path, LoadError.SourceInvalid,null);
            } else {

                // A null stream reports LoadAssetFailed with no exception attached.
                InputStream aInputStream = Converters.assetToInputStream(context.getAssets(), path);
                if (aInputStream != null) {
                    loadListener.onLoadCompleted(SourceType.Asset, path, aInputStream, null);
                } else {

                    loadListener.onLoadError(SourceType.Asset, path, LoadError.LoadAssetFailed,null);
                }
            }
        }
    }

    /**
     * 通过磁盘缓存加载
     * @param url
     * @param loadListener
     */
    private boolean getFromDiskCache(String url, FileLoadListener loadListener) {

        final boolean DEBUG = AVC.enabled_write_log;

        boolean aResult = false;

        if (DEBUG) {
            Log.i(TAG, "Diskcache: getting for URL " + url + " @" + FileCacheManager.this.hashCode());
        }

        DiskLruCache.Snapshot aCacheEntry = null;

        try {

            // The same URL-to-key conversion is used for lookup, editing and getCacheFilePath, so
            // all of them address the same entry.
            String aKey = CacheHelper.UriToDiskLruCacheString(url);

            DiskLruCache aDiskCache = getDiskCache();

            if (aDiskCache != null) {
                aCacheEntry = aDiskCache.get(aKey);
            }
        }catch (Throwable e){
            e.printStackTrace();
        }

        // On a hit, onNetworkCallback removes the whole listener set for the URL, so listeners
        // waiting on an in-flight download are also served from this snapshot; the method then
        // returns true.
        if (aCacheEntry != null) {

            if (aCacheEntry == null) {
                aResult = false;
            } else {
                aResult = true;
            }

            onNetworkCallback(url, aCacheEntry, aResult);
            aResult = true;
        }

        return aResult;
    }

    /**
     * 关闭输入流
     *
     * @param inputStream
     */
    public void closeInputStream(InputStream inputStream, Object tag){

        if(inputStream != null){

            // Snapshot tags read their remaining count from the map; any other tag, including
            // null, is treated as a count of 1 and closes at once.
            Integer aRef = (tag instanceof DiskLruCache.Snapshot) ? mInputStreamRefMap.get(tag) : Integer.valueOf(1);
            // A snapshot missing from the map, because it was already fully released or never
            // counted, is left untouched.
            if(aRef != null){
                aRef--;
                // Example: three listeners received one snapshot stream, so the count goes 3 to 2
                // to 1 to 0, and only the third call closes the snapshot, which also closes its
                // stream.
                if(aRef <= 0){
                    mInputStreamRefMap.remove(tag);
                    if(tag != null && tag instanceof DiskLruCache.Snapshot){
                        DiskLruCache.Snapshot aCacheEntry = (DiskLruCache.Snapshot) tag;
                        aCacheEntry.close();

                    }else if(inputStream != null){
                        try{
                            inputStream.close();
                        }catch (Throwable e){
                            e.printStackTrace();
                        }
                    }
                }else{
                    // The cast holds because only snapshot tags can reach here; other tags start
                    // at 1 and always drop to 0.
                    mInputStreamRefMap.put((DiskLruCache.Snapshot) tag, aRef);
                }
            }
        }
    }

    /**
     * 获取网络资源缓存路径
     * @param sourcePath
     */
    public String getCacheFilePath(String sourcePath){
        String aFilePath = null;
        SourceType sourceType = getSourceType(sourcePath);
        if(sourceType == SourceType.Net){
            try{
                String aKey = CacheHelper.UriToDiskLruCacheString(sourcePath);
                // Builds DiskLruCache's clean-file name, key plus ".0" for value index 0, without
                // checking that the file exists; if the cache is not yet open the exception is
                // swallowed and null is returned.
                aFilePath = mDiskCache.getDirectory().getAbsolutePath() + File.separator + aKey + "." + 0;
            }catch (Throwable e){
            }
        }
        return aFilePath;
    }

    /**
     * 获取缓存状态
     *
     * @param path
     * @return
     */
    public CacheStatus getCacheStatus(String path) {

        CacheStatus aCacheStatus = null;

        // Paths not starting with "http" report Failed, so disk and asset sources never report
        // Loaded.
        if (path == null) {
            aCacheStatus = CacheStatus.Failed;
        } else if (!path.startsWith("http")) {
            aCacheStatus = CacheStatus.Failed;
        } else {

            // A non-empty listener set means a load is in progress, and that is reported before
            // the disk is checked.
            FileLoadListenerSet aFileLoadListenerSet = getListenerSet(SourceType.Net, path);
            if(aFileLoadListenerSet != null && !aFileLoadListenerSet.isEmpty()){
                aCacheStatus = CacheStatus.Loading;

            }else {
                String aKey = null;
                try {
                    aKey = CacheHelper.UriToDiskLruCacheString(path);
                }catch (Throwable e){
                    e.printStackTrace();
                }
                if (aKey == null) {
                    aCacheStatus = CacheStatus.Failed;
                } else {

                    DiskLruCache.Snapshot aCacheEntry = null;

                    try {
                        DiskLruCache aDiskCache = getDiskCache();
                        if (aDiskCache != null) {
                            aCacheEntry = aDiskCache.get(aKey);

                            if (aCacheEntry != null) {
                                aCacheStatus = CacheStatus.Loaded;
                                // The snapshot is opened only to test that the entry exists, so it
                                // is closed right away.
                                aCacheEntry.close();

                                return aCacheStatus;
                            }
                        }
                    }catch (Throwable e){
                        e.printStackTrace();
                    }

                    // Also reached when opening the cache or reading the entry throws, so errors
                    // read as NotExist.
                    aCacheStatus = CacheStatus.NotExist;
                }
            }
        }

        return aCacheStatus;
    }

    /**
     * 创建监听器集合
     *
     * @param sourceType
     * @param url
     * @return
     */
    private FileLoadListenerSet createListenerSet(SourceType sourceType, String url) {

        // Gets or creates both map levels, so the returned set is always non-null and already
        // stored.
        StringFileLoadListenerSetMap aStringFileLoadListenerSetMap = mFileLoadListenerMap.get(sourceType);
        if (aStringFileLoadListenerSetMap == null) {

            aStringFileLoadListenerSetMap = new StringFileLoadListenerSetMap();
            mFileLoadListenerMap.put(sourceType, aStringFileLoadListenerSetMap);
        }

        FileLoadListenerSet aFileLoadListenerSet = aStringFileLoadListenerSetMap.get(url);
        if (aFileLoadListenerSet == null) {

            aFileLoadListenerSet = new FileLoadListenerSet();
            aStringFileLoadListenerSetMap.put(url, aFileLoadListenerSet);
        }

        return aFileLoadListenerSet;
    }

    /**
     * 获取监听器集合
     *
     * @param sourceType
     * @param url
     * @return
     */
    private FileLoadListenerSet getListenerSet(SourceType sourceType, String url) {

        // Unlike createListenerSet this never creates entries and returns null when either level
        // is missing.
        FileLoadListenerSet aFileLoadListenerSet = null;

        StringFileLoadListenerSetMap aStringFileLoadListenerSetMap = mFileLoadListenerMap.get(sourceType);
        if (aStringFileLoadListenerSetMap == null) {
            aFileLoadListenerSet = null;
        } else {

            aFileLoadListenerSet = aStringFileLoadListenerSetMap.get(url);
            if (aFileLoadListenerSet == null) {
                aFileLoadListenerSet = null;
            }
        }

        return aFileLoadListenerSet;
    }

    /**
     * 移除监听器集合
     *
     * @param sourceType
     * @param url
     * @return
     */
    private FileLoadListenerSet removeListenerSet(SourceType sourceType, String url) {

        FileLoadListenerSet aFileLoadListenerSet = null;

        StringFileLoadListenerSetMap aStringFileLoadListenerSetMap = mFileLoadListenerMap.get(sourceType);
        if (aStringFileLoadListenerSetMap != null) {

            // Returns the removed set so the caller becomes the only holder responsible for
            // notifying those listeners.
            aFileLoadListenerSet = aStringFileLoadListenerSetMap.remove(url);
        }

        return aFileLoadListenerSet;
    }

    /**
     * 通过远程加载
     */
    private boolean getFromNetwork(String url, FileLoadListener loadListener) {

        final boolean DEBUG = AVC.enabled_write_log;
        boolean aResult = false;
        if (DEBUG) {
            Log.i(TAG, "Network: getting for URL " + url + " @" + FileCacheManager.this.hashCode());
        }

        // A download already in progress is reused, so a second caller shares the existing editor
        // and output stream instead of opening another edit.
        DownloadingInfo aDownloadingInfo = mUrlEditorMap.get(url);

        // 如果已经存在下载中则加入下载中的队列
        if (aDownloadingInfo == null) {
            try {
                String key = CacheHelper.UriToDiskLruCacheString(url);
                DiskLruCache aDiskCache = getDiskCache();

                if (aDiskCache != null) {
                    // DiskLruCache.edit returns null while another edit of the key is open; the
                    // next call then throws and is caught, leaving aDownloadingInfo null so the
                    // method returns false.
                    DiskLruCache.Editor editor = aDiskCache.edit(key);

                    OutputStream stream = editor.newOutputStream(0);
                    aDownloadingInfo = new DownloadingInfo();
                    aDownloadingInfo.mEditor = editor;
                    aDownloadingInfo.mOutputStream = stream;

                    mUrlEditorMap.put(url, aDownloadingInfo);
                }
            }catch (Throwable e){
                e.printStackTrace();
            }
        }

        if (aDownloadingInfo != null) {

            mFileDownloadManager.downLoad(url, aDownloadingInfo.mOutputStream, mFileDownloadListener);

            // A listener that joins a running download gets the current progress at once instead
            // of waiting for the next progress callback.
            final FileDownloadManager.DownloadTask aDownloadTask = mFileDownloadManager.getRuningTask(url);
            if (aDownloadTask != null && aDownloadTask.getTotalLen() > 0) {
                loadListener.onLoading(SourceType.Net, url, aDownloadTask.getReadedLen(), aDownloadTask.getTotalLen());
            }

            // True means a download was requested, not that it succeeded; the outcome arrives in
            // onFinish.
            aResult = true;
        }

        return aResult;
    }

    /**
     * 网络回调
     */
    protected void onNetworkCallback(String url, DiskLruCache.Snapshot cacheEntry, boolean isLoadComplete) {

        final boolean DEBUG = AVC.enabled_write_log;

        if (DEBUG) {
            Log.i(TAG, "Network HIT @" + this.hashCode());
        }

        // The set is removed first, so a later load for the same URL starts a fresh registration
        // and cancelLoad can no longer find these listeners.
        FileLoadListenerSet aFileLoadListenerSet = removeListenerSet(SourceType.Net, url);

        // Nobody is waiting any more, for example after every listener cancelled, so the snapshot
        // is closed here.
        if (aFileLoadListenerSet == null) {

            if (cacheEntry != null) {
                cacheEntry.close();
            }

        } else {

            int aFileLoadListenerCount = 0;
            // Preload listeners never call closeInputStream, so they are left out of the reference
            // count.
            for (FileLoadListener fileLoadListener : aFileLoadListenerSet) {
                if (!(fileLoadListener instanceof PreLoadFileLoadListener)) {
                    aFileLoadListenerCount++;
                }
            }

            // With only preload listeners waiting there is no consumer, so the snapshot is closed
            // without notifying anyone.
            if (aFileLoadListenerCount <= 0) {

                if (cacheEntry != null) {
                    cacheEntry.close();
                }
            } else {

                InputStream aInputStream = null;
                if (cacheEntry != null) {
                    aInputStream = cacheEntry.getInputStream(0);
                }

                if (aInputStream != null) {

                    // Example: listeners {A, B, preload} give a count of 2; all three are
                    // notified, and the snapshot closes after A and B each call closeInputStream.
                    mInputStreamRefMap.put(cacheEntry, aFileLoadListenerCount);

                    for (FileLoadListener fileLoadListener : aFileLoadListenerSet) {

                        fileLoadListener.onLoadCompleted(SourceType.Net, url, aInputStream, cacheEntry);
                    }

                } else {

                    // A null snapshot, as after a failed download, reports LoadCacheFailed to
                    // every waiting listener, preload ones included.
                    if (cacheEntry != null) {
                        cacheEntry.close();
                    }

                    for (FileLoadListener fileLoadListener : aFileLoadListenerSet) {

                        fileLoadListener.onLoadError(SourceType.Net, url, LoadError.LoadCacheFailed,null);
                    }
                }
            }
        }
    }

    /**
     * 取消加载
     *
     * @param url
     */
    public boolean cancelLoad(String url, FileLoadListener fileLoadListener) {

        boolean aResult = false;

        if (url != null && fileLoadListener != null) {

            FileLoadListenerSet aFileLoadListenerSet = getListenerSet(SourceType.Net, url);

            // Only network loads are tracked, and remove succeeds only if this exact listener was
            // registered for the URL.
            if (aFileLoadListenerSet != null && aFileLoadListenerSet.remove(fileLoadListener)) {

                // The download is cancelled only when the last listener leaves; while others still
                // wait it keeps running.
                if (aFileLoadListenerSet.isEmpty()) {

                    removeListenerSet(SourceType.Net, url);

                    mFileDownloadManager.cancelDownload(url, mFileDownloadListener);
                }

                aResult = true;
            }
        }

        return aResult;
    }

    /**
     * 缓存状态
     *
     */
    public enum CacheStatus {
        Failed, //失败状态
        NotExist,   //不存在
        Loading,    //加载中
        Loaded  //加载完毕
    }

    /**
     * 资源类型
     *
     */
    public enum SourceType {
        Net,
        Disk,
        Asset
    }

    /**
     * Holds the editor so onFinish can commit or abort it, and the stream the downloader writes
     * into.
     */
    private class DownloadingInfo {

        DiskLruCache.Editor mEditor;
        OutputStream mOutputStream;
    }

    private class FileDownloadListener extends FileDownloadManager.OnDownloadListener {

        @Override
        public void onLoading(String sourcePath, int readedLen, int totalLen) {
            // Progress goes to whoever is registered right now; once onNetworkCallback has removed
            // the set, later progress reaches nobody.
            FileLoadListenerSet aFileLoadListenerSet = FileCacheManager.this.getListenerSet(SourceType.Net, sourcePath);
            if (aFileLoadListenerSet != null) {
                for (FileLoadListener fileLoadListener : aFileLoadListenerSet) {
                    fileLoadListener.onLoading(SourceType.Net, sourcePath, readedLen, totalLen);
                }
            }
        }

        @Override
        public void onFinish(String sourcePath, OutputStream outputStream, boolean isSuccess) {

            // Removing the entry first lets the next load for this URL open a new editor; a
            // missing entry is treated as a failed download.
            DownloadingInfo aDownloadingInfo = mUrlEditorMap.remove(sourcePath);
            if(aDownloadingInfo == null){
                isSuccess = false;
            }else{
                aDownloadingInfo.mOutputStream = null;
            }

            if (isSuccess) {
                try {
                    // Commit publishes the written bytes under the key; if it throws, the download
                    // counts as failed and the editor is aborted.
                    aDownloadingInfo.mEditor.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                    isSuccess = false;
                }
            }

            if (!isSuccess) {
                try {
                    if(aDownloadingInfo != null) {
                        // Abort discards the partially written value so it never appears as a
                        // cache hit.
                        aDownloadingInfo.mEditor.abort();
                    }
                }catch (Throwable e){
                    e.printStackTrace();
                }
            }

            DiskLruCache.Snapshot aCacheEntry = null;
            if (isSuccess) {
                try {
                    String key = CacheHelper.UriToDiskLruCacheString(sourcePath);
                    DiskLruCache diskCache = FileCacheManager.this.getDiskCache();
                    if(diskCache != null) {
                        // A fresh snapshot is opened to read the committed value; it stays null
                        // after a failure, which makes onNetworkCallback report LoadCacheFailed.
                        aCacheEntry = diskCache.get(key);
                    }
                }catch (Throwable e){
                    e.printStackTrace();
                }
            }

            FileCacheManager.this.onNetworkCallback(sourcePath, aCacheEntry, aCacheEntry != null);
        }

    }

///////////////////////////////////////

    private class TypeStringFileLoadListenerSetMapMap
            extends HashMap<SourceType, FileCacheManager.StringFileLoadListenerSetMap> {

        public static final long serialVersionUID = 0L;
    }

    private class StringFileLoadListenerSetMap
            extends HashMap<String, FileCacheManager.FileLoadListenerSet> {

        public static final long serialVersionUID = 0L;
    }

    private class FileLoadListenerSet
            extends HashSet<FileCacheManager.FileLoadListener> {

        public static final long serialVersionUID = 0L;
    }

    /**
     * Callbacks for one load; after onLoadCompleted, the receiver passes the stream and cacheEntry
     * to closeInputStream so shared snapshots are released only once.
     */
    public interface FileLoadListener {

        void onLoadStarted(SourceType sourceType, String path);

        void onLoading(SourceType sourceType, String path, int loadedSize, int totalSize);

        /**
         * 所欲参数都有缓存管理器返回，finally中直接通过参数关闭参数两参数即可
         * @param sourceType
         * @param path
         * @param inputStream
         * @param cacheEntry
         */
        void onLoadCompleted(SourceType sourceType, String path, InputStream inputStream, Object cacheEntry);

        void onLoadError(SourceType sourceType, String path,LoadError error, Throwable exception);

    }

    /**
     * 预加载监听器
     *
     */
    public class PreLoadFileLoadListener implements FileLoadListener{

        /**
         * Every callback here is a no-op; onNetworkCallback recognises this type with instanceof
         * and leaves it out of the reference count, so an ignored stream never keeps a snapshot
         * open.
         */
        @Override
        public void onLoadStarted(SourceType sourceType, String path) {

        }

        @Override
        public void onLoading(SourceType sourceType, String path, int loadedSize, int totalSize) {

        }

        @Override
        public void onLoadCompleted(SourceType sourceType, String path, InputStream inputStream, Object cacheEntry) {

        }

        @Override
        public void onLoadError(SourceType sourceType, String path, LoadError error, Throwable exception) {

        }
    }

///////////////////////////////////////

    private static class StringDownloadingInfoMap extends HashMap<String, DownloadingInfo> {
        public static final long serialVersionUID = 0L;
    }

///////////////////////////////////////

    private static class SnapshotIntMap extends HashMap<DiskLruCache.Snapshot, Integer> {
        public static final long serialVersionUID = 0L;
    }
}
