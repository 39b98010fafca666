package com.melvarel.fipiplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvarel.fipiplayer.withaspectratio.LiveStreamWithAspectRatioActivity;
import com.melvarel.fipiplayer.withaspectratio.ViewFullScreenWithAspectRatioActivity;
import com.yqritc.scalablevideoview.ScalableVideoView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static com.melvarel.fipiplayer.LiveStreamTest.menu;
import static com.melvarel.fipiplayer.LiveStreamTest.waitForAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AspectRatioTest extends AppHarness {
    static final String BERITA_DUA = "http://streams.example/live/berita2.m3u8";
    static final String BERITA_SATU = "http://streams.example/live/berita1.m3u8";

    /**
     * The video view is looked up in the first child of the players container; the result is null
     * until the screen adds one.
     */
    static ScalableVideoView player(Activity screen) {
        ViewGroup players = screen.findViewById(R.id.players);
        return players.getChildCount() == 0 ? null : players.getChildAt(0).findViewById(R.id.video);
    }

    // The player is laid out at the saved ratio, centred
    static void waitForRatio(Activity screen, int width, int height) {
        // Waits until the player's layout height equals its measured height, meaning a layout pass
        // has applied the computed size.
        waitFor(() -> player(screen) != null && player(screen).getHeight() > 0
                && ((RelativeLayout.LayoutParams) player(screen).getLayoutParams()).height == player(screen).getHeight());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) player(screen).getLayoutParams();
        // Compares the ratio by cross-multiplying, so no division rounds, and allows an error
        // smaller than the ratio's width term. For example, 1280x720 at 16:9 gives 1280*9 = 11520
        // and 720*16 = 11520, a difference of 0.
        assertTrue(Math.abs(params.width * height - params.height * width) < width);
        View parent = (View) player(screen).getParent();
        // Centred means the left margin is half the spare width. The tolerance of one pixel covers
        // integer halving of an odd difference.
        assertTrue(Math.abs(params.leftMargin - (parent.getWidth() - params.width) / 2) <= 1);
    }

    static List<String> rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.channels);
        List<String> rows = new ArrayList<>();
        // Reads only the child views attached to the list, so this gives the rows laid out on
        // screen, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.channel_name)).getText().toString());
        }
        return rows;
    }

    LiveStreamWithAspectRatioActivity live(String category) {
        // The ratio is stored as two int preferences, 16 and 9, before the screen is opened.
        AppUtils.save(app, "aspect_ratio_1", 16);
        AppUtils.save(app, "aspect_ratio_2", 9);
        return open(LiveStreamWithAspectRatioActivity.class, new Intent().putExtra("current_category_name", category));
    }

    @Test
    public void channelsPlayScaledToTheSavedRatio() {
        LiveStreamWithAspectRatioActivity live = live("Semua");
        waitFor(() -> rows(live).equals(List.of("Arena Bola", "Berita Dua", "Berita Satu", "Kids Fun", "Lokal TV")));
        waitFor(() -> playing("http://streams.example/live/bola.m3u8") != null);
        waitForRatio(live, 16, 9);
        // Position 2 in the list above is Berita Satu.
        click(live.findViewById(R.id.channels), 2);
        waitFor(() -> playing(BERITA_SATU) != null);
        waitForRatio(live, 16, 9);
        // Choosing another channel took the first player, Arena Bola, to the END state, which
        // MediaPlayer reaches on release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayers.get(0)).getState());

        // a reload releases the playing channel and plays the first one again
        MediaPlayer satu = playing(BERITA_SATU);
        menu(live, R.id.refresh_channels);
        waitFor(() -> playing("http://streams.example/live/bola.m3u8") != null);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(satu).getState());
        // After the reload, the players container holds a single player view again.
        assertEquals(1, ((ViewGroup) live.findViewById(R.id.players)).getChildCount());
    }

    // A stream without a picture plays at the view's own size; one that can't be reached isn't
    // started. The decoder's part: no stream has a picture, and Arena Bola can't be reached
    @Test
    public void streamsWithoutAPictureOrUnreachable() throws Exception {
        // Replaces the harness's create listener, so no video width is set and every stream
        // reports no picture. ASSERT makes any call made in a wrong state fail the test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // a player used in a wrong state fails, as on a device
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            mediaPlayers.add(player);
        });
        // Setting Arena Bola's source throws this IOException, as an unreachable address would.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://streams.example/live/bola.m3u8"), new IOException("unreachable"));
        LiveStreamWithAspectRatioActivity live = live("Semua");
        waitFor(() -> player(live) != null);
        // The first player stays IDLE, so it was never prepared or started after its source
        // failed.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(mediaPlayers.get(0)).getState());

        LiveStreamWithAspectRatioActivity berita = live("Berita");
        // In the "Berita" category, Berita Dua is the channel that starts first.
        waitFor(() -> playing(BERITA_DUA) != null && player(berita).getHeight() > 0);
        ViewFullScreenWithAspectRatioActivity full = open(ViewFullScreenWithAspectRatioActivity.class, new Intent().putExtra("url", BERITA_SATU));
        waitFor(() -> playing(BERITA_SATU) != null && player(full).getHeight() > 0);
        // With no picture size to scale by, the full-screen player keeps MATCH_PARENT height
        // rather than a ratio-derived one.
        assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, player(full).getLayoutParams().height);
    }

    // A screen too short for all the channels: search plays one whose row is scrolled off it
    @Test
    @Config(qualifiers = "h240dp")
    public void searchPlaysAChannelScrolledOffScreen() {
        // With the screen 240dp high, only some rows fit.
        LiveStreamWithAspectRatioActivity live = live("Semua");
        waitFor(() -> playing("http://streams.example/live/bola.m3u8") != null);
        RecyclerView list = live.findViewById(R.id.channels);
        // Position 4, Lokal TV, has no laid-out view.
        assertTrue(list.getLayoutManager().findViewByPosition(4) == null);
        live.findViewById(R.id.search).performClick();
        AlertDialog search = waitForAlert();
        ((EditText) search.findViewById(R.id.et)).setText("Lokal TV");
        // Confirming the search plays the channel whose name was typed, even though its row is not
        // attached.
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> playing("http://streams.example/live/lokal.m3u8") != null);
    }

    @Test
    public void searchFullScreenAndSortOfTheTwin() {
        // full screen stays here while no channel plays
        LiveStreamWithAspectRatioActivity empty = live("Kosong");
        // With the "Kosong" category no channel plays, so the full-screen control starts no
        // screen.
        empty.findViewById(R.id.fullscreen).performClick();
        assertNull(shadowOf(empty).getNextStartedActivity());

        LiveStreamWithAspectRatioActivity live = live("Berita");
        waitFor(() -> playing(BERITA_DUA) != null);
        // A dialog appears once Berita Dua plays, and its positive button dismisses it before the
        // search is opened.
        waitForAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        live.findViewById(R.id.search).performClick();
        AlertDialog search = waitForAlert();
        ((EditText) search.findViewById(R.id.et)).setText("BERITA SATU");
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> playing(BERITA_SATU) != null);

        live.findViewById(R.id.fullscreen).performClick();
        Intent full = nextStarted(live);
        assertOpens(ViewFullScreenWithAspectRatioActivity.class, full);
        // The full-screen screen receives the playing stream's address in the "url" extra.
        assertEquals(BERITA_SATU, full.getStringExtra("url"));

        menu(live, R.id.sort);
        // Sort option 2 puts Berita Satu before Berita Dua, the reverse of the load order.
        shadowOf(waitForAlert()).clickOnItem(2);
        waitFor(() -> rows(live).equals(List.of("Berita Satu", "Berita Dua")));
        // After the sort, position 1 is Berita Dua.
        click(live.findViewById(R.id.channels), 1);
        waitFor(() -> playing(BERITA_DUA) != null);
        menu(live, R.id.exit);
        assertTrue(live.isFinishing());
        // The sessionTimer field is read reflectively. After the screen is destroyed, that timer
        // must reject new tasks.
        assertTimerCancelledOnDestroy(live, ReflectionHelpers.getField(live, "sessionTimer"));
    }
}
