/*
 * Loads images and voice clips in the background, keeping downloaded files in two disk caches and
 * decoded bitmaps in a size-bounded memory cache ordered by last use. Image requests go through
 * putTask into a shared work list that ten worker threads drain; a worker resolves a local path or
 * downloads into the image disk cache, decodes a sampled bitmap and posts it to the handler, which
 * caches it and calls every callback waiting on that URL. Each voice download runs on its own
 * thread and reports through the same handler, tracked in a map keyed by the temporary cache file
 * path. Handler-delivered callbacks run on the looper of the thread that first calls getSingleton.
 */
package com.fenlabex.view.modules;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.fenlabex.service.Http;
import com.fenlabex.utils.AVC;
import com.fenlabex.utils.DiskLruCache;
import com.fenlabex.utils.FileManager;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.MD5;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.R;
import com.fenlabex.view.modules.event.OnImageLoadListener;
import com.global.context.helper.GlobalContextHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * 图片加载器 将图片的url加入后台线程, 加载完图片后线程去调用相应处理接口
 * 
 */
public class AsyncImageLoader {

	// 支持多线程加载图片的线程数
	private static int maxLoadingThread = 10;

	// 缓存已经加载成功的图片, 采用强引用做为缓存，并用一个链表来保存缓存顺序
	private static TreeMap<String, Bitmap> imageCache = new TreeMap<String, Bitmap>();

	/**
	 * Progress threshold for stream downloads, 9 × 1024 = 9216 bytes: a progress message is posted
	 * once this many bytes have arrived since the last one, and a rebound stream callback is
	 * replayed only when this many bytes are already written.
	 */
	private static final int streamBufCap = 1024 * 9;
	/***
	 * 缓存图片的访问顺序，最早访问的在最前面
	 */
	public static List<String> cacheTimestamp = new ArrayList<String>();

	/**
	 * Created lazily by getSingleton; each construction starts its own pool of worker threads.
	 */
	private static AsyncImageLoader sSingleton = null;

	/**
	 * Pending image requests, guarded by its own monitor; putTask adds at the front and getTask
	 * takes from the front, so the newest request is served first.
	 */
	private LinkedList<AsyncImage> workList = new LinkedList<AsyncImage>();
	/**
	 * Maps an image URL to every request waiting for it; only the first request for a URL enters
	 * workList, and later ones wait in this list until the handler removes the entry and calls
	 * them all.
	 */
	private HashMap<String, ArrayList<AsyncImage>> tempCache = new HashMap<String, ArrayList<AsyncImage>>();

	/**
	 * Sum of Utils.getBitmapSize over the bitmaps in imageCache, kept in step by putImageCache and
	 * removeImageCache.
	 */
	private Long currentCachedBitmapSize = 0L;// 当前已缓存图片的大小
	/**
	 * Cap for currentCachedBitmapSize, set once in the constructor to a tenth of the memory class
	 * in bytes.
	 */
	private Long MaxCacheSize = 0L;

	/**
	 * URLs of images and voices being loaded or preloaded, shared by both kinds; preloading and
	 * preloadVoice skip a URL while it is here.
	 */
	private static TreeSet<String> preloadingSet = new TreeSet<String>();

	/**
	 * 1024 × 1024 × 1024 = 1073741824 bytes, which still fits in an int.
	 */
	private static final int DEFAULT_IMAGE_DISK_CACHE_SIZE = 1024 * 1024 * 1024; // bytes
	private static final int DEFAULT_VOICE_DISK_CACHE_SIZE = 1024 * 1024 * 1024; // bytes
	private DiskLruCache imageDiskCache = null;
	private DiskLruCache voiceDiskcache = null;

	/**
	 * 语音请求数据结构
	 *
	 */
	class AsynVoiceData {
		String voiceUrl;
		/**
		 * Temporary download path named by the bare URL hash; it is also this request's key in
		 * mapUrlToReqData.
		 */
		String cachedFilePath;
		/**
		 * Replaced whenever the same download is requested again and set to null by
		 * cancelStreamVoicePlaying, so only the latest callback hears the result.
		 */
		VoiceCallback cb;
		int totalLength = 0;// 已从网络加载的总长度
		/**
		 * Set from the last progress message; true once the stream download has read to the end.
		 */
		boolean isEnd = false;
		/**
		 * Hash plus extension, the name the finished file is registered under in voiceDiskcache.
		 */
		String fullFileName;
		String fullFilePath;

		/**
		 * When true, progress messages no longer reach the callback; the download itself keeps
		 * running.
		 */
		boolean isCancelStreamPlaying = false;
	}

	/**
	 * Pending voice downloads keyed by cachedFilePath, not by URL, so lookups must hash the URL to
	 * the same cache path first.
	 */
	private TreeMap<String, AsynVoiceData> mapUrlToReqData = new TreeMap<String, AsynVoiceData>();

