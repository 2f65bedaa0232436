/*
 * Keeps locations in a local SQLite table and exchanges them with a web service through
 * NetworkDAO. Each row has a local autoincrement id and a server GUID. synchronize downloads
 * locations near the stored coordinates and inserts those whose GUID is not yet stored locally.
 * uploadNewLocations sends each row whose GUID is 0, writes the returned GUID back, and records
 * the local-to-server mapping in memory for fetchGUIDForCacheId. The credentials and coordinates
 * that synchronize uses must be set through the setters before it runs.
 */
package com.welvatix.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvatix.dto.LocationDTO;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Manages offline persistence of the location data object
 */
public class LocationDAO extends SQLiteOpenHelper {

	// database fields
	private static final String LOCATIONS = "LOCATIONS";
	/**
	 * Local row id assigned by SQLite on insert; LocationDTO holds it as the cache location id.
	 */
	private static final String CACHE_ID = "_id";
	/**
	 * Server id. It is 0 while no id has been assigned, which is also what parseUniqueId yields
	 * when it fails.
	 */
	private static final String GUID = "GUID";
	private static final String LOCATION_NAME = "NAME";
	private static final String LOCATION_ADDRESS = "ADDRESS";
	/**
	 * Latitude and longitude are stored as TEXT and read back as strings.
	 */
	private static final String LOCATION_LATITUDE = "LATITUDE";
	private static final String LOCATION_LONGITUDE = "LONGITUDE";
	/**
	 * Integer flag; fetchUnpublished selects the rows where it is 0.
	 */
	private static final String PUBLISHED = "PUBLISHED";

	//web
	public static final String BASE_URL = "http://www.greenery.example/perl/";
	public static final String WELVATIX_COM = "http://www.greenery.example/";
	
	public static final String DELIMITER = "&";
	/**
	 * Sent as the Version parameter on every request this class builds.
	 */
	protected static final String VERSION = "3.0";


	// protocol parameters
	protected static final String FIELD_DELIMITER = "\t";
	/**
	 * fetchOnlineLocations splits the server response into lines on CRLF and each line into fields
	 * on tabs.
	 */
	protected static final String LINE_DELIMITER = "\r\n";

	
	public static int MAX_RESULTS = 40;

	/**
	 * These four values feed synchronize; by default the credentials are empty and the coordinates
	 * are 0.0, 0.0.
	 */
	private String userName = "";
	private String password = "";
	private double latitude = 0.0;
	private double longitude = 0.0;

	private INetworkDAO networkDAO;
	/**
	 * In-memory map from local cache id to server GUID, filled by upload and by
	 * fetchGUIDForCacheId and lost when this object is discarded.
	 */
	private HashMap<Integer, Integer> cacheGuidMap;

	public LocationDAO(Context context) {
		// Database version 1. onCreate runs only when the database does not exist yet, and
		// onUpgrade does nothing.
		super(context, "locations.db", null, 1);

		networkDAO = new NetworkDAO();
		cacheGuidMap = new HashMap<Integer, Integer>();
	}
	

