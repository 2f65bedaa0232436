/*
 * Talks to a remote web service by building GET URLs, sending them through NetworkDAO.request and
 * parsing the text reply. Plant lookups and name searches expect a JSON object holding a "plants"
 * array, which unmarshallPlants maps into PlantParcelable objects. Colour matching instead expects
 * tab-separated lines, one picture per line, grouped by plant. The upload methods encode their
 * fields as query parameters and return either the raw reply or an id parsed out of it. fetchAll,
 * getAllCategories, getAllNames, insert and update do nothing in this class, and those that return
 * a value return null.
 */
package com.welvatix.dao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.welvatix.dto.BloomDate;
import com.welvatix.dto.PictureDTO;
import com.welvatix.dto.Plant;
import com.welvatix.dto.PlantParcelable;
import com.welvatix.dto.PlantSearch;
import com.welvatix.dto.PlantSpotter;
import com.welvatix.dto.SpecimenDTO;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlinePlantDAO extends WelvaTixDAO implements IPlantDAO {

	/**
	 * Marker searched for in the uploadPlant reply; only a reply containing it is parsed for a new
	 * id.
	 */
	private static final String SUCCESS = "SUCCESS";

	/**
	 * Sent as the Version parameter by uploadPlant and uploadPlantSpotter; uploadBloomDate sends
	 * its own literal 4 instead.
	 */
	private static final int VERSION = 2;

	INetworkDAO networkDAO = new NetworkDAO();

	public OnlinePlantDAO(Context context) {
		super(context);
	}

	public ArrayList<PlantParcelable> fetchAll() {
		return null;
	}

	public Plant fetchById(final int id) throws Exception {
		String uri = "http://www.flora-index.example/perl/mobile/viewplantsjson.pl?Plant_ID=" + id;
		// Returns the first plant in the reply, or null when the "plants" array is empty.
		ArrayList<PlantParcelable> plants = unmarshallPlants(uri);
		return plants.size() > 0 ? plants.get(0) : null;
	}

	public String[] getAllCategories() {
		return null;
	}

	public ArrayList<String> getAllNames() {
		return null;
	}

	public void insert(Plant plant) throws Exception {

	}

	public void update(Plant plant) throws Exception {

	}

	public Collection<PlantParcelable> findColorMatch(final int red, final int green, final int blue, final double accuracy) throws Exception {
		// Keyed by plant id, so each plant appears once and collects all of its matching pictures.
		// Iteration order of the returned values is not defined.
		HashMap<Integer, PlantParcelable> plantHash = new HashMap<Integer, PlantParcelable>();
		
		String uri =  "http://www.flora-index.example/perl/mobile/colormatch.pl?Red=" 
				+ red + "&"  
				+ "Green=" + green + "&" 
				+ "Blue=" + blue + "&" 
				+ "Accuracy=" + accuracy;
		
		String response = networkDAO.request(uri);
		String[] lines = response.split("\n");
		int pictureCounter = 0;
		for (String line : lines) {
			String[] pictureData = line.split("\t");
			// Lines with fewer than eight tab-separated fields, such as a trailing blank line, are
			// skipped. The field order is: specimen id, directory, picture name, plant id, genus,
			// species, cultivar, common.
			if (pictureData.length >= 8) { 
				String specimenId =pictureData[0];
				String directory = pictureData[1];
				String pictureName = pictureData[2];
				String plantId = pictureData[3];
				PictureDTO pictureDTO = new PictureDTO();
				// A non-numeric specimen id or plant id throws NumberFormatException out of the
				// method.
				pictureDTO.setSpecimenId(Integer.valueOf(specimenId));
				pictureDTO.setDirectory(directory);
				pictureDTO.setPictureName(pictureName);
				
				Integer intPlantId = new Integer(plantId);
				// Genus, species, cultivar and common name come only from the first line seen for
				// each plant; later lines for that plant only add pictures.
				if (plantHash.get(intPlantId) != null) {
					PlantParcelable plant = plantHash.get(intPlantId);
					plant.getAllPictures().add(pictureDTO);
				} else {
					PlantParcelable plant = new PlantParcelable();
					plant.setPlantId(intPlantId);
					plant.setGenus(pictureData[4]);
					plant.setSpecies(pictureData[5]);
					plant.setCultivar(pictureData[6]);
					plant.setCommon(pictureData[7]);
					plant.getAllPictures().add(pictureDTO);
					plantHash.put(intPlantId, plant);
				}	
				// The counter is incremented before the test, so one picture more than MAX_RESULTS
				// is kept. If MAX_RESULTS were 2, the third valid line would be added and then the
				// loop would stop.
				pictureCounter ++;
				if (pictureCounter > MAX_RESULTS) {
					break;
				}
			}
			
		}
		return plantHash.values();
	}

	/**
	 * Get an image from online, place back in pictureDTO object.
	 */
	public void populatePicture(PictureDTO pictureDTO) {
		try {
			String pictureName = pictureDTO.getPictureName();
			String pictureUri = "http://www.flora-index.example/photos/mini/" + pictureName;
			URL url = new URL(pictureUri);
			// Any failure, whether a bad URL, a network error or a decode error, is caught below
			// and leaves the DTO's bitmap unchanged.
			InputStream inputStream = url.openConnection().getInputStream();
			if (inputStream != null) {
				// BitmapFactory.decodeStream returns null for data it cannot decode, and that null
				// is stored.
				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
				inputStream.close();
				pictureDTO.setBitmap(bitmap);
			}
		} catch (Exception e) {
			// do nothing
		}

	}

	public Collection<PlantParcelable> findColorMatch(final int plantColor, final double accuracy) throws Exception {
		// Splits a packed ARGB colour into its channels. For example, 0xFF336699 becomes red 51,
		// green 102 and blue 153.
		return findColorMatch(Color.red(plantColor), Color.green(plantColor), Color.blue(plantColor), accuracy);
	}

	
	public ArrayList<PlantParcelable> fetchByPlantSearch(final PlantSearch plantSearch) throws Exception {
		// Null fields are sent as empty parameters. Non-null fields are URL-encoded, so a space
		// becomes +.
		String combinedName = "";
		if (plantSearch.getCombinedName() != null) {
			combinedName = URLEncoder.encode(plantSearch.getCombinedName());
		}
		
		String userName = "";
		if (plantSearch.getUserName() != null) {
			userName = URLEncoder.encode(plantSearch.getUserName());
		}
		
		String password = "";
		if (plantSearch.getPassword() != null) {
			password = URLEncoder.encode(plantSearch.getPassword());
		}
		
		String uri = "http://www.flora-index.example/perl/mobile/viewplantsjson.pl?Combined_Name=" + combinedName + "&UserName=" + userName + "&Password=" + password;
		
		// A colour of 0 means no colour filter. Otherwise the channels are joined with
		// underscores, for example "51_102_153".
		if (plantSearch.getColor() != 0) {
			uri += "&Color=" + Color.red(plantSearch.getColor()) + "_" + Color.green(plantSearch.getColor())+ "_" + Color.blue(plantSearch.getColor());
		}
		
		if (plantSearch.isSearchByDate()) {
			uri += "&Bloom_Begin_Day=" + plantSearch.getDayOfMonth() + "&Bloom_Begin_Month=" + plantSearch.getMonth();  
		}
		
		if (plantSearch.getEdible()) {
			uri += "&Edible=on";
		}
		
		if (plantSearch.getRecommended()) {
			uri += "&Recommended=on";
		}
		
		if (plantSearch.getNativePlant()) {
			uri += "&Native=on";
		}
		
		// Location is added only when both coordinates are nonzero, so a point exactly on the
		// equator or the prime meridian is sent without location.
		if (plantSearch.getLatitude() != 0 && plantSearch.getLongitude() != 0)	{
			uri += "&lat=" + plantSearch.getLatitude();
			uri += "&lng=" + plantSearch.getLongitude();
		}
		
		return unmarshallPlants(uri);
	}
	
	/**
	 * Throws JSONException if the reply is not a JSON object with a "plants" array, or if any
	 * element lacks id, genus, species, cultivar or common. Only those five fields are filled in.
	 */
	private ArrayList<PlantParcelable> unmarshallPlants(String uri) throws IOException, JSONException {
		ArrayList<PlantParcelable> allPlants = new ArrayList<PlantParcelable>();
		 
		String response = networkDAO.request(uri);
		JSONObject allPlantsObject = new JSONObject(response);
		JSONArray allJSONPlants = allPlantsObject.getJSONArray("plants");
		for (int i = 0; i < allJSONPlants.length(); i++) { 
			JSONObject jsonPlant = allJSONPlants.getJSONObject(i);
			PlantParcelable plant = new PlantParcelable();
			plant.setPlantId(jsonPlant.getInt("id"));
			plant.setGenus(jsonPlant.getString("genus"));
			plant.setSpecies(jsonPlant.getString("species"));
			plant.setCultivar(jsonPlant.getString("cultivar"));
			plant.setCommon(jsonPlant.getString("common"));
			allPlants.add(plant);
		}
		
		return allPlants;
	}

	public Plant fetchByWelvaTixId(final int id) throws Exception {
		// Online, both id kinds go through the same Plant_ID lookup.
		return fetchById(id);
	}

	public void populatePlants(final List<SpecimenDTO> allSpecimens) throws Exception {
		for (SpecimenDTO specimenDTO : allSpecimens) {
			Plant parentPlant = fetchByWelvaTixId(specimenDTO.getPlantId());
			if (parentPlant != null) {
				// The three names are joined with no separator, so "Rosa" and "rugosa" produce
				// "Rosarugosa".
				specimenDTO.setExtraDescription(parentPlant.getGenus() + parentPlant.getSpecies() +  parentPlant.getCommon());
			}
		}
	}
	
	public int uploadPlant(final Plant plant, final String userName, final String password) throws Exception {
		int newPlantID = 0;
		
		// Text fields are URL-encoded, and booleans are sent as the words true or false.
		// plant.getId() supplies the cachePlantId parameter.
		String uri = "http://www.flora-index.example/perl/mobile/addplant.pl?cachePlantId=" + plant.getId() + "&Genus=" 
		+ URLEncoder.encode(plant.getGenus()) + "&Species=" 
		+ URLEncoder.encode(plant.getSpecies()) + "&Common_Name=" 
		+ URLEncoder.encode(plant.getCommon()) + "&Native=" 
		+ plant.getNativePlant()  + "&Edible=" 
		+ plant.getEdible() + "&Recommended=" 
		+ plant.getRecommended() + "&Size_Max=" 
		+ plant.getMaxHeight() + "&Size_Min=" 
		+ plant.getMinHeight()  + "&Cultivar=" 
		+ URLEncoder.encode(plant.getCultivar()) + "&UserName=" 
		+ URLEncoder.encode(userName) + "&Password=" 
		+ URLEncoder.encode(password) + "&Version=" 
		+ VERSION;
		
		// The values in this group are appended as their plain String.valueOf text, without URL
		// encoding.
		uri += "&Availability=" + plant.getAvailability()
			+ "&Deep_Shade=" + plant.getDeepShade()
			+ "&Deer_Resistance=" + plant.getDeerResistance()
			+ "&Full_Sun=" + plant.getFullSun()
			+ "&Part_Shade=" + plant.getPartShade()
			+ "&Dry_Soil=" + plant.isDrySoil()
			+ "&Wet_Soil=" + plant.isWetSoil()
			+ "&Winter_Interest=" + plant.isWinterInterest()
			+ "&Category=" + plant.getCategory()
			+ "&Family=" + plant.getFamily()
			+ "&Sustainability=" + plant.getSustainability();

		String response = networkDAO.request(uri);
		
		// The authorization check runs before the success check, so a "Not Authorized" reply
		// always throws rather than returning 0.
		if (response.contains("Not Authorized")) {
			throw new Exception("You must have an account with flora-index.example to upload data.  You can create an account by selecting the [Create flora-index.example]" + 
					" Account button on the [GPS a Plant] screen." );
		}
		
		// Any reply without SUCCESS returns 0, and so does a reply whose id cannot be parsed.
		if (response.contains(SUCCESS)) {
			newPlantID = parsePlantId(response);
		}
		return newPlantID;
	}

	public String uploadPlantSpotter(final PlantSpotter plantSpotter) throws Exception {
		String plantName = plantSpotter.getPlantName();
		// Null fields are left null, so string concatenation sends them as the text "null".
		if (plantName != null) {
			plantName = URLEncoder.encode(plantSpotter.getPlantName());
		}
		
		String spottedBy = plantSpotter.getSpottedBy();
		if (spottedBy != null) {
			spottedBy = URLEncoder.encode(plantSpotter.getSpottedBy());
		}
		
		String vendor = plantSpotter.getVendor();
		if (vendor != null) {
			 vendor = URLEncoder.encode(plantSpotter.getVendor());
		}
				
		BigDecimal price = plantSpotter.getPrice();
		// A missing price is sent as "0.0"; otherwise the value comes from BigDecimal.toString.
		String strPrice ="0.0";
		if (price != null) {
			 strPrice = plantSpotter.getPrice().toString();
		}
		
		String size = plantSpotter.getSize();
		if (size != null) {
			size = URLEncoder.encode(plantSpotter.getSize());
		}
		
		String sizeDescription = plantSpotter.getSizeDescription();
		if (sizeDescription != null ) {
			sizeDescription = URLEncoder.encode(plantSpotter.getSizeDescription());
		}
		
		String uri = "http://www.flora-index.example/perl/mobile/saveplantspotter.pl?Plant_ID=" + plantSpotter.getPlantId() + "&" 
		+ "Plant_Name=" + plantName + "&"
		+ "Spotted_By=" + spottedBy + "&"
		+ "Quantity=" + plantSpotter.getQuantity() + "&"
		+ "Price=" + strPrice + "&"
		+ "Vendor=" +vendor + "&"
		+ "Lat=" + plantSpotter. getLatitude() + "&"
		+ "Lng=" + plantSpotter.getLongitude() + "&"
		+ "Size=" + size + "&"
		+ "SizeDescription=" + sizeDescription + "&"
		+ "Version=" + VERSION;
		
		String response = networkDAO.request(uri);
		return response;
	}
	
	/**
	 * Encodes its fields the way uploadPlantSpotter does, with null fields sent as "null", and
	 * returns the service's raw reply.
	 */
	public String uploadBloomDate(final BloomDate bd) throws Exception {
		String userName = bd.getUserName();
		if (userName !=null) {
			userName = URLEncoder.encode(bd.getUserName());
		}
		
		String plantName = bd.getPlantName();
		if (plantName != null) {
			plantName = URLEncoder.encode(bd.getPlantName());
		}
		
		String city = bd.getCity();
		if (city != null) {
			city = URLEncoder.encode(bd.getCity());
		}
		
		String state = bd.getState();
		if (state != null) {
			state = URLEncoder.encode(bd.getState());
		}
		
		String uri = "http://www.flora-index.example/perl/mobile/addbloomchart.pl?Plant_ID=" + bd.getPlantId() + "&" 
		+ "Plant_Name=" + plantName + "&"
		+ "Username=" + userName + "&"
		+ "Begin_Day=" + bd.getBeginDay() + "&"
		+ "Begin_Month=" + bd.getBeginMonth() + "&"
		+ "Begin_Year=" + bd.getBeginYear() + "&"
		+ "End_Day=" + bd.getEndDay() + "&"
		+ "End_Month=" + bd.getEndMonth() + "&"
		+ "End_Year=" + bd.getEndYear() + "&"
		+ "City=" + city + "&"
		+ "State=" + state + "&"
		+ "Lat=" + bd.getLat() + "&"
		+ "Lng=" + bd.getLng() + "&"
		+ "Version=" + "4";
		
		String response = networkDAO.request(uri);
		return response;
	}
	
	/**
	 * Takes the text between the first "_" and the next " _" after it. For "SUCCESS_123 _",
	 * separator1 is 7 and separator2 is 11, so the result is 123. A missing marker, an underscore
	 * at index 0 or non-numeric text yields 0.
	 */
	private int parsePlantId(String response)
	{
		int plantNumber = 0;
		
		try
		{
			int separator1 = response.indexOf("_");
			int separator2 = response.indexOf(" _", separator1 + 1);
			if ((separator1 > 0) && (separator2 > separator1))
			{
				String strPlantID = response.substring(separator1 + 1, separator2).trim();
				plantNumber = Integer.parseInt(strPlantID);
			}
		}
		catch (Exception ignore)
		{
		
		}
		
		return plantNumber;
	}
}
