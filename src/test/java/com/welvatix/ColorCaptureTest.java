/*
 * Drives the colour-capture screen under Robolectric. A synthetic bitmap is fed back through a
 * faked camera result, and the test waits for the grid of suggested colour tiles. With
 * RETURN_RESULT set, a tile click hands the colour back to the caller. Without it, the click opens
 * the colour-matched plant results, whose row leads to the plant's details page.
 */
package com.welvatix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.GridView;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Colour search. */
public class ColorCaptureTest extends ServerTest {

    /**
     * Each channel is already a multiple of ten, so the suggested bucket, which rounds channels
     * down to tens, equals this exact int.
     */
    private static final int MAPLE_RED = Color.rgb(200, 30, 40);

    /** Takes a photo mostly of maple red and waits for the suggested tiles. */
    private static GridView photograph(ColorCaptureActivity activity) {
        // 60 × 60 = 3600 pixels, nearly all red. The ten grey pixels pass the rule that a colour
        // must appear at least twice, so grey can be dropped only by the catalogue check.
        Bitmap photo = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        photo.eraseColor(MAPLE_RED);
        for (int x = 0; x < 10; x++) {
            photo.setPixel(x, 0, Color.rgb(90, 90, 90));
        }
        // The click must come first so a camera request exists to answer. The bitmap goes back
        // under the "data" extra, where a camera thumbnail result puts it.
        activity.findViewById(R.id.btnTakePhoto).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        GridView tiles = activity.findViewById(R.id.gvwColors);
        // The tiles are filled after the result is handled, not during it, so the test polls until
        // the grid has an adapter.
        await(() -> tiles.getAdapter() != null);
        return tiles;
    }

    @Test
    public void tileGoesBackToTheSearch() {
        // RETURN_RESULT true makes a tile click finish with the colour instead of opening the
        // plant search.
        ColorCaptureActivity activity = Robolectric.buildActivity(ColorCaptureActivity.class,
                new Intent().putExtra(WelvaTixActivity.RETURN_RESULT, true)).setup().get();
        GridView tiles = photograph(activity);
        // grey is no colour of the catalogue's photos, so only the red remains
        assertEquals(1, tiles.getAdapter().getCount());
        assertEquals(MAPLE_RED, tiles.getAdapter().getItem(0));
        shadowOf(tiles).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The colour comes back as a plain int extra, with 0 as the fallback if the extra is
        // missing.
        assertEquals(MAPLE_RED, shadowOf(activity).getResultIntent().getIntExtra(WelvaTixActivity.COLOR_RESULT, 0));
    }

    @Test
    public void tileListsColourMatchedPlants() {
        // Built without RETURN_RESULT, so the tile click starts a new activity, and that intent is
        // replayed into PlantImageResultsActivity.
        ColorCaptureActivity activity = Robolectric.buildActivity(ColorCaptureActivity.class).setup().get();
        shadowOf(photograph(activity)).performItemClick(0);
        Intent matches = nextStarted(activity);
        PlantImageResultsActivity results = Robolectric.buildActivity(PlantImageResultsActivity.class, matches)
                .setup().get();
        ListView list = results.getListView();
        await(() -> list.getAdapter() != null);
        assertEquals(Arrays.asList("Acer rubrum October Glory Red Maple"), rows(list));
        shadowOf(list).performItemClick(0);
        // The details address carries the row's plant id and source=mobile.
        assertEquals("http://www.leafguide.example/perl/viewplantdetails.pl?plant_ID=1&source=mobile",
                nextStarted(results).getStringExtra(WelvaTixActivity.PLANT_RESULT_URL));
    }
}
