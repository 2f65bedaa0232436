/*
 * Follows the search screens end to end. A name search opens parcelable results whose row leads to
 * the details page, and the results are cached. A plant's specimen list offers an add row first
 * and hands back the chosen server specimen. A plant with no server specimens comes back at once
 * as new, or with an error toast if the request fails. From plant results, the add row opens the
 * add form, whose saved plant flows back out through the results screen.
 */
package com.welvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.welvatix.dao.OfflinePlantDAO;
import com.welvatix.dto.Plant;
import com.welvatix.dto.SpecimenDTO;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Plant search, adding a plant, the specimens of a plant. */
public class PlantSearchFlowTest extends ServerTest {

    private static void click(ListView list, int position) {
        // Positions count the add rows too, which sit first in specimen lists and last in plant
        // lists.
        shadowOf(list).performItemClick(position);
    }

    @Test
    public void searchFromTheMenuShowsPlantsAndTheirDetailsPage() {
        // SHOW_PLANT_DETAILS makes the search open the parcelable results with a plain start, and
        // their rows lead to the details page.
        PlantSearchActivity search = Robolectric.buildActivity(PlantSearchActivity.class,
                new Intent().putExtra(WelvaTixActivity.SHOW_PLANT_DETAILS, true)).setup().get();
        ((TextView) search.findViewById(R.id.acpCombinedName)).setText("MAPLE");
        search.findViewById(R.id.btnSearch).performClick();
        // A one-slot array lets the polling lambda store the intent, since captured locals must be
        // effectively final.
        Intent[] results = new Intent[1];
        await(() -> (results[0] = nextStarted(search)) != null);

        PlantParcelableResultsActivity list = Robolectric.buildActivity(PlantParcelableResultsActivity.class, results[0])
                .setup().get();
        // Rows join genus, species, cultivar and common name with spaces.
        assertEquals(Arrays.asList("Acer rubrum October Glory Red Maple"), rows(list.getListView()));
        click(list.getListView(), 0);
        assertEquals("http://www.leafguide.example/perl/viewplantdetails.pl?plant_ID=1&source=mobile",
                nextStarted(list).getStringExtra(WelvaTixActivity.PLANT_RESULT_URL));
        // the results are cached locally
        await(() -> new OfflinePlantDAO(RuntimeEnvironment.getApplication()).fetchAllGuids().contains(1));
    }

    @Test
    public void chosenServerSpecimenIsHandedBack() {
        Plant oak = new Plant();
        oak.setPlantId(2);
        SpecimenResultsActivity specimens = Robolectric.buildActivity(SpecimenResultsActivity.class,
                new Intent().putExtra(WelvaTixActivity.POPULATED_PLANT, oak)).setup().get();
        await(() -> specimens.getListAdapter() != null);
        // The add row leads, then server specimens by their name, so the first real specimen sits
        // at position 1.
        assertEquals(Arrays.asList("Add a New Specimen", "Old oak on the hill"), rows(specimens.getListView()));

        click(specimens.getListView(), 1);
        Intent chosen = shadowOf(specimens).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(specimens).getResultCode());
        // Both the picked specimen (server id 2) and the plant go back, so the caller can fill
        // both.
        assertEquals(2, ((SpecimenDTO) chosen.getSerializableExtra(WelvaTixActivity.SELECTED_SPECIMEN)).getSpecimen());
        assertEquals(2, ((Plant) chosen.getSerializableExtra(WelvaTixActivity.POPULATED_PLANT)).getPlantId());
    }

    @Test
    public void plantWithoutServerSpecimensIsHandedBackAsNew() {
        Plant apple = new Plant();
        apple.setPlantId(3);
        SpecimenResultsActivity specimens = Robolectric.buildActivity(SpecimenResultsActivity.class,
                new Intent().putExtra(WelvaTixActivity.POPULATED_PLANT, apple)).setup().get();
        // Plant 3 has no server specimens, so the screen finishes with no SELECTED_SPECIMEN, which
        // means a new specimen.
        await(specimens::isFinishing);
        assertNull(shadowOf(specimens).getResultIntent().getSerializableExtra(WelvaTixActivity.SELECTED_SPECIMEN));

        // After this property change the second run's request is expected to fail, so it finishes
        // with the error toast instead.
        System.setProperty("http.proxyPort", "1");
        SpecimenResultsActivity offline = Robolectric.buildActivity(SpecimenResultsActivity.class,
                new Intent().putExtra(WelvaTixActivity.POPULATED_PLANT, apple)).setup().get();
        await(offline::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to find specimens for this plant: "));
    }

    @Test
    public void newPlantIsAddedFromTheResultsAndHandedBack() throws Exception {
        PlantResultsActivity results = Robolectric.buildActivity(PlantResultsActivity.class,
                new Intent().putExtra(WelvaTixActivity.PLANT_SEARCH, new com.welvatix.dto.PlantSearch())).setup().get();
        await(() -> results.getListAdapter() != null);
        List<String> rows = rows(results.getListView());
        // The exact match includes the three trailing spaces.
        assertEquals("Add a new plant   ", rows.get(rows.size() - 1));
        click(results.getListView(), rows.size() - 1);
        // The add row opens the form for a result, so the results screen can pass the new plant
        // on.
        ShadowActivity.IntentForResult add = shadowOf(results).getNextStartedActivityForResult();

        PlantAddActivity form = Robolectric.buildActivity(PlantAddActivity.class, add.intent).setup().get();
        View advanced = form.findViewById(R.id.tblAdvanced);
        // The button toggles: the first click shows the advanced table, and the click after save
        // hides it.
        form.findViewById(R.id.btnShowAdvanced).performClick();
        assertEquals(View.VISIBLE, advanced.getVisibility());
        ((TextView) form.findViewById(R.id.acpGenus)).setText("Cercis");
        ((TextView) form.findViewById(R.id.txtSpecies)).setText("canadensis");
        ((TextView) form.findViewById(R.id.txtCommonName)).setText("Redbud");
        ((TextView) form.findViewById(R.id.txtFamily)).setText("Fabaceae");
        ((TextView) form.findViewById(R.id.txtMaxHeight)).setText("30");
        ((RatingBar) form.findViewById(R.id.ratFullSun)).setRating(4);
        // Saving writes the plant to the local cache and sets the result before anything else
        // happens.
        form.findViewById(R.id.btnSave).performClick();
        form.findViewById(R.id.btnShowAdvanced).performClick();
        assertEquals(View.GONE, advanced.getVisibility());

        Plant saved = (Plant) shadowOf(form).getResultIntent().getSerializableExtra(WelvaTixActivity.POPULATED_PLANT);
        assertEquals("Fabaceae", saved.getFamily());
        // The rating bar's value is kept as a float: 4 stars give 4f.
        assertEquals(4f, saved.getFullSun(), 0);
        // The id on the result is the local cache row, through which the stored max height of 30
        // is read back.
        assertEquals(30, new OfflinePlantDAO(RuntimeEnvironment.getApplication()).fetchById((int) saved.getId()).getMaxHeight());
        assertTrue(saved.getId() > 0);

        // Replaying the form's result into the results screen makes it finish and pass the same
        // plant up.
        shadowOf(results).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        assertTrue(results.isFinishing());
        assertEquals("Cercis", ((Plant) shadowOf(results).getResultIntent()
                .getSerializableExtra(WelvaTixActivity.POPULATED_PLANT)).getGenus());
    }
}
