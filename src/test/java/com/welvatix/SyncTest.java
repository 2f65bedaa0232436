/*
 * Checks sync driven by broadcasts. With a user name set, there is one unpublished specimen whose
 * plant is cached. A power-connected broadcast on mobile data must send nothing to the server. A
 * connectivity broadcast on Wi-Fi must upload the specimen and grow the offline plant cache to
 * five plants. The active network type is faked through the ConnectivityManager shadow.
 */
package com.welvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.welvatix.dao.OfflinePlantDAO;
import com.welvatix.dao.SpecimenDAO;
import com.welvatix.dto.Plant;
import com.welvatix.dto.SpecimenDTO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Background sync on power and connectivity broadcasts. */
public class SyncTest extends ServerTest {

    /**
     * A connected, available NetworkInfo of the given type with subtype 0.
     */
    private static NetworkInfo network(int type) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
    }

    @Test
    public void uploadsOnPowerAndWifiAndTopsUpThePlantCache() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Written synchronously so the receivers find a user name.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefUserName", "alexis").commit();
        Plant maple = new Plant();
        maple.setPlantId(1);
        // The plant must be inserted first so its generated id exists for the specimen's cache
        // plant id.
        new OfflinePlantDAO(app).insert(maple);
        SpecimenDTO specimen = new SpecimenDTO();
        specimen.setPlantId(1);
        specimen.setCachePlantId((int) maple.getId());
        specimen.setDescription("Maple at home");
        new SpecimenDAO(app).insert(specimen);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // plugged in on a mobile network: nothing is sent
        shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // A condition that is already true idles the main looper once, which delivers the
        // broadcast.
        await(() -> true);
        // Gives any background upload time to reach the server before the check, so a late request
        // would still show up.
        Thread.sleep(300);
        assertTrue(server.requests.toString(), server.requests.isEmpty());

        // then Wi-Fi: the unpublished specimen is uploaded and the plant cache topped up
        shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The upload is done once no unpublished specimen remains locally.
        await(() -> new SpecimenDAO(app).fetchUnpublished().isEmpty());
        // The server recorded the new specimen under key 5.
        assertEquals("Maple at home", server.specimens.get(5).get("Description"));
        // The cache reaches five plants only after plants fetched from the server are added to the
        // one inserted above.
        await(() -> new OfflinePlantDAO(app).countPlants() == 5);
    }
}
