/*
 * Holds one plant's record as it moves between the app's layers. It carries taxonomic names, a
 * category, flags for recommendation, native status, edibility, soil and winter interest, height
 * bounds, float ratings for light, deer resistance, availability and sustainability, and attached
 * pictures and specimens. It is a plain bean: each field is read and written only through its
 * accessor, with no validation, so any combination of values is accepted, including null strings.
 * Implementing Serializable lets the whole object travel, lists included, while the
 * PlantParcelable subclass puts only part of it into an Android Parcel.
 */
package com.welvatix.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Plant implements Serializable {

	/**
	 * Record id, kept apart from plantId; both are written when the plant is parcelled.
	 */
	private long id;

	private String family;
	private String genus;
	private String common;
	private String species;
	private String category;
	private boolean recommended;
	private boolean nativePlant;
	private boolean edible;
	/**
	 * PlantService uses this identifier to decide caching: only values above zero are inserted
	 * locally. A specimen holding 0 here gets no plant lookup at all.
	 */
	private int plantId;
	private int maxHeight;
	private int minHeight;
	private String cultivar;
	private float availability;
	private float deepShade;
	private float deerResistance;
	private float fullSun;
	private float partShade;
	private boolean drySoil;
	private boolean wetSoil;
	private boolean winterInterest;
	private float sustainability;

	/**
	 * Both lists start empty rather than null, so callers can add to them at once; a setter may
	 * still replace either list with null.
	 */
	private List<PictureDTO> pictures = new ArrayList<>();
	private List<SpecimenDTO> specimens = new ArrayList<>();

	public int getMinHeight() {
		return minHeight;
	}

	public void setMinHeight(int minHeight) {
		this.minHeight = minHeight;
	}

	public float getAvailability() {
		return availability;
	}

	public void setAvailability(float availability) {
		this.availability = availability;
	}

	public float getDeepShade() {
		return deepShade;
	}

	public void setDeepShade(float deepShade) {
		this.deepShade = deepShade;
	}

	public float getDeerResistance() {
		return deerResistance;
	}

	public void setDeerResistance(float deerResistance) {
		this.deerResistance = deerResistance;
	}

	public float getFullSun() {
		return fullSun;
	}

	public void setFullSun(float fullSun) {
		this.fullSun = fullSun;
	}

	public float getPartShade() {
		return partShade;
	}

	public void setPartShade(float partShade) {
		this.partShade = partShade;
	}

	public boolean isDrySoil() {
		return drySoil;
	}

	public void setDrySoil(boolean drySoil) {
		this.drySoil = drySoil;
	}

	public boolean isWetSoil() {
		return wetSoil;
	}

	public void setWetSoil(boolean wetSoil) {
		this.wetSoil = wetSoil;
	}

	public boolean isWinterInterest() {
		return winterInterest;
	}

	public void setWinterInterest(boolean winterInterest) {
		this.winterInterest = winterInterest;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public List<PictureDTO> getPictures() {
		return pictures;
	}

	public List<SpecimenDTO> getSpecimens() {
		return specimens;
	}

	public void setSpecimens(List<SpecimenDTO> specimens) {
		this.specimens = specimens;
	}

	/**
	 * Returns the same list object as getPictures. The lock covers only reading the reference, not
	 * any later use of the list.
	 */
	public synchronized List<PictureDTO> getAllPictures() {
		return this.pictures;
	}

	public synchronized void setPictures(List<PictureDTO> pictures) {
		this.pictures = pictures;
	}

	public int getPlantId() {
		return plantId;
	}

	public void setPlantId(int plantId) {
		this.plantId = plantId;
	}

	public String getFamily() {
		return family;
	}

	public void setFamily(String family) {
		this.family = family;
	}

	public String getGenus() {
		return genus;
	}

	public void setGenus(String genus) {
		this.genus = genus;
	}

	public String getSpecies() {
		return species;
	}

	public void setSpecies(String species) {
		this.species = species;
	}

	public String getCommon() {
		return common;
	}

	public void setCommon(String common) {
		this.common = common;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public boolean getRecommended() {
		return recommended;
	}

	public void setRecommended(boolean recommended) {
		this.recommended = recommended;
	}

	public boolean getNativePlant() {
		return nativePlant;
	}

	public void setNativePlant(boolean nativePlant) {
		this.nativePlant = nativePlant;
	}

	public boolean getEdible() {
		return edible;
	}

	public void setEdible(boolean edible) {
		this.edible = edible;
	}

	public int getMaxHeight() {
		return maxHeight;
	}

	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}

	public String getCultivar() {
		return cultivar;
	}

	public void setCultivar(String cultivar) {
		this.cultivar = cultivar;
	}

	public float getSustainability() {
		return sustainability;
	}

	public void setSustainability(float sustainability) {
		this.sustainability = sustainability;
	}

	@Override
	public String toString() {
		// Joins four fields with single spaces, and a null field prints as the text null. For
		// example, genus Acer, species rubrum and no cultivar give "Acer rubrum null" followed by
		// the common name.
		return genus + " " + species + " " + cultivar + " " + common;
	}
}
