/*
 * Robolectric tests of the home screen, run on the AppHarness base that supplies the app, a test
 * server and helpers for opening screens, waiting and reading started intents. Each test stores a
 * user id with AppUtils.save before the screen opens, then checks what the screen shows, which
 * dialogs it raises or which activity it starts, against that user's record on the test server.
 * The names helper is also imported statically by LiveStreamTest.
 */
package com.melvarel.fipiplayer;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppHarness {

    /**
     * Returns the channels' names in list order, so an equality check against a list also checks
     * the order the screen sorted them into.
     */
    static List<String> names(List<SessionInfo> channels) {
        List<String> names = new ArrayList<>();
        for (SessionInfo channel : channels) {
            names.add(channel.getName());
        }
        return names;
    }

    @Test
    public void homeShowsTheEndDateAndRegistersForPush() throws Exception {
        // The id is stored before open so the screen starts as the u-trial account, whose server
        // record the assertions below read.
        AppUtils.save(app, "user_id", "u-trial");
        HomeActivity home = open(HomeActivity.class);
        // The expected text is built from the record's end_date milliseconds in the default
        // locale, so the month name matches whatever locale formats it on screen.
        String endDate = new SimpleDateFormat("dd MMMM yyyy").format(server.user("u-trial").getLong("end_date"));
        waitFor(() -> text(home, R.id.remaining_time).equals(app.getString(R.string.text10) + ": " + endDate));
        // Opening home must send exactly one push message, addressed to the user's fcm_token and
        // carrying the type new_message.
        waitFor(() -> server.messages.size() == 1);
        JSONObject message = server.messages.get(0);
        assertEquals(server.user("u-trial").getString("fcm_token"), message.getString("token"));
        assertEquals("new_message", message.getJSONObject("data").getString("type"));
    }

    @Test
    public void expiredAccountIsOfferedTheUpgrade() {
        AppUtils.save(app, "user_id", "u-expired");
        HomeActivity home = open(HomeActivity.class);
        // An expired account gets this dialog as soon as home opens; its positive button starts
        // the upgrade screen and finishes home.
        AlertDialog dialog = waitForDialog();
        assertEquals(app.getString(R.string.text91), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertOpens(UpgradeActivity.class, nextStarted(home));
        assertTrue(home.isFinishing());

        // A second home screen checks the negative button, which only finishes the screen and
        // starts nothing.
        HomeActivity again = open(HomeActivity.class);
        waitForDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(again::isFinishing);
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void vipNeedsTheAccountPassword() {
        AppUtils.save(app, "user_id", "u-trial");
        HomeActivity home = open(HomeActivity.class);
        // The wrong password goes first; its toast is checked after the loop, and the only started
        // activity checked is the live screen for the vip category.
        for (String password : new String[]{"wrong", "trial123"}) {
            tap(home, R.string.vip);
            AlertDialog dialog = waitForDialog();
            ((EditText) dialog.findViewById(R.id.et)).setText(password);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        waitForToast("Kata sandi tidak cocok");
        Intent intent = nextStarted(home);
        assertOpens(LiveStreamActivity.class, intent);
        assertEquals("vip", intent.getStringExtra("current_category_name"));
    }

    @Test
    public void homeButtonsOpenTheirScreensAndLogoutEndsTheSession() throws Exception {
        // A session is held for the account so that logout has one to end, which the last
        // assertion sees as an empty session_device on the server.
        holdSession("trial@example.com", System.currentTimeMillis());
        AppUtils.save(app, "user_id", "u-trial");
        HomeActivity home = open(HomeActivity.class);
        // Each row pairs a button's label resource with the activity its tap must start; each
        // nextStarted call takes the one intent its tap started.
        Object[][] buttons = {{R.string.profile, ProfileActivity.class}, {R.string.live_tv, LiveCategoriesActivity.class},
                {R.string.recordings, RecordingsActivity.class}, {R.string.settings, SettingsActivity.class},
                {R.string.notifications, NotificationsActivity.class}};
        for (Object[] button : buttons) {
            tap(home, (Integer) button[0]);
            assertOpens((Class<?>) button[1], nextStarted(home));
        }
        tap(home, R.string.logout);
        assertOpens(MainActivity.class, nextStarted(home));
        // Logout leaves user_id as an empty string rather than removing it, so the null default is
        // not what comes back.
        assertEquals("", AppUtils.getString(app, "user_id", null));
        assertEquals("", server.user("u-trial").getString("session_device"));
    }

    @Test
    public void moviesOpensTheFilmChannels() {
        AppUtils.save(app, "user_id", "u-trial");
        HomeActivity home = open(HomeActivity.class);
        home.openMovies(null);
        Intent intent = nextStarted(home);
        assertOpens(LiveStreamActivity.class, intent);
        // The started intent is fed to a new live screen to check what it loads: the two film
        // channels in this order, and the film2 stream playing.
        LiveStreamActivity live = Robolectric.buildActivity(LiveStreamActivity.class, intent).setup().get();
        waitFor(() -> live.channels.size() == 2);
        assertEquals(List.of("Bioskop Dua", "Bioskop Satu"), names(live.channels));
        waitFor(() -> "http://streams.example/vod/film2.m3u8".equals(shadowOf(live.videoView).getVideoURIString()));
    }
}
