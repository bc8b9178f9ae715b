/*
 * Loads images by source type, source string and group id, decodes them, and keeps the decoded
 * bitmaps or GIF bytes in a byte-bounded LRU memory cache. A request first looks for a cached
 * decode that is sharp enough; otherwise its listener is registered under type, source and group,
 * and the FileCacheManager is asked for the data unless a task for that source is already waiting
 * or running. When the file stream arrives, a LoadResourceTask is queued; only one runs at a time.
 * The task checks for a GIF header, measures the image, picks one sample size per group, decodes
 * in the background, then notifies listeners and caches each result. Progress and error callbacks
 * go to every listener registered for the source.
 */
package net.frakbot.imageviewex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.global.context.helper.GlobalContextHelper;

import net.frakbot.imageviewex.FileCacheManager.CacheStatus;
import net.frakbot.imageviewex.FileCacheManager.SourceType;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Memory-cache layer over FileCacheManager: the listener maps, resource maps and task lists are
 * touched from loadDrawable, the file callbacks and the task's onPreExecute and onPostExecute.
 */
public class AutoRecycleDrawableCacheManager extends BaseDrawableCacheManager {

    /**
     * Created on first use by getFileCacheManager, so always read it through that accessor.
     */
    private FileCacheManager mFileCacheManager;

    /**
     * Pending listeners, keyed by source type, then source string, then group id (see the two
     * classes below).
     */
    public static class TypeStringIntListenerSetMapMapMap extends HashMap<SourceType, StringIntListenerSetMapMap> {
        public static final long serialVersionUID = 0L;
    }

    public static class StringIntListenerSetMapMap extends HashMap<String, IntListenerSetMap> {
        public static final long serialVersionUID = 0L;
    }

    public static class IntListenerSetMap extends HashMap<Integer, ListenerSet> {
        public static final long serialVersionUID = 0L;
    }

    /**
     * Decode records, keyed by group id, then source type, then path; each leaf value is one
     * ResourceInfo.
     */
    public static class IntTypeStringResourceInfoListMapMapMap extends HashMap<Integer, TypeStringResourceInfoListMapMap> {
        public static final long serialVersionUID = 0L;
    }

    public static class TypeStringResourceInfoListMapMap extends HashMap<SourceType, StringResourceInfoListMap> {
        public static final long serialVersionUID = 0L;
    }

    public static class StringResourceInfoListMap extends HashMap<String, ResourceInfo> {
        public static final long serialVersionUID = 0L;
    }

    /**
     * Record for one (group, type, path): the original pixel size, whether sample sizes apply, and
     * the decodes now in memory.
     */
    public static class ResourceInfo {
        int mGroupId;
        SourceType mType;
        String mPath;
        /**
         * Kept in ascending mInSampleSize order by addInfo, and pruned by the cache's
         * entryRemoved, so it lists only decodes still held by mMemCache.
         */
        ResourceInfoList mCacheInfos = new ResourceInfoList();
        /**
         * False for GIF data, which loadDrawable then matches only against entries with sample
         * size 1.
         */
        boolean mCanScale;
        /**
         * Width and height come from the bounds-only decode; they stay 0 for GIFs because that
         * pass is skipped.
         */
        int mWidth;
        int mHeight;

        private ResourceInfo(int groupId, SourceType type, String path, boolean canScale, int width, int height) {
            mGroupId = groupId;
            mType = type;
            mPath = path;
            mCanScale = canScale;
            mWidth = width;
            mHeight = height;
        }

        /**
         * The copy gets a fresh empty mCacheInfos from the field initializer; cached decodes are
         * not carried over.
         */
        private ResourceInfo(ResourceInfo info) {
            mGroupId = info.mGroupId;
            mType = info.mType;
            mPath = info.mPath;
            mCanScale = info.mCanScale;
            mWidth = info.mWidth;
            mHeight = info.mHeight;
        }
    }

    public static class ResourceInfoList extends LinkedList<RealResourceInfo> {
        public static final long serialVersionUID = 0L;
    }

    public static class LoadResourceTaskListMap extends HashMap<String, LoadResourceTaskSet> {
        public static final long serialVersionUID = 0L;
    }

    public static class LoadResourceTaskSet extends HashSet<LoadResourceTask> {
        public static final long serialVersionUID = 0L;
    }

