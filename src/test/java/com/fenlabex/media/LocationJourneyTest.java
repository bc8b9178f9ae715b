package com.fenlabex.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson2.JSONArray;
import android.support.v4.view.ViewPager;

import com.fenlabex.baseinfo.ChatSessionInfo;
import com.fenlabex.chat.Talk;
import com.fenlabex.multiplemedia.gallery.ChatImageGalleryActivity;
import com.fenlabex.ui.more.ChatOption;
import com.fenlabex.videoalbum.service.Album;
import com.fenlabex.location.LocationActivity;
import com.fenlabex.start.Device;
import com.fenlabex.view.LocationMap;
import com.fenlabex.view.R;
import com.fenlabex.view.chat.Chat;
import com.fenlabex.view.locationNear;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.ApiServer;
import stubserver.Store;

/**
 * Location from the start: with a network fix, Ann's chat with Bob locates her (the chat's
 * getLocation, which no control reaches) and opens the place picker on the map; she moves the pin,
 * picks a place of the nearby list (locationNear, by the map's startSelectionLocation, which no
 * control reaches either; opened again, it keeps that place) and sends the place, which the chat
 * sends to Bob as the map's picture.
 * Then the shared-location screen (LocationActivity, by its intent) shows Bob where Ann is, her
 * name and the distance. On the way, the chat's picture gallery (ChatImageGalleryActivity, by its
 * intent) shows the map's picture and deletes it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationJourneyTest {
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;

    @BeforeClass
    public static void server() throws Exception {
        server = Device.startServer();
    }

    static void fix(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
    }

    private static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void sendAPlaceAndShowIt() throws Exception {
        Store.User a = talk.user("pass11", "Ann");
        Store.User b = talk.user("pass22", "Bob");
        talk.friends(a, b);
        synchronized (server.store) {
            server.store.places.add(new Store.Place("Harbour Cafe", "Portsmouth", "Hampshire", "United Kingdom", "GB", 50.7990, -1.1080));
            server.store.places.add(new Store.Place("Spice Island Inn", "Portsmouth", "Hampshire", "United Kingdom", "GB", 50.8020, -1.1086));
            server.store.places.add(new Store.Place("Round Tower", "Portsmouth", "Hampshire", "United Kingdom", "GB", 50.7990, -1.1100));
        }
        talk.send(b, a, "where are you?");
        talk.launch();
        talk.logIn(a.id, "pass11");
        Chat chat = talk.openChat("Bob");
        fix(50.7989, -1.1081);

        chat.getLocation();
        LocationMap map = device.waitForScreen(LocationMap.class);
        TextView label = (TextView) map.findViewById(R.id.txt_location_info);
        device.waitFor("the address", () -> label.getText().toString().equals("Portsmouth Harbour Cafe "));
        Device.savePng(map.getWindow().getDecorView(), "target/location-map.png");
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 300, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 160, 300, 0));
        device.settle();
        device.waitFor("the nearby places", () -> {
            Object places = field(map, "szNearPlaces");
            return places != null && places.toString().contains("Harbour Cafe");
        });
        Method near = LocationMap.class.getDeclaredMethod("startSelectionLocation");
        near.setAccessible(true);
        near.invoke(map);
        locationNear list = device.waitForScreen(locationNear.class);
        Device.savePng(list.getWindow().getDecorView(), "target/location-near.png");
        device.chooseIn((ListView) list.findViewById(R.id.lv_location_near), "Harbour Cafe");
        list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        device.waitForScreen(LocationMap.class);
        assertEquals("Harbour Cafe", ((TextView) map.findViewById(R.id.txt_location_info)).getText().toString());
        near.invoke(map);
        locationNear again = device.waitForScreen(locationNear.class);
        Device.savePng(again.getWindow().getDecorView(), "target/location-near-again.png");
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        device.waitForScreen(LocationMap.class);
        assertEquals("Harbour Cafe", ((TextView) map.findViewById(R.id.txt_location_info)).getText().toString());
        device.click(R.id.title_btn1);
        device.waitFor("the chat", () -> talk.chat() != null && talk.chat().isResumed());
        device.waitFor("the place sent to Bob", () -> {
            JSONArray h = talk.history(a, b);
            return h.size() == 2 && h.getJSONObject(1).getJSONObject("msg").containsKey("images");
        });
        assertEquals(map.getWindow().getDecorView().getWidth(), talk.history(a, b).getJSONObject(1).getJSONObject("msg")
                .getJSONObject("images").getJSONObject("original_size").getIntValue("width"));

        ChatSessionInfo session = chat.getInfo();
        Intent pictures = new Intent(device.top(), ChatImageGalleryActivity.class);
        pictures.putExtra(ChatOption.IntentParam.ServerSessionId.name(), session.getServerId());
        pictures.putExtra(ChatOption.IntentParam.Type.name(), session.getType());
        ChatImageGalleryActivity gallery = (ChatImageGalleryActivity) device.start(pictures);
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.gallery_view_pager);
        device.waitFor("the map's picture", () -> Album.shown(pager));
        Device.savePng(gallery.getWindow().getDecorView(), "target/chat-gallery.png");
        device.click(R.id.iv_delete);
        device.waitFor("the picture deleted on the server", () -> talk.history(a, b).getJSONObject(1)
                .getJSONObject("msg").getIntValue("msg_status") == 1);
        assertTrue(gallery.isFinishing());

        Intent shared = new Intent(device.top(), LocationActivity.class);
        shared.putExtra(LocationActivity.IntentParam.UserId.name(), a.id);
        shared.putExtra(LocationActivity.IntentParam.Lat.name(), 50.8098);
        shared.putExtra(LocationActivity.IntentParam.Lng.name(), -1.0871);
        shared.putExtra(LocationActivity.IntentParam.LocationName.name(), "Harbour Cafe");
        LocationActivity place = (LocationActivity) device.start(shared);
        Device.savePng(place.getWindow().getDecorView(), "target/location-shared.png");
        assertEquals("Ann", ((TextView) place.findViewById(R.id.location_name_label)).getText().toString());
        String distance = ((TextView) place.findViewById(R.id.location_distance_label)).getText().toString();
        assertTrue(distance, distance.matches("1[.,]9\\d " + place.getString(R.string.k_meters_away)));
    }
}
