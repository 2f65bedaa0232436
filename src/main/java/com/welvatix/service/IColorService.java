package com.welvatix.service;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Suggests the colors most common in a photo, each returned as a packed color int.
 */
public interface IColorService {
	/**
	 * @param image         A photo of a plant, taken at close range.
	 * @param availableColors
	 *                      A Boolean representation of which colors are deemed "valid".
	 *
	 * @param availableColorsPopulated
	 *                      Whether availableColors should be used to filter the colors
	 */
	ArrayList<Integer> suggestColor(Bitmap image, boolean[][][] availableColors, boolean availableColorsPopulated);

}
