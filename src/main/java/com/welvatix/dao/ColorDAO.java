/*
 * Builds a 26x26x26 boolean table of available colors. The table comes from a serialized cache
 * file in private storage when that file is less than a month old, and is otherwise downloaded as
 * tab-separated rows of three integers. A freshly downloaded table is returned at once, while a
 * background thread writes a clone of it to the cache for later calls.
 */
package com.welvatix.dao;

import android.content.Context;

import com.welvatix.ColorWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ColorDAO {

	private static final String COLOR_WRAPPER_FILE = "ColorWrapperCache.dat";

	INetworkDAO networkDAO;
	private Context context;

	public ColorDAO(Context context) {
		this.context = context;

		this.networkDAO = new NetworkDAO();
	}

	public ColorWrapper getAvailableColors() throws Exception {

		int size = 26;
		// Each parsed value indexes this array directly, so any value outside 0 to 25 throws
		// ArrayIndexOutOfBoundsException and aborts the download path.
		boolean[][][] availableColors = new boolean[size][size][size];

		try {
			// A failed cache read is only printed. Both that case and a null result, for a stale
			// or missing cache, fall through to the network request.
			ColorWrapper cachedWrapper = loadAvailableColors();
			if (cachedWrapper != null) {
				return cachedWrapper;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		String response = networkDAO
				.request("http://www.greenery.example/staticcolors.shtml");
		String[] specimens = response.split("\n");

		// A row without three tab-separated integer fields throws and the exception reaches the
		// caller. The first field indexes the second dimension and the second field the first.
		for (String specimenRow : specimens) {
			String[] units = specimenRow.split("\t");

			int g = Integer.parseInt(units[0]);
			int r = Integer.parseInt(units[1]);
			int b = Integer.parseInt(units[2]);

			availableColors[r][g][b] = true;
		}
		ColorWrapper wrapper = new ColorWrapper();
		wrapper.setAvailableColors(availableColors);

		// clone the object since the thread gets created later.
		final ColorWrapper threadedColorWrapper = wrapper.clone();

		Runnable cacheColorRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					// Errors while writing the cache are dropped, so a failed write only means the
					// next call downloads again.
					cacheAvailableColors(threadedColorWrapper);
				} catch (Exception e) {
				}
			}
		};

		new Thread(cacheColorRunnable).start();

		return wrapper;
	}

	private void cacheAvailableColors(ColorWrapper colorWrapper) throws Exception {
		FileOutputStream fos = context.openFileOutput(COLOR_WRAPPER_FILE,
				Context.MODE_PRIVATE);
		ObjectOutputStream os = new ObjectOutputStream(fos);
		os.writeObject(colorWrapper);
		os.close();
	}

	private ColorWrapper loadAvailableColors() throws Exception {

		File file = context.getFileStreamPath(COLOR_WRAPPER_FILE);
		// lastModified is 0 for a missing file, which is the epoch and far older than one month
		// ago. A missing cache therefore returns null without any attempt to open it.
		long lastModified = file.lastModified();
		Date dateLastModified = new Date(lastModified);
		Calendar calLastModified = new GregorianCalendar();
		calLastModified.setTime(dateLastModified);

		Calendar lastMonth = new GregorianCalendar();
		lastMonth.setTime(new java.util.Date());
		lastMonth.add(Calendar.MONTH, -1);

		ColorWrapper wrapper;
		
		if (calLastModified.compareTo(lastMonth) < 0) {
			// the file is too old.
			wrapper = null;
		} else {

			FileInputStream fis = context.openFileInput(COLOR_WRAPPER_FILE);

			try {
				ObjectInputStream ois = new ObjectInputStream(fis);
				// A deserialization failure propagates to getAvailableColors, which treats it like
				// a cache miss.
				wrapper = (ColorWrapper) ois.readObject();
				ois.close();
			} finally {
				fis.close();
			}
		}
		
		return wrapper;
	}
}
