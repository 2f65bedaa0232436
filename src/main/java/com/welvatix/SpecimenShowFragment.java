package com.welvatix;

import android.app.ListFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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

import java.io.File;
import java.util.List;

/**
 * This class is used to show a list of specimens.
 *
 */
public class SpecimenShowFragment extends ListFragment implements ISpecimenResults {

    // The search term to use to populate the list.
    private String searchTerm;
    // The list of all specimens to be displayed in the list.
    private List<SpecimenDTO> allSpecimens;
    // The service object used to add plant data to the specimens.
    protected IPlantService plantService;
    // The data access object used to get specimen data from the sqlite database.
    protected ISpecimenDAO specimenDAO;
    // The data access object used to access files.
    private IFileDAO fileDAO = new ApplicationFileDAO(getActivity());
    // The data access object used to get the picture data from the sqlite database.
    private IPictureDAO pictureDAO = new PictureDAO(getActivity());

    // The context for this fragment.
    private Context context;


    /**
     * The DAO and service are created only here, so search() needs onCreate to have run first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (context == null) {
            context = this.getActivity();
        }
        specimenDAO = new SpecimenDAO(context);
        plantService = new PlantService(context);
        // The first fill ignores any search term and shows every visible specimen.
        allSpecimens = specimenDAO.fetchAllVisible();
        populateSpecimenList();
    }


    /**
     * Populate the list of specimens in this fragment, and set a custom adapter.
     */
    private void populateSpecimenList() {

        // Add data from SQLite to specimens.
        try {
            // If plant data cannot be added, a toast shows the error and the list is still
            // displayed.
            plantService.populatePlants(allSpecimens);
        } catch (Exception e) {
            Toast.makeText(context, "exception: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        // Notify the user that there are no plants, through the context kept from onCreate.
        if (allSpecimens == null || allSpecimens.size() == 0) {
            Toast.makeText(context, context.getString(R.string.msgNoSpecimenCollection), Toast.LENGTH_LONG).show();
        }

        // The icon picture is populated later in the application execution.
        setListAdapter(new SpecimenArrayAdapter(context, allSpecimens));

        populatePictures();
    }


    /**
     * Populate the pictures for all the specimens (so the list can be shown).
     */
    private void populatePictures() {
        // Runs on a separate thread so that reading picture files stays off the UI thread. The
        // task keeps the list reference it was given, so a later search that replaces allSpecimens
        // does not affect a task that is already running.
        PopulatePicturesTask populatePictures = new PopulatePicturesTask(context);
        populatePictures.setAllSpecimens(allSpecimens);
        Thread t = new Thread(populatePictures);
        t.start();
    }


    /**
     * When a user clicks an item in the list, show the information for that specimen.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // position indexes allSpecimens, which is the list the adapter was built on.
        SpecimenDTO specimenDTO = allSpecimens.get(position);
        // Requires this fragment to be hosted by SpecimenShowActivity.
        SpecimenShowActivity activity = (SpecimenShowActivity) getActivity();
        activity.showDetails(specimenDTO);
    }


    /**
     * Get the search term used to filter the list of specimens.
     * @return The current search term for the specimens.
     */
    @Override
    public String getSearchTerm() {
        return searchTerm;
    }


    /**
     * Set the current search term for the specimens.
     * @param searchTerm The current search term for the specimens.
     */
    @Override
    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }


    /**
     * Search the specimens for particular ones that match the search term.  The search hits the SQLite
     * database on the client side device.
     */
    @Override
    public void search() {
        // setSearchTerm must be called first. An empty term returns every visible specimen instead
        // of filtering.
        if (searchTerm.isEmpty()) {
            allSpecimens = specimenDAO.fetchAllVisible();
        } else {
            allSpecimens = specimenDAO.fetchAllVisibleBySearchTerm(searchTerm);
        }
        populateSpecimenList();
    }


    /**
     * An array adapter backed by the collection of data from SQLite.
     *
     */
    class SpecimenArrayAdapter extends ArrayAdapter<SpecimenDTO> {
        /** The context for the adapter. */
        private Context context;
        /** The list of values for this array adapter. */
        private List<SpecimenDTO> values;


        /**
         * Constructor for the specimen array list adapter, passing in the context and values for the adapter.
         * @param context The context for the adapter.
         * @param values The list of values for the adapter.
         */
        public SpecimenArrayAdapter(Context context, List<SpecimenDTO> values) {
            super(context, R.layout.rowlayout, values);
            this.context = context;
            this.values = values;
        }


        /**
         * Create a row in the specimens array list.  This includes the picture and the text for the row.
         * @param position The position of the row within the array list.
         * @param convertView The view that is being converted (usually null).
         * @param parent The parent of the converted view.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, so no icon from an earlier row is carried over.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.rowlayout, parent, false);
            TextView textView = (TextView) rowView.findViewById(R.id.label);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);

            textView.setText(values.get(position).toString());
            try {   // show the first picture whose bitmap has been loaded by PopulatePicturesTask
                // A specimen with no loaded bitmap keeps the layout's default icon. Any exception
                // is shown in a toast, and the row is still returned.
                List<PictureDTO> allPictures = values.get(position).getAllPictures();
                for (PictureDTO pictureDTO : allPictures) {
                    if ( pictureDTO.getBitmap() != null ) {
                        imageView.setImageBitmap(pictureDTO.getBitmap());
                        break;
                    }
                }
            }
            catch(Exception e) {
                Toast.makeText(getActivity(), "exception: " + e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }

            return rowView;
        }


    }


    /**
     * Populate the pictures for each specimen.  This loads the bitmap of the first picture of each
     * specimen, so the list can show it as an icon.
     *
     */
    class PopulatePicturesTask implements Runnable {

        /** The list of all specimens to be placed in the list. */
        List<SpecimenDTO> allSpecimens;

        /** The data access object used to get the picture data for specimens. */
        private IPictureDAO pictureDAO;


        /**
         * Constructor which passes in the context.  The context is used to create the DAO.
         * @param ctx The context for the DAO.
         */
        public PopulatePicturesTask(Context ctx) {
            // The task builds its own picture DAO from the given context.
            pictureDAO = new PictureDAO(ctx);
        }


        /**
         * Get the list of all specimens (each with its respective pictures).
         * @return The list of all specimens.
         */
        public List<SpecimenDTO> getAllSpecimens() {
            return allSpecimens;
        }


        /**
         * Set the list of all specimens, so that the pictures can be retrieved for each one.
         * @param allSpecimens The list of all specimens (this populates the array adapter).
         */
        public void setAllSpecimens(List<SpecimenDTO> allSpecimens) {
            this.allSpecimens = allSpecimens;
        }


        /**
         * Run the populate pictures task, loading the first picture of each specimen.  Only the first
         * specimens in the list, up to a fixed maximum, get a picture.
         */
        @Override
        public void run() {
            try {
                // The counter goes up for every specimen, with or without a picture, and the loop
                // stops once it exceeds 25. So only the first 26 specimens are checked: after the
                // 26th, the count is 26 > 25.
                int numberOfPictures = 0;
                int maxNumberOfPictures = 25;
                for (SpecimenDTO specimen : allSpecimens ) {
                    List<PictureDTO> specimenPictures = pictureDAO.fetchBySqliteSpecimenId(specimen.getId());
                    if ( specimenPictures != null && specimenPictures.size() > 0) {
                        // Only the first picture's file is loaded. The fetched picture list is
                        // attached to the specimen only when that bitmap loads, on the UI thread,
                        // and the list then redraws its rows.
                        PictureDTO pictureDTO = specimenPictures.get(0);
                        File file = new File(pictureDTO.getDirectory(), pictureDTO.getPictureName());
                        try {
                            Bitmap image = fileDAO.loadPublicBitmap(file);
                            if ( image != null ) {
                                pictureDTO.setBitmap(image);
                                final SpecimenDTO shown = specimen;
                                final List<PictureDTO> pictures = specimenPictures;
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        shown.setAllPictures(pictures);
                                        ((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // A file that fails to load is logged, and the loop moves on to the
                            // next specimen.
                            e.printStackTrace();
                        }
                    }
                    if ( ++numberOfPictures > maxNumberOfPictures) {
                        break;  // do not load pictures for the whole list, only the first few
                    }
                }
            } catch (Exception e) {
                // Any other failure ends the whole task and is only logged.
                e.printStackTrace();
            }
        }

    }

}
