/*
 * Opens a network video stream in a ScalableVideoView and starts playing it as soon as the screen
 * is created.
 */
package com.melvarel.fipiplayer;

import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;

import com.yqritc.scalablevideoview.ScalableVideoView;

import java.io.File;
import java.io.IOException;

public class VideoTestActivity extends AppCompatActivity {

    ScalableVideoView videoView;
    Uri videoUri = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_test);

        // Builds a file Uri under the external storage root and stores it in videoUri; playback
        // below uses the network address instead.
        videoUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "Clean Bandit - Solo.mp4"));
        videoView = findViewById(R.id.video);
        try {
            videoView.setDataSource(this, Uri.parse("http://iptv.example:8888/YOUR_USERNAME/YOUR_PASSWORD/3579"));
            videoView.prepare();

        } catch (IOException e) {
            e.printStackTrace();
        }
        // Called even if setDataSource or prepare threw, since the IOException is only printed.
        videoView.start();
    }
}
