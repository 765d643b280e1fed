/*
 * The start (see README): does the Android host's part under Robolectric, printing the screen's
 * texts as they change and the activity that the launcher opens.
 */
package com.lorvolin.unpackdata;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs as a JUnit test so that the Robolectric runner supplies the Android environment; it asserts
 * nothing and only prints.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherHost {
    @Test
    public void run() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        String shown = "";
        Intent game;
        // Stops once an activity is started. It also stops once the last printed line begins with
        // ERROR!, because that line begins with the status text.
        while ((game = shadowOf(activity).getNextStartedActivity()) == null && !shown.startsWith("ERROR!")) {
            String screen = "";
            // These fields are read by name through reflection, so renaming them in MainActivity
            // breaks this loop.
            for (String name : new String[] {"statusText", "percentText", "mbText"}) {
                screen += ((TextView) ReflectionHelpers.getField(activity, name)).getText() + " | ";
            }
            if (!screen.equals(shown)) {
                System.out.println(shown = screen);
            }
            // Running one main-looper task per pass, with a 1 ms sleep, lets UI updates posted
            // from background work appear step by step.
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(1);
        }
        // Lists the parent of filesDir, the app's data directory, where the unpacked files land.
        System.out.println("Data folder: " + Arrays.toString(activity.getFilesDir().getParentFile().list()));
        System.out.println("Started " + (game == null ? "nothing" : game.getComponent().getClassName()));
    }
}
