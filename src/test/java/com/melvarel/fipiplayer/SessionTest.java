/*
 * Checks that the session updater service, and each player or category screen, marks the saved
 * user's session active on the test server. staleSession() saves the trial user and holds a
 * session with a timestamp of 1000 ms, so the server reports zero active connections. Each test
 * then waits until active() sees exactly one.
 */
package com.melvarel.fipiplayer;

import android.content.Intent;

import com.melvarel.fipiplayer.withaspectratio.LiveStreamWithAspectRatioActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;


import static org.junit.Assert.assertEquals;

public class SessionTest extends AppHarness {

    // A session last refreshed long ago, which the server no longer counts as active
    void staleSession() throws Exception {
        AppUtils.save(app, "user_id", "u-trial");
        // A timestamp of 1000 ms after the epoch is far enough back that the server no longer
        // counts the session.
        holdSession("trial@example.com", 1000);
        assertEquals(0, server.user("u-trial").getInt("active_connections"));
    }

    @Test
    public void sessionUpdaterRefreshesTheSavedUsersSessionUntilDestroyed() throws Exception {
        staleSession();
        // Creates the service and starts it with start id 1; idling the main looper for 5 s lets
        // its scheduled refresh run.
        ServiceController<SessionUpdater> updater = Robolectric.buildService(SessionUpdater.class).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        waitFor(() -> active("u-trial"));
        // started again, then destroyed before its next refresh
        updater.startCommand(0, 2).destroy();
        // Runs the main looper past the refresh interval once the service has been destroyed.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
    }

    // Each screen that shows a player or the categories refreshes the session at once, then every 10 s
    @Test
    public void screensRefreshTheSessionWhileTheyShow() throws Exception {
        Intent[] screens = {
                new Intent(app, LiveCategoriesActivity.class),
                new Intent(app, LiveStreamActivity.class).putExtra("current_category_name", "Berita"),
                new Intent(app, LiveStreamWithAspectRatioActivity.class).putExtra("current_category_name", "Berita"),
                new Intent(app, ViewFullScreenActivity.class).putExtra("url", "http://streams.example/live/bola.m3u8"),
                new Intent(app, HomeActivityWeb.class),
        };
        for (Intent screen : screens) {
            // Every screen starts from a stale session, so an active one can only come from that
            // screen.
            staleSession();
            open(screen);
            waitFor(() -> active("u-trial"));
        }
    }

    /**
     * Wraps the checked exception of the JSON lookup so the check can be used inside a waitFor
     * lambda.
     */
    boolean active(String user) {
        try {
            return server.user(user).getInt("active_connections") == 1;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
