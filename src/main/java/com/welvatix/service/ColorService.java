package com.welvatix.service;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Suggests the most common colors of a photo by counting sampled pixels in buckets of
 * COLOR_SAMPLE_ACCURACY levels per channel.
 */
public class ColorService implements IColorService {

	/**
	 * The approximate number of pixels the sampling step is based on: the
	 * step grows with the image size so large photos are sampled sparser.
	 */
	private static final int SAMPLE_SIZE = 60000;

	/* The number of color tiles that will be shown to the user */
	private static final int TOP_COLOR_COUNT = 16;

	/*
	 * the number of the 255 possible colors that will be grouped together.
	 * Since some photos, particularly from a cellphone, will have millions of
	 * colors, it's frequently necessary to group similar colors together
	 */
	private static final int COLOR_SAMPLE_ACCURACY = 10;

	private boolean[][][] availableColors;

	private boolean availableColorsPopulated = false;

	/**
	 * Each suggestColor call sets this again and sampleImage reads it, so two calls running at
	 * once on one instance overwrite each other's step.
	 */
	private int step = 5;

	@Override
	public ArrayList<Integer> suggestColor(Bitmap image, boolean[][][] availableColors, boolean availableColorsPopulated) {
		this.availableColors = availableColors;
		this.availableColorsPopulated = availableColorsPopulated;
		ArrayList<Integer> results = new ArrayList<>();
		if (image != null) {
			int height = image.getHeight();
			int width = image.getWidth();
			// Pixels skipped per sample in each direction, kept within 1 to 20. A 3000x4000 photo
			// gives 12,000,000 / 60,000 = 200, capped to 20; a 200x200 image gives 0, raised to 1.
			step = (height * width) / SAMPLE_SIZE;
			if (step < 1) {
				step = 1;
			}
			if (step > 20) {
				step = 20;
			}

			// 26 buckets per channel because 255 / 10 = 25 is the highest index.
			int[][][] colors = new int[26][26][26];
			// sample the whole image
			sampleImage(image, 0, height, 0, width, colors);
			// do a second pass on the center
			int centerTop = (int) (height * .25);
			// The middle half in each direction; for 800 rows and 1000 columns this is rows
			// 200-599 and columns 250-749.
			int centerBottom = (int) (height * .75);
			int centerLeft = (int) (width * .25);
			int centerRight = (int) (width * .75);
			// the center is counted twice
			sampleImage(image, centerTop, centerBottom, centerLeft, centerRight, colors);
			TreeMap<Integer, ArrayList<Integer>> topColors = new TreeMap<>();
			// Starting at 1 skips any color with a channel below 10, so a pure red such as
			// rgb(255, 0, 0) is never suggested.
			for (int r = 1; r < 26; r++) {
				for (int g = 1; g < 26; g++) {
					for (int b = 1; b < 26; b++) {
						int colorCount = colors[r][g][b];
						// A bucket must be counted at least twice to be suggested.
						if (colorCount >= 2) {
							ArrayList<Integer> thisColorBox;
							if (topColors.containsKey(colorCount)) {
								thisColorBox = topColors.get(colorCount);
							} else {
								thisColorBox = new ArrayList<>();
								topColors.put(colorCount, thisColorBox);
							}
							// Each bucket is reported by its lower edge; bucket (12, 5, 20)
							// becomes rgb(120, 50, 200).
							thisColorBox.add(Color.rgb(r * ColorService.COLOR_SAMPLE_ACCURACY, g * ColorService.COLOR_SAMPLE_ACCURACY, b * ColorService.COLOR_SAMPLE_ACCURACY));
						}
					}
				}
			}
			// Whole groups of equal count are taken, highest count first. The result can exceed
			// TOP_COLOR_COUNT when the last group taken holds several colors.
			while ((results.size() < TOP_COLOR_COUNT) && !topColors.isEmpty()) {
				ArrayList<Integer> popularColors = topColors.remove(topColors.lastKey());
				results.addAll(popularColors);
			}
		}
		return results;
	}

	private void sampleImage(Bitmap image, int heightStart, int heightStop, int widthStart, int widthStop, int[][][] colors) {
		for (int h = heightStart; h < heightStop; h += step) {
			for (int w = widthStart; w < widthStop; w += step) {
				int pixel = image.getPixel(w, h);
				int red = Color.red(pixel) / ColorService.COLOR_SAMPLE_ACCURACY;
				int green = Color.green(pixel) / ColorService.COLOR_SAMPLE_ACCURACY;
				int blue = Color.blue(pixel) / ColorService.COLOR_SAMPLE_ACCURACY;
				if (availableColorsPopulated) {
					// The filter is indexed by bucket, so availableColors needs at least 26
					// entries in each dimension when it is used.
					if (availableColors[red][green][blue]) {
						colors[red][green][blue]++;
					}
				} else {
					colors[red][green][blue]++;
				}
			}
		}

	}
}