	/**
	 * Built with no Looper argument, so it runs on the thread that created the singleton;
	 * background threads post what 0 for images, 2 for finished loadVoice downloads, 3 for
	 * finished stream downloads and 4 for stream progress.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// 图片加载完成
				AsyncImage asyncImage = (AsyncImage) msg.obj;

				// 先缓存图片
				if (asyncImage.isMemoryCache
						&& asyncImage.image != null
						&& !putImageCache(asyncImage.imgUrl, asyncImage.image)
						&& asyncImage.imgUrl == null) {
					// The cache insert happens inside the condition above; this trace runs only
					// when the insert failed for a null URL, since an already cached URL also
					// returns false but has a non-null key.
					if (LogUtility.isEnable()) {
						LogUtility.trace(asyncImage.imgUrl + " "
								+ asyncImage.image);
					}

				}

				// Removed for every finished image, decoded or not, so the URL can be preloaded
				// again.
				preloadingSet.remove(asyncImage.imgUrl);

				// 调用回调函数
				ArrayList<AsyncImage> asyncImages = tempCache
						.remove(asyncImage.imgUrl);
				// Every waiting request gets the same bitmap, which is null when no file was found
				// or decoding failed; each keeps its own ImageView and URL.
				if (asyncImages != null) {
					for (int i = 0; i < asyncImages.size(); i++) {
						AsyncImage ai = asyncImages.get(i);
						ai.imageCb.imageLoaded(asyncImage.image, ai.imageView,
								ai.imgUrl);
					}
				}

			} else if (msg.what == 2) {
				// 语音加载完成
				AsynVoiceData vd = (AsynVoiceData) msg.obj;
				// arg1 is loadVoiceFromUrl's result: 0 on success, -1 on any failure.
				if (msg.arg1 != 0) {
					// 语音下载失败
					vd.cb.voiceLoaded(null, vd.voiceUrl);
				} else {
					vd.cb.voiceLoaded(vd.fullFilePath, vd.voiceUrl);
				}

				// The map is keyed by cachedFilePath, so the entry is removed by that path rather
				// than by voiceUrl.
				removeVoiceReqData(vd.cachedFilePath);
			} else if (msg.what == 3) {
				// For stream downloads obj is the cache path used as the map key, not the URL.
				String voiceUrl = (String) msg.obj;
				AsynVoiceData vd2 = getVoiceReqData(voiceUrl);
				if (vd2 != null) {
					// cb is null after cancelStreamVoicePlaying; the entry is still removed below.
					if (vd2.cb != null) {
						if (msg.arg1 != 0) {
							// 语音下载失败
							vd2.cb.voiceLoaded(null, vd2.voiceUrl);
						} else {
							// On success the callback gets the bare-hash path, where the stream
							// was written and registered.
							vd2.cb.voiceLoaded(vd2.cachedFilePath, vd2.voiceUrl);
						}
					}

					removeVoiceReqData(voiceUrl);
				}
			} else if (msg.what == 4) {
				String voiceUrl = (String) msg.obj;
				AsynVoiceData vd = getVoiceReqData(voiceUrl);
				if (vd != null) {
					// arg2 is 1 only in the final message after the last read; arg1 is the total
					// bytes written so far.
					vd.isEnd = msg.arg2 == 0 ? false : true;
					vd.totalLength = msg.arg1;
					// Progress is stored even while cancelled, so loadStreamVoice can replay it
					// when the same URL is requested again.
					if (vd.cb != null && !vd.isCancelStreamPlaying) {
						if (vd.cb instanceof StreamVoiceCallback) {
							StreamVoiceCallback cb = (StreamVoiceCallback) vd.cb;
							cb.voiceLoadedData(vd.cachedFilePath, msg.arg1,
									msg.arg2 == 0 ? false : true);
						}
					}
				}
			}
		}
	};

	/**
	 * 获取单例
	 */
	public static AsyncImageLoader getSingleton() {
		if (sSingleton == null) {
			sSingleton = new AsyncImageLoader();
		}

		return sSingleton;
	}

