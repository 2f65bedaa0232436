/*
 * Specimen storage contract. Local fetches cover all, visible, visible by search term,
 * unpublished, and by SQLite id, alongside insert and update. Upload methods take credentials and
 * an images flag and return a String, one method populates a Plant's specimens, and another
 * fetches specimens around a latitude and longitude within a range.
 */
package com.welvatix.dao;

import com.welvatix.dto.Plant;
import com.welvatix.dto.SpecimenDTO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public interface ISpecimenDAO {

	List<SpecimenDTO> fetchAll();
	List<SpecimenDTO> fetchAllVisible();
	List<SpecimenDTO> fetchAllVisibleBySearchTerm(String searchTerm);
	List<SpecimenDTO> fetchUnpublished();
	
	SpecimenDTO fetchBySqliteId(long sqliteId);
	void insert(SpecimenDTO specimen) throws Exception;
	void update(SpecimenDTO specimen) throws Exception;
	
	int selectPreviousSqlLiteId(int sqlLiteId);
	String uploadSpecimens(String userName, String password, boolean uploadImages) throws Exception;
	String uploadSpecimen(String userName, String password,
			SpecimenDTO specimenDTO, boolean uploadImages) throws IOException, Exception;
	String uploadAllSpecimens(String userName, String password, boolean uploadImages) throws Exception;
	void populateSpecimens(Plant plant, String userName, String password) throws Exception;

	public ArrayList<SpecimenDTO> fetchSpecimens(double lat, double lng, double range) throws IOException;
}
