package com.fenlabex.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson2.JSONObject;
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
import org.robolectric.annotation.GraphicsMode;

import stubserver.ApiServer;
import stubserver.Store;

/**
 * File messages from the start: in her chat with Bob, Ann picks a PDF in the file picker
 * (FileChooserActivity, opened by its intent for the chat's result: no control opens it); the chat
 * uploads it (chat/checkMd5, chat/upload) and sends it (resource_type 3). Bob's chat shows it by its
 * name; his tap downloads it into Download and opens it in an app for PDFs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileJourneyTest {
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;

    @BeforeClass
    public static void server() throws Exception {
        server = Device.startServer();
    }

    /** Picks the file at dir/name in the file picker, opened from the chat. */
    static void pick(Talk talk, String dir, String name) {
        Chat chat = talk.chat();
        chat.startActivityForResult(new Intent(chat.getActivity(), FileChooserActivity.class)
                .putExtra(FileChooserActivity.INTENT_KEY_SIZE_LIMIT, 1L << 20), 7);
        ListView list = (ListView) talk.device.waitForScreen(FileChooserActivity.class).findViewById(R.id.file_chooser_listview);
        talk.device.chooseIn(list, dir);
        talk.device.chooseIn(list, name);
    }

    @Test
    public void sendAndOpenAFile() throws Exception {
        Store.User a = talk.user("pass11", "Ann");
        Store.User b = talk.user("pass22", "Bob");
        talk.friends(a, b);
        File docs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        docs.mkdirs();
        byte[] bytes = "%PDF-1.4 the minutes".getBytes("UTF-8");
        Files.write(new File(docs, "report.pdf").toPath(), bytes);
        talk.send(b, a, "send me the report");
        talk.launch();
        LaunchActivity main = talk.logIn(a.id, "pass11");
        talk.openChat("Bob");
        pick(talk, Environment.DIRECTORY_DOCUMENTS, "report.pdf");
        device.waitForScreen(LaunchActivity.class);
        device.waitFor("the file sent to Bob", () -> talk.history(a, b).size() == 2);
        JSONObject file = talk.history(a, b).getJSONObject(1).getJSONObject("msg").getJSONObject("file");
        assertEquals("report.pdf", file.getString("name"));
        assertEquals(bytes.length, file.getIntValue("size"));

        LaunchActivity.logout(main);
        LaunchActivity mainB = talk.logIn(b.id, "pass22");
        talk.openChat("Ann");
        device.waitFor("the file's row", () -> Talk.find(talk.chat().getView(), "report.pdf") != null);
        Device.savePng(mainB.getWindow().getDecorView(), "target/file-message.png");
        View row = Talk.find(talk.chat().getView(), "report.pdf");
        while (row.getId() != R.id.chat_item_background_ll) {
            row = (View) row.getParent();
        }
        row.performClick();
        File got = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.pdf");
        device.waitFor("the file opened", () -> !device.outside.isEmpty());
        Intent open = device.outside.get(0);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(got), open.getData());
        assertEquals("application/pdf", open.getType());
        assertArrayEquals(bytes, Files.readAllBytes(got.toPath()));
    }
}
