/*
 * Adds to the Plant fields the rest of a plant search query: a combined name, credentials, a
 * colour, an optional day and month, an ordering flag and a position. Every member is a plain
 * field accessor with no checks.
 */
package com.welvatix.dto;

/**
 * Search criteria for plants. The features (edible, recommended, native, category, plant id) are
 * the plant's own fields.
 */
public class PlantSearch extends Plant {

	private String combinedName;
	/**
	 * No setters exist for userName and password, so a newly built PlantSearch returns null for
	 * both.
	 */
	private String userName;
	private String password;
	/**
	 * A packed colour int, 0 until set.
	 */
	private int color;
	/**
	 * Stored apart from dayOfMonth and month; setting the date does not turn this flag on.
	 */
	private boolean searchByDate;
	private int dayOfMonth;
	private int month;
	private boolean orderByLatin;
	private double latitude;
	private double longitude;

	public String getCombinedName() {
		return combinedName;
	}

	public void setCombinedName(String combinedName) {
		this.combinedName = combinedName;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public boolean isSearchByDate() {
		return searchByDate;
	}

	public void setSearchByDate(boolean searchByDate) {
		this.searchByDate = searchByDate;
	}

	public int getDayOfMonth() {
		return dayOfMonth;
	}

	public void setDayOfMonth(int dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public void setOrderByLatin(boolean orderByLatin) {
		this.orderByLatin = orderByLatin;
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
}
