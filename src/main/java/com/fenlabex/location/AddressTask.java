package com.fenlabex.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.alibaba.fastjson.FastJSONObject;

import java.util.List;
import java.util.Locale;

/**
 * Finds where the device is and what address a point has, with the platform's own services: the
 * network location provider (it places the device by cell towers and Wi-Fi) and the Geocoder.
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
	 * The point with its address, when the Geocoder knows one; the point alone otherwise.
	 */
	@Override
	public MLocation doGpsPost(double lat, double lng) throws Exception {
		MLocation loc = new MLocation();
		loc.Latitude = lat;
		loc.Longitude = lng;
		loc.time = System.currentTimeMillis();
		if (Geocoder.isPresent()) {
			try {
				List<Address> list = new Geocoder(context, Locale.getDefault()).getFromLocation(lat, lng, 1);
				if (list != null && !list.isEmpty()) {
					Address a = list.get(0);
					loc.City = a.getLocality() != null ? a.getLocality() : a.getAdminArea();
					loc.Street = a.getThoroughfare();
					loc.Street_number = a.getSubThoroughfare();
				}
			} catch (Exception e) {
				szLogInfo += "geocoder: " + e + "\r\n";
			}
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
