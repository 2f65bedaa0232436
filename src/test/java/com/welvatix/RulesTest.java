/*
 * Checks the rules beneath the screens. It covers server search by features and colour, specimens
 * near a point, and a plant with no specimens. It covers the month sent by a bloom search, and the
 * local cache fallback when the server is unreachable. It also tests upload order and account
 * checks, location sync and upload, photo numbering, and the colour bucket rules. Each test uses
 * the shared application context and the test server.
 */
package com.welvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;

import com.welvatix.dao.LocationDAO;
import com.welvatix.dao.OfflinePlantDAO;
import com.welvatix.dao.OnlinePlantDAO;
import com.welvatix.dao.PictureDAO;
import com.welvatix.dao.SpecimenDAO;
import com.welvatix.dto.LocationDTO;
import com.welvatix.dto.PictureDTO;
import com.welvatix.dto.Plant;
import com.welvatix.dto.PlantParcelable;
import com.welvatix.dto.PlantSearch;
import com.welvatix.dto.SpecimenDTO;
import com.welvatix.service.ColorService;
import com.welvatix.service.FileService;
import com.welvatix.service.PlantService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The rules and error paths the screens rest on. */
public class RulesTest extends ServerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sorting makes comparisons independent of the order the server or cache returns plants in.
     */
    private static List<String> commons(List<? extends Plant> plants) {
        return plants.stream().map(Plant::getCommon).sorted().collect(Collectors.toList());
    }

    /**
     * Cultivar is set to empty text, not left null, so name-based matching and row text have a
     * value to use.
     */
    private static PlantParcelable plant(String genus, String species, String common, int plantId) {
        PlantParcelable plant = new PlantParcelable();
        plant.setGenus(genus);
        plant.setSpecies(species);
        plant.setCultivar("");
        plant.setCommon(common);
        plant.setPlantId(plantId);
        return plant;
    }

    @Test
    public void serverSearchByFeaturesColourAndSpecimens() throws Exception {
        OnlinePlantDAO online = new OnlinePlantDAO(app);
        PlantSearch edible = new PlantSearch();
        // An empty combined name adds no name filter, so only the edible flag narrows the result
        // to Apple and Sunflower.
        edible.setCombinedName("");
        edible.setEdible(true);
        assertEquals(Arrays.asList("Apple", "Sunflower"), commons(online.fetchByPlantSearch(edible)));
        PlantSearch purple = new PlantSearch();
        purple.setCombinedName("");
        // The search colour is a raw RGB int (150, 60, 170); only Purple Coneflower matches it.
        purple.setColor(Color.rgb(150, 60, 170));
        assertEquals(Arrays.asList("Purple Coneflower"), commons(online.fetchByPlantSearch(purple)));
        assertEquals("White Oak", online.fetchById(2).getCommon());

        SpecimenDAO specimens = new SpecimenDAO(app);
        // 0.0015 is the search distance around the point. The second hit lies at longitude
        // -84.499, 0.001 from -84.5, so it falls inside.
        List<SpecimenDTO> near = specimens.fetchSpecimens(39.1, -84.5, 0.0015);
        assertEquals(Arrays.asList(1, 4), near.stream().map(SpecimenDTO::getPlantId).collect(Collectors.toList()));
        // Exact comparison (delta 0) shows the longitude arrives unrounded.
        assertEquals(-84.499, near.get(1).getLongitude(), 0);
        Plant apple = online.fetchById(3);
        specimens.populateSpecimens(apple, "alexis", "");
        // A plant without specimens gets an empty list, not null, so callers can loop without a
        // check.
        assertTrue("a plant without specimens gets none", apple.getSpecimens().isEmpty());
    }

    @Test
    public void bloomDateSearchSendsTheCalendarMonth() {
        PlantSearchActivity search = Robolectric.buildActivity(PlantSearchActivity.class,
                new Intent().putExtra(WelvaTixActivity.SHOW_PLANT_DETAILS, true)).setup().get();
        ((CheckBox) search.findViewById(R.id.cbkSearchByBloomDate)).setChecked(true);
        ((DatePicker) search.findViewById(R.id.dpkBloomDate)).updateDate(2026, 6, 20);
        // Picker month 6 is the seventh month, and searching with it returns exactly the two
        // plants listed.
        search.findViewById(R.id.btnSearch).performClick();
        Intent[] results = new Intent[1];
        await(() -> (results[0] = nextStarted(search)) != null);
        ListView list = Robolectric.buildActivity(PlantParcelableResultsActivity.class, results[0]).setup().get()
                .getListView();
        // With an empty cultivar, the row join leaves two spaces between species and common name.
        assertEquals(Arrays.asList("Echinacea purpurea  Purple Coneflower", "Helianthus annuus  Sunflower"), rows(list));
    }

    @Test
    public void plantServiceFallsBackToTheLocalCacheWhenTheServerFails() throws Exception {
        OfflinePlantDAO offline = new OfflinePlantDAO(app);
        offline.insert(plant("Quercus", "alba", "White Oak", 2));
        offline.insert(plant("Acer", "rubrum", "Red Maple", 1));
        // The cache is filled before the server is cut off, so every lookup below can only come
        // from the cache.
        System.setProperty("http.proxyPort", "1");
        PlantService service = new PlantService(app);
        PlantSearch byLatinName = new PlantSearch();
        // Lower-case genus plus species matches "Quercus alba", and upper-case "MAPLE" matches the
        // common name "Red Maple", so the cache match ignores case.
        byLatinName.setCombinedName("quercus alba");
        assertEquals(Arrays.asList("White Oak"), commons(service.fetchByPlantSearch(byLatinName)));
        PlantSearch byCommonName = new PlantSearch();
        byCommonName.setCombinedName("MAPLE");
        assertEquals(Arrays.asList("Red Maple"), commons(service.fetchByPlantSearch(byCommonName)));
        assertEquals("Red Maple", service.fetchByWelvaTixId(1).getCommon());
        // Colour matching has no cache fallback, so a server failure surfaces as an exception.
        assertThrows(Exception.class, () -> service.findColorMatch(200, 30, 40, 10));
    }

    @Test
    public void uploadSendsNewPlantFirstAndNeedsAnAccount() throws Exception {
        OfflinePlantDAO offline = new OfflinePlantDAO(app);
        // Plant id 0 marks a plant known only to the local cache.
        PlantParcelable redbud = plant("Cercis", "canadensis", "Redbud", 0);
        offline.insert(redbud);
        SpecimenDTO specimen = new SpecimenDTO();
        // The specimen refers to the plant only by its cache row, so upload must send the plant
        // first to learn its server id.
        specimen.setCachePlantId((int) redbud.getId());
        SpecimenDAO specimens = new SpecimenDAO(app);
        specimens.insert(specimen);
        // The stored row is re-read so later checks compare against what the database holds.
        specimen = specimens.fetchBySqliteId(specimen.getId());

        SpecimenDTO unsent = specimen;
        // An unknown user makes the first upload throw, and the published flag stays 0, so nothing
        // is marked sent on failure.
        Exception refused = assertThrows(Exception.class, () -> specimens.uploadSpecimen("nobody", "", unsent, false));
        assertTrue(refused.getMessage().contains("You must have an account"));
        assertEquals(0, specimens.fetchBySqliteId(specimen.getId()).getPublished());

        assertEquals("SUCCESS", specimens.uploadSpecimen("alexis", "", specimen, false));
        // Upload order: the plant gets server id 6, which is written back to its cache row. Then
        // the specimen is sent with Plant_ID "6", gets server id 5 and is marked published.
        assertEquals(6, offline.fetchById((int) redbud.getId()).getPlantId());
        assertEquals("Cercis", server.plants.get(6)[2]);
        SpecimenDTO published = specimens.fetchBySqliteId(specimen.getId());
        assertEquals(1, published.getPublished());
        assertEquals(5, published.getSpecimen());
        assertEquals("6", server.specimens.get(5).get("Plant_ID"));
        File photo = new File(app.getFilesDir(), "plantplacesimage3.jpg");
        photo.createNewFile();
        PictureDTO picture = new PictureDTO();
        picture.setDirectory(photo.getParent());
        picture.setPictureName(photo.getName());
        // The picture links to the specimen's local row id, as the picture DAO expects.
        picture.setSpecimenId((int) specimen.getId());
        new PictureDAO(app).insert(picture);
        // For this already published specimen, the unknown user gets the "Not Authorized" string
        // back instead of an exception.
        assertEquals("Not Authorized", specimens.uploadSpecimen("nobody", "", published, true));
        // The last photo the server saw carries server id 5, so the local row id is swapped for
        // the server id when sending.
        assertEquals("photo of the specimen's server id", 5, server.photos.get(server.photos.size() - 1).specimenId);

        SpecimenDTO maple = new SpecimenDTO();
        maple.setPlantId(1);
        specimens.insert(maple);
        // Both the unpublished-only and the all-specimens uploads return "Not Authorized" for an
        // unknown user.
        assertEquals("Not Authorized", specimens.uploadSpecimens("nobody", "", false));
        assertEquals("Not Authorized", specimens.uploadAllSpecimens("nobody", "", false));
        server.users.add("Mary Ann");
        assertEquals("SUCCESS", specimens.uploadSpecimens("Mary Ann", "", false));
        // A name with a space reaches the server intact.
        assertEquals("Mary Ann", server.specimens.get(6).get("UserName"));
    }

    @Test
    public void locationsSynchronizeOnceAndNewOnesUploadWithTheirServerId() throws Exception {
        LocationDAO locations = new LocationDAO(app);
        locations.setUserName("alexis");
        locations.synchronize();
        // The second sync adds nothing, so names already held locally are not duplicated.
        locations.synchronize();
        assertEquals(Arrays.asList("Eden Park", "Krohn Garden"),
                locations.fetchAll().stream().map(LocationDTO::getName).collect(Collectors.toList()));
        locations.setUserName("nobody");
        // A user with no server locations leaves the count at 2, so sync adds but never removes.
        locations.synchronize();
        assertEquals(2, locations.count());

        LocationDTO backYard = new LocationDTO();
        backYard.setName("Back yard");
        backYard.setAddress("");
        backYard.setLatitude("39.2");
        backYard.setLongitude("-84.4");
        locations.insert(backYard);
        // A freshly inserted location has server id 0 until it is uploaded.
        assertEquals("not uploaded yet", 0, locations.fetchGUIDForCacheId((int) backYard.getCacheLocationId()));
        locations.uploadNewLocations();
        // The upload stores the server's id (3) against the same local row.
        assertEquals(3, locations.fetchGUIDForCacheId((int) backYard.getCacheLocationId()));
        assertEquals("Back yard", server.locations.get(3)[1]);
        server.locations.put(9, new String[] {"Mary Ann", "Her garden", "12 Elm St"});
        locations.setUserName("Mary Ann");
        // Location 9 belongs to "Mary Ann", so syncing as her adds exactly that one, giving 4.
        locations.synchronize();
        assertEquals(4, locations.count());
    }

    @Test
    public void photosAreNumberedAfterTheHighestOfTheirName() throws Exception {
        File directory = new File(app.getFilesDir(), "photos");
        directory.mkdirs();
        FileService files = new FileService(app);
        // An empty directory starts the sequence at 0.
        assertEquals(0, files.getNextSequenceNumber(directory, "plantplacesimage", ".jpg"));
        for (String name : new String[] {"plantplacesimage0.jpg", "plantplacesimage7.jpg", "other12.jpg"}) {
            new File(directory, name).createNewFile();
        }
        // The result is the highest matching number plus one (7 + 1 = 8), not a file count.
        // "other12.jpg" is skipped because its prefix differs.
        assertEquals(8, files.getNextSequenceNumber(directory, "plantplacesimage", ".jpg"));
    }

    @Test
    public void colourBucketsNeedTwoCountsChannelsOfTenAndAnAvailableColour() {
        ColorService colors = new ColorService();
        Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(123, 57, 201));
        // Channels round down to tens: (123, 57, 201) becomes (120, 50, 200). A null table with
        // false applies no availability check.
        assertEquals(Collections.singletonList(Color.rgb(120, 50, 200)), colors.suggestColor(photo, null, false));
        boolean[][][] available = new boolean[26][26][26];
        assertTrue(colors.suggestColor(photo, available, true).isEmpty());
        // The table is indexed by channel / 10, so bucket (120, 50, 200) sits at [12][5][20]. Each
        // axis has 26 slots, since 255 / 10 = 25.
        available[12][5][20] = true;
        assertEquals(1, colors.suggestColor(photo, available, true).size());

        photo.eraseColor(Color.rgb(255, 0, 0));
        // Green and blue are 0, under 10, so the bucket is never suggested however many pixels it
        // has.
        assertTrue("a channel below 10 is never suggested", colors.suggestColor(photo, null, false).isEmpty());
        Bitmap twoPixels = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        twoPixels.setPixel(0, 0, Color.rgb(100, 100, 100));
        twoPixels.setPixel(1, 0, Color.rgb(200, 200, 200));
        // Two colours seen once each give nothing, because a bucket needs at least two pixels.
        assertEquals("each colour counted once", new ArrayList<Integer>(), colors.suggestColor(twoPixels, null, false));

        Bitmap large = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        large.eraseColor(Color.rgb(123, 57, 201));
        // A 300 × 300 bitmap still yields the single bucket, so the counting copes with many
        // pixels.
        assertEquals("112,500 samples of one colour", Collections.singletonList(Color.rgb(120, 50, 200)),
                colors.suggestColor(large, null, false));
        Bitmap threeColours = Bitmap.createBitmap(9, 1, Bitmap.Config.ARGB_8888);
        int[] counts = {4, 3, 2};
        // Nine pixels split as 4, 3 and 2 across red 100, 150 and 200. The smallest group still
        // has two pixels, so all three buckets qualify.
        for (int colour = 0, x = 0; colour < 3; colour++) {
            for (int n = 0; n < counts[colour]; n++) {
                threeColours.setPixel(x++, 0, Color.rgb(100 + 50 * colour, 100, 100));
            }
        }
        assertEquals("every colour counted twice or more", Arrays.asList(Color.rgb(100, 100, 100),
                Color.rgb(150, 100, 100), Color.rgb(200, 100, 100)), colors.suggestColor(threeColours, null, false));
    }
}
