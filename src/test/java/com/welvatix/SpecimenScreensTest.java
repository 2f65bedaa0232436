/*
 * Exercises the specimen screens against local SQLite data. Before each test, two specimens are
 * inserted with their cached plants, and one of them gets a small photo file. The tests drive the
 * recycler-based list, the fragment-based collection, the details screen and the plant map. They
 * check row texts, marker texts, started intents and what the server recorded. Map fragments are
 * read through markers, which treats the fragment's view as a ListView whose rows are marker
 * texts.
 */
package com.welvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvatix.dao.OfflinePlantDAO;
import com.welvatix.dao.PictureDAO;
import com.welvatix.dao.SpecimenDAO;
import com.welvatix.dto.PictureDTO;
import com.welvatix.dto.Plant;
import com.welvatix.dto.SpecimenDTO;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** My specimens, the specimen collection, specimen details, the plant map. */
public class SpecimenScreensTest extends ServerTest {

    /**
     * DAOs and the photo file all use this application context, so tests see the same database and
     * files directory.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Plant id 1, no photo.
     */
    private SpecimenDTO maple;
    /**
     * Plant id 0, the only specimen with a picture.
     */
    private SpecimenDTO redbud;

    /**
     * Inserts the plant into the offline cache first, because the specimen stores that row's
     * generated id as its cache plant id. Species "sp" and an empty cultivar give row texts such
     * as "Cercis sp Redbud Redbud by the porch". Every specimen gets the coordinates 39.1, -84.5,
     * which the details screen shows.
     */
    private SpecimenDTO specimen(String genus, String common, int plantId, String description) throws Exception {
        Plant plant = new Plant();
        plant.setGenus(genus);
        plant.setSpecies("sp");
        plant.setCultivar("");
        plant.setCommon(common);
        plant.setPlantId(plantId);
        new OfflinePlantDAO(app).insert(plant);
        SpecimenDTO specimen = new SpecimenDTO();
        specimen.setPlantId(plantId);
        // getId is only meaningful after the insert above; the long id is narrowed to int.
        specimen.setCachePlantId((int) plant.getId());
        specimen.setLatitude(39.1);
        specimen.setLongitude(-84.5);
        specimen.setDescription(description);
        new SpecimenDAO(app).insert(specimen);
        return specimen;
    }

    @Before
    public void localSpecimens() throws Exception {
        maple = specimen("Acer", "Red Maple", 1, "Maple at home");
        redbud = specimen("Cercis", "Redbud", 0, "Redbud by the porch");
        // Three arbitrary bytes, so this is not a decodable image; the upload test expects exactly
        // 3 bytes to reach the server, and the native-graphics test overwrites this file with a
        // real JPEG.
        File photo = new File(app.getFilesDir(), "plantplacesimage0.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[] {1, 2, 3});
        }
        PictureDTO picture = new PictureDTO();
        picture.setDirectory(photo.getParent());
        picture.setPictureName(photo.getName());
        // Linked by redbud's SQLite id, so redbud alone has a picture.
        picture.setSpecimenId((int) redbud.getId());
        new PictureDAO(app).insert(picture);
    }

    /**
     * Only valid when the fragment's root view is a ListView.
     */
    private static List<String> markers(Fragment map) {
        return rows((ListView) map.getView());
    }

    @Test
    public void mySpecimensSearchTapAndMapToggle() {
        // setup drives create, start and resume; the controller is kept so the activity can be
        // recreated at the end.
        ActivityController<SpecimenShowRecyclerActivity> controller = Robolectric.buildActivity(SpecimenShowRecyclerActivity.class).setup();
        SpecimenShowRecyclerActivity activity = controller.get();
        RecyclerView recycler = activity.findViewById(R.id.specimenRecyclerView);
        assertEquals(2, recycler.getAdapter().getItemCount());
        ((TextView) activity.findViewById(R.id.actSearchSpecimens)).setText("redbud");
        // The View parameter is unused when called directly, so null stands in for the clicked
        // button.
        activity.searchSpecimens(null);
        // Without measure and layout the RecyclerView creates no child views and getChildAt(0)
        // would be null.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        // The row yields one line, so one TextView holds genus, species, common name and
        // description.
        assertEquals("Cercis sp Redbud Redbud by the porch\n", texts(recycler.getChildAt(0)));
        // Tapping redbud's row opens the web page for its plant id 0.
        recycler.getChildAt(0).performClick();
        assertEquals("http://www.greenery.example/perl/viewplantdetails.pl?plant_ID=0&source=mobile",
                nextStarted(activity).getStringExtra(WelvaTixActivity.PLANT_RESULT_URL));

        Button toggle = activity.findViewById(R.id.btnViewMapOrList);
        // Two rounds check that the toggle keeps working after returning to the list, not just the
        // first time.
        for (int i = 0; i < 2; i++) {
            toggle.performClick();
            // The fragment swap and marker loading can finish after background work, hence await
            // rather than one idle.
            await(() -> activity.getFragmentManager().findFragmentById(R.id.specimenResults) != null);
            Fragment map = activity.getFragmentManager().findFragmentById(R.id.specimenResults);
            await(() -> markers(map).size() > 0);
            // Marker text is common name, genus and species, then a newline and the description.
            assertEquals("Redbud Cercis sp\nRedbud by the porch", markers(map).get(markers(map).size() - 1));
            assertEquals(View.GONE, recycler.getVisibility());
            toggle.performClick();
            await(() -> activity.getFragmentManager().findFragmentById(R.id.specimenResults) == null);
            assertEquals(View.VISIBLE, recycler.getVisibility());
            assertEquals("View on map", toggle.getText().toString());
        }

        // rotated while the map shows, the toggle still switches
        toggle.performClick();
        // recreate destroys the activity and builds a new one from saved state; the old views are
        // gone, so the button is looked up again.
        SpecimenShowRecyclerActivity turned = controller.recreate().get();
        turned.findViewById(R.id.btnViewMapOrList).performClick();
        assertEquals(View.GONE, turned.findViewById(R.id.specimenRecyclerView).getVisibility());
    }

