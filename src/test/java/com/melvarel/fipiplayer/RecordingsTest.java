/*
 * Exercises the recordings list, the player it opens and the folder browser used to change the
 * recordings folder, with Robolectric shadows standing in for the media decoder and player.
 * video() places a file through the harness and registers its length, frame size and a frame with
 * the shadow metadata retriever, so the list can show a duration and a thumbnail. rows() turns the
 * laid-out rows of a RecyclerView into strings, and the tests poll them with waitFor because the
 * rows appear after the screen opens. A folder chosen in the browser travels back as the
 * selected_folder_path extra and is saved under recording_dir.
 */
package com.melvarel.fipiplayer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordingsTest extends AppHarness {

    /**
     * For each laid-out child, joins the texts of the given views with single spaces. A separator
     * goes in only once the row has text, so a first view with empty text adds no space, while
     * ".." followed by an empty count gives ".. " with a trailing space. Only attached children
     * are read, not the whole adapter.
     */
    static List<String> rows(RecyclerView list, int... views) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (int view : views) {
                row.append(row.length() == 0 ? "" : " ").append(((TextView) list.getChildAt(i).findViewById(view)).getText());
            }
            rows.add(row.toString());
        }
        return rows;
    }

    // A recording 65 s long; the decoder's part: its length, size and the picture in its middle
    File video(String folderName, String name) throws Exception {
        // The duration is registered under both the Uri data source and the plain path, so it is
        // found whichever form the retriever is given.
        File video = recording(folderName, name);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(video)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        String path = video.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "36");
        // The frame time is in microseconds: 32_500_000 µs = 32.5 s, half of 65000 ms. The
        // 64-pixel width is what the thumbnail check expects.
        ShadowMediaMetadataRetriever.addFrame(path, 32_500_000L, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
        return video;
    }

    @Test
    public void recordingsAreListedAndPlayed() throws Exception {
        File video = video("jossstreamrecord", "20261216120000.mp4");
        File folder = video.getParentFile();
        // a file that isn't a video is left out
        recording("jossstreamrecord", "notes.txt");

        RecordingsActivity recordings = open(RecordingsActivity.class);
        // The header is the label text, a space, then the folder's absolute path; with no
        // recording_dir saved, that folder is the jossstreamrecord one made by video().
        assertEquals(app.getString(R.string.text5) + " " + folder.getAbsolutePath(), text(recordings, R.id.text2));
        RecyclerView list = recordings.findViewById(R.id.recordings);
        // 65000 ms shows as minutes:seconds, 01:05, and only the mp4 file is listed.
        waitFor(() -> rows(list, R.id.name, R.id.duration).equals(List.of("20261216120000.mp4 01:05")));
        ImageView thumbnail = list.getChildAt(0).findViewById(R.id.thumbnail);
        assertEquals(64, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());

        click(list, 0);
        // Tapping the first row starts the player with an intent that plays the recording's file
        // Uri.
        Intent play = nextStarted(recordings);
        assertOpens(PlayerActivity.class, play);
        PlayerActivity player = (PlayerActivity) open(play);
        assertNotNull(playing(Uri.fromFile(video).toString()));
        player.onBackPressed();
        // Back stops the most recently created media player and finishes the player screen.
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(mediaPlayers.get(mediaPlayers.size() - 1)).getState());
        assertTrue(player.isFinishing());

        tap(recordings, R.string.back);
        assertTrue(recordings.isFinishing());
        // After back, the clock timer must be cancelled when the activity is destroyed.
        assertTimerCancelledOnDestroy(recordings, recordings.clockTimer);
    }

    @Test
    public void recordingsFolderIsChangedThroughTheFileBrowser() throws Exception {
        video("jossstreamrecord", "20261216120000.mp4");
        // A second folder holds a different recording, which must not show until the browser
        // returns that folder.
        String videos = video("videos", "20261217090000.mp4").getParent();
        RecordingsActivity recordings = open(RecordingsActivity.class);
        RecyclerView list = recordings.findViewById(R.id.recordings);
        waitFor(() -> rows(list, R.id.name).equals(List.of("20261216120000.mp4")));
        tap(recordings, R.string.change_folder);
        Intent browse = nextStarted(recordings);
        assertOpens(FileBrowserActivity.class, browse);
        // Feeds the browser's result in directly. The path is saved under recording_dir, the
        // header changes and the list reloads from the new folder.
        shadowOf(recordings).receiveResult(browse, Activity.RESULT_OK, new Intent().putExtra("selected_folder_path", videos));
        assertEquals(videos, AppUtils.getString(app, "recording_dir", ""));
        assertEquals(app.getString(R.string.text5) + " " + videos, text(recordings, R.id.text2));
        waitFor(() -> rows(list, R.id.name).equals(List.of("20261217090000.mp4")));
    }

    @Test
    public void fileBrowserWalksFoldersAndReturnsTheSelectedOne() {
        File root = Environment.getExternalStorageDirectory();
        new File(root, "Movies/Action").mkdirs();
        new File(root, "Movies/Drama").mkdirs();
        new File(root, "Music").mkdirs();
        FileBrowserActivity browser = open(FileBrowserActivity.class);
        RecyclerView list = browser.findViewById(R.id.files);
        // The root lists a parent entry with an empty count, then each folder with the number of
        // entries inside: Movies has two, Music none.
        waitFor(() -> rows(list, R.id.name, R.id.count).equals(List.of(".. ", "Movies 2", "Music 0")));
        // a double tap opens the folder once
        View movies = list.findViewHolderForAdapterPosition(1).itemView;
        movies.performClick();
        movies.performClick();
        waitFor(() -> rows(list, R.id.name, R.id.count).equals(List.of(".. ", "Action 0", "Drama 0")));
        // The parent entry at position 0 goes back up to the root listing.
        click(list, 0);
        waitFor(() -> rows(list, R.id.name).equals(List.of("..", "Movies", "Music")));
        // Position 2 is Music, which is empty, so only the parent entry remains.
        click(list, 2);
        waitFor(() -> rows(list, R.id.name).equals(List.of("..")));
        // Select returns the folder being shown, Music, as an OK result.
        browser.onOptionsItemSelected(new RoboMenuItem(R.id.select));
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        assertEquals(new File(root, "Music").getAbsolutePath(), shadowOf(browser).getResultIntent().getStringExtra("selected_folder_path"));

        FileBrowserActivity atRoot = open(FileBrowserActivity.class);
        RecyclerView rootList = atRoot.findViewById(R.id.files);
        waitFor(() -> rows(rootList, R.id.name).size() == 3);
        // At the root, the parent entry closes the browser instead of going up.
        click(rootList, 0);
        assertTrue(atRoot.isFinishing());

        FileBrowserActivity cancelled = open(FileBrowserActivity.class);
        // The home button cancels without returning a folder.
        cancelled.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertTrue(cancelled.isFinishing());
    }
}
