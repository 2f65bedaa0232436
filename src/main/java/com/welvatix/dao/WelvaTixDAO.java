/*
 * Base SQLiteOpenHelper that the DAOs extend, holding the server URLs, text delimiters and table
 * and column names they share, and opening the database named "welvatix" at version 1. Android
 * calls onCreate only when that database does not yet exist, so the three tables are created once.
 * Because onUpgrade is empty, schema changes made here reach only freshly created databases.
 */
package com.welvatix.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class WelvaTixDAO extends SQLiteOpenHelper {

	/**
	 * SpecimenDAO stops reading server lines once more than this many have been seen. The field is
	 * not final, so it can be changed at run time.
	 */
	public static int MAX_RESULTS = 40;

	public static final String DELIMITER = "&";
	public static final String CULTIVAR = "cultivar";
	protected static final String RN_LINE_DELIMITER = "\r\n"; // windows line
	protected static final String LINE_DELIMITER = "\n"; // unix line
	public static final String CACHE_PLANT_ID = "cachePlantId";
	protected static final String FIELD_DELIMITER = "\t";
	public static final String WELVATIX_COM = "http://www.garden-app.example/";
	public static final String BASE_URL = "http://www.garden-app.example/perl/";
	
	public static final String PRIMARY_KEY = "_id";
	public static final String COMMON = "common";
	public static final String GENUS = "genus";
	public static final String SPECIES = "species";
	public static final String PLANTS = "plants";
	public static final String PICTURES = "pictures";
	public static final String SPECIMENS = "specimens";
	public final static String PUBLISHED = "published";
	public final static String VISIBLE = "visible";

	public WelvaTixDAO(Context context) {
		this(context, "welvatix", null, 1);
		/* the 1 is for the version # */
	}

	public WelvaTixDAO(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTableSpecimens(db);
		createTablePlants(db);
		createTablePictures(db);
	}

	/**
	 * Column order matters because PictureDAO.executeSQL reads these columns by position. Latitude
	 * and longitude are declared TEXT and converted on read by getDouble.
	 */
	protected void createTablePictures(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + PICTURES + " ( " + PRIMARY_KEY
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, filename TEXT, "
				+ "specimenId INTEGER, plantId INTEGER, "
				+ "locationId INTENGER, " 
				+ "place TEXT, "
				+ "description TEXT, " 
				+ "dateCaptured TEXT, " 
				+ "latitude TEXT, "
				+ "longitude TEXT, "
				+ "transmitted INTEGER, dateTransmitted TEXT);");
	}

	protected void createTablePlants(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + PLANTS + " ( " + PRIMARY_KEY
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, genus TEXT, species TEXT, "
				+ COMMON + " TEXT, category TEXT, recommended INTEGER, native INTEGER, edible INTEGER, " 
				+ "maxHeight INTEGER, plantId INTEGER, cultivar TEXT);");
	}

	/**
	 * Column order matches the positions read in SpecimenDAO.executeSQL, and the search join
	 * relies on these columns coming first.
	 */
	protected void createTableSpecimens(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE specimens ( _id INTEGER PRIMARY KEY AUTOINCREMENT, latitude TEXT, longitude TEXT, specimen TEXT, location TEXT, description TEXT, notes TEXT, age TEXT, plantedBy TEXT, published INTEGER, plant_id INTEGER, visible INTEGER, cachePlantId INTEGER);") ;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Drops the tables without recreating them; execSQL throws if one of them is already gone.
	 */
	public void drop(SQLiteDatabase db) {
		db.execSQL("DROP TABLE specimens");
		db.execSQL("DROP TABLE plants");
		db.execSQL("DROP TABLE pictures");
	}

}
