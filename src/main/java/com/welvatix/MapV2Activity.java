/*
 * Shows a map of plant specimens around the user's position or a tapped point, drawing locally
 * stored specimens as azure markers and specimens of plants fetched from the plant service as
 * default markers. onResume prepares the map (asking for fine-location permission first on Android
 * M and later), builds the location client and connects it. onConnected then registers for
 * updates. Every location fix or map tap calls addMarkers, which starts one local and one remote
 * search task. Each task's onPostExecute adds markers on the UI thread and records each marker id
 * in markerSpecimens, which onInfoWindowClick reads to open a plant details page in
 * WebViewActivity.
 */
package com.welvatix;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.welvatix.dao.IOfflinePlantDAO;
import com.welvatix.dao.OfflinePlantDAO;
import com.welvatix.dao.SpecimenDAO;
import com.welvatix.dto.Plant;
import com.welvatix.dto.SpecimenDTO;
import com.welvatix.service.IPlantService;
import com.welvatix.service.PlantService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MapV2Activity extends FragmentActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener,
        GoogleMap.OnMyLocationButtonClickListener,
        GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener, OnMapReadyCallback{



    /**
     * Request codes that tell onRequestPermissionsResult which step asked for permission: 30
     * resumes map setup, 40 resumes location updates.
     */
    public static final int ACCESS_FINE_LOCATION_REQUEST_CODE = 30;
    public static final int REQUEST_UPDATES_REQUEST_CODE = 40;

    IPlantService plantService;
    /**
     * Updates are asked for every 5000 ms, accepted as often as every 16 ms, at high accuracy.
     */
    private static final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(5000).setFastestInterval(16).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    /**
     * Passed to the plant service's fetchPlants as the third argument after latitude and
     * longitude; the local search ignores it.
     */
    private static final Double RANGE = .01;

    /**
     * Marker id to the specimen it was drawn for, so an info window click can recover the plant
     * id; this class only adds entries and never removes them.
     */
    HashMap<String, SpecimenDTO> markerSpecimens;

    private GoogleApiClient locationClient = null;

    /**
     * Stays null until the map is ready; addMarkers does nothing while it is null, so location
     * fixes that arrive earlier draw no markers.
     */
    GoogleMap mMap;
    private SpecimenDAO specimenDAO;
    private IOfflinePlantDAO plantDAO;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        plantService = new PlantService(this);
        setContentView(R.layout.mapv2);
        markerSpecimens = new HashMap<String, SpecimenDTO>();
        specimenDAO = new SpecimenDAO(this);
        plantDAO = new OfflinePlantDAO(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupMapIfNeeded();
        setupLocationClientIfNeeded();
        // Connects on every resume because onPause disconnects; the result arrives in onConnected
        // or onConnectionFailed.
        locationClient.connect();

        Toast.makeText(this, "Loading plants. Blue = your plants, Red = plants from greenery.example", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onPause() {
        if (locationClient != null) {
            // Updates are removed only from a connected client, before it is disconnected; a
            // pause before the connection is made has none to remove.
            if (locationClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(
                        locationClient, this);
            }
            locationClient.disconnect();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (locationClient != null) {
            locationClient.disconnect();
        }
        super.onDestroy();
    }

    /**
     * The client is built once and reused across pause and resume cycles, with this activity as
     * both connection and failure callback.
     */
    private void setupLocationClientIfNeeded() {
        if (locationClient == null) {
            locationClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
    }

    /**
     * Below Android M the permission is granted at install, so the map loads at once; on M and
     * later a missing grant defers updateMap until onRequestPermissionsResult with code 30.
     */
    private void setupMapIfNeeded() {
        if (mMap == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    updateMap();
                } else {
                    String [] permissionRequest = {Manifest.permission.ACCESS_FINE_LOCATION};
                    requestPermissions(permissionRequest,
                            ACCESS_FINE_LOCATION_REQUEST_CODE);
                }
            } else {
                updateMap();
            }
        }
    }



    /**
     * The map arrives asynchronously; the callback stores it in mMap, enables the my-location
     * layer and routes button, info window and map clicks to this activity.
     */
    private void updateMap() {
        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @SuppressLint({"MissingPermission"})
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                if(mMap != null) {
                    mMap.setMyLocationEnabled(true);

                    mMap.setOnMyLocationButtonClickListener(MapV2Activity.this);
                    mMap.setOnInfoWindowClickListener(MapV2Activity.this);
                    mMap.setOnMapClickListener(MapV2Activity.this);
                }
            }
        });
    }



    /**
     * The two tasks run independently and may finish in either order, so the final camera position
     * comes from whichever finishes last.
     */
    private void addMarkers(double lat, double lng){
        if(mMap != null){
            LocalPlantSearchTask lpst = new LocalPlantSearchTask();
            lpst.execute(lat,lng,RANGE);
            PlantSearchTask pst = new PlantSearchTask();
            pst.execute(lat,lng,RANGE);
        }
    }

    /**
     * An empty grantResults array, as when the request is cancelled, is ignored without a message.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == ACCESS_FINE_LOCATION_REQUEST_CODE) {
            if (grantResults.length != 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    updateMap();
                } else {
                    Toast.makeText(this, "Unable to access locations without permission",
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (requestCode == REQUEST_UPDATES_REQUEST_CODE) {
            if (grantResults.length != 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestLocationUpdates();
                } else {
                    Toast.makeText(this, "Unable to access locations without permission",
                            Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * Also draws markers at once from the last known location, so the map fills before the first
     * update arrives; a null last location skips that step.
     */
    @SuppressLint({"MissingPermission"})
    private void requestLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(
                locationClient, REQUEST, this);
        Location location = LocationServices.FusedLocationApi.getLastLocation(
                locationClient);
        if (location != null) {
            addMarkers(location.getLatitude(),location.getLongitude());
        }
    }


    /**
     * Runs each time the client connects; without the grant it asks for permission with code 40
     * and requestLocationUpdates runs from the permission callback instead.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                requestLocationUpdates();
            } else {
                String[] permissionRequest = {Manifest.permission
                        .ACCESS_FINE_LOCATION};
                requestPermissions(permissionRequest,
                        REQUEST_UPDATES_REQUEST_CODE);
            }
        } else {
            requestLocationUpdates();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix starts a fresh pair of searches and adds a new set of markers; markers already
        // on the map are not removed here.
        addMarkers(location.getLatitude(),location.getLongitude());
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Returning false lets the map keep its default response to the button.
        return false;
    }

    @SuppressLint({"MissingPermission"})
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        if(mMap != null) {
            mMap.setMyLocationEnabled(true);
            mMap.setOnMyLocationButtonClickListener(this);
            mMap.setOnInfoWindowClickListener(this);
            mMap.setOnMapClickListener(this);
        }
    }



    /**
     * A specimen with plant id 0 opens nothing. Otherwise the id is appended to a fixed details
     * page address with a mobile source parameter, and that address is handed to WebViewActivity
     * under the PLANT_RESULT_URL extra.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {

        String id = marker.getId();
        SpecimenDTO specimenDTO = markerSpecimens.get(id);
        if(specimenDTO != null && specimenDTO.getPlantId() != 0) {
            int plantId = specimenDTO.getPlantId();
            String plantResult = "http://www.greenery.example/perl/viewplantdetails.pl?plant_ID=" + plantId
                    + "&source=mobile";

            Bundle extra = new Bundle();
            extra.putString("PLANT_RESULT_URL", plantResult);
            Intent webViewDetails = new Intent(this, WebViewActivity.class);
            webViewDetails.putExtras(extra);
            startActivity(webViewDetails);

        }
    }


    @Override
    public void onConnectionSuspended(int cause) {
        // Don't need to do anything here.
    }


    @Override
    public void onMapClick(LatLng point) {
        // A tap searches around the tapped point rather than the device position.
        addMarkers(point.latitude,point.longitude);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    class SearchNugget {
        public double lat;
        public double lng;
        public double range;
    }

    class LocalPlantSearchTask extends AsyncTask<Double,Integer,List<SpecimenDTO>>
    {

        private List<SpecimenDTO> specimens;

        @Override
        protected void onPostExecute(List<SpecimenDTO> specimens) {
            LatLng recentLatLng = null;
            for (SpecimenDTO specimenDTO : specimens) {
                int cachePlantId = specimenDTO.getCachePlantId();
                Plant plant = new Plant();
                try {
                    plant = plantDAO.fetchById(cachePlantId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                recentLatLng = new LatLng(specimenDTO.getLatitude(), specimenDTO.getLongitude());
                MarkerOptions mo = new MarkerOptions().
                        position(recentLatLng).
                        icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)).
                        title(plant.getCommon() + " " + plant.getGenus() + " " + plant.getSpecies()).
                        snippet(specimenDTO.getDescription());
                String id = mMap.addMarker(mo).getId();
                markerSpecimens.put(id, specimenDTO);
            }
            if (recentLatLng != null) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(recentLatLng, 14));
            }
        }
        @Override
        protected List<SpecimenDTO> doInBackground(Double... params) {
            // The passed latitude, longitude and range are not used; every visible stored specimen
            // is returned.
            return specimenDAO.fetchAllVisible();
        }
    }


    class PlantSearchTask extends AsyncTask<Double,Integer,List<Plant>>
    {

        private List<SpecimenDTO> specimens;

        @Override
        protected void onPostExecute(List<Plant> plants) {

            for (Plant plant : plants) {

                specimens = plant.getSpecimens();
                LatLng recentLatLng = null;
                for(SpecimenDTO specimenDTO : specimens){
                    recentLatLng = new LatLng(specimenDTO.getLatitude(), specimenDTO.getLongitude());
                    MarkerOptions mo = new MarkerOptions().position(recentLatLng).
                            title(plant.getCommon() + " " + plant.getGenus() + " " + plant.getSpecies()).
                            snippet(specimenDTO.getDescription());
                    String id = mMap.addMarker(mo).getId();
                    markerSpecimens.put(id,specimenDTO);
                }
                if(recentLatLng != null){
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(recentLatLng,14));
                }
            }
        }


        @Override
        protected List<Plant> doInBackground(Double... params) {

            // Starts as an empty list so that a failed fetch yields no markers instead of a null
            // result; params holds latitude, longitude and RANGE in the order addMarkers passes
            // them.
            List<Plant> allPlants = new ArrayList<Plant>();
            try {
                allPlants = plantService.fetchPlants(params[0],params[1],params[2]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return allPlants;
        }
    }
}
