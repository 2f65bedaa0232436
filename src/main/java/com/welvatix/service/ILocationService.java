package com.welvatix.service;

import android.location.Location;
import android.location.LocationListener;

/**
 * Contract for a holder of the latest device location that can start and stop location updates and
 * swap its listener.
 */
public interface ILocationService {
	@Deprecated
	Location updateLocation();

	Location getLocation();

	void setLocation(Location location);

	void removeUpdates();

	void requestUpdates();

	void setLocationListener(LocationListener locationListener);
}
