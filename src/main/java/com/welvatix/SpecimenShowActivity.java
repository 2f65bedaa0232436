package com.welvatix;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import com.google.android.gms.maps.GoogleMap;
import com.welvatix.dto.SpecimenDTO;

import java.util.HashMap;

/**
 * This class is the activity for the Specimen Show page.
 *
 */
public class SpecimenShowActivity extends WelvaTixActivity {
    // The auto-complete text view to use to type the search terms.
    private AutoCompleteTextView actSearchSpecimens;
    // The button used both to switch to the map and to the list.
    private Button btnViewMapOrList;
    // The fragment used to show the list of specimens.
    private SpecimenShowFragment listFragment;
    // The fragment used to show the map of locations for specimens.
    private SpecimenMapFragment mapFragment;

    GoogleMap mMap;
    HashMap<String, SpecimenDTO> markerSpecimens;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.welvatix.R.layout.specimenshow);
        actSearchSpecimens = (AutoCompleteTextView) findViewById(R.id.actSearchSpecimens);
        btnViewMapOrList = (Button) findViewById(R.id.btnViewMapOrList);
        // Only a list fragment found in the container is kept; if any other fragment is there,
        // listFragment stays null and setupList creates a new one. An empty container, at the
        // first start, gets the list.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.specimenResults);
        if (fragment instanceof SpecimenShowFragment) {
            listFragment = (SpecimenShowFragment) fragment;
        } else if (fragment == null) {
            listFragment = new SpecimenShowFragment();
            getFragmentManager().beginTransaction().add(R.id.specimenResults, listFragment).commit();
        }

    }


    /**
     * Perform a search of the Specimen Collection.
     * @param v The view that called this method (the search button).
     */
    public void searchSpecimens(View v) {
        String searchText = actSearchSpecimens.getText().toString();
        // Searches whichever fragment currently fills specimenResults, list or map, so the cast
        // requires every fragment placed there to implement ISpecimenResults.
        ISpecimenResults specimenResults = (ISpecimenResults) getFragmentManager().findFragmentById(R.id.specimenResults);
        specimenResults.setSearchTerm(searchText);
        specimenResults.search();
    }


    /**
     * Toggle between the list view and the map view of the Specimen Collection.
     * @param v The view that called this method (the toggle view button).
     */
    public void toggleView(View v) {
        // The button label is the only record of which view is showing: lblViewOnMap means the
        // list is up. Changing either label string or where it is set breaks the toggle; the
        // label is kept with the saved state, like the fragment it names.
        if (btnViewMapOrList.getText().toString().equals(getString(R.string.lblViewOnMap))) {
            // Keeps the list fragment that is about to be replaced, so switching back reuses it.
            listFragment = (SpecimenShowFragment) getFragmentManager().findFragmentById(R.id.specimenResults);
            setupMap();
            btnViewMapOrList.setText(getString(R.string.lblViewList));
        } else {
            setupList();
            btnViewMapOrList.setText(getString(R.string.lblViewOnMap));
        }
    }


    /**
     * Set up the list view.
     */
    private void setupList() {
        // Each fragment is created once and reused across toggles. The search term is read from
        // the text box again each time, so the new view matches it.
        if (listFragment == null) {
            listFragment = new SpecimenShowFragment();
        }
        String searchTerm = actSearchSpecimens.getText().toString();
        listFragment.setSearchTerm(searchTerm);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.specimenResults, listFragment);
        transaction.commit();
        // As with the map, a new list fragment opens its database once attached, so it searches
        // after that.
        getFragmentManager().executePendingTransactions();
        listFragment.search();
    }


    /**
     * Set up the map view.
     */
    private void setupMap() {
        if (mapFragment == null) {
            mapFragment = new SpecimenMapFragment();
        }
        String searchTerm = actSearchSpecimens.getText().toString();
        mapFragment.setSearchTerm(searchTerm);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.specimenResults, mapFragment);
        transaction.commit();
        // The map fragment reads the database through its activity, so it is attached first.
        getFragmentManager().executePendingTransactions();
        mapFragment.search();
    }


    /**
     * Show the details for the given specimen.
     * @param specimenDTO The specimen for which the details should be shown.
     */
    public void showDetails(SpecimenDTO specimenDTO) {
        // SpecimenDetailsActivity must read the same extra key.
        Intent specimenDetailIntent = new Intent(this, SpecimenDetailsActivity.class);
        specimenDetailIntent.putExtra("SQLITE_SPECIMEN_ID", specimenDTO.getId());
        startActivity(specimenDetailIntent);
    }

}
