/*
 * Gathers a specimen's plant, position, location name, description and photos, then writes them in
 * one save. onCreate wires the buttons, swaps in a location listener, asks for the location
 * permission and starts a background sync of named locations. onResume and onPause start and stop
 * GPS updates. The plant comes back from PlantSearchActivity through onActivityResult. Photos come
 * from the camera through savePhoto, which appends them to pictures. save inserts the specimen,
 * links each picture to its id and calls clear, which resets plant, specimen and pictures for the
 * next entry.
 */
package com.welvatix;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welvatix.dao.ApplicationFileDAO;
import com.welvatix.dao.IFileDAO;
import com.welvatix.dao.IOfflinePlantDAO;
import com.welvatix.dao.IPictureDAO;
import com.welvatix.dao.ISpecimenDAO;
import com.welvatix.dao.LocationDAO;
import com.welvatix.dao.OfflinePlantDAO;
import com.welvatix.dao.PictureDAO;
import com.welvatix.dao.SpecimenDAO;
import com.welvatix.dto.LocationDTO;
import com.welvatix.dto.PictureDTO;
import com.welvatix.dto.Plant;
import com.welvatix.dto.SpecimenDTO;
import com.welvatix.service.FileService;
import com.welvatix.service.IFileService;
import com.welvatix.service.ILocationService;
import com.welvatix.service.LocationService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The "GPS a Plant" screen: records a specimen of a chosen plant at the current GPS position, with
 * a location name, a description and camera photos, in the local database.
 */
public class LocationActivity extends WelvaTixActivity {

	/**
	 * Extension for saved photos and for finding the next sequence number; both uses must agree
	 * for numbering to continue.
	 */
	private static final String JPG = ".jpg";

	private TextView lblLatLng;
	private TextView lblSelectedPlant;
	private AutoCompleteTextView acpLocationName;
	private EditText txtDescription;

	private Plant plant;
	/**
	 * Set only when the search screen returns a specimen; save copies its specimen value into the
	 * new record.
	 */
	private SpecimenDTO selectedSpecimen;
	/**
	 * Photos taken since the last save; clear replaces the list rather than emptying it.
	 */
	private List<PictureDTO> pictures = new ArrayList<PictureDTO>();

