/*
 * Returns fixed genus and category lists; each call builds a new array, and the categories begin
 * with an "All/Any" entry.
 */
package com.welvatix.dao;

public class PlantDAOStub {

	
	public String[] getAllGenus() {
		
		String s[] = {
				"Abies",
				"Amelanchier",
				"Malus",
				"Pinus",
				"Quercus"
		};
		return s;
	}

	public String[] getAllCategories() {
		String s[] = {
				"All/Any",
				"Annual", 
				"Evergreen",
				"Fern",
				"Perennial",
				"Shrub",
				"Tree"
		};
		return s;
	}

}
