package com.fenlabex.media;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.fenlabex.chat.Talk;
import com.fenlabex.multiplemedia.image.gallery.ImageGalleryActivity;
import com.fenlabex.multiplemedia.mediaitem.common.CommonMediaItem;
import com.fenlabex.start.Device;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.CloudAlbumActivity;
import com.fenlabex.view.activity.MyPhotosActivity;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.ApiServer;
import stubserver.Store;

/**
 * The older cloud-album screen as its code has it (CloudAlbumActivity, by its intent): the user
 * turns it on (on this phone only), opens "My photos", which lists the phone's pictures newest
 * first, and taps one to see it in the gallery.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudAlbumJourneyTest {
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;

    @BeforeClass
    public static void server() throws Exception {
        server = Device.startServer();
    }

    @Test
    public void enableAndBrowse() throws Exception {
        Store.User a = talk.user("pass11", "Ann");
        talk.launch();
        talk.logIn(a.id, "pass11");
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MediaPickerJourneyTest.takePicture("beach.jpg", 0xff3366cc);
        String sunset = MediaPickerJourneyTest.takePicture("sunset.jpg", 0xffee7733);

        CloudAlbumActivity cloud = (CloudAlbumActivity) device.start(new Intent(device.top(), CloudAlbumActivity.class));
        device.click(R.id.enable_button);
        device.waitFor("the enabled view", () -> cloud.findViewById(R.id.my_photo_state).isShown());
        Device.savePng(cloud.getWindow().getDecorView(), "target/cloud-album.png");
        device.click(R.id.my_photo_state);
        MyPhotosActivity photos = device.waitForScreen(MyPhotosActivity.class);
        ListView list = (ListView) photos.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        View second = list.getChildAt(0).findViewById(R.id.second);
        assertEquals(View.VISIBLE, second.getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.third).getVisibility());
        Device.savePng(photos.getWindow().getDecorView(), "target/my-photos.png");

        list.getChildAt(0).findViewById(R.id.first).findViewById(R.id.image).performClick();
        ImageGalleryActivity gallery = device.waitForScreen(ImageGalleryActivity.class);
        ArrayList<CommonMediaItem> items = gallery.getIntent().getParcelableArrayListExtra("MEDIA_ITEM_ARRAYLIST");
        assertEquals(sunset, items.get(gallery.getIntent().getIntExtra("MEDIA_ITEM_POSITION", -1)).getUrl());
    }
}
