/*
 * Base activity that holds the app's shared constants (intent extra keys, menu ids, web addresses)
 * and the options menu its subclasses use. `onCreateOptionsMenu` inflates the common menu and
 * removes the item whose id equals `getMenuId()`; the default `HELP_MENU` removes nothing. Each
 * public menu handler taking a `MenuItem` starts one screen, and `help` opens the mobile help page
 * in `WebViewActivity`. `getPreferences` loads GPS, credential and upload settings into fields,
 * several of them static and so shared across instances. `handler` turns messages carrying an
 * `INFORM` string into toasts.
 */
package com.welvatix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

/* Description: Share menu between different activities
 *              A group of plant constants   
 * */
public class WelvaTixActivity extends Activity {
// common code between activities plus menu details
	public static int MAX_RESULTS = 20;
	/**
	 * A mutable static read by other screens; for example, `PlantParcelableResultsActivity` opens
	 * web details only while it is true.
	 */
	public static boolean ONLINE = true;
	public static final String WEB_ROOT = "http://www.leafguide.example";

	/**
	 * `WEB_ROOT` plus "/perl/"; result screens append the details script name and query to it.
	 */
	public static final String PERL_URL = WEB_ROOT + "/perl/";
 
	public static final String DELIMITER = "&";

	protected static final int MAIN_MENU = 11;
	/**
	 * Zero doubles as the hide-nothing value in `onCreateOptionsMenu`, and `getMenuId` returns it
	 * by default.
	 */
	protected static final int HELP_MENU = 0;
	protected static final int FIND_LOCATION_MENU = 1;
	protected static final int PLANT_SEARCH_MENU = 2;
	protected static final int PLANT_ADD_MENU = 3;
	protected static final int ALL_PLANTS_MENU = 4;
	protected static final int TAKE_PICTURE_MENU = 5;
	protected static final int OPEN_FILE_MENU = 6;
	protected static final String FILE_NAME = "FILE_NAME";
	protected static final int OPEN_IMAGE_MENU = 7;
	protected static final int TEST_COLOR_SEARCH_MENU = 8;
	protected static final String COLOR_RESULT = "COLOR_RESULT";
	protected static final int SEARCH_BY_COLOR = 2600;
	public static final String ADMOB_ID = "YOUR_ADMOB_ID";
	protected static final int SEARCH_PLANTS = 2700;
	
	public static final String DIRECTORY = "DIRECTORY";
	public static final String IMAGE_FILENAME = "IMAGE_FILENAME";
	public static final String IMAGE_DIRECTORY = "IMAGE_DIRECTORY";
	public static final String LATITUDE = "LATITUDE";
	public static final String LONGITUDE = "LONGITUDE";	
	public static final String PUBLIC_AREA = "PUBLIC_AREA";	
	
	protected int gpsInterval = 60;
	protected boolean gpsEnabled;
	/**
	 * Static, so credentials loaded by `getPreferences` in one activity are seen by every instance
	 * until loaded again.
	 */
	protected static String userName;
	protected static final String NO_USER_NAME = "NoUserName";
	protected static  String password;
	protected static  final String NO_PASSWORD = "NoPassword";
	public static final String PLANT_RESULTS = "PLANT_RESULTS";
	public static final String NEXT = "NEXT";
	public static final String PLANT_SPOTTER = "PLANT_SPOTTER";
	public static final String POPULATED_PLANT = "POPULATED_PLANT";
	public static final String PLANT_DETAILS = "PlantDetails";
	public static final String PLANT_RESULT_URL = "PLANT_RESULT_URL";
	public static final String SPECIMEN_ID = "SPECIMEN_ID";
	protected static final String SQLITE_SPECIMEN_ID = "SQLITE_SPECIMEN_ID";
	public static final String SELECTED_SPECIMEN = "SELECTED_SPECIMEN";
	public static final String SHOW_PLANT_DETAILS = "SHOW_PLANT_DETAILS";
	public static final String PLANT_SEARCH = "PLANT_SEARCH";
	protected static final String RETURN_RESULT = "RETURN_RESULT";
	protected static final int PLANT_MAP = 9;
	protected static final int PREFERENCES_MENU = 10;
	protected String imageName;
	/**
	 * Lets worker threads show a toast: they send a message whose data bundle holds the text under
	 * `INFORM`, and `handleMessage` runs on the activity's thread.
	 */
	protected Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String inform = msg.getData().getString(INFORM);
			
