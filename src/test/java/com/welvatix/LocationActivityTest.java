/*
 * Exercises the GPS-a-plant screen. start() grants fine location, stores a user name, builds the
 * activity and then feeds it a GPS fix. answer() clicks a button and delivers a result to the
 * request that click started. The first test saves a specimen with a chosen plant, a server
 * specimen, a photo and a new named location, then checks every stored row through the DAOs. The
 * second test shows that saving without a plant stores nothing, while the photo and account
 * buttons still work.
 */
package com.welvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.welvatix.dao.LocationDAO;
import com.welvatix.dao.PictureDAO;
import com.welvatix.dao.SpecimenDAO;
import com.welvatix.dto.LocationDTO;
import com.welvatix.dto.PictureDTO;
import com.welvatix.dto.Plant;
import com.welvatix.dto.SpecimenDTO;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** GPS a Plant. */
public class LocationActivityTest extends ServerTest {

    /**
     * One application context shared by the preferences and every DAO, so reads see what the
     * screen wrote.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private LocationActivity start() {
        // Permission is granted before the activity is built, so its startup finds location access
        // already allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // "alexis" is the user whose two named locations the test server returns.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefUserName", "alexis").commit();
        LocationActivity activity = Robolectric.buildActivity(LocationActivity.class).setup().get();
        // The fix is pushed after setup, when the screen is already listening; it shows up as
        // "Lat, Lng:39.1, -84.5".
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.1);
        fix.setLongitude(-84.5);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        return activity;
    }

    /**
     * Order matters: the click creates the for-result request, and only then can it be fetched and
     * answered with the matching request code.
     */
    private static void answer(Activity activity, int button, Intent result) {
        activity.findViewById(button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
    }

    @Test
    public void savesSpecimenWithPhotoAndNewLocation() throws Exception {
        // Storage is reported mounted so the photo can be written. With no earlier photos, its
        // sequence number is 0.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LocationActivity activity = start();
        // the user's named locations come from the server
        await(() -> new LocationDAO(app).fetchAll().size() == 2);
        assertEquals("Lat, Lng:39.1, -84.5", ((TextView) activity.findViewById(R.id.lblLatLng)).getText().toString());

        Plant plant = new Plant();
        plant.setPlantId(2);
        plant.setGenus("Quercus");
        SpecimenDTO picked = new SpecimenDTO();
        // The picked server specimen id (7) must end up as the saved row's specimen field.
        picked.setSpecimenId(7);
        answer(activity, R.id.btnSelectPlant, new Intent().putExtra(WelvaTixActivity.POPULATED_PLANT, plant)
                .putExtra(WelvaTixActivity.SELECTED_SPECIMEN, picked));
        // A 40 × 30 blank bitmap is enough for the test; the check is only that the file written
        // is non-empty.
        answer(activity, R.id.btnTakePhoto,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        ((TextView) activity.findViewById(R.id.acpLocationName)).setText("Back yard");
        ((TextView) activity.findViewById(R.id.txtDescription)).setText("By the shed");
        // One click writes the specimen, caches the plant, stores the new location and saves the
        // photo, as the checks below read back.
        activity.findViewById(R.id.btnSave).performClick();

        assertEquals("Specimen saved.", ShadowToast.getTextOfLatestToast());
        List<SpecimenDTO> specimens = new SpecimenDAO(app).fetchAll();
        assertEquals(1, specimens.size());
        SpecimenDTO saved = specimens.get(0);
        assertEquals("By the shed", saved.getDescription());
        assertEquals(2, saved.getPlantId());
        assertEquals(7, saved.getSpecimen());
        assertEquals(39.1, saved.getLatitude(), 0);
        // The chosen plant is copied into the local plant cache, and the specimen points at that
        // cache row through cachePlantId.
        assertEquals("Quercus", new com.welvatix.dao.OfflinePlantDAO(app).fetchById(saved.getCachePlantId()).getGenus());
        // The typed location is new and not yet uploaded, so its server id is 0, and the specimen
        // links to it by its local row id.
        LocationDTO backYard = new LocationDAO(app).fetchByGuid(0).get(0);
        assertEquals("Back yard", backYard.getName());
        assertEquals(backYard.getCacheLocationId(), saved.getLocationCacheID());
        // Pictures are found by the specimen's local row id, not its server id.
        List<PictureDTO> pictures = new PictureDAO(app).fetchBySqliteSpecimenId(saved.getId());
        assertEquals(1, pictures.size());
        File photo = new File(pictures.get(0).getPictureName());
        assertEquals("plantplacesimage0.jpg", photo.getName());
        assertTrue(photo.length() > 0);
        // After a save the form resets, so the plant label shows its empty state again.
        assertEquals("No plant selected", ((TextView) activity.findViewById(R.id.lblSelectPlant)).getText().toString());
    }

    @Test
    public void withoutPlantNothingIsStored() {
        LocationActivity activity = start();
        // Save is checked first, before anything else is touched, so the toast proves no row was
        // written.
        activity.findViewById(R.id.btnSave).performClick();
        assertEquals("You must select a plant first.", ShadowToast.getTextOfLatestToast());
        assertTrue(new SpecimenDAO(app).fetchAll().isEmpty());

        activity.findViewById(R.id.btnTakePhoto).performClick();
        // The photo button opens the camera even with no plant chosen.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        activity.findViewById(R.id.btnCreateAccount).performClick();
        // Create account opens its screen with a plain start, not for a result.
        assertEquals(NewAccountActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }
}
