/*
 * Local HTTP proxy for HLS video. A player asks it for playlist (.m3u8) and segment (.ts) URLs of
 * the form /uidHex/name, and it serves them from a cache directory or fetches them from the API
 * host under /hcloud/. Playlists are cached and rewritten so their segment lines point back at
 * this proxy; low-index segments are cached and the rest are streamed straight through. A private
 * looper thread owns a Handler that preloads a playlist and its first segments on Wi-Fi and prunes
 * the cache once a day. Cache recency is tracked through file modification times, which each cache
 * hit refreshes.
 */
package com.fenlabex.videoalbum.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fenlabex.service.Http;
import com.fenlabex.settings.preference.SettingsSharePreferences;
import com.fenlabex.utils.AVC;
import com.fenlabex.utils.LogUtility;
import com.global.context.helper.GlobalContextHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import fi.iki.elonen.NanoHTTPD;

public class VideoHttpProxyServer extends NanoHTTPD implements Handler.Callback {

    private static final String TAG = "VideoHttpProxyServer";
    /**
     * This is 256 MiB, checked against the running total in cleanCache.
     */
    private static final int MAX_CACHE_SIZE = 256 * 1024 * 1024;
    /**
     * Fourteen days in milliseconds (1209600000); the trailing L makes the last multiplication
     * long.
     */
    private static final long MAX_CACHE_TIME = 14 * 24 * 3600 * 1000L;
    /**
     * procTsRequest caches segments whose index is at most this value, and the preload fetches
     * this many segment lines.
     */
    private static final int MAX_CACHE_SEGMENT = 2;
    /**
     * Chosen by AVC.isDev and AVC.isAlpha. VIDEO_URL_LOCAL_PREFIX is built from it, which works
     * because this static block runs before that field's initializer.
     */
    static int port;
    static {
        if (AVC.isDev()) {
            port = 18532;
        } else if (AVC.isAlpha()) {
            port = 18533;
        } else {
            port = 18534;
        }
    }

    private static final String VIDEO_URL_LOCAL_PREFIX = "http://127.0.0.1:" + port + "/";
    private static final String VIDEO_URL_SERVER_PREFIX = AVC.getApiHost() + "/hcloud/";

    private File cacheDir;
    private Handler cacheHandler = null;
    /**
     * Runs a looper whose Handler uses this server as its callback; cacheHandler is assigned on
     * this thread and polled by start.
     */
    private Thread handlerThread = new Thread("video_cache_thread") {
        public void run() {
            Looper.prepare();
            cacheHandler = new Handler(VideoHttpProxyServer.this);
            Looper.loop();
        }
    };

    public VideoHttpProxyServer(File cacehDir) {
        // Alpha builds pass a null host; all other builds bind only to the loopback address.
        super(AVC.isAlpha() ? null : "127.0.0.1", port);
        this.cacheDir = cacehDir;
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            // Example: /abc/p.m3u8 gives fileName p.m3u8 and uidHex abc, while /p.m3u8 leaves an
            // empty prefix with no slash and falls through to the 404.
            String url = session.getUri();
            if (url.endsWith(".m3u8")) {
                String fileName = url.substring(url.lastIndexOf("/") + 1);
                String another = url.substring(0, url.lastIndexOf("/"));
                int index = another.lastIndexOf("/");
                if (index >= 0) {
                    String uidHex = another.substring(index + 1);
                    return procM3u8Request(uidHex, fileName);
                }
            } else if (url.endsWith(".ts")) {
                String fileName = url.substring(url.lastIndexOf("/") + 1);
                String another = url.substring(0, url.lastIndexOf("/"));
                int index = another.lastIndexOf("/");
                if (index >= 0) {
                    String uidHex = another.substring(index + 1);
                    return procTsRequest(uidHex, fileName);
                }
            }
        } catch (Exception e) {
            // Any exception, including a rejected cache name or an HTTP error, is logged and ends
            // in the 404 below.
            LogUtility.error(TAG, "", e);
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", "error");
    }

