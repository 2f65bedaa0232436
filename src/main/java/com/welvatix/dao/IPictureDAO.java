/*
 * Picture storage contract: list all pictures, insert, update, and fetch the pictures of one
 * specimen by its SQLite id.
 */
package com.welvatix.dao;

import com.welvatix.dto.PictureDTO;

import java.util.List;

public interface IPictureDAO {

	List<PictureDTO> fetchAll();
	void insert(PictureDTO picture) throws Exception;
	void update(PictureDTO picture) throws Exception;
	List<PictureDTO> fetchBySqliteSpecimenId(long sqliteId);
	
}
