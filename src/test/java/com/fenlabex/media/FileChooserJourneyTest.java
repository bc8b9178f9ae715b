package com.fenlabex.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.fenlabex.chat.Talk;
import com.fenlabex.start.Device;
import com.fenlabex.view.R;
import com.fenlabex.view.filechooser.FileChooserActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.ApiServer;
import stubserver.Store;

/**
 * The file picker of the file messages (FileChooserActivity, by its intent): the user picks the
 * Download folder among the storage places, and in it a PDF, which comes back with its type; a
 * file over the size limit is not listed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileChooserJourneyTest {
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;

    @BeforeClass
    public static void server() throws Exception {
        server = Device.startServer();
    }

    private void tap(ListView list, String label) {
        for (int i = 0; i < list.getCount(); i++) {
            if (Device.texts(list.getChildAt(i)).contains(label)) {
                list.performItemClick(list.getChildAt(i), i, i);
                device.settle();
                return;
            }
        }
        throw new AssertionError("no row " + label + " in " + Device.texts(list));
    }

    @Test
    public void pickAFile() throws Exception {
        Store.User a = talk.user("pass11", "Ann");
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        File report = new File(downloads, "report.pdf");
        Files.write(report.toPath(), new byte[2048]);
        Files.write(new File(downloads, "movie.mp4").toPath(), new byte[8192]);
        talk.launch();
        talk.logIn(a.id, "pass11");

        Intent pick = new Intent(device.top(), FileChooserActivity.class);
        pick.putExtra(FileChooserActivity.INTENT_KEY_SIZE_LIMIT, 4096L);
        FileChooserActivity chooser = (FileChooserActivity) device.start(pick);
        ListView list = (ListView) chooser.findViewById(R.id.file_chooser_listview);
        tap(list, Environment.DIRECTORY_DOWNLOADS);
        Device.savePng(chooser.getWindow().getDecorView(), "target/file-chooser.png");
        assertFalse(Device.texts(list).contains("movie.mp4"));
        tap(list, "report.pdf");
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals(report, result.getSerializableExtra(FileChooserActivity.RESULT_KEY_FILE));
        assertEquals("application/pdf", result.getStringExtra(FileChooserActivity.RESULT_KEY_MIME));
    }
}
