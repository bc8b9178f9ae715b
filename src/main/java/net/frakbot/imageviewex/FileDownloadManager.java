/*
 * Downloads URLs into caller-supplied output streams on a fixed pool of background tasks, and
 * passes progress and completion to every listener registered for that URL. downLoad reuses an
 * existing waiting, running, paused, stopped or cached task for the URL before it creates a new
 * one, and addTask either starts the task or queues it. Each DownloadTask reads through its
 * DownloadingInfo on a background thread and posts itself to ProcessHandler, which batches
 * progress callbacks. onPostExecute then re-runs a stopped task from where it left off, caches a
 * partial result, or notifies listeners and starts the next waiting task. A one-second timer
 * counts ticks for paused tasks and stops a task once its count reaches sPauseTimeNum. The task
 * lists, listener map and pause counts are plain unsynchronized collections shared by all of these
 * paths.
 */
package net.frakbot.imageviewex;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;

import com.android.androidutil.SimpleTimer;
import com.fenlabex.service.Http;
import com.fenlabex.utils.AVC;
import com.squareup.okhttp.OkHttpClient;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 通过链接下载内容并写入对应的输出流。
 * 同时只有 sMaxThreadNum 个任务在下载中，其余的处于等待状态。
 * 暂停的任务由定时器计数，超过 sPauseTimeNum 次后被停止。
 */
public class FileDownloadManager {

	/**
	 * task列表
	 */
	private static class TaskList extends LinkedList<DownloadTask> {
		/**
		 * Only LinkedList behaviour is used, and instances are never serialized by the shown code.
		 */
		private static final long serialVersionUID = 0;
	}

	/**
	 * 一个url对应的正在下载和已取消的download listener
	 */
	class DownloadListenerInfo {
		/**
		 * Listeners still waiting for progress; onLoading reports only to this set, and downLoad
		 * uses its size to tell whether another caller already started the URL.
		 */
		DownloadListenerSet mRuningListenerSet;
		/**
		 * Listeners that cancelled; they get no progress but are still told once the URL finishes,
		 * because onFinish walks both sets.
		 */
		DownloadListenerSet mStopListenerSet;
		/**
		 * Both sets start empty and are filled only through downLoad and cancelDownload.
		 */
		public DownloadListenerInfo() {
			mRuningListenerSet = new DownloadListenerSet();
			mStopListenerSet = new DownloadListenerSet();
		}
	}

	/**
	 * 暂停的task集合
	 */
	private static class TaskIntMap extends HashMap<DownloadTask, Integer> {
		private static final long serialVersionUID = 0;
	}

	/**
	 * 要下载的url对应的download listener
	 */
	private static class StringDownloadListenerInfoMap extends HashMap<String, DownloadListenerInfo> {
		private static final long serialVersionUID = 0;
	}

	/**
	 * download listener 集合
	 */
	private static class DownloadListenerSet extends HashSet<OnDownloadListener> {
		private static final long serialVersionUID = 0;
	}

	/**
	 * 结束的task集合
	 */
	private static class TaskSet extends HashSet<DownloadTask> {
		private static final long serialVersionUID = 0;
	}

	/**
	 * log is an empty method, so this flag currently changes nothing.
	 */
	private static final boolean sIsEnableLog = false;

	/**
	 * 是否开启模拟慢网速下载
	 */
	private static final boolean sIsSlowDownload = false;

	/**
	 * 是否开启内存缓存
	 */
	private static final boolean sIsEnableCache = false;

	/**
	 * 是否开始定时停止队列
	 */
	private static final boolean sIsTestStop = false;

	/**
	 * 最大同时下载的线程数
	 * 
	 *            （eg: 5 ，则系统只会同时下载5个不同内容，其他均在等待队列中）
	 */
	private static int sMaxThreadNum = 5;

	/**
	 * 暂停的任务在被停止前经过的定时器次数
	 */
	private static int sPauseTimeNum = 2;

	/**
	 * 内存缓存大小（字节）
	 */
	private static final int sMemCacheSize = 1024 * 1024 * 5;

	/**
	 * A fixed pool of sMaxThreadNum threads, used only on API levels that have executeOnExecutor.
	 */
	private ExecutorService mExecutor;

	/**
	 * 内存缓存数据的管理器
	 */
	private LruCache<String, DownloadInfo> mMemCache;

	/**
	 * 下载的监听器的集合
	 */
	private StringDownloadListenerInfoMap mListenerSetMap;

