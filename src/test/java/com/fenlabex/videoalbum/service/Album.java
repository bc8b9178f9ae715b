package com.fenlabex.videoalbum.service;

import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;


import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import stubserver.ApiServer;
import stubserver.Store;

/** The media tests' helpers: a user's cloud album on the server, and what the screens show. */
public final class Album {
    private static int taken;

    /** A picture (a solid colour) in the user's cloud album on the server; its hash id. */
    public static String put(ApiServer server, Store.User u, int argb, int width, int height) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(new Color(argb));
        g.fillRect(0, 0, width, height);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", jpeg);
        String hashId = HashIdCalculator.calculateHashId(++taken, 0, jpeg.size(), width, height, 0, 0, 0, "" + u.id);
        synchronized (server.store) {
            u.albumEnabled = true;
            Store.AlbumItem item = new Store.AlbumItem();
            item.fields.put("hashid", hashId);
            item.fields.put("type", "0");
            item.fields.put("width", "" + width);
            item.fields.put("height", "" + height);
            item.fields.put("taken_time", "" + taken);
            item.slices.put(0, jpeg.toByteArray());
            item.updateTime = u.album.size() + 1;
            u.album.put(hashId, item);
        }
        return hashId;
    }

    /** Whether the pager's current page shows a picture. */
    public static boolean shown(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            ImageView image = find(page, ImageView.class);
            Drawable d = image == null ? null : image.getDrawable();
            if (d != null && d.getIntrinsicWidth() > 0 && page.getLeft() == pager.getScrollX()) {
                return true;
            }
        }
        return false;
    }

    public static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The album item's metadata as the server lists it (cloudAlbum/syncdata). */
    public static VideoAlbumMetaData picture(String hashId, int width, int height) {
        return new VideoAlbumMetaData(0, hashId, 0, width, height, 0, 0, 1, "local", 0, 0, 0);
    }
}
