package com.fenlabex.media;

import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.widget.ListView;

import com.alibaba.fastjson2.JSONArray;
import com.fenlabex.chat.Talk;
import com.fenlabex.start.Device;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.LaunchActivity;
import com.fenlabex.view.chat.Chat;
import com.fenlabex.view.filechooser.FileChooserActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ApiServer;
import stubserver.Store;

/**
 * The rules the file messages rest on: a file whose md5 the server already has is not uploaded
 * again (chat/checkMd5 names its resource); a file that can't be read when the chat sends it is
 * not sent, and the chat sends it again later, once it can be read.
 */
@RunWith(RobolectricTestRunner.class)
public class FileRulesTest {
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;

    @BeforeClass
    public static void server() throws Exception {
        server = Device.startServer();
    }

    private String url(JSONArray history, int i) {
        return history.getJSONObject(i).getJSONObject("msg").getJSONObject("file").getString("original");
    }

    @Test
    public void uploadOnceAndRetry() throws Exception {
        Store.User a = talk.user("pass11", "Ann");
        Store.User b = talk.user("pass22", "Bob");
        talk.friends(a, b);
        File docs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        docs.mkdirs();
        File report = new File(docs, "report.pdf");
        Files.write(report.toPath(), "%PDF-1.4 the minutes".getBytes("UTF-8"));
        talk.send(b, a, "send me the report");
        talk.launch();
        talk.logIn(a.id, "pass11");
        talk.openChat("Bob");

        FileJourneyTest.pick(talk, Environment.DIRECTORY_DOCUMENTS, "report.pdf");
        device.waitFor("the file sent", () -> talk.history(a, b).size() == 2);
        FileJourneyTest.pick(talk, Environment.DIRECTORY_DOCUMENTS, "report.pdf");
        device.waitFor("the file sent again", () -> talk.history(a, b).size() == 3);
        assertEquals(1, server.store.chatFiles.size());
        assertEquals(url(talk.history(a, b), 1), url(talk.history(a, b), 2));

        File notes = new File(docs, "notes.txt");
        Files.write(notes.toPath(), "agenda".getBytes("UTF-8"));
        Chat chat = talk.chat();
        chat.startActivityForResult(new android.content.Intent(chat.getActivity(), FileChooserActivity.class)
                .putExtra(FileChooserActivity.INTENT_KEY_SIZE_LIMIT, 1L << 20), 7);
        ListView list = (ListView) device.waitForScreen(FileChooserActivity.class).findViewById(R.id.file_chooser_listview);
        device.chooseIn(list, Environment.DIRECTORY_DOCUMENTS);
        notes.delete();
        device.chooseIn(list, "notes.txt");
        device.waitForScreen(LaunchActivity.class);
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            device.settle();
        }
        assertEquals(3, talk.history(a, b).size());
        assertEquals(1, server.store.chatFiles.size());

        Files.write(notes.toPath(), "agenda".getBytes("UTF-8"));
        device.elapse(6000);
        device.waitFor("the file sent once it can be read", () -> talk.history(a, b).size() == 4);
        assertEquals("notes.txt", talk.history(a, b).getJSONObject(3).getJSONObject("msg").getJSONObject("file").getString("name"));
    }
}
