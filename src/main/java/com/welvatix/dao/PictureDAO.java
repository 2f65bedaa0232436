/*
 * Maps picture records between PictureDTO objects and the local SQLite pictures table created in
 * WelvaTixDAO. insert and update build ContentValues from the DTO, storing the directory and
 * picture name joined as one filename path. Both read methods pass a SELECT to executeSQL, which
 * turns each row into a DTO by column position. SpecimenDAO calls fetchBySqliteSpecimenId with a
 * specimen's local row id to find the pictures it uploads.
 */
package com.welvatix.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.welvatix.dto.PictureDTO;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PictureDAO extends WelvaTixDAO implements IPictureDAO {

	public PictureDAO(Context context) {
		super(context);
	}

	@Override
	public void insert(PictureDTO picture) throws Exception {
		// The 2 is only an initial capacity; ContentValues grows to hold all ten columns. New rows
		// start with transmitted 0, and the row id SQLite returns (-1 if the insert fails) is
		// written back to the DTO.
		ContentValues values = new ContentValues(2);
		values.put("plantId", picture.getPlantId());
		values.put("specimenId", picture.getSpecimenId());
		values.put("locationId", picture.getLocationId());
		values.put("filename", picture.getDirectory() + File.separator + picture.getPictureName());
		values.put("dateCaptured", picture.getDateCaptured());
		values.put("place", picture.getPlace());
		values.put("description", picture.getNotes());
		values.put("latitude", picture.getLatitude());
		values.put("longitude", picture.getLongitude());
		values.put("transmitted", 0);
		long nowId = getWritableDatabase().insert(PICTURES, "description",
				values);
		picture.setId(nowId);
	}

	@Override
	public void update(PictureDTO picture) throws Exception {
		// Writes the same columns as insert except transmitted, which keeps its stored value; the
		// row is chosen by the DTO's id.
		ContentValues values = new ContentValues(2);
		values.put("plantId", picture.getPlantId());
		values.put("specimenId", picture.getSpecimenId());
		values.put("locationId", picture.getLocationId());
		values.put("filename", picture.getDirectory() + File.separator + picture.getPictureName());
		values.put("dateCaptured", picture.getDateCaptured());
		values.put("place", picture.getPlace());
		values.put("description", picture.getNotes());
		values.put("latitude", picture.getLatitude());
		values.put("longitude", picture.getLongitude());
		getWritableDatabase().update(PICTURES, values, PRIMARY_KEY + " = " +
		picture.getId(), null);
	}

	@Override
	public List<PictureDTO> fetchAll() {
		String sql = "SELECT * FROM " + PICTURES;
		return executeSQL(sql);
	}

	private List<PictureDTO> executeSQL(String sql) {
		ArrayList<PictureDTO> allPictures = new ArrayList<PictureDTO>();
		Cursor cursor = getReadableDatabase().rawQuery(sql, null);
		// An empty result skips the loop, so callers get an empty list, not null. Columns are read
		// by position, so the order in WelvaTixDAO.createTablePictures must not change; column 1
		// is the stored directory-plus-name path, which goes into pictureName whole.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				PictureDTO picture = new PictureDTO();
				picture.setId(cursor.getInt(0));
				picture.setPictureName(cursor.getString(1));
				picture.setSpecimenId(cursor.getInt(2)); 
				picture.setPlantId(cursor.getInt(3));
				picture.setLocationId(cursor.getInt(4));
				picture.setPlace(cursor.getString(5));
				picture.setNotes(cursor.getString(6));
				picture.setDateCaptured(cursor.getString(7));
				picture.setLatitude(cursor.getDouble(8));
				picture.setLongitude(cursor.getDouble(9));
				allPictures.add(picture);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return allPictures;
	}

	@Override
	public List<PictureDTO> fetchBySqliteSpecimenId(long specimenId) {
		String sql = "SELECT * FROM " + PICTURES + " WHERE "
				+ "specimenId = " + specimenId ;
		return executeSQL(sql);
	}

}
