/*
 * Robolectric tests of the live stream screen, which lists a category's channels, plays one in an
 * embedded video view and offers search, sorting, refresh, full screen and external players. live
 * opens the screen for a category and waits for its channels, waitForPlaying waits until the video
 * view holds a given stream address, waitForAlert waits for a framework alert dialog, and menu
 * fires one popup menu item. The menu test also opens the web home screen first, so that actions
 * on the live screen can be checked as URLs loaded into its web view.
 */
package com.melvarel.fipiplayer;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.List;

import static com.melvarel.fipiplayer.HomeTest.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LiveStreamTest extends AppHarness {
    /**
     * Two stream addresses several tests wait for: the first channel of the all-channels list and
     * the one at position 2.
     */
    static final String BOLA = "http://streams.example/live/bola.m3u8";
    static final String BERITA_SATU = "http://streams.example/live/berita1.m3u8";

    /**
     * Only usable for categories that have channels, since it waits until the list is non-empty.
     */
    static LiveStreamActivity live(String category) {
        LiveStreamActivity live = open(LiveStreamActivity.class, new Intent().putExtra("current_category_name", category));
        waitFor(() -> !live.channels.isEmpty());
        return live;
    }

    static void waitForPlaying(LiveStreamActivity live, String url) {
        // The view is checked for null because the screen drops it while full screen plays and
        // builds a new one on return.
        waitFor(() -> live.videoView != null && url.equals(shadowOf(live.videoView).getVideoURIString()));
    }

    /**
     * This screen raises framework alert dialogs rather than the support library ones, so the
     * framework shadow's latest dialog is read.
     */
    static AlertDialog waitForAlert() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The popup is opened from the screen's menu button, and its listener is called with the item
     * directly.
     */
    static void menu(Activity screen, int item) {
        screen.findViewById(R.id.menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    @Test
    public void allChannelsButVipAndFilmPlayAndSwitch() {
        LiveStreamActivity live = live("Semua");
        // The all-channels category lists five channels sorted by name, leaving out the vip and
        // film ones, and the first of them starts playing.
        assertEquals(List.of("Arena Bola", "Berita Dua", "Berita Satu", "Kids Fun", "Lokal TV"), names(live.channels));
        assertEquals("Semua", ((TextView) live.findViewById(R.id.category_name_2)).getText().toString());
        waitForPlaying(live, BOLA);
        // Position 2 of that list is Berita Satu, which takes over the player.
        click(live.findViewById(R.id.channels), 2);
        waitForPlaying(live, BERITA_SATU);
    }

    @Test
    public void hintShowsOnceAndSearchPlaysTheNamedChannel() {
        // The category name is given in lower case here and still selects every channel.
        LiveStreamActivity live = live("semua");
        // A hint dialog shows on the first visit and must be accepted before the first channel
        // plays.
        AlertDialog hint = waitForAlert();
        assertEquals(app.getString(R.string.text1), shadowOf(hint).getMessage().toString());
        hint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForPlaying(live, BOLA);

        // An empty query changes nothing and Arena Bola keeps playing, while the named channel is
        // found case-insensitively and played at its list index 2.
        for (String query : new String[]{"", "berita satu"}) {
            live.findViewById(R.id.search).performClick();
            AlertDialog search = waitForAlert();
            ((EditText) search.findViewById(R.id.et)).setText(query);
            search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> !search.isShowing());
            if (query.isEmpty()) {
                waitForPlaying(live, BOLA);
            }
        }
        waitForPlaying(live, BERITA_SATU);
        assertEquals(2, live.currentIndex);

        // A second visit raises no new hint: the latest alert dialog is still the same object.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        live("Berita");
        assertTrue(before == ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void fullScreenPlaysTheChannelAndReturningRebuildsThePlayer() {
        // full screen stays here while no channel plays
        LiveStreamActivity empty = open(LiveStreamActivity.class, new Intent().putExtra("current_category_name", "Kosong"));
        // The Kosong category has no channels, so the screen is opened without waiting and its
        // full-screen button must start nothing.
        empty.findViewById(R.id.fullscreen).performClick();
        assertNull(shadowOf(empty).getNextStartedActivity());

        LiveStreamActivity live = live("Berita");
        waitForPlaying(live, "http://streams.example/live/berita2.m3u8");
        live.findViewById(R.id.fullscreen).performClick();
        Intent full = nextStarted(live);
        assertOpens(ViewFullScreenActivity.class, full);
        assertEquals("http://streams.example/live/berita2.m3u8", full.getStringExtra("url"));
        // While full screen plays, the embedded view is dropped; an OK result brings the same
        // stream back.
        assertNull(live.videoView);
        shadowOf(live).receiveResult(full, Activity.RESULT_OK, null);
        waitForPlaying(live, "http://streams.example/live/berita2.m3u8");

        RecyclerView list = live.findViewById(R.id.channels);
        waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        // A row's maximize button opens full screen with that row's stream, not the one playing.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.maximize).performClick();
        assertEquals(BERITA_SATU, nextStarted(live).getStringExtra("url"));
    }

    // A screen too short for all the channels: the playing channel's row scrolled off it
    @Test
    @Config(qualifiers = "h240dp")
    public void returningFromFullScreenWithThePlayingRowOffScreen() {
        // Scrolling to the last of the five rows takes row 0 out of the layout, as the null view
        // confirms, and the return must still restart the first channel's stream.
        LiveStreamActivity live = live("Semua");
        waitForPlaying(live, BOLA);
        RecyclerView list = live.findViewById(R.id.channels);
        list.scrollToPosition(4);
        ShadowLooper.idleMainLooper();
        assertNull(live.layoutManager.findViewByPosition(0));
        live.findViewById(R.id.fullscreen).performClick();
        shadowOf(live).receiveResult(nextStarted(live), Activity.RESULT_OK, null);
        waitForPlaying(live, BOLA);
    }

    @Test
    public void menuSortsRefreshesAndActsOnTheWebHome() {
        // Skipping the terms prompt and opening the web home first lets later menu actions be
        // checked as URLs loaded into its web view.
        AppUtils.save(app, "first_time_tos", false);
        HomeActivityWeb web = open(HomeActivityWeb.class);
        LiveStreamActivity live = live("Berita");
        waitForPlaying(live, "http://streams.example/live/berita2.m3u8");
        click(live.findViewById(R.id.channels), 1);
        waitForPlaying(live, BERITA_SATU);
        menu(live, R.id.sort);
        // The sort item at index 2 reverses the order and is saved as sort_type 2.
        shadowOf(waitForAlert()).clickOnItem(2);
        waitFor(() -> names(live.channels).equals(List.of("Berita Satu", "Berita Dua")));
        // the reloaded list's first channel plays, so its second row plays when tapped
        click(live.findViewById(R.id.channels), 1);
        waitForPlaying(live, "http://streams.example/live/berita2.m3u8");
        assertEquals(2, AppUtils.getInt(app, "sort_type", 1));
        SessionInfo playing = live.currentChannel;
        menu(live, R.id.refresh_channels);

        // closed while the reload runs
        menu(live, R.id.home);
        assertEquals("file:///android_asset/iptv/index.html", shadowOf(web.webView).getLastLoadedUrl());
        assertTrue(live.isFinishing());
        assertTimerCancelledOnDestroy(live, live.refreshTimer);
        // The reload still finishes after the close: it sets a new current channel, and the saved
        // sort order holds for the reloaded list.
        waitFor(() -> live.currentChannel != playing);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Berita Satu", "Berita Dua"), names(live.channels));
        // Every menu action below finishes its screen, so each one gets a fresh live screen.
        LiveStreamActivity again = live("Berita");
        menu(again, R.id.settings);
        assertEquals("file:///android_asset/iptv/settings.html", shadowOf(web.webView).getLastLoadedUrl());
        LiveStreamActivity next = live("Berita");
        // The next and previous buttons call script functions in the web home and finish the live
        // screen.
        next.findViewById(R.id.next_category).performClick();
        assertEquals("javascript:toNextCategory()", shadowOf(web.webView).getLastLoadedUrl());
        LiveStreamActivity prev = live("Berita");
        prev.findViewById(R.id.prev_category).performClick();
        assertEquals("javascript:toPrevCategory()", shadowOf(web.webView).getLastLoadedUrl());
        assertTrue(next.isFinishing() && prev.isFinishing());
        LiveStreamActivity panel = live("Berita");
        // Refreshing the panel starts the web home activity again.
        menu(panel, R.id.refresh_panel);
        assertOpens(HomeActivityWeb.class, nextStarted(panel));
        LiveStreamActivity exit = live("Berita");
        // Exit finishes both the live screen and the web home.
        menu(exit, R.id.exit);
        assertTrue(web.isFinishing() && exit.isFinishing());
    }

    @Test
    public void externalPlayersShowThePlaylistThenOpenTheAppOrItsStorePage() {
        // first_time false skips the hint, and default_player 1 picks an external player that is
        // not installed here.
        AppUtils.save(app, "first_time", false);
        AppUtils.save(app, "default_player", 1);
        LiveStreamActivity vlc = live("Berita");
        AlertDialog address = waitForAlert();
        // The address dialog shows the playlist address before the player is launched.
        assertEquals("https://streams.example/playlist/channels.m3u", ((EditText) address.findViewById(R.id.et)).getText().toString());
        address.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog install = waitForAlert();
        assertEquals("VLC Player belum dipasang. Pasang sekarang?", shadowOf(install).getMessage().toString());
        install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Its install dialog's positive button opens the player's store page through a market URI.
        assertEquals("market://details?id=org.videolan.vlc", nextStarted(vlc).getDataString());

        ComponentName mx = new ComponentName("com.mxtech.videoplayer.pro", "com.mxtech.videoplayer.ActivityScreen");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // The component gets an activity and a launcher filter so the package manager sees it as
        // installed; with default_player 2 the screen then starts it directly.
        packages.addActivityIfNotPresent(mx);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(mx, launcher);
        AppUtils.save(app, "default_player", 2);
        LiveStreamActivity mxPlayer = live("Berita");
        AlertDialog mxAddress = waitForAlert();
        mxAddress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(mx, nextStarted(mxPlayer).getComponent());
    }
}
