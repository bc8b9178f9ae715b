package com.fenlabex.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;

/**
 * Waits up to the timeout for a fix from the GPS provider, then tells the callback the fix or the
 * timeout. With the GPS provider off or unavailable no fix can come, so it ends at once.
 */
public class GpsTask extends AsyncTask<Void, Void, GpsTask.GpsData> {
	private Activity context;
	private GpsTaskCallBack callBack;
	private long timeout;
	private LocationManager locationManager;
	private volatile GpsData gpsData;
	private boolean listening;

	private LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location l) {
			GpsData data = new GpsData();
			data.setAccuracy(l.getAccuracy());
			data.setAltitude(l.getAltitude());
			data.setBearing(l.getBearing());
			data.setLatitude(l.getLatitude());
			data.setLongitude(l.getLongitude());
			data.setSpeed(l.getSpeed());
			data.setTime(l.getTime());
			gpsData = data;
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	public GpsTask(Activity context, GpsTaskCallBack callBack, long timeout) {
		this.context = context;
		this.callBack = callBack;
		this.timeout = timeout;
	}

	@Override
	protected void onPreExecute() {
		try {
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, listener);
				listening = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected GpsData doInBackground(Void... params) {
		long start = SystemClock.elapsedRealtime();
		while (listening && gpsData == null && !isCancelled()
				&& SystemClock.elapsedRealtime() - start < timeout) {
			SystemClock.sleep(200);
		}
		return gpsData;
	}

	@Override
	protected void onPostExecute(GpsData result) {
		if (listening) {
			locationManager.removeUpdates(listener);
			listening = false;
		}
		if (result != null) {
			callBack.gpsConnected(result);
		} else {
			callBack.gpsConnectedTimeOut();
		}
	}

	@Override
	protected void onCancelled() {
		if (listening) {
			locationManager.removeUpdates(listener);
			listening = false;
		}
	}

	public static class GpsData {
		private float accuracy;
		private double altitude;
		private float bearing;
		private double latitude;
		private double longitude;
		private float speed;
		private long time;

		public void setAccuracy(float accuracy) {
			this.accuracy = accuracy;
		}

		public void setAltitude(double altitude) {
			this.altitude = altitude;
		}

		public void setBearing(float bearing) {
			this.bearing = bearing;
		}

		public double getLatitude() {
			return latitude;
		}

		public void setLatitude(double latitude) {
			this.latitude = latitude;
		}

		public double getLongitude() {
			return longitude;
		}

		public void setLongitude(double longitude) {
			this.longitude = longitude;
		}

		public void setSpeed(float speed) {
			this.speed = speed;
		}

		public void setTime(long time) {
			this.time = time;
		}
	}
}