    @Test
    public void collectionSearchMapAndDetails() {
        ActivityController<SpecimenShowActivity> controller = Robolectric.buildActivity(SpecimenShowActivity.class).setup();
        SpecimenShowActivity activity = controller.get();
        // On this screen the list is a fragment in the same container the map later replaces.
        SpecimenShowFragment list = (SpecimenShowFragment) activity.getFragmentManager().findFragmentById(R.id.specimenResults);
        assertEquals(2, list.getListView().getCount());
        ((TextView) activity.findViewById(R.id.actSearchSpecimens)).setText("maple");
        activity.searchSpecimens(null);
        // The search filters synchronously, so no await is needed here.
        assertEquals(1, list.getListView().getCount());

        activity.toggleView(null);
        Fragment map = activity.getFragmentManager().findFragmentById(R.id.specimenResults);
        // The search term carries over to the map, so only the maple marker appears.
        await(() -> markers(map).size() == 1);
        assertEquals("Red Maple Acer sp\nMaple at home", markers(map).get(0));
        // Tapping the marker opens the web page for maple's plant id 1.
        shadowOf((ListView) map.getView()).performItemClick(0);
        assertEquals("http://www.greenery-catalog.example/perl/viewplantdetails.pl?plant_ID=1&source=mobile",
                nextStarted(activity).getStringExtra(WelvaTixActivity.PLANT_RESULT_URL));

        // back to the list with a term that matches nothing: the list searches and tells
        ((TextView) activity.findViewById(R.id.actSearchSpecimens)).setText("zzz");
        activity.toggleView(null);
        // Idling lets the toast posted by the empty search show before it is read.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("You have no specimens yet.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getListView().getCount());
        ((TextView) activity.findViewById(R.id.actSearchSpecimens)).setText("maple");
        activity.searchSpecimens(null);
        // A list row opens the details screen with the SQLite id extra, unlike a map marker, which
        // opens a web page.
        shadowOf(list.getListView()).performItemClick(0);
        assertEquals(maple.getId(), nextStarted(activity).getLongExtra("SQLITE_SPECIMEN_ID", 0));

        // rotated while the map shows, the toggle goes back to the list
        activity.toggleView(null);
        SpecimenShowActivity turned = controller.recreate().get();
        turned.toggleView(null);
        // After recreation a single toggle is expected to put the list fragment back and reset the
        // button label.
        assertTrue(turned.getFragmentManager().findFragmentById(R.id.specimenResults) instanceof SpecimenShowFragment);
        assertEquals("View on map", ((Button) turned.findViewById(R.id.btnViewMapOrList)).getText().toString());
    }

