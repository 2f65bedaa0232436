/*
 * Carries one photo's record: ids linking it to a plant, specimen and location, the file's
 * directory and name, when and where it was taken, and notes. It can pass between screens as a
 * Parcelable, whose private constructor reads fields in exactly the order writeToParcel writes
 * them. It can also pass through Java serialization. Screens and adapters read and set it only
 * through plain accessors.
 */
package com.welvatix.dto;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One photo of a specimen. The bitmap is only held in memory: it is neither serialized nor
 * parcelled.
 */
public class PictureDTO implements Parcelable, Serializable {

	/**
	 * The local row id; SpecimenImageAdapter returns it as the grid item id.
	 */
	private long id;
	private int plantId;
	private int specimenId;
	private int locationId;
	private String directory;
	private String pictureName;
	private String dateCaptured;
	private String place;
	private String notes;
	private double latitude;
	private double longitude;
	/**
	 * After either round trip this field is null, so the image must be reloaded from directory and
	 * pictureName.
	 */
	private transient Bitmap bitmap;

	/**
	 * Android finds this field by name to rebuild PictureDTOs from a Parcel, so it must stay
	 * public, static and named CREATOR.
	 */
	public static final Parcelable.Creator<PictureDTO> CREATOR = new Parcelable.Creator<PictureDTO>() {
		public PictureDTO createFromParcel(Parcel in) {
			return new PictureDTO(in);
		}

		public PictureDTO[] newArray(int size) {
			return new PictureDTO[size];
		}
	};

	public PictureDTO() {
	}

	/**
	 * Reads fields with the same order and types as writeToParcel; a change to one must be
	 * mirrored in the other, or later fields are read from the wrong bytes.
	 */
	private PictureDTO(Parcel in) {
		id = in.readLong();
		plantId = in.readInt();
		specimenId = in.readInt();
		locationId = in.readInt();
		// readString returns null for a null written by writeString, so unset text fields survive
		// the trip.
		directory = in.readString();
		pictureName = in.readString();
		dateCaptured = in.readString();
		place = in.readString();
		notes = in.readString();
		latitude = in.readDouble();
		longitude = in.readDouble();
	}

	@Override
	public int describeContents() {
		// 0 because no file descriptors are written into the parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeInt(plantId);
		dest.writeInt(specimenId);
		dest.writeInt(locationId);
		dest.writeString(directory);
		dest.writeString(pictureName);
		dest.writeString(dateCaptured);
		dest.writeString(place);
		dest.writeString(notes);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getPlantId() {
		return plantId;
	}

	public void setPlantId(int plantId) {
		this.plantId = plantId;
	}

	public int getSpecimenId() {
		return specimenId;
	}

	public void setSpecimenId(int specimenId) {
		this.specimenId = specimenId;
	}

	public int getLocationId() {
		return locationId;
	}

	public void setLocationId(int locationId) {
		this.locationId = locationId;
	}

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public String getPictureName() {
		return pictureName;
	}

	public void setPictureName(String pictureName) {
		this.pictureName = pictureName;
	}

	public String getDateCaptured() {
		return dateCaptured;
	}

	public void setDateCaptured(String dateCaptured) {
		this.dateCaptured = dateCaptured;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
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

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
