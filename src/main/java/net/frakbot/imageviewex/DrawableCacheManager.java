/*
 * Keeps decoded images (bitmaps, or raw GIF bytes wrapped in MovieInfo) in memory per group id,
 * source type and path, and hands them out as Drawables, loading through FileCacheManager when
 * nothing suitable is held. loadDrawable first reuses an in-use or cached copy of a fine enough
 * sample size; otherwise it registers the listener and starts a file load unless a decode task for
 * that source already exists. FileLoadListener fans file events out to the registered listeners
 * and, on completion, queues a LoadResourceTask that decodes once per waiting group and notifies
 * listeners. Each decoded copy is reference counted: while drawables are out it sits in
 * ResourceInfo.mInfos, and at zero it moves to mCacheInfos and the LRU cache, whose eviction
 * removes it again. At most one decode task runs at a time, and the rest wait in FIFO order.
 */
package net.frakbot.imageviewex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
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
import java.util.Map;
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

public class DrawableCacheManager extends BaseDrawableCacheManager {
	/**
	 * One decoded copy of a source at one sample size; it does not override equals or hashCode, so
	 * as an LruCache key it matches only itself.
	 */
	public static class RealResourceInfo {
		private RealResourceInfo(ResourceInfo parent, int sampleSize, Object mRes) {
			mParent = parent;
			mInSampleSize = sampleSize;
			mResource = mRes;
		}
		/**
		 * Power of two the image was shrunk by; 1 means full size.
		 */
		int mInSampleSize;
		/**
		 * Owning ResourceInfo, whose mInfos or mCacheInfos list holds this copy.
		 */
		ResourceInfo mParent;
		/**
		 * Either a Bitmap or a MovieInfo, as produced by LoadResourceTask.
		 */
		Object mResource;
		/**
		 * Number of drawables handed out and not yet unloaded; at zero the copy moves from
		 * mParent.mInfos to the memory cache.
		 */
		int mRef;
	}

	public static class ResourceMap extends HashMap<String, RealResourceInfo> {
		public static final long serialVersionUID = 0;
	}

	public static class ListenerSet extends LinkedHashSet<LoadListener> {
		public static final long serialVersionUID = 0;
	}

	public static class ListenerSetMap extends HashMap<String, ListenerSet> {
		public static final long serialVersionUID = 0;
	}

	public static class IntSet extends HashSet<Integer> {
		public static final long serialVersionUID = 0;
	}

	public static class IntObjectMap extends HashMap<Integer, Object> {
		public static final long serialVersionUID = 0;
	}

	public static class LoadResourceTaskList extends LinkedList<LoadResourceTask> {
		public static final long serialVersionUID = 0;
	}

	public static class LoadResourceTaskSet extends HashSet<LoadResourceTask> {
		public static final long serialVersionUID = 0;
	}

	public static class LoadResourceTaskListMap extends HashMap<String, LoadResourceTaskSet> {
		public static final long serialVersionUID = 0;
	}

	public static class ResourceInfoList extends LinkedList<RealResourceInfo> {
		public static final long serialVersionUID = 0;
	}

	/**
	 * Per group, type and path record of the source's pixel size and whether it can be sampled,
	 * plus the copies decoded from it.
	 */
	public static class ResourceInfo {
		private ResourceInfo(int groupId, SourceType type, String path, boolean canScale, int width, int height) {
			mGroupId = groupId;
			mType = type;
			mPath = path;
			mCanScale = canScale;
			mWidth = width;
			mHeight = height;
		}

		private ResourceInfo(ResourceInfo info) {
			mGroupId = info.mGroupId;
			mType = info.mType;
			mPath = info.mPath;
			mCanScale = info.mCanScale;
			mWidth = info.mWidth;
			mHeight = info.mHeight;
		}

		/**
		 * Copies with live drawables, kept in ascending sample size by addInfo.
		 */
		ResourceInfoList mInfos = new ResourceInfoList();

		/**
		 * Copies with no references that are also held in mMemCache, again sorted by sample size;
		 * entryRemoved drops them from here on eviction.
		 */
		ResourceInfoList mCacheInfos = new ResourceInfoList();

		int mGroupId;

		SourceType mType;

		String mPath;

		/**
		 * False for GIFs, so later requests always use sample size 1.
		 */
		boolean mCanScale;

		int mWidth;