    /**
     * Resolves name inside cacheDir and rejects, with FileNotFoundException, any name whose
     * canonical path leaves it, such as ../x. The added trailing separator keeps a sibling
     * directory that shares the prefix, like cache2 next to cache, from passing.
     */
    private File getCacheFile(String name) throws IOException {
        File file = new File(cacheDir, name);
        String basePath = cacheDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new FileNotFoundException("invalid cache file name " + name);
        }
        return file;
    }

    private Response procM3u8Request(String uidHex, String name) throws IOException {
        File file = getCacheFile(name);
        if (!file.exists()) {
            // A playlist is downloaded straight into its final file and kept from then on.
            downloadFile(file, uidHex, name);
        }
        // 将下载的任务放到最前面
        file.setLastModified(System.currentTimeMillis());

        StringBuilder sb = new StringBuilder((int) file.length());
        BufferedReader br = new BufferedReader(new FileReader(file));
        for (String line = br.readLine(); line != null; line = br.readLine()) {
            if (line.startsWith("#"))
                sb.append(line).append("\n");
            else
                sb.append(VIDEO_URL_LOCAL_PREFIX).append(uidHex).append("/").append(line).append("\n");
        }
        br.close();

        return newFixedLengthResponse(Response.Status.OK, "application/vnd.apple.mpegurl", sb.toString());
    }

    private Response procTsRequest(String uidHex, String name) throws IOException {
        Response response = null;
        File file = getCacheFile(name);
        if (file.exists()) {
            // 将下载的任务放到最前面
            file.setLastModified(System.currentTimeMillis());
            FileInputStream is = new FileInputStream(file);
            response = newChunkedResponse(Response.Status.OK, "binary/octet-stream", is);
        } else {
            // 前几个片段下载到缓存, 其余片段直接转发
            try {
                // The index is the text between the last underscore and .ts: s_2.ts gives 2 and is
                // cached, while s_3.ts gives 3 and is forwarded. A name without that pattern
                // throws, is logged, and is also forwarded.
                int index = Integer.parseInt(name.substring(name.lastIndexOf("_") + 1, name.lastIndexOf(".ts")));
                if (index <= MAX_CACHE_SEGMENT) {
                    downloadFile(file, uidHex, name);
                    FileInputStream is = new FileInputStream(file);
                    response = newChunkedResponse(Response.Status.OK, "binary/octet-stream", is);
                }
            } catch (Exception e) {
                LogUtility.error(TAG, "", e);
            }

            if (response == null) {
                // When forwarding, the upstream stream goes into the response without caching, and
                // Content-Length is copied when the server sent one. A non-200 status becomes an
                // IOException and so a 404 from serve.
                String url = VIDEO_URL_SERVER_PREFIX + uidHex + "/" + name;
                Http.HttpBuilder hb = new Http.HttpBuilder(url);
                Http.HttpResult<InputStream> result = hb.getStreamExt();
                if (result.code != 200) {
                    throw new IOException("http error " + result.code);
                }
                InputStream is = result.data;
                List<String> length = result.header.get("Content-Length");
                response = newChunkedResponse(Response.Status.OK, "binary/octet-stream", is);
                if (length != null && !length.isEmpty()) {
                    response.addHeader("Content-Length", length.get(0));
                }
            }
        }

        return response;
    }

    /**
     * Copies the URL body into file in 1 KiB reads. On an IOException the partial file is deleted
     * before rethrowing, so a later request does not treat it as cached; both streams are closed
     * in finally.
     */
    private void downloadFile(File file, String uidHex, String name) throws IOException {
        String url = VIDEO_URL_SERVER_PREFIX + uidHex + "/" + name;

        InputStream is = null;
        FileOutputStream fos = null;
        try {
            Http.HttpBuilder hb = new Http.HttpBuilder(url);
            is = hb.getStream();
            fos = new FileOutputStream(file);
            byte recvData[] = new byte[1024];
            for (int len = is.read(recvData); len != -1; len = is.read(recvData)) {
                fos.write(recvData, 0, len);
            }
            LogUtility.debug(TAG, "download success " + url);
        } catch (IOException e) {
            file.delete();
            throw e;
        } finally {
            if (is != null) is.close();
            if (fos != null) fos.close();
        }
    }

    @Override
    public void stop() {
        super.stop();
        // Quitting the looper ends handlerThread and drops any pending preload and cleanup
        // messages.
        if (cacheHandler != null && cacheHandler.getLooper() != null) {
            cacheHandler.getLooper().quit();
        }
    }

    @Override
    public void start() throws IOException {
        // A Thread can be started only once, so calling start a second time throws
        // IllegalThreadStateException.
        handlerThread.start();
        // Spins until the new thread has created cacheHandler, since posting before that would hit
        // null.
        while (cacheHandler == null) {
            Thread.yield();
        }
        cacheHandler.post(new Runnable() {
            public void run() {
                cleanCache();
                // Reposts itself every 86400000 ms, so cleanup runs at startup and then once a day
                // on the cache thread.
                cacheHandler.postDelayed(this, 86400000);
            }
        });
        super.start();
    }


    /**
     * Queues a preload with what 0 and the hashId as obj, and does nothing when segment preload is
     * disabled in settings. start must already have run, because cacheHandler is created there.
     */
    public void triggerVideoPreload(String hashId) {
        if (SettingsSharePreferences.getSingleInstance().isPreloadSegmentEnabled()) {
            cacheHandler.sendMessage(cacheHandler.obtainMessage(0, hashId));
        }
    }

    /**
     * Wakes the cache thread from its one-minute wait in handleMessage so that a queued preload is
     * retried at once.
     */
    public void notifyNetworkChange() {
        synchronized (VideoHttpProxyServer.class) {
            VideoHttpProxyServer.class.notifyAll();
        }
    }

    private boolean isNetworkSuit4Upload() {
        ConnectivityManager cm =
                (ConnectivityManager) GlobalContextHelper.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // Only an active Wi-Fi network counts; no network, or any other type, returns false.
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    @Override
    public boolean handleMessage(Message msg) {
        String hashId = (String) msg.obj;

        // Off Wi-Fi, the same hashId is queued again and the thread waits up to 60 s or until
        // notifyNetworkChange. This also delays cleanCache, which runs on the same thread.
        if (!isNetworkSuit4Upload()) {
            cacheHandler.sendMessage(cacheHandler.obtainMessage(0, hashId));
            synchronized (VideoHttpProxyServer.class) {
                try {
                    VideoHttpProxyServer.class.wait(60000);
                } catch (InterruptedException e) {
                }
            }
        } else {
            try {
                // The preload always uses the 720p playlist named from the hashId, then downloads
                // up to MAX_CACHE_SEGMENT of its non-comment lines.
                String indexName = hashId + "_720p.m3u8";
                String uidHex = VideoAlbumMetaData.parseHashId2UidHex(hashId);
                checkCacheAndDownload(uidHex, indexName);
                BufferedReader br = new BufferedReader(new FileReader(getCacheFile(indexName)));
                int count = 0;
                for (String line = br.readLine(); line != null && count < MAX_CACHE_SEGMENT; line = br.readLine()) {
                    if (line.startsWith("#"))
                        continue;
                    checkCacheAndDownload(uidHex, line);
                    ++count;
                }
                br.close();
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
                // Other I/O errors retry the same hashId after 3 s; a FileNotFoundException,
                // caught just above, ends this preload with no retry.
                cacheHandler.sendMessageDelayed(cacheHandler.obtainMessage(0, hashId), 3000);
            }
        }

        return true;
    }

    /**
     * Downloads into name.tmp and renames it, so a half-written file never appears under the final
     * name. The finally delete removes any temp file left after a failed download or rename, and
     * an existing file only has its time refreshed.
     */
    private void checkCacheAndDownload(String uidHex, String name) throws IOException {
        File resultFile = getCacheFile(name);
        if (!resultFile.exists()) {
            File tempFile = getCacheFile(name + ".tmp");
            try {
                tempFile.delete();
                downloadFile(tempFile, uidHex, name);
                tempFile.renameTo(resultFile);
            } finally {
                tempFile.delete();
            }
        } else {
            // 将本次发现缓存的放到缓存列表的前面
            resultFile.setLastModified(System.currentTimeMillis());
        }
    }

    /**
     * Temp files are left out of the listing, so downloads in progress are neither counted nor
     * deleted.
     */
    private void cleanCache() {
        // 按文件的最后修改时间进行降序排列
        File[] fileList = cacheDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                return !filename.endsWith(".tmp");
            }
        });
        Arrays.sort(fileList, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                long lastModify1 = lhs.lastModified();
                long lastModify2 = rhs.lastModified();
                if (lastModify1 > lastModify2) {
                    return -1;
                } else if (lastModify1 == lastModify2) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });

        // 移除超时或超过缓存大小部分的文件
        long currentTime = System.currentTimeMillis();
        // The total grows in newest-first order, so once it passes 256 MiB that file and every
        // older one are deleted. Example: 200, 100 and 10 MiB files give totals 200, 300 and 310,
        // so only the first survives. Deleted files still add to the total.
        int cacheSizeSum = 0;
        for (int i = 0; i < fileList.length; ++i) {
            File file = fileList[i];
            long allowTime = currentTime - file.lastModified();
            cacheSizeSum += file.length();
            if (cacheSizeSum > MAX_CACHE_SIZE || allowTime >= MAX_CACHE_TIME) {
                file.delete();
            }
        }
    }

    public static String convertLocalUrl2ServerUrl(String url) {
        int len = VIDEO_URL_LOCAL_PREFIX.length();
        if (len > 0 && url.length() > len) {
            String tmpPrefix = url.substring(0, len);
            if (tmpPrefix.equals(VIDEO_URL_LOCAL_PREFIX)) {
                url = VIDEO_URL_SERVER_PREFIX + url.substring(len);
            }
        }
        return url;
    }

}
