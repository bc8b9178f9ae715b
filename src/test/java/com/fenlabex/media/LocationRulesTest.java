package com.fenlabex.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.fenlabex.chat.Talk;
import com.fenlabex.location.LocationActivity;
import com.fenlabex.start.Device;
import com.fenlabex.view.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ApiServer;
import stubserver.Store;

/**
 * The location rules: with neither a network fix nor GPS the chat says it could not locate the
 * user; the picker names the point under the pin from the geocoder, gives no name where the
 * geocoder knows no place, and hands back the point and its name.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationRulesTest {
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;

    @BeforeClass
    public static void server() throws Exception {
        server = Device.startServer();
    }

    @Test
    public void locateAndName() throws Exception {
        Store.User a = talk.user("pass11", "Ann");
        Store.User b = talk.user("pass22", "Bob");
        talk.friends(a, b);
        synchronized (server.store) {
            server.store.places.add(new Store.Place("Harbour Cafe", "Portsmouth", "Hampshire", "United Kingdom", "GB", 50.7990, -1.1080));
        }
        talk.send(b, a, "where are you?");
        talk.launch();
        talk.logIn(a.id, "pass11");
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        talk.openChat("Bob").getLocation();
        device.waitFor("the alert", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Device.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(device.top().getString(R.string.nearby_friend_locate_fail)));
        ShadowDialog.getLatestDialog().dismiss();

        LocationActivity picker = (LocationActivity) device.start(new Intent(device.top(), LocationActivity.class));
        GoogleMap map = ((MapView) picker.findViewById(R.id.map_view)).getMap();
        Field marker = LocationActivity.class.getDeclaredField("userMarker");
        marker.setAccessible(true);

        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(50.7991, -1.1079)));
        String address = "Harbour Cafe, Portsmouth, Hampshire, United Kingdom";
        device.waitFor("the place's name", () -> address.equals(title(marker, picker)));

        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(10, 10)));
        device.waitFor("no name", () -> "".equals(title(marker, picker)));
        assertFalse(((com.google.android.gms.maps.model.Marker) get(marker, picker)).isInfoWindowShown());

        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(50.7991, -1.1079)));
        device.waitFor("the place's name again", () -> address.equals(title(marker, picker)));
        device.click(R.id.location_send_button);
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(50.7991, result.getDoubleExtra(LocationActivity.IntentParam.Lat.name(), 0), 1e-9);
        assertEquals(address, result.getStringExtra(LocationActivity.IntentParam.LocationName.name()));
    }

    private static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static String title(Field marker, LocationActivity picker) {
        return ((com.google.android.gms.maps.model.Marker) get(marker, picker)).getTitle();
    }
}
