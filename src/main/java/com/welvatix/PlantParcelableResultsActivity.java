/*
 * Lists plants passed in the `PLANT_RESULTS` extra and routes a tap by the `NEXT` extra. An empty
 * list gets one placeholder row with id -1, which cancels the screen. Otherwise a tap does one of
 * three things. It opens the plant's web details when `NEXT` is `PLANT_DETAILS` and the app is
 * online. It returns the plant to the caller when `NEXT` is `PLANT_SPOTTER`. In any other case it
 * loads specimens and opens `SpecimenResultsActivity`, whose result is handed back up to this
 * screen's caller.
 */
package com.welvatix;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.welvatix.dto.Plant;
import com.welvatix.dto.PlantParcelable;
import com.welvatix.service.IPlantService;
import com.welvatix.service.PlantService;

import java.util.ArrayList;

/* Description: Show results of a plant search
 */
public class PlantParcelableResultsActivity extends ListActivity {

	private IPlantService plantService;
	private String userName;
	private String password;
	private String next;
	private ArrayList<PlantParcelable> allPlantParcelables;
	
	@Override
	public void onCreate(Bundle data) {
		super.onCreate(data);
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// When no credentials are stored, these fall back to fixed default strings; they are
		// passed to the specimen lookup.
		userName = sharedPreferences.getString(getString(R.string.prefUserName), "NoUserName");
		password = sharedPreferences.getString(getString(R.string.prefPassword), "NoPassword");
		
		Bundle extras = getIntent().getExtras();
		// The extras and this list must be present; the placeholder below is added to this same
		// list.
		allPlantParcelables = extras.getParcelableArrayList(WelvaTixActivity.PLANT_RESULTS);
		
		if (allPlantParcelables.size()==0)
		{
			PlantParcelable pp = new PlantParcelable();
			pp.setGenus("Sorry, no results found.");
			pp.setSpecies("");
			pp.setCultivar("");
			pp.setCommon("");
			pp.setId(-1);
			allPlantParcelables.add(pp);
		}
		
		next = extras.getString(WelvaTixActivity.NEXT);
		
		plantService = new PlantService(this);
		
		try {
			setListAdapter(new ArrayAdapter<PlantParcelable>(this,
					android.R.layout.simple_list_item_1, allPlantParcelables));
		}
		catch (Exception e)
		{
			Toast.makeText(this, "Unable to return plant results.  Is the application online?   Message: " + e.getMessage(), Toast.LENGTH_LONG).show();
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
		else if (next != null && WelvaTixActivity.ONLINE && next.equals(WelvaTixActivity.PLANT_DETAILS) ) 
		{
			// Reached only when `NEXT` equals `PLANT_DETAILS` and `ONLINE` is true; with `ONLINE`
			// false, the same tap falls to the specimen branch.
			navigatePlantDetails(plant);
		}
		else if (next != null && next.equals(WelvaTixActivity.PLANT_SPOTTER))
		{
			navigatePlantSpotter(plant);
		}
		else {
			// Any other `NEXT` value, including a missing one, ends here.
			navigateSpecimenResults(plant);	
		}
		
	}
	

	private void navigatePlantSpotter(Plant plant)
	{
		// got a result so return to PlantSpotter
		Intent intent = getIntent();
		
		Bundle bundle = new Bundle();
		
		// The plant goes back under `POPULATED_PLANT` with `RESULT_OK`, reusing the launching
		// intent as the result data.
		bundle.putSerializable(WelvaTixActivity.POPULATED_PLANT, plant);
	
		intent.putExtras(bundle);
		
		setResult(RESULT_OK, intent);
		finish();
	}

	private void navigatePlantDetails(Plant plant) {
		String plantResult = WelvaTixActivity.PERL_URL + "viewplantdetails.pl?plant_ID="+plant.getPlantId() + "&source=mobile";

		Bundle extra = new Bundle();
		extra.putString(WelvaTixActivity.PLANT_RESULT_URL, plantResult);
		
		Intent webViewDetails = new Intent(this, WebViewActivity.class);
		webViewDetails.putExtras(extra);
		
		startActivity(webViewDetails);
	}

	private void navigateSpecimenResults(Plant plant)
	{
		// `populateSpecimens` runs on the UI thread before the next screen starts. If it throws,
		// only a toast is shown and no screen opens.
		try
		{
			// got a result so show results
			plantService.populateSpecimens(plant, userName, password);
				
			Bundle bundle = new Bundle();
			bundle.putSerializable(WelvaTixActivity.POPULATED_PLANT, plant);
			
			Intent specimenResultsActivity = new Intent(this, SpecimenResultsActivity.class);
		
			specimenResultsActivity.putExtras(bundle);

			startActivityForResult(specimenResultsActivity, 1);
			
		}
		catch (Exception e)
		{
			Toast.makeText(this, getString(R.string.msgUnableToFindSpecimens) + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	        Intent data) {
	    // Any returned data, whatever the request or result code, is merged into this screen's
	    // intent and returned with `RESULT_OK`, passing the child's choice up the chain. A null
	    // result leaves the list open.
	    if (data != null) {
			Intent intent = getIntent();
			intent.putExtras(data.getExtras());
			setResult(RESULT_OK, intent);
			finish();
	    }
	}
	
	
}
