/*
 * Extends the plant contract with a count of plants and the set of stored GUIDs.
 */
package com.welvatix.dao;

import java.util.Set;

public interface IOfflinePlantDAO extends IPlantDAO{

	public int countPlants();
	public Set<Integer> fetchAllGuids();
	
}
