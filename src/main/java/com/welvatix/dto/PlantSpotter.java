/*
 * Holds one sighting of a plant for sale. It records who saw it, the vendor and coordinates, the
 * price, the quantity, and a size with a free-text size description. It has only getters and
 * setters and is Serializable, with no behaviour of its own.
 */
package com.welvatix.dto;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Where a plant was seen on sale: vendor, price, quantity and size, by whom and where.
 */
public class PlantSpotter implements Serializable {

	private String vendor;
	/**
	 * BigDecimal keeps an exact decimal price; it is null until set, unlike the numeric fields,
	 * which default to 0.
	 */
	private BigDecimal price;
	/**
	 * No range check, and 0 is both the default and a value a caller could set.
	 */
	private int quantity;
	private String spottedBy;
	private int plantId;
	private String plantName;
	/**
	 * size and sizeDescription are separate free text with no link enforced between them.
	 */
	private String size;
	private String sizeDescription;
	private double latitude;
	private double longitude;

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public String getSpottedBy() {
		return spottedBy;
	}

	public void setSpottedBy(String spottedBy) {
		this.spottedBy = spottedBy;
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

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getSizeDescription() {
		return sizeDescription;
	}

	public void setSizeDescription(String sizeDescription) {
		this.sizeDescription = sizeDescription;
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