		int mHeight;
	}

	public static class StringResourceInfoListMap extends HashMap<String, ResourceInfo> {
		public static final long serialVersionUID = 0;
	}

	public static class TypeStringResourceInfoListMapMap extends HashMap<SourceType, StringResourceInfoListMap> {
		public static final long serialVersionUID = 0;
	}

	public static class IntTypeStringResourceInfoListMapMapMap extends HashMap<Integer, TypeStringResourceInfoListMapMap> {
		public static final long serialVersionUID = 0;
	}

	public static class IntListenerSetMap extends HashMap<Integer, ListenerSet> {
		public static final long serialVersionUID = 0;
	}

	public static class StringIntListenerSetMapMap extends HashMap<String, IntListenerSetMap> {
		public static final long serialVersionUID = 0;
	}

	public static class TypeStringIntListenerSetMapMapMap extends HashMap<SourceType, StringIntListenerSetMapMap> {
		public static final long serialVersionUID = 0;
	}

	/**
	 * Forwards FileCacheManager events to every listener registered for the type and source,
	 * across all groups, and turns a completed stream into a decode task.
	 */
	public class FileLoadListener implements FileCacheManager.FileLoadListener {
		public FileLoadListener() {
		}

		@Override
		public void onLoadStarted(final SourceType type, final String source) {
			StringIntListenerSetMapMap stringMap = mListenerSetMap.get(type);
			if (stringMap != null) {
				IntListenerSetMap groupMap = stringMap.get(source);
				if (groupMap != null) {
					for (Entry<Integer, ListenerSet> entry : groupMap.entrySet()) {
						int groupId = entry.getKey().intValue();
						ListenerSet listenerSet = entry.getValue();
						for (LoadListener loadListener : listenerSet) {
							loadListener.onLoadStarted(groupId, type, source);
						}
					}
				}
			}
		}

		@Override
		public void onLoading(final SourceType type, final String source, final int loadedSize, final int totalSize) {
			StringIntListenerSetMapMap stringMap = mListenerSetMap.get(type);
			if (stringMap != null) {
				IntListenerSetMap groupMap = stringMap.get(source);
				if (groupMap != null) {
					for (Entry<Integer, ListenerSet> entry : groupMap.entrySet()) {
						int groupId = entry.getKey().intValue();
						ListenerSet listenerSet = entry.getValue();
						for (LoadListener loadListener : listenerSet) {
							loadListener.onLoading(groupId, type, source, loadedSize, totalSize);
						}
					}
				}
			}
		}

		@Override
		public void onLoadCompleted(SourceType type, String source, InputStream inputStream, Object tag) {
			// A null stream is ignored, so the waiting listeners get no completion or error from
			// this call.
			if (inputStream != null) {
				LoadResourceTask task = new LoadResourceTask(type, source, inputStream, tag);
				DrawableCacheManager.this.addTask(task);
			}
		}

		@Override
		public void onLoadError(SourceType type, String source, LoadError error, Throwable e) {
			// After notifying, each group's listener set is emptied so those listeners are not
			// called again by a later decode of the same source.
			StringIntListenerSetMapMap stringSet = mListenerSetMap.get(type);
			if (stringSet != null) {
				IntListenerSetMap groupListenerSetMap = stringSet.get(source);
				if (groupListenerSetMap != null) {
					for (Entry<Integer, ListenerSet> entry : groupListenerSetMap.entrySet()) {
						int groupId = entry.getKey().intValue();
						ListenerSet listenerSet = entry.getValue();
						for (LoadListener listener : listenerSet) {
							listener.onLoadError(groupId, type, source, error, e);
						}
						listenerSet.clear();
					}
				}
			}
		}
	}

	/**
	 * Decodes one loaded stream for every group waiting on the source: onPreExecute measures the
	 * image and picks a sample size per group, doInBackground decodes on the executor, and
	 * onPostExecute registers the results and notifies listeners.
	 */
	private class LoadResourceTask extends AsyncTask<Void, Void, Void> {
		private LoadResourceTask(SourceType type, String source, InputStream inputStream, Object tag) {
			mType = type;
			mSource = source;
			mInputStream = inputStream;
			mTag = tag;
		}

