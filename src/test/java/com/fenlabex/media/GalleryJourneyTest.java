package com.fenlabex.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.fenlabex.chat.Talk;
import com.fenlabex.multiplemedia.gallery.FeedImageGalleryActivity;
import com.fenlabex.multiplemedia.mediaitem.CommonMediaItem;
import com.fenlabex.multiplemedia.view.GalleryViewPager;
import com.fenlabex.start.Device;
import com.fenlabex.videoalbum.service.Album;
import com.fenlabex.videoalbum.service.VideoAlbumMetaData;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.PhotoMaker;

import java.io.File;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.ApiServer;
import stubserver.Store;

/**
 * The gallery from the start: a logged-in user opens two pictures of his cloud album as a feed
 * photo's tap opens them (FeedListAdapter's intent), swipes to the second, saves it to the album
 * (a copy under Pictures/<app name>) and shares it. Then the photo preview (PhotoMaker, by its
 * intent: nothing opens it) shows the saved copy, and Done returns.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryJourneyTest {
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;

    @BeforeClass
    public static void server() throws Exception {
        server = Device.startServer();
    }

    @Test
    public void swipeSaveAndShare() throws Exception {
        Store.User a = talk.user("pass11", "Ann");
        String first = Album.put(server, a, 0xff3366cc, 640, 480);
        String second = Album.put(server, a, 0xffcc6633, 480, 640);
        talk.launch();
        talk.logIn(a.id, "pass11");

        ArrayList<CommonMediaItem> items = new ArrayList<>();
        ArrayList<GalleryViewPager.PlaceItemObject> places = new ArrayList<>();
        for (String hashId : new String[] {first, second}) {
            VideoAlbumMetaData meta = Album.picture(hashId, 640, 480);
            CommonMediaItem item = new CommonMediaItem();
            item.setMediaSource(1);
            item.setThumbnaiUrl(meta.getPictrueThumbnailsUrl());
            item.setUrl(meta.getPictureUrl());
            item.setMimeType("image/*");
            item.setRotation(meta.getPictureRotation());
            items.add(item);
        }
        Intent intent = new Intent(device.top(), FeedImageGalleryActivity.class);
        intent.putParcelableArrayListExtra("MEDIA_ITEM_ARRAYLIST", items);
        intent.putExtra("MEDIA_ITEM_POSITION", 0);
        intent.putParcelableArrayListExtra(GalleryViewPager.IntentParam.ViewItemList.name(), places);
        device.start(intent);
        FeedImageGalleryActivity gallery = device.waitForScreen(FeedImageGalleryActivity.class);
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.gallery_view_pager);
        device.waitFor("the first picture", () -> Album.shown(pager));
        Device.savePng(gallery.getWindow().getDecorView(), "target/gallery.png");

        pager.setCurrentItem(1);
        device.waitFor("the second picture", () -> Album.shown(pager));
        assertEquals(1, pager.getCurrentItem());

        shadowOf(gallery).clickMenuItem(R.id.gallery_menu);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = Album.find(popup.getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (gallery.getString(R.string.SaveToAlbum).equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                gallery.getString(R.string.app_name));
        device.waitFor("the saved copy", () -> saved.list() != null && saved.list().length == 1);
        assertTrue(new File(saved, saved.list()[0]).length() > 0);

        gallery.findViewById(R.id.iv_share).performClick();
        device.settle();
        Intent share = device.outside.get(device.outside.size() - 1);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        PhotoMaker maker = (PhotoMaker) device.start(new Intent(device.top(), PhotoMaker.class)
                .putExtra("pathPhoto", new File(saved, saved.list()[0]).getPath()));
        device.waitFor("the photo", () -> maker.findViewById(R.id.btn_done).isEnabled());
        Device.savePng(maker.getWindow().getDecorView(), "target/photo-maker.png");
        device.click(R.id.btn_done);
        assertEquals(Activity.RESULT_OK, shadowOf(maker).getResultCode());
    }
}
