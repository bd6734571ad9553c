/*
 * Reads the last known fixes once, at construction, from whichever of the network and GPS
 * providers are enabled, and keeps the newer one. No updates are requested, so the values never
 * change afterwards.
 */
package com.brivonor.chat.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's last known position from the network and GPS providers.
 */
public class GpsInfo {

	private boolean isGetLocation = false;
	private double latitude = 0.0;
	private double longitude = 0.0;

	public GpsInfo(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean gpsOn = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean networkOn = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		// This is true when a provider is on even if neither provider has a fix, so the flag alone
		// cannot tell callers whether there is a fix.
		isGetLocation = gpsOn || networkOn;

		Location location = null;
		if (networkOn) {
			location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (gpsOn) {
			Location gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			// The GPS fix wins when there is no network fix or when its time is later: a network
			// fix at 1000 and a GPS fix at 2000 keeps GPS.
			if (gps != null && (location == null || gps.getTime() > location.getTime())) {
				location = gps;
			}
		}
		if (location != null) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}
	}

	/** True when a location provider is on. */
	public boolean isGetLocation() {
		return isGetLocation;
	}

	/** 0.0 without a fix. */
	public double getLatitude() {
		return latitude;
	}

	/** 0.0 without a fix. */
	public double getLongitude() {
		return longitude;
	}
}
