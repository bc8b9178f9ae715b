package com.fenlabex.location;

/**
 * A location lookup: by the mobile network (APN), by Wi-Fi, or the address of a GPS point. Each
 * answers null when it finds nothing.
 */
public interface IAddressTask {

	MLocation doApnPost() throws Exception;

	MLocation doWifiPost() throws Exception;

	MLocation doGpsPost(double lat, double lng) throws Exception;

	/**
	 * A found location. mJson holds it as {"latitude","longitude","accuracy",
	 * "address":{"city","street","street_number"}}.
	 */
	public static class MLocation {
		public double Latitude;
		public double Longitude;
		public long time;
		public String Accuracy;
		public String City;
		public String Street;
		public String Street_number;
		public String mJson;

		@Override
		public String toString() {
			return Latitude + "," + Longitude + " " + City + " " + Street + " " + Street_number;
		}
	}
}
