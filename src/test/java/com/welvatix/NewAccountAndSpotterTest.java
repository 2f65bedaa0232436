/*
 * Covers the new-account screen and the plant spotter. The account test checks blank-name refusal,
 * then a save that reaches the server once and keeps the name in preferences. The spotter test
 * refuses both actions without a plant, takes a plant from the search screen, rejects a bad
 * quantity, then sends a sale entry and a bloom range. Last, it re-uploads all local specimens,
 * including one already published. Saves finish off the click, so each outcome is awaited.
 */
package com.welvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.DatePicker;
import android.widget.TextView;

import com.welvatix.dao.SpecimenDAO;
import com.welvatix.dto.Plant;
import com.welvatix.dto.SpecimenDTO;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** A new account, and the plant spotter. */
public class NewAccountAndSpotterTest extends ServerTest {

    @Test
    public void newAccountIsSentAndKept() {
        NewAccountActivity activity = Robolectric.buildActivity(NewAccountActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.txtUserName)).setText("   ");
        // The value is three spaces, so a name made only of spaces counts as empty.
        activity.findViewById(R.id.btnSaveNewUser).performClick();
        assertEquals("You must enter a user name.", ShadowToast.getTextOfLatestToast());

        ((TextView) activity.findViewById(R.id.txtUserName)).setText("robin");
        ((TextView) activity.findViewById(R.id.txtEmail)).setText("robin@example.com");
        activity.findViewById(R.id.btnSaveNewUser).performClick();
        // The save completes after the click returns, so the test waits for the screen to finish
        // before reading the toast.
        await(activity::isFinishing);
        assertEquals("User saved.", ShadowToast.getTextOfLatestToast());
        assertTrue(server.users.contains("robin"));
        // Exactly one saveuser.pl request: the refused blank attempt sent nothing.
        assertEquals(1, server.requests.stream().filter(r -> r.contains("saveuser.pl")).count());
        assertEquals("robin", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("prefUserName", null));
    }

    @Test
    public void spotterSendsSaleAndBloomDateOfTheChosenPlantAndReUploadsAll() throws Exception {
        // The spotter sends on behalf of the stored user, so the name is set before the screen is
        // built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("prefUserName", "alexis").commit();
        SpecimenDTO published = new SpecimenDTO();
        published.setPlantId(1);
        published.setSpecimen(2);
        published.setDescription("Old oak, again");
        // A specimen already holding server id 2 lets re-upload all prove it also sends rows that
        // were published before.
        new SpecimenDAO(RuntimeEnvironment.getApplication()).insert(published);
        PlantSpotterActivity activity = Robolectric.buildActivity(PlantSpotterActivity.class).setup().get();
        activity.findViewById(R.id.btnSaveSpotter).performClick();
        assertEquals("You must select a plant first.", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btnSubmitBloomDate).performClick();
        // Each action checks for a plant on its own, each with its own message.
        assertEquals("You must select a plant before submitting a bloom date.", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btnSelectPlant).performClick();
        ShadowActivity.IntentForResult search = shadowOf(activity).getNextStartedActivityForResult();
        // NEXT tells the plant search which screen the chosen plant is for.
        assertEquals("PLANT_SPOTTER", search.intent.getStringExtra("NEXT"));
        Plant plant = new Plant();
        plant.setPlantId(4);
        plant.setGenus("Echinacea");
        shadowOf(activity).receiveResult(search.intent, Activity.RESULT_OK,
                new Intent().putExtra(WelvaTixActivity.POPULATED_PLANT, plant));

        ((TextView) activity.findViewById(R.id.txtVendor)).setText("Green Acres");
        ((TextView) activity.findViewById(R.id.txtPrice)).setText("12.50");
        ((TextView) activity.findViewById(R.id.txtQuantity)).setText("1.5");
        activity.findViewById(R.id.btnSaveSpotter).performClick();
        // "1.5" fails as a quantity while "12.50" passes as a price, so quantity takes whole
        // numbers only; the failure text follows a fixed prefix.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to save. Message: "));
        ((TextView) activity.findViewById(R.id.txtQuantity)).setText("3");
        ((TextView) activity.findViewById(R.id.txtSize)).setText("1");
        activity.findViewById(R.id.btnSaveSpotter).performClick();
        await(() -> "Plant information saved.".equals(ShadowToast.getTextOfLatestToast()));
        // Values reach the server as the typed text, so Price stays "12.50" rather than a
        // reformatted number.
        Map<String, String> spotted = server.spotters.get(0);
        assertEquals("4", spotted.get("Plant_ID"));
        assertEquals("Green Acres", spotted.get("Vendor"));
        assertEquals("12.50", spotted.get("Price"));
        assertEquals("3", spotted.get("Quantity"));

        ((DatePicker) activity.findViewById(R.id.datBloomStarted)).updateDate(2026, 6, 1);
        ((DatePicker) activity.findViewById(R.id.datBloomEnded)).updateDate(2026, 7, 10);
        // The count is taken before the click, so the new record is read at that index and not
        // confused with earlier ones.
        int blooms = server.blooms.size();
        activity.findViewById(R.id.btnSubmitBloomDate).performClick();
        await(() -> "Bloom date saved.".equals(ShadowToast.getTextOfLatestToast()));
        int[] bloom = server.blooms.get(blooms);
        // DatePicker months start at 0, but the sent months start at 1. Picker month 6, day 1
        // becomes begin day 1, month 7; picker month 7, day 10 becomes end day 10, month 8; so
        // plant 4 reads "4 1 7 10 8".
        assertEquals("plant, begin day and month, end day and month", "4 1 7 10 8",
                bloom[0] + " " + bloom[1] + " " + bloom[2] + " " + bloom[3] + " " + bloom[4]);

        activity.findViewById(R.id.btnReUploadAll).performClick();
        // Success shows as server specimen 2 taking the local description, so the re-upload
        // overwrites by server id.
        await(() -> "Old oak, again".equals(server.specimens.get(2).get("Description")));
    }
}
