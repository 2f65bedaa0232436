/*
 * Starts LocationActivity, fires each options-menu item and checks which activity it launches. It
 * also checks that settings entered on the preference screen are read by screens created
 * afterwards. A further test opens help through a started intent handed to WebViewActivity, then
 * shows an alert dialog. Each screen is built with Robolectric's setup, and launches are read back
 * with nextStarted.
 */
package com.welvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.view.Window;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher and its menu, settings, web pages. */
public class StartMenuSettingsWebTest extends ServerTest {

    @Test
    public void launcherMenuOpensEveryScreen() {
        LocationActivity activity = Robolectric.buildActivity(LocationActivity.class).setup().get();
        assertEquals("GPS a Plant", activity.getTitle().toString());
        // items and screens are parallel arrays of nine entries; entry i of one must pair with
        // entry i of the other.
        int[] items = {R.id.mnuHelp, R.id.mnuGpsPlants, R.id.mnuSearch, R.id.mnuPlantSpotter, R.id.mnuColorSearch,
                R.id.mnuPlantMap, R.id.mnuMySpecimens, R.id.mnuSpecimenCollection, R.id.mnuSettings};
        Class<?>[] screens = {WebViewActivity.class, LocationActivity.class, PlantSearchActivity.class,
                PlantSpotterActivity.class, ColorCaptureActivity.class, MapV2Activity.class,
                SpecimenShowRecyclerActivity.class, SpecimenShowActivity.class, WelvaTixPreferenceActivity.class};
        for (int i = 0; i < items.length; i++) {
            // Fires the item as if chosen from the options menu, without opening the menu.
            activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, items[i], 0);
            // nextStarted takes the intent off the queue, so each pass checks only the launch its
            // own item caused.
            assertEquals(screens[i].getName(), nextStarted(activity).getComponent().getClassName());
        }
    }

    @Test
    public void settingsAreReadByTheScreens() {
        // Setting preference values here writes them to shared preferences; activities built after
        // this read them.
        WelvaTixPreferenceActivity settings = Robolectric.buildActivity(WelvaTixPreferenceActivity.class).setup().get();
        ((EditTextPreference) settings.findPreference("prefUserName")).setText("alexis");
        ((EditTextPreference) settings.findPreference("prefGPSInterval")).setText("15");
        ((CheckBoxPreference) settings.findPreference("prefUploadImagesWithGPS")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("prefAutoUploadOverWifi")).setChecked(false);

        LocationActivity screen = Robolectric.buildActivity(LocationActivity.class).setup().get();
        // userName, uploadImage and autoUploadOverWifi are static fields on WelvaTixActivity,
        // while gpsInterval belongs to the screen; the interval typed as the text "15" is read as
        // the int 15.
        assertEquals("alexis", WelvaTixActivity.userName);
        assertEquals(15, screen.gpsInterval);
        assertTrue(WelvaTixActivity.uploadImage);
        assertTrue(!WelvaTixActivity.autoUploadOverWifi);

        PlantSpotterActivity spotter = Robolectric.buildActivity(PlantSpotterActivity.class).setup().get();
        // With these settings the spotter screen shows its re-upload-all button.
        assertEquals(android.view.View.VISIBLE, spotter.findViewById(R.id.btnReUploadAll).getVisibility());
    }

    @Test
    public void helpOpensTheHelpPage() {
        LocationActivity activity = Robolectric.buildActivity(LocationActivity.class).setup().get();
        activity.help(null);
        Intent help = nextStarted(activity);
        // The captured intent feeds WebViewActivity, so the URL it loads comes from what help put
        // into that intent.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, help).setup().get();
        WebView page = web.findViewById(R.id.webViewDetails);
        assertEquals("http://www.leafguide.example/mobilehelp.shtml", shadowOf(page).getLastLoadedUrl());

        activity.showAlert("No GPS", "Turn on location.");
        // Reads the most recently shown AlertDialog through its shadow.
        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("No GPS", alert.getTitle().toString());
        assertEquals("Turn on location.", alert.getMessage().toString());
    }
}
