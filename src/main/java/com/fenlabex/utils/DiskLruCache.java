package com.fenlabex.utils;

import android.content.Context;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A folder of cached files, each under its key, trimmed to a size limit by dropping the least
 * recently used file. AsyncImageLoader keeps its downloaded images and voices in two of these.
 */
public class DiskLruCache {

	private final File cacheDir;
	private final long maxCacheByteSize;
	private long cacheByteSize = 0;
	private final Map<String, String> linkedHashMap = new LinkedHashMap<String, String>(32, 0.75f, true);

	private DiskLruCache(File cacheDir, long maxByteSize) {
		this.cacheDir = cacheDir;
		this.maxCacheByteSize = maxByteSize;
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					linkedHashMap.put(file.getName(), file.getAbsolutePath());
					cacheByteSize += file.length();
				}
			}
		}
	}

	/** Opens the cache in cacheDir, made if needed; null where the folder can't be written. */
	public static DiskLruCache openCache(Context context, File cacheDir, long maxByteSize) {
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		if (cacheDir.isDirectory() && cacheDir.canWrite()) {
			return new DiskLruCache(cacheDir, maxByteSize);
		}
		return null;
	}

	/** The path a file of this key has in the cache folder. */
	public String createFilePath(String key) {
		return cacheDir.getAbsolutePath() + File.separator + key;
	}

	/** The path of the cached file of this key, or null where there is none. */
	public synchronized String getFileName(String key) {
		String path = linkedHashMap.get(key);
		if (path != null && new File(path).exists()) {
			return path;
		}
		if (path != null) {
			linkedHashMap.remove(key);
		}
		return null;
	}

	/** Records a file saved under this key, then drops the oldest files past the size limit. */
	public synchronized void putfile(String key, String filePath) {
		if (linkedHashMap.put(key, filePath) == null) {
			cacheByteSize += new File(filePath).length();
		}
		Iterator<Map.Entry<String, String>> it = linkedHashMap.entrySet().iterator();
		while (cacheByteSize > maxCacheByteSize && linkedHashMap.size() > 1 && it.hasNext()) {
			Map.Entry<String, String> eldest = it.next();
			File file = new File(eldest.getValue());
			cacheByteSize -= file.length();
			file.delete();
			it.remove();
		}
	}
}
