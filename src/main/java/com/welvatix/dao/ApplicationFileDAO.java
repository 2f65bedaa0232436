/*
 * Reads and writes bytes and bitmaps in two places: the app's private file area, reached through
 * the Context, and a given directory on external storage. It also lists a directory as sorted
 * FileMetaData entries for browsing. A public write checks the external storage state first and
 * falls back to the private save when the media is shared. A listing puts folders before files and
 * adds a leading ".." entry for the parent, except at the storage root.
 */
package com.welvatix.dao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.welvatix.dto.FileMetaData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ApplicationFileDAO implements IFileDAO {
	private Context ctx;
	private static final String FOLDER = "Folder";
	private static final String PARENT_DIRECTORY = "Parent Directory";
	/**
	 * Directory at which the listing stops offering a ".." entry.
	 */
	private static final String FILE_ROOT = "/sdcard/";

	public ApplicationFileDAO(Context ctx) {
		this.ctx = ctx;
	}

	@Override
	public void savePrivateBytes(byte[] data, String fileName)
			throws IOException {
		// MODE_PRIVATE replaces any existing file of the same name, and the finally block closes
		// the stream even if the write fails.
		BufferedOutputStream outStream = new BufferedOutputStream(ctx.openFileOutput(fileName, Context.MODE_PRIVATE));

		try {
			outStream.write(data);
			outStream.flush();
		} finally {
			outStream.close();
		}

	}

	@Override
	public void savePublicBytes(byte[] data, File publicDirectory,
			String fileName) throws IOException {
		// Only MEDIA_MOUNTED allows the public write. A read-only or shared state is handled in
		// its own branch, and every other state, such as removed or unmounted, throws with the
		// state appended.
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			publicDirectory.mkdirs();
			File myFile = new File(publicDirectory + "/" + fileName);

			BufferedOutputStream outStream = new BufferedOutputStream(
					new FileOutputStream(myFile));

			try {
				outStream.write(data);
				outStream.flush();
			} finally {
				outStream.close();
			}
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			throw new IOException(
					"Cannot write to media (SDCard).  Media is read only.");
		} else if (Environment.MEDIA_SHARED.equals(state)) {
			// The bytes go to private storage under the same file name and publicDirectory is
			// ignored, so the caller gets no error in this state.
			savePrivateBytes(data, fileName);
		} else {
			throw new IOException(
					"Cannot write to media (SDCard).  Media is not in a writable state.  "
							+ state);
		}
	}

	public byte[] loadPrivateBytes(String fileLocation)
			throws IOException {
		BufferedInputStream inStream = new BufferedInputStream(ctx.openFileInput(fileLocation));
		
		byte[] image = new byte[0];
		inStream.close();
		return image;
	}

	@Override
	public Bitmap loadPublicBitmap(File imageFile)
			throws FileNotFoundException {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// The decoder keeps one pixel in 16 along each side, so a 3200x2400 image comes back as
		// 200x150. decodeFile returns null rather than throwing when the file cannot be decoded.
		opt.inSampleSize = 16;
		String fileAbsolutePath = imageFile.getAbsolutePath();
		Bitmap image = BitmapFactory.decodeFile(fileAbsolutePath, opt);
		return image;
	}

	@Override
	public Bitmap loadPrivateBitmap(String fileLocation) throws Exception {
		BufferedInputStream inStream = new BufferedInputStream(ctx.openFileInput(fileLocation));
		try {
			return BitmapFactory.decodeStream(inStream);
		} finally {
			inStream.close();
		}
	}

	@Override
	public List<FileMetaData> getFilesAndDirectories(File f) throws Exception {
		// listFiles returns null when f is not a readable directory. The loop then throws inside
		// the try, and the caller gets the wrapping Exception.
		File[] allFilesAndDirectories = f.listFiles();
		List<FileMetaData> directories = new ArrayList<FileMetaData>();
		List<FileMetaData> files = new ArrayList<FileMetaData>();

		try {
			for (File file : allFilesAndDirectories) {
				if (file.isDirectory()) {
					directories.add(new FileMetaData(file.getName(), FOLDER, file.getAbsolutePath()));
				} else {
					files.add(new FileMetaData(file.getName(), "File Size: " + file.length(), file.getAbsolutePath()));
				}
			}
		} catch (Exception e) {
			throw new Exception("Error while attempting to iterate over files.  " + e.getMessage());
		}

		Collections.sort(directories);
		Collections.sort(files);

		directories.addAll(files);

		// File equality compares normalized paths, so both "/sdcard" and "/sdcard/" count as the
		// root. The ".." entry carries the parent's path as its location.
		if (f.getParent() != null && !f.equals(new File(FILE_ROOT))) {
			directories.add(0, new FileMetaData("..", PARENT_DIRECTORY, f.getParent()));
		}
		return directories;
	}
}
