/*
 * Builds a plant search from the form, including an optional bloom date, a color picked in
 * ColorCaptureActivity and the device location when the GPS preference is on. The search then
 * takes one of two paths: it is handed to PlantResultsActivity, or, when the launch intent sets
 * SHOW_PLANT_DETAILS, PlantSearchTask fetches plants in the background and opens
 * PlantParcelableResultsActivity with them. Launch extras set showPlantDetails and next, and
 * searchColor comes from the color result or the saved instance state. Location updates start with
 * the form, restart in onResume and stop in onPause. A result returned under SEARCH_PLANTS ends
 * this screen and is passed on to its own caller.
 */
package com.welvatix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.welvatix.dto.PlantParcelable;
import com.welvatix.dto.PlantSearch;
import com.welvatix.service.ILocationService;
import com.welvatix.service.LocationService;
import com.welvatix.service.PlantService;

import java.util.ArrayList;
import java.util.List;

public class PlantSearchActivity extends PlantBaseActivity {
	private Button btnSearchByColor;
	private CheckBox cbkSearchByBloomDate;
	RadioButton rdoLatinName;
	RadioGroup rdoSort;
	private DatePicker dpkBloomDate;
	private TextView lblBloomDate;
	private ILocationService locationService;
	private AdView adView;
	/**
	 * Set from the COLOR_RESULT extra, which defaults to 0 when missing, and saved across
	 * recreation. The restore step leaves the button unpainted for 0.
	 */
	private int searchColor;
	private SharedPreferences sharedPreferences;
	/**
	 * Read from preferences in initGPS, falling back to 60 when the stored text is not a number,
	 * and passed on to LocationService.
	 */
	private int gpsInterval = 60;
	/**
	 * When false, initGPS never runs and locationService stays null, so search sends no
	 * coordinates and the lifecycle methods skip location updates.
	 */
	private boolean gpsEnabled = true;
	private AutoCompleteTextView acpCombinedName;
	/**
	 * Chooses the path search takes: fetch here and show the plant list, or hand the query to
	 * PlantResultsActivity.
	 */
	private boolean showPlantDetails = false;
	/**
	 * Forwarded to the results list as NEXT. The value "PLANT_SPOTTER" also makes showResults wait
	 * for a result.
	 */
	private String next = "PlantDetails";

	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
    }

	protected void initComponents() {
		super.initComponents();
		
		// Must be assigned before initGPS, which reads the GPS interval from this field.
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		gpsEnabled = sharedPreferences.getBoolean(this.getString(R.string.addGPSToImage), true);
		if (gpsEnabled) {
			initGPS();
		}
		
		Button btnSearch = (Button)findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				search();
			}
		});
		
		rdoSort = (RadioGroup)findViewById(R.id.rdoSort);
		TextView lblSort = (TextView)findViewById(R.id.lblSort);
		lblSort.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only GONE and VISIBLE are swapped, so a view left INVISIBLE stays hidden. The
				// same toggle is used for the features, bloom-date and category sections.
				if (rdoSort.getVisibility() == View.GONE) {
					rdoSort.setVisibility(View.VISIBLE);
				} else if (rdoSort.getVisibility() == View.VISIBLE) {
					rdoSort.setVisibility(View.GONE);
				}
			}
		});
		
		rdoLatinName = (RadioButton)findViewById(R.id.rdoLatinName);
		
		acpCombinedName = (AutoCompleteTextView)findViewById(R.id.acpCombinedName);
		// Every plant name from plantService feeds the auto-complete suggestions for the
		// combined-name field.
		ArrayList<String> allNames = this.plantService.getAllNames();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, allNames);
        acpCombinedName.setAdapter(adapter);
        // Gives the name field a long-press menu whose single Help item is built in
        // onCreateContextMenu.
        registerForContextMenu(acpCombinedName);
		
		btnSearchByColor = (Button)findViewById(R.id.btnSearchByColor);
		btnSearchByColor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent colorCaptureIntent = new Intent(PlantSearchActivity.this, ColorCaptureActivity.class);
				// The chosen color comes back through onActivityResult under SEARCH_BY_COLOR as
				// the COLOR_RESULT extra.
				colorCaptureIntent.putExtra("RETURN_RESULT", true);
				startActivityForResult(colorCaptureIntent, SEARCH_BY_COLOR);	
			}
		});
		
		dpkBloomDate = (DatePicker)findViewById(R.id.dpkBloomDate);				
		
		final TextView lblFeatures = (TextView)findViewById(R.id.lblFeatures);
		final LinearLayout llFeatures = (LinearLayout)findViewById(R.id.llFeatures);
		lblFeatures.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (llFeatures.getVisibility() == View.GONE) {
					llFeatures.setVisibility(View.VISIBLE);
				} else if (llFeatures.getVisibility() == View.VISIBLE) {
					llFeatures.setVisibility(View.GONE);
				}
			}
		});
		
		lblBloomDate = (TextView)findViewById(R.id.lblBloomDate);
		final LinearLayout llBloomDate = (LinearLayout)findViewById(R.id.llBloomDate);
		lblBloomDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (llBloomDate.getVisibility() == View.GONE) {					
					llBloomDate.setVisibility(View.VISIBLE);
				} else if (llBloomDate.getVisibility() == View.VISIBLE) {
					llBloomDate.setVisibility(View.GONE);
				}
			}
		});	
		
		TextView lblCategory = (TextView)findViewById(R.id.lblCategory);
		lblCategory.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (spnCategories.getVisibility() == View.GONE) {					
					spnCategories.setVisibility(View.VISIBLE);
				} else if (spnCategories.getVisibility() == View.VISIBLE) {
					spnCategories.setVisibility(View.GONE);
				}
			}
		});
		
		cbkSearchByBloomDate = (CheckBox)findViewById(R.id.cbkSearchByBloomDate);
		
		Toast.makeText(this, this.getString(R.string.msgTapLabel), Toast.LENGTH_SHORT).show();
		
		showPlantDetails = this.getIntent().getBooleanExtra("SHOW_PLANT_DETAILS", false);
		next = this.getIntent().getStringExtra("NEXT");
		// A missing, empty or blank NEXT such as "  " falls back to "PlantDetails".
		if (next == null || next.trim().length() < 1) {
			next = "PlantDetails";			
		}		
		
		adView = (AdView)findViewById(R.id.ad);
		AdRequest adRequest = new AdRequest.Builder().build();		
		adView.loadAd(adRequest);
    }
	
	private void initGPS() {
		//check GPS refresh interval		
		try {
			// The interval is stored as text. A value such as "abc" throws NumberFormatException,
			// and the catch below sets 60.
			gpsInterval = Integer.parseInt(sharedPreferences.getString(this.getString(R.string.prefGPSInterval), "60"));
		} catch (Exception e) {
			gpsInterval = 60;
		}
		locationService = new LocationService(this, gpsInterval);
		locationService.requestUpdates();
	}

	private void search() {
		PlantSearch plantSearch = new PlantSearch();
		plantSearch.setCombinedName(acpCombinedName.getText().toString());
		plantSearch.setColor(searchColor);
		plantSearch.setNativePlant(cbkNativePlant.isChecked());
		plantSearch.setRecommended(cbkRecommended.isChecked());
		plantSearch.setEdible(cbkEdible.isChecked());
		plantSearch.setOrderByLatin(rdoLatinName.isChecked());
		plantSearch.setCategory(spnCategories.getSelectedItem().toString());
		
		// Day and month are set only when the box is ticked, so the picker's value is ignored
		// otherwise.
		if (cbkSearchByBloomDate.isChecked()) {
			plantSearch.setSearchByDate(true);			

			//get day of month and month
			int dayOfMonth = dpkBloomDate.getDayOfMonth();
			// DatePicker months are zero-based (0 to 11), so one is added, as for the bloom dates
			// the plant spotter sends.
			int month = dpkBloomDate.getMonth() + 1;
			plantSearch.setDayOfMonth(dayOfMonth);
			plantSearch.setMonth(month);
		}
		if (gpsEnabled) {
			Location location = locationService.getLocation();
			// The location is null until the service has a fix, and the search then goes out
			// without coordinates.
			if (location != null) {
				plantSearch.setLatitude(location.getLatitude());
				plantSearch.setLongitude(location.getLongitude());
			}
		}

		if (showPlantDetails) {
			// PlantSearchTask.doInBackground fetches through this plantService field.
			plantService = new PlantService(this);
			try {
				PlantSearchTask pst = new PlantSearchTask();
				// This catch only covers starting the task. Fetch errors are caught inside the
				// task and reported in onPostExecute.
				pst.execute(plantSearch);
			} catch (Exception e) {
				Toast.makeText(PlantSearchActivity.this, getString(R.string.msgUnableToFetchPlants) + e.getMessage(), Toast.LENGTH_LONG).show();
			}
		} else {
			//create bundle from PlantSearch object
			Bundle bundle = new Bundle();
			// Sent whole to PlantResultsActivity, which reads it back under the PLANT_SEARCH key.
			bundle.putSerializable("PLANT_SEARCH", plantSearch);

			Intent plantResultsActivity = new Intent(PlantSearchActivity.this, PlantResultsActivity.class);
			plantResultsActivity.putExtras(bundle);
			// Waiting under SEARCH_PLANTS lets a pick in the results come back to
			// onActivityResult, which then closes this screen.
			startActivityForResult(plantResultsActivity, SEARCH_PLANTS);
		}		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			// Request codes must match the ones passed to startActivityForResult: SEARCH_PLANTS for
			// results screens and SEARCH_BY_COLOR for the color picker. A null data intent, such as
			// after a back press, changes nothing.
			if (requestCode == SEARCH_PLANTS) {
				//get intent from startup
				Intent intent = this.getIntent();
				// The result's extras are merged into the launch intent, so the caller gets its
				// own extras back together with the pick.
				intent.putExtras(data.getExtras());				
				this.setResult(RESULT_OK, intent);
				this.finish();
			} else if (requestCode == SEARCH_BY_COLOR) {
				searchColor = data.getIntExtra("COLOR_RESULT", 0);
				// The button shows the chosen color, and the same value goes into every later
				// search until it is replaced.
				btnSearchByColor.setBackgroundColor(searchColor);			
			}
		}
	}

	protected void setContentView() {
		this.setContentView(R.layout.searchlayout);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {	
		super.onCreateContextMenu(menu, v, menuInfo);
		// onContextItemSelected ignores which item was chosen and shows the combined-name help.
		menu.add(0, HELP_MENU, 0, getString(R.string.lblHelp));		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {		
		this.popup(getString(R.string.msgCombinedNameHelp));
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Restarts the updates that onPause removed. The service is null when GPS is off in the
		// preferences.
		if (locationService != null) {
			locationService.requestUpdates();
		}
		if (adView != null) {
			adView.resume();	
		}
	}
	
	@Override
	protected void onPause() {
		// The ad is paused before super.onPause, and location updates are removed after it.
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
		
		if (locationService != null) {
			locationService.removeUpdates();
		}		
	}
	
	@Override 
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Keeps the picked color through recreation, such as a rotation. It is read back in
        // onRestoreInstanceState.
        bundle.putInt("COLOR_RESULT", searchColor);        
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		searchColor = bundle.getInt("COLOR_RESULT");
		if (searchColor != 0) {
			btnSearchByColor.setBackgroundColor(searchColor);
		}
	}
	
	private void showResults(List<PlantParcelable> allPlants) {
		Bundle thisBundle = new Bundle();
		// The list is copied because putParcelableArrayList accepts only an ArrayList.
		thisBundle.putParcelableArrayList("PLANT_RESULTS", new ArrayList<PlantParcelable>(allPlants));
		thisBundle.putString("NEXT", next);

		Intent intent = new Intent(PlantSearchActivity.this, PlantParcelableResultsActivity.class);
		intent.putExtras(thisBundle);
		// Only the "PLANT_SPOTTER" flow waits for a result under SEARCH_PLANTS, so a pick passes
		// back through this screen to its caller. Other flows just open the list.
		if (next.equals("PLANT_SPOTTER")) {
			// The result comes back to onActivityResult under SEARCH_PLANTS and is forwarded to
			// this screen's caller.
			startActivityForResult(intent, SEARCH_PLANTS);
		} else {
			startActivity(intent);	
		}
	}
	
	@Override
    public void onDestroy() {
		// The ad view is destroyed before super.onDestroy, mirroring the pause order.
		if (adView != null) {
			adView.destroy();
		}
        super.onDestroy();
	}
	
	/**
	 * Runs fetchByPlantSearch off the main thread. The error field is written in doInBackground
	 * and read in onPostExecute, which runs on the main thread once the fetch ends.
	 */
	class PlantSearchTask extends AsyncTask<PlantSearch, Integer, List<PlantParcelable>> {
		private Exception error;

		@Override
		protected void onPostExecute(List<PlantParcelable> allPlants) {
			// After a failure the toast is shown and the list still opens, holding the empty list
			// from doInBackground.
			if (error != null) {
				Toast.makeText(PlantSearchActivity.this, getString(R.string.msgUnableToFetchPlants) + error.getMessage(), Toast.LENGTH_LONG).show();
			}
			showResults(allPlants);
		}
		@Override
		protected List<PlantParcelable> doInBackground(PlantSearch... params) {
			// If the fetch throws, this empty list is returned, so the results screen opens with
			// no plants rather than failing, and the error is shown.
			List<PlantParcelable> allPlants = new ArrayList<PlantParcelable>();
			try {				
				// Only the first search passed to execute is used, and search always passes
				// exactly one.
				allPlants = plantService.fetchByPlantSearch(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
				error = e;
			}
			return allPlants;
		}		
	}
}
