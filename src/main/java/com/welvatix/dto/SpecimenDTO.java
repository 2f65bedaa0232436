/*
 * Carries one plant specimen between the local database, the server and the screens. Because it is
 * Serializable, it can ride in intent extras, as the specimen picker hands one back under
 * SELECTED_SPECIMEN. It holds two kinds of id: id and cachePlantId name local rows, while specimen
 * and plantId hold server ids. Callers must read the pair that fits where the object came from.
 * toString supplies the text of specimen list rows.
 */
package com.welvatix.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One plant specimen: a local row (id, cachePlantId) and, once uploaded or when it comes from the
 * server, its server id (specimen) and plantId.
 */
public class SpecimenDTO implements Serializable {

	/**
	 * Local row id. After the DAO's insert it holds the new row's id, which fetchBySqliteId and
	 * the pictures' specimen link both use.
	 */
	private long id;
	/**
	 * Server specimen id, read by getSpecimen and written by both setSpecimen and setSpecimenId.
	 * It stays 0, the int default, until a server id is set.
	 */
	private int specimen;
	private String name;
	private String address;
	private String address2;
	private String city;
	private String state;
	private String zip;
	private String age;
	private String location;
	private String plantedBy;
	private double latitude;
	private double longitude;
	private String description;
	private String notes;
	/**
	 * Server plant id. It is paired with cachePlantId, the row id of the same plant in the local
	 * plant cache.
	 */
	private int plantId;
	private int cachePlantId;
	/**
	 * locationCacheID names the local location row. locationGUID holds the server's id for that
	 * location, which is 0 for a location not yet uploaded.
	 */
	private int locationCacheID;
	private int locationGUID;
	/**
	 * Upload flag kept as an int: 0 until an upload succeeds, then 1.
	 */
	private int published;
	private int visible;
	private String extraDescription;
	/**
	 * Starts as an empty list, so getAllPictures returns a list on a fresh object. setAllPictures
	 * stores the caller's list itself, so later changes through either reference are shared.
	 */
	private List<PictureDTO> allPictures = new ArrayList<PictureDTO>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getSpecimen() {
		return specimen;
	}

	public void setSpecimen(int specimen) {
		this.specimen = specimen;
	}

	/**
	 * The server's specimen id, as the server lists it; the same value as getSpecimen.
	 */
	public void setSpecimenId(int specimenId) {
		this.specimen = specimenId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setAddress2(String address2) {
		this.address2 = address2;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getPlantedBy() {
		return plantedBy;
	}

	public void setPlantedBy(String plantedBy) {
		this.plantedBy = plantedBy;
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public int getPlantId() {
		return plantId;
	}

	public void setPlantId(int plantId) {
		this.plantId = plantId;
	}

	public int getCachePlantId() {
		return cachePlantId;
	}

	public void setCachePlantId(int cachePlantId) {
		this.cachePlantId = cachePlantId;
	}

	public int getLocationCacheID() {
		return locationCacheID;
	}

	public void setLocationCacheID(int locationCacheID) {
		this.locationCacheID = locationCacheID;
	}

	public int getLocationGUID() {
		return locationGUID;
	}

	public void setLocationGUID(int locationGUID) {
		this.locationGUID = locationGUID;
	}

	public int getPublished() {
		return published;
	}

	public void setPublished(int published) {
		this.published = published;
	}

	public int getVisible() {
		return visible;
	}

	public void setVisible(int visible) {
		this.visible = visible;
	}

	public void setExtraDescription(String extraDescription) {
		this.extraDescription = extraDescription;
	}

	public List<PictureDTO> getAllPictures() {
		return allPictures;
	}

	public void setAllPictures(List<PictureDTO> allPictures) {
		this.allPictures = allPictures;
	}

	/**
	 * The name where one is set (the add-new row, server specimens), else the plant names and the
	 * description.
	 */
	@Override
	public String toString() {
		// An empty name counts as missing, so the name wins only when it has at least one
		// character.
		if (name != null && name.length() > 0) {
			return name;
		}
		// Nulls become empty text and no separator is added. For example, extraDescription
		// "Quercus alba " and description "By the shed" give "Quercus alba By the shed", and both
		// null give "".
		return (extraDescription == null ? "" : extraDescription) + (description == null ? "" : description);
	}
}
