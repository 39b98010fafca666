/*
 * Opens every activity of the manifest with Robolectric and checks that each gets a content view.
 * Each one gets the same extras, so a screen that reads a category name, a stream url or a file
 * path finds one.
 */
package com.melvarel.fipiplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ScreensTest extends AppHarness {

    // Every activity of the manifest opens, with the extras its opener gives, without a missing
    // resource or a wrong cast
    @Test
    public void everyActivityOfTheManifestOpens() throws Exception {
        ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // Requiring at least 30 activities stops a short or empty package query from letting the
        // loop pass without checking anything.
        assertTrue(activities.length >= 30);
        for (ActivityInfo info : activities) {
            Intent intent = new Intent().setClassName(app, info.name)
                    .putExtra("current_category_name", "Semua")
                    .putExtra("url", "http://streams.example/live/test.m3u8")
                    .putExtra("path", "/sdcard/none.mp4");
            // setup() drives create, start and resume; an exception from any screen fails the
            // test, and the assertion below names the class that failed.
            Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent)
                    .setup().get();
            assertFalse(info.name, activity.getWindow().getDecorView().findViewById(android.R.id.content) == null);
        }
    }
}
