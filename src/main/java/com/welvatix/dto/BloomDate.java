/*
 * Holds one reported bloom period, with separate day, month and year numbers for its start and its
 * end. It also holds the reporter, the plant by id and name, and the place as city, state and
 * coordinates. It has only getters and setters, and is Serializable so it can be written through
 * Java serialization.
 */
package com.welvatix.dto;

import java.io.Serializable;

/**
 * A bloom period of a plant seen by a user, with where it was seen.
 */
public class BloomDate implements Serializable {

	/**
	 * Days, months and years are plain ints with no range check, and nothing here keeps the end
	 * after the start.
	 */
	private int beginDay;
	private int beginMonth;
	private int beginYear;
	private int endDay;
	private int endMonth;
	private int endYear;
	private String userName;
	/**
	 * The plant is kept both as id and as name; nothing here keeps the two in agreement.
	 */
	private int plantId;
	private String plantName;
	private String city;
	private String state;
	/**
	 * Both default to 0 until set, so an unset place can't be told apart from a real one at 0, 0.
	 */
	private double lat;
	private double lng;

	public int getBeginDay() {
		return beginDay;
	}

	public void setBeginDay(int beginDay) {
		this.beginDay = beginDay;
	}

	public int getBeginMonth() {
		return beginMonth;
	}

	public void setBeginMonth(int beginMonth) {
		this.beginMonth = beginMonth;
	}

	public int getBeginYear() {
		return beginYear;
	}

	public void setBeginYear(int beginYear) {
		this.beginYear = beginYear;
	}

	public int getEndDay() {
		return endDay;
	}

	public void setEndDay(int endDay) {
		this.endDay = endDay;
	}

	public int getEndMonth() {
		return endMonth;
	}

	public void setEndMonth(int endMonth) {
		this.endMonth = endMonth;
	}

	public int getEndYear() {
		return endYear;
	}

	public void setEndYear(int endYear) {
		this.endYear = endYear;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getPlantId() {
		return plantId;
	}

	public void setPlantId(int plantId) {
		this.plantId = plantId;
	}

	public String getPlantName() {
		return plantName;
	}

	public void setPlantName(String plantName) {
		this.plantName = plantName;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}
}
