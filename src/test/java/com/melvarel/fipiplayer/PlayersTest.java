package com.melvarel.fipiplayer;

import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayersTest extends AppHarness {

    // The device's ffmpeg binary of the installed app; Debian's stands in
    void installFfmpeg() throws Exception {
        File ffmpeg = new File(app.getFilesDir(), "libffmpeg.so");
        ffmpeg.getParentFile().mkdirs();
        Files.createSymbolicLink(ffmpeg.toPath(), Paths.get("/usr/bin/ffmpeg"));
    }

    // The decoder's part: once the stream is set, it is prepared and its picture size known, which
    // lays the view out again
    static void prepare(android.widget.VideoView videoView) {
        waitFor(() -> shadowOf(videoView).getVideoURIString() != null);
        shadowOf(videoView).getOnPreparedListener().onPrepared(null);
        videoView.requestLayout();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void recordingSavesItsFramesAsAVideo() throws Exception {
        installFfmpeg();
        Intent intent = new Intent(app, ViewFullScreenActivity.class)
                .putExtra("url", "http://streams.example/live/berita1.m3u8").putExtra("recording", true);
        ViewFullScreenActivity player = Robolectric.buildActivity(ViewFullScreenActivity.class, intent).setup().get();
        prepare(player.videoView);
        File frames = new File(AppUtils.getDataDir(), "tmp_frames");
        waitFor(() -> frames.list() != null && frames.list().length >= 3);
        player.recordingIndicator.performClick();
        File recordings = new File(Environment.getExternalStorageDirectory(), "jossstreamrecord");
        waitFor(player::isFinishing);
        String[] videos = recordings.list();
        assertTrue(videos.length == 1 && videos[0].endsWith(".mp4") && new File(recordings, videos[0]).length() > 0);
    }
}
