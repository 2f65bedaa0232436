/*
 * A Robolectric JUnit base class that gives every test a fresh PlantServer: startAsProxy runs
 * before each test, and the server stops after it, so no recorded state carries over between
 * tests. Subclasses read what the server recorded through the protected field. They wait on
 * asynchronous results with await, which pumps the main looper between checks. The other helpers
 * read screens: rows lists adapter items, nextStarted takes the next launched intent, and texts
 * collects text in depth-first order.
 */
package com.welvatix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import plantserver.PlantServer;

/** Runs each test with the plant server replacement behind the HTTP proxy settings. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    /**
     * Assigned anew before each test; subclasses read its plants, specimens, photos and requests
     * to check what the app sent.
     */
    protected PlantServer server;

    @Before
    public void startServer() throws Exception {
        server = PlantServer.startAsProxy();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, letting background work finish. */
    protected static void await(BooleanSupplier condition) {
        // Wall-clock deadline of ten seconds; the condition is checked before the deadline on each
        // pass, so a condition that turns true on the last pass still wins.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs every task queued on the main looper, so callbacks posted back from background
            // threads are delivered before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // Sleeping gives background threads time to make progress between passes; an
                // interrupt becomes a test failure rather than being swallowed.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * An unset adapter yields an empty list, so polling with await sees size 0 instead of failing;
     * each item goes through String.valueOf.
     */
    protected static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        if (list.getAdapter() != null) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                rows.add(String.valueOf(list.getAdapter().getItem(i)));
            }
        }
        return rows;
    }

    /**
     * Each call takes one intent off Robolectric's queue of started activities, so consecutive
     * calls see consecutive launches.
     */
    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Every text on the screen, in order. */
    protected static String texts(View view) {
        // Pre-order walk: a TextView's own text comes first, each followed by a newline, then its
        // children in index order; buttons count too, as they are TextViews.
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
