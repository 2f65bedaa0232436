package com.welvatix.service;

import com.welvatix.dto.PictureDTO;
import com.welvatix.dto.Plant;
import com.welvatix.dto.PlantParcelable;
import com.welvatix.dto.PlantSearch;
import com.welvatix.dto.SpecimenDTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The Plant Service Manages calls to get Plant Related Data
 * 
 */
public interface IPlantService {

	/**
	 * Return a list of Plants matching the search
	 * 
	 * @param plantSearch
	 *            The search criteria
	 * @return A list of plants that match the search
	 * @throws Exception
	 */
	List<PlantParcelable> fetchByPlantSearch(PlantSearch plantSearch) throws Exception;

	/**
	 * A list of all plant categories.
	 * 
	 * @return The list
	 */
	String[] getAllCategories();

	/**
	 * Names come from the local store only.
	 */
	ArrayList<String> getAllNames();

	/**
	 * Save a plant to the local database
	 * 
	 * @param plant
	 *            The Plant to save
	 * @throws Exception
	 */
	void save(Plant plant) throws Exception;

	/**
	 * Return a collection of Plants with a similar color profile
	 * 
	 * @param red
	 *            A standard RGB value 0-255, red
	 * @param green
	 *            A standard RGB value 0-255, green
	 * @param blue
	 *            A standard RGB value 0-255, blue
	 * @param accuracy
	 *            The accuracy of the color match
	 * @return The list of Plants with images that have this color
	 * @throws Exception
	 */
	Collection<PlantParcelable> findColorMatch(int red, int green, int blue, double accuracy) throws Exception;

	ArrayList<Plant> fetchPlants(double lat, double lng, double range) throws Exception;

	/**
	 * Returns only plants already stored locally.
	 */
	ArrayList<PlantParcelable> fetchAll();

	void populateSpecimens(Plant plant, String userName, String password) throws Exception;

	/**
	 * Tries the server first and falls back to the local copy on any failure.
	 */
	Plant fetchByWelvaTixId(int plantId) throws Exception;

	void populatePlants(List<SpecimenDTO> allSpecimens) throws Exception;

	/**
	 * Sends the plant to the server, then stores the plant id it returns on the plant and in the
	 * local database.
	 */
	void upload(Plant plant, String userName, String password) throws Exception;

    void populatePicture(PictureDTO thisPicture);

    /**
     * Fills the local cache from the server when it holds few plants; caching finishes after this
     * returns.
     */
    void downloadPlantData() throws Exception;

}
