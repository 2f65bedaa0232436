package com.welvatix;

/**
 * A view of the specimen collection (list or map) that can be searched by plant name.
 */
public interface ISpecimenResults {

	String getSearchTerm();

	void setSearchTerm(String searchTerm);

	void search();
}
