package com.welvatix.dto;

/**
 * A file or folder as listed by ApplicationFileDAO; sorts by name.
 */
public class FileMetaData implements Comparable<FileMetaData> {

	private String name;
	private String description;
	private String path;

	public FileMetaData(String name, String description, String path) {
		this.name = name;
		this.description = description;
		this.path = path;
	}

	public String getName() {
		return name;
	}

	@Override
	public int compareTo(FileMetaData other) {
		return name.compareTo(other.name);
	}
}
