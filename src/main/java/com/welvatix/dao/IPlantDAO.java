/*
 * Plant storage contract. It covers lookups by id, by fetchByWelvaTixId and by PlantSearch, lists
 * of categories and names, insert and update, filling in a PictureDTO, bulk population from
 * SpecimenDTOs, and color matching.
 */
package com.welvatix.dao;

import com.welvatix.dto.PictureDTO;
import com.welvatix.dto.Plant;
import com.welvatix.dto.PlantParcelable;
import com.welvatix.dto.PlantSearch;
import com.welvatix.dto.SpecimenDTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public interface IPlantDAO {
	
	public Plant fetchById(int id) throws Exception;
	public ArrayList<PlantParcelable> fetchAll();
	public ArrayList<PlantParcelable> fetchByPlantSearch(PlantSearch searchParams) throws Exception;
	public String[] getAllCategories();
	public Plant fetchByWelvaTixId(int id) throws Exception;
	public void insert(Plant plant) throws Exception;
	public void update(Plant plant) throws Exception;
	void populatePicture(PictureDTO pictureDTO);
	/**
	 * Takes an RGB triple and a tolerance expressed as a deviation percentage.
	 */
	public Collection<PlantParcelable> findColorMatch(int red, int green, int blue, double deviationPercent) throws Exception;
	public ArrayList<String> getAllNames();
	public void populatePlants(List<SpecimenDTO> specimens) throws Exception;
}
