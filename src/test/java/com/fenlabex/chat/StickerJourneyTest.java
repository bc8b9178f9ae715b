package com.fenlabex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alibaba.fastjson2.JSONArray;
import com.fenlabex.start.Device;
import com.fenlabex.utils.EmoticonManager;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.ChatListForSendOpenStickerActivity;
import com.fenlabex.view.activity.LaunchActivity;
import com.fenlabex.view.emoticonview.CustomStickerHome;
import com.fenlabex.view.emoticonview.StickerFavorites;
import com.fenlabex.view.emoticonview.SubStickerHome;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.ApiServer;
import stubserver.Store;

/**
 * The sticker store from the chat's emoticon panel: the "+" opens the store's sets, a set's page
 * adds it to the favourites (its tab shows in the panel and in StickerFavorites), and a sticker
 * of it is collected and sent to the chat; the panel's tab of the set draws its stickers, and a tap
 * sends one. From the settings tab: a search's sticker is sent to a
 * chat picked from the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextToastShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerJourneyTest {
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;

    @BeforeClass
    public static void server() throws Exception {
        server = Device.startServer();
    }

    @Test
    public void addSetCollectAndSend() throws Exception {
        Store.User a = talk.user("pass11", "Ann");
        Store.User b = talk.user("pass22", "Bob");
        talk.friends(a, b);
        talk.send(b, a, "hi Ann");
        talk.launch();
        talk.logIn(a.id, "pass11");
        talk.openChat("Bob");
        talk.tap(R.id.btn_face);
        talk.chat().getView().findViewById(R.id.add_imageview).performClick();
        CustomStickerHome store = device.waitForScreen(CustomStickerHome.class);
        device.waitFor("the cats set", () -> Talk.find(store.getWindow().getDecorView(), "cats") != null);
        ((View) Talk.find(store.getWindow().getDecorView(), "cats").getParent()).findViewById(R.id.gifimage).performClick();
        SubStickerHome set = device.waitForScreen(SubStickerHome.class);
        AdapterView<?> grid = (AdapterView<?>) set.findViewById(R.id.sticker_grid);
        device.waitFor("the set's stickers", () -> grid.getAdapter().getCount() == 3);
        device.click(R.id.add_favor_btn);
        device.settle();
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.gifimage).performClick();
        device.settle();
        PopupWindow popup = popup(set);
        popup.getContentView().findViewById(R.id.collect_button).performClick();
        popup.getContentView().findViewById(R.id.send_button).performClick();
        device.waitForScreen(LaunchActivity.class);
        device.waitFor("the sticker at Bob", () -> {
            JSONArray h = talk.history(b, a);
            return h.getJSONObject(h.size() - 1).getJSONObject("msg").getJSONObject("images") != null;
        });
        JSONArray h = talk.history(b, a);
        int id = h.getJSONObject(h.size() - 1).getJSONObject("msg").getJSONObject("images").getIntValue("psticker");
        assertEquals("cats", server.store.stickers.get(id).keyword);
        assertTrue(EmoticonManager.getInstace().isHasTabList("cats"));
        assertTrue(Device.texts(talk.chat().getView()).toString(), EmoticonManager.getInstace().getEmocTabList().stream()
                .anyMatch(t -> "collect".equals(t.getGroupId())));
        talk.tap(R.id.btn_face);
        View panel = talk.chat().getView().findViewById(R.id.face_panel);
        int cats = 0;
        while (!"cats".equals(EmoticonManager.getInstace().getEmocTabList().get(cats).getGroupId())) cats++;
        ((AdapterView<?>) panel.findViewById(R.id.gridView)).performItemClick(null, cats, 0);
        device.settle();
        device.waitFor("the set's cell drawn", () -> {
            ImageView cell = (ImageView) panel.findViewById(R.id.imageView1);
            return cell != null && cell.getDrawable() != null && cell.getDrawable().getIntrinsicWidth() > 0;
        });
        int before = talk.history(b, a).size();
        panel.findViewById(R.id.imageView1).performClick();
        device.waitFor("the panel's sticker at Bob", () -> talk.history(b, a).size() == before + 1);

        Activity favorites = device.start(StickerFavorites.class);
        assertNotNull(Talk.find(favorites.getWindow().getDecorView(), "cats"));
        favorites.finish();

        device.waitForScreen(LaunchActivity.class).getSupportFragmentManager().popBackStackImmediate();
        device.click(R.id.tab_settings);
        device.click(R.id.open_sticker);
        CustomStickerHome search = device.waitForScreen(CustomStickerHome.class);
        device.type(R.id.search_edittext, "dog");
        device.click(R.id.search_btn);
        AdapterView<?> found = (AdapterView<?>) search.findViewById(R.id.sticker_grid);
        device.waitFor("the dogs found", () -> found.getAdapter().getCount() > 0
                && found.getAdapter().getView(0, null, found).findViewById(R.id.gifimage) != null);
        found.getAdapter().getView(0, null, found).findViewById(R.id.gifimage).performClick();
        device.settle();
        popup(search).getContentView().findViewById(R.id.send_button).performClick();
        ChatListForSendOpenStickerActivity chats = device.waitForScreen(ChatListForSendOpenStickerActivity.class);
        ListView rows = (ListView) chats.findViewById(R.id.main_chatting_lv);
        device.waitFor("Bob's row", () -> Talk.find(rows, "Bob") != null);
        View bob = Talk.find(rows, "Bob");
        while (bob.getParent() != rows) {
            bob = (View) bob.getParent();
        }
        rows.performItemClick(bob, rows.getPositionForView(bob), 0);
        device.settle();
        device.clickInDialog(R.id.sdl__positive_button);
        device.waitFor("the dog at Bob", () -> {
            JSONArray last = talk.history(b, a);
            int sent = last.getJSONObject(last.size() - 1).getJSONObject("msg").getJSONObject("images").getIntValue("psticker");
            return "dogs".equals(server.store.stickers.get(sent).keyword);
        });
    }

    /** The sticker's popup that the screen shows. */
    private static PopupWindow popup(Activity screen) throws Exception {
        Class<?> c = screen.getClass();
        while (c.getSuperclass() != null && !c.getSimpleName().equals("StickerBase")) {
            c = c.getSuperclass();
        }
        Field f = c.getDeclaredField("popupWindow");
        f.setAccessible(true);
        return (PopupWindow) f.get(screen);
    }
}