			inform(inform);
		}
	};
	static protected boolean uploadImage = false;
	static protected boolean autoUploadOverWifi = true;
	public static final String INFORM = "inform";
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu, menu);
		
		// `removeItem` drops the menu item whose id equals this value; `HELP_MENU` skips removal
		// altogether.
		int currentScreen = this.getMenuId();
		
		if (currentScreen != HELP_MENU)
		{
			menu.removeItem(currentScreen);//remove the item for the current screen
		}
		return true;
	}
	
	/**
	 * Public handlers with a `MenuItem` parameter have the form that a menu item's
	 * `android:onClick` attribute can name; each starts one screen without asking for a result.
	 */
	public void plantMap(MenuItem mnu)
	{
		Intent plantMap = new Intent(this,  MapV2Activity.class);
        startActivity(plantMap);
	}
	
	public void settings(MenuItem mnu)
	{
		Intent settings = new Intent(this,  WelvaTixPreferenceActivity.class);
		startActivity(settings);
	}
	
	public void colorCapture(MenuItem mnu)
	{
		Intent takePictureIntent = new Intent(this,  ColorCaptureActivity.class);
        startActivity(takePictureIntent);
	}
	
	private void showPlantAdd()
	{
		Intent plantAddIntent = new Intent(this,  PlantAddActivity.class);
		startActivity(plantAddIntent);
	}
	
	public void gpsPlants(MenuItem mnu) {
		Intent locationIntent = new Intent(this, LocationActivity.class);
		startActivity(locationIntent);
	}

	
	
	
	public void plantSpotter(MenuItem mnu) {
		Intent plantSpotterIntent = new Intent(this, PlantSpotterActivity.class);
		startActivity(plantSpotterIntent);
	}
	
	public void showSearch(MenuItem mnu)
	{
		Intent plantSearchIntent = new Intent(this, PlantSearchActivity.class);
		// show plant details
		plantSearchIntent.putExtra(WelvaTixActivity.SHOW_PLANT_DETAILS, true); 
		startActivity(plantSearchIntent);
		
	}
	
	void showAllPlants()
	{
		Intent plantResultsIntent = new Intent(this, PlantResultsActivity.class);
		startActivity(plantResultsIntent);
		
	}
	
	/**
	 * The dialog's only button has a listener that does nothing, so tapping it just dismisses the
	 * dialog.
	 */
	protected void showAlert(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		EmptyListener pl = new EmptyListener();
		builder.setPositiveButton("Send Help",  pl );
		AlertDialog ad = builder.create();

		ad.show();
	}



	public class EmptyListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface v, int buttonId) {
			// do nothing – it will close on its own
		}
	}

	public void help(MenuItem mnu)
	{
		String destination = "http://www.leafguide.example/mobilehelp.shtml";
		Bundle extra = new Bundle();
		extra.putString(WelvaTixActivity.PLANT_RESULT_URL, destination);

		Intent webViewDetails = new Intent(this, WebViewActivity.class);
		webViewDetails.putExtras(extra);

		startActivity(webViewDetails);
	}
	
	/**
	 * `inform` and `popup` both show a long toast; `handler` calls `inform`.
	 */
	protected void inform(String message)
	{
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	protected void popup(String message)
	{
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	public void showSpecimens(MenuItem mnu) {
		
		Intent showSpecimensIntent = new Intent(this, SpecimenShowRecyclerActivity.class);
		startActivity(showSpecimensIntent);
	}

	public void showSpecimenCollection(MenuItem mnu) {
		Intent specimenCollectionIntent = new Intent(this, SpecimenShowActivity.class);
		startActivity(specimenCollectionIntent);
	}

	/**
	 * Subclasses override this to name the menu item hidden on their screen.
	 */
	protected  int getMenuId()
	{
		return HELP_MENU;
	}
	

	/**
	 * Fills the fields from the default shared preferences; until it runs they keep their initial
	 * values.
	 */
	protected void getPreferences() {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		try {
			// The interval is stored as text; a value such as "abc" makes `parseInt` throw, and
			// the interval falls back to 60.
			gpsInterval = Integer.parseInt(sharedPreferences.getString(
					getString(R.string.prefGPSInterval), "60"));
		} catch (Exception e) {
			gpsInterval = 60;
		}

		// Not read from preferences; set true on every call.
		gpsEnabled = true;
		
		userName = sharedPreferences.getString(getString(R.string.prefUserName), NO_USER_NAME);
		password = sharedPreferences.getString(getString(R.string.prefPassword), NO_PASSWORD);
		imageName = "plantplacesimage";
		// Defaults when the keys are absent are no image upload and auto upload over Wi-Fi on,
		// matching the static initialisers.
		uploadImage = sharedPreferences.getBoolean(getString(R.string.prefUploadImagesWithGPS), false);
		autoUploadOverWifi = sharedPreferences.getBoolean(getString(R.string.prefAutoUploadOverWifi), true);
	}

}
