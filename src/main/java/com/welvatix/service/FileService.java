/*
 * Finds the next free number for files named as base name, digits, then extension in a directory.
 * It reads the directory listing through a file DAO built from the Context.
 */
package com.welvatix.service;

import android.content.Context;

import com.welvatix.dao.ApplicationFileDAO;
import com.welvatix.dao.IFileDAO;
import com.welvatix.dto.FileMetaData;

import java.io.File;
import java.util.List;

public class FileService implements IFileService {

	IFileDAO fileDAO;

	public FileService(Context ctx) {
		fileDAO = new ApplicationFileDAO(ctx);
	}

	@Override
	public int getNextSequenceNumber(File directory, String baseFileName, String extension) throws Exception {
		int currentImage = -1;
		List<FileMetaData> allFiles = fileDAO.getFilesAndDirectories(directory);
		for (FileMetaData thisFile : allFiles) {
			String thisChild = thisFile.getName();
			if (thisChild.indexOf(baseFileName) != -1) {
				if (baseFileName.equalsIgnoreCase(thisChild.substring(0, baseFileName.length()))) {
					// rip out the number between base name and extension
					if (thisChild.length() > baseFileName.length() + extension.length()) {
						String lastPart = thisChild.substring(baseFileName.length());
						String middlePart = lastPart.substring(0, lastPart.length() - extension.length());
						int innerCurrentImage = Integer.parseInt(middlePart);
						if (innerCurrentImage > currentImage) {
							currentImage = innerCurrentImage;
						}
					}
				}
			}
		}
		currentImage++;
		return currentImage;
	}
}
