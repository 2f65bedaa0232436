/*
 * Runs the plant search given in the `PLANT_SEARCH` extra and lists the matches, always ending
 * with an add-new-plant row. `PlantSearchTask` fetches in the background. Its `onPostExecute`
 * builds the rows: the matches, or a no-results row with id -1, followed by the add row with id
 * -2. Tapping -1 cancels the screen, -2 opens `PlantAddActivity`, and a plant opens
 * `SpecimenResultsActivity`. Data returned from either child is handed back to this screen's
 * caller.
 */
package com.welvatix;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.welvatix.dto.Plant;
import com.welvatix.dto.PlantParcelable;
import com.welvatix.dto.PlantSearch;
import com.welvatix.service.IPlantService;
import com.welvatix.service.PlantService;

import java.util.ArrayList;
import java.util.List;

/* Description: Show results of a plant search
 */
public class PlantResultsActivity extends ListActivity {

	private IPlantService plantService;
	private String userName;
	private String password;
	
	@Override
	public void onCreate(Bundle data) {
		super.onCreate(data);
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		userName = sharedPreferences.getString(getString(R.string.prefUserName), WelvaTixActivity.NO_USER_NAME);
		password = sharedPreferences.getString(getString(R.string.prefPassword), WelvaTixActivity.NO_PASSWORD);
		Bundle extras = getIntent().getExtras();
		
		// The extras must exist; if the search entry is missing, null reaches the task and then
		// the service.
		PlantSearch plantSearch = (PlantSearch)extras.getSerializable(WelvaTixActivity.PLANT_SEARCH);
		
		plantService = new PlantService(this);
		
		try {
			PlantSearchTask pst = new PlantSearchTask();
			pst.execute(plantSearch);
		} catch (Exception e) {
			Toast.makeText(
					this,
					getString(R.string.msgUnableToReturnPlants)
							+ e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		Plant plant = (Plant) getListAdapter().getItem(position);
		
		if (plant.getId() ==  -1)
		{
			Intent intent = getIntent();
			setResult(RESULT_CANCELED, intent);
			finish();
		}
		else if (plant.getId() == -2)
		{
			// Add New Plant
			Intent plantAddActivity = new Intent(this, PlantAddActivity.class);
			
			// `onActivityResult` ignores request code 2, so data from the add screen is forwarded
			// the same way as specimen data.
			startActivityForResult(plantAddActivity, 2);
		}
		else
		{
	    	// Only the plant is passed on and no specimens are loaded first, so this catch covers
	    	// just building and starting the intent.
	    	try
			{
				// got a result so show results
				Bundle bundle = new Bundle();
				bundle.putSerializable(WelvaTixActivity.POPULATED_PLANT, plant);
				
				Intent specimenResultsActivity = new Intent(this, SpecimenResultsActivity.class);
			
				specimenResultsActivity.putExtras(bundle);

				startActivityForResult(specimenResultsActivity, 1);
				
			}
			catch (Exception e)
			{
				Toast.makeText(this, getString(R.string.msgUnableToFindSpecimensForPlant) + e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	        Intent data) {
	    // A child that finishes without data leaves this list open; any data at all closes it with
	    // `RESULT_OK`.
	    if (data != null) {
			Intent intent = getIntent();
			intent.putExtras(data.getExtras());
			setResult(RESULT_OK, intent);
			finish();
	    }
	}
	
	class PlantSearchTask extends AsyncTask<PlantSearch, Integer, List<PlantParcelable>> {
		private Exception error;

		@Override
		protected void onPostExecute(List<PlantParcelable> allPlants) {
			if (error != null) {
				Toast.makeText(PlantResultsActivity.this,
						getString(R.string.msgUnableToReturnPlants) + error.getMessage(), Toast.LENGTH_LONG).show();
			}
			// Example: three matches give four rows, the last being the add row; zero matches give
			// two rows, ids -1 then -2.
			if (allPlants.size() == 0)
			{
				PlantParcelable pp = new PlantParcelable();
				pp.setGenus(getString(R.string.msgNoResultsFound));
				pp.setSpecies("");
				pp.setCultivar("");
				pp.setCommon("");
				pp.setId(-1);
				
				// Rows are appended to the list the service returned, so that list must support
				// `add`.
				allPlants.add(pp);
			}
				// add an entry for adding a new plant
				PlantParcelable pp = new PlantParcelable();
				pp.setGenus(getString(R.string.msgAddNewPlant));
				pp.setSpecies("");
				pp.setCultivar("");
				pp.setCommon("");
				pp.setId(-2);
				
				allPlants.add(pp);
			
			setListAdapter(new ArrayAdapter<PlantParcelable>(PlantResultsActivity.this,
					android.R.layout.simple_list_item_1, allPlants));
		}

		@Override
		protected List<PlantParcelable> doInBackground(PlantSearch... params) {

			// Starts empty so a failed fetch still returns a list, which shows the no-results row
			// plus the add row, and the error.
			List<PlantParcelable> allPlants = new ArrayList<PlantParcelable>();
			try {
				// Only the first search argument is used.
				allPlants = plantService.fetchByPlantSearch(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
				error = e;
			}
			
			return allPlants;
		}
	}
	
}
