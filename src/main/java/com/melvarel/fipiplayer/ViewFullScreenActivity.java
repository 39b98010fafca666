/*
 * Full-screen stream player with optional screen recording. onCreate adds a VideoView and waits
 * for it to get a size. It then reads the url and recording extras, starts loading, and schedules
 * a session refresh POST every 10 seconds. Remote keys use the prepared flag: NUMPAD_ENTER toggles
 * pause and start, and BACK tears the player down and finishes. While the volatile recording flag
 * is set, a worker thread writes player bitmaps as numbered JPEGs into tmp_frames. stopRecording
 * clears the flag and calls saveRecording, which encodes the frames into tmp_video and runs the
 * bundled ffmpeg to write a timestamped mp4.
 */
package com.melvarel.fipiplayer;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.devbrackets.android.exomedia.ui.widget.VideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jcodec.api.android.AndroidSequenceEncoder;

public class ViewFullScreenActivity extends BaseActivity {
    VideoView videoView;
    TextView hintText;
    LinearLayout recordingIndicator;
    Thread recordingThread = null;
    volatile boolean recording = false;
    RelativeLayout playerContainer;
    /**
     * NUMPAD_ENTER toggles this, and the prepared listener sets it. It picks which player call the
     * next press makes, and whether back-key teardown calls stopPlayback() first.
     */
    boolean prepared = false;
    RelativeLayout mainLayout;
    RelativeLayout playersLayout;
    Handler handler;