	@Override
	public void onCreate(SQLiteDatabase database) {
		// build the create table SQL.
		StringBuilder createSQL = new StringBuilder();
		createSQL.append("CREATE TABLE ").append(LOCATIONS).append(" ( ");
		createSQL.append(CACHE_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		createSQL.append(GUID).append(" INTEGER, ");
		createSQL.append(LOCATION_NAME).append(" TEXT, ");
		createSQL.append(LOCATION_ADDRESS).append(" TEXT, ");
		createSQL.append(LOCATION_LATITUDE).append(" TEXT, ");
		createSQL.append(LOCATION_LONGITUDE).append(" TEXT, ");
		createSQL.append(PUBLISHED).append(" INTEGER ");
		createSQL.append(");");

		database.execSQL(createSQL.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	}

	//FETCH
	/**
	 * Retrieves all locations.
	 */
	public ArrayList<LocationDTO> fetchAll() {
		String sql = "SELECT * FROM " + LOCATIONS;
		return executeSQL(sql);
	}

	//INSERT
	public void insert(LocationDTO locationDTO) throws Exception {
		ContentValues cv = new ContentValues();
		cv.put(GUID, locationDTO.getLocationId());
		cv.put(LOCATION_NAME, locationDTO.getName());
		cv.put(LOCATION_ADDRESS, locationDTO.getAddress());
		cv.put(LOCATION_LATITUDE, locationDTO.getLatitude());
		cv.put(LOCATION_LONGITUDE, locationDTO.getLongitude());
		cv.put(PUBLISHED, locationDTO.getPublished());

		// insert returns the new row id, or -1 if the insert fails, and that value becomes the
		// DTO's cache id.
		long cacheID = this.getWritableDatabase().insert(LOCATIONS, GUID, cv);

		locationDTO.setCacheLocationId(cacheID);
	}
	
	//UPDATE
	public void update(LocationDTO locationDTO) throws Exception{
		ContentValues cv = new ContentValues();
		//update the new GUID
		cv.put(GUID, locationDTO.getLocationId());
		cv.put(LOCATION_NAME, locationDTO.getName());
		cv.put(LOCATION_ADDRESS, locationDTO.getAddress());
		cv.put(LOCATION_LATITUDE, locationDTO.getLatitude());
		cv.put(LOCATION_LONGITUDE, locationDTO.getLongitude());
		cv.put(PUBLISHED, locationDTO.getPublished());

		// The row is matched by the DTO's cache id, so a DTO that was never inserted updates
		// nothing. Every column, GUID included, is overwritten.
		getWritableDatabase().update(LOCATIONS, cv, CACHE_ID + " = " + locationDTO.getCacheLocationId(), null);
	}
	
	public ArrayList<LocationDTO> fetchUnpublished(){
		String sql = "SELECT * FROM " + LOCATIONS + " WHERE " + PUBLISHED + " = 0";
		
		return executeSQL(sql);
	}

	public ArrayList<LocationDTO> fetchByGuid(int GlobalUniqueID) {
		String sql = "SELECT * FROM " + LOCATIONS + " WHERE " + GUID + " = " + GlobalUniqueID;
		return executeSQL(sql);
	}

	/**
	 * Shared row mapper for every SELECT * query in this class. It returns an empty list when
	 * nothing matches and closes the cursor before returning.
	 */
	private ArrayList<LocationDTO> executeSQL(String sql) {
		ArrayList<LocationDTO> allLocations = new ArrayList<LocationDTO>(0);

		Cursor cursor = this.getReadableDatabase().rawQuery(sql, null);

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				LocationDTO locationDTO = new LocationDTO();
				locationDTO.setCacheLocationId(cursor.getInt(cursor.getColumnIndex(CACHE_ID)));
				locationDTO.setLocationId(cursor.getInt(cursor.getColumnIndex(GUID)));

				String address = cursor.getString(cursor.getColumnIndex(LOCATION_ADDRESS));
				// A null or empty address or name becomes "", so callers never see null for these
				// two fields.
				if (address != null && address.length() > 0){
					locationDTO.setAddress(address);
				}
				else{
					locationDTO.setAddress("");
				}
				String name = cursor.getString(cursor.getColumnIndex(LOCATION_NAME));
				if (name != null && name.length() > 0){
					locationDTO.setName(name);
				}
				else{
					locationDTO.setName("");
				}
				// Latitude, longitude and the PUBLISHED flag are copied as stored, without
				// normalization.
				locationDTO.setLongitude(cursor.getString(cursor.getColumnIndex(LOCATION_LONGITUDE)));
				locationDTO.setLatitude(cursor.getString(cursor.getColumnIndex(LOCATION_LATITUDE)));
				locationDTO.setPublished(cursor.getInt(cursor.getColumnIndex(PUBLISHED)));

				allLocations.add(locationDTO);
				cursor.moveToNext();
			}
		}

		cursor.close();
		return allLocations;
	}

	public int count() {

		int count = 0;

		String sql = "SELECT COUNT(*) FROM " + LOCATIONS;
		Cursor cursor = this.getReadableDatabase().rawQuery(sql, null);

		// COUNT(*) returns one row holding the total, so count stays 0 only if no row comes back
		// at all.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			count = cursor.getInt(0);

		}

		cursor.close();