	private ILocationService locationService;
	private LocationDAO locationDAO;
	private ISpecimenDAO specimenDAO;
	private IPictureDAO pictureDAO;
	private IOfflinePlantDAO offlinePlantDAO;
	private IFileDAO fileDAO;
	private IFileService fileService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location);
		getPreferences();

		lblLatLng = (TextView) findViewById(R.id.lblLatLng);
		lblSelectedPlant = (TextView) findViewById(R.id.lblSelectPlant);
		acpLocationName = (AutoCompleteTextView) findViewById(R.id.acpLocationName);
		txtDescription = (EditText) findViewById(R.id.txtDescription);

		locationDAO = new LocationDAO(this);
		specimenDAO = new SpecimenDAO(this);
		pictureDAO = new PictureDAO(this);
		offlinePlantDAO = new OfflinePlantDAO(this);
		fileDAO = new ApplicationFileDAO(this);
		fileService = new FileService(this);

		((Button) findViewById(R.id.btnSelectPlant)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectPlant();
			}
		});
		((Button) findViewById(R.id.btnTakePhoto)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PICTURE_MENU);
			}
		});
		((Button) findViewById(R.id.btnSave)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
		((Button) findViewById(R.id.btnCreateAccount)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(LocationActivity.this, NewAccountActivity.class));
			}
		});

		locationService = new LocationService(this, gpsInterval);
		// The replacement listener keeps the service's location and shows it.
		locationService.setLocationListener(new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				locationService.setLocation(location);
				lblLatLng.setText("Lat, Lng:" + location.getLatitude() + ", " + location.getLongitude());
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		});
		// The first screen asks for the permission that every GPS screen relies on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasLocationPermission()) {
			// The answer arrives in onRequestPermissionsResult, which starts updates when it is
			// granted.
			requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
					MapV2Activity.ACCESS_FINE_LOCATION_REQUEST_CODE);
		}

		// Fills the suggestions from the local table at once, before the server sync has finished.
		showLocationNames();
		// Pulls the user's named locations from the server, then offers them.
		new Thread(new Runnable() {
			@Override
			public void run() {
				locationDAO.setUserName(userName);
				locationDAO.setPassword(password);
				// Runs right after start, so there may be no fix yet; the DAO's coordinates are
				// then left as they were.
				Location location = locationService.getLocation();
				if (location != null) {
					locationDAO.setLatitude(location.getLatitude());
					locationDAO.setLongitude(location.getLongitude());
				}
				locationDAO.synchronize();
				// The adapter must be replaced on the UI thread, so the refresh is posted back to
				// it.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showLocationNames();
					}
				});
			}
		}).start();
	}

	private boolean hasLocationPermission() {
		// Below Android M the permission is granted at install, so this is always true there.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	private void showLocationNames() {
		List<String> names = new ArrayList<String>();
		for (LocationDTO locationDTO : locationDAO.fetchAll()) {
			names.add(locationDTO.getName());
		}
		acpLocationName.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, names));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty grantResults means the request was cancelled, and it is treated as a denial.
		if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			locationService.requestUpdates();
		} else {
			popup(getString(R.string.msgLocationPermission));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Without the permission, updates start later from onRequestPermissionsResult instead.
		if (hasLocationPermission()) {
			locationService.requestUpdates();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops GPS while the screen is hidden; onResume restarts it.
		locationService.removeUpdates();
	}

	/**
	 * Search, then the results screen's plant (and specimen) come back to onActivityResult.
	 */
	protected void selectPlant() {
		startActivityForResult(new Intent(this, PlantSearchActivity.class), SEARCH_PLANTS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled search or camera can return no Intent; both then leave the screen unchanged.
		if (data == null) {
			return;
		}
		if (requestCode == SEARCH_PLANTS && data.getSerializableExtra(POPULATED_PLANT) != null) {
			plant = (Plant) data.getSerializableExtra(POPULATED_PLANT);
			// May be null when the search returned only a plant.
			selectedSpecimen = (SpecimenDTO) data.getSerializableExtra(SELECTED_SPECIMEN);
			try {
				// A plant from the server has no local row yet: use the cached one, or cache it.
				if (plant.getId() == 0) {
					Plant cached = offlinePlantDAO.fetchByWelvaTixId(plant.getPlantId());
					if (cached != null) {
						plant.setId(cached.getId());
					} else {
						offlinePlantDAO.insert(plant);
					}
				}
			} catch (Exception e) {
				// The plant stays selected after a caching failure, so save can still go ahead
				// with whatever local id it has, possibly 0.
				popup(getString(R.string.msgErrorSavingPlant) + e.getMessage());
			}
			lblSelectedPlant.setText(plant.toString());
		} else if (requestCode == TAKE_PICTURE_MENU && resultCode == RESULT_OK) {
			savePhoto((Bitmap) data.getExtras().get("data"));
		}
	}

	/**
	 * Writes the photo as the next numbered JPEG in the public pictures folder and keeps it for
	 * the specimen.
	 */
	private void savePhoto(Bitmap bitmap) {
		try {
			File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			// mkdirs returns false, without throwing, when the folder already exists, so repeated
			// saves go on.
			directory.mkdirs();
			// Example: with imageName "plant" and a next number of 3, the file is plant3.jpg.
			String fileName = imageName + fileService.getNextSequenceNumber(directory, imageName, JPG) + JPG;
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			// JPEG at quality 90, the same setting NetworkDAO uses for uploads.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
			fileDAO.savePublicBytes(jpeg.toByteArray(), directory, fileName);

			PictureDTO picture = new PictureDTO();
			picture.setDirectory(directory.getAbsolutePath());
			picture.setPictureName(fileName);
			// Stored as Date.toString text in the device's time zone, not as a timestamp.
			picture.setDateCaptured(new Date().toString());
			Location location = locationService.getLocation();
			if (location != null) {
				picture.setLatitude(location.getLatitude());
				picture.setLongitude(location.getLongitude());
			}
			// The picture has no specimen id yet; save fills it in once the specimen row exists.
			pictures.add(picture);
		} catch (Exception e) {
			popup(getString(R.string.msgUnableToSavePhoto) + e.getMessage());
		}
	}

	protected void save() {
		// Nothing is saved without a plant, and any photos taken so far stay pending.
		if (plant == null) {
			popup(getString(R.string.lblMustSelectAPlant));
		} else {
			SpecimenDTO specimen = new SpecimenDTO();
			Location location = locationService.getLocation();
			if (location != null) {
				specimen.setLatitude(location.getLatitude());
				specimen.setLongitude(location.getLongitude());
			}
			specimen.setDescription(txtDescription.getText().toString());
			specimen.setLocation(acpLocationName.getText().toString());
			specimen.setPlantId(plant.getPlantId());
			// The cast keeps only the low 32 bits of the local plant id.
			specimen.setCachePlantId((int) plant.getId());
			if (selectedSpecimen != null) {
				specimen.setSpecimen(selectedSpecimen.getSpecimen());
			}
			try {
				// The location row is resolved first so that its id can go into the specimen
				// insert.
				specimen.setLocationCacheID(locationCacheId(specimen));
				specimenDAO.insert(specimen);
				for (PictureDTO picture : pictures) {
					// Each picture takes the id the specimen holds after its insert.
					picture.setSpecimenId((int) specimen.getId());
					picture.setPlantId(plant.getPlantId());
					pictureDAO.insert(picture);
				}
				popup(getString(R.string.msgSpecimenSaved));
				clear();
			} catch (Exception e) {
				// A failure partway leaves the rows already inserted and skips clear, so the form
				// keeps its values.
				popup(getString(R.string.msgUnableToSaveSpecimen) + e.getMessage());
			}
		}
	}

	/**
	 * The local id of the named location, inserted unpublished (GUID 0) at the specimen's position
	 * when it is new, so uploadNewLocations sends it later; 0 when no name is given.
	 */
	private int locationCacheId(SpecimenDTO specimen) throws Exception {
		String name = specimen.getLocation();
		if (name.length() == 0) {
			return 0;
		}
		// Names match exactly and case-sensitively; the first matching row wins.
		for (LocationDTO locationDTO : locationDAO.fetchAll()) {
			if (name.equals(locationDTO.getName())) {
				return (int) locationDTO.getCacheLocationId();
			}
		}
		LocationDTO locationDTO = new LocationDTO();
		locationDTO.setName(name);
		locationDTO.setAddress("");
		locationDTO.setLatitude(String.valueOf(specimen.getLatitude()));
		locationDTO.setLongitude(String.valueOf(specimen.getLongitude()));
		locationDAO.insert(locationDTO);
		return (int) locationDTO.getCacheLocationId();
	}

	private void clear() {
		plant = null;
		selectedSpecimen = null;
		// Replaced rather than cleared, so the list that held the saved pictures is left as it
		// was.
		pictures = new ArrayList<PictureDTO>();
		lblSelectedPlant.setText(R.string.lblNoPlantSelected);
		txtDescription.setText("");
		acpLocationName.setText("");
		// Refreshes the suggestions so that a location name created by this save is offered next
		// time.
		showLocationNames();
	}
}
