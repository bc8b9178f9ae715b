/*
 * Estimates how many bytes a bitmap's pixels occupy, returning -1 for null.
 */
package net.frakbot.imageviewex;

import android.graphics.Bitmap;

public class Utils {

    public static int getBitmapSize(Bitmap data) {
        if (data == null) {
            return -1;
        } else {
            int size = -1;
            int rowBytes = data.getRowBytes();
            int rows = data.getHeight();
            int width = data.getWidth();
            Bitmap.Config config = data.getConfig();
            // Row stride times height counts any row padding; for example, a 100x50 ARGB_8888
            // bitmap with 400-byte rows gives 20000.
            size = rowBytes * rows;
            // When that product is not positive, falls back to width times height times bytes per
            // pixel from the config, treating a null config as 4 bytes and unlisted ones as 1.
            if (size <= 0) {
                int weight = 1;
                if (config == null) {
                    config = Bitmap.Config.ARGB_8888;
                }
                switch (config) {
                    case ALPHA_8:
                        // 每个像素占用一个字节内存
                        weight = 1;
                        break;
                    case RGB_565:
                        // 每个像素占用2个字节的内存
                        weight = 2;
                        break;
                    case ARGB_4444:
                        // 每个像素占用2个字节的内存
                        weight = 2;
                        break;
                    case ARGB_8888:
                        weight = 4;
                        break;
                    default:
                        weight = 1;
                        break;
                }
                size = rows * width * weight;
            }
            return size;
        }
    }

}
