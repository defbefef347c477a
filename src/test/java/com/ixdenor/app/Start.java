// The start command (see README): starts the app as the launcher does, under Robolectric.
package com.ixdenor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs as a test only so that Robolectric builds the app's environment.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        Intent i = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.ixdenor.app");
        // Takes the launcher's activity class from the manifest rather than naming it, then
        // requires it to be an Activity.
        Class<? extends Activity> c = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
        // The cast fails if the launcher entry does not start MainActivity.
        MainActivity a = (MainActivity) Robolectric.buildActivity(c, i).setup().get();
        // Prints the class started and the page its WebView loaded.
        System.out.println("Started " + a.getClass().getName() + ", loaded " + shadowOf(a.web).getLastLoadedUrl());
    }
}