    public static class LoadResourceTaskList extends LinkedList<LoadResourceTask> {
        public static final long serialVersionUID = 0L;
    }

    public static class IntObjectMap extends HashMap<Integer, Object> {
        public static final long serialVersionUID = 0L;
    }

    public static class IntSet extends HashSet<Integer> {
        public static final long serialVersionUID = 0L;
    }

    public static class ListenerSetMap extends HashMap<String, ListenerSet> {
        public static final long serialVersionUID = 0L;
    }

    /**
     * A LinkedHashSet, so listeners are notified in registration order and a listener added twice
     * for one group is held once.
     */
    public static class ListenerSet extends LinkedHashSet<LoadListener> {
        public static final long serialVersionUID = 0L;
    }

    public static class ResourceMap extends HashMap<String, RealResourceInfo> {
        public static final long serialVersionUID = 0L;
    }

    /**
     * Budget in bytes, matching sizeOf below, which reports each entry's byte count: 10 MiB.
     */
    private static int mMemCacheSize = 1024 * 1024 * 10;

    /**
     * Each entry uses the same RealResourceInfo as key and value, and no equals or hashCode is
     * defined for it, so entries are matched by identity.
     */
    private LruCache<RealResourceInfo, RealResourceInfo> mMemCache = new LruCache<RealResourceInfo, RealResourceInfo>(mMemCacheSize) {
        @Override
        protected int sizeOf(RealResourceInfo key, RealResourceInfo value) {
            // LruCache rejects negative sizes; for zero or unknown sizes the default of 1 per
            // entry is used instead, so every entry still counts against the budget.
            int size = sizeOfObject(value.mResource);
            if (size <= 0) {
                size = super.sizeOf(key, value);
            }
            return size;
        }

        @Override
        protected void entryRemoved(boolean evicted, RealResourceInfo key, RealResourceInfo oldValue, RealResourceInfo newValue) {
            // LruCache calls this on eviction, removal and replacement; unlinking the entry from
            // its parent's list keeps loadDrawable and getMemCacheStatus from handing out a decode
            // the cache no longer holds. Re-putting the same object is skipped so it stays linked.
            if ((oldValue != null) && (oldValue != newValue)) {
                oldValue.mParent.mCacheInfos.remove(oldValue);
                // Only evictions and replacements reach recycleOld; an explicit remove does not.
                if (evicted || (newValue != null)) {
                    recycleOld(oldValue.mResource);
                }
            }
        }

        private void recycleOld(Object oldValue) {
        }
    };

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            // Threads are named with a counter starting at 1, for example "DrawableCacheManager
            // #1", "DrawableCacheManager #2".
            return new Thread(r, "DrawableCacheManager #" + mCount.getAndIncrement());
        }
    };

    /**
     * Holds at most 128 queued tasks; with the default rejection policy, a further submit throws
     * RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<Runnable>(128);

    /**
     * One core and one maximum thread, so submitted decodes run one after another; the 1-second
     * keep-alive applies only above the core size.
     */
    public static final Executor THREAD_POOL_EXECUTOR
            = new ThreadPoolExecutor(1, 1, 1,
            TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);

    /**
     * Filled by createListenerSet; sets are emptied after notification but group entries stay.
     */
    private TypeStringIntListenerSetMapMapMap mListenerSetMap = new TypeStringIntListenerSetMapMapMap();

    private IntTypeStringResourceInfoListMapMapMap mResourceMap = new IntTypeStringResourceInfoListMapMapMap();

    /**
     * One shared file callback handles every source; it looks up listeners by type and source.
     */
    private FileLoadListener mFileLoadListener = new FileLoadListener();

    /**
     * Tasks queued while one is running; they start in FIFO order from runningTaskFinish.
     */
    private LoadResourceTaskList mWaitingTaskList = new LoadResourceTaskList();
    /**
     * Holds at most one task, because addTask only starts a task when this list is empty.
     */
    private LoadResourceTaskList mRunningTaskList = new LoadResourceTaskList();


    /**
     * One decoded result: a Bitmap or MovieInfo at a given sample size, with mParent linking back
     * so eviction can unlink it.
     */
    public static class RealResourceInfo {
        ResourceInfo mParent;
        int mInSampleSize;
        Object mResource;

        private RealResourceInfo(ResourceInfo parent, int size, Object res) {
            mParent = parent;
            mInSampleSize = size;
            mResource = res;
        }
    }

    /**
     * Decodes one source for every group waiting on it. AsyncTask runs onPreExecute and
     * onPostExecute on the main thread, where the shared maps are read and written, and only
     * doInBackground on the executor.
     */
    private class LoadResourceTask extends AsyncTask<Void, Void, Void> {
        private SourceType mType;
        private String mSource;
        private InputStream mInputStream;
        private Object mTag;
        private boolean mCanScale = true;
        BufferedInputStream bufferStream;
        boolean isGif;
        private IntListenerSetMap mGroupSet;

        private LoadResourceTask(SourceType type, String source, InputStream stream, Object tag) {
            mType = type;
            mSource = source;
            mInputStream = stream;
            mTag = tag;
        }

        @Override
        public void onPreExecute() {
            StringIntListenerSetMapMap typeSetMap = mListenerSetMap.get(mType);
            if (typeSetMap != null && typeSetMap.isEmpty()) {

            }

            // The live group map is kept, so groups registered while the task runs are also
            // visited in onPostExecute.
            IntListenerSetMap groupSetMap = typeSetMap.get(mSource);
            if (groupSetMap != null && groupSetMap.isEmpty()) {

            }

            mGroupSet = groupSetMap;
            // The buffer is what makes mark and reset work, so the stream can be rewound after the
            // header check and the bounds decode.
            bufferStream = new BufferedInputStream(mInputStream);
            if (isEnableGif()) {
                // A read limit of 3 covers the three header bytes read next; reset then returns to
                // the start so decoding sees the whole file.
                bufferStream.mark(3);
                byte[] fmt = new byte[3];

                try {
                    bufferStream.read(fmt);
                    // GIF files begin with the ASCII signature "GIF".
                    if (fmt[0] == 'G' && fmt[1] == 'I' && fmt[2] == 'F')
                        isGif = true;
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                try {
                    bufferStream.reset();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            if (!isGif) {
                // An unlimited read limit lets the buffer keep every byte the bounds decode
                // consumes, so reset still reaches the start however far it read.
                bufferStream.mark(Integer.MAX_VALUE);
                BitmapFactory.Options option = getBitmapSize(bufferStream);
                mWidth = option.outWidth;
                mHeight = option.outHeight;
                try {
                    bufferStream.reset();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // For each group, the largest ratio any of its listeners needs wins. Example: needs of
            // 0.3 and 0.6 give 0.6, then 1/0.6 = 1.67, (int)(2.17) = 2, so sample size 2.
            for (Entry<Integer, ListenerSet> entry : groupSetMap.entrySet()) {
                int groupId = entry.getKey();
                ListenerSet listenerSet = entry.getValue();
                // Starting at 0 means an empty listener set yields 0, which rateToSampleSize turns
                // into sample size 1.
                double rate = 0;
                for (LoadListener listener : listenerSet) {
                    double temp = listener.convertToNeedSize(mWidth, mHeight);
                    rate = Math.max(rate, temp);
                }
                int size = rateToSampleSize(rate);
                mGroupSampleSize.put(groupId, size);
            }
        }

        /**
         * Insertion order is the order resources are added to mResourceList, and onPostExecute
         * pairs them back to groups by that position.
         */
        private LinkedHashMap<Integer, Integer> mGroupSampleSize = new LinkedHashMap<Integer, Integer>();
        private int mWidth;
        private int mHeight;

        private LinkedList<Object> mResourceList = new LinkedList<Object>();

        @Override
        public Void doInBackground(Void... infos) {
            boolean returnResourceEmpty = false;
            // GIF bytes are read into one array and every group gets its own MovieInfo over it;
            // GIFs are never sampled down.
            if (isGif) {
                byte[] data = null;
                try {
                    int size = bufferStream.available();
                    data = new byte[size];
                    bufferStream.read(data);
                } catch (Throwable e) {
                    e.printStackTrace();
                    data = null;
                }

                if (data != null) {
                    // Set only when the bytes were read; on a read failure data is null and the
                    // bitmap path below runs instead.
                    returnResourceEmpty = true;
                    mCanScale = false;
                    for (int i = 0; i < mGroupSampleSize.size(); i++) {
                        MovieInfo movie = new MovieInfo(data);
                        mResourceList.add(movie);
                    }
                }
            }

            if (!returnResourceEmpty) {
                // Marked again and reset after each decode so every group decodes from the start
                // at its own sample size.
                bufferStream.mark(Integer.MAX_VALUE);
                for (Entry<Integer, Integer> entry : mGroupSampleSize.entrySet()) {
                    int size = entry.getValue();
                    Bitmap bmp = decodeBitmap(bufferStream, size);
                    // A null decode is still added so positions keep lining up with
                    // mGroupSampleSize.
                    mResourceList.add(bmp);
                    try {
                        bufferStream.reset();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // The stream goes back to FileCacheManager with its tag before any listener is called.
            close();

            IntObjectMap groupResoureMap = new IntObjectMap();
            Set<Integer> groupIdSet = mGroupSampleSize.keySet();
            Object rawResource;
            // Pairs results with groups in order; a null result stops the pairing, so that group
            // and all later ones get no resource.
            for (Integer groupId : groupIdSet) {
                rawResource = mResourceList.poll();
                if (rawResource == null)
                    break;
                groupResoureMap.put(groupId, rawResource);
            }

            for (Entry<Integer, ListenerSet> entry : mGroupSet.entrySet()) {
                int groupId = entry.getKey();
                ListenerSet listenerSet = entry.getValue();
                rawResource = groupResoureMap.get(groupId);
                // Groups registered after onPreExecute have no sample size and fall back to 1;
                // they also have no resource, so they get CreateResourceFailed.
                Integer t = mGroupSampleSize.get(groupId);
                int sampleSize;
                if (t == null)
                    sampleSize = 1;
                else
                    sampleSize = t;

                // Existing records are reused so decodes of one group and source at different
                // sample sizes collect in one mCacheInfos list.
                ResourceInfo info = getResourcesInfo(mResourceMap, groupId, mType, mSource);
                if (info == null) {
                    info = new ResourceInfo(groupId, mType, mSource, mCanScale, mWidth, mHeight);
                    putToResoureInfoToMap(mResourceMap, info);
                }
                RealResourceInfo realInfo = null;
                if (rawResource != null) {
                    realInfo = new RealResourceInfo(info, sampleSize, rawResource);
                }

                for (LoadListener loadListener : listenerSet) {
                    if (rawResource != null) {
                        // Each listener gets its own Drawable wrapping the same Bitmap or GIF
                        // bytes.
                        Drawable drawable = createDrawable(rawResource);
                        if (drawable != null) {
                            loadListener.onLoadCompleted(groupId, mType, mSource, drawable, realInfo);
                        } else {
                            loadListener.onLoadError(groupId, mType, mSource, LoadError.CreateDrawableFailed, null);
                        }
                    } else {
                        loadListener.onLoadError(groupId, mType, mSource, LoadError.CreateResourceFailed, null);
                    }
                }

                // Emptied so later error callbacks for this source do not reach listeners already
                // served; the group entry itself stays.
                listenerSet.clear();

                if (realInfo != null) {
                    // Cached after notification; the put may evict older entries through
                    // entryRemoved.
                    putCache(realInfo);
                }
            }

            // Frees the single running slot and starts the next waiting task, if any.
            runningTaskFinish(this);
        }

        public void close() {
            getFileCacheManager().closeInputStream(mInputStream, mTag);
        }

        /**
         * 只解码图片的边界信息，用来获取图片的大小。
         */
        public BitmapFactory.Options getBitmapSize(InputStream inputStream) {
            // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
            // allocated.
            if (inputStream == null)
                return null;
            BitmapFactory.Options options = null;
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // A file stream is decoded from its descriptor; other streams, including the
            // BufferedInputStream passed from onPreExecute, go through decodeStream.
            if (inputStream instanceof FileInputStream) {
                FileInputStream fileInputStream = (FileInputStream) inputStream;
                try {
                    BitmapFactory.decodeFileDescriptor(fileInputStream.getFD(), null, options);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else {
                BitmapFactory.decodeStream(inputStream, null, options);
            }
            return options;
        }

        /**
         * 解码Bitmap，遇到OutOfMemory错误时把缩放倍数乘以2后重试，最多解码4次。
         *
         * @param inSampleSize 图片的缩放倍数
         */
        public Bitmap decodeBitmap(InputStream inputStream, int inSampleSize) {
            Bitmap bitmap = null;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;
            // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inJustDecodeBounds = false;
            if (Build.VERSION.SDK_INT >= 10) {
            }
            int count = 0;
            // Each failed try doubles the sample size. Example: starting at 2, the tries use 2, 4,
            // 8 and 16; errors other than OutOfMemoryError end the loop at once.
            while (count < 4) {
                try {
                    bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                    if (bitmap != null)
                        break;
                } catch (OutOfMemoryError error) {
                } catch (Throwable e) {
                    break;
                }
                count++;
                options.inSampleSize = options.inSampleSize * 2;
            }

            return bitmap;
        }
    }

    @Override
    public void loadDrawable(String url, LoadListener loadListener) {
        // Uses group 0 and derives the source type from the URL.
        loadDrawable(0, FileCacheManager.getSourceType(url), url, loadListener);
    }

    @Override
    public void loadDrawable(int id, SourceType type, String source, LoadListener listener) {
        if (type == null || TextUtils.isEmpty(source))
            return;
        // A record exists only after a first load of this group, type and source has finished.
        ResourceInfo info = getResourcesInfo(mResourceMap, id, type, source);
        RealResourceInfo findedInfo = null;
        int sampleSize = 1;
        if (info != null) {
            // Scalable images take this listener's own need; others keep sample size 1.
            if (info.mCanScale) {
                double rate = listener.convertToNeedSize(info.mWidth, info.mHeight);
                sampleSize = rateToSampleSize(rate);
            }
            if (!info.mCacheInfos.isEmpty()) {
                // Only the first entry is checked: the list is sorted by ascending sample size, so
                // it is the sharpest decode held. Example: cached at 2 and needed 4, it is reused;
                // needed 1, it is not, and a new load starts.
                Iterator<RealResourceInfo> iterator = info.mCacheInfos.iterator();
                if (iterator.hasNext()) {
                    RealResourceInfo resInfo = iterator.next();
                    if (resInfo.mInSampleSize <= sampleSize)
                        findedInfo = resInfo;
                }
            }
        }

        // A cache hit answers synchronously and does not register the listener.
        if (findedInfo != null) {
            Drawable drawable = createDrawable(findedInfo.mResource);
            if (drawable != null) {
                listener.onLoadCompleted(id, type, source, drawable, findedInfo);
            } else {
                listener.onLoadError(id, type, source, LoadError.CreateDrawableFailed, null);
            }
            return;
        }

        // Registered before the load starts so file callbacks and the task can find it.
        ListenerSet set = createListenerSet(id, type, source);
        set.add(listener);

        // Tasks are matched by type and source only, so a listener of any group joins a load
        // already waiting or running.
        boolean isExistTask = isExistTask(type, source);
        if (!isExistTask) {
            getFileCacheManager().load(GlobalContextHelper.getContext(), type, source, mFileLoadListener);
        }
    }

    /**
     * 把比率转换成不小于其倒数的2的幂次采样倍数
     */
    private int rateToSampleSize(double t) {
        // Ratios above 1 or not above 0 become 1, so the result is at least 1.
        if (t > 1 || t <= 0)
            t = 1;
        t = 1 / t;
        // Rounds the inverse, then takes the next power of two. Example: t = 0.3 gives 3.33, then
        // (int)(3.83) = 3, then 1, 2, 4, so 4.
        int size = (int) (t + 0.5);
        int realSize = 1;
        while (realSize < size) {
            realSize = realSize << 1;
        }
        return realSize;
    }

    /**
     * Creates any missing level of type, source and group, and returns the live set stored in
     * mListenerSetMap.
     */
    private ListenerSet createListenerSet(int id, SourceType type, String source) {
        StringIntListenerSetMapMap stringMap = mListenerSetMap.get(type);
        if (stringMap == null) {
            stringMap = new StringIntListenerSetMapMap();
            mListenerSetMap.put(type, stringMap);
        }
        IntListenerSetMap groupMap = stringMap.get(source);
        if (groupMap == null) {
            groupMap = new IntListenerSetMap();
            stringMap.put(source, groupMap);
        }
        ListenerSet listenerSet = groupMap.get(id);
        if (listenerSet == null) {
            listenerSet = new ListenerSet();
            groupMap.put(id, listenerSet);
        }
        return listenerSet;
    }

    private IntListenerSetMap getListenerSetGroupMap(SourceType type, String source) {
        StringIntListenerSetMapMap stringMap = mListenerSetMap.get(type);
        if (stringMap == null)
            return null;
        return stringMap.get(source);
    }

    @Override
    public void unloadDrawable(String url, LoadListener loadListener, Drawable drawble, Object releaseInfo) {
        // Uses group 0 and derives the source type from the URL.
        unloadDrawable(0, FileCacheManager.getSourceType(url), url, loadListener, drawble, releaseInfo);
    }

    @Override
    public void unloadDrawable(int id, SourceType type, String source, LoadListener loadListener, Drawable drawble, Object releaseInfo) {
    }

    @Override
    public CacheStatus getMemCacheStatus(String source) {
        return getMemCacheStatus(0, FileCacheManager.getSourceType(source), source);
    }

    @Override
    public CacheStatus getMemCacheStatus(int id, SourceType type, String source) {
        // Loaded only while at least one decode is still in the memory cache; entryRemoved keeps
        // mCacheInfos in step.
        ResourceInfo info = getResourcesInfo(mResourceMap, id, type, source);
        if (info == null)
            return CacheStatus.NotExist;
        if (info.mCacheInfos.isEmpty())
            return CacheStatus.NotExist;
        return CacheStatus.Loaded;
    }

    @Override
    public CacheStatus getDiskCacheStatus(String url) {
        return getFileCacheManager().getCacheStatus(url);
    }

    @Override
    public CacheStatus getCacheStatus(String source) {
        return getCacheStatus(0, FileCacheManager.getSourceType(source), source);
    }

    @Override
    public CacheStatus getCacheStatus(int id, SourceType type, String source) {
        CacheStatus cacheStaus = getMemCacheStatus(id, type, source);
        // The disk cache is consulted only for Net sources that are not in memory.
        if (cacheStaus != CacheStatus.Loaded && (type == SourceType.Net))
            cacheStaus = getDiskCacheStatus(source);
        return cacheStaus;
    }

    @Override
    public FileCacheManager getFileCacheManager() {
        if (mFileCacheManager == null) {
            mFileCacheManager = new FileCacheManager();
        }
        return mFileCacheManager;
    }

    /**
     * Forwards file-level callbacks to each group's listeners registered for that type and source.
     */
    public class FileLoadListener implements FileCacheManager.FileLoadListener {
        @Override
        public void onLoadStarted(SourceType t, String url) {
            StringIntListenerSetMapMap map = mListenerSetMap.get(t);
            if (map == null)
                return;
            IntListenerSetMap groupMap = map.get(url);
            if (groupMap == null)
                return;
            for (Entry<Integer, ListenerSet> entry : groupMap.entrySet()) {
                int groupId = entry.getKey();
                ListenerSet listenerSet = entry.getValue();
                for (LoadListener listener : listenerSet) {
                    listener.onLoadStarted(groupId, t, url);
                }
            }
        }

        @Override
        public void onLoading(SourceType type, String source, int current, int length) {
            StringIntListenerSetMapMap map = mListenerSetMap.get(type);
            if (map == null)
                return;
            IntListenerSetMap groupMap = map.get(source);
            if (groupMap == null)
                return;
            for (Entry<Integer, ListenerSet> entry : groupMap.entrySet()) {
                int groupId = entry.getKey();
                ListenerSet listenerSet = entry.getValue();
                for (LoadListener listener : listenerSet) {
                    listener.onLoading(groupId, type, source, current, length);
                }
            }
        }

        @Override
        public void onLoadCompleted(SourceType type, String source, InputStream stream, Object tag) {
            // A null stream queues no task.
            if (stream != null) {
                LoadResourceTask task = new LoadResourceTask(type, source, stream, tag);
                addTask(task);
            }
        }

        @Override
        public void onLoadError(SourceType type, String source, LoadError errorInfo, Throwable e) {
            StringIntListenerSetMapMap stringSet = mListenerSetMap.get(type);
            if (stringSet == null)
                return;
            IntListenerSetMap groupListenerSetMap = stringSet.get(source);
            if (groupListenerSetMap == null)
                return;
            for (Entry<Integer, ListenerSet> entry : groupListenerSetMap.entrySet()) {
                int groupId = entry.getKey();
                ListenerSet listenerSet = entry.getValue();
                for (LoadListener listener : listenerSet) {
                    listener.onLoadError(groupId, type, source, errorInfo, e);
                }
                // Cleared after notifying so listeners are not notified again for this load.
                listenerSet.clear();
            }
        }
    }

    private void addTask(LoadResourceTask task) {
        if (task == null)
            return;
        // Starts the task only when none is running; otherwise it waits in FIFO order.
        if (mRunningTaskList.size() < 1) {
            mRunningTaskList.add(task);
            // executeOnExecutor exists from API 11; older versions fall back to execute.
            if (android.os.Build.VERSION.SDK_INT >= 11)
                task.executeOnExecutor(AutoRecycleDrawableCacheManager.THREAD_POOL_EXECUTOR);
            else
                task.execute(new Void[0]);
        } else {
            mWaitingTaskList.add(task);
        }
    }

    private void runningTaskFinish(LoadResourceTask task) {
        // Only a task that was running frees the slot and pulls the next waiting one.
        if (mRunningTaskList.remove(task)) {
            if (!mWaitingTaskList.isEmpty()) {
                LoadResourceTask waitingTask = mWaitingTaskList.removeFirst();
                addTask(waitingTask);
            }
        }
    }

    private void removeWaitTask(SourceType type, String source) {
        for (LoadResourceTask task : mWaitingTaskList) {
            if (task.mType == type && task.mSource.equals(source)) {
                // The break right after removing also keeps the for-each iterator from being
                // advanced after the list changed, which would throw
                // ConcurrentModificationException.
                mWaitingTaskList.remove(task);
                // The removed task never runs, so its stream is handed back here.
                task.close();
                break;
            }
        }
    }

    private LoadResourceTask getTaskFromList(LoadResourceTaskList taskList, SourceType type, String source) {
        for (LoadResourceTask task : taskList) {
            if (task.mType == type && task.mSource.equals(source))
                return task;
        }
        return null;
    }

    /**
     * True if a task for this type and source is waiting or running, whatever its group.
     */
    private boolean isExistTask(SourceType type, String source) {
        LoadResourceTask task = getTaskFromList(mWaitingTaskList, type, source);
        if (task != null)
            return true;
        task = getTaskFromList(mRunningTaskList, type, source);
        return !(task == null);
    }

    /**
     * Bitmaps become BitmapDrawables with the app's resources for density; MovieInfo bytes become
     * GifDrawables. Any other type or a failure returns null, which callers report as
     * CreateDrawableFailed.
     */
    private Drawable createDrawable(Object rawResource) {
        Drawable drawable = null;
        if (rawResource != null) {
            if (rawResource instanceof Bitmap) {
                Bitmap bmp = (Bitmap) rawResource;

                drawable = new BitmapDrawable(GlobalContextHelper.getContext().getResources(), bmp);
            } else if (rawResource instanceof MovieInfo) {
                MovieInfo movie = (MovieInfo) rawResource;
                try {
                    drawable = new GifDrawable(movie.getData());
                } catch (Throwable e) {
                    e.printStackTrace();
                    drawable = null;
                }
            }
        }
        return drawable;
    }

    /**
     * Returns null when any of the three levels is missing.
     */
    private ResourceInfo getResourcesInfo(IntTypeStringResourceInfoListMapMapMap map,
                                          int groupId, SourceType type, String path) {
        ResourceInfo info = null;
        TypeStringResourceInfoListMapMap typeMap = map.get(groupId);
        if (typeMap != null) {
            StringResourceInfoListMap pathMap = typeMap.get(type);
            if (pathMap != null) {
                info = pathMap.get(path);
            }
        }

        return info;
    }

    /**
     * Creates missing group and type levels, then replaces any record already stored for this
     * path.
     */
    private void putToResoureInfoToMap(IntTypeStringResourceInfoListMapMapMap map, ResourceInfo res) {
        if (res != null) {
            TypeStringResourceInfoListMapMap typeMap = map.get(res.mGroupId);
            if (typeMap == null) {
                typeMap = new TypeStringResourceInfoListMapMap();
                map.put(res.mGroupId, typeMap);
            }

            StringResourceInfoListMap pathMap = typeMap.get(res.mType);
            if (pathMap == null) {
                pathMap = new StringResourceInfoListMap();
                typeMap.put(res.mType, pathMap);
            }

            pathMap.put(res.mPath, res);
        }
    }

    /**
     * Inserts before the first entry with an equal or larger sample size. Example: [1, 4] plus 2
     * gives [1, 2, 4]; plus another 4 gives index 1, so the new 4 goes before the old one.
     */
    private void addInfo(ResourceInfoList infoList, RealResourceInfo info) {
        int insertIndex = 0;
        Iterator<RealResourceInfo> iter = infoList.iterator();
        while (iter.hasNext()) {
            RealResourceInfo tempInfo = iter.next();
            if (tempInfo.mInSampleSize >= info.mInSampleSize)
                break;
            insertIndex++;
        }

        infoList.add(insertIndex, info);
    }

    private void putCache(RealResourceInfo res) {
        if (res != null) {
            // Linked into its parent's list before the put, so an eviction triggered by this put
            // finds the entries to unlink.
            addInfo(res.mParent.mCacheInfos, res);
            mMemCache.put(res, res);
        }
    }

    /**
     * Size in bytes: bitmap byte count or GIF data length; 0 for anything else, which sizeOf
     * replaces with the default.
     */
    private int sizeOfObject(Object value) {
        int size = 0;
        if (value instanceof Bitmap) {
            Bitmap bmp = (Bitmap) value;
            size = Utils.getBitmapSize(bmp);
        } else if (value instanceof MovieInfo) {
            MovieInfo movieInfo = (MovieInfo) value;
            size = movieInfo.getData().length;
        }
        return size;
    }

    /**
     * Dumps every record that still has cached decodes, with sample size, byte size, class and
     * hash code; both totals add the same sizes.
     */
    @Override
    public String toString() {
        int totalSize = 0;
        int cacheSize = 0;
        String str = "";
        Set<Entry<Integer, TypeStringResourceInfoListMapMap>> groupEntrys = mResourceMap.entrySet();
        Iterator<Entry<Integer, TypeStringResourceInfoListMapMap>> groupIter = groupEntrys.iterator();
        while (groupIter.hasNext()) {
            Entry<Integer, TypeStringResourceInfoListMapMap> groupEntry = groupIter.next();
            int groupId = groupEntry.getKey();
            TypeStringResourceInfoListMapMap typeMap = groupEntry.getValue();

            str += "group_id: " + groupId + "\n";
            Set<Entry<SourceType, StringResourceInfoListMap>> typeEntrys = typeMap.entrySet();
            Iterator<Entry<SourceType, StringResourceInfoListMap>> typeIter = typeEntrys.iterator();
            while (typeIter.hasNext()) {
                Entry<SourceType, StringResourceInfoListMap> typeEntry = typeIter.next();
                SourceType sourceType = typeEntry.getKey();
                StringResourceInfoListMap sourceMap = typeEntry.getValue();

                str += "\tsource_type: " + sourceType + "\n";
                Set<Entry<String, ResourceInfo>> sourceEntrys = sourceMap.entrySet();
                Iterator<Entry<String, ResourceInfo>> sourceIter = sourceEntrys.iterator();
                while (sourceIter.hasNext()) {
                    Entry<String, ResourceInfo> sourceEntry = sourceIter.next();
                    String key = sourceEntry.getKey();
                    ResourceInfo ri = sourceEntry.getValue();
                    if (!ri.mCacheInfos.isEmpty()) {
                        int size = 0;
                        if (!ri.mCacheInfos.isEmpty()) {
                            str += "\t\t\tcache_info: \n";
                        }
                        for (RealResourceInfo rsi : ri.mCacheInfos) {
                            size = sizeOfObject(rsi.mResource);
                            str += "\t\t\treal_source: " + rsi.mInSampleSize + " | " + size + " | "
                                    + rsi.mResource.getClass().getSimpleName() + " | " + rsi.mResource.hashCode() + "\n";
                            totalSize += size;
                            cacheSize += size;
                        }
                    }
                }
            }
        }

        str += "total_size: " + totalSize + "\n";
        str += "cache_size: " + cacheSize + "\n";
        return str;
    }
}