    @Test
    public void collectionRowsRedrawWithThePhotoOnceItIsLoaded() {
        SpecimenShowActivity activity = Robolectric.buildActivity(SpecimenShowActivity.class).setup().get();
        SpecimenShowFragment list = (SpecimenShowFragment) activity.getFragmentManager().findFragmentById(R.id.specimenResults);
        // An empty search term lists both specimens, maple first, so redbud is item 1.
        activity.searchSpecimens(null);
        // A one-element array, because the anonymous observer can only change a final reference's
        // contents.
        boolean[] redrawn = {false};
        // The photo loads in the background, and the adapter signals when it is ready; the
        // observer turns that signal into a flag for await.
        list.getListAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redrawn[0] = true;
            }
        });
        await(() -> redrawn[0]);
        assertEquals(1, ((SpecimenDTO) list.getListAdapter().getItem(1)).getAllPictures().size());
    }

    @Test
    public void detailsUploadNewPlantSpecimenAndPhotoThenHideAndToggle() throws Exception {
        // commit writes synchronously, so the activity sees the user name and the GPS-image flag
        // when it is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefUserName", "alexis")
                .putBoolean("prefUploadImagesWithGPS", true).commit();
        // The SQLITE_SPECIMEN_ID extra selects redbud, the specimen with a photo.
        SpecimenDetailsActivity activity = Robolectric.buildActivity(SpecimenDetailsActivity.class,
                new Intent().putExtra("SQLITE_SPECIMEN_ID", redbud.getId())).setup().get();
        assertEquals("Lat, Lng:39.1, -84.5", ((TextView) activity.findViewById(R.id.lblLatLng)).getText().toString());
        assertEquals("Redbud by the porch", ((TextView) activity.findViewById(R.id.lblDescription)).getText().toString());
        GridView pictures = ((SpecimenImageGallery) activity.getFragmentManager()
                .findFragmentById(R.id.specimenImageGalleryFragment)).getGvwSpecimenImages();
        assertEquals(1, pictures.getAdapter().getCount());

        activity.findViewById(R.id.btnUpload).performClick();
        // The upload runs in the background; the toast is the only signal of completion.
        await(() -> "Upload complete.".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        SpecimenDTO uploaded = new SpecimenDAO(app).fetchBySqliteId(redbud.getId());
        // A published value of 2 is what a finished upload is expected to leave.
        assertEquals(2, uploaded.getPublished());
        // The plant id is read back from the cached plant row, and the server's plant record under
        // that id must hold the genus at index 2.
        int plantId = new OfflinePlantDAO(app).fetchById(redbud.getCachePlantId()).getPlantId();
        assertEquals("Cercis", server.plants.get(plantId)[2]);
        // The server stores the specimen under the specimen number saved locally, with Plant_ID as
        // text.
        assertEquals(String.valueOf(plantId), server.specimens.get(uploaded.getSpecimen()).get("Plant_ID"));
        // The last photo received is the three-byte file written in setup.
        assertEquals("plantplacesimage0.jpg", server.photos.get(server.photos.size() - 1).name);
        assertEquals(3, server.photos.get(server.photos.size() - 1).bytes.length);

        Button toggle = activity.findViewById(R.id.btnShowOnMap);
        for (int i = 0; i < 2; i++) {
            toggle.performClick();
            // Here the map appears after one idle, without waiting on background work.
            shadowOf(activity.getMainLooper()).idle();
            Fragment map = activity.getFragmentManager().findFragmentById(R.id.fgmSpecimenDetails);
            assertEquals("Redbud Cercis sp\nRedbud by the porch", markers(map).get(0));
            toggle.performClick();
            shadowOf(activity.getMainLooper()).idle();
            assertNull(activity.getFragmentManager().findFragmentById(R.id.fgmSpecimenDetails));
            assertEquals("Show on map", toggle.getText().toString());
        }

        // Hiding redbud leaves maple's id alone among the visible specimens.
        activity.findViewById(R.id.btnHide).performClick();
        assertEquals(Arrays.asList(maple.getId()),
                new SpecimenDAO(app).fetchAllVisible().stream().map(SpecimenDTO::getId).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void detailsGridLaysOutThePhotoFromItsFile() throws Exception {
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // Replaces the three-byte file from setup with a decodable 64 by 64 red image.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "plantplacesimage0.jpg"))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        SpecimenDetailsActivity activity = Robolectric.buildActivity(SpecimenDetailsActivity.class,
                new Intent().putExtra("SQLITE_SPECIMEN_ID", redbud.getId())).setup().get();
        GridView pictures = ((SpecimenImageGallery) activity.getFragmentManager()
                .findFragmentById(R.id.specimenImageGalleryFragment)).getGvwSpecimenImages();
        // One child view means the grid was laid out during setup, with one cell for redbud's
        // picture.
        assertEquals(1, pictures.getChildCount());
        assertNotNull(((ImageView) pictures.getChildAt(0)).getDrawable());
    }

    @Test
    public void plantMapShowsLocalAndNearbyServerSpecimens() {
        // Granted before the build so the activity can ask for location updates when it is
        // created.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapV2Activity activity = Robolectric.buildActivity(MapV2Activity.class).setup().get();
        shadowOf(activity.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.1);
        fix.setLongitude(-84.5);
        // Delivers the fix to registered listeners; it matches the local specimens' coordinates,
        // so nearby server specimens are requested there.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Fragment map = activity.getFragmentManager().findFragmentById(R.id.map);
        // two local specimens and the four server specimens near the fix
        await(() -> markers(map).size() == 6);
        List<String> markers = markers(map);
        assertTrue(markers.toString(), markers.contains("Red Maple Acer sp\nMaple at home"));
        // get() fails the test if no marker starts with that text; indexOf turns the match into a
        // row position for the click.
        int oak = markers.indexOf(markers.stream().filter(m -> m.startsWith("White Oak Quercus alba")).findFirst().get());
        shadowOf((ListView) map.getView()).performItemClick(oak);
        // The oak marker opens the web page for plant id 2, taken from the server's data.
        assertEquals("http://www.greenery.example/perl/viewplantdetails.pl?plant_ID=2&source=mobile",
                nextStarted(activity).getStringExtra(WelvaTixActivity.PLANT_RESULT_URL));
    }
}
