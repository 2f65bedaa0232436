/*
 * File storage contract implemented by ApplicationFileDAO: bitmap loads from a public File or a
 * private name, byte saves to private or public storage, and directory listing as FileMetaData.
 */
package com.welvatix.dao;

import android.graphics.Bitmap;

import com.welvatix.dto.FileMetaData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public interface IFileDAO {

	public Bitmap loadPublicBitmap(File imageFile) throws FileNotFoundException;

	public Bitmap loadPrivateBitmap(String fileLocation) throws Exception;

	public void savePrivateBytes(byte[] image, String filePath)
			throws IOException;

	public void savePublicBytes(byte[] image, File publicPath, String fileName)
			throws IOException;

	public List<FileMetaData> getFilesAndDirectories(File f) throws Exception;
}
