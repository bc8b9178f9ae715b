/*
 * Replacement for the Converters of the ImageViewEx image library (not served by any registry):
 * reads an asset as a stream or as bytes, null where it can't be read, as its callers expect.
 */
package net.frakbot.imageviewex;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Converters {

    public static InputStream assetToInputStream(AssetManager assets, String path) {
        try {
            return assets.open(path);
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] assetToByteArray(AssetManager assets, String path) {
        InputStream in = assetToInputStream(assets, path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            try { in.close(); } catch (IOException ignored) { }
        }
    }
}
