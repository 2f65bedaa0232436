/*
 * Starts the app as a user would: the plant catalogue server replacement from stubs/ behind Java's
 * http.proxyHost/http.proxyPort settings, then the launcher activity under Robolectric. Prints the
 * texts the screen shows and writes its screenshot to target/start-screen.png.
 * Run: mvn -B test -Dtest=StartApp
 */
package com.welvatix;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import plantserver.PlantServer;

/**
 * Native graphics makes drawing the decor view produce real pixels for the PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Started before the activity so its requests at creation reach the server; finally stops
        // it even when a step fails.
        PlantServer server = PlantServer.startAsProxy();
        try {
            LocationActivity activity = Robolectric.buildActivity(LocationActivity.class).setup().get();
            // Runs posted work so the printed texts and the screenshot show the settled screen.
            shadowOf(Looper.getMainLooper()).idle();
            View screen = activity.getWindow().getDecorView();
            System.out.println("== " + activity.getTitle() + " ==");
            print(screen);
            // Sized to the decor view as laid out by setup; createBitmap rejects a zero width or
            // height.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // A relative path, resolved against the working directory, so target must already
            // exist there.
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/start-screen.png");
        } finally {
            server.stop();
        }
    }

    private static void print(View view) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty TextView prints its hint in brackets instead, such as an unfilled input
            // showing "[hint]".
            boolean empty = textView.getText().length() == 0;
            System.out.println(empty ? "[" + textView.getHint() + "]" : textView.getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
