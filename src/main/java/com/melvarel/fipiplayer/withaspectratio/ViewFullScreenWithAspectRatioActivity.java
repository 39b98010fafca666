/*
 * Plays one stream URL, passed in the intent extra "url", full screen in a ScalableVideoView, then
 * resizes that view to a stored aspect ratio once layout gives it a size. onCreate posts the
 * player setup to a main-thread Handler. That runnable inflates the video layout, starts playback
 * and registers a one-shot layout listener that computes the new size. Pressing back and onDestroy
 * both stop and release the player, and onStart and onStop start and stop the SessionUpdater
 * service while the screen is visible.
 */
package com.melvarel.fipiplayer.withaspectratio;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvarel.fipiplayer.AppUtils;
import com.melvarel.fipiplayer.BaseActivity;
import com.melvarel.fipiplayer.R;
import com.melvarel.fipiplayer.SessionUpdater;
import com.yqritc.scalablevideoview.ScalableVideoView;

import java.io.IOException;

public class ViewFullScreenWithAspectRatioActivity extends BaseActivity {

    ScalableVideoView videoView;
    TextView textView;

    LinearLayout recordingIndicator;
    RelativeLayout playerContainer;
    RelativeLayout mainLayout;
    RelativeLayout playersLayout;

    Handler handler;
    Thread thread = null;
    boolean ready = false;
    boolean resized = false;

    String streamUrl = "";

    @Override
    public void onBackPressed() {
        // Any exception during release is printed and finish still runs. RESULT_OK is set only if
        // release got that far without throwing.
        try {
            videoView.stop();
            videoView.reset();
            videoView.release();
            videoView = null;
            handler.removeCallbacksAndMessages(null);
            setResult(RESULT_OK);
        } catch (Exception e) {
            e.printStackTrace();
        }

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the handler first drops any setup runnable still queued, so it cannot run after
        // the screen is destroyed.
        handler.removeCallbacksAndMessages(null);
        // the player is released however the screen closes
        try {
            videoView.stop();
            videoView.reset();
            videoView.release();
            videoView = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_full_screen_with_aspect_ratio);

        textView = findViewById(R.id.text1);

        mainLayout = findViewById(R.id.main_layout);

        playerContainer = findViewById(R.id.player_container);

        playersLayout = findViewById(R.id.players);

        recordingIndicator = findViewById(R.id.recording_indicator);

        // The handler is created in onCreate on the main thread, so anything posted to it runs on
        // that thread after onCreate returns.
        handler = new Handler();

        streamUrl = getIntent().getStringExtra("url");

        handler.post(new Runnable() {
            @Override
            public void run() {
                final View view = LayoutInflater.from(ViewFullScreenWithAspectRatioActivity.this).inflate(R.layout.video_with_aspect_ratio, null);
                videoView = view.findViewById(R.id.video);
                videoView.setFocusable(false);
                videoView.setFocusableInTouchMode(false);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    videoView.setFocusedByDefault(false);
                }
                playersLayout.addView(view);
                try {
                    // prepare runs before start. An IOException is only printed, and the layout
                    // listener is still registered afterwards.
                    videoView.setDataSource(streamUrl);
                    videoView.prepare();
                    videoView.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        videoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {

                                // Layout may fire before the view is measured. The listener waits
                                // for a non-zero size, then removes itself so the resize runs only
                                // once. Before Jelly Bean, only the older
                                // removeGlobalOnLayoutListener exists.
                                if (videoView.getWidth() > 0 && videoView.getHeight() > 0) {

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        videoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    } else {
                                        videoView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    }

                                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
                                    final int ar1 = AppUtils.getInt(ViewFullScreenWithAspectRatioActivity.this, "aspect_ratio_1", 0);
                                    final int ar2 = AppUtils.getInt(ViewFullScreenWithAspectRatioActivity.this, "aspect_ratio_2", 0);
                                    // Both ratio parts and the video width must be set. A 0 in
                                    // any keeps the layout's own size and avoids dividing by
                                    // zero below.
                                    if (ar1!=0 && ar2!=0 && videoView.getVideoWidth() > 0) {
                                        // The height is fixed to the view's height, the width is
                                        // scaled to the ratio, and margins centre the result.
                                        // Example: a video width of 1920 with 16:9 gives height
                                        // 1920*9/16 = 1080. A 1600x720 view then gives wt =
                                        // 1920*720/1080 = 1280, a left margin of 800 - 640 = 160,
                                        // and a top margin of 360 - 360 = 0. tp is always 0
                                        // because ht equals the view height. Integer division
                                        // truncates each step.
                                        int width = videoView.getVideoWidth();
                                        int height = videoView.getVideoWidth() * ar2 / ar1;
                                        final int ht = videoView.getHeight();
                                        final int wt = width * ht / height;
                                        final int lft = videoView.getWidth() / 2 - wt / 2;
                                        final int tp = videoView.getHeight() / 2 - ht / 2;
                                        layoutParams.width = wt;
                                        layoutParams.height = ht;
                                        layoutParams.leftMargin = lft;
                                        layoutParams.topMargin = tp;
                                        videoView.setLayoutParams(layoutParams);
                                    }
                                }

                            }
                        });
                        // Requesting layout forces a layout pass, so the listener above is called.
                        videoView.requestLayout();
                    }
                });
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The service is started only when its running flag is false. onStop stops it each time
        // the screen leaves view.
        if (!SessionUpdater.running) {
            startService(new Intent(this, SessionUpdater.class));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopService(new Intent(this, SessionUpdater.class));
    }

}
