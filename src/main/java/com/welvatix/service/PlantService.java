package com.welvatix.service;

import android.content.Context;

import com.welvatix.dao.IOfflinePlantDAO;
import com.welvatix.dao.IPlantDAO;
import com.welvatix.dao.ISpecimenDAO;
import com.welvatix.dao.OfflinePlantDAO;
import com.welvatix.dao.OnlinePlantDAO;
import com.welvatix.dao.SpecimenDAO;
import com.welvatix.dto.PictureDTO;
import com.welvatix.dto.Plant;
import com.welvatix.dto.PlantParcelable;
import com.welvatix.dto.PlantSearch;
import com.welvatix.dto.SpecimenDTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Answers plant queries by trying the online DAO first and falling back to the offline DAO when
 * the online call throws. It then copies online results into the local store on a background
 * thread. Specimen lookups go through a separate specimen DAO, and the constructor builds all
 * three DAOs from the Context. Local reads such as fetchAll, categories and names use only the
 * offline store.
 */
public class PlantService implements IPlantService {

	private IPlantDAO onlinePlantDAO;

	private IOfflinePlantDAO offlinePlantDAO;

	private ISpecimenDAO specimenDAO;

	public PlantService(Context ctx) {
		onlinePlantDAO = new OnlinePlantDAO(ctx);
		offlinePlantDAO = new OfflinePlantDAO(ctx);
		specimenDAO = new SpecimenDAO(ctx);
	}

	@Override
	public ArrayList<PlantParcelable> fetchAll() {
		return offlinePlantDAO.fetchAll();
	}

	@Override
	public Plant fetchByWelvaTixId(int id) throws Exception {
		Plant plant;
		try {
			plant = onlinePlantDAO.fetchByWelvaTixId(id);
		} catch (Exception e) {
			// if we fail to download the plant from the cloud, try and pull it
			// locally.
			plant = offlinePlantDAO.fetchByWelvaTixId(id);
		}
		return plant;
	}

	@Override
	public List<PlantParcelable> fetchByPlantSearch(PlantSearch plantSearch) throws Exception {
		ArrayList<PlantParcelable> list;
		try {
			list = onlinePlantDAO.fetchByPlantSearch(plantSearch);
			// The cache thread gets a shallow copy, so the caller can change the returned list
			// while the thread iterates. Any exception here switches to the offline search,
			// including the one a null online list causes at clone.
			cachePlants((ArrayList<PlantParcelable>) list.clone());
		} catch (Exception e) {
			list = offlinePlantDAO.fetchByPlantSearch(plantSearch);
		}
		return list;
	}

	@Override
	public void populateSpecimens(Plant plant, String userName, String password) throws Exception {
		try {
			specimenDAO.populateSpecimens(plant, userName, password);
		} catch (Exception e) {
			throw e;
		}
	}

	@Override
	public String[] getAllCategories() {
		return offlinePlantDAO.getAllCategories();
	}

	@Override
	public ArrayList<String> getAllNames() {
		return offlinePlantDAO.getAllNames();
	}

	@Override
	public void save(Plant plant) throws Exception {
		offlinePlantDAO.insert(plant);
	}

	@Override
	public Collection<PlantParcelable> findColorMatch(int red, int green, int blue, double accuracy) throws Exception {

		Collection<PlantParcelable> allPlants = onlinePlantDAO.findColorMatch(red, green, blue, accuracy);
		// This method has no offline fallback, so an online failure propagates to the caller.
		cachePlants(allPlants);
		return allPlants;
	}

	@Override
	public ArrayList<Plant> fetchPlants(double lat, double lng, double range) throws Exception {
		ArrayList<SpecimenDTO> specimens = specimenDAO.fetchSpecimens(lat, lng, range);
		ArrayList<Plant> allPlants = new ArrayList<>();
		for (SpecimenDTO specimenDTO : specimens) {
			Plant plant = null;
			// try and fetch the plant, first from the internet, then from
			// the local cache.
			if (specimenDTO.getPlantId() != 0) {
				int plantId = specimenDTO.getPlantId();
				try {
					plant = onlinePlantDAO.fetchById(plantId);
				} catch (Exception e) {
					// if we fail to download the plant from the cloud, try and pull it
					// locally.
					plant = offlinePlantDAO.fetchById(plantId);
				}
			}
			if (plant != null) {
				ArrayList<SpecimenDTO> thisSpecimenList = new ArrayList<>();
				thisSpecimenList.add(specimenDTO);
				// Each specimen that resolves adds its own entry with a one-element specimen list,
				// holding only the specimen it was found through.
				plant.setSpecimens(thisSpecimenList);
				allPlants.add(plant);
			}
		}
		cachePlants((ArrayList<Plant>) allPlants.clone());
		return allPlants;
	}

	/**
	 * Starts a new thread on every call, which inserts each plant whose plantId is above zero and
	 * not yet stored. The set of stored ids is reloaded for every plant, so a duplicate later in
	 * the same collection is skipped once the first copy is inserted. The first exception stops
	 * the loop and is only printed; the caller never sees it.
	 */
	private void cachePlants(final Collection<? extends Plant> allPlants) {
		Runnable cacheRunner = new Runnable() {

			@Override
			public void run() {
				try {
					for (Plant plant : allPlants) {
						// ids of the plants already cached locally
						Set<Integer> allGuids = offlinePlantDAO.fetchAllGuids();
						// don't insert the same plant twice
						if ((plant.getPlantId() > 0) && !allGuids.contains(plant.getPlantId())) {
							offlinePlantDAO.insert(plant);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		Thread cacheThread = new Thread(cacheRunner);
		cacheThread.start();
	}

	@Override
	public void populatePlants(List<SpecimenDTO> allSpecimens) throws Exception {
		try {
			// The order is reversed here: the offline DAO is tried first, and the online one only
			// if it throws.
			offlinePlantDAO.populatePlants(allSpecimens);
		} catch (Exception e) {
			onlinePlantDAO.populatePlants(allSpecimens);
		}
	}

	@Override
	public void upload(Plant plant, String userName, String password) throws Exception {
		// The cast needs onlinePlantDAO to be an OnlinePlantDAO, which the constructor ensures.
		// The id returned by the upload is set on the plant before the local row is updated, so
		// the local copy stores the server's id.
		OnlinePlantDAO onlineDao = (OnlinePlantDAO) onlinePlantDAO;
		int newPlantId = onlineDao.uploadPlant(plant, userName, password);
		plant.setPlantId(newPlantId);
		offlinePlantDAO.update(plant);
	}

	@Override
	public void populatePicture(PictureDTO pictureDTO) {
		onlinePlantDAO.populatePicture(pictureDTO);
	}

	@Override
	public void downloadPlantData() throws Exception {
		// top up the local plant data when only few plants are cached
		int plantCount = offlinePlantDAO.countPlants();
		// With fewer than 100 cached plants, this runs a search on combined name "e" so that
		// fetchByPlantSearch caches the online results. If the online call fails, only the offline
		// search runs, and nothing new is added.
		if (plantCount < 100) {
			PlantSearch plantSearch = new PlantSearch();
			plantSearch.setCombinedName("e");
			fetchByPlantSearch(plantSearch);
		}
	}
}
