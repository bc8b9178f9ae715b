package net.frakbot.imageviewex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.ApiServer;

/** An image view shown on screen loads its picture from a URL through the disk cache. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewNextTest {
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loadsUrlIntoViewAndDiskCache() throws Exception {
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        server.route("/pic/a.png", false, q -> png.toByteArray());
        String url = "http://127.0.0.1:" + server.port() + "/pic/a.png";

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageViewNext view = new ImageViewNext(activity);
        view.setSourceScaleType(ImageViewNext.SourceScaleType.Source);
        activity.setContentView(view, new FrameLayout.LayoutParams(100, 100));
        view.loadFromDiskOrUrl(url);

        long end = System.currentTimeMillis() + 10000;
        while (!view.isLoadFinish() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(view.isLoadFinish());
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(30, shown.getHeight());
        assertEquals(FileCacheManager.CacheStatus.Loaded, ImageViewNext.getDiskCacheStatus(url));
    }
}
