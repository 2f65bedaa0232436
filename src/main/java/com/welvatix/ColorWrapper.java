package com.welvatix;

import java.io.Serializable;

/**
 * The colours the catalogue holds photos of, as a table of colour buckets indexed [red][green][blue].
 */
public class ColorWrapper implements Serializable {

	private boolean[][][] availableColors;

	public boolean[][][] getAvailableColors() {
		return availableColors;
	}

	public void setAvailableColors(boolean[][][] availableColors) {
		this.availableColors = availableColors;
	}

	/**
	 * A copy whose table shares no array with this one.
	 */
	@Override
	public ColorWrapper clone() {
		ColorWrapper copy = new ColorWrapper();
		if (availableColors != null) {
			boolean[][][] table = new boolean[availableColors.length][][];
			for (int r = 0; r < table.length; r++) {
				table[r] = new boolean[availableColors[r].length][];
				for (int g = 0; g < table[r].length; g++) {
					table[r][g] = availableColors[r][g].clone();
				}
			}
			copy.setAvailableColors(table);
		}
		return copy;
	}
}
