/*
 * Map fragment that puts one marker per specimen and opens a plant catalog page in WebViewActivity
 * when a marker's info window is tapped. Each marker's title comes from the offline plant record
 * for the specimen's cache plant id. Markers come from allSpecimens, which a caller sets or search
 * refills, and are drawn once onResume has obtained the GoogleMap asynchronously. markerSpecimens
 * links each marker id back to its specimen for the click handler, and a non-zero plantId takes
 * the place of the specimen's own plant.
 */
package com.welvatix;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.welvatix.dao.IOfflinePlantDAO;
import com.welvatix.dao.ISpecimenDAO;
import com.welvatix.dao.OfflinePlantDAO;
import com.welvatix.dao.SpecimenDAO;
import com.welvatix.dto.Plant;
import com.welvatix.dto.SpecimenDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SpecimenMapFragment extends MapFragment implements ISpecimenResults, GoogleMap.OnMyLocationButtonClickListener, GoogleMap.OnInfoWindowClickListener
{
	/**
	 * Null until onMapReady delivers the map; addMarkerForSpecimen needs it set.
	 */
	private GoogleMap mMap;
	private String searchTerm;
	/**
	 * Empty until a search or setAllSpecimens fills it, as for a map restored with its activity.
	 */
	private List<SpecimenDTO> allSpecimens = new ArrayList<SpecimenDTO>();
	/**
	 * Set in onAttach, once the fragment has its activity.
	 */
	private Context ctx;
	private ISpecimenDAO specimenDAO;
	private IOfflinePlantDAO plantDAO;
	/**
	 * Keys are ids from Marker.getId, filled as markers are added and read in onInfoWindowClick.
	 */
	private HashMap<String, SpecimenDTO> markerSpecimens = new HashMap<String, SpecimenDTO>();
	/**
	 * When non-zero, every info window opens this plant's page instead of the tapped specimen's
	 * plant.
	 */
	private int plantId;
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		ctx = context;
		specimenDAO = new SpecimenDAO(ctx);
		plantDAO = new OfflinePlantDAO(ctx);
	}

	@Override
	public String getSearchTerm() 
	{
		return searchTerm;
	}

	@Override
	public void setSearchTerm(String searchTerm) 
	{
		this.searchTerm = searchTerm;	
	}

	/**
	 * setSearchTerm must run first, since a null term throws at isEmpty. An empty term loads all
	 * visible specimens and any other term loads the visible ones matching it. Before the map is
	 * ready each add fails inside addMarkerForSpecimen, and onMapReady later draws the same list.
	 */
	@Override
	public void search() 
	{
		if (searchTerm.isEmpty())
		{
			setAllSpecimens(specimenDAO.fetchAllVisible());	
		}
		else
		{
			setAllSpecimens(specimenDAO.fetchAllVisibleBySearchTerm(searchTerm));
		}
		for (SpecimenDTO specimenDTO: getAllSpecimens())
		{
			addMarkerForSpecimen(specimenDTO);
		}
	}
	
	/**
	 * The title joins common name, genus and species, e.g. "Japanese maple Acer palmatum", and the
	 * snippet is the description. A missing plant record or a map not yet ready throws inside the
	 * try, so that marker is skipped and the error is only printed.
	 */
	public void addMarkerForSpecimen(SpecimenDTO specimenDTO)
	{
    	int cachePlantId = specimenDTO.getCachePlantId();
    	try
    	{
			Plant plant = plantDAO.fetchById(cachePlantId);
	    	MarkerOptions mo = new MarkerOptions()
			.position(new LatLng(specimenDTO.getLatitude(), specimenDTO.getLongitude()))
			.title(plant.getCommon() + " " + plant.getGenus() + " " + plant.getSpecies())
			.snippet(specimenDTO.getDescription());
			Marker marker = mMap.addMarker(mo);
			String id = marker.getId();
			markerSpecimens.put(id, specimenDTO);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}

	}
	private void setupMapIfNeeded() 
	{
	    if (mMap == null) 
	    {
	      // Requests the map only while none is held. The callback stores it, turns on the
	      // my-location layer, hooks both listeners and adds markers for the specimens set so far.
	      getMapAsync(new OnMapReadyCallback() {
	        @Override
	        public void onMapReady(GoogleMap mMap) 
	        {
	          if (mMap != null) 
	          {
	        	SpecimenMapFragment.this.mMap = mMap;
	        	// Turning on the my-location layer needs location permission and throws
	        	// SecurityException without it.
	        	mMap.setMyLocationEnabled(true);
	        	mMap.setOnMyLocationButtonClickListener(SpecimenMapFragment.this);
	        	mMap.setOnInfoWindowClickListener(SpecimenMapFragment.this);
	        	for (SpecimenDTO specimenDTO: getAllSpecimens())
	        	{
	        		addMarkerForSpecimen(specimenDTO);
	        	}
	          }
	        }
	      });
	    }
	}
	
	public void onInfoWindowClick(Marker marker) 
	{
          String id = marker.getId();
          SpecimenDTO specimenDTO = this.markerSpecimens.get(id);
          // The fragment-wide plantId is checked first, then the tapped specimen's plant id. When
          // both are 0 or the marker is unknown, the tap does nothing.
          if (plantId != 0)
          {
        	  String plantResult = "http://www.greenery-catalog.example/perl/viewplantdetails.pl?plant_ID="+plantId+"&source=mobile";
      	      Bundle extra = new Bundle();
      		  extra.putString("PLANT_RESULT_URL", plantResult);
      		  Intent webViewDetails = new Intent(ctx, WebViewActivity.class);
      		  webViewDetails.putExtras(extra);
      		  startActivity(webViewDetails);
          }
          else if (specimenDTO != null)
          {
	          if (specimenDTO.getPlantId() != 0)
	          {
	        	  int innerPlantId = specimenDTO.getPlantId();
	        	  String plantResult = "http://www.greenery-catalog.example/perl/viewplantdetails.pl?plant_ID="+innerPlantId+"&source=mobile";
	        	  Bundle extra = new Bundle();
	        	  extra.putString("PLANT_RESULT_URL", plantResult);
	        	  Intent webViewDetails = new Intent(ctx, WebViewActivity.class);
	        	  webViewDetails.putExtras(extra);
	        	  startActivity(webViewDetails);
	          }
          }
    }

	@Override
	public boolean onMyLocationButtonClick() 
	{
		// Returning false lets the map keep its default move to the user's location.
		return false;
	}
	
	@Override
    public void onResume() 
    {
        super.onResume();
        setupMapIfNeeded();
    }
	public List<SpecimenDTO> getAllSpecimens() 
	{
		return allSpecimens;
	}

	public void setAllSpecimens(List<SpecimenDTO> allSpecimens) 
	{
		this.allSpecimens = allSpecimens;
	}

	public int getPlantId() {
		return plantId;
	}

	public void setPlantId(int plantId) {
		this.plantId = plantId;
	}

}
