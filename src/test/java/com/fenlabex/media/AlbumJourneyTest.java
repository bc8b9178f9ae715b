package com.fenlabex.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.fenlabex.chat.Talk;
import com.fenlabex.start.Device;
import com.fenlabex.videoalbum.ChatVideoAlbumActivity;
import com.fenlabex.videoalbum.VideoAlbumActivity;
import com.fenlabex.videoalbum.VideoAlbumEnableActivity;
import com.fenlabex.videoalbum.service.VideoAlbumUploadInfo;
import com.fenlabex.view.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.ApiServer;
import stubserver.Store;

/**
 * The cloud album from the start: on Wi-Fi, a logged-in user turns the album on; the service
 * uploads the phone's picture and video (the video in segments) and the album lists them. Paused,
 * a new picture waits; resumed, it goes up. The user deletes a picture; the server keeps the video's
 * segments whole. The chat's album picker (ChatVideoAlbumActivity,
 * by its intent) hands a picked item back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumJourneyTest {
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;

    @BeforeClass
    public static void server() throws Exception {
        server = Device.startServer();
    }

    /** A video the camera recorded: its file and its media store row. */
    static File recordVideo(String name, int bytes) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dir.mkdirs();
        File f = new File(dir, name);
        byte[] data = new byte[bytes];
        new Random(bytes).nextBytes(data);
        Files.write(f.toPath(), data);
        ContentValues row = new ContentValues();
        row.put(MediaStore.Video.Media.DATA, f.getAbsolutePath());
        row.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        row.put(MediaStore.Video.Media.DATE_ADDED, 1000);
        row.put(MediaStore.Video.Media.DURATION, 24000);
        row.put(MediaStore.Video.Media.RESOLUTION, "640x480");
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        return f;
    }

    private int uploaded(Store.User u) {
        synchronized (server.store) {
            return (int) u.album.values().stream().filter(i -> i.updateTime > 0 && !i.deleted).count();
        }
    }

    @Test
    public void enableUploadPauseDeleteAndPlay() throws Exception {
        Store.User a = talk.user("pass11", "Ann");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MediaPickerJourneyTest.takePicture("beach.jpg", 0xff3366cc);
        File clip = recordVideo("clip.mp4", 600 * 1024);
        talk.launch();
        talk.logIn(a.id, "pass11");

        device.start(new Intent(device.top(), VideoAlbumEnableActivity.class));
        device.click(R.id.video_album_bt_enable);
        VideoAlbumActivity album = device.waitForScreen(VideoAlbumActivity.class);
        device.waitFor("the picture and the video uploaded", () -> uploaded(a) == 2);
        ListView list = (ListView) album.findViewById(R.id.list);
        String counts = "1 " + album.getString(R.string.photo_singlur) + ", 1 " + album.getString(R.string.video_singlur);
        device.waitFor("the album's two items", () -> Talk.find(list, counts) != null);
        Device.savePng(album.getWindow().getDecorView(), "target/album.png");

        device.click(R.id.upload_button);
        MediaPickerJourneyTest.takePicture("sunset.jpg", 0xffee7733);
        device.elapse(5000);
        assertEquals(2, uploaded(a));
        device.click(R.id.upload_button);
        device.elapse(3000);
        device.waitFor("the new picture uploaded after resuming", () -> uploaded(a) == 3);

        synchronized (server.store) {
            Store.AlbumItem video = a.album.values().stream().filter(i -> "1".equals(i.fields.getString("type")))
                    .findFirst().get();
            byte[] kept = new byte[0];
            for (int n = 1; n < video.slices.size(); n++) {
                byte[] both = new byte[kept.length + video.slices.get(n).length];
                System.arraycopy(kept, 0, both, 0, kept.length);
                System.arraycopy(video.slices.get(n), 0, both, kept.length, video.slices.get(n).length);
                kept = both;
            }
            assertArrayEquals(Files.readAllBytes(clip.toPath()), kept);
        }

        View cell = list.getChildAt(0).findViewById(R.id.first);
        cell.performLongClick();
        device.settle();
        album.findViewById(R.id.discard).performClick();
        device.settle();
        device.clickInDialog(R.id.sdl__positive_button);
        device.waitFor("one item deleted on the server", () -> uploaded(a) == 2);

        ChatVideoAlbumActivity pick = (ChatVideoAlbumActivity) device.start(new Intent(device.top(), ChatVideoAlbumActivity.class));
        ListView items = (ListView) pick.findViewById(R.id.list);
        device.waitFor("the album in the chat's picker", () -> items.getChildCount() > 1);
        items.getChildAt(0).findViewById(R.id.first).performClick();
        device.settle();
        pick.findViewById(R.id.share).performClick();
        device.settle();
        assertEquals(ChatVideoAlbumActivity.ResultCode.Success.ordinal(), shadowOf(pick).getResultCode());
        ArrayList<VideoAlbumUploadInfo> picked = shadowOf(pick).getResultIntent()
                .getParcelableArrayListExtra(ChatVideoAlbumActivity.IntentParam.DataList.name());
        assertEquals(1, picked.size());
        assertTrue(a.album.containsKey(picked.get(0).getMetaData().getHashId()));
    }
}
