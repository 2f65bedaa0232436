/*
 * Adds Android Parcelable support to Plant, so a plant can be written to a Parcel and rebuilt from
 * one. writeToParcel writes nine values in a fixed order, and the private constructor reads them
 * back in that same order, so the two must change together. Pictures, specimens, the boolean flags
 * and the float ratings are not written and come back with their defaults.
 */
package com.welvatix.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class PlantParcelable extends Plant implements Parcelable {

	/**
	 * The platform calls createFromParcel to rebuild instances, and it delegates to the reading
	 * constructor.
	 */
	public static final Parcelable.Creator<PlantParcelable> CREATOR = new Parcelable.Creator<PlantParcelable>() {
		public PlantParcelable createFromParcel(Parcel in) {
			return new PlantParcelable(in);
		}

		public PlantParcelable[] newArray(int size) {
			return new PlantParcelable[size];
		}
	};

	public PlantParcelable() {
		super();
	}

	private PlantParcelable(Parcel in) {
		setId(in.readLong());
		setPlantId(in.readInt());
		setGenus(in.readString());
		setSpecies(in.readString());
		setCultivar(in.readString());
		setCommon(in.readString());
		setCategory(in.readString());
		setMaxHeight(in.readInt());
		setPlantId(in.readInt());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(getId());
		dest.writeInt(getPlantId());
		dest.writeString(getGenus());
		dest.writeString(getSpecies());
		dest.writeString(getCultivar());
		dest.writeString(getCommon());
		dest.writeString(getCategory());
		dest.writeInt(getMaxHeight());
		dest.writeInt(getPlantId());
	}
}
