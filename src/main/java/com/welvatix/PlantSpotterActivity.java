/*
 * Records observations about a chosen plant: either a sighting with vendor, price, quantity and
 * size, or a bloom period with city and state. Each observation is sent to an online DAO on a
 * background AsyncTask. The user picks a plant in a search activity, and onActivityResult stores
 * its id and a combined name; save and submitBloomDate both refuse to send while plantId is 0. A
 * location service is started in onCreate, restarted in onResume and stopped in onPause; its
 * latest fix, when there is one, is attached as latitude and longitude. Form text, the selection
 * and the visibility of two collapsible sections survive recreation through the instance-state
 * bundle, and a separate button runs a bulk specimen upload on a plain thread.
 */
package com.welvatix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvatix.dao.OnlinePlantDAO;
import com.welvatix.dao.SpecimenDAO;
import com.welvatix.dto.BloomDate;
import com.welvatix.dto.Plant;
import com.welvatix.dto.PlantSpotter;
import com.welvatix.service.ILocationService;
import com.welvatix.service.LocationService;

import java.math.BigDecimal;
import java.util.ArrayList;

public class PlantSpotterActivity extends WelvaTixActivity {
	// Data fields
	private int plantId;
	/**
	 * Built in onActivityResult from genus, species, cultivar and common name joined by single
	 * spaces, and sent with every upload.
	 */
	private String plantName;
	/**
	 * Comes from preferences in onCreate, falling back to a fixed placeholder, and is replaced by
	 * the saved value in onRestoreInstanceState.
	 */
	private String userName = "";
	/**
	 * Used only by reUploadAll and not written to the instance-state bundle.
	 */
	private String password;
	private boolean uploadImages;
	/**
	 * Set by initGPS and passed to LocationService; 60 whenever the preference is missing or not
	 * an integer.
	 */
	int gpsInterval;

	// Research fields
	private EditText txtPrice;
	private EditText txtQuantity;
	private EditText txtVendor;
	private TextView lblSelectedPlant;

	// Bloom date fields
	private DatePicker datBloomStarted;
	private DatePicker datBloomEnded;
	private EditText txtCity;
	private EditText txtState;
	private TextView lblBloomDate;
	private TextView lblWhoSells;
	private LinearLayout layBloomDate;
	private LinearLayout layWhoSells;
	
	private EditText txtSize;
	private AutoCompleteTextView acpSizeDescription;

	// DAO objects
	private OnlinePlantDAO onlinePlantDAO;

	// GPS objects
	ILocationService locationService;
	private SharedPreferences sharedPreferences;
	
	private Button btnReUploadAll;