		@Override
		public void onPreExecute() {
			StringIntListenerSetMapMap typeSetMap = mListenerSetMap.get(mType);
			if (typeSetMap != null && typeSetMap.isEmpty()) {
			}
			IntListenerSetMap groupSetMap = typeSetMap.get(mSource);
			if (groupSetMap != null && groupSetMap.isEmpty()) {
			}
			mGroupSet = groupSetMap;

			// Buffering is needed so mark and reset can rewind the stream after the header sniff
			// and the bounds decode.
			bufferStream = new BufferedInputStream(mInputStream);

			if (isEnableGif()) {
				// sniff the "GIF" header, then rewind
				bufferStream.mark(3);
				byte[] fmt = new byte[3];
				try {
					bufferStream.read(fmt);
					if (fmt[0] == 71 && fmt[1] == 73 && fmt[2] == 70)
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
				// The mark limit covers the whole stream, so reset can rewind it after the bounds
				// decode has read all of it.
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

			// One sample size is stored per group, in the order of mGroupSet. doInBackground
			// decodes in that order, and onPostExecute pairs results with groups by walking
			// mGroupSampleSize again, so a group that joins mGroupSet meanwhile gets none.
			for (Entry<Integer, ListenerSet> entry : mGroupSet.entrySet()) {
				int groupId = entry.getKey().intValue();
				ListenerSet listenerSet = entry.getValue();
				// The largest rate among a group's listeners wins, so that group is decoded for
				// its biggest viewer; for rates 0.25 and 0.5 the group uses 0.5, which gives
				// sample size 2.
				double rate = 0;
				for (LoadListener listener : listenerSet) {
					double temp = listener.convertToNeedSize(mWidth, mHeight);
					rate = Math.max(rate, temp);
				}
				int sampleSize = rateToSampleSize(rate);
				mGroupSampleSize.put(groupId, sampleSize);
			}
		}

		@Override
		public Void doInBackground(Void... infos) {
			boolean isInputStreamUsedForGif = false;
			if (isGif) {
				// Whatever bytes available() reports are read in one call; each group then gets
				// its own MovieInfo built from the same array.
				byte[] data = null;
				try {
					int len = bufferStream.available();
					data = new byte[len];
					bufferStream.read(data);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				if (data != null) {
					// Marks the source as not scalable, so ResourceInfo records it and
					// loadDrawable skips sample-size matching for it.
					mCanScale = false;
					isInputStreamUsedForGif = true;
					for (int i = 0; i < mGroupSampleSize.size(); ++i) {
						MovieInfo movie = new MovieInfo(data);
						mResourceList.add(movie);
					}
				}
			}

			if (!isInputStreamUsedForGif) {
				// Marked once and reset after every decode so each group's decode starts at the
				// beginning of the stream.
				bufferStream.mark(Integer.MAX_VALUE);
				for (Entry<Integer, Integer> entry : mGroupSampleSize.entrySet()) {
					int sampleSize = entry.getValue().intValue();
					Bitmap bmp = decodeBitmap(bufferStream, sampleSize);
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
			// The input stream is handed back to FileCacheManager before any listener runs.
			close();
			IntObjectMap groupResoureMap = new IntObjectMap();

			// Results are taken in the order of mGroupSampleSize. If there are fewer results than
			// groups, the remaining groups get no resource and their listeners receive
			// CreateResourceFailed.
			Set<Integer> groupIdSet = mGroupSampleSize.keySet();
			// Groups are paired with results in insertion order; the loop stops at the first
			// missing result.
			for (Integer groupId : groupIdSet) {
				Object resource = mResourceList.poll();
				if (resource == null)
					break;
				groupResoureMap.put(groupId, resource);
			}

			for (Entry<Integer, ListenerSet> entry : mGroupSet.entrySet()) {
				int groupId = entry.getKey().intValue();
				ListenerSet listenerSet = entry.getValue();
				Object rawResource = groupResoureMap.get(groupId);
				// A group without a stored size, which joined after onPreExecute, is recorded as
				// sample size 1.
				Integer sampleSize = mGroupSampleSize.get(groupId);
				if (sampleSize == null)
					sampleSize = 1;

				// A ResourceInfo is made only the first time this group, type and path decode,
				// taking its width, height and scalability from this task.
				ResourceInfo info = getResourcesInfo(mResourceMap, groupId, mType, mSource);
				if (info == null) {
					info = new ResourceInfo(groupId, mType, mSource, mCanScale, mWidth, mHeight);
					putToResoureInfoToMap(mResourceMap, info);
				}

				RealResourceInfo realInfo = null;
				if (rawResource != null) {
					realInfo = new RealResourceInfo(info, sampleSize, rawResource);
					DrawableCacheManager.this.addInfo(info.mInfos, realInfo);
				}

				for (LoadListener loadListener : listenerSet) {
					if (rawResource != null) {
						Drawable drawable = createDrawable(rawResource);
						if (drawable != null) {
							// The reference count rises only for listeners that really received a
							// drawable.
							realInfo.mRef++;
							loadListener.onLoadCompleted(groupId, mType, mSource, drawable, realInfo);
						} else
							loadListener.onLoadError(groupId, mType, mSource, LoadError.CreateDrawableFailed, null);
					} else
						loadListener.onLoadError(groupId, mType, mSource, LoadError.CreateResourceFailed, null);
				}
				// Emptying the set stops these listeners from being notified again by a later task
				// for the same source.
				listenerSet.clear();

				// If no listener took a drawable, the fresh copy goes straight from mInfos into
				// the memory cache.
				if (realInfo != null && realInfo.mRef <= 0) {
					realInfo.mParent.mInfos.remove(realInfo);
					putCache(realInfo);
				}
			}

			// Lets the next waiting task start.
			DrawableCacheManager.this.runningTaskFinish(this);
		}

		/**
		 * Returns the stream and its tag to FileCacheManager; also called for a waiting task that
		 * is dropped.
		 */
		public void close() {
			getFileCacheManager().closeInputStream(mInputStream, mTag);
		}

		/**
		 * Reads only the image bounds into outWidth and outHeight without allocating pixels;
		 * returns null for a null stream.
		 */
		public BitmapFactory.Options getBitmapSize(InputStream inputStream) {
			BitmapFactory.Options options = null;
			if (inputStream == null)
				return null;

			options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			if (inputStream instanceof FileInputStream) {
				FileInputStream fileInputStream = (FileInputStream) inputStream;
				try {
					BitmapFactory.decodeFileDescriptor(fileInputStream.getFD(), null, options);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			} else
				BitmapFactory.decodeStream(inputStream, null, options);
			return options;
		}

		/**
		 * RGB_565 uses half the memory of ARGB_8888 per pixel, at the cost of alpha.
		 */
		public Bitmap decodeBitmap(InputStream inputStream, int sampleSize) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inJustDecodeBounds = false;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
			}

			// on OutOfMemoryError retry with a doubled sample size
			Bitmap bitmap = null;
			// For sample size 2 the attempts use 2, 4, 8 and 16; a null result also doubles the
			// size, while any other Throwable returns at once with null.
			for (int i = 0; i < 4; ++i) {
				try {
					bitmap = BitmapFactory.decodeStream(inputStream, null, options);
					if (bitmap != null)
						return bitmap;
				} catch (OutOfMemoryError e) {
				} catch (Throwable e) {
					return bitmap;
				}
				options.inSampleSize *= 2;
			}
			return bitmap;
		}

		private IntListenerSetMap mGroupSet;
		private int mWidth;
		private int mHeight;
		private SourceType mType;
		private String mSource;
		private InputStream mInputStream;
		private Object mTag;
		private boolean mCanScale = true;
		BufferedInputStream bufferStream;
		boolean isGif;
		private LinkedHashMap<Integer, Integer> mGroupSampleSize = new LinkedHashMap<Integer, Integer>();
		private LinkedList<Object> mResourceList = new LinkedList<Object>();
	}

	/**
	 * Turns a need rate into the largest power of two not above the rounded inverse rate; rates
	 * outside (0, 1] count as 1. For rate 0.3: 1 / 0.3 = 3.33, plus 0.5 truncates to 3, the loop
	 * climbs 1, 2, 4, and since 4 > 3 it halves to 2. Rate 0.25 gives exactly 4.
	 */
	private int rateToSampleSize(double rate) {
		if (rate > 1 || rate <= 0)
			rate = 1;
		double re_rate = 1 / rate;
		int sampleSize = (int) (0.5 + re_rate);
		int realSampleSize = 1;
		while (realSampleSize < sampleSize) {
			realSampleSize *= 2;
		}
		if (realSampleSize > 1 && realSampleSize > sampleSize)
			realSampleSize /= 2;
		return realSampleSize;
	}

	/**
	 * Single-thread pool built in the static block at the end of the class and shared by all
	 * instances.
	 */
	public static final Executor THREAD_POOL_EXECUTOR;
	private FileCacheManager fileCacheManager;
	/**
	 * Waiting listeners, nested as source type, then path, then group id, then the set of
	 * listeners.
	 */
	private TypeStringIntListenerSetMapMapMap mListenerSetMap = new TypeStringIntListenerSetMapMapMap();
	/**
	 * Decoded resources, nested as group id, then source type, then path, then one ResourceInfo.
	 */
	private IntTypeStringResourceInfoListMapMapMap mResourceMap = new IntTypeStringResourceInfoListMapMapMap();
	private FileLoadListener mFileLoadListener = new FileLoadListener();
	private LoadResourceTaskList mWaitingTaskList = new LoadResourceTaskList();
	private LoadResourceTaskList mRunningTaskList = new LoadResourceTaskList();

	@Override
	public void loadDrawable(String path, LoadListener listener) {
		loadDrawable(0, FileCacheManager.getSourceType(path), path, listener);
	}

	/**
	 * Limit in the units returned by sizeOf, which come from sizeOfObject.
	 */
	private static int mMemCacheSize = 10 * 1024 * 1024;
	private LruCache<RealResourceInfo, RealResourceInfo> mMemCache = new LruCache<RealResourceInfo, RealResourceInfo>(
			mMemCacheSize) {
		@Override
		protected int sizeOf(RealResourceInfo key, RealResourceInfo value) {
			int size = sizeOfObject(value.mResource);
			if (size <= 0)
				size = super.sizeOf(key, value);
			return size;
		}

		@Override
		protected void entryRemoved(boolean evicted, RealResourceInfo key, RealResourceInfo oldValue, RealResourceInfo newValue) {
			if (oldValue != null && oldValue != newValue) {
				oldValue.mParent.mCacheInfos.remove(oldValue);
				if (evicted || newValue != null)
					recycleOld(oldValue.mResource);
			}
		}

		private void recycleOld(Object oldValue) {
			if (oldValue instanceof Bitmap) {
			} else if (oldValue instanceof MovieInfo) {
			}
		}
	};

	@Override
	public void loadDrawable(int groupId, SourceType type, String path, LoadListener listener) {
		// A null type or empty path is ignored, and the listener gets no callback.
		if (type == null || TextUtils.isEmpty(path))
			return;
		ResourceInfo info = getResourcesInfo(mResourceMap, groupId, type, path);
		RealResourceInfo findedInfo = null;
		int sampleSize = 1;
		if (info != null) {
			// Sample size stays 1 for sources that cannot be scaled, so only full-size copies
			// match.
			if (info.mCanScale) {
				double rate = listener.convertToNeedSize(info.mWidth, info.mHeight);
				sampleSize = rateToSampleSize(rate);
			}
			// Only the first entry, which has the smallest sample size since the list is sorted,
			// is checked; it is reused if it is at least as fine as needed. With need 2 and sizes
			// [1, 4], size 1 is reused; with [4] nothing matches.
			for (RealResourceInfo resInfo : info.mInfos) {
				if (resInfo.mInSampleSize <= sampleSize)
					findedInfo = resInfo;
				break;
			}
			if (findedInfo == null) {
				for (RealResourceInfo resInfo : info.mCacheInfos) {
					if (resInfo.mInSampleSize <= sampleSize)
						findedInfo = resInfo;
					break;
				}
				if (findedInfo != null) {
					// Removing it from the LRU first also drops it from mCacheInfos through
					// entryRemoved, without recycling, before it returns to mInfos.
					mMemCache.remove(findedInfo);
					addInfo(findedInfo.mParent.mInfos, findedInfo);
				}
			}
		}
		if (findedInfo != null) {
			Drawable drawable = createDrawable(findedInfo.mResource);
			if (drawable != null) {
				findedInfo.mRef++;
				listener.onLoadCompleted(groupId, type, path, drawable, findedInfo);
			} else {
				listener.onLoadError(groupId, type, path, LoadError.CreateDrawableFailed, null);
			}
		} else {
			// The listener is registered before the load starts, so FileLoadListener finds it when
			// events arrive.
			ListenerSet set = createListenerSet(groupId, type, path);
			set.add(listener);
			// A decode task already waiting or running for this source will serve the new
			// listener, so no second file load is started.
			boolean isExistTask = isExistTask(type, path);
			if (!isExistTask) {
				getFileCacheManager().load(GlobalContextHelper.getContext(), type, path, mFileLoadListener);
			}
		}
	}

	private ListenerSet createListenerSet(int groupId, SourceType type, String source) {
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

		ListenerSet listenerSet = groupMap.get(groupId);
		if (listenerSet == null) {
			listenerSet = new ListenerSet();
			groupMap.put(groupId, listenerSet);
		}

		return listenerSet;
	}

	private IntListenerSetMap getListenerSetGroupMap(SourceType type, String source) {
		StringIntListenerSetMapMap stringMap = mListenerSetMap.get(type);
		if (stringMap == null)
			return null;
		IntListenerSetMap groupMap = stringMap.get(source);
		return groupMap;
	}

	@Override
	public void unloadDrawable(String path, LoadListener listener, Drawable drawble, Object tag) {
		unloadDrawable(0, FileCacheManager.getSourceType(path), path, listener, drawble, tag);
	}

	@Override
	public void unloadDrawable(int groupId, SourceType type, String source, LoadListener listener, Drawable drawble, Object tag) {
		if (type == null || TextUtils.isEmpty(source))
			return;
		String key = source;
		if (drawble != null) {
			ResourceInfo info = getResourcesInfo(mResourceMap, groupId, type, key);
			if (info != null) {
				boolean drawableFlag = drawble != null;
				RealResourceInfo findedInfo = null;
				if (drawble != null) {
					for (RealResourceInfo resInfo : info.mInfos) {
						// Matched by identity: tag must be the RealResourceInfo that
						// onLoadCompleted delivered with the drawable.
						if (resInfo == tag) {
							findedInfo = resInfo;
							break;
						}
					}
				}

				// Drawables other than BitmapDrawable or GifDrawable end the call here, leaving
				// the reference count and the listener registration unchanged.
				if (!destroyDrawable(drawble))
					return;

				if (drawableFlag && findedInfo != null) {
					findedInfo.mRef--;
					// At zero the copy leaves mInfos and becomes evictable in the memory cache.
					if (findedInfo.mRef == 0) {
						findedInfo.mParent.mInfos.remove(findedInfo);
						putCache(findedInfo);
					}
				}
			}
		}

		IntListenerSetMap map = getListenerSetGroupMap(type, source);
		if (map != null) {
			ListenerSet findSet = map.get(groupId);
			if (findSet != null) {
				findSet.remove(listener);

				// Counts listeners of every group for this source, so one group's unload does not
				// cancel a load another group still waits for.
				int size = 0;
				for (ListenerSet listenerSet : map.values()) {
					size += listenerSet.size();
				}
				if (size <= 0) {
					removeWaitTask(type, source);
					getFileCacheManager().cancelLoad(source, mFileLoadListener);
				}
			}
		}
	}

	@Override
	public CacheStatus getMemCacheStatus(String path) {
		return getMemCacheStatus(0, FileCacheManager.getSourceType(path), path);
	}

	@Override
	public CacheStatus getMemCacheStatus(int groupId, SourceType type, String path) {
		ResourceInfo info = getResourcesInfo(mResourceMap, groupId, type, path);
		if (info != null) {
			if (!info.mInfos.isEmpty())
				return CacheStatus.Loaded;
			if (!info.mCacheInfos.isEmpty())
				return CacheStatus.Loaded;
		}
		return CacheStatus.NotExist;
	}

	@Override
	public CacheStatus getDiskCacheStatus(String url) {
		return getFileCacheManager().getCacheStatus(url);
	}

	@Override
	public CacheStatus getCacheStatus(String path) {
		return getCacheStatus(0, FileCacheManager.getSourceType(path), path);
	}

	@Override
	public CacheStatus getCacheStatus(int groupId, SourceType type, String path) {
		CacheStatus status = getMemCacheStatus(groupId, type, path);
		if (status != CacheStatus.Loaded) {
			if (type == SourceType.Net)
				status = getDiskCacheStatus(path);
		}
		return status;
	}

	@Override
	public FileCacheManager getFileCacheManager() {
		// Created lazily on first use and then reused.
		if (fileCacheManager == null)
			fileCacheManager = new FileCacheManager();
		return fileCacheManager;
	}

	private void addTask(LoadResourceTask task) {
		if (task != null) {
			// At most one task runs; the rest wait in mWaitingTaskList.
			if (mRunningTaskList.size() < 1) {
				mRunningTaskList.add(task);
				// From Honeycomb on, the task runs on this class's own single-thread executor;
				// before that the plain execute path is used.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
					task.executeOnExecutor(THREAD_POOL_EXECUTOR);
				else
					task.execute();
			} else
				mWaitingTaskList.add(task);
		}
	}

	private void runningTaskFinish(LoadResourceTask task) {
		// Only a task that was actually running starts the next one, which is taken from the head
		// of the waiting list.
		if (mRunningTaskList.remove(task)) {
			if (!mWaitingTaskList.isEmpty()) {
				LoadResourceTask firstTask = mWaitingTaskList.removeFirst();
				addTask(firstTask);
			}
		}
	}

	private void removeWaitTask(SourceType type, String source) {
		// The loop breaks right after removing, so the iterator is never advanced past the
		// modification; the dropped task's stream is also closed.
		for (LoadResourceTask task : mWaitingTaskList) {
			if (task.mType == type && task.mSource.equals(source)) {
				mWaitingTaskList.remove(task);
				task.close();
				break;
			}
		}
	}

	private LoadResourceTask getTaskFromList(LoadResourceTaskList taskList, SourceType type, String source) {
		LoadResourceTask task = null;
		for (LoadResourceTask t : taskList) {
			if (t.mType == type && t.mSource.equals(source)) {
				task = t;
				break;
			}
		}
		return task;
	}

	/**
	 * True if a task for the type and source is either waiting or running.
	 */
	private boolean isExistTask(SourceType type, String source) {
		LoadResourceTask task = null;
		task = getTaskFromList(mWaitingTaskList, type, source);
		if (task != null)
			return true;
		task = getTaskFromList(mRunningTaskList, type, source);
		if (task != null)
			return true;
		return false;
	}

	/**
	 * Builds a new Drawable on each call; returns null for unknown resource types or if the
	 * GifDrawable cannot be made.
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
				}
			}
		}
		return drawable;
	}

	private boolean destroyDrawable(Drawable drawable) {
		// GifDrawables are recycled and BitmapDrawables are accepted as is; any other drawable
		// returns false.
		boolean destroyed = true;
		if (drawable instanceof BitmapDrawable) {
			final BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
		} else if (drawable instanceof GifDrawable) {
			GifDrawable gifDrawable = (GifDrawable) drawable;
			gifDrawable.recycle();
		} else {
			destroyed = false;
		}
		return destroyed;
	}

	/**
	 * Returns null if any level of the group, type and path nesting is missing.
	 */
	private ResourceInfo getResourcesInfo(IntTypeStringResourceInfoListMapMapMap map, int groupId, SourceType type, String path) {
		ResourceInfo info = null;
		TypeStringResourceInfoListMapMap typeStringResourceInfoListMapMap = map.get(groupId);
		if (typeStringResourceInfoListMapMap != null) {
			StringResourceInfoListMap stringResourceInfoListMap = typeStringResourceInfoListMapMap.get(type);
			if (stringResourceInfoListMap != null)
				info = stringResourceInfoListMap.get(path);
		}
		return info;
	}

	private void putToResoureInfoToMap(IntTypeStringResourceInfoListMapMapMap map, ResourceInfo res) {
		if (res != null) {
			TypeStringResourceInfoListMapMap typeMap = map.get(res.mGroupId);
			if (typeMap == null) {
				typeMap = new TypeStringResourceInfoListMapMap();
				map.put(res.mGroupId, typeMap);
			}

			StringResourceInfoListMap stringMap = typeMap.get(res.mType);
			if (stringMap == null) {
				stringMap = new StringResourceInfoListMap();
				typeMap.put(res.mType, stringMap);
			}

			// A later record for the same path replaces the earlier one.
			stringMap.put(res.mPath, res);
		}
	}

	// keeps the list sorted by ascending sample size
	private void addInfo(ResourceInfoList infoList, RealResourceInfo info) {
		// Inserts before the first entry whose sample size is equal or larger: adding 2 to [1, 4]
		// gives [1, 2, 4], and a new 4 goes before an existing 4.
		int i = 0;
		for (Iterator<RealResourceInfo> iter = infoList.iterator(); iter.hasNext();) {
			RealResourceInfo tempInfo = iter.next();
			if (tempInfo.mInSampleSize >= info.mInSampleSize)
				break;
			i++;
		}
		infoList.add(i, info);
	}

	private void putCache(RealResourceInfo res) {
		if (res != null) {
			// Registered in mCacheInfos before the LRU put, so an eviction triggered by the put
			// finds it in place.
			addInfo(res.mParent.mCacheInfos, res);
			mMemCache.put(res, res);
		}
	}

	private int sizeOfObject(Object value) {
		// Bitmaps are sized by Utils.getBitmapSize and GIFs by their byte count; anything else
		// returns 0.
		int bitmapSize = 0;
		if (value instanceof Bitmap) {
			Bitmap bmp = (Bitmap) value;
			bitmapSize = Utils.getBitmapSize(bmp);
		} else if (value instanceof MovieInfo) {
			MovieInfo movieInfo = (MovieInfo) value;
			bitmapSize = movieInfo.getData().length;
		}
		return bitmapSize;
	}

	@Override
	public String toString() {
		int totalSize = 0;
		int cacheSize = 0;
		String str = "";

		Set<Map.Entry<Integer, TypeStringResourceInfoListMapMap>> groupEntrys = mResourceMap.entrySet();
		for (Map.Entry<Integer, TypeStringResourceInfoListMapMap> groupEntry : groupEntrys) {
			int groupId = groupEntry.getKey().intValue();
			TypeStringResourceInfoListMapMap typeMap = groupEntry.getValue();
			str += "group_id: " + groupId + "\n";

			Set<Map.Entry<SourceType, StringResourceInfoListMap>> typeEntrys = typeMap.entrySet();
			for (Map.Entry<SourceType, StringResourceInfoListMap> typeEntry : typeEntrys) {
				SourceType sourceType = typeEntry.getKey();
				StringResourceInfoListMap sourceMap = typeEntry.getValue();
				str += "\tsource_type: " + sourceType + "\n";

				Set<Map.Entry<String, ResourceInfo>> sourceEntrys = sourceMap.entrySet();
				for (Map.Entry<String, ResourceInfo> sourceEntry : sourceEntrys) {
					String source = sourceEntry.getKey();
					ResourceInfo ri = sourceEntry.getValue();
					// Sources with no copies at all are left out of the listing.
					if (ri.mInfos.isEmpty() && ri.mCacheInfos.isEmpty())
						continue;
					str += "\t\tsource: " + source + "\n";

					for (Iterator<RealResourceInfo> iterator = ri.mInfos.iterator(); iterator.hasNext();) {
						RealResourceInfo rsi = iterator.next();
						int size = sizeOfObject(rsi.mResource);
						str += "\t\t\treal_source: " + rsi.mInSampleSize + " | " + size + " | " + rsi.mResource.getClass().getSimpleName()
								+ " | " + rsi.mResource.hashCode() + "\n";
						totalSize += size;
					}

					if (!ri.mCacheInfos.isEmpty())
						str += "\t\t\tcache_info: " + "\n";

					for (Iterator<RealResourceInfo> iterator = ri.mCacheInfos.iterator(); iterator.hasNext();) {
						RealResourceInfo rsi = iterator.next();
						int size = sizeOfObject(rsi.mResource);
						str += "\t\t\treal_source: " + rsi.mInSampleSize + " | " + size + " | " + rsi.mResource.getClass().getSimpleName()
								+ " | " + rsi.mResource.hashCode() + "\n";
						totalSize += size;
						cacheSize += size;
					}
				}
			}
		}
		str += "total_size: " + totalSize + "\n";
		str += "cache_size: " + cacheSize + "\n";
		return str;
	}

	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			// Threads are numbered from 1 in creation order.
			return new Thread(r, "DrawableCacheManager #" + mCount.getAndIncrement());
		}
	};

	/**
	 * Holds up to 128 queued runnables for the single pool thread.
	 */
	private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(128);

	static {
		// One core and one maximum thread with a one-second keep-alive, so tasks submitted through
		// it run one after another.
		THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(1, 1, 1,
				TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);
	}
}