	private AsyncImageLoader() {
		// 初始化并开启多线程
		if (MaxCacheSize <= 0) {
			// Example: a memory class of 64 gives 1024 × 1024 × 64 / 10 = 6710886 bytes; the
			// product is computed in int before boxing.
			MaxCacheSize = Long.valueOf(1024 * 1024
					* Utils.getMemoryClass(GlobalContextHelper.getContext())
					/ 10);
			Log.d("", "MaxCacheSize=" + MaxCacheSize);
		}

		// If openCache returns null here, workers take image tasks but post nothing for them.
		File imgCacheDir = new File(FileManager.getImageCachePath(GlobalContextHelper.getContext()));
		imageDiskCache = DiskLruCache.openCache(GlobalContextHelper.getContext(), imgCacheDir,
				DEFAULT_IMAGE_DISK_CACHE_SIZE);

		File sndCacheDir = new File(FileManager.getVoiceCachePath(GlobalContextHelper.getContext()));

		voiceDiskcache = DiskLruCache.openCache(GlobalContextHelper.getContext(), sndCacheDir,
				DEFAULT_VOICE_DISK_CACHE_SIZE);

		// All ten threads share workList and loop forever.
		for (int i = 0; i < maxLoadingThread; i++) {
			Thread t = new Thread("AsyncImageLoaderThread_" + i) {
				// Per-thread download buffer handed to loadImageFromUrl, so threads never share
				// one.
				private byte[] buffer = new byte[4096];

				@Override
				public void run() {
					while (true) {
						AsyncImage asyncImage = getTask();
						// getTask returns null only if its wait was interrupted with the list
						// still empty; the short sleep then retries.
						if (asyncImage == null) {
							try {
								sleep(1);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}

						if (imageDiskCache != null) {
							Bitmap image = null;
							String filePath = null;

							// Any URL not starting with "http" is taken as a local file path and
							// used only if the file exists and is non-empty.
							if (!asyncImage.imgUrl.startsWith("http")) {
								// loading local image
								File testFile = new File(asyncImage.imgUrl);
								if (testFile.exists() && testFile.length() > 0) {
									filePath = asyncImage.imgUrl;
								} else {
									filePath = null;
								}
							} else {
								// The cache name is the URL's MD5 plus its extension; a missing
								// extension or one longer than four characters becomes jpg.
								// Example: ".../a.jpeg" keeps jpeg, ".../a.image" becomes jpg.
								String fileName = MD5.compute(asyncImage.imgUrl);
								String extName = getFileExtName(asyncImage.imgUrl);
								if (extName == null || extName.length() > 4) {
									extName = "jpg";
								}
								
								extName = '.' + extName;
								String fullFileName = fileName + extName;
								// A null result means the disk cache has no entry under this name,
								// which triggers the download below.
								filePath = imageDiskCache
										.getFileName(fullFileName);

								// The download is written under the bare hash and renamed to hash
								// plus extension only after it completes, so a partial file never
								// sits at the final path.
								if (filePath == null && imageDiskCache != null) {
									String cacheFilePath = imageDiskCache
											.createFilePath(fileName);
									filePath = imageDiskCache
											.createFilePath(fullFileName);

									String retFileName = loadImageFromUrl(
											asyncImage.imgUrl, cacheFilePath,
											asyncImage.loadListener, buffer);
									showCacheInfo();
									// retFileName is null when the download failed or came up
									// shorter than its Content-Length; then the rename and
									// registration are skipped.
									if (retFileName != null) {
										File file = new File(cacheFilePath);
										File newFile = new File(filePath);
										file.renameTo(newFile);
										imageDiskCache.putfile(fullFileName,
												filePath);
									}
								}
							}

							// reqWidth and reqHeight were set by loadDrawable, defaulting to
							// screen size, so decoding is sampled toward that size.
							if (filePath != null) {
								image = Utils.decodeSampledBitmapFromFile(
										filePath, asyncImage.reqWidth,
										asyncImage.reqHeight);
							}

							asyncImage.image = image;

							// onEndLoad runs on this worker thread, before the handler delivers
							// the bitmap.
							if (asyncImage.loadListener != null) {
								asyncImage.loadListener.onEndLoad();// 停止加载框
							}
							// Posted even when image is null, so waiting callbacks run for every
							// task that reaches here.
							Message message = handler.obtainMessage(0,
									asyncImage);
							handler.sendMessage(message);
						}
					}
				}
			};

			t.start();

		}
	}

	/**
	 * 取出加载请求，没有请求时等待
	 * 
	 * @return 加载请求
	 */
	private AsyncImage getTask() {
		// Workers block here until putTask adds a request and calls notify.
		synchronized (workList) {
			try {
				while (workList.isEmpty()) {
					workList.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			AsyncImage image = null;

			// Rechecked because an interrupt can end the wait with the list still empty.
			if (!workList.isEmpty()) {
				image = workList.removeFirst();
			}

			return image;
		}
	}

	/***
	 * 把回调所需要的数据加入到AsyncImageLoader全局变量里面，以便在图片加载成功后能从该全局变量读取。
	 */
	private void putTask(AsyncImage t) {
		// Only the first request for a URL is queued; later ones just add their callback and view
		// to the waiting list.
		if (tempCache.containsKey(t.imgUrl)) {
			tempCache.get(t.imgUrl).add(t);
		} else {
			ArrayList<AsyncImage> asyncImages = new ArrayList<AsyncImage>();
			asyncImages.add(t);
			tempCache.put(t.imgUrl, asyncImages);
			// notify wakes a single worker, enough for the single request added.
			synchronized (workList) {
				workList.addFirst(t);
				// 唤醒一个等待中的加载线程
				workList.notify();
			}
		}
	}

	/***
	 * 得到语音的数据
	 * 
	 * @return
	 */
	private AsynVoiceData getVoiceReqData(String url) {
		if (url == null)
			return null;
		if (mapUrlToReqData.containsKey(url)) {
			return mapUrlToReqData.get(url);
		}
		return null;
	}

	/**
	 * Keys by cachedFilePath, the same path every lookup builds with createFilePath on the bare
	 * hash.
	 */
	private void putVoiceReqData(AsynVoiceData reqData) {
		mapUrlToReqData.put(reqData.cachedFilePath, reqData);
	}

	private void removeVoiceReqData(String url) {
		if (getVoiceReqData(url) != null)
			mapUrlToReqData.remove(url);
	}

	/**
	 * 接口: 图片加载完成回调接口
	 * 
	 */
	public interface ImageCallback {
		public void imageLoaded(Bitmap imageDrawable, ImageView imageView,
				String imageUrl);
	}

	/**
	 * 下载语音，下载完成后回调
	 * 
	 * @param voiceUrl
	 * @param voiceCallback
	 */
	public synchronized void loadVoice(final String voiceUrl,
			VoiceCallback voiceCallback) {
		// 首先检测缓存
		if (voiceDiskcache != null) {
			// A local path is passed back as itself only if the file exists and is non-empty;
			// otherwise no callback is made.
			if (!voiceUrl.startsWith("http")) {
				File testFile = new File(voiceUrl);
				if (testFile.exists() && testFile.length() > 0) {
					voiceCallback.voiceLoaded(voiceUrl, voiceUrl);
				}
			} else {

				String extName = getFileExtName(voiceUrl);
				// A remote URL with no dot gets no download and no callback. One whose last dot
				// comes before its last slash is kept under the bare hash.
				if (voiceUrl.indexOf('.') != -1) {
					extName = extName == null ? "" : '.' + extName;
					final String fileName = MD5.compute(voiceUrl);
					final String fullFileName = fileName + extName;
					final String fullFilePath = voiceDiskcache
							.getFileName(fullFileName);
					// Cache hit: the callback runs synchronously on the caller's thread.
					if (fullFilePath != null) {
						// 本地有缓存，不需要下载
						voiceCallback.voiceLoaded(fullFilePath, voiceUrl);
					} else {
						// The download goes to the bare-hash path, which is also the key for
						// finding a download already in progress.
						final String fullFilePath2 = voiceDiskcache
								.createFilePath(fullFileName);
						final String cacheFilePath = voiceDiskcache.createFilePath(fileName);
						// 在列表中查看是否已经在下载
						AsynVoiceData vd = getVoiceReqData(cacheFilePath);// 根据缓存路径
																			// 从列表中取数据
						if (vd != null) {
							// This replaces the earlier callback, so only the latest caller is
							// told when that download ends.
							vd.cb = voiceCallback;// 对列表中的数据添加回调类

						} else {
							final AsynVoiceData newVd = new AsynVoiceData();
							newVd.cb = voiceCallback;
							newVd.voiceUrl = voiceUrl;
							newVd.cachedFilePath = cacheFilePath;
							newVd.fullFileName = fullFileName;// 文件名
							newVd.fullFilePath = fullFilePath2;// 全路径名
							putVoiceReqData(newVd);
							// One new thread per voice download, separate from the image worker
							// pool.
							Thread t = new Thread() {
								public void run() {
									int ret = loadVoiceFromUrl(newVd.voiceUrl,
											newVd.cachedFilePath);// 下载
									// Only a complete download is renamed to hash plus extension
									// and registered; the handler then reports fullFilePath on
									// success or null on failure.
									if (ret == 0) {
										File file = new File(newVd.cachedFilePath);
										File newFile = new File(newVd.fullFilePath);
										file.renameTo(newFile);
										voiceDiskcache.putfile(newVd.fullFileName, newVd.fullFilePath);
									}

									Message message = handler.obtainMessage(2,
											newVd);
									message.arg1 = ret;
									handler.sendMessage(message);
	
								}
							};
							t.start();// 下载开始
						}
					}

				}
			}
		}
	}

	public int loadStreamVoice(final String voiceUrl,
			StreamVoiceCallback voiceCallback) {
		// Returns 1 when the voice is already local and voiceFromLocal was called synchronously, 3
		// when a stream download was started or is already running, and 2 for a non-http path with
		// no non-empty file. Remote lookups use the bare hash that stream downloads register
		// under, not the hash plus extension that loadVoice uses.
		String cacheName = getLocalVoiceFileNameFromUrl(voiceUrl);
		if (cacheName != null) {
			voiceCallback.voiceFromLocal(cacheName, voiceUrl);
			return 1;
		} else if (voiceUrl.startsWith("http")) {
			final String localPath = voiceDiskcache.createFilePath(MD5
					.compute(voiceUrl));
			AsynVoiceData vd = getVoiceReqData(localPath);// 根据缓存路径 从列表中取数据
			// A running download for the same URL takes this callback and is un-cancelled; with at
			// least 9216 bytes already written, current progress is replayed at once.
			if (vd != null) {
				vd.cb = voiceCallback;// 对列表中的数据添加回调类
				vd.isCancelStreamPlaying = false;
				if (vd.totalLength >= streamBufCap)
					voiceCallback.voiceLoadedData(vd.cachedFilePath,
							vd.totalLength, vd.isEnd);
			} else {
				final AsynVoiceData newVd = new AsynVoiceData();
				newVd.cb = voiceCallback;
				newVd.voiceUrl = voiceUrl;
				newVd.cachedFilePath = localPath;
				newVd.totalLength = 0;
				newVd.isEnd = false;
				newVd.isCancelStreamPlaying = false;
				this.putVoiceReqData(newVd);
				final String threadUrl = voiceUrl;

				// Progress arrives through handler message 4 and completion through message 3,
				// both carrying localPath.
				Thread t = new Thread() {
					public void run() {
						int ret = loadStreamVoiceFromUrl(threadUrl, localPath);

						Message message = handler.obtainMessage(3, localPath);
						message.arg1 = ret;
						handler.sendMessage(message);
					}
				};
				t.start();
			}

			return 3;

		} else {
			return 2;
		}
	}

	public void updateStreamCallback(String voiceUrl,
			StreamVoiceCallback voiceCallback) {
		if (voiceUrl == null)
			return;

		// Hashes the URL to the same cache path loadStreamVoice used, so it finds that download's
		// entry; nothing happens if none is running.
		String localPath = voiceDiskcache.createFilePath(MD5
				.compute(voiceUrl));
		AsynVoiceData vd = getVoiceReqData(localPath);// 根据缓存路径 从列表中取数据
		if (vd != null) {
			vd.cb = voiceCallback;// 对列表中的数据添加回调类
		}
	}

	public void cancelStreamVoicePlaying(String voiceUrl) {
		if (voiceUrl == null)
			return;
		// The argument is used directly as the map key, so it matches only when it is the cache
		// path; clearing cb stops progress and completion callbacks.
		AsynVoiceData vd = getVoiceReqData(voiceUrl);// 根据缓存路径 从列表中取数据
		if (vd != null) {
			vd.cb = null;
		}
	}

	public void cancelAllStreamVoicePlayingExcept(String voiceUrl) {
		// Flags each pending voice download whose cache path differs from the argument as
		// cancelled and tells its stream callback; the matching entry is un-cancelled. Downloads
		// keep running either way.
		Set<String> keySet = mapUrlToReqData.keySet();
		Iterator<String> iterator = keySet.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			AsynVoiceData responseCode = mapUrlToReqData.get(key);
			if (responseCode != null
					&& !responseCode.cachedFilePath.equals(voiceUrl)) {
				responseCode.isCancelStreamPlaying = true;
				if (responseCode.cb != null) {
					if (responseCode.cb instanceof StreamVoiceCallback) {
						StreamVoiceCallback cb = (StreamVoiceCallback) responseCode.cb;
						cb.cancelStreamVoicePlaying();
					}
				}
			} else {
				responseCode.isCancelStreamPlaying = false;
			}
		}
	}

	private String getFileExtName(String fileName) {
		int index = fileName.lastIndexOf('.');
		// "a.b.mp3" yields "mp3". A string with no dot after its last slash yields null.
		return index == -1 || index < fileName.lastIndexOf('/') ? null
				: fileName.substring(index + 1);
	}

	private String getLocalVoiceFileNameFromUrl(String url) {
		// Remote URLs are looked up under the bare hash, matching stream downloads; a missing
		// entry yields null.
		if (url.startsWith("http")) {
			url = voiceDiskcache.getFileName(MD5.compute(url));
		} else {
			File testFile = new File(url);
			if (testFile.exists() && testFile.length() > 0) {
				// leave as it be
			} else {
				url = null;
			}
		}
		return url;
	}

	/**
	 * 检测本地是否已经存在image
	 * 
	 * @param url
	 * @return null或者这个文件全路径
	 */
	public String getLocalImageFileNameFromUrl(String url) {
		// Same naming as the worker threads, hash plus extension with jpg as fallback, so it finds
		// files they stored; with no disk cache an http URL falls to the local-file check and
		// yields null.
		if (url.startsWith("http") && imageDiskCache != null) {
			String extName = getFileExtName(url);
			if (extName == null || extName.length() > 4) {
				extName = "jpg";
			}
			url = imageDiskCache.getFileName(MD5.compute(url) + '.' + extName);
		} else {
			File testFile = new File(url);
			if (testFile.exists() && testFile.length() > 0) {
				// leave as it be
			} else {
				url = null;
			}
		}

		return url;
	}

	/**
	 * 加载图片的方法 如果图片存在，返回Bitmap; 如果不存在返回null,然后由后台线程去下载图片，下载完成后调用回调函数 ；
	 * 
	 * @param imageUrl
	 *            图片的http路径
	 * @param imageCallback
	 *            回调处理类
	 * @return Bitmap
	 */
	@Deprecated
	public Bitmap loadDrawable(final String imageUrl, ImageView imageView,
			int reqWidth, int reqHeight, final ImageCallback imageCallback) {
		// Delegates with no load listener; the chain ends in the eight-argument overload with
		// justPreloading false and memory caching on.
		return loadDrawable(imageUrl, imageView, reqWidth, reqHeight,
				imageCallback, null);
	}

	/**
	 * 加载图片的方法 如果图片存在，返回Bitmap; 如果不存在返回null,然后由后台线程去下载图片，下载完成后调用回调函数 ；
	 * 
	 * @param imageUrl
	 *            图片的http路径
	 * @param imageCallback
	 *            回调处理类
	 * @return Bitmap
	 */
	@Deprecated
	public Bitmap loadDrawable(final String imageUrl,
			final ImageView imageView, final ImageCallback imageCallback) {
		// Passing 0 for both sizes makes the request decode toward the screen size.
		return loadDrawable(imageUrl, imageView, 0, 0, imageCallback, null);
	}

	/**
	 * 加载图片的方法 如果图片存在，返回Bitmap; 如果不存在返回null,然后由后台线程去下载图片，下载完成后调用回调函数 ；
	 * 
	 * @param imageUrl
	 *            图片的http路径
	 * @param imageCallback
	 *            回调处理类
	 * @return Bitmap
	 */
	@Deprecated
	private Bitmap loadDrawable(final String imageUrl,
			final ImageView imageView, int reqWidth, int reqHeight,
			final ImageCallback imageCallback,
			OnImageLoadListener loadImageListener) {
		return loadDrawable(imageUrl, imageView, false, true, reqWidth,
				reqHeight, imageCallback, loadImageListener);
	}

	@Deprecated
	private Bitmap loadDrawable(final String imageUrl,
			final ImageView imageView, final boolean justPreloading,
			final boolean isMemoryCache, final int requestWidth,
			final int requestHeight, final ImageCallback imageCallback,
			OnImageLoadListener loadImageListener) {
		// Returns the bitmap only on a memory-cache hit, after also passing it to imageCallback;
		// on a miss it queues a request and returns null, and the callback runs later on the
		// handler thread.
		if (imageUrl == null || "".equals(imageUrl)) {
			return null;
		}
		// Marks the URL busy so preloading skips it; the handler clears it when a queued load
		// finishes, while a memory-cache hit returns without clearing it.
		preloadingSet.add(imageUrl);

		Bitmap drawable = null;

		try {
			if (loadImageListener != null) {
				loadImageListener.onStartLoad();
			}

			drawable = getImageCache(imageUrl);
			if (drawable != null) { // 如果存在缓存中就直接返回
				// The image_tag_id tag is "1" when the view was served from memory and "0" while a
				// load is pending.
				if (imageView != null) {
					imageView.setTag(R.id.image_tag_id, "1");
				}
				imageCallback.imageLoaded(drawable, imageView, imageUrl);

				if (loadImageListener != null) {
					loadImageListener.onEndLoad();
				}

				return drawable;
			}

			// 下面用来启多个线程下载图片使用,并且自动对图片缓存
			if (imageView != null) {
				imageView.setTag(R.id.image_tag_id, "0");
			}
			AsyncImage asyncImage = new AsyncImage();
			asyncImage.imageView = imageView;
			asyncImage.imageCb = imageCallback;
			asyncImage.imgUrl = imageUrl;
			asyncImage.loadListener = loadImageListener;
			asyncImage.justPreloading = justPreloading;
			asyncImage.isMemoryCache = isMemoryCache;

			// A size of 0 or less means screen size; example: requestWidth 0 on a 1080-pixel-wide
			// screen gives reqWidth 1080.
			int sreenWidth = requestWidth <= 0 ? GlobalContextHelper
					.getSingleton().getScreenWidth() : requestWidth;
			int sreenHeight = requestHeight <= 0 ? GlobalContextHelper
					.getSingleton().getScreenHeight() : requestHeight;

			asyncImage.reqWidth = sreenWidth;
			asyncImage.reqHeight = sreenHeight;

			putTask(asyncImage);

			return null;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Reached only when something above threw, so the listener still gets its end signal.
		if (loadImageListener != null) {
			loadImageListener.onEndLoad();
		}
		return null;

	}

	/**
	 * 线程使用的方法，去下载图片并保存到指定路径
	 * 
	 * @param url
	 * @return 保存的文件路径，失败或下载不完整时为null
	 */
	private String loadImageFromUrl(String url, String savedFileName,
			OnImageLoadListener loadListener, byte[] buffer) {
		InputStream i = null;
		FileOutputStream baos = null;

		try {
			int bytesRead = 0;
			float nAlreadyLoaded = 0;

			HttpURLConnection urlcon = Http.getOkHttpClient().open(
					new URL(AVC.redircetResourceUrl(url)));
			// getContentLength gives -1 when the length is unknown; the loop then reads to end of
			// stream and the completeness check is skipped.
			int fileLength = urlcon.getContentLength();
			// A first getInputStream failure is ignored and the call retried once; a second
			// failure is caught below and returns null.
			try {
				i = urlcon.getInputStream();
			} catch (Exception e) {
			}

			if (i == null) {
				i = urlcon.getInputStream();
			}
			baos = new FileOutputStream(savedFileName);

			// With a known positive length the loop stops once that many bytes are read; with 0 or
			// -1 it reads until end of stream.
			do {
				bytesRead = i.read(buffer);
				if (bytesRead == -1)
					break;
				baos.write(buffer, 0, bytesRead);
				nAlreadyLoaded += bytesRead;
				if (loadListener != null) {
					// Example: 3000 of 12000 bytes gives 3000 / 12000 × 100 = 25.
					int nProcess = (int) (nAlreadyLoaded / fileLength * 100);
					loadListener.onProcess(nProcess, nAlreadyLoaded, fileLength);
				}
			} while (fileLength == 0 || fileLength != nAlreadyLoaded);

			// The stream ended before Content-Length bytes arrived; the file is closed before it
			// is deleted.
			if (fileLength > 0 && fileLength != nAlreadyLoaded) {
				// 下载不完整，删除文件
				baos.close();
				baos = null;
				File cacheFile = new File(savedFileName);
				cacheFile.delete();
				Log.d("asyncImageLoader", "patial file downloaded fileLength:"
						+ fileLength + ", donwloaded:" + nAlreadyLoaded);
				return null;
			}
		} catch (MalformedURLException e1) {
			return null;
		} catch (IOException e1) {
			return null;
		} catch (Exception e) {
			return null;
		} finally {
			// A close failure also returns null, overriding an otherwise successful result.
			try {
				if (i != null) {
					i.close();
				}

				if (baos != null) {
					baos.close();
				}
			} catch (IOException e) {
				return null;
			}
		}

		// Success returns the given path, which the worker then renames.
		return savedFileName;
	}

	/**
	 * 先加载小图，再根据需要加载大图
	 * 
	 * @param smallUrl
	 *            小图的http路径
	 * @param bigUrl
	 *            大图的http路径
	 * @param imageCallback
	 *            回调处理类
	 */
	@Deprecated
	public void loadDrawableBig(final String smallUrl, final String bigUrl,
			final ImageView imageView, final int reqWidth, final int reqHeight,
			final boolean isLoadbig, final ImageCallback imageCallback) {
		if (smallUrl != null && !"".equals(smallUrl)) {
			if (bigUrl != null && !"".equals(bigUrl)) {
				// A cached big image wins and is the only one delivered.
				Bitmap drawable = getImageCache(bigUrl);
				if (drawable != null) {
					imageCallback.imageLoaded(drawable, imageView, bigUrl);
					return;
				}
			}

			Bitmap drawable = getImageCache(smallUrl);
			if (drawable != null) {
				imageCallback.imageLoaded(drawable, imageView, smallUrl);
				// The small image is delivered first, then the big one is requested with the same
				// callback, so imageCallback runs again when it arrives.
				if (isLoadbig && bigUrl != null && !"".equals(bigUrl)) {
					loadDrawable(bigUrl, imageView, false, true, reqWidth,
							reqHeight, imageCallback, null);
				}

				return;
			} else {
				// Neither image is cached: the small one loads with a wrapper callback that drops
				// the small bitmap and starts the big load, so imageCallback only receives the big
				// image.
				if (isLoadbig && bigUrl != null && !"".equals(bigUrl)) {
					loadDrawable(smallUrl, imageView, reqWidth, reqHeight,
							new ImageCallback() {
								@Override
								public void imageLoaded(Bitmap imageDrawable,
										ImageView imageView, String imageUrl) {
									loadDrawable(bigUrl, imageView, false,
											true, reqWidth, reqHeight,
											imageCallback, null);
								}
							});
				} else {
					loadDrawable(smallUrl, imageView, reqWidth, reqHeight,
							imageCallback);
				}
			}
		} else {
			// An empty or null small URL calls back at once with a null bitmap and an empty URL.
			imageCallback.imageLoaded(null, imageView, "");
		}
	}

	public static interface VoiceCallback {
		public void voiceLoaded(String localPath, String url);
	}

	/**
	 * Stream callbacks get voiceFromLocal for local files, voiceLoadedData for progress,
	 * voiceLoaded at the end, and cancelStreamVoicePlaying when cancelAllStreamVoicePlayingExcept
	 * flags their download.
	 */
	public static interface StreamVoiceCallback extends VoiceCallback {
		public void voiceFromLocal(String localPath, String voiceUrl);

		public void voiceLoadedData(String localPath, int totalLength,
				boolean isEnd);

		public void cancelStreamVoicePlaying();
	}

	private int loadVoiceFromUrl(String url, String saveFile) {

		// Returns 0 only after reading to end of stream; any exception or close failure gives -1.
		int ret = -1;
		InputStream is = null;
		FileOutputStream baos = null;
		try {
			String finalUrl = AVC.redircetResourceUrl(url);

			Http.HttpBuilder httpBuilder = new Http.HttpBuilder(finalUrl);
			is = httpBuilder.getStream();

			baos = new FileOutputStream(saveFile);

			int bytesRead = 0;
			byte[] buffer = new byte[4096];
			do {
				bytesRead = is.read(buffer);
				if (bytesRead == -1)
					break;
				baos.write(buffer, 0, bytesRead);
			} while (true);
			ret = 0;
		} catch (MalformedURLException e1) {
		} catch (IOException e1) {
		} catch (Exception e) {
		} finally {
			try {
				if (is != null) {
					is.close();
				}

				if (baos != null) {
					baos.close();
				}
			} catch (IOException e) {
				return -1;// 失败，返回
			}
		}

		return ret;
	}

	private int loadStreamVoiceFromUrl(String url, String saveFile) {

		// Writes the stream to saveFile while posting progress; on success the file is registered
		// under the bare URL hash, on failure the partial file is deleted.
		int ret = -1;
		InputStream is = null;
		FileOutputStream baos = null;
		int totalLength = 0;
		boolean isFailed = false;
		try {

			String finalUrl = AVC.redircetResourceUrl(url);

			Http.HttpBuilder httpBuilder = new Http.HttpBuilder(finalUrl);
			is = httpBuilder.getStream();

			baos = new FileOutputStream(saveFile);// 直接写文件

			int bytesRead = 0;
			int pre = 0;
			byte[] buffer = new byte[4096];
			do {
				bytesRead = is.read(buffer);
				if (bytesRead == -1)
					break;// 读取完毕

				// 以下数据进行回调
				baos.write(buffer, 0, bytesRead);
				totalLength += bytesRead;

				// pre counts bytes since the last message. Example with 4096-byte reads: 4096,
				// then 8192, both under 9216; the third read makes 12288, so a message with total
				// 12288 goes out and pre resets to 0.
				if (pre + bytesRead >= streamBufCap) {
					Message message = handler.obtainMessage(4, saveFile);
					message.arg1 = totalLength;
					message.arg2 = 0;
					pre = 0;
					handler.sendMessage(message);
				} else {
					pre += bytesRead;
				}
			} while (true);
			// This final message has arg2 = 1 and is posted before the streams close and the file
			// is registered in finally.
			Message message = handler.obtainMessage(4, saveFile);
			message.arg1 = totalLength;
			message.arg2 = 1;
			handler.sendMessage(message);
			ret = 0;
		} catch (MalformedURLException e1) {
			isFailed = true;
		} catch (IOException e1) {
			isFailed = true;
		} catch (Exception e) {
			isFailed = true;
		} finally {
			try {
				if (is != null) {
					is.close();
				}

				if (baos != null) {
					baos.close();
				}

				if (isFailed) {
					deleteFile(saveFile);
				} else {
					voiceDiskcache.putfile(MD5.compute(url), saveFile);
				}
			} catch (IOException e) {
				return -1;// 失败，返回
			}
		}

		return ret;
	}

	/**
	 * Synchronized on the loader instance, the same lock loadVoice holds.
	 */
	private synchronized void deleteFile(String filePath) {
		File file = new File(filePath);
		if (file != null) {
			file.delete();
		}
	}

	/**
	 * 将图片放入缓存
	 * 
	 * @param key
	 * @param bm
	 * @return
	 */
	public boolean putImageCache(String key, Bitmap bm) {
		// Returns false for a null key or one already cached; an existing entry is neither
		// replaced nor moved in the order.
		if (key == null) {
			if (LogUtility.isEnable()) {
				LogUtility.trace("key is null. " + bm);
			}
			return false;
		}

		if (imageCache.containsKey(key)) {
			return false;
		}
		// Evicts from the front of cacheTimestamp, the least recently used, until the total is at
		// or under the cap; the check runs before adding, so the new bitmap can push the total
		// past MaxCacheSize.
		while (!imageCache.isEmpty() && !cacheTimestamp.isEmpty()
				&& currentCachedBitmapSize > MaxCacheSize) {
			String url = cacheTimestamp.remove(0);
			if (url == null) {
				if (LogUtility.isEnable()) {
					LogUtility.trace("url is null");
				}
			} else {
				Bitmap cachedBitmap = imageCache.get(url);
				imageCache.remove(url);
				if (cachedBitmap != null)
					currentCachedBitmapSize -= Utils
							.getBitmapSize(cachedBitmap);
			}
		}

		showCacheInfo();
		currentCachedBitmapSize += Utils.getBitmapSize(bm);

		cacheTimestamp.add(key);
		imageCache.put(key, bm);
		return true;
	}

	/**
	 * Empty; calls to it have no effect.
	 */
	public void showCacheInfo() {
	}

	/**
	 * 根据图片地址从已保存的对象中取得图片对象
	 * 
	 * @param key
	 *            map中保存的时以地址为键，图片为值的对象
	 * @return
	 */
	public Bitmap getImageCache(String key) {

		// A hit moves the key to the end of cacheTimestamp, making it the last to be evicted.
		if (imageCache.containsKey(key)) {
			cacheTimestamp.remove(key);
			cacheTimestamp.add(key);

			return imageCache.get(key);
		}

		return null;

	}

	public void removeImageCache(String key) {
		// Map, order list and size total are updated together so they stay consistent.
		if (key == null)
			return;
		if (imageCache.containsKey(key)) {
			cacheTimestamp.remove(key);

			Bitmap cachedBitmap = imageCache.get(key);
			imageCache.remove(key);
			if (cachedBitmap != null)
				currentCachedBitmapSize -= Utils.getBitmapSize(cachedBitmap);
		}
	}

	/**
	 * 获取任何缓存的图片
	 * 
	 * @return
	 */
	public Bitmap getAnyCache() {
		// imageCache is a TreeMap, so this returns the bitmap of the lexicographically smallest
		// URL and refreshes its place in the order.
		if (!imageCache.keySet().isEmpty()) {
			Iterator<String> it = imageCache.keySet().iterator();
			String url = it.next();
			return getImageCache(url);
		}

		return null;
	}

	public void preloading(String imageUrl) {

		// Skips URLs already loading; the image decodes toward screen size with no view or
		// listener, and both this callback and the handler clear the URL when the load ends.
		if (imageUrl == null || imageUrl.length() == 0
				|| preloadingSet.contains(imageUrl))
			return;
		preloadingSet.add(imageUrl);

		loadDrawable(imageUrl, null, true, true, 0, 0,
				new ImageCallback() {
					@Override
					public void imageLoaded(Bitmap imageDrawable,
							ImageView imageView, String imageUrl) {
						preloadingSet.remove(imageUrl);
					}
				}, null);
	}

	public void preloadVoice(String voiceUrl) {
		// Shares preloadingSet with images; the URL is cleared only when loadVoice calls back, so
		// a missing local path or a remote URL without a dot stays in the set and later calls
		// return at once.
		if (voiceUrl == null || voiceUrl.length() == 0
				|| preloadingSet.contains(voiceUrl))
			return;
		preloadingSet.add(voiceUrl);
		loadVoice(voiceUrl, new VoiceCallback() {

			@Override
			public void voiceLoaded(String localPath, String url) {
				preloadingSet.remove(url);
			}
		});
	}
}
