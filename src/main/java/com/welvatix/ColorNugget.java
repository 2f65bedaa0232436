package com.welvatix;

import java.io.Serializable;

/**
 * A colour to match and how close a match must be, in percent.
 */
public class ColorNugget implements Serializable {

	private int red;
	private int green;
	private int blue;
	private double accuracy;

	public ColorNugget(int red, int green, int blue, double accuracy) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.accuracy = accuracy;
	}

	public int getRed() {
		return red;
	}

	public int getGreen() {
		return green;
	}

	public int getBlue() {
		return blue;
	}

	public double getAccuracy() {
		return accuracy;
	}
}
