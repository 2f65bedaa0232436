/*
 * Keeps specimens in the local SQLite specimens table, publishes them to the remote server over
 * HTTP, and reads specimen lists back from the server. Uploading runs from uploadSpecimens or
 * uploadAllSpecimens: new locations are sent first and each specimen's location GUID is looked up.
 * uploadSpecimen then sends the parent plant if it has no server id, sends the specimen itself,
 * and finally posts its pictures. The published column records progress: 0 before upload, 1 once
 * the server accepts the specimen, 2 after its pictures are posted. Remote lists arrive as
 * tab-separated lines, which unmarshallSpecimens parses.
 */
package com.welvatix.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.welvatix.dto.PictureDTO;
import com.welvatix.dto.Plant;
import com.welvatix.dto.SpecimenDTO;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SpecimenDAO extends WelvaTixDAO implements ISpecimenDAO {

	/**
	 * Sent as the Version parameter on every server request built in this class.
	 */
	private static final int VERSION = 2;
	INetworkDAO networkDAO = new NetworkDAO();
	IOfflinePlantDAO offlinePlantDAO;
	OnlinePlantDAO onlinePlantDAO;
	IPictureDAO pictureDAO;
	LocationDAO locationDAO;
	/**
	 * A server reply counts as successful when it contains this text anywhere.
	 */
	private static final String SUCCESS = "SUCCESS";
	
	public SpecimenDAO (Context context) {
		super(context);
		offlinePlantDAO = new OfflinePlantDAO(context);
		onlinePlantDAO = new OnlinePlantDAO(context);
		pictureDAO = new PictureDAO(context);
		locationDAO = new LocationDAO(context);
	}
			
		
	/* This method should be called when saving a new specimen.
	 * 
	 * @see com.welvatix.dao.ISpecimenDAO#insert(com.welvatix.dto.SpecimenDTO)
	 */
	@Override
	public void insert(SpecimenDTO specimen) throws Exception {
		// The notes column holds the location cache id here, and executeSQL parses it back into
		// locationCacheID. A new specimen always starts unpublished and visible, and its new local
		// row id (-1 if the insert fails) is set on the DTO.
		ContentValues values = new ContentValues(2);
		values.put("latitude", specimen.getLatitude());
		values.put("longitude", specimen.getLongitude());
		values.put("specimen", specimen.getSpecimen());
		values.put("location", specimen.getLocation());
		values.put("description", specimen.getDescription());
		values.put("notes", specimen.getLocationCacheID());
		values.put("age", specimen.getAge());
		values.put("plantedBy", specimen.getPlantedBy());
		values.put(PUBLISHED, 0); // 0 = not published, 1 = published has no images, > 1 = published AND has images
		values.put(VISIBLE, 1);
		values.put("plant_id", specimen.getPlantId());
		values.put(CACHE_PLANT_ID, specimen.getCachePlantId());
		long nowId = getWritableDatabase().insert(SPECIMENS, "latitude", values);
		specimen.setId(nowId);
		
	}

	
	@Override
	public List<SpecimenDTO> fetchAll() {
		String sql = "SELECT * FROM " + SPECIMENS;
		return executeSQL(sql);
	}
	
	


	/* (non-Javadoc)
	 * @see com.welvatix.dao.ISpecimenDAO#fetchUnpublished()
	 */
	@Override
	public List<SpecimenDTO> fetchUnpublished() {
		// Visible rows the server has never accepted; rows with published 1 or 2 are excluded.
		String sql = "SELECT * FROM " + SPECIMENS + " where " + VISIBLE + " = 1 AND " +  PUBLISHED + " = 0";
		return executeSQL(sql);
	}
	
	
	/**
	 * Fetches all records from the specimen table where VISIBLE = 1 (all records stored locally that should be displayed to the user)
	 * 
	 * @return a list of SpecimenDTO with all visible specimens
	 */
	@Override
	public List<SpecimenDTO> fetchAllVisible() {
		String sql = "SELECT * FROM " + SPECIMENS + " where " + VISIBLE + " = 1";
		return executeSQL(sql);
	}
	
	@Override
	public List<SpecimenDTO> fetchAllVisibleBySearchTerm(String searchTerm) {
		// SELECT * over the join returns the specimen columns first, at positions 0 to 12, so
		// executeSQL can read them by position and ignore the plant columns that follow.
		String sql = "SELECT * FROM " + SPECIMENS + " s "; 
				sql += " JOIN " +  PLANTS + " p";
				sql += " ON s.cachePlantId = p."+ PRIMARY_KEY;
				sql += " WHERE " + VISIBLE + " = 1 AND (" ;
				sql += " p." + GENUS + " LIKE ?";
				sql += " OR p." + SPECIES + " LIKE ?";
				sql += " OR p." + CULTIVAR + " LIKE ?";
				sql += " OR p." + COMMON + " LIKE ? )";
		// The pattern is bound four times, once per LIKE. For "oak" it is "%oak%", which matches
		// any genus, species, cultivar or common name containing that text. A % or _ typed by the
		// user acts as a wildcard.
		String pattern = "%" + searchTerm + "%";
		return executeSQL(sql, pattern, pattern, pattern, pattern);
	}

	private List<SpecimenDTO> executeSQL(String sql, String... args) {
		ArrayList<SpecimenDTO> allSpecimens = new ArrayList<SpecimenDTO>();
		// Called without extra arguments, args is an empty array. Columns are read in the order of
		// WelvaTixDAO.createTableSpecimens, so changing that order shifts every field here. No
		// rows gives an empty list.
		Cursor cursor = getReadableDatabase().rawQuery(sql, args);
		if (cursor.getCount() > 0) {			
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				SpecimenDTO specimen = new SpecimenDTO();
				specimen.setId(cursor.getInt(0)); 
				specimen.setLatitude(cursor.getDouble(1));
				specimen.setLongitude(cursor.getDouble(2));
				specimen.setSpecimen(cursor.getInt(3));
				specimen.setLocation(cursor.getString(4));
				specimen.setDescription(cursor.getString(5));
				specimen.setNotes(cursor.getString(6));
				try {
					// Column 6 is read twice, as the notes text and as the location cache id. A
					// null or non-numeric value makes parseInt throw, and locationCacheID is then
					// left unset.
					String strLocationCacheId = cursor.getString(6);
					int intLocationCacheId = Integer.parseInt(strLocationCacheId);
					specimen.setLocationCacheID(intLocationCacheId);
				} catch (Exception e) {
					// Do nothing if the field is empty
				}
				specimen.setAge(cursor.getString(7));
				specimen.setPlantedBy(cursor.getString(8));
				specimen.setPublished(cursor.getInt(9));
				specimen.setPlantId(cursor.getInt(10));
				specimen.setVisible(cursor.getInt(11));
				specimen.setCachePlantId(cursor.getInt(12));
				allSpecimens.add(specimen);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return allSpecimens;
	}


	/* (non-Javadoc)
	 * @see com.welvatix.dao.ISpecimenDAO#update(com.welvatix.dto.SpecimenDTO)
	 */
	@Override
	public void update(SpecimenDTO specimen) throws Exception {
		ContentValues values = new ContentValues(2);
		values.put("latitude", specimen.getLatitude());
		values.put("longitude", specimen.getLongitude());
		values.put("specimen", specimen.getSpecimen());
		values.put("location", specimen.getLocation());
		values.put("description", specimen.getDescription());
		// Unlike insert, the notes column gets getNotes(), and published and visible keep whatever
		// the DTO holds. The location GUID is not stored.
		values.put("notes", specimen.getNotes());
		values.put("age", specimen.getAge());
		values.put("plantedBy", specimen.getPlantedBy());
		values.put(PUBLISHED, specimen.getPublished()); // 0 = not published, 1 = published has no images, > 1 = published AND has images
		values.put(VISIBLE, specimen.getVisible());
		values.put("plant_id", specimen.getPlantId());
		values.put(CACHE_PLANT_ID, specimen.getCachePlantId());
		getWritableDatabase().update(SPECIMENS, values, PRIMARY_KEY + " = " + specimen.getId(), null);		
	}

	
	@Override
	public String uploadAllSpecimens(String userName, String password,
			boolean uploadImages) throws Exception {
		// Unlike uploadSpecimens, this re-sends every local row, including hidden and already
		// published ones.
		String response = "SUCCESS";
		// New locations go first so that fetchGUIDForCacheId below can find a server GUID for
		// them.
		locationDAO.uploadNewLocations();
		List<SpecimenDTO> allSpecs = fetchAll();
		for (SpecimenDTO thisSpecimen: allSpecs) {
			
			// The GUID is set only on the in-memory DTO and travels as the Notes parameter of the
			// upload.
			if ( (thisSpecimen.getLocationCacheID() > 0) && (thisSpecimen.getLocationGUID() == 0) ) {
				// There is a location that still needs to be uploaded
				int locationGUID = locationDAO.fetchGUIDForCacheId(thisSpecimen.getLocationCacheID());
				thisSpecimen.setLocationGUID(locationGUID);				
			}
			
			String reply = uploadSpecimen(userName, password, thisSpecimen, uploadImages);
			// The method returns SUCCESS only if every reply contained it; otherwise it returns
			// the last failing reply. An exception from any step stops the loop, so later
			// specimens are not sent.
			if (!reply.contains(SUCCESS)) {
				response = reply;
			}
		}
		return response;
	}


	@Override
	public String uploadSpecimens(String userName, String password,	boolean uploadImages) throws Exception {
		String response = SUCCESS;
		locationDAO.uploadNewLocations();
		// Only visible rows with published 0 are sent, so a specimen left at 1 (accepted but
		// pictures not posted) is not retried here.
		List<SpecimenDTO> allSpecs = fetchUnpublished();
		for (SpecimenDTO thisSpecimen: allSpecs) {
			
			if ( (thisSpecimen.getLocationCacheID() > 0) && (thisSpecimen.getLocationGUID() == 0) ) {
				// There is a location that still needs to be uploaded
				int locationGUID = locationDAO.fetchGUIDForCacheId(thisSpecimen.getLocationCacheID());
				thisSpecimen.setLocationGUID(locationGUID);				
			}
			
			String reply = uploadSpecimen(userName, password, thisSpecimen, uploadImages);
			if (!reply.contains(SUCCESS)) {
				response = reply;
			}
		}		
		return response;
	}


	/* (non-Javadoc)
	 * @see com.welvatix.dao.ISpecimenDAO#uploadSpecimen(java.lang.String, java.lang.String, com.welvatix.dto.SpecimenDTO, boolean)
	 */
	@Override
	public String uploadSpecimen(String userName, String password, SpecimenDTO thisSpecimen, boolean uploadImages) throws IOException, Exception {
		int specimenID = 0;


		// Null free-text fields become empty strings; the others are URL-encoded for the query
		// string.
		String safeDescription = "";
		if (thisSpecimen.getDescription()!= null) {
			safeDescription = URLEncoder.encode(thisSpecimen.getDescription());
		}
		String safeLocation ="";
		if (thisSpecimen.getLocation()!= null) {
			safeLocation = URLEncoder.encode(thisSpecimen.getLocation());
		}
		String safePlantedBy = "";
		if (thisSpecimen.getPlantedBy() != null) { 
			safePlantedBy = URLEncoder.encode(thisSpecimen.getPlantedBy());
		}
		String safeAge = "";
		if (thisSpecimen.getAge() != null) { 
			safeAge = URLEncoder.encode(thisSpecimen.getAge());
		}
			// Plant id 0 means the parent plant has no server id yet. The loop allows four
			// attempts: failures raise the count to 1, 2 and 3, and the fourth failure makes it 4,
			// which rethrows the exception.
			if (thisSpecimen.getPlantId() == 0) {
			int tryAgainCount = 0;
			boolean tryAgain = true;
			while (tryAgain) {
				try {
					uploadPlant(userName, password, thisSpecimen);
					tryAgain = false;
				} catch (Exception e) {
					tryAgainCount++;
					if (tryAgainCount > 3) {
						tryAgain = false;
						throw e;
					}
				}
			}
		}					
			
		// The location GUID goes in the Notes parameter, and the access key and credentials travel
		// in the query string.
		String uri = BASE_URL + "mobile/addspecimen.pl?Plant_ID=" + thisSpecimen.getPlantId() + 
					 "&Specimen_ID=" + thisSpecimen.getSpecimen() + "&Lat=" + thisSpecimen.getLatitude() + 
					 "&Lng=" + thisSpecimen.getLongitude() + 
					 "&Description=" + safeDescription 
					 + "&Notes=" + thisSpecimen.getLocationGUID() + 
					 "&Age=" + safeAge + 
					 "&Planted_By=" + safePlantedBy + 
					 "&Location=" + safeLocation + 
					 "&AccessKey=YOUR_ACCESS_KEY&UserName=" + URLEncoder.encode(userName) + 
					 "&Password=" + URLEncoder.encode(password) +
					 "&CachePlantId=" + thisSpecimen.getCachePlantId() + 
					 "&Version=" + VERSION;
		String response = networkDAO.request(uri);

		// On success, the server id parsed from the reply is saved to the row with published 1,
		// and the reply is reduced to SUCCESS. Otherwise the raw reply is returned and the row is
		// left as it was.
		if (response.contains(SUCCESS)) {
			thisSpecimen.setPublished(1);
			specimenID = parseSpecimenId(response);
			thisSpecimen.setSpecimen(specimenID);
			update(thisSpecimen);
			response = SUCCESS;
		}

		// Only upload the photos once the specimen has a server id
		if (uploadImages == true && thisSpecimen.getSpecimen() != 0) {
			// getSpecimen() can also be non-zero from an earlier upload, so photos are posted even
			// when this reply lacked SUCCESS. Each retry calls uploadPhotos again and re-posts
			// every picture from the first; there are at most four attempts, as for the plant.
			int tryAgainCount = 0;
			boolean tryAgain = true;
			while (tryAgain) {
				try {
					uploadPhotos(userName, password, thisSpecimen, thisSpecimen.getSpecimen());
					tryAgain = false;
				} catch (Exception e) {
					tryAgainCount++;
					if (tryAgainCount > 3) {
						tryAgain = false;
						throw e;
					}
				}
			}
		}
		return response;
	}


	private void uploadPlant(String userName, String password, SpecimenDTO thisSpecimen) throws Exception {		
		// The parent plant is looked up by the specimen's local cache plant id. When the plant is
		// new to the server, its returned id is saved to the local plants row, so later specimens
		// of the same plant reuse it instead of uploading it again. The specimen row itself is
		// written only by update, after the specimen upload succeeds.
		Plant parentPlant = offlinePlantDAO.fetchById(thisSpecimen.getCachePlantId());
		if (parentPlant.getPlantId() == 0) {
			int newPlantId = onlinePlantDAO.uploadPlant(parentPlant, userName, password);
			parentPlant.setPlantId(newPlantId);
			offlinePlantDAO.update(parentPlant);							
		}
		thisSpecimen.setPlantId(parentPlant.getPlantId());				
	}


	private void uploadPhotos(String userName, String password,
			SpecimenDTO thisSpecimen, int specimenID) throws Exception {
		
		// Upload all images for this specimen
		List<PictureDTO> specimenPictures = pictureDAO 
				.fetchBySqliteSpecimenId(thisSpecimen.getId());

		// Pictures are found by the specimen's local row id, while specimenID is the server id.
		// One form POST is sent per picture.
		for (PictureDTO pictureDTO : specimenPictures) {

			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
			BasicNameValuePair specimenNVP = new BasicNameValuePair(
					"Specimen_ID", "" + specimenID);
			nameValuePairs.add(specimenNVP);

			if (pictureDTO.getPictureName() != null) {
				// photo is the stored path from "plantplacesimage" onward. If that text is absent,
				// indexOf gives -1 and substring throws, which fails the whole attempt.
				int photoStart = pictureDTO.getPictureName().indexOf("plantplacesimage");
				String photoName = pictureDTO.getPictureName().substring(photoStart);
				BasicNameValuePair photoNVP = new BasicNameValuePair("photo", photoName);
				nameValuePairs.add(photoNVP);
			} 
			
			// image carries the full stored directory-plus-name path.
			BasicNameValuePair imageNVP = new BasicNameValuePair("image", pictureDTO.getPictureName());
			nameValuePairs.add(imageNVP);
			BasicNameValuePair descriptionNVP = new BasicNameValuePair("description", thisSpecimen.getDescription());
			nameValuePairs.add(descriptionNVP);
			
			BasicNameValuePair locationNVP = new BasicNameValuePair("location", thisSpecimen.getLocation());
			nameValuePairs.add(locationNVP);
			
			BasicNameValuePair plantNVP = new BasicNameValuePair("Plant_ID", "" + thisSpecimen.getPlantId());
			nameValuePairs.add(plantNVP);

			BasicNameValuePair userNVP = new BasicNameValuePair("UserName", "" + userName);
			nameValuePairs.add(userNVP);
			
			BasicNameValuePair passwordNVP = new BasicNameValuePair("Password", "" + password);
			nameValuePairs.add(passwordNVP);
			
			String uploadPhotoUrl = BASE_URL + "mobile/addphoto.pl";
			networkDAO.post(uploadPhotoUrl, nameValuePairs);
		}
		
		// Reached only after every post has returned; a specimen with no pictures still moves to
		// 2.
		thisSpecimen.setPublished(2); // 0 = not published, 1 =
		// published but is still missing images, > 1 = published AND has
		// images.
		update(thisSpecimen);

	
	}
	
	private int parseSpecimenId(String response) {
		int specimenNumber = 0;
		try {
			// The specimen ID sits between the first "_" and the following " _"
			int separator1 = response.indexOf("_");
			int separator2 = response.indexOf(" _", separator1 + 1);
			// For "SUCCESS_1234 _", the first "_" is at 7 and " _" is at 12, so "1234" gives 1234.
			// A "_" at index 0 or a missing " _" leaves the result at 0, and uploadSpecimen then
			// stores 0 and skips the pictures.
			if ((separator1 > 0) && (separator2 > separator1)) {
				String strSpecimenID = response
						.substring(separator1 + 1, separator2).trim();
				specimenNumber = Integer.parseInt(strSpecimenID);
			} 
		} catch (Exception e) {
			// Leave the id at 0 if the reply can't be parsed
		}
		return specimenNumber;
	}
	
	
	@Override
	public void populateSpecimens(Plant plant, String userName, String password) throws Exception {
		// Uses the plant's server id and replaces the plant's specimen list with the server's
		// answer.
		String uri = BASE_URL + "mobile/viewspecimens.pl?Plant_ID=" + plant.getPlantId () + 
					"&UserName=" + URLEncoder.encode(userName) + "&Password=" + URLEncoder.encode(password) + 
					"&Source=populateFromPlant" + 
					"&Version=" + VERSION;
		ArrayList<SpecimenDTO> allSpecimens = unmarshallSpecimens(uri);
		plant.setSpecimens(allSpecimens);
	}
	

	@Override
	public ArrayList<SpecimenDTO> fetchSpecimens(double lat, double lng, double range) throws IOException {
		// Sends no credentials; the server chooses the specimens within range of the point.
		String uri = BASE_URL + "mobile/viewspecimens.pl?Lat=" + lat
				+ "&Lng=" + lng +
				"&Range=" + range + 
				"&Source=location" +
				"&Version=" + VERSION;

		ArrayList<SpecimenDTO> specimens = unmarshallSpecimens(uri);		

		return specimens;
	}

	

	private ArrayList<SpecimenDTO> unmarshallSpecimens(String uri) throws IOException {
		String response = networkDAO.request(uri);
		// Lines are split on CRLF only, then on tabs. Java's split drops trailing empty strings,
		// so a line whose last fields are empty can fall below 13 fields and be skipped. Field 13,
		// the plant id, is optional.
		String[] lines = response.split(RN_LINE_DELIMITER);
		int specimenCounter = 0;
		ArrayList<SpecimenDTO> allSpecimens = new ArrayList<SpecimenDTO>();

		for (String line : lines) {
			SpecimenDTO specimen = new SpecimenDTO();
			String[] specimenData = line.split(FIELD_DELIMITER);
			if (specimenData.length > 12) {
				specimen.setSpecimenId(Integer.parseInt(specimenData[0]));
				specimen.setName(specimenData[1]);
				specimen.setAddress(specimenData[2]);
				specimen.setAddress2(specimenData[3]);
				specimen.setCity(specimenData[4]);
				specimen.setState(specimenData[5]);
				specimen.setZip(specimenData[6]);
				specimen.setAge(specimenData[7]);
				specimen.setLocation(specimenData[8]);
				specimen.setPlantedBy(specimenData[9]);
				// An empty coordinate is left unset. Non-numeric text makes parseDouble throw,
				// which aborts the whole fetch.
				if ((specimenData[10] != null) && (specimenData[10].length() > 0)) {
					specimen.setLatitude(Double.parseDouble(specimenData[10]));
				}

				if ((specimenData[11] != null) && (specimenData[11].length() > 0)) {
					specimen.setLongitude(Double.parseDouble(specimenData[11]));
				}
				specimen.setNotes(specimenData[12]);

				if ((specimenData.length > 13) && (specimenData[13] != null) &&  (specimenData[13].length() > 0)) {
					specimen.setPlantId(Integer.parseInt(specimenData[13]));
				}
				allSpecimens.add(specimen);
			}

			// Every line is counted, skipped ones included; with MAX_RESULTS at 40, the loop stops
			// after the 41st line.
			specimenCounter++;
			if (specimenCounter > MAX_RESULTS) {
				break;
			}
		}
		return allSpecimens;
	}


	@Override
	public SpecimenDTO fetchBySqliteId(long specimenId) {
		// The id is the local row id; the method returns null when no row matches.
		String sql = "SELECT * FROM " + SPECIMENS + " where " + PRIMARY_KEY + " = " + specimenId ;
		List<SpecimenDTO> allSpecimens = executeSQL(sql);
		return allSpecimens.size() > 0 ? allSpecimens.get(0) : null;		
	}
		 
	/**
	 * Returns the id of the previous specimen in the database.
	 * @param id
	 * @return a Specimen id. Returns 0 if no record was found
	 */
	@Override
	public int selectPreviousSqlLiteId(int id) {
		int nextId = 0;
		// Sorted descending, the first row is the largest id below the given one: with ids 3, 5
		// and 9, passing 9 gives 5.
		String sql = "SELECT " + PRIMARY_KEY + " FROM " + SPECIMENS + " where " + PRIMARY_KEY + " < " + id 
				+ " ORDER BY " + PRIMARY_KEY + " DESC";
		Cursor cursor = getReadableDatabase().rawQuery(sql, null);
		if (cursor.getCount() > 0) {			
			cursor.moveToFirst();
			nextId = cursor.getInt(0);
		}
		cursor.close();
		return nextId;
	}	

	
}