		return count;
	}


	
	public ArrayList<LocationDTO> fetchOnlineLocations(String userName,
			String password, double latitude, double longitude) throws Exception {
		
		ArrayList<LocationDTO> allLocations = new ArrayList<LocationDTO>();
		
		// User name and password are URL-encoded, while the coordinates are appended in Java's
		// default decimal form of a double.
		String uri = BASE_URL + "mobile/viewlocations.pl?UserName=" + URLEncoder.encode(userName) + "&Password=" + URLEncoder.encode(password) + "&Latitude=" + latitude + "&Longitude=" + longitude + "&Version=" + VERSION;
		String locationFile = networkDAO.request(uri);
		String[] locations = locationFile.split(LINE_DELIMITER);
		
		for(String onlineLocation : locations){
			
			LocationDTO location = new LocationDTO();
			String[] locationData = onlineLocation.split(FIELD_DELIMITER);
			// Lines with fewer than three fields, such as a blank trailing line, are skipped. The
			// first field must parse as an int, or NumberFormatException ends the whole fetch.
			// Only id, name and address are set on each location.
			if(locationData.length > 2){
				location.setLocationId(Integer.parseInt(locationData[0]));
				location.setName(locationData[1]);
				location.setAddress(locationData[2]);
				allLocations.add(location);
			}
		}
		
		return allLocations;
	}
	
	/**
	 * intended for pulling new/modified data from the web. 
	 */
	public void synchronize(){
		
		// Any failure, whether network or database, ends the loop silently, and locations inserted
		// before it stay in the table.
		try{
			
			ArrayList<LocationDTO> onlineLocations = fetchOnlineLocations(getUserName(), getPassword(), getLatitude(), getLongitude());
	
			for(LocationDTO locationDTO : onlineLocations){
				// A location is inserted only when no local row has its GUID; existing rows are
				// not updated here.
				ArrayList<LocationDTO> offlineLocations = fetchByGuid(locationDTO.getLocationId());
				if(offlineLocations.size() == 0){
					insert(locationDTO);
				}
			}
		}
		catch(Exception e){
		}
	
	}
	
	public void uploadNewLocations(){
		
		
		// Rows whose GUID is still 0 have no server id, either because they were never uploaded or
		// because parseUniqueId could not read the reply.
		String sql = "SELECT * FROM " + LOCATIONS + " WHERE " + GUID + " = 0";
		ArrayList<LocationDTO> newLocations = executeSQL(sql);
		
		for(LocationDTO locationDTO : newLocations){
			
			try{
				// A failed upload is printed and the loop moves on to the next location.
				upload(locationDTO);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	public void upload(LocationDTO location)throws Exception{
		
		// Name, address and latitude are URL-encoded, while the cache id and longitude are
		// appended as they are.
		String uri = WELVATIX_COM + "perl/mobile/addlocations.pl?cacheLocationId=" + location.getCacheLocationId()
				+ "&Name=" + URLEncoder.encode(location.getName()) + "&Address=" + URLEncoder.encode(location.getAddress()) 
				+ "&Latitude=" + URLEncoder.encode(location.getLatitude()) + "&Longitude=" + location.getLongitude()
				+ "&Version=" + VERSION;
		String response = networkDAO.request(uri);
		// A reply without a readable id gives 0. That 0 is written back, so the row stays in the
		// GUID-0 set and the next uploadNewLocations sends it again.
		int uniqueId = parseUniqueId(response);
		
		location.setLocationId(uniqueId);
		update(location);
		// Caches the mapping so fetchGUIDForCacheId can answer without a query; the cast truncates
		// the long cache id to int.
		cacheGuidMap.put((int) location.getCacheLocationId(), uniqueId);
	}
	
	/**
	 * Returns the server GUID for a local cache id, querying the table on a miss and answering
	 * from cacheGuidMap afterwards. An id with no row is never cached, so every call for it
	 * queries again and returns 0. A row whose GUID is still 0 is cached as 0 until upload
	 * replaces the entry.
	 */
	public int fetchGUIDForCacheId(int cacheId){

		
		if(!cacheGuidMap.containsKey(cacheId)){
			
			String sql = "SELECT * FROM " + LOCATIONS + " WHERE " + CACHE_ID + " = " + cacheId;
			ArrayList<LocationDTO> newLocations = executeSQL(sql);
			
			for(LocationDTO locationDTO : newLocations){
				cacheGuidMap.put(cacheId, locationDTO.getLocationId());
			}
		}
		
		Integer GUID = cacheGuidMap.get(cacheId);
		return (GUID != null)? GUID : 0;
	}
	
	private int parseUniqueId(String response) {
		
		int uniqueId = 0;
		
		try{
			// Example: for the reply "ok_1234 _", separator1 is 2 and separator2 is 7, so the text
			// between them is "1234" and the result is 1234.
			int separator1 = response.indexOf("_");
			int separator2 = response.indexOf(" _", separator1 + 1);
			
			// The result stays 0 when the first underscore is at index 0 or no " _" follows it. It
			// is also 0 for a non-numeric id, because the parse exception is caught and ignored.
			if(separator1 > 0 && separator2 > separator1){
				String strUniqueID = response.substring(separator1 + 1, separator2).trim();
				uniqueId = Integer.parseInt(strUniqueID);
			}
		}
		catch(Exception e){
		}
		
		return uniqueId;
	}


	//PROPERTIES
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
