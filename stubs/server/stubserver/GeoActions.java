// Replacement server for the app's API (the real service can't be had): this file holds the
// places. /maps/api/geocode/json?latlng=lat,lng answers as Google's reverse geocoding does, with
// the known place nearest to the point (within 50 km; else ZERO_RESULTS), and statuses/getCityInfo
// gives the city of the place nearest to the caller (his position, else the newest spot of his
// cloud album). State: Store.places, Store.User.position.
package stubserver;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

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
                results.add(new JSONObject().fluentPut("formatted_address",
                        p.name + ", " + p.city + ", " + p.region + ", " + p.country));
            }
            return new JSONObject().fluentPut("status", p == null ? "ZERO_RESULTS" : "OK").fluentPut("results", results);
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

    /** The place nearest to the point, if within maxKm. */
    private Store.Place nearest(double lat, double lng, double maxKm) {
        Store.Place best = null;
        double bestKm = maxKm;
        for (Store.Place p : store.places) {
            double dLat = Math.toRadians(p.lat - lat), dLng = Math.toRadians(p.lng - lng);
            double a = Math.pow(Math.sin(dLat / 2), 2)
                    + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(p.lat)) * Math.pow(Math.sin(dLng / 2), 2);
            double km = 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(a));
            if (km <= bestKm) {
                bestKm = km;
                best = p;
            }
        }
        return best;
    }
}