	// Keys for bundle saving
	private static final String PRICE = "PRICE";
	/**
	 * These keys are used in pairs by onSaveInstanceState and onRestoreInstanceState, so renaming
	 * one side alone makes that value come back null or 0.
	 */
	private static final String QUANTITY = "QUANTITY";
	private static final String VENDOR = "VENDOR";
	private static final String SELECTED_PLANT = "SELECTED_PLANT";
	private static final String USER_NAME = "USER_NAME";
	private static final String PLANT_ID = "Plant_ID";
	private static final String PLANT_NAME = "PLANT_NAME";
	private static final String CITY = "CITY";
	private static final String STATE = "STATE";
	private static final String LAY_BLOOM = "LAY_BLOOM";
	private static final String LAY_WHO_SELLS = "LAY_WHO_SELLS";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plantspotter);

		// Preferences are read once here, so later changes take effect only when the activity is
		// created again.
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		userName = sharedPreferences.getString(getString(R.string.prefUserName), "NoUserName");
		password = sharedPreferences.getString(getString(R.string.prefPassword), "NoPassword");
		uploadImages = sharedPreferences.getBoolean(getString(R.string.prefUploadImagesWithGPS), false);

		txtPrice = (EditText) findViewById(R.id.txtPrice);
		txtQuantity = (EditText) findViewById(R.id.txtQuantity);
		txtVendor = (EditText) findViewById(R.id.txtVendor);

		lblSelectedPlant = (TextView) findViewById(R.id.lblSelectPlant);
		Button btnSelectPlant = (Button) findViewById(R.id.btnSelectPlant);

		datBloomStarted = (DatePicker) findViewById(R.id.datBloomStarted);
		datBloomEnded = (DatePicker) findViewById(R.id.datBloomEnded);
		txtCity = (EditText) findViewById(R.id.txtCity);
		txtState = (EditText) findViewById(R.id.txtState);

		lblBloomDate = (TextView) findViewById(R.id.lblBloomDate);
		lblWhoSells = (TextView) findViewById(R.id.lblWhoSells);
		layBloomDate = (LinearLayout) findViewById(R.id.layBloomDate);
		layWhoSells = (LinearLayout) findViewById(R.id.layWhoSells);
		
		txtSize = (EditText) findViewById(R.id.txtSize);
		acpSizeDescription = (AutoCompleteTextView) findViewById(R.id.acpSizeDescription);
		
		// The re-upload button is only shown for certain user names
		btnReUploadAll = (Button) findViewById(R.id.btnReUploadAll);
		if (userName.contains("alexis") || userName.contains("morgan")) {
			btnReUploadAll.setVisibility(View.VISIBLE);
		}

		btnSelectPlant.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				search();
			}
		});

		lblSelectedPlant.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				search();
			}
		});

		Button btnSpotter = (Button) findViewById(R.id.btnSaveSpotter);
		btnSpotter.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				save();
			}
		});

		Button btnSubmitBloomDate = (Button) findViewById(R.id.btnSubmitBloomDate);
		btnSubmitBloomDate.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				submitBloomDate();
			}
		});

		lblBloomDate.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Each tap flips between VISIBLE and GONE; the current state is saved with the
				// instance state and reapplied on restore.
				if (layBloomDate.getVisibility() == View.GONE) {
					layBloomDate.setVisibility(View.VISIBLE);
				} else {
					layBloomDate.setVisibility(View.GONE);
				}
			}
		});

		lblWhoSells.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (layWhoSells.getVisibility() == View.GONE) {
					layWhoSells.setVisibility(View.VISIBLE);
				} else {
					layWhoSells.setVisibility(View.GONE);
				}
			}
		});
		
		ArrayList<String> sizeDescriptions = new ArrayList<String>();
		sizeDescriptions.add("Gallon");
		sizeDescriptions.add("Height");
		sizeDescriptions.add("Multi-Pack");
		// The three entries are only suggestions: an AutoCompleteTextView still accepts any typed
		// text, and that text is sent as the size description.
		ArrayAdapter<String> sizeDescAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sizeDescriptions);
		acpSizeDescription.setAdapter(sizeDescAdapter);
		
		// Both upload tasks use this DAO, so it must exist before any button can start a task.
		this.onlinePlantDAO = new OnlinePlantDAO(this);

		initGPS();
	}

	protected void submitBloomDate() {
		// plantId stays 0 until a plant comes back from the search screen, so 0 means nothing is
		// selected.
		if (plantId == 0) {
			popup(getString(R.string.lblMustSelectAPlantBloomDate));
		} else {
			BloomDate bd = new BloomDate();
			bd.setBeginDay(datBloomStarted.getDayOfMonth());
			// DatePicker months run from 0 to 11, so adding 1 stores calendar months; a picker
			// showing March returns 2, which is stored as 3.
			bd.setBeginMonth(datBloomStarted.getMonth() + 1);
			bd.setBeginYear(datBloomStarted.getYear());
			bd.setEndDay(datBloomEnded.getDayOfMonth());
			bd.setEndMonth(datBloomEnded.getMonth() + 1);
			bd.setEndYear(datBloomEnded.getYear());
			bd.setUserName(userName);
			bd.setPlantId(plantId);
			bd.setPlantName(plantName);
			bd.setCity(txtCity.getText().toString());
			bd.setState(txtState.getText().toString());

			// Before the first fix, getLocation can return null; the latitude and longitude are
			// then left unset rather than set to zero.
			if (locationService != null) {
				Location location = locationService.getLocation();
				if (location != null) {
					bd.setLat(location.getLatitude());
					bd.setLng(location.getLongitude());
				}
			}

			// A new task is created for every submit because an AsyncTask instance can be executed
			// only once.
			BloomDateTask bdt = new BloomDateTask();
			bdt.execute(bd);
		}
	}

	protected void save() {
		if (plantId == 0) {
			popup(getString(R.string.lblMustSelectAPlant));
		} else {
			PlantSpotter plantSpotter = new PlantSpotter();
			plantSpotter.setVendor(txtVendor.getText().toString());

			String strPrice = txtPrice.getText().toString();
			// A blank price or quantity leaves that field unset on the spotter rather than zero;
			// one that is not a number is refused with a message.
			try {
				if (strPrice != null && strPrice.trim().length() > 0) {
					// BigDecimal keeps the typed scale without rounding, so "12.50" is sent as
					// 12.50.
					BigDecimal bdPrice = new BigDecimal(strPrice);
					plantSpotter.setPrice(bdPrice);
				}

				String strQuantity = txtQuantity.getText().toString();
				if (strQuantity != null && strQuantity.trim().length() > 0) {
					// Only whole numbers parse, so "2.5" lands in the catch below and nothing is
					// uploaded.
					int intQuantity = Integer.parseInt(strQuantity);
					plantSpotter.setQuantity(intQuantity);
				}
			} catch (NumberFormatException e) {
				// The return stops the upload, so a bad number never sends a partly filled
				// spotter.
				popup(getString(R.string.lblUnableToSave) + e.getMessage());
				return;
			}

			plantSpotter.setSpottedBy(userName);
			plantSpotter.setPlantId(plantId);
			plantSpotter.setPlantName(plantName);
			plantSpotter.setSize(txtSize.getText().toString());
			plantSpotter.setSizeDescription(acpSizeDescription.getText().toString());
			
			if (locationService != null) {
				Location location = locationService.getLocation();
				if (location != null) {
					plantSpotter.setLatitude(location.getLatitude());
					plantSpotter.setLongitude(location.getLongitude());
				}
			}

			PlantSpotterTask pst = new PlantSpotterTask();
			pst.execute(plantSpotter);
		}
	}

	protected void search() {
		Intent plantSearchIntent = new Intent(this, PlantSearchActivity.class);
		// These extras are read by PlantSearchActivity; its result comes back through
		// onActivityResult.
		plantSearchIntent.putExtra("SHOW_PLANT_DETAILS", true);
		plantSearchIntent.putExtra("NEXT", "PLANT_SPOTTER");
		// Request code SEARCH_PLANTS must match the check in onActivityResult, or the chosen plant
		// is never received.
		startActivityForResult(plantSearchIntent, SEARCH_PLANTS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not checked, so any returned intent for SEARCH_PLANTS replaces the
		// current selection. A null intent keeps the previous plant.
		if (null != data) {
			if (requestCode == SEARCH_PLANTS) {
				Plant plant = (Plant) data.getSerializableExtra("POPULATED_PLANT");
				// The id and name are replaced together, and the label shows the id before the
				// name; for id 7 with genus "Acer", species "rubrum", cultivar "Red" and common
				// "Maple", it reads "7 Acer rubrum Red Maple".
				plantId = plant.getPlantId();
				plantName = plant.getGenus() + " " + plant.getSpecies() + " " + plant.getCultivar() + " "
						+ plant.getCommon();
				lblSelectedPlant.setText(plantId + " " + plantName);
			}
		}
	}

	/**
	 * Sends one spotter on a background thread. doInBackground returns either the DAO's reply or
	 * an error text, and onPostExecute shows it on the UI thread.
	 */
	class PlantSpotterTask extends AsyncTask<PlantSpotter, Integer, String> {
		@Override
		protected void onPostExecute(String result) {
			// Only the exact string "SUCCESS" counts as saved; any other reply from the DAO is
			// shown to the user unchanged.
			if (result.equals("SUCCESS")) {
				popup(getString(R.string.msgPlantInfoSaved));

			} else {
				popup(result);
			}
		}

		@Override
		protected String doInBackground(PlantSpotter... plantSpotter) {
			String result;
			try {
				// Only the first argument is uploaded, matching the single spotter passed by save.
				result = onlinePlantDAO.uploadPlantSpotter(plantSpotter[0]);
			} catch (Exception e) {
				// The exception becomes a message string, so onPostExecute always receives text to
				// show instead of the task failing.
				result = getString(R.string.lblUnableToSave) + e.getMessage();
				e.printStackTrace();
			}
			return result;
		}
	}

	/**
	 * Follows the same pattern as PlantSpotterTask, using the bloom-date upload and its own
	 * messages.
	 */
	class BloomDateTask extends AsyncTask<BloomDate, Integer, String> {
		@Override
		protected void onPostExecute(String result) {
			if (result.equals("SUCCESS")) {
				popup(getString(R.string.msgBloomDateSaved));

			} else {
				popup(result);
			}
		}

		@Override
		protected String doInBackground(BloomDate... bloomDate) {
			String result;
			try {
				result = onlinePlantDAO.uploadBloomDate(bloomDate[0]);
			} catch (Exception e) {
				result = getString(R.string.lblUnableToSubmitBloomDate) + e.getMessage();
				e.printStackTrace();
			}
			return result;
		}
	}

	private void initGPS() {
		try {
			// The interval preference is stored as a string; a value such as "abc" fails to parse
			// and falls back to 60.
			gpsInterval = Integer.parseInt(sharedPreferences.getString(getString(R.string.prefGPSInterval), "60"));
		} catch (Exception e) {
			gpsInterval = 60;
		}

		locationService = new LocationService(this, gpsInterval);
		// onResume runs after onCreate and calls requestUpdates again, so the service receives
		// that call twice on first start.
		locationService.requestUpdates();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (locationService != null) {
			locationService.requestUpdates();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (locationService != null) {
			// Updates stop while the activity is paused and start again in onResume, so a fix
			// taken just after resuming may be old.
			locationService.removeUpdates();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(PRICE, txtPrice.getText().toString());
		outState.putString(QUANTITY, txtQuantity.getText().toString());
		outState.putString(VENDOR, txtVendor.getText().toString());
		// The label text is saved as shown, so the restored label matches the restored plantId and
		// plantName without another search.
		outState.putString(SELECTED_PLANT, lblSelectedPlant.getText().toString());
		outState.putString(USER_NAME, userName);
		outState.putInt(PLANT_ID, plantId);
		outState.putString(PLANT_NAME, plantName);
		outState.putString(CITY, txtCity.getText().toString());
		outState.putString(STATE, txtState.getText().toString());
		// The raw visibility constant is saved and passed straight back to setVisibility on
		// restore.
		outState.putInt(LAY_BLOOM, layBloomDate.getVisibility());
		outState.putInt(LAY_WHO_SELLS, layWhoSells.getVisibility());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		txtPrice.setText(savedInstanceState.getString(PRICE));
		txtQuantity.setText(savedInstanceState.getString(QUANTITY));
		txtVendor.setText(savedInstanceState.getString(VENDOR));
		lblSelectedPlant.setText(savedInstanceState.getString(SELECTED_PLANT));
		// After a restore, the saved user name replaces the one read from preferences in onCreate.
		userName = savedInstanceState.getString(USER_NAME);
		plantId = savedInstanceState.getInt(PLANT_ID);
		plantName = savedInstanceState.getString(PLANT_NAME);
		txtCity.setText(savedInstanceState.getString(CITY));
		txtState.setText(savedInstanceState.getString(STATE));
		layBloomDate.setVisibility(savedInstanceState.getInt(LAY_BLOOM));
		layWhoSells.setVisibility(savedInstanceState.getInt(LAY_WHO_SELLS));
	}
	
	/**
	 * Takes a View so it can be bound as a click handler. The upload runs on a new Thread, and
	 * only a failure produces a message; success shows nothing.
	 */
	public void reUploadAll(View v) {
		Runnable uploadAll = new Runnable() {
			
			@Override
			public void run() {
				SpecimenDAO specimenDAO = new SpecimenDAO(PlantSpotterActivity.this);
				try {
					// The stored password and image preference from onCreate are passed through to
					// the specimen upload.
					specimenDAO.uploadAllSpecimens(userName, password, uploadImages);
				} catch (Exception e) {
					final String message = "Unable to upload specimens.  Message: " + e.getMessage();
					// Toasts must be shown from the UI thread
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(PlantSpotterActivity.this, message, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		};
		
		// The thread is not kept, so each press starts another upload that runs alongside any
		// still in progress.
		Thread uploadThread = new Thread(uploadAll);
		uploadThread.start();
	}
}
