/*
 * Lists video recordings from a chosen folder, each with a thumbnail and a duration, and shows a
 * live date and time. loadRecordings scans the folder on a background thread and then, on the main
 * thread, swaps the results into the list the adapter was built with. Picking a folder goes
 * through FileBrowserActivity, and its result saves the folder as a preference and rescans.
 * Tapping a row opens PlayerActivity with the file path. A one-second timer keeps the clock text
 * current until it is cancelled on back or destroy.
 */
package com.melvarel.fipiplayer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class RecordingsActivity extends BaseActivity {
    RecyclerView recordingsList;
    ArrayList<RecordingItem> recordings;
    RecordingAdapter adapter;
    TextView dateView;
    TextView timeView;
    TextView folderLabel;
    Timer clockTimer = new Timer();
    /**
     * The reply arrives in onActivityResult and is matched by folderRequestCode.
     */
    public void changeRecordingsFolder(View view) {
        startActivityForResult(new Intent(this, FileBrowserActivity.class), folderRequestCode);
    }

    public void goBack(View view) {
        finish();
    }

    /**
     * Each call writes a new thumbnail file for every recording, under a fresh random name in the
     * data dir, and then replaces the whole list.
     */
    public void loadRecordings() {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    String customDir = AppUtils.getString(RecordingsActivity.this, "recording_dir", "");
                    // With no saved folder, a default folder on external storage is used; onCreate
                    // shows the same default in the label.
                    if(customDir.equals("")) customDir = new File(Environment.getExternalStorageDirectory(), "jossstreamrecord").getAbsolutePath();
                    File dataDir = new File(customDir);
                    File[] files = dataDir.listFiles();
                    // a folder that doesn't exist yet holds no recordings
                    if(files == null) files = new File[0];
                    File thumbnailsFolder = AppUtils.getDataDir();
                    final ArrayList<RecordingItem> items = new ArrayList<>();
                    for(File file : files) {
                        // a file that isn't a video is left out
                        try {
                            // Micro thumbnails are written as JPEG at quality 100. A failure while
                            // writing is only logged, and the item is still kept.
                            Bitmap thumb = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MICRO_KIND);
                            File thumbnail = new File(thumbnailsFolder, UUID.randomUUID().toString());
                            try (FileOutputStream fout = new FileOutputStream(thumbnail)) {
                                thumb.compress(Bitmap.CompressFormat.JPEG, 100, fout);
                                fout.flush();
                            }catch(Exception err) {
                                err.printStackTrace();
                            }
                            RecordingItem item = new RecordingItem();
                            item.thumbnailPath = thumbnail.getAbsolutePath();
                            item.filePath = file.getAbsolutePath();
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            // A missing duration makes parseLong throw, which drops the file
                            // through the outer catch; release in finally runs either way. Seconds
                            // are truncated, so 90500 ms gives 90.
                            try {
                                retriever.setDataSource(RecordingsActivity.this, Uri.fromFile(file));
                                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                long timeInMillisec = Long.parseLong( time );
                                item.duration = timeInMillisec / 1000;
                            } finally {
                                retriever.release();
                            }

                            items.add(item);
                        }catch(Exception err) {
                            err.printStackTrace();
                        }
                    }

                    // The list is built locally and copied into recordings only here on the main
                    // thread, because the adapter holds that same list object.
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            recordings.clear();
                            recordings.addAll(items);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }catch(Exception err) {
                    err.printStackTrace();
                }
            }
        });
    }

    /**
     * Matched in onActivityResult; results with any other request code are ignored.
     */
    private final int folderRequestCode = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled browse returns something other than RESULT_OK, so the saved folder stays as
        // it was.
        if(resultCode == RESULT_OK && requestCode == folderRequestCode) {
            String folder = data.getStringExtra("selected_folder_path");
            AppUtils.save(this, "recording_dir", folder);
            folderLabel.setText(getResources().getString(R.string.text5) + " " + folder);
            loadRecordings();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Stops the clock ticks. onDestroy cancels again, and Timer treats a repeated cancel as a
        // no-op.
        clockTimer.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clockTimer.cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recordings);
        recordingsList = findViewById(R.id.recordings);
        dateView = findViewById(R.id.date);
        timeView = findViewById(R.id.time);
        folderLabel = findViewById(R.id.text2);
        recordingsList.setLayoutManager(new LinearLayoutManager(this));
        recordingsList.setItemAnimator(new DefaultItemAnimator());
        recordings = new ArrayList<>();
        adapter = new RecordingAdapter(this, recordings, new RecordingAdapter.OnRecordingClickListener() {
            @Override
            public void onRecordingClick(RecordingItem item) {
                Intent intent = new Intent(RecordingsActivity.this, PlayerActivity.class);
                intent.putExtra("path", item.filePath);
                startActivity(intent);
            }
        });
        recordingsList.setAdapter(adapter);

        Date date = new Date();
        dateView.setText(new SimpleDateFormat("dd MMMM yyyy").format(date));
        timeView.setText(new SimpleDateFormat(getTimeFormat()).format(date));

        String customPath = AppUtils.getString(this, "recording_dir", "");
        if(customPath.equals("")) customPath = new File(Environment.getExternalStorageDirectory(), "jossstreamrecord").getAbsolutePath();
        folderLabel.setText(getResources().getString(R.string.text5) + " " + customPath);

        loadRecordings();

        // TimerTask runs on the timer's own thread, so the text update is posted to the main
        // thread. The first tick comes at once, then one every 1000 ms.
        clockTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Date date = new Date();
                        dateView.setText(new SimpleDateFormat("dd MMMM yyyy").format(date));
                        timeView.setText(new SimpleDateFormat(getTimeFormat()).format(date));
                    }
                });
            }
        }, 0, 1000);
    }
}
