/*
 * Keeps the most recent GPS fix from Android's LocationManager. The constructor looks up the
 * manager and builds a listener whose only action is to store each new fix in the location field.
 * That field stays null until the first fix or a setLocation call. requestUpdates registers the
 * current listener and removeUpdates unregisters it, so callers pair the two.
 */
package com.welvatix.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class LocationService implements ILocationService {

	private Location location;

	@Override
	public Location getLocation() {
		return location;
	}

	@Override
	public void setLocation(Location location) {
		this.location = location;
	}

	private LocationListener locationListener;
	private LocationManager locationManager;
	private int gpsInterval;
	private Context context;

	public LocationService(Context ctx, int gpsInterval) {
		context = ctx;
		this.gpsInterval = gpsInterval;
		init();
	}

	private void init() {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		locationListener = new LocationListener() {
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				// left blank
			}

			@Override
			public void onProviderEnabled(String provider) {
				// left blank
			}

			@Override
			public void onProviderDisabled(String provider) {
				// left blank
			}

			@Override
			public void onLocationChanged(Location loc) {
				LocationService.this.setLocation(loc);
			}
		};
	}

	@Deprecated
	@Override
	public Location updateLocation() {
		return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}

	@Override
	public void removeUpdates() {
		if ((locationListener != null) && (locationManager != null)) {
			locationManager.removeUpdates(locationListener);

		}
	}

	@Override
	public void requestUpdates() {
		if ((locationListener != null) && (locationManager != null)) {
			// gpsInterval is in seconds and is multiplied by 1000 to give the minimum time in
			// milliseconds. A minimum distance of 0 means any movement may be reported.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsInterval * 1000, 0, locationListener);
		}
	}

	public LocationListener getLocationListener() {
		return locationListener;
	}

	/**
	 * Call removeUpdates before replacing a registered listener, because removeUpdates acts on
	 * whichever listener is current. A replacement listener changes the location field only if it
	 * calls setLocation itself.
	 */
	@Override
	public void setLocationListener(LocationListener locationListener) {
		this.locationListener = locationListener;
	}
}
