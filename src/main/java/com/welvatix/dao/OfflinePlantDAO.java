/*
 * Reads and writes plant rows in a local SQLite table named plants, using the database handles
 * inherited from WelvaTixDAO. Each plant query builds SQL, runs it with rawQuery and maps every
 * row by column position through readPlant, so readPlant's column indexes must match the table
 * layout. A row carries two identifiers: the _id assigned on insert, which fetchById and update
 * use, and the separate plantId column, which fetchByWelvaTixId, fetchByPlantSearch and
 * fetchAllGuids use. populatePlants tries plantId first and then falls back to _id when building
 * specimen labels.
 */
package com.welvatix.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.welvatix.dto.PictureDTO;
import com.welvatix.dto.Plant;
import com.welvatix.dto.PlantParcelable;
import com.welvatix.dto.PlantSearch;
import com.welvatix.dto.SpecimenDTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OfflinePlantDAO extends WelvaTixDAO implements IOfflinePlantDAO {
	private static final String PLANTS_TABLE = "plants";
	
	INetworkDAO networkDAO = new NetworkDAO();

	public OfflinePlantDAO(Context context) {
		super(context);
	}

	public ArrayList<PlantParcelable> fetchAll() {
		String sql = "SELECT * FROM " + PLANTS_TABLE;
		return executeSQL(sql, null);
	}
	
	/**
	 * Binds selectionArgs to the ? placeholders in order and maps every row with readPlant. With
	 * zero rows the loop is skipped, so the result is an empty list, never null. The cursor is
	 * closed before returning.
	 */
	private ArrayList<PlantParcelable> executeSQL(String sql, String[] selectionArgs) {
		ArrayList<PlantParcelable> allPlants = new ArrayList<PlantParcelable>();
		Cursor cursor = getReadableDatabase().rawQuery(sql, selectionArgs);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				PlantParcelable thisPlant = readPlant(cursor);
				allPlants.add(thisPlant);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return allPlants;
	}

	// Column positions follow the layout of the plants table.
	private PlantParcelable readPlant(Cursor cursor) {
		PlantParcelable thisPlant = new PlantParcelable();
		thisPlant.setId(cursor.getLong(0));
		thisPlant.setGenus(cursor.getString(1));
		thisPlant.setSpecies(cursor.getString(2));
		thisPlant.setCommon(cursor.getString(3));
		thisPlant.setCategory(cursor.getString(4));
		// Booleans are stored as integers; any nonzero value reads as true, which matches the 1/0
		// that insert and update write.
		thisPlant.setRecommended(cursor.getInt(5) != 0);
		thisPlant.setNativePlant(cursor.getInt(6) != 0);
		thisPlant.setEdible(cursor.getInt(7) != 0);
		thisPlant.setMaxHeight(cursor.getInt(8));
		thisPlant.setPlantId(cursor.getInt(9));
		thisPlant.setCultivar(cursor.getString(10));
		return thisPlant;

	}
	
	/**
	 * Matches on the local _id. When the count is not exactly one, the default-constructed Plant
	 * is returned rather than null. Callers therefore always get an object, with its fields unset
	 * on a miss.
	 */
	public Plant fetchById(final int id) throws Exception {
		Plant thisPlant = new Plant();
		String sql = "SELECT * FROM " + PLANTS_TABLE + " WHERE _id = " + id;
		Cursor cursor = getReadableDatabase().rawQuery(sql, null);
		if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			thisPlant = readPlant(cursor);
		}
		cursor.close();
		return thisPlant;
	}
	
	/**
	 * Matches on the plantId column and returns null unless exactly one row matches.
	 * populatePlants relies on that null to fall back to the _id lookup.
	 */
	public Plant fetchByWelvaTixId(final int id) throws Exception {
		Plant thisPlant = null;
		String sql = "SELECT * FROM " + PLANTS_TABLE + " WHERE plantId = " + id;
		Cursor cursor = getReadableDatabase().rawQuery(sql, null);
		if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			thisPlant = readPlant(cursor);
		}
		cursor.close();
		return thisPlant;
	}
	
		
	/**
	 * Appends the results of three separate DISTINCT queries in the order genus, species, common.
	 * Distinctness holds only within each column, so a word stored as both a genus and a common
	 * name appears twice.
	 */
	public ArrayList<String> getAllNames() {
		ArrayList<String> allNames = new ArrayList<String>();
		populateGenus(allNames);
		populateSpecies(allNames);
		populateCommon(allNames);
		return allNames;
	}
	
	private void populateGenus(ArrayList<String> allNames) {
		String sql = "SELECT DISTINCT genus FROM " + PLANTS_TABLE;
		Cursor cursor = getReadableDatabase().rawQuery(sql, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				allNames.add(cursor.getString(0));
				cursor.moveToNext();
			}
		}
		cursor.close();
	}

	private void populateSpecies(ArrayList<String> allNames) {
		String sql = "SELECT DISTINCT species FROM " + PLANTS_TABLE;
		Cursor cursor = getReadableDatabase().rawQuery(sql, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				allNames.add(cursor.getString(0));
				cursor.moveToNext();
			}
		}
		cursor.close();
	}
	
	private void populateCommon(ArrayList<String> allNames) {
		String sql = "SELECT DISTINCT common FROM " + PLANTS_TABLE;
		Cursor cursor = getReadableDatabase().rawQuery(sql, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				allNames.add(cursor.getString(0));
				cursor.moveToNext();
			}
		}
		cursor.close();
	}

	/**
	 * Returns a fixed list that is not read from the table; the first entry, "All/Any", is a
	 * catch-all choice rather than a stored category.
	 */
	public String[] getAllCategories() {
		String[] allCategories = { "All/Any", "Annual", "Evergreen", "Fern", "Perennial", "Shrub", "Tree" };
		return allCategories;
	}
	
	public void insert(Plant plant) throws Exception {
		ContentValues values = new ContentValues(2);
		values.put("genus", plant.getGenus());
		values.put("species", plant.getSpecies());
		values.put("common", plant.getCommon());
		values.put("category", plant.getCategory());
		values.put("recommended", plant.getRecommended() ? 1 : 0);
		values.put("native", plant.getNativePlant() ? 1 : 0);
		values.put("edible", plant.getEdible() ? 1 : 0);
		values.put("maxHeight", plant.getMaxHeight());
		values.put("plantId", plant.getPlantId());
		values.put("cultivar", plant.getCultivar());
		// The second argument is the null-column hack that SQLiteDatabase.insert requires. insert
		// returns the new row id, or -1 on failure, and that value becomes the plant's id.
		long id = getWritableDatabase().insert(PLANTS_TABLE, "genus", values);
		plant.setId(id);
	}

	public void update(Plant plant) throws Exception {
		ContentValues values = new ContentValues(2);
		values.put("genus", plant.getGenus());
		values.put("species", plant.getSpecies());
		values.put("common", plant.getCommon());
		values.put("category", plant.getCategory());
		values.put("recommended", plant.getRecommended() ? 1 : 0);
		values.put("native", plant.getNativePlant() ? 1 : 0);
		values.put("edible", plant.getEdible() ? 1 : 0);
		values.put("maxHeight", plant.getMaxHeight());
		values.put("cultivar", plant.getCultivar());
		values.put("plantId", plant.getPlantId());
	
		// Rewrites every stored column, plantId included, of the row whose _id equals the plant's
		// id.
		getWritableDatabase().update(PLANTS_TABLE, values, "_id = " + plant.getId(), null);
	}
	
	public Collection<PlantParcelable> findColorMatch(final int red, final int green, final int blue, double accuracy) throws Exception {
		return null;
	}
	
		
	
	public ArrayList<PlantParcelable> fetchByPlantSearch(final PlantSearch plantSearch) throws Exception {
		// "1 = 1" lets each optional filter below be appended with a leading AND, whether or not
		// an earlier filter was added.
		String sql = "SELECT * FROM " + PLANTS_TABLE + " WHERE 1 = 1 ";
		List<String> selectionArgs = new ArrayList<String>();
		String combinedName = plantSearch.getCombinedName();
		if (combinedName != null && combinedName.length() >  0) {
			// The name is wrapped in % so LIKE matches it anywhere. For example, "rugosa" becomes
			// "%rugosa%" and matches a row with genus Rosa and species rugosa, both through the
			// species column and through the concatenated "Rosa rugosa".
			String pattern = "%" + combinedName + "%";
			sql += " AND ("  +   
					"genus like ?" + 
					" OR " 
					+ "species like ?" + 
					" OR " 
					+ "cultivar like ?" + 
					" OR " 
					+ "common like ?" + 
					" OR "
					+ " (genus || ' ' || species) like ?)";
			// There are five ? placeholders and each takes the same pattern, so five copies are
			// bound.
			for (int i = 0; i < 5; i++) {
				selectionArgs.add(pattern);
			}
		}
		
		// A plantId of 0 means no plantId filter.
		if (plantSearch.getPlantId() != 0) {
			sql += " AND " + " plantId = " + plantSearch.getPlantId(); 
		}
		
		return  executeSQL(sql, selectionArgs.toArray(new String[selectionArgs.size()]));
	}
	
		
	/**
	 * Builds a "genus species common " label, with a trailing space, for each specimen. It first
	 * looks up the plantId column; when that finds nothing, it falls back to the local _id held in
	 * cachePlantId.
	 */
	public void populatePlants(final List<SpecimenDTO> allSpecimens) throws Exception {
		for (SpecimenDTO specimenDTO : allSpecimens) {
			Plant parentPlant = fetchByWelvaTixId(specimenDTO.getPlantId());
			// A specimen whose plantId is 0 never takes this branch, even if rows with plantId 0
			// exist, and goes on to the cachePlantId lookup.
			if (parentPlant != null && specimenDTO.getPlantId() != 0) {
				specimenDTO.setExtraDescription(parentPlant.getGenus() + " " + parentPlant.getSpecies() + " " + parentPlant.getCommon() + " ");
			} else {
				// When both ids are 0, the specimen's description is left untouched.
				if (specimenDTO.getCachePlantId() != 0) {
					parentPlant =fetchById(specimenDTO.getCachePlantId());
					specimenDTO.setExtraDescription(parentPlant.getGenus() + " " + parentPlant.getSpecies() + " " + parentPlant.getCommon() + " ");
				}
			}
		}
	}
	
	public int countPlants() {
		int plantCount = 0;
		// COUNT(*) always yields one row, so this reads a single integer.
		String sql = "SELECT COUNT(*) FROM " + PLANTS_TABLE;
		Cursor cursor = getReadableDatabase().rawQuery(sql, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			plantCount = cursor.getInt(0);
		}
		cursor.close();
		return plantCount;
	}
	

	public void populatePicture(PictureDTO pictureDTO) {
		//do nothing
		
	}

	/**
	 * Collects the plantId column into a set, so repeated values collapse into one entry.
	 */
	public Set<Integer> fetchAllGuids() {
		Set<Integer> allGuids = new HashSet<Integer>();
		String sql = "Select plantId from " + PLANTS_TABLE;
		Cursor cursor = getReadableDatabase().rawQuery(sql, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				int guid = cursor.getInt(0);
				allGuids.add(guid);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return allGuids;
	}
}
