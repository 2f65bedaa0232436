/*
 * Shows one stored specimen, found by the database id passed in the SQLITE_SPECIMEN_ID extra, with
 * its plant names, coordinates, description, notes and a picture grid, and lets the user hide it,
 * upload it or open its plant page. onCreate wires the views and DAOs, then calls
 * loadSpecimenData, which fills the labels and binds allPictures to the gallery fragment's grid.
 * The same container switches between that gallery and a single-marker SpecimenMapFragment through
 * toggleImagesAndMap. Label texts and pictures are saved across recreation and are put back only
 * when the saved LOADED flag is true.
 */
package com.welvatix;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.welvatix.dao.IPictureDAO;
import com.welvatix.dao.ISpecimenDAO;
import com.welvatix.dao.PictureDAO;
import com.welvatix.dao.SpecimenDAO;
import com.welvatix.dto.PictureDTO;
import com.welvatix.dto.Plant;
import com.welvatix.dto.SpecimenDTO;
import com.welvatix.service.IPlantService;
import com.welvatix.service.PlantService;

import java.util.ArrayList;
import java.util.List;

public class SpecimenDetailsActivity extends WelvaTixActivity
{
	/**
	 * Read from default preferences in onCreate and sent with each upload; "NoUserName" and
	 * "NoPassword" are the fallbacks when nothing is saved.
	 */
	private String userName;
	private String password;
	private TextView lblGenusSpeciesCommon;
	private TextView lblLatLng;
	private TextView lblDescription;
	private TextView lblNotes;
	private ISpecimenDAO specimenDAO;
	private IPictureDAO pictureDAO;
	private IPlantService plantService;
	/**
	 * Set by loadSpecimenData; null when no row matches the id.
	 */
	private SpecimenDTO specimen;
	/**
	 * Catalog plant for specimen.getPlantId(); left null when that id is 0 or the lookup throws.
	 */
	private Plant plant;
	/**
	 * Read from the saved state in onRestoreInstanceState; onCreate loads from the DAOs only while
	 * it is false.
	 */
	private boolean loaded = false;
	private SpecimenMapFragment specimenMapFragment;
	private SpecimenImageGallery specimenImageGalleryFragment;
	private Button btnShowOnMap;
	private Button btnUpload;
	/**
	 * From the prefUploadImagesWithGPS preference, default false, and passed unchanged to
	 * uploadSpecimen.
	 */
	private boolean uploadImage = false;
	/**
	 * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState, so each value is
	 * written and read under the same key.
	 */
	private static final String LOADED = "LOADED";
	private static final String LAT_LNG = "LAT_LNG";
	private static final String GENUS_SPECIES_COMMON = "GENUS_SPECIES_COMMON";
	private static final String DESCRIPTION = "DESCRIPTION";
	private static final String NOTES = "NOTES";
	private static final String PICTURES = "IMAGE";
	private AdView adView;
	/**
	 * Starts empty so the grid can be bound before any pictures arrive; loadSpecimenData and
	 * onRestoreInstanceState replace it.
	 */
	private List<PictureDTO> allPictures = new ArrayList<PictureDTO>();
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.specimendetails);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		userName = sharedPreferences.getString(getString(R.string.prefUserName), "NoUserName");
		password = sharedPreferences.getString(getString(R.string.prefPassword), "NoPassword");
		uploadImage = sharedPreferences.getBoolean(getString(R.string.prefUploadImagesWithGPS), false);
		lblGenusSpeciesCommon = (TextView) findViewById(R.id.lblGenusSpeciesCommon);
		lblLatLng = (TextView) findViewById(R.id.lblLatLng);
		lblDescription = (TextView) findViewById(R.id.lblDescription);
		lblNotes = (TextView) findViewById(R.id.lblNotes);
		// The gallery is looked up by the same container id that toggleImagesAndMap adds the map
		// into; if nothing is found, associateSpecimenImagesWithGridView tries the
		// specimenImageGalleryFragment id instead.
		specimenImageGalleryFragment = (SpecimenImageGallery)
				getFragmentManager().findFragmentById(R.id.fgmSpecimenDetails);
		btnUpload = (Button) findViewById(R.id.btnUpload);
		specimenDAO = new SpecimenDAO(this);
		pictureDAO = new PictureDAO(this);
		plantService = new PlantService(this);
		adView = (AdView)findViewById(R.id.ad);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
		// A missing extra gives id 0, which goes straight to the DAO lookups.
		long sqliteSpecimenId = getIntent().getLongExtra("SQLITE_SPECIMEN_ID", 0);
		if (!loaded)
		{
			loadSpecimenData(sqliteSpecimenId);
		}
		btnUpload.setOnClickListener(new View.OnClickListener() 
		{
            public void onClick(View v) 
            {
            	upload();
            }
    	});
		btnShowOnMap = (Button) findViewById(R.id.btnShowOnMap);
		final Button btnViewPlant = (Button) findViewById(R.id.btnViewPlant);
		btnViewPlant.setOnClickListener(new View.OnClickListener() 
		{
            public void onClick(View v) 
            {
            	navigatePlantDetails();
            }
    	});
		final Button btnHide = (Button) findViewById(R.id.btnHide);
		btnHide.setOnClickListener(new View.OnClickListener() 
		{
            public void onClick(View v) 
            {
            	hideSpecimen();
            }
    	});
	}
	
	/**
	 * Marks the specimen invisible by setting its visible flag to 0 and writing it back through
	 * the DAO; exceptions from the update are printed and not rethrown.
	 */
	protected void hideSpecimen() 
	{
		specimen.setVisible(0);
		try
		{
			specimenDAO.update(specimen);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Opens the plant's catalog page in WebViewActivity, passing a URL built from
	 * specimen.getPlantId() under the PLANT_RESULT_URL extra; for plant id 42 the query ends
	 * plant_ID=42&source=mobile.
	 */
	private void navigatePlantDetails()
	{
		String plantResult = "http://www.greenery-catalog.example/perl/viewplantdetails.pl?plant_ID="+specimen.getPlantId()+"&source=mobile";
	    Bundle extra = new Bundle();
		extra.putString("PLANT_RESULT_URL", plantResult);
		Intent webViewDetails = new Intent(this, WebViewActivity.class);
		webViewDetails.putExtras(extra);
		this.startActivity(webViewDetails);
	}

	/**
	 * Uploads on a new thread so the network call stays off the UI thread. The outcome comes back
	 * as a Message whose bundle holds the text under "inform", sent through the handler field
	 * inherited from the superclass.
	 */
	protected void upload() 
	{
		Thread uploadThread = new Thread()
        {
            @Override
            public void run() 
            {
            	try
            	{
	            	String response = specimenDAO.uploadSpecimen(userName, password, specimen,uploadImage);
	            	Bundle bundle = new Bundle();
	                // Only the exact reply "SUCCESS" counts as complete, and any other reply is
	                // appended to the not-all-uploaded message. A null reply throws here and ends
	                // in the catch with the unable-to-upload message.
	                if (response.equals("SUCCESS"))
	                {
	                	bundle.putString("inform", getString(R.string.msgUploadComplete));
	                }
	                else
	                {
	                	bundle.putString("inform", getString(R.string.msgNotAllSpecimensUploaded) + response);
	                }
	                Message message = new Message();
	                message.setData(bundle);
	                handler.sendMessage(message);
            	}
            	catch (Exception e)
            	{
                	Bundle bundle = new Bundle();
	                bundle.putString("inform", getString(R.string.msgUnableToUpload)+e.getMessage());
	                Message message = new Message();
	                message.setData(bundle);
	                handler.sendMessage(message);
	            	e.printStackTrace();
            	}
            }
        };
        uploadThread.start();        
	}

	/**
	 * Runs on the calling thread. It reads the specimen and its pictures by the same id, then the
	 * plant through plantService. Pictures are fetched even when no specimen matches. Each label
	 * is filled only when its source object exists, so missing data leaves the layout's text in
	 * place.
	 */
	private void loadSpecimenData(long sqliteSpecimenId) 
	{
		specimen = specimenDAO.fetchBySqliteId(sqliteSpecimenId);
		plant = null;
		if (specimen != null)
		{
			if (specimen.getPlantId()!=0)
			{
				try 
				{
					plant = plantService.fetchByWelvaTixId(specimen.getPlantId());
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		}
		allPictures = pictureDAO.fetchBySqliteSpecimenId(sqliteSpecimenId);
		associateSpecimenImagesWithGridView();
		if (plant != null)
		{
			// With genus Acer, species palmatum, cultivar Bloodgood and common Japanese maple this
			// gives "Acer palmatum Bloodgood Japanese maple"; a null part shows as "null".
			String genusSpeciesCommon = plant.getGenus() + " " + plant.getSpecies() + " " + plant.getCultivar() + " " + plant.getCommon();
			lblGenusSpeciesCommon.setText(genusSpeciesCommon);
		}
		if (specimen != null)
		{
			// Yields text such as "Lat, Lng:45.5, -122.6", with no space after the colon.
			String latLng = "Lat, Lng:" + specimen.getLatitude() + ", " + specimen.getLongitude();
			lblLatLng.setText(latLng);
			String description = specimen.getDescription();
			lblDescription.setText(description);
			String notes = specimen.getNotes();
			lblNotes.setText(notes);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
	    // Save UI state changes to the savedInstanceState.
	    // This bundle will be passed to onCreate if the process is
	    // killed and restarted.
		super.onSaveInstanceState(outState);
		// Only label texts and pictures are saved, not the specimen or plant objects; after
		// recreation those come from onCreate's fresh load.
		outState.putBoolean(LOADED, loaded);
		outState.putString(LAT_LNG, lblLatLng.getText().toString());
		outState.putString(GENUS_SPECIES_COMMON, lblGenusSpeciesCommon.getText().toString());
		outState.putString(DESCRIPTION, lblDescription.getText().toString());
		outState.putString(NOTES, lblNotes.getText().toString());
		// The cast needs allPictures to be an ArrayList at runtime, or it throws
		// ClassCastException.
		outState.putParcelableArrayList(PICTURES, (ArrayList<PictureDTO>)allPictures);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle bundle) 
	{
	    // This runs after onCreate, so when loaded is true the saved texts overwrite what
	    // loadSpecimenData has just set.
	    super.onRestoreInstanceState(bundle);
	    loaded = bundle.getBoolean(LOADED);
	    if (loaded)
	    {
	    	// The coordinates label is set even when the saved text is null, while the other
	    	// labels keep their current text in that case.
	    	String latLng = bundle.getString(LAT_LNG);
	    	lblLatLng.setText(latLng);
	    	String gsc = bundle.getString(GENUS_SPECIES_COMMON);
	    	if (gsc != null)
	    	{
	    		lblGenusSpeciesCommon.setText(gsc);
	    	}
	    	String desc = bundle.getString(DESCRIPTION);
	    	if (desc != null)
	    	{
	    		lblDescription.setText(desc);
	    	}
	    	String notes = bundle.getString(NOTES);
	    	if (notes != null)
	    	{
	    		lblNotes.setText(notes);
	    	}
	    	ArrayList<Parcelable> parcelablePhotos = bundle.getParcelableArrayList(PICTURES);
	    	allPictures = new ArrayList<PictureDTO>();
	    	// Expects the PICTURES list to be present whenever LOADED is, as onSaveInstanceState
	    	// writes both together.
	    	for (Parcelable parcelable: parcelablePhotos)
	    	{
	    		PictureDTO picture = (PictureDTO) parcelable;
	    		allPictures.add(picture);
	    	}
	    	// An empty restored list leaves the grid bound as loadSpecimenData left it.
	    	if (allPictures.size()>0)
	    	{
	    		associateSpecimenImagesWithGridView();
	    	}
	      }
	}
	@Override
    public void onDestroy() 
    {
		// The ad view is released before the activity itself is destroyed.
		if (adView != null)
		{
		      adView.destroy();
		}
		super.onDestroy();
    }
	
	@Override
    protected void onPause() 
    {
		// The ad is paused before the superclass pause, and resumed below only after the
		// superclass resume.
		if (adView != null)
		{
		    adView.pause();
		}
		super.onPause();
	}
	
	@Override
    protected void onResume() 
    {
		super.onResume();
		if (adView != null)
		{
		    adView.resume();
		}
    }
	
	/**
	 * Builds a new SpecimenImageAdapter over the current allPictures on each call and sets it on
	 * the grid, so a replaced list shows only after another call. The grid is created in the
	 * gallery's onCreateView, so it is null until the fragment's view exists.
	 */
	private void associateSpecimenImagesWithGridView()
	{
		// Falls back to a second fragment id when the gallery was not found under
		// fgmSpecimenDetails.
		if (specimenImageGalleryFragment == null)
		{
			specimenImageGalleryFragment = (SpecimenImageGallery)
					getFragmentManager().findFragmentById(R.id.specimenImageGalleryFragment);
		}
		GridView gvwSpecimenImages = specimenImageGalleryFragment.getGvwSpecimenImages();
		SpecimenImageAdapter specimenImageAdapter = new SpecimenImageAdapter(this);
		specimenImageAdapter.setPictureList(allPictures);
		gvwSpecimenImages.setAdapter(specimenImageAdapter);
	}
	
	/**
	 * Picks the mode by comparing the button's current text with lblShowSpecimenOnMap. With that
	 * text the map is added and the label becomes lblShowPictures; otherwise the map is removed
	 * and the label flips back. So the first press shows the map and the second shows the pictures
	 * again.
	 */
	public void toggleImagesAndMap(View v)
	{
		if (btnShowOnMap.getText().toString().equals(getString(R.string.lblShowSpecimenOnMap)))
		{
			if (specimenMapFragment == null)
			{
				specimenMapFragment = new SpecimenMapFragment();
			}
			// The map gets a one-item list holding this specimen and draws its marker once its
			// GoogleMap is ready after onResume.
			List<SpecimenDTO> allSpecimens = new ArrayList<SpecimenDTO>();
			allSpecimens.add(specimen);
			specimenMapFragment.setAllSpecimens(allSpecimens);
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			// The map is added over the gallery, and removed again to show the pictures.
			transaction.add(R.id.fgmSpecimenDetails, specimenMapFragment);
			transaction.commit();
			btnShowOnMap.setText(getString(R.string.lblShowPictures));
		}
		else
		{
			if (specimenImageGalleryFragment == null)
			{
				specimenImageGalleryFragment = new SpecimenImageGallery();
			}
			// The current pictures are rebound before the map lying over the gallery is removed.
			associateSpecimenImagesWithGridView();
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.remove(specimenMapFragment);
			transaction.commit();
			btnShowOnMap.setText(getString(R.string.lblShowSpecimenOnMap));
		}
	}
}
