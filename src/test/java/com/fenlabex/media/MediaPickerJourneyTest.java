package com.fenlabex.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson2.JSONObject;
import com.fenlabex.chat.Talk;
import com.fenlabex.multiplemedia.gallery.FeedImageGalleryActivity;
import com.fenlabex.photos.mediapicker.MediaPickerActivity;
import com.fenlabex.start.Device;
import com.fenlabex.ui.CountBadge;
import com.fenlabex.videoalbum.service.Album;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.LaunchActivity;
import com.fenlabex.view.post.SendFeedMultiPhoto;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.ApiServer;
import stubserver.Store;

/**
 * The media picker from the start: a logged-in user opens the picker as the new post's "add" tile
 * does, sees the device's pictures newest first, picks two (the badge counts them) and posts them
 * to the multi-photo post screen, where the location prompt puts the user's city
 * (LocationFromHttp, statuses/getCityInfo) and the photos show; Send posts the first picture with
 * the text, the city and comments off (statuses/uploadBin): her friend's feed and her friend
 * space show it, and its picture opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaPickerJourneyTest {
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;

    @BeforeClass
    public static void server() throws Exception {
        server = Device.startServer();
    }

    private static int shots;

    /** A picture (a solid colour) taken with the camera: its file and its media store row. */
    static String takePicture(String name, int argb) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dir.mkdirs();
        File f = new File(dir, name);
        Bitmap bmp = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(argb);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        row.put(MediaStore.Images.Media.DATE_TAKEN, f.lastModified());
        row.put(MediaStore.Images.Media.DATE_MODIFIED, ++shots);
        row.put(MediaStore.Images.Media.WIDTH, 320);
        row.put(MediaStore.Images.Media.HEIGHT, 240);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        return f.getAbsolutePath();
    }

    @Test
    public void pickTwoAndPost() throws Exception {
        Store.User a = talk.user("pass11", "Ann");
        Store.User b = talk.user("pass22", "Bob");
        talk.friends(a, b);
        synchronized (server.store) {
            a.position = new double[] {50.7989, -1.1081};
            server.store.places.add(new Store.Place("Harbour Cafe", "Portsmouth", "Hampshire", "United Kingdom", "GB", 50.7990, -1.1080));
        }
        talk.launch();
        talk.logIn(a.id, "pass11");
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        String beach = takePicture("beach.jpg", 0xff3366cc);
        takePicture("forest.jpg", 0xff33aa55);
        String sunset = takePicture("sunset.jpg", 0xffee7733);

        Intent pick = new Intent(device.top(), MediaPickerActivity.class);
        pick.putExtra("all_path", (String[]) null);
        MediaPickerActivity picker = (MediaPickerActivity) device.start(pick);
        GridView grid = (GridView) picker.findViewById(R.id.picker_grid);
        assertEquals(3, grid.getAdapter().getCount());
        device.click(R.id.camera_or_grid_button); // the camera, cancelled: the picker stays
        shadowOf(picker).receiveResult(device.outside.get(device.outside.size() - 1), Activity.RESULT_CANCELED, null);
        device.settle();
        assertSame(picker, device.top());
        for (int i : new int[] {0, 2}) {
            grid.performItemClick(grid.getChildAt(i), i, i);
        }
        device.settle();
        assertEquals(2, ((CountBadge) picker.findViewById(R.id.count_badge_bg)).getCount());
        Device.savePng(picker.getWindow().getDecorView(), "target/media-picker.png");

        device.click(R.id.button_post);
        SendFeedMultiPhoto post = device.waitForScreen(SendFeedMultiPhoto.class);
        assertArrayEquals(new String[] {sunset, beach}, post.getIntent().getStringArrayExtra("all_path"));
        device.click(R.id.city_none);
        TextView city = (TextView) post.findViewById(R.id.city_result);
        device.waitFor("the user's city", () -> city.isShown() && "Portsmouth".equals(city.getText().toString()));
        View tile = ((GridView) post.findViewById(R.id.gridView)).getChildAt(0);
        assertTrue(tile.getHeight() > 0 && tile.getHeight() == tile.getWidth());
        Device.savePng(post.getWindow().getDecorView(), "target/media-post.png");

        device.type(R.id.status_text, "Evening walk by the harbour");
        device.click(R.id.enable_comment);
        shadowOf(post).clickMenuItem(R.id.send_feed_menu);
        device.waitFor("Bob's feed", () -> talk.call(b, "oauth/fetchFeed", "feedId=-1&type=pre").getJSONArray("feeds").size() == 1);
        Notification sending = shadowOf((NotificationManager) post.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.drawable.sending);
        JSONObject seen = talk.call(b, "oauth/fetchFeed", "feedId=-1&type=pre").getJSONArray("feeds").getJSONObject(0);
        assertEquals("Evening walk by the harbour", seen.getJSONObject("content").getString("text"));
        Store.Post sent = server.store.posts.get(seen.getLongValue("feed_id"));
        assertEquals("Portsmouth", sent.city);
        assertEquals(1, sent.privacy);
        assertTrue(server.store.commentsOff.contains(sent.id));
        Bitmap picture = BitmapFactory.decodeByteArray(sent.picture, 0, sent.picture.length);
        assertEquals(0xee, Color.red(picture.getPixel(160, 120)), 8);

        LaunchActivity main = device.waitForScreen(LaunchActivity.class);
        device.click(R.id.tab_social_frame);
        ListView list = (ListView) main.findViewById(R.id.social_pull_refresh_list);
        device.waitFor("the post in the tab", () -> Talk.find(list, "Evening walk by the harbour") != null);
        ImageView image = (ImageView) list.getChildAt(list.getPositionForView(Talk.find(list, "Evening walk by the harbour"))
                - list.getFirstVisiblePosition()).findViewById(R.id.post_img);
        device.waitFor("the post's picture", () -> image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() > 0);
        image.performClick();
        ViewPager pager = (ViewPager) device.waitForScreen(FeedImageGalleryActivity.class).findViewById(R.id.gallery_view_pager);
        device.waitFor("the picture opened", () -> Album.shown(pager));

        sending.contentIntent.send();
        device.waitForScreen(LaunchActivity.class);
    }
}
