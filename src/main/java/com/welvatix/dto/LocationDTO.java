package com.welvatix.dto;

import java.io.Serializable;

/**
 * A named location of the user. locationId is the server's id (0 until uploaded), cacheLocationId
 * the local row's id; the position is kept as text, as the locations table stores it.
 */
public class LocationDTO implements Serializable {

	private int locationId;
	private long cacheLocationId;
	private String name;
	private String address;
	private String latitude;
	private String longitude;
	private int published;

	public int getLocationId() {
		return locationId;
	}

	public void setLocationId(int locationId) {
		this.locationId = locationId;
	}

	public long getCacheLocationId() {
		return cacheLocationId;
	}

	public void setCacheLocationId(long cacheLocationId) {
		this.cacheLocationId = cacheLocationId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public int getPublished() {
		return published;
	}

	public void setPublished(int published) {
		this.published = published;
	}
}