	/**
	 * 等待的任务集合
	 */
	private TaskList mWaitTaskList;

	/**
	 * 下载中的任务集合
	 */
	private TaskList mRuningTaskList;

	/**
	 * 准备被停止的任务集合
	 */
	private TaskIntMap mPauseTaskList;

	/**
	 * 本轮已停止的任务集合
	 */
	private TaskSet mStopTaskSet;

	/**
	 * 定时器（1s一次）
	 */
	private SimpleTimer mStopTaskTimer;

	/**
	 * 内部处理中心
	 */
	private ProcessHandler mProgressHandler;

	/**
	 * 特殊的http连接器
	 */
	private HttpClientHelper mClientHelper;

	/**
	 * Every collection starts empty and the timer is created lazily, so no download work happens
	 * until downLoad is called.
	 */
	public FileDownloadManager() {
		super();
		mExecutor = Executors.newFixedThreadPool(sMaxThreadNum);
		mListenerSetMap = new StringDownloadListenerInfoMap();
		mWaitTaskList = new TaskList();
		mRuningTaskList = new TaskList();
		mPauseTaskList = new TaskIntMap();
		mStopTaskSet = new TaskSet();
		// The cache limit sMemCacheSize is measured in the units returned by sizeOf, not in real
		// memory.
		mMemCache = new LruCache<String, DownloadInfo>(sMemCacheSize) {
			@Override
			protected int sizeOf(String key, DownloadInfo value) {
				// The weight is the URL length plus the bytes read. A 30-character URL with 4096
				// bytes read counts as 4126 toward the 5 MB limit.
				return value.size();
			}

			@Override
			protected void entryRemoved(boolean evicted, String key, DownloadInfo oldValue, DownloadInfo newValue) {
				// Eviction, or replacement by a new value, finishes the old entry's listeners with
				// an incomplete result. An explicit remove (evicted false, newValue null) stays
				// silent, which is what lets downLoad take an entry back out to resume it.
				if (oldValue != null) {
					if (evicted || newValue != null) {
						onFinish(oldValue.mUrl, oldValue);
					}
				}
			}
		};
		mProgressHandler = new ProcessHandler();
	}

	/**
	 * 设置特殊的http连接
	 *
	 */
	public void setClientHelper(HttpClientHelper helper) {
		// Stored only; nothing shown reads mClientHelper, and init opens connections through
		// OkHttpClient.
		mClientHelper = helper;
	}

	/**
	 * 通过下载链接创建监听器集合
	 * 
	 */
	private DownloadListenerInfo createListenerSetByUrlAndFileName(String url, OutputStream filePath) {
		// Returns the URL's existing listener info or creates and stores an empty one, so the same
		// URL always maps to a single DownloadListenerInfo until onFinish removes it.
		DownloadListenerInfo listenerSet = mListenerSetMap.get(url);
		if (listenerSet == null) {
			listenerSet = new DownloadListenerInfo();
			mListenerSetMap.put(url, listenerSet);
		}
		return listenerSet;
	}

	/**
	 * 通过下载链接获取监听器集合
	 * 
	 */
	private DownloadListenerInfo getListenerSetByUrl(String url) {
		// Returns null once onFinish has removed the entry, or if downLoad was never called for
		// the URL.
		return mListenerSetMap.get(url);
	}

	/**
	 * 下载接口
	 * 
	 */
	public boolean downLoad(String url, OutputStream filePath, OnDownloadListener listener) {
		// A listener that re-requests a URL after cancelling is moved back from the stop set into
		// the running set.
		DownloadListenerInfo listenerSet = createListenerSetByUrlAndFileName(url, filePath);
		listenerSet.mStopListenerSet.remove(listener);
		// A listener already in the running set makes this call a no-op.
		if (!listenerSet.mRuningListenerSet.add(listener)) {
			return true;
		}
		// A second or later running listener means an earlier call already created or found the
		// task, so only the listener is added.
		if (listenerSet.mRuningListenerSet.size() > 1) {
			//if listenerSet.mRuningListenerSet.size() > 1 mean has in runing task list or wait task list
			//TODO need check in runing task list ?
			return true;
		}
		if (getWaitingTaskByUrl(url) != null) {
			return true;
		}
		// Reached only when this listener is the first running one. That happens on the first
		// request, or after every listener cancelled while the task kept going.
		DownloadTask task = getRuningTask(url);
		if (task != null) {
			return true;
		}
		// A paused task is taken off the pause map, so the timer no longer counts it, and it is
		// listed as running again.
		task = removePauseTask(url);
		if (task != null) {
			//removed from pause task
			mRuningTaskList.add(task);
			return true;
		}
		// A stopped task may still be inside its background loop. Putting it back in the running
		// list makes its onPostExecute see it as running and start a clone that resumes from the
		// bytes already read.
		task = removeStopTask(url);
		if (task != null) {
			log("find stop task: " + String.valueOf(task) + " " + url);
			mRuningTaskList.add(task);
			return true;
		}
		// A partial download cached by onPostExecute is reused, so its read count and total length
		// drive a Range resume in init.
		DownloadInfo info = mMemCache.remove(url);
		if (info != null) {
			//removed from mem cache
			log("find download info cache: " + String.valueOf(info));
		} else {
			//is new
			info = new DownloadInfo(url, filePath);
		}
		DownloadTask unit = new DownloadTask(info);
		// The new task either starts now or waits in mWaitTaskList, depending on the current work
		// count.
		addTask(unit);
		return true;
	}

