/*
 * Shows the specimen collection from the SQLite database in a RecyclerView, and can show a map
 * fragment in place of the list. onCreate builds the DAOs and the recycler, then runs one search.
 * Each search puts a fresh adapter on the recycler, then adds plant data to the specimen objects
 * that adapter holds. Rows look up their pictures when they are bound and load the first one with
 * Glide. Tapping a row opens a web page for the specimen's plant. The button label records whether
 * the list or the map is showing.
 */
package com.welvatix;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.GoogleMap;
import com.welvatix.dao.ApplicationFileDAO;
import com.welvatix.dao.IFileDAO;
import com.welvatix.dao.IPictureDAO;
import com.welvatix.dao.ISpecimenDAO;
import com.welvatix.dao.PictureDAO;
import com.welvatix.dao.SpecimenDAO;
import com.welvatix.dto.PictureDTO;
import com.welvatix.dto.SpecimenDTO;
import com.welvatix.service.IPlantService;
import com.welvatix.service.PlantService;

import java.util.HashMap;
import java.util.List;

public class SpecimenShowRecyclerActivity extends WelvaTixActivity {

    /**
     * Holds the last search result. The current adapter holds the same list, so row clicks index
     * it by row position.
     */
    private List<SpecimenDTO> allSpecimens;
    private IPictureDAO pictureDAO;
    private AutoCompleteTextView actSearchSpecimens;
    private Button btnViewMapOrList;
    protected ISpecimenDAO specimenDAO;
    private IPlantService plantService;
    private IFileDAO fileDAO;
    private SpecimenShowFragment listFragment;
    private SpecimenMapFragment mapFragment;
    GoogleMap mMap;
    HashMap<String, SpecimenDTO> markerSpecimens;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.welvatix.R.layout.specimenshowrecycler);

        actSearchSpecimens = (AutoCompleteTextView
                ) findViewById(R.id.actSearchSpecimens);
        btnViewMapOrList = (Button) findViewById(R.id.btnViewMapOrList);

        // These must exist before the search at the end of onCreate, which reads the specimen DAO
        // and plant service and binds rows through the picture DAO.
        specimenDAO = new SpecimenDAO(this);
        plantService = new PlantService(this);
        fileDAO = new ApplicationFileDAO(this);
        pictureDAO = new PictureDAO(this);

        // Must be assigned before searchSpecimens runs, because the search sets the adapter on it.
        recyclerView = (RecyclerView) findViewById(R.id.specimenRecyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The view argument is not read, so null is passed. An empty search field fetches all
        // visible specimens.
        searchSpecimens(null);
    }

    /**
     * Perform a search of the Specimen Collection.
     * @param v The view that called this method (the search button).
     */
    public void searchSpecimens(View v) {
        String searchTerm = actSearchSpecimens.getText().toString();
        // A blank term lists every visible specimen; any other text, even spaces, filters by that
        // term.
        if (searchTerm.isEmpty()) {
            allSpecimens = specimenDAO.fetchAllVisible();
        } else {
            allSpecimens = specimenDAO.fetchAllVisibleBySearchTerm(searchTerm);
        }
        // A new adapter replaces the old one on every search, so the recycler and allSpecimens
        // always point at the same list. Plant data is added to those objects after the adapter is
        // set.
        recyclerView.setAdapter(new SpecimenAdapter(allSpecimens, R.layout.rowlayout));
        populateSpecimenList();
    }

    /**
     * Toggle between the list view and the map view of the Specimen Collection.
     * @param v The view that called this method (the toggle view button).
     */
    public void toggleView(View v) {
        // As in SpecimenShowActivity, the button label is the only record of which view is
        // showing. A map restored with the saved state can fill the container while the label
        // reads lblViewOnMap, so only a list fragment is kept.
        if (btnViewMapOrList.getText().toString().equals(getString(com.welvatix.R.string.lblViewOnMap))) {
            Fragment fragment = getFragmentManager().findFragmentById(R.id.specimenResults);
            if (fragment instanceof SpecimenShowFragment) {
                listFragment = (SpecimenShowFragment) fragment;
            }
            // When the container holds no list fragment, listFragment keeps its earlier value,
            // which may be null. The map path in setupMap does not read it.
            setupMap();
            btnViewMapOrList.setText(getString(com.welvatix.R.string.lblViewList));
        } else {
            setupList();
            btnViewMapOrList.setText(getString(com.welvatix.R.string.lblViewOnMap));
        }
    }


    /**
     * Only removes the map, if one was ever made, and shows the recycler again. No new search is
     * run, so the list keeps the results of the last search, not text typed since.
     */
    private void setupList() {
        if (mapFragment != null) {
            getFragmentManager().beginTransaction().remove(mapFragment).commit();
        }
        recyclerView.setVisibility(View.VISIBLE);
    }


    /**
     * One map fragment is made and reused across toggles. It is given the current search text
     * before it replaces the container's contents.
     */
    private void setupMap() {
        if (mapFragment == null) {
            mapFragment = new SpecimenMapFragment();
        }
        mapFragment.setSearchTerm(actSearchSpecimens.getText().toString());
        getFragmentManager().beginTransaction().replace(R.id.specimenResults, mapFragment).commit();
        // As in SpecimenShowActivity, the map fragment is attached before it searches.
        getFragmentManager().executePendingTransactions();
        mapFragment.search();
        // The recycler is hidden only after the map has searched, so the map is what shows in its
        // place.
        recyclerView.setVisibility(View.GONE);
    }


    /**
     * A failure while adding plant data is shown as a toast and not thrown, so the search still
     * completes. A null or empty result shows the no-collection message.
     */
    private void populateSpecimenList() {

        // Add data from SQLite to specimens.
        try {
            plantService.populatePlants(allSpecimens);
        } catch (Exception e) {
            Toast.makeText(this, "exception: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        // Notify the user that there are no plants.
        if (allSpecimens == null || allSpecimens.size() == 0) {
            Toast.makeText(this, this.getString(com.welvatix.R.string.msgNoSpecimenCollection), Toast.LENGTH_LONG).show();
        }

    }


    private void populatePictures(List<SpecimenDTO> specimens) {
    }


    /**
     * Show the details for the given specimen.
     * @param specimenDTO The specimen for which the details should be shown.
     */
    public void showDetails(SpecimenDTO specimenDTO) {
        Intent specimenDetailIntent = new Intent(this, SpecimenDetailsActivity.class);
        specimenDetailIntent.putExtra("SQLITE_SPECIMEN_ID", specimenDTO.getId());
        startActivity(specimenDetailIntent);
    }


    /**
     * Holds the icon and label of one row and is itself the row's click listener.
     */
    class SpecimenViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView imageView;
        private TextView textView;

        public SpecimenViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            imageView = (ImageView) itemView.findViewById(R.id.icon);
            textView = (TextView) itemView.findViewById(R.id.label);
        }

        public void setText(String text) {
            textView.setText(text);
        }

        public void setImage(Bitmap image) {
            imageView.setImageBitmap(image);
        }

        public void setImageLocation(String location) {
            // Glide loads the image from the given location string into this row's icon. Passing
            // the activity ties the request to the activity's lifecycle.
            Glide.with(SpecimenShowRecyclerActivity.this).load(location).into(imageView);
        }

        @Override
        public void onClick(View view) {
            // This is the row's position as currently laid out, used as the index into
            // allSpecimens.
            int layoutPosition = getLayoutPosition();
            SpecimenDTO specimenDTO = allSpecimens.get(layoutPosition);
            // The plant id and a source value are put into a details page address. It is handed to
            // WebViewActivity under PLANT_RESULT_URL.
            String plantResult = "http://www.greenery.example/perl/viewplantdetails.pl?plant_ID=" + specimenDTO.getPlantId() + "&source=mobile";
            Bundle extra = new Bundle();
            extra.putString("PLANT_RESULT_URL", plantResult);
            Intent webViewDetails = new Intent(SpecimenShowRecyclerActivity.this, WebViewActivity.class);
            webViewDetails.putExtras(extra);
            startActivity(webViewDetails);
        }
    }

    class SpecimenAdapter extends RecyclerView.Adapter<SpecimenViewHolder> {

        private List<SpecimenDTO> items;
        private int itemLayout;

        public SpecimenAdapter(List<SpecimenDTO> items, int itemLayout) {
            this.items = items;
            this.itemLayout = itemLayout;
        }

        @Override
        public SpecimenViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows are inflated from the layout given to the constructor, rowlayout here, without
            // being attached to the parent yet.
            View v = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
            return new SpecimenViewHolder(v);
        }

        @Override
        public void onBindViewHolder(SpecimenViewHolder holder, int position) {
            SpecimenDTO specimenDTO = items.get(position);
            holder.setText(specimenDTO.toString());
            // The pictures are fetched from the database each time a row is bound, so scrolling
            // back to a row queries again.
            List<PictureDTO> allPictures = pictureDAO.fetchBySqliteSpecimenId(specimenDTO.getId());
            // only the first picture is shown
            for (PictureDTO i : allPictures ) {
                // Only the picture name is passed as the location. The break after the first
                // picture means only that one is loaded, and a specimen with no pictures starts no
                // load.
                holder.setImageLocation(i.getPictureName());
                break;
            }
        }

        @Override
        public int getItemCount() {
            // The count is taken from the list given at construction, the same list as
            // allSpecimens for the current search.
            return items.size();
        }
    }

}
