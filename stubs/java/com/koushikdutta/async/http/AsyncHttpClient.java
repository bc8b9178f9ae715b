/*
 * Stand-in for AndroidAsync's HTTP client (com.koushikdutta.async.http.AsyncHttpClient), which no
 * registry this build reaches serves: only the file download that DownloadHelper calls. getFile
 * fetches the URL over HTTP on a thread of its own, writes the body into the file, and reports the
 * file, or the failure, to the callback on the main thread.
 */
package com.koushikdutta.async.http;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncHttpClient {
    private static final AsyncHttpClient sDefaultInstance = new AsyncHttpClient();

    public static AsyncHttpClient getDefaultInstance() {
        return sDefaultInstance;
    }

    public static abstract class FileCallback {
        /** result is the written file, or null with the failure in e. */
        public abstract void onCompleted(Exception e, File result);
    }

    public void getFile(final String url, final String filename, final FileCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File file = new File(filename);
                Exception error = null;
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                        }
                    } finally {
                        c.disconnect();
                    }
                } catch (IOException e) {
                    file.delete();
                    error = e;
                }
                final Exception e = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCompleted(e, e == null ? file : null);
                    }
                });
            }
        }, "AsyncHttpClient").start();
    }
}