	/**
	 * 添加 DownloadTask 至 队列中
	 * 
	 */
	private void addTask(DownloadTask task) {
		if (task != null) {
			// Paused and stopped tasks count against the limit as well as running ones. With 3
			// running, 1 paused and 1 stopped, workSize is 5, so with the limit of 5 a new task
			// waits.
			final int workSize = mPauseTaskList.size() + mRuningTaskList.size() + mStopTaskSet.size();
			if (workSize < sMaxThreadNum) {
				mRuningTaskList.add(task);
				// executeOnExecutor runs tasks on mExecutor, whose pool size equals the limit.
				// Older platforms fall back to AsyncTask's default execute.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					log(task.hashCode() + " executeOnExecutor");
					task.executeOnExecutor(mExecutor);
				} else {
					log(task.hashCode() + " execute");
					task.execute();
				}
			} else {
				log(task.hashCode() + " add wait list");
				// Waiting tasks are started later by runNextWaitingTask when a task finishes.
				mWaitTaskList.add(task);
			}
		}
	}

	/**
	 * 获取暂停对象通过URL地址查询
	 * 
	 *            url地址
	 * @return
	 */
	private DownloadTask getPauseTask(String url) {
		// A linear search by URL, because the pause map is keyed by task identity.
		Set<DownloadTask> taskSet = mPauseTaskList.keySet();
		for (DownloadTask task : taskSet) {
			if (task.mInfo.mInfo.mUrl.equals(url)) {
				return task;
			}
		}
		return null;
	}

	/**
	 * 添加至 暂停列表
	 * 
	 */
	private void addPauseTask(DownloadTask task) {
		// The pause count starts at 0, and a second task for a URL that is already paused is
		// ignored.
		if (task != null && getPauseTask(task.mInfo.mInfo.mUrl) == null) {
			log("addPauseTask:" + task.mInfo.mInfo.mUrl);
			mPauseTaskList.put(task, 0);
			// The timer runs only while the pause map is non-empty. The first entry starts it and
			// removePauseTask stops it when the map empties.
			if (mPauseTaskList.size() == 1) {
				startStopTaskTimer();
			}
		}
	}

	/**
	 * 从暂停任务列表中移除
	 * 
	 *            url地址
	 * @return
	 */
	private DownloadTask removePauseTask(String url) {
		// Returns the removed task, or null if no paused task has this URL.
		DownloadTask task = getPauseTask(url);
		if (task == null) {
			return null;
		}
		log("removePauseTask:" + task.mInfo.mInfo.mUrl);
		if (mPauseTaskList.remove(task) != null) {
			// Emptying the map here is what cancels the timer, so pause tracking costs nothing
			// when idle.
			if (mPauseTaskList.isEmpty()) {
				stopStopTaskTimer();
			}
		} else {
			task = null;
		}
		return task;
	}

	/**
	 * 从停止任务列表中移除
	 * 
	 *            url地址
	 * @return
	 */
	private DownloadTask removeStopTask(String url) {
		// Returning right after remove means the for-each iterator is never advanced after the set
		// has changed.
		for (DownloadTask task : mStopTaskSet) {
			if (task.mInfo.mInfo.mUrl.equals(url)) {
				mStopTaskSet.remove(task);
				return task;
			}
		}
		return null;
	}

	/**
	 * 开始暂停任务定时器
	 */
	private void startStopTaskTimer() {
		if (mStopTaskTimer == null) {
			// Each tick adds one to every paused task's count. With sPauseTimeNum at 2, a task
			// paused just before a tick is stopped on the second tick, about two seconds later.
			mStopTaskTimer = new SimpleTimer() {
				@Override
				public void onTimer() {
					log("stop task onTimer");
					LinkedList<String> needRemove = null;
					for (Iterator<Map.Entry<DownloadTask, Integer>> iterator = mPauseTaskList.entrySet().iterator(); iterator.hasNext();) {
						Map.Entry<DownloadTask, Integer> temp = iterator.next();
						temp.setValue(temp.getValue() + 1);
						if (temp.getValue() >= sPauseTimeNum) {
							log("stop: " + temp.getKey().mInfo.mInfo.mUrl);
							// stop only sets a flag; the background loop exits at its next check,
							// and the task stays in mStopTaskSet until its onPostExecute removes
							// it.
							temp.getKey().stop();
							mStopTaskSet.add(temp.getKey());
							if (needRemove == null) {
								needRemove = new LinkedList<String>();
							}
							needRemove.add(temp.getKey().mInfo.mInfo.mUrl);
						}
					}
					// Removal is deferred until iteration ends because removePauseTask changes
					// mPauseTaskList and may stop this timer.
					if (needRemove != null) {
						for (String url : needRemove) {
							removePauseTask(url);
						}
					}
				}
			};
			log("start stop task timer");
			// The first tick comes one second after scheduling, then one every second.
			mStopTaskTimer.schedule(1000L, 1000L);
		}
	}

	/**
	 * 结束暂停任务定时器
	 */
	private void stopStopTaskTimer() {
		// Setting the field to null lets startStopTaskTimer create a fresh timer the next time a
		// task is paused.
		if (mStopTaskTimer != null) {
			log("stop stop task timer");
			mStopTaskTimer.stop();
			mStopTaskTimer = null;
		}
	}

	/**
	 * 从等待任务队列中查询是否有对应等待任务
	 * 
	 *            url地址
	 * @return
	 */
	private DownloadTask getWaitingTaskByUrl(String url) {
		// Returns the first waiting task whose URL matches; downLoad keeps at most one task per
		// URL.
		Iterator<DownloadTask> iter = mWaitTaskList.iterator();
		while (iter.hasNext()) {
			DownloadTask info = iter.next();
			if (info.mInfo.mInfo.mUrl.equals(url)) {
				return info;
			}
		}
		return null;
	}

	/**
	 * 是否正在下载该链接
	 *
	 */
	public boolean isDownloadingUrl(String url) {
		// Checks only the running list, so a queued, paused or cached URL reports false.
		return getRuningTask(url) != null;
	}

	/**
	 * 获取当前正在执行的下载
	 *
	 */
	DownloadTask getRuningTask(String url) {
		// Compares the caller's URL with the URL each task was created with, not the redirected
		// one.
		Iterator<DownloadTask> iter = mRuningTaskList.iterator();
		while (iter.hasNext()) {
			DownloadTask info = iter.next();
			if (info.mInfo.mInfo.mUrl.equals(url)) {
				return info;
			}
		}
		return null;
	}

	/**
	 * 取消下载接口
	 * 
	 */
	public boolean cancelDownload(String url, OnDownloadListener listener) {
		// A cancelled listener goes to the stop set, so it still receives onFinish but no further
		// progress.
		DownloadListenerInfo listenerSet = getListenerSetByUrl(url);
		if (listenerSet != null && listenerSet.mRuningListenerSet.remove(listener)) {
			listenerSet.mStopListenerSet.add(listener);
			// The task is removed only while it is still queued. A running task keeps downloading
			// even with no running listeners left.
			if (listenerSet.mRuningListenerSet.isEmpty()) {
				if (removeWaitTask(url)) {
					//already removed
					return true;
				}
			}
		}
		return true;
	}

	/**
	 * 移除当前等待下载队列
	 * 
	 *            url地址
	 * @return
	 */
	private boolean removeWaitTask(String url) {
		// Returns right after the list changes, so the iterator is not used again.
		Iterator<DownloadTask> iter = mWaitTaskList.iterator();
		while (iter.hasNext()) {
			DownloadTask info = iter.next();
			if (info.mInfo.mInfo.mUrl.equals(url)) {
				mWaitTaskList.remove(info);
				return true;
			}
		}
		return false;
	}

	/**
	 * 从下载中任务列表移除相应的任务
	 * 
	 *            url地址
	 * @return
	 */
	private DownloadTask removeRuningTask(String url) {
		// If no task matches, info is null and the remove call leaves the list unchanged.
		DownloadTask info = getRuningTask(url);
		mRuningTaskList.remove(info);
		return info;
	}

	/**
	 * 执行下一个等待线程
	 */
	private void runNextWaitingTask() {
		// pollLast takes the most recently queued task, so the wait list is served newest first.
		// An empty list gives null, which addTask ignores.
		DownloadTask info = mWaitTaskList.pollLast();
		addTask(info);
	}

	/**
	 * 正在加载
	 * 
	 *            url地址
	 * @param readedLen
	 *            已读
	 * @param totalLen
	 *            总长度
	 */
	private void onLoading(String url, int readedLen, int totalLen) {
		// Only running listeners get progress; cancelled ones in the stop set are skipped.
		DownloadListenerInfo listenerSet = getListenerSetByUrl(url);
		if (listenerSet != null) {
			final Set<OnDownloadListener> tempSet = listenerSet.mRuningListenerSet;
			for (OnDownloadListener onDownloadListener : tempSet) {
				onDownloadListener.onLoading(url, readedLen, totalLen);
			}
		}
	}

	/**
	 * 完成下载
	 * 
	 */
	protected void onFinish(String url, DownloadInfo info) {
		// Running listeners are notified before cancelled ones. Both sets are then cleared and the
		// URL's entry dropped, so a later downLoad for the URL starts fresh.
		DownloadListenerInfo listenerSet = getListenerSetByUrl(info.mUrl);
		if (listenerSet != null) {
			{
				final Set<OnDownloadListener> tempSet = listenerSet.mRuningListenerSet;
				for (OnDownloadListener onDownloadListener : tempSet) {
					onDownloadListener.onFinish(url, info.mFilePath, info.isComplete());
				}
				listenerSet.mRuningListenerSet.clear();
			}
			{
				final Set<OnDownloadListener> tempSet = listenerSet.mStopListenerSet;
				for (OnDownloadListener onDownloadListener : tempSet) {
					onDownloadListener.onFinish(url, info.mFilePath, info.isComplete());
				}
				listenerSet.mStopListenerSet.clear();
			}
			mListenerSetMap.remove(url);
		}
	}

	/**
	 * 创建http连接的接口
	 */
	public interface HttpClientHelper {
		/**
		 * Called with the download URL and expected to return an unopened connection.
		 */
		HttpURLConnection createConnection(String url);
	}

	/**
	 * 下載進度信息
	 */
	private static class DownloadInfo {
		/**
		 * 读取的字节数
		 */
		private int mReadedLen;

		/**
		 * 内容总长度
		 */
		private int mTotalLen;

		/**
		 * 读取缓冲区
		 */
		private byte[] mData;

		/**
		 * 请求的链接
		 */
		private String mUrl;

		/**
		 * 输出流
		 */
		private OutputStream mFilePath;

		/**
		 * 标记是否成功
		 */
		private boolean mIsSuccess;

		/**
		 * The read count, total length and buffer start at zero or null; init fills them on the
		 * first connection.
		 */
		public DownloadInfo(String url, OutputStream filePath) {
			mUrl = url;
			mFilePath = filePath;
		}

		/**
		 * True only once readData saw end of stream or reached the known total length.
		 */
		public boolean isComplete() {
			return mIsSuccess;
		}

		public int size() {
			// Grows with the bytes read, so larger partial downloads take up more of the cache
			// limit.
			return (int)(mUrl.length() + mReadedLen);
		}

		@Override
		public String toString() {
			// Prints the buffer reference rather than its contents, followed by the buffer's
			// length.
			StringBuilder builder = new StringBuilder();
			builder.append("url:").append(mUrl);
			builder.append(" data:").append(mData);
			builder.append(" data_length:").append(mData == null ? 0 : mData.length);
			builder.append(" readed_len:").append(mReadedLen);
			builder.append(" total_length:").append(mTotalLen);
			return builder.toString();
		}
	}

	/**
	 * 用于创建一个线程中的下载
	 */
	private class DownloadingInfo {

		/**
		 * 下载信息
		 */
		private DownloadInfo mInfo;

		/**
		 * 重定向后的真实链接
		 */
		private String mRealUrl;

		/**
		 * 本次下载对应的连接
		 */
		private HttpURLConnection mConnection;

		/**
		 * 本次输入流
		 */
		private InputStream mInputStream;

		/**
		 * 初始化输入流
		 * 
		 * @return 是否继续执行
		 */
		private RetStatus init() {
			// Skipped while a connection or stream is still open, so after the first successful
			// call it does nothing until destroy clears both.
			if (mConnection == null && mInputStream == null) {
				String temp = HttpRedirectHelper.getSingleton().redirectUrl(mInfo.mUrl);
				// A retry that redirects to the same real URL as the last attempt fails. Because a
				// DownloadingInfo starts with mRealUrl null, each new task gets one attempt per
				// distinct redirect target.
				if (temp == null || (mRealUrl != null && mRealUrl.equals(temp))) {
					log("loadImageFromUrl failed: " + mRealUrl + " " + temp);
					return RetStatus.Failed;
				}
				log("loadImageFromUrl: 1");
				mRealUrl = temp;
				try {
					if (mConnection == null) {
						OkHttpClient client = Http.getOkHttpClient();
						URL url = new URL(AVC.redircetResourceUrl(mRealUrl));
						// The connect timeout is 5 seconds and the read timeout 20 seconds.
						mConnection = client.open(url);
						if (mConnection != null) {
							mConnection.setConnectTimeout(5000);
							mConnection.setReadTimeout(20000);
						}
					}
				} catch (Throwable t) {
					log("loadImageFromUrl: connection failed:" + mRealUrl);
					t.printStackTrace();
					return RetStatus.Disconnect;
				}
				log("loadImageFromUrl: 2");
				int fileLength;
				// On the first connection the total comes from the Content-Length header, which is
				// -1 when the server sends none. On a resume with 4096 of 10000 bytes read, the
				// header becomes "bytes=4096-10000".
				if (mInfo.mTotalLen == 0) {
					fileLength = mConnection.getContentLength();
					mInfo.mTotalLen = fileLength;
				} else if (mInfo.mReadedLen > 0) {
					mConnection.setRequestProperty("Range", "bytes=" + mInfo.mReadedLen + "-" + mInfo.mTotalLen);
				}
				// The 4096-byte buffer is created once per DownloadInfo. Resetting the read count
				// only here means a resumed task keeps its progress.
				if (mInfo.mData == null) {
					mInfo.mData = new byte[4096];
					mInfo.mReadedLen = 0;
				}
				log("loadImageFromUrl: 3");
				try {
					mInputStream = mConnection.getInputStream();
					// Bytes already written cannot be taken back, so a resume is accepted only as a
					// partial response.
					if (mInfo.mReadedLen > 0 && mConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
						log("loadImageFromUrl: range not honoured: " + mRealUrl);
						return RetStatus.Failed;
					}
				} catch (Exception e1) {
					// A failed stream open is treated as a dropped connection, so the caller's
					// loop destroys and calls init again.
					e1.printStackTrace();
					mInputStream = null;
					return RetStatus.Disconnect;
				}
				log("loadImageFromUrl: 4");
			}
			return RetStatus.True;
		}

		/**
		 * 销毁当前下载使用的资源
		 */
		private void destroy() {
			// A close error is only printed, so the connection below is still disconnected.
			try {
				if (mInputStream != null) {
					mInputStream.close();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}

			mInputStream = null;

			// Clearing both fields lets the next init open a new connection.
			if (mConnection != null) {
				mConnection.disconnect();
				mConnection = null;
			}
		}

		/**
		 * 线程睡眠操作
		 * 
		 *            数值
		 */
		private void sleep(long ms) {
			// Used only for the slow-download simulation in readData.
			try {
				Thread.sleep(ms);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		/**
		 * 判断流中是否还有数据
		 * 
		 * @return 是否继续执行
		 */
		private RetStatus isHasData() {
			// A stream that throws or reports nothing available gives False.
			if (mInputStream != null) {
				try {
					if (mInputStream.available() > 0) {
						return RetStatus.True;
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			return RetStatus.False;
		}

		/**
		 * 从流中读取一段数据
		 * 
		 * @return 是否继续执行
		 */
		private RetStatus readData() {
			RetStatus ret = RetStatus.True;
			// A missing stream means init must run again, so it is reported as Disconnect.
			if (mInputStream == null) {
				ret = RetStatus.Disconnect;
			} else if (mInfo.isComplete()) {
				ret = RetStatus.Complete;
			} else {
				int readLen = mInfo.mData.length;
				try {
					log("read begin");
					// read blocks until bytes arrive, end of stream, or the 20-second read
					// timeout, which throws and becomes Disconnect.
					readLen = mInputStream.read(mInfo.mData, 0, readLen);
					log("read end: " + readLen + " " + mInfo.mReadedLen + " " + mInfo.mTotalLen);
				} catch (Throwable e) {
					e.printStackTrace();
					ret = RetStatus.Disconnect;
				}
				if (ret == RetStatus.True) {
					// End of stream is taken as success even when the total length is unknown.
					if (readLen < 0) {
						mInfo.mIsSuccess = true;
						ret = RetStatus.Complete;
					} else if (readLen == 0) {
						if (sIsSlowDownload) {
							sleep(30);
						}
					} else {
						try {
							// Bytes go straight to the caller's stream, which is why init accepts
							// a resume only as a partial (206) response.
							mInfo.mFilePath.write(mInfo.mData, 0, readLen);
						} catch (Throwable e) {
							e.printStackTrace();
							return RetStatus.Failed;
						}
						mInfo.mReadedLen += readLen;
						// A total of 0 or -1 never completes here, so only end of stream finishes
						// such downloads.
						if (mInfo.mTotalLen > 0 && mInfo.mReadedLen >= mInfo.mTotalLen) {
							mInfo.mIsSuccess = true;
							ret = RetStatus.Complete;
						} else if (sIsSlowDownload) {
							sleep(30);
						}
					}
				}
			}
			return ret;
		}
	}

	/**
	 * 返回值
	 */
	public enum RetStatus {
		/**
		 * Failed ends the attempt, Disconnect asks for a reconnect, Complete ends it with data,
		 * True means progress; readData never returns False.
		 */
		Failed,
		Disconnect,
		Complete,
		True,
		False
	}

	/**
	 * AsyncTask的封装类-用于多线程下载文件
	 * 
	 */
	class DownloadTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * One task per URL. mInfo holds this run's connection state and wraps a DownloadInfo that
		 * may outlive the task.
		 */
		private DownloadingInfo mInfo;
		/**
		 * Volatile because stop is called on another thread while the background loop polls the
		 * flag.
		 */
		private volatile boolean mIsStop;

		public DownloadTask(DownloadInfo info) {
			mInfo = new DownloadingInfo();
			mInfo.mInfo = info;
		}

		@Override
		public String toString() {
			return mInfo.toString();
		}

		@Override
		protected Object clone() {
			// The clone shares this task's DownloadInfo, so progress and length carry over, but it
			// gets a fresh DownloadingInfo with no connection and a cleared stop flag.
			return new DownloadTask(mInfo.mInfo);
		}

		public int getReadedLen() {
			return mInfo.mInfo.mReadedLen;
		}

		public int getTotalLen() {
			return mInfo.mInfo.mTotalLen;
		}

		public void stop() {
			mIsStop = true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the main thread before the background work, so a stop issued before
			// execution begins is cleared.
			mIsStop = false;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean ret;
			// The result is not read by onPostExecute, which checks isComplete instead.
			if (mIsStop) {
				ret = false;
			} else {
				ret = loadImageFromUrl();
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			log("realOnPostExecute: " + mInfo.mInfo.mUrl);

			boolean isNeedCache = false;
			boolean isNeedExecuteAgain = false;

			// The redirect helper learns the outcome for the original URL before any retry is
			// scheduled.
			HttpRedirectHelper.getSingleton().loadFinish(mInfo.mInfo.mUrl, mInfo.mInfo.isComplete());

			if (!mInfo.mInfo.isComplete()) {
				// A stopped task still in the running list was put back by downLoad, so it is run
				// again instead of finished.
				if (mIsStop && getRuningTask(mInfo.mInfo.mUrl) != null) {
					isNeedExecuteAgain = true;
				}
				// Partial data is cached only when caching is on and the task is not being re-run.
				// Otherwise listeners are told it failed.
				if (!isNeedExecuteAgain && mInfo.mInfo.mReadedLen != mInfo.mInfo.mTotalLen) {
					if (sIsEnableCache) {
						isNeedCache = true;
					}
				}
			}
			// The task leaves every list before any clone is added, so addTask does not count it
			// in the work size.
			removeRuningTask(mInfo.mInfo.mUrl);
			removePauseTask(mInfo.mInfo.mUrl);
			mStopTaskSet.remove(this);
			if (isNeedExecuteAgain) {
				log("executeAgain: " + this + " " + mInfo.mInfo.mUrl);
				try {
					log("compare 0: " + toString());
					log(toString());
					// Starting a clone is needed because an AsyncTask instance cannot be executed
					// twice.
					DownloadTask task = (DownloadTask)clone();
					task.log("compare 1: " + task.toString());
					addTask(task);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			} else {
				// The freed slot goes to a waiting task before listeners are notified.
				runNextWaitingTask();
				if (!isNeedCache) {
					onFinish(mInfo.mInfo.mUrl, mInfo.mInfo);
				}
			}
			if (isNeedCache) {
				log("put download info cache: " + String.valueOf(mInfo.mInfo));
				// A cached entry holds its listeners until downLoad takes it back or the cache
				// evicts it, which calls onFinish.
				mMemCache.put(mInfo.mInfo.mUrl, mInfo.mInfo);
			}
		}

		/**
		 * 开始进行网络请求
		 * 
		 * @return 成功失败标识
		 */
		private boolean loadImageFromUrl() {
			boolean ret = false;

			// The outer loop reconnects after each Disconnect until stopped, completed or init
			// fails.
			while (!mIsStop) {
				RetStatus tempRet = mInfo.init();
				if (tempRet == RetStatus.Failed) {
					mInfo.destroy();
					break;
				}
				if (tempRet == RetStatus.Disconnect) {
					mInfo.destroy();
					continue;
				}

				boolean isCompleteSend = false;

				while (!mIsStop) {
					tempRet = mInfo.readData();
					if (tempRet == RetStatus.Disconnect) {
						break;
					} else if (tempRet == RetStatus.Complete) {
						isCompleteSend = true;
						break;
					} else if (tempRet == RetStatus.True) {
						// 通知主线程更新下载进度
						try {
							// The queue is unbounded, so put does not block the download thread.
							mProgressHandler.getQueue().put(this);
						} catch (Throwable e) {
							e.printStackTrace();
						}
						// A message is sent only if none is pending, so many reads between handler
						// runs collapse into one progress pass.
						if (!mProgressHandler.hasMessages(0)) {
							mProgressHandler.sendEmptyMessage(0);
						}
					}
				}

				// The connection is released after every read loop, including a stop, so a later
				// init can reconnect.
				mInfo.destroy();
				if (isCompleteSend) {
					break;
				}
			}

			// The result is true only when the bytes read equal the total length reported by the
			// server.
			if (mInfo.mInfo.mReadedLen == mInfo.mInfo.mTotalLen) {
				ret = true;
			}
			return ret;
		}

		public void log(String log) {
			FileDownloadManager.log(hashCode() + " " + log);
		}
	}

	private class ProcessHandler extends Handler {

		/**
		 * Filled by background download threads and drained by handleMessage.
		 */
		public LinkedBlockingQueue<DownloadTask> mTimerQueue;

		/**
		 * The no-argument Handler binds to the Looper of the thread that constructs the manager,
		 * so handleMessage runs there.
		 */
		public ProcessHandler() {
			mTimerQueue = new LinkedBlockingQueue<DownloadTask>();
		}

		@Override
		public void handleMessage(Message msg) {
			HashSet<DownloadTask> processInfoMap = new HashSet<DownloadTask>();
			// Draining into a set reports each task once per message, however many reads it
			// queued.
			mTimerQueue.drainTo(processInfoMap);
			for (DownloadTask info : processInfoMap) {
				DownloadTask taskInfo = getRuningTask(info.mInfo.mInfo.mUrl);
				// A task that was stopped or replaced for its URL no longer reports progress.
				if (taskInfo != null && taskInfo == info) {//check again
					onLoading(info.mInfo.mInfo.mUrl, info.mInfo.mInfo.mReadedLen, info.mInfo.mInfo.mTotalLen);
				}
			}
		}

		public LinkedBlockingQueue<DownloadTask> getQueue() {
			return mTimerQueue;
		}
	}

	/**
	 * Every log call in the class is discarded here.
	 */
	private static void log(String msg) {
	}

	/**
	 * Download接口
	 * 
	 */
	public static abstract class OnDownloadListener {

		/**
		 * 实时读取实例
		 * 
		 *            下载链接
		 * @param readedLen
		 *            已读长度
		 * @param totalLen
		 *            总长度
		 */
		public abstract void onLoading(String url, int readedLen, int totalLen);

		/**
		 * 完成实例
		 * 
		 *            下载链接
		 * @param isSuccess
		 *            是否成功
		 */
		public abstract void onFinish(String url, OutputStream filePath, boolean isSuccess);
	}
}
