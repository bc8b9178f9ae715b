/*
 * Replacement for the CacheHelper of the ImageViewEx image library (not served by any registry):
 * the cache folder and the disk-cache key of a URI, written from its callers in the app.
 */
package net.frakbot.cache;

import android.content.Context;

import java.io.File;
import java.security.MessageDigest;

public class CacheHelper {

    /** The app's cache folder: external when mounted, else internal. */
    public static String getCachePath(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir.getAbsolutePath();
    }

    /** A DiskLruCache 2.0 key ([a-z0-9_-]{1,64}) for a URI: the MD5 of the URI in lowercase hex. */
    public static String UriToDiskLruCacheString(String uri) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(uri.getBytes("UTF-8"));
            StringBuilder key = new StringBuilder();
            for (byte b : digest) {
                key.append(String.format("%02x", b & 0xff));
            }
            return key.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
