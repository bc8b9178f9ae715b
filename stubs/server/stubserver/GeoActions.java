// Replacement server for the app's API (the real service can't be had): this file holds the
// places. /maps/api/geocode/json?latlng=lat,lng answers as Google's reverse geocoding does, with
// the known place nearest to the point (within 50 km; else ZERO_RESULTS) and its parts (the place
// as the route, its city as the locality, region, country), the place search
// /maps/api/place/search/json?location=lat,lng&radius=m lists the places within the radius, nearest
// first (each with name, vicinity and geometry.location), and statuses/getCityInfo
// gives the city of the place nearest to the caller (his position, else the newest spot of his
// cloud album). State: Store.places, Store.User.position.
package stubserver;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import stubserver.ApiServer.ApiError;

final class GeoActions {
    private static final double EARTH_RADIUS_KM = 6371;
    private final Store store;

    GeoActions(ApiServer s) {
        store = s.store;
        s.route("/maps/api/geocode/json", false, q -> {
            String[] at = q.need("latlng").split(",");
            Store.Place p = nearest(Double.parseDouble(at[0]), Double.parseDouble(at[1]), 50);
            JSONArray results = new JSONArray();
            if (p != null) {
                JSONArray parts = new JSONArray();
                parts.add(part(p.name, "route"));
                parts.add(part(p.city, "locality"));
                parts.add(part(p.region, "administrative_area_level_1"));
                parts.add(part(p.country, "country"));
                results.add(new JSONObject().fluentPut("formatted_address",
                        p.name + ", " + p.city + ", " + p.region + ", " + p.country).fluentPut("address_components", parts));
            }
            return new JSONObject().fluentPut("status", p == null ? "ZERO_RESULTS" : "OK").fluentPut("results", results);
        });
        s.route("/maps/api/place/search/json", false, q -> {
            String[] at = q.need("location").split(",");
            double lat = Double.parseDouble(at[0]), lng = Double.parseDouble(at[1]);
            double radiusKm = q.num("radius", 500) / 1000.0;
            List<Store.Place> near = new ArrayList<>();
            for (Store.Place p : store.places) if (km(lat, lng, p) <= radiusKm) near.add(p);
            near.sort(Comparator.comparingDouble(p -> km(lat, lng, p)));
            JSONArray results = new JSONArray();
            for (Store.Place p : near) {
                results.add(new JSONObject().fluentPut("name", p.name).fluentPut("vicinity", p.city)
                        .fluentPut("geometry", new JSONObject().fluentPut("location",
                                new JSONObject().fluentPut("lat", p.lat).fluentPut("lng", p.lng))));
            }
            return new JSONObject().fluentPut("status", near.isEmpty() ? "ZERO_RESULTS" : "OK").fluentPut("results", results);
        });
        s.route("statuses/getCityInfo", true, q -> {
            double[] at = q.user.position;
            if (at == null) {
                long newest = 0;
                for (Store.AlbumItem item : q.user.album.values()) {
                    double lat = item.fields.getDoubleValue("latitude"), lng = item.fields.getDoubleValue("longitude");
                    if ((lat != 0 || lng != 0) && item.updateTime > newest) {
                        newest = item.updateTime;
                        at = new double[]{lat, lng};
                    }
                }
            }
            Store.Place p = at == null ? null : nearest(at[0], at[1], Double.MAX_VALUE);
            if (p == null) throw new ApiError(10016, "location unknown");
            return new JSONObject().fluentPut("city", p.city).fluentPut("latitude", "" + p.lat)
                    .fluentPut("longitude", "" + p.lng).fluentPut("fcode", "PPL")
                    .fluentPut("region", new JSONObject().fluentPut("name", p.region).fluentPut("code", ""))
                    .fluentPut("country", new JSONObject().fluentPut("name", p.country).fluentPut("code", p.countryCode));
        });
    }

    private static JSONObject part(String name, String type) {
        return new JSONObject().fluentPut("long_name", name).fluentPut("short_name", name)
                .fluentPut("types", new JSONArray().fluentAdd(type));
    }

    /** The place nearest to the point, if within maxKm. */
    private Store.Place nearest(double lat, double lng, double maxKm) {
        Store.Place best = null;
        double bestKm = maxKm;
        for (Store.Place p : store.places) {
            double km = km(lat, lng, p);
            if (km <= bestKm) {
                bestKm = km;
                best = p;
            }
        }
        return best;
    }

    /** The great-circle distance from the point to the place. */
    private static double km(double lat, double lng, Store.Place p) {
        double dLat = Math.toRadians(p.lat - lat), dLng = Math.toRadians(p.lng - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(p.lat)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(a));
    }
}
