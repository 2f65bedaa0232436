package com.welvatix.service;

import java.io.File;

/**
 * Contract for choosing the next sequence number for a numbered file name in a directory.
 */
public interface IFileService {

    int getNextSequenceNumber(File directory, String baseFileName, String extension) throws Exception;
}
