package com.fenlabex.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.service.Http;
import com.fenlabex.utils.AVC;

/**
 * Finds where the device is and what address a point has: the platform's network location
 * provider (it places the device by cell towers and Wi-Fi) and the geocoding service.
 * The mode (0 a GPS point's address, 1 the mobile network, 2 Wi-Fi) names the lookup the caller
 * means to post. Without a fix the network posts answer null.
 */
public class AddressTask implements IAddressTask {
	private Context context;
	private String szLogInfo = "";

	public AddressTask(Context context, int mode) {
		this.context = context;
	}

	public String getLogInfo() {
		return szLogInfo;
	}

	@Override
	public MLocation doApnPost() throws Exception {
		return networkFix("APN");
	}

	@Override
	public MLocation doWifiPost() throws Exception {
		return networkFix("WIFI");
	}

	private MLocation networkFix(String source) throws Exception {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location l = lm == null ? null : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (l == null) {
			szLogInfo += source + ": no network location\r\n";
			return null;
		}
		MLocation loc = doGpsPost(l.getLatitude(), l.getLongitude());
		loc.time = l.getTime();
		loc.Accuracy = l.hasAccuracy() ? String.valueOf(l.getAccuracy()) : "";
		loc.mJson = toJson(loc);
		return loc;
	}

	/**
	 * The point with its address, when the geocoding service (AVC's API host, as Google's reverse
	 * geocoding answers) knows one; the point alone otherwise.
	 */
	@Override
	public MLocation doGpsPost(double lat, double lng) throws Exception {
		MLocation loc = new MLocation();
		loc.Latitude = lat;
		loc.Longitude = lng;
		loc.time = System.currentTimeMillis();
		try {
			Http.HttpBuilder hb = new Http.HttpBuilder(AVC.getApiHost() + "/maps/api/geocode/json");
			hb.queryString("latlng", lat + "," + lng, "sensor", "true");
			FastJSONArray results = FastJSONObject.parseObject(hb.get()).getJSONArray("results");
			FastJSONArray parts = results == null || results.length() == 0 ? null
					: results.getJSONObject(0).getJSONArray("address_components");
			for (int i = 0; parts != null && i < parts.length(); i++) {
				FastJSONObject part = parts.getJSONObject(i);
				String types = part.getJSONArray("types").toString();
				if (types.contains("\"locality\"")) loc.City = part.getString("long_name");
				else if (types.contains("\"route\"")) loc.Street = part.getString("long_name");
				else if (types.contains("\"street_number\"")) loc.Street_number = part.getString("long_name");
			}
		} catch (Exception e) {
			szLogInfo += "geocoding: " + e + "\r\n";
		}
		if (loc.Street == null) {
			szLogInfo += "no address for " + lat + "," + lng + "\r\n";
		}
		loc.mJson = toJson(loc);
		return loc;
	}

	private static String toJson(MLocation loc) {
		FastJSONObject address = new FastJSONObject();
		if (loc.City != null) address.put("city", loc.City);
		if (loc.Street != null) address.put("street", loc.Street);
		if (loc.Street_number != null) address.put("street_number", loc.Street_number);
		FastJSONObject json = new FastJSONObject();
		json.put("latitude", String.valueOf(loc.Latitude));
		json.put("longitude", String.valueOf(loc.Longitude));
		if (loc.Accuracy != null) json.put("accuracy", loc.Accuracy);
		json.put("address", address);
		return json.toString();
	}
}
