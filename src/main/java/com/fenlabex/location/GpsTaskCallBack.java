package com.fenlabex.location;

/**
 * Told by GpsTask: the first GPS fix, or that none came before the timeout.
 */
public interface GpsTaskCallBack {

	void gpsConnected(GpsTask.GpsData gpsdata);

	void gpsConnectedTimeOut();
}