    /**
     * One timer drives the session refresh. onBackPressed and onDestroy cancel it.
     */
    Timer sessionTimer = new Timer();

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Acts only on key-up and consumes every such event. Other actions return false without
        // calling super, so they skip the normal routing to views and to onKeyDown.
        if(event.getAction() == KeyEvent.ACTION_UP){
            int keyCode = event.getKeyCode();

            if(keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER){
                // prepared works as a playing flag here: true means the next press pauses.
                if(prepared){
                    videoView.pause();
                    prepared = false;
                }else{
                    // Replaces the handler field, so a later removeCallbacksAndMessages(null)
                    // clears only what was posted through this newest handler.
                    handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            videoView.start();
                            prepared = true;
                        }
                    });
                }
            }else if(keyCode == KeyEvent.KEYCODE_BACK){
                // Clearing the flag lets the capture loop end at its next check before the player
                // is released.
                recording = false;
                try{
                    if(prepared){
                        videoView.stopPlayback();
                    }

                    // Teardown order is stopPlayback() (only if prepared), then reset(), suspend()
                    // and release(), then the field is nulled. Any exception is logged and finish()
                    // still runs.
                    videoView.reset();
                    videoView.suspend();
                    videoView.release();
                    videoView = null;
                    // Drops any start() still queued on the handler, which would otherwise run
                    // against the nulled field.
                    handler.removeCallbacksAndMessages(null);
                }catch (Exception e){
                    e.printStackTrace();
                }
                // The session timer is not cancelled here; onDestroy cancels it.
                finish();
            }

            return true;
        }

        return false;
    }

    public void startRecording(){
        playerContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int w = playerContainer.getWidth();
                int h = playerContainer.getHeight();

                // Runs the setup only once the container has a real size, and unregisters itself
                // so it runs only once.
                if(w > 0 && h > 0){
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                        playerContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }else{
                        playerContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    // Language 0 and 1 pick between the two hint texts. Any other value leaves the
                    // layout's own text.
                    int language = AppUtils.getInt(ViewFullScreenActivity.this, "language", 0);
                    if(language == 0){
                        hintText.setText("Sentuh untuk menghentikan rekaman");
                    }else if(language == 1){
                        hintText.setText("Touch to stop recording");
                    }
                    recordingIndicator.setVisibility(View.VISIBLE);
                    recordingIndicator.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            stopRecording();
                        }
                    });
                    // Set before the thread starts so that the loop's first check passes.
                    recording = true;
                    recordingThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Frames go where saveRecording reads them.
                            File outputDir = new File(AppUtils.getDataDir(), "tmp_frames");
                            if(!outputDir.exists()){
                                outputDir.mkdirs();
                            }

                            try{
                                // Deletes frames left from an earlier session so saveRecording
                                // does not encode them. If listFiles returns null, the loop throws
                                // and the error is caught.
                                File[] files = outputDir.listFiles();
                                for(File file : files){
                                    file.delete();
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            int fileCnt = 0;
                            while(recording){
                                try{
                                    // left-pad the frame counter with zeros to ten digits
                                    String filename = "0000000000";
                                    // Example: fileCnt 42 becomes "0000000042", giving
                                    // frame0000000042.jpg. The fixed width makes plain name
                                    // sorting in saveRecording match capture order.
                                    String countStr = "" + fileCnt;
                                    int rIndex = filename.length() - 1;

                                    for(int k=countStr.length() - 1; k >= 0; k--){
                                        char[] filenameArray = filename.toCharArray();
                                        filenameArray[rIndex] = countStr.charAt(k);
                                        filename = new String(filenameArray);
                                        rIndex--;
                                    }

                                    File file = new File(outputDir, "frame" + filename + ".jpg");
                                    try{
                                        Bitmap bitmap = videoView.getBitmap();
                                        // A null bitmap writes no file, but fileCnt still
                                        // advances, which leaves a gap in the numbering.
                                        if(bitmap != null){
                                            // A failure mid-write closes the stream, is logged and
                                            // the loop moves on.
                                            try(FileOutputStream out = new FileOutputStream(file)){
                                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                                out.flush();
                                            }
                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }

                                }catch (Throwable e){
                                    e.printStackTrace();
                                }
                                // The loop has no sleep, so frames are taken as fast as getBitmap
                                // and JPEG compression allow.
                                fileCnt++;

                            }
                        }
                    });
                    // Runs at the highest thread priority while capturing.
                    recordingThread.setPriority(Thread.MAX_PRIORITY);
                    recordingThread.start();
                }
            }
        });
    }

    /**
     * Stops capture and tears down the player in the same call order as the back key, except
     * stopPlayback() runs whether or not prepared. Then it saves.
     */
    public void stopRecording(){
        recording = false;
        recordingIndicator.setVisibility(View.GONE);

        try{
            videoView.stopPlayback();
            videoView.reset();
            videoView.suspend();
            videoView.release();
            videoView = null;
            handler.removeCallbacksAndMessages(null);
        }catch (Exception e){
            e.printStackTrace();
        }

        // Returns at once; saving happens on its own thread behind a progress dialog.
        saveRecording();
    }

    @Override
    public void onBackPressed() {
        try{
            // Only cancels the timer and finishes, without the player teardown that the BACK key
            // paths do.
            sessionTimer.cancel();
        }catch (Exception e){
            e.printStackTrace();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Calling cancel on a Timer that onBackPressed already cancelled has no further effect.
        sessionTimer.cancel();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_full_screen);
        hintText = findViewById(R.id.text1);
        mainLayout = findViewById(R.id.main_layout);
        playerContainer = findViewById(R.id.player_container);
        playersLayout = findViewById(R.id.players);
        recordingIndicator = findViewById(R.id.recording_indicator);
        handler = new Handler(Looper.getMainLooper());
        // Inflated with no parent, then added to the players layout by hand.
        videoView = (VideoView) LayoutInflater.from(ViewFullScreenActivity.this).inflate(R.layout.video, null);
        // Keeps the video view from taking focus, which leaves D-pad focus with the rest of the
        // layout.
        videoView.setFocusable(false);
        videoView.setFocusableInTouchMode(false);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            videoView.setFocusedByDefault(false);
        }
        playersLayout.addView(videoView);
        videoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The URL is loaded only after the view has a nonzero size. The listener then
                // unregisters itself so loading happens once.
                if((videoView.getWidth() > 0) && (videoView.getHeight() > 0)){
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                        videoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }else{
                        videoView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    final String url = getIntent().getStringExtra("url");
                    AppUtils.logError("URL: " + url);
                    // The recording extra sets the shared flag, which startRecording then sets
                    // again.
                    recording = getIntent().getBooleanExtra("recording", false);
                    handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            videoView.setOnPreparedListener(new com.devbrackets.android.exomedia.listener.OnPreparedListener() {
                                @Override
                                public void onPrepared() {
                                    // After this callback runs, prepared is true, so the first
                                    // NUMPAD_ENTER takes the pause() branch.
                                    videoView.start();
                                    prepared = true;
                                }
                            });
                            videoView.setOnCompletionListener(new com.devbrackets.android.exomedia.listener.OnCompletionListener() {
                                @Override
                                public void onCompletion() {
                                    // When the stream ends, the activity closes.
                                    finish();
                                }
                            });
                            // Starts preparing the stream; playback begins in onPrepared.
                            videoView.setVideoURI(Uri.parse(url));

                            if(recording){
                                startRecording();
                            }

                            // First run is immediate, with delay 0, then every 10,000 ms. Each
                            // tick hands the POST to a new thread so a slow request does not hold
                            // up the timer thread. The response is ignored.
                            sessionTimer.scheduleAtFixedRate(new TimerTask() {
                                @Override
                                public void run() {
                                    runInBackground(new Runnable() {
                                        @Override
                                        public void run() {
                                            try{
                                                String url = AppUtils.baseUrl + "refresh-last-session.php";
                                                String userId = AppUtils.getString(ViewFullScreenActivity.this, "user_id", "");
                                                postForm(url, "user_id", userId);
                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }, 0, 10 * 1000);
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles BACK and NUMPAD_ENTER the same way as dispatchKeyEvent, but only for an event
        // whose action is ACTION_UP.
        if(event.getAction() == KeyEvent.ACTION_UP){
            if(keyCode == KeyEvent.KEYCODE_BACK){
                recording = false;
                try{
                    if(prepared){
                        videoView.stopPlayback();
                    }

                    videoView.reset();
                    videoView.suspend();
                    videoView.release();
                    videoView = null;
                    handler.removeCallbacksAndMessages(null);
                }catch (Exception e){
                    e.printStackTrace();
                }
                finish();
            }else if(keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER){
                if(prepared){
                    videoView.pause();
                    prepared = false;
                }else{
                    handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            videoView.start();
                            prepared = true;
                        }
                    });
                }
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Starts SessionUpdater unless its static running flag is already set. onStop stops it
        // whenever the activity leaves the screen, so coming back starts it again.
        if(!SessionUpdater.running){
            startService(new Intent(this, SessionUpdater.class));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopService(new Intent(this, SessionUpdater.class));
    }

    public void saveRecording(){
        int language = AppUtils.getInt(ViewFullScreenActivity.this, "language", 0);
        String text = "";
        // Language 0 and 1 choose the label. Any other value leaves it empty, so the dialog shows
        // only " (0%)".
        if(language == 0){
            text = "Menyimpan rekaman...";
        }else if(language == 1){
            text = "Saving this recording...";
        }
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(text + " (0%)");
        dialog.setCancelable(false);
        dialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    File outputDir = null;

                    // The recording_dir preference wins. If it is empty, the file goes to a
                    // jossstreamrecord folder at the root of external storage.
                    String dir = AppUtils.getString(ViewFullScreenActivity.this, "recording_dir", "");
                    if(dir.equals("")){
                        outputDir = new File(Environment.getExternalStorageDirectory(),"jossstreamrecord");
                    }else{
                        outputDir = new File(dir);
                    }

                    if(!outputDir.exists())
                    {
                        outputDir.mkdirs();
                    }

                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(System.currentTimeMillis());
                    int day = c.get(Calendar.DATE);
                    // Calendar months are zero-based
                    int month = c.get(Calendar.MONTH) + 1;
                    int year = c.get(Calendar.YEAR);
                    // HOUR_OF_DAY gives 24-hour time, so afternoon and morning recordings get
                    // different names.
                    int hour = c.get(Calendar.HOUR_OF_DAY);
                    int minute = c.get(Calendar.MINUTE);
                    int second = c.get(Calendar.SECOND);

                    // Builds a 14-digit year, month, day, hour, minute, second name. Each field
                    // under 10 gets a leading zero, so month 3 becomes 03 and minute 7 becomes 07.
                    String filename = "" + year;
                    if(month < 10){
                        filename += "0" + month;
                    }else{
                        filename += month;
                    }

                    if(day < 10){
                        filename += "0" + day;
                    }else{
                        filename += day;
                    }

                    if(hour < 10){
                        filename += "0" + hour;
                    }else{
                        filename += hour;
                    }

                    if(minute < 10){
                        filename += "0" + minute;
                    }else{
                        filename += minute;
                    }

                    if(second < 10){
                        filename += "0" + second;
                    }else{
                        filename += second;
                    }

                    filename += ".mp4";

                    File videoFile = new File(getFilesDir(), "tmp_video");
                    // The encoder stamps frames at 25 per second, whatever rate they were captured
                    // at.
                    AndroidSequenceEncoder se = AndroidSequenceEncoder.create25Fps(videoFile);

                    File picturesDir = new File(AppUtils.getDataDir(), "tmp_frames");
                    File[] pictures = picturesDir.listFiles();
                    // frames in the order they were captured
                    java.util.Arrays.sort(pictures);
                    int imageNo = 0;
                    for(File picture : pictures){
                        try{
                            // Empty files are skipped rather than passed to the decoder.
                            if(picture.length() != 0){
                                AppUtils.logError("File name: " + picture.getName());
                                Bitmap bitmap = BitmapFactory.decodeFile(picture.getAbsolutePath());
                                se.encodeImage(bitmap);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        // Computed before imageNo increments, so the display runs from 0% up to
                        // (n-1)*100/n. With 200 frames, the last update shows 99%.
                        int progress = (imageNo * 100) / pictures.length;
                        String savingText = "";
                        if(language == 0){
                            savingText = "Menyimpan rekaman...";
                        }else if(language == 1){
                            savingText = "Saving this recording...";
                        }
                        final String message = savingText + " (" + progress + "%)";
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.setMessage(message);
                            }
                        });
                        imageNo++;
                    }
                    // Completes the tmp_video file, which ffmpeg reads next.
                    se.finish();

                    File outputFile = new File(outputDir, filename);
                    File filesDir =  getFilesDir();
                    File dest = new File(filesDir, "libffmpeg.so");
                    // Marks the copy of ffmpeg in the files directory as executable so the process
                    // below can run it.
                    dest.setExecutable(true);
                    // re-encode with the bundled ffmpeg, stretching timestamps by a factor of four
                    List<String> command = new ArrayList<>();
                    String cmd = filesDir.getAbsolutePath() + "/libffmpeg.so";
                    command.add(cmd);
                    command.add("-i");
                    command.add(videoFile.getAbsolutePath());
                    command.add("-filter:v");
                    // Multiplies every timestamp by four. For example, 100 frames encoded at 25
                    // fps last 4 seconds, and after this filter they last 16 seconds.
                    command.add("setpts=4.0*PTS");
                    command.add(outputFile.getAbsolutePath());
                    ProcessBuilder processBuilder = new ProcessBuilder(command);
                    // Merges stderr into stdout so the single reader below drains both, and ffmpeg
                    // cannot stall on a full error pipe.
                    processBuilder.redirectErrorStream(true);
                    Process process = processBuilder.start();
                    InputStream inputStream = process.getInputStream();
                    BufferedReader reader = new BufferedReader (new InputStreamReader(inputStream));
                    String line = "";

                    // Reads output until ffmpeg closes it, logging each line, and only then waits
                    // for the exit code.
                    while ((line = reader.readLine ()) != null) {
                        AppUtils.logError("Response: " + line);
                    }
                    reader.close();
                    inputStream.close();
                    // A nonzero exit code sends control to the failure branch below.
                    if(process.waitFor() != 0){
                        throw new java.io.IOException("ffmpeg exited with " + process.exitValue());
                    }

                    // Asks the media scanner to index the new file so gallery apps can list it.
                    sendBroadcast(new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(outputFile)));

                    // Every step above succeeded.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            String text = "";
                            int language = AppUtils.getInt(ViewFullScreenActivity.this, "language", 0);
                            if(language == 0){
                                text = "Rekaman berhasil disimpan";
                            }else if(language == 1){
                                text = "Recording has been saved successfully";
                            }
                            AppUtils.showToast(ViewFullScreenActivity.this, text);
                            finish();
                        }
                    });
                }catch (Exception e){
                    // Any failure in saving or encoding dismisses the dialog, shows the failure
                    // toast and closes the activity.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            AppUtils.showLocalizedToast(ViewFullScreenActivity.this, "Rekaman gagal disimpan", "Recording could not be saved");
                            finish();
                        }
                    });
                }
            }
        }).start();
    }
}
