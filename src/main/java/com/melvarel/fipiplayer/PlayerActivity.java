/*
 * Plays the local video file named by the "path" intent extra as soon as the screen opens, and
 * stops playback when back is pressed.
 */
package com.melvarel.fipiplayer;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.yqritc.scalablevideoview.ScalableVideoView;

import java.io.File;
import java.io.IOException;

public class PlayerActivity extends AppCompatActivity {
    ScalableVideoView videoView;

    @Override
    public void onBackPressed() {
        // Playback is stopped before finishing so it does not continue while the activity closes.
        videoView.stop();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        String path = getIntent().getStringExtra("path");
        videoView = findViewById(R.id.video);
        // A failed setDataSource or prepare is only logged; start is still called afterwards.
        try {
            File file = new File(path);
            Uri uri = Uri.fromFile(file);
            videoView.setDataSource(this, uri);
            videoView.prepare();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        videoView.start();
    }
}
