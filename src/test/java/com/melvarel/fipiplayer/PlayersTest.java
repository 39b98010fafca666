/*
 * Robolectric tests of the full-screen players and of recording. prepare plays the decoder's part
 * once a stream is set, key sends key-up events, and record runs a recording until a few frames
 * exist and then stops it. The plain player is checked for pause, resume, back and completion, the
 * aspect-ratio player for its scaling and for releasing its media player, and recording for saving
 * one video only when the ffmpeg binary is present.
 */
package com.melvarel.fipiplayer;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.widget.VideoView;

import com.melvarel.fipiplayer.withaspectratio.ViewFullScreenWithAspectRatioActivity;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayersTest extends AppHarness {

    // The device's ffmpeg binary of the installed app; Debian's stands in
    void installFfmpeg() throws Exception {
        // The link is created in the app's files directory, and mkdirs makes sure that directory
        // exists first.
        File ffmpeg = new File(app.getFilesDir(), "libffmpeg.so");
        ffmpeg.getParentFile().mkdirs();
        // createSymbolicLink fails if the file already exists, so this runs at most once per test.
        Files.createSymbolicLink(ffmpeg.toPath(), Paths.get("/usr/bin/ffmpeg"));
    }

    // The decoder's part: once the stream is set, it is prepared and its picture size known, which
    // lays the view out again
    static void prepare(android.widget.VideoView videoView) {
        // The listeners exist only once the stream has been set, so the wait comes first.
        waitFor(() -> shadowOf(videoView).getVideoURIString() != null);
        // No real media player exists under Robolectric, so the prepared callback gets null.
        shadowOf(videoView).getOnPreparedListener().onPrepared(null);
        videoView.requestLayout();
        ShadowLooper.idleMainLooper();
    }

    static final String URL = "http://streams.example/live/berita1.m3u8";

    static boolean key(Activity activity, int keyCode) {
        // Only a key-up event is sent, so the keys below take effect on key-up.
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void fullScreenPlaysPausesResumesAndCloses() {
        ViewFullScreenActivity player = open(ViewFullScreenActivity.class, new Intent().putExtra("url", URL));
        VideoView video = player.videoView;
        prepare(video);
        assertEquals(URL, shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // The numpad enter key toggles between pause and play; back suspends the video and
        // finishes the screen.
        key(player, KeyEvent.KEYCODE_NUMPAD_ENTER);
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        key(player, KeyEvent.KEYCODE_NUMPAD_ENTER);
        waitFor(() -> shadowOf(video).getCurrentVideoState() == ShadowVideoView.START);
        key(player, KeyEvent.KEYCODE_BACK);
        assertEquals(ShadowVideoView.SUSPEND, shadowOf(video).getCurrentVideoState());
        assertTrue(player.isFinishing());
        // Destroying the finished player must cancel its session timer.
        assertTimerCancelledOnDestroy(player, player.sessionTimer);

        ViewFullScreenActivity ending = open(ViewFullScreenActivity.class, new Intent().putExtra("url", URL));
        prepare(ending.videoView);
        // The end of the stream closes the screen by itself.
        shadowOf(ending.videoView).getOnCompletionListener().onCompletion(null);
        assertTrue(ending.isFinishing());
    }

    @Test
    public void aspectRatioFullScreenPlaysScaledAndBackCloses() {
        // A 4 by 3 ratio is saved before opening, and the picture must be scaled to it.
        AppUtils.save(app, "aspect_ratio_1", 4);
        AppUtils.save(app, "aspect_ratio_2", 3);
        ViewFullScreenWithAspectRatioActivity player = open(ViewFullScreenWithAspectRatioActivity.class, new Intent().putExtra("url", URL));
        waitFor(() -> playing(URL) != null);
        MediaPlayer mediaPlayer = playing(URL);
        AspectRatioTest.waitForRatio(player, 4, 3);
        player.onBackPressed();
        // Back releases the media player, which then sits in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
        assertTrue(player.isFinishing());

        // rebuilt on rotation, the screen releases its player
        ViewFullScreenWithAspectRatioActivity rotated = open(ViewFullScreenWithAspectRatioActivity.class, new Intent().putExtra("url", URL));
        waitFor(() -> playing(URL) != null);
        MediaPlayer playing = playing(URL);
        // Destroying the screen without back, as a rotation does, must also release its player.
        destroy(rotated);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
    }

    @Test
    public void recordingSavesItsFramesAsAVideo() throws Exception {
        File recordings = new File(Environment.getExternalStorageDirectory(), "jossstreamrecord");
        // without the ffmpeg binary the save fails, and says so
        record();
        waitForToast("Rekaman gagal disimpan");
        // After the failed save the folder exists but holds no file.
        assertEquals(0, recordings.list().length);

        installFfmpeg();
        record();
        String[] videos = recordings.list();
        // After a good save there is exactly one non-empty mp4 file.
        assertTrue(videos.length == 1 && videos[0].endsWith(".mp4") && new File(recordings, videos[0]).length() > 0);
    }

    // Records a few frames of a stream, then stops, which saves the recording and closes the player
    static void record() {
        // Frames are written to tmp_frames in the app's data directory before they are saved as a
        // video.
        File frames = new File(AppUtils.getDataDir(), "tmp_frames");
        // a new recording's frames, not an earlier one's
        for (File frame : frames.exists() ? frames.listFiles() : new File[0]) {
            frame.delete();
        }
        Intent intent = new Intent().putExtra("url", URL).putExtra("recording", true);
        ViewFullScreenActivity player = Robolectric.buildActivity(ViewFullScreenActivity.class, intent).setup().get();
        prepare(player.videoView);
        // At least three frames must exist before the recording is stopped, so the saved video has
        // something to encode.
        waitFor(() -> frames.list() != null && frames.list().length >= 3);
        // Tapping the recording indicator stops the recording, which saves it and closes the
        // player.
        player.recordingIndicator.performClick();
        waitFor(player::isFinishing);
    }
}
