/*
 * Hosts the app's main screen as a bundled HTML page in a WebView and exposes native services to
 * that page through a JavaScript bridge registered as Native. onCreate watches for the soft
 * keyboard, starts a ten-second session refresh timer and runs the startup checks. Those checks
 * report device data, show the terms dialog on first run, and only then configure and load the
 * page. While the key listener is on, key presses go to page functions such as upKey() and
 * backKey(), and dialogs and screens opened for the page answer it by calling page functions
 * through javascript: URLs. The flags backHandledByWeb and keyListenerEnabled are shared between
 * the bridge thread, the layout listener and key handling.
 */
package com.melvarel.fipiplayer;

import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvarel.fipiplayer.withaspectratio.LiveStreamWithAspectRatioActivity;
import com.melvarel.fipiplayer.withaspectratio.ViewFullScreenWithAspectRatioActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivityWeb extends BaseActivity {

    /**
     * Holds the most recently created instance; onCreate assigns it and nothing in this class
     * clears it.
     */
    public static HomeActivityWeb instance;

    public WebView webView;
    /**
     * Created in setupWebView, so it stays null until the terms have been accepted or were already
     * accepted earlier.
     */
    JavascriptBridge jsBridge;

    /**
     * The single tracked progress dialog: showProgressDialog replaces it and hideProgressDialog
     * dismisses it. It stays null until the page first asks for one.
     */
    ProgressDialog progressDialog;

    private final int pollCount = 4;

    /**
     * Fallback that getUserAgent returns when the WebView reports a blank agent or the lookup
     * fails.
     */
    private final String defaultUserAgent = "Mozilla/5.0 (Linux; Android 5.1.1; vivo X7 Build/LMY47V; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/48.0.2564.116 Mobile Safari/537.36 baiduboxapp/8.6.5 (Baidu; P1 5.1.1)";

    /**
     * Set by the page through backFunctionExists. When true, the back key goes to the page's
     * backKey() instead of walking the WebView history.
     */
    boolean backHandledByWeb = false;

    /**
     * Cleared while the soft keyboard is open and by the page through disableKeyListener. When
     * false, keys take the normal Android dispatch path so text fields receive them.
     */
    boolean keyListenerEnabled = true;

    /**
     * Request code that onActivityResult matches for the folder picker started by changeRecordDir.
     */
    int recordDirRequestCode = 1;

    /**
     * Records whether the layout listener last saw the keyboard open, so forwarding is re-enabled
     * only when the keyboard goes from open to closed.
     */
    boolean keyboardVisible = false;

    /**
     * While the key listener is on, intercepts every key before the view hierarchy sees it. Key-up
     * events are forwarded to the page on the UI thread and consumed. All other actions, including
     * key-down, return false without calling super, so no view receives them. Only back and the
     * five D-pad keys have an action; other key-ups are consumed with no effect. For example,
     * releasing D-pad left runs the page's leftKey().
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        final int keyCode = event.getKeyCode();

        AppUtils.logError("Key code: " + event.getKeyCode());

        AppUtils.logError("Key listener enabled: " + keyListenerEnabled);

        if (keyListenerEnabled) {

            if (event.getAction() == KeyEvent.ACTION_UP) {

                runOnUiThread(new Runnable() {
                    public void run() {

                        // Back goes to the page only when the page has declared its own handler.
                        // Otherwise the WebView history is walked back, and the activity closes
                        // once no history is left.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {

                            if (!backHandledByWeb) {

                                if (webView.canGoBack()) {
                                    webView.goBack();
                                }
                                else {
                                    finish();
                                }
                            }
                            else {

                                webView.loadUrl("javascript:backKey()");
                            }
                        }
                        else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            webView.loadUrl("javascript:upKey()");
                        }
                        else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            webView.loadUrl("javascript:downKey()");
                        }
                        else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                            webView.loadUrl("javascript:leftKey()");
                        }
                        else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            webView.loadUrl("javascript:rightKey()");
                        }
                        else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                            webView.loadUrl("javascript:enterKey()");
                        }
                    }
                });

                return true;
            }
            else {
                return false;
            }
        }
        else {

            // With the listener off, the event is dispatched normally, so a focused text input
            // receives the keys.
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Runs two independent jobs. The first is a background post of the user id, the Android id and
     * the current time in milliseconds; the second is the first-run terms flow. setupWebView runs
     * on the UI thread either at once, when the terms were accepted before, or only after OK in
     * the terms dialog, so the page never loads before that.
     */
    public void runStartupChecks() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                // A missing user id is sent as an empty string after trimming.
                String userId = AppUtils.getString(HomeActivityWeb.this, "user_id", "").trim();
                String deviceId = AppUtils.getAndroidId(HomeActivityWeb.this);
                long ts = System.currentTimeMillis();

                try {

                    AppUtils.postRequest(AppUtils.baseUrl + "update-device-data.php", "user_id", userId,
                            "device_id", deviceId,
                            "last_update", ts+"");
                } catch (Exception e) {
                    // A failed device report is only printed; startup continues either way.
                    e.printStackTrace();
                }
            }
        }).start();

        //check if it's first time for tos

        boolean firstTime = AppUtils.getBoolean(this, "first_time_tos", true);

        // The flag defaults to true, so a fresh install always shows the terms; only pressing OK
        // clears it.
        if (firstTime) {

            final ProgressDialog loadingDialog = new ProgressDialog(this);

            // Language 0 and 1 each pick a message; any other stored value leaves the loading
            // dialog without text.
            if (AppUtils.getLanguage(this) == 0) {
                loadingDialog.setMessage("Memuat...");
            }
            else if (AppUtils.getLanguage(this) == 1) {
                loadingDialog.setMessage("Loading...");
            }

            // Not cancelable, so the user can't dismiss it while the terms download. The success
            // path and the failure path below each dismiss it.
            loadingDialog.setCancelable(false);
            loadingDialog.show();

            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {

                        String tosUrl = AppUtils.baseUrl + "tos_in.txt";

                        // Language 1 downloads the English terms; every other value uses the
                        // default file.
                        if (AppUtils.getLanguage(HomeActivityWeb.this) == 1) {

                            tosUrl = AppUtils.baseUrl + "tos_en.txt";
                        }

                        final String tosText = fetch(tosUrl);
                        // fetch answers "" when the terms can't be had
                        if (tosText.equals("")) {
                            throw new IOException("no terms from " + tosUrl);
                        }

                        // The fetched text is shown from the UI thread, since this worker thread
                        // can't touch views.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                loadingDialog.dismiss();

                                final View view = LayoutInflater.from(HomeActivityWeb.this).inflate(R.layout.tos, null);

                                TextView text1 = view.findViewById(R.id.text1);
                                text1.setText(tosText);

                                String title = "Kebijakan Penggunaan Aplikasi";

                                if (AppUtils.getLanguage(HomeActivityWeb.this) == 1) {

                                    title = "Terms and Conditions";
                                }

                                // The OK button gets a null listener here and is given its real
                                // handler in onShow. That handler dismisses the dialog, saves the
                                // flag and then loads the page, in that order.
                                final AlertDialog alertDialog = new AlertDialog.Builder(HomeActivityWeb.this).
                                        setView(view).
                                        setTitle(title).
                                        setCancelable(false).

                                        setPositiveButton("OK", null).create();

                                // The positive button only exists once the dialog is shown, so its
                                // click handler is attached in the show listener.
                                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface dialog) {

                                        Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                        button.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {

                                                alertDialog.dismiss();

                                                //save this time. Hence we will not show TOS again

                                                AppUtils.save(HomeActivityWeb.this, "first_time_tos", false);

                                                // Loading the page only now keeps the bridge and the
                                                // page unavailable until the terms are accepted.
                                                setupWebView();
                                            }
                                        });
                                    }
                                });

                                alertDialog.show();
                            }
                        });

                    } catch (Exception e) {
                        // A network failure and empty terms text both end here, because the empty
                        // case is thrown as an IOException above.
                        e.printStackTrace();
                        // without the terms the page can't start: tell, and close
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                                showToast(R.string.connection_failed);
                                finish();
                            }
                        });
                    }


                }
            }).start();
        }
        else {

            setupWebView();
        }
    }

    public void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);

        webSettings.setSupportZoom(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDefaultTextEncodingName("utf-8");

        webView.setHorizontalScrollBarEnabled(true);

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to another app.
        webView.setWebViewClient(new WebViewClient());

        jsBridge = new JavascriptBridge(this);

        // The page reaches every @JavascriptInterface method below through the global object
        // Native, e.g. Native.getUserID().
        webView.addJavascriptInterface(jsBridge, "Native");

        // Per-WebView third-party cookie control exists only from Lollipop on; older versions just
        // accept cookies globally.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        } else {

            CookieManager.getInstance().setAcceptCookie(true);
        }

        webView.loadUrl("file:///android_asset/iptv/landing.html");
    }

    /**
     * Handles only a successful result from the folder picker. The chosen path is saved under
     * recording_dir and then passed to the page's recordingDirSelected(). Cancelled picks and
     * other request codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {

            if (requestCode == recordDirRequestCode) {

                AppUtils.save(HomeActivityWeb.this, "recording_dir", data.getStringExtra("selected_folder_path"));

                // This already runs on the UI thread, so runOnUiThread runs the call at once.
                runOnUiThread(new Runnable() {
                    public void run() {
                        webView.loadUrl("javascript:recordingDirSelected('"+data.getStringExtra("selected_folder_path")+"')");
                    }
                });
            }
        }
    }

    /**
     * Stops the session refresh timer before closing the screen. Any exception from the cancel is
     * printed, and finish() still runs.
     */
    @Override
    public void onBackPressed() {

        try {

            sessionTimer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }

        finish();
    }

    /**
     * Cancels the timer on every destruction path. Timer.cancel has no effect on a timer that is
     * already cancelled, so repeating it after onBackPressed changes nothing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        sessionTimer.cancel();
    }

    /**
     * Created with the activity and started in onCreate. Its task runs on the timer's own
     * background thread, not the UI thread.
     */
    Timer sessionTimer = new Timer();

    /**
     * Sets up the screen in order: the window feature, then the content view and WebView lookup,
     * then the keyboard listener and the timer, and finally the startup checks that may call
     * setupWebView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // Must come before setContentView; requesting a window feature after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_home_web);

        webView = findViewById(R.id.web);

        final View contentView = getWindow().getDecorView().findViewById(android.R.id.content);

        // A large height difference means the soft keyboard is shown
        contentView.getViewTreeObserver().addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {

            // Compares the root view's height with the content area, whose height shrinks when the
            // keyboard resizes it. For example, a 1920 px root and 1100 px content give 820, above
            // the 100 px threshold, so key forwarding stops until the keyboard closes.
            public void onGlobalLayout() {
                int heightDiff = contentView.getRootView().getHeight() - contentView.getHeight();
                if (heightDiff > 100) {

                    keyListenerEnabled = false;
                    keyboardVisible = true;
                }
                else {

                    // Only the closing edge re-enables forwarding, so ordinary layout passes don't
                    // undo a disableKeyListener call from the page.
                    if (keyboardVisible) {

                        keyListenerEnabled = true;
                        keyboardVisible = false;
                    }
                }
            }
        });

        // The first run is immediate (delay 0), then one runs every 10000 ms until the timer is
        // cancelled in onBackPressed or onDestroy. Each run posts the stored user id, or an empty
        // one when none is saved.
        sessionTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                try {

                    postForm(AppUtils.baseUrl+"refresh-last-session.php", "user_id", AppUtils.getString(HomeActivityWeb.this, "user_id", ""));
                } catch (Exception e) {
                    // Errors are caught per run, because an exception escaping a TimerTask would
                    // end the timer's thread and stop all later refreshes.
                    e.printStackTrace();
                }
            }
        }, 0, 10000);

        runStartupChecks();
    }

    /**
     * Uses the same forwarding as dispatchKeyEvent, consuming a key only when the listener is on
     * and the event is a key-up. Every other case returns false without calling super.onKeyDown.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        AppUtils.logError("onKeyDown(): " + keyCode);

        if (keyListenerEnabled) {

            if (event.getAction() == KeyEvent.ACTION_UP) {

                runOnUiThread(new Runnable() {
                    public void run() {

                        if (keyCode == KeyEvent.KEYCODE_BACK) {

                            if (!backHandledByWeb) {

                                if (webView.canGoBack()) {
                                    webView.goBack();
                                }
                                else {
                                    finish();
                                }
                            }
                            else {

                                webView.loadUrl("javascript:backKey()");
                            }
                        }
                        else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            webView.loadUrl("javascript:upKey()");
                        }
                        else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            webView.loadUrl("javascript:downKey()");
                        }
                        else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                            webView.loadUrl("javascript:leftKey()");
                        }
                        else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            webView.loadUrl("javascript:rightKey()");
                        }
                        else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                            webView.loadUrl("javascript:enterKey()");
                        }
                    }
                });

                return true;
            }
            else {
                return false;
            }
        }
        else {

            return false;
        }
    }

    /**
     * Starts the session service unless its static running flag says it is already up. onStop
     * stops it whenever this screen stops being visible.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (!SessionUpdater.running) {

            startService(new Intent(this, SessionUpdater.class));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        stopService(new Intent(this, SessionUpdater.class));
    }

    /**
     * Asks the page to open its settings view by calling its openSettings() function. Must be
     * called on the UI thread, as it drives the WebView.
     */
    public void openSettings() {

        webView.loadUrl("javascript:openSettings()");
    }

    public class JavascriptBridge {

        /**
         * The activity passed in from setupWebView; used for preferences, toasts and dialogs.
         */
        Context context;

        public JavascriptBridge(Context context) {

            this.context = context;
        }

        @JavascriptInterface
        public long getCurrentTime() {
            return System.currentTimeMillis();
        }

        /**
         * The write is queued to the UI thread and committed there, so the call returns before the
         * value is stored. readString goes through the same UI queue, so a read issued after a
         * write from the page sees the new value.
         */
        @JavascriptInterface
        public void writeString(final String key, final String value) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    SharedPreferences settings = context.getSharedPreferences("data", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString(key, value);
                    editor.commit();
                }
            });
        }

        /**
         * Runs the lookup on the UI thread and blocks the caller until it finishes. When called on
         * the UI thread itself, runOnUiThread runs the task at once, so get() doesn't wait. An
         * interrupted or failed wait returns an empty string rather than the default.
         */
        @JavascriptInterface
        public String readString(final String key,final  String defaultValue) {

            FutureTask<String> futureResult = new FutureTask<String>(new Callable<String>() {
                public String call() {
                    SharedPreferences dat = context.getSharedPreferences("data", Context.MODE_PRIVATE);
                    return dat.getString(key, defaultValue);
                }});

            runOnUiThread(futureResult);

            try {

                return futureResult.get();
            } catch (Exception e) {

                return "";
            }
        }

        @JavascriptInterface
        public void writeInt(final String key, final int value) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    SharedPreferences settings = context.getSharedPreferences("data", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt(key, value);
                    editor.commit();
                }
            });
        }

        /**
         * Same pattern as readString; a failed wait yields 0 whatever default was passed in.
         */
        @JavascriptInterface
        public int readInt(final String key, final int defaultValue) {

            FutureTask<Integer> futureResult = new FutureTask<Integer>(new Callable<Integer>() {
                public Integer call() {
                    SharedPreferences dat = context.getSharedPreferences("data", Context.MODE_PRIVATE);
                    return dat.getInt(key, defaultValue);
                }});

            runOnUiThread(futureResult);

            try {

                return futureResult.get();
            } catch (Exception e) {

                return 0;
            }
        }

        /**
         * Returns an empty string when no user id is stored in the data preferences.
         */
        @JavascriptInterface
        public String getUserID() {

            return readString("user_id", "");
        }

        /**
         * Replaces any existing file at the path with the bytes from the page, then broadcasts a
         * media scan request for it. Errors such as a missing folder are printed and not reported
         * to the page. The work runs on the bridge thread, off the UI thread.
         */
        @JavascriptInterface
        public void writeFile(String path, byte[] data) {

            try {

                File file = new File(path);

                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    fileOutputStream.write(data);
                    fileOutputStream.flush();
                }

                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(file)));
            }
            catch (Exception e) {

                e.printStackTrace();
            }
        }

        /**
         * Opens the full-screen aspect-ratio player for the URL with the recording extra set to
         * false.
         */
        @JavascriptInterface
        public void playVideo(final String url) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Intent intent = new Intent(HomeActivityWeb.this, ViewFullScreenWithAspectRatioActivity.class);
                    intent.putExtra("recording", false);
                    intent.putExtra("url", url);
                    startActivity(intent);
                }
            });
        }

        @JavascriptInterface
        public void show(final String message) {

            // Toast is created on the UI thread because it needs a looper thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * Shows a progress dialog, posts the user id to the logout endpoint on a worker thread,
         * then on the UI thread clears the saved id and opens the login screen. The local logout
         * happens whether the request succeeds or fails, because the network exception is caught
         * before the UI step. Language 1 selects the English progress text.
         */
        @JavascriptInterface
        public void logout() {

            showProgressDialog(AppUtils.getInt(HomeActivityWeb.this, "language", 0) == 1 ? "Logging out..." : "Sedang keluar...");

            // Read before starting the thread; this waits briefly on the UI queue.
            final String userId = readString("user_id", "").trim();

            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {

                        String response = AppUtils.postRequest(AppUtils.baseUrl + "logout.php", "user_id", userId);
                        AppUtils.logError("Logout response: " + response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            hideProgressDialog();

                            AppUtils.save(HomeActivityWeb.this, "user_id", "");

                            try {

                                startActivity(new Intent(HomeActivityWeb.this, LoginWithEmailActivity.class));
                                finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }).start();
        }

        @JavascriptInterface
        public String myFunction() {

            return "Hello world";
        }

        /**
         * Opens the plain live stream screen when both stored aspect ratio values are 0, their
         * default, and the aspect-ratio screen when either is non-zero. For example, 0 and 0 opens
         * LiveStreamActivity while 16 and 0 opens LiveStreamWithAspectRatioActivity. Both screens
         * receive the category number and name.
         */
        @JavascriptInterface
        public void playWithNativePlayer(final int category, final String categoryName) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    int aspectRatio1 = AppUtils.getInt(HomeActivityWeb.this, "aspect_ratio_1", 0);
                    int aspectRatio2 = AppUtils.getInt(HomeActivityWeb.this, "aspect_ratio_2", 0);

                    Intent intent;

                    if (aspectRatio1 == 0 && aspectRatio2 == 0) {

                        intent = new Intent(HomeActivityWeb.this, LiveStreamActivity.class);
                    }
                    else {

                        intent = new Intent(HomeActivityWeb.this, LiveStreamWithAspectRatioActivity.class);
                    }
                    intent.putExtra("current_category", category);
                    intent.putExtra("current_category_name", categoryName);
                    startActivity(intent);
                }
            });
        }

        /**
         * If the checked player package is installed, launches the explicit component named below
         * with the URL as an extra. Otherwise it shows a yes/no prompt whose yes button opens the
         * store page for that package.
         */
        @JavascriptInterface
        public void playWithVLC(final String url) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (AppUtils.isPackageInstalled("org.videolan.vlc", getPackageManager())) {

                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.setComponent(new ComponentName("com.vlcdirect.vlcdirect", "com.vlcdirect.vlcdirect.URLStreamerActivity"));
                        intent.putExtra("url", url);
                        startActivity(intent);
                    }
                    else {

                        new AlertDialog.Builder(HomeActivityWeb.this).setMessage("VLC Player belum dipasang. Pasang sekarang?").

                                setPositiveButton("Ya", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        AppUtils.openPlayStore(HomeActivityWeb.this, "org.videolan.vlc");
                                    }
                                }).setNegativeButton("Tidak", null).create().show();
                    }
                }
            });
        }

        /**
         * Tries the first player package, then the second; when neither is installed it returns
         * without any message. The chosen package receives a VIEW intent with the URL typed as an
         * HLS playlist (application/x-mpegURL).
         */
        @JavascriptInterface
        public void playWithMX(final String url) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Intent intent;

                    final String pkg;

                    if (AppUtils.isPackageInstalled("com.mxtech.videoplayer.ad", getPackageManager())) {

                        pkg = "com.mxtech.videoplayer.ad";
                        intent = new Intent(Intent.ACTION_VIEW);

                    }
                    else if (AppUtils.isPackageInstalled("com.mxtech.videoplayer.pro", getPackageManager())) {

                        pkg = "com.mxtech.videoplayer.pro";
                        intent = new Intent(Intent.ACTION_VIEW);
                    }
                    else {

                        return;
                    }

                    intent.setPackage(pkg);

                    intent.setDataAndType(Uri.parse(url), "application/x-mpegURL");
                    startActivity(intent);

                }
            });
        }

        /**
         * Dismisses the tracked dialog if it is showing. Before any showProgressDialog call the
         * field is null; the resulting exception is caught and printed, so the call does nothing.
         */
        @JavascriptInterface
        public void hideProgressDialog() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {

                        if (progressDialog.isShowing()) {

                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Dismisses any dialog still showing before creating a new one, so the field always refers
         * to the newest dialog and no older one stays on screen untracked. The dialog is not
         * cancelable, so only hideProgressDialog removes it.
         */
        @JavascriptInterface
        public void showProgressDialog(final String message) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {

                        if (progressDialog != null) {

                            if (progressDialog.isShowing()) {

                                progressDialog.dismiss();
                            }
                        }
                    } catch (Exception e) {

                        e.printStackTrace();
                    }

                    progressDialog = new ProgressDialog(HomeActivityWeb.this);
                    progressDialog.setCancelable(false);

                    progressDialog.setMessage(message);

                    progressDialog.show();
                }
            });
        }

        /**
         * The page passes 1 when it defines backKey(); any other value, e.g. 0 or 2, returns the
         * back key to WebView history. The flag is written here on the bridge thread and read on
         * the UI thread.
         */
        @JavascriptInterface
        public void backFunctionExists(int exists) {

            backHandledByWeb = exists == 1;
        }

        /**
         * Stored as an int under enable_subtitle through writeInt, so the value lands
         * asynchronously.
         */
        @JavascriptInterface
        public void enableSubtitle(int enabled) {

            writeInt("enable_subtitle", enabled);
        }

        /**
         * Shows a two-button dialog that can't be cancelled, so the user must pick one. The
         * caller's id is sent back to okSelected(id) or cancelSelected(id), letting the page tell
         * several pending dialogs apart. Being an int, the id goes into the URL as a plain number.
         */
        @JavascriptInterface
        public void showAlertDialog(final String message, final String positiveText, final String negativeText, final int id) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    AlertDialog dialog = new AlertDialog.Builder(context).setMessage(message).setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    webView.loadUrl("javascript:okSelected(" + id + ")");
                                }
                            });
                        }
                    }).setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    webView.loadUrl("javascript:cancelSelected(" + id + ")");
                                }
                            });
                        }
                    }).setCancelable(false).create();

                    dialog.show();
                }
            });
        }

        /**
         * Takes effect at the next key, since dispatchKeyEvent reads the field on each event. The
         * layout listener sets it back to true when an open keyboard closes.
         */
        @JavascriptInterface
        public void disableKeyListener() {
            keyListenerEnabled = false;
        }

        @JavascriptInterface
        public void enableKeyListener() {
            keyListenerEnabled = true;
        }

        /**
         * Stored as an int under language; 1 selects English texts in this class, and 0 is the
         * default getLanguage returns.
         */
        @JavascriptInterface
        public void setLanguage(int lang) {
            writeInt("language", lang);
        }

        @JavascriptInterface
        public int getLanguage() {
            return readInt("language", 0);
        }

        /**
         * Shows a text dialog prefilled with defaultText; lang 1 gives an English cancel label. OK
         * calls editTextFinished(id, text) and the cancel button calls editTextCancelled(id), so
         * the page matches the answer by id.
         */
        @JavascriptInterface
        public void showEditTextDialog(final int id, final int lang, final String title, final String defaultText) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    final View view = LayoutInflater.from(context).inflate(R.layout.edittext_dialog, null);

                    final EditText editText = view.findViewById(R.id.et);
                    editText.setText(defaultText);

                    String cancel = "Batal";

                    if (lang == 1) {
                        cancel = "Cancel";
                    }

                    new AlertDialog.Builder(context).setTitle(title).setView(view).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // JSONObject.quote turns the text into a quoted, escaped
                                    // JavaScript string literal. Input such as He said "hi"
                                    // arrives as "He said \"hi\"" and can't break out of the
                                    // javascript: URL.
                                    webView.loadUrl("javascript:editTextFinished(" + id + ", " + JSONObject.quote(editText.getText().toString()) + ")");
                                }
                            });
                        }
                    }).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    webView.loadUrl("javascript:editTextCancelled(" + id + ")");
                                }
                            });
                        }
                    }).create().show();
                }
            });
        }

        @JavascriptInterface
        public void hideKeyboard() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Fall back to a new view if no view has focus
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                    View view = getCurrentFocus();

                    if (view == null) {

                        // A freshly created view is not attached to a window, so its window token
                        // is null.
                        view = new View(HomeActivityWeb.this);
                    }

                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            });
        }

        @JavascriptInterface
        public void showToast(final String message) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * Same flow and callbacks as showEditTextDialog, with the characters masked. The page
         * tells the two dialogs apart only by the id it passes.
         */
        @JavascriptInterface
        public void showPasswordDialog(final int id, final int lang, final String title, final String defaultText) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    final View view = LayoutInflater.from(context).inflate(R.layout.edittext_dialog, null);

                    final EditText editText = view.findViewById(R.id.et);
                    editText.setTransformationMethod(new PasswordTransformationMethod());
                    editText.setText(defaultText);

                    String cancel = "Batal";

                    if (lang == 1) {
                        cancel = "Cancel";
                    }

                    new AlertDialog.Builder(context).setTitle(title).setView(view).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    webView.loadUrl("javascript:editTextFinished(" + id + ", " + JSONObject.quote(editText.getText().toString()) + ")");
                                }
                            });
                        }
                    }).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    webView.loadUrl("javascript:editTextCancelled(" + id + ")");
                                }
                            });
                        }
                    }).create().show();
                }
            });
        }

        /**
         * Applies the agent to the live WebView and also stores it under user_agent in the data
         * preferences.
         */
        @JavascriptInterface
        public void setUserAgent(final String ua) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    webView.getSettings().setUserAgentString(ua);

                    SharedPreferences sharedPref = getSharedPreferences("data", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("user_agent", ua);
                    editor.commit();
                }
            });
        }

        /**
         * WebSettings is read on the UI thread through a FutureTask, because WebView objects must
         * be used on that thread. A blank agent or any failure, including an interrupted wait,
         * yields defaultUserAgent.
         */
        @JavascriptInterface
        public String getUserAgent() {

            try {

                FutureTask<String> result = new FutureTask<String>(new Callable<String>() {
                    @Override
                    public String call() {

                            String ua = webView.getSettings().getUserAgentString();

                            if (ua.trim().equals("")) {
                                ua = defaultUserAgent;
                            }

                            return ua;
                    }
                });

                runOnUiThread(result);

                return result.get();
            } catch (Exception e) {

                return defaultUserAgent;
            }
        }

        @JavascriptInterface
        public void finishApp() {

            // Closes only this screen.
            finish();
        }

        /**
         * Always stores the requested state under autostart: 1 when enable is 1, 0 for any other
         * value. It shows a prompt to open the app management settings only when the argument
         * differs from the previously stored value. For example, stored 0 and enable 1 writes 1
         * and shows the enable prompt; calling again with 1 finds 1 == 1 and returns silently.
         */
        @JavascriptInterface
        public void setStartAtBoot(final int enable) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (enable == 1) {

                        SharedPreferences sharedPref = context.getSharedPreferences("data", MODE_PRIVATE);
                        int autostart = sharedPref.getInt("autostart", 0);

                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putInt("autostart", 1);
                        editor.commit();

                        // Returning after the write means repeating the same setting never prompts
                        // again.
                        if (enable == autostart) {

                            return;
                        }

                        new AlertDialog.Builder(context).setMessage("Mohon aktifkan aplikasi untuk mulai otomatis di Pengaturan. Klik OK untuk membuka Pengaturan.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Intent in = new Intent(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS);
                                context.startActivity(in);
                            }
                        }).setNegativeButton("Batal", null).create().show();

                    }
                    else {

                        SharedPreferences sharedPref = context.getSharedPreferences("data", MODE_PRIVATE);
                        int autostart = sharedPref.getInt("autostart", 0);

                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putInt("autostart", 0);
                        editor.commit();

                        // Compares the old stored value with the raw argument, so enable 2 with a
                        // stored 0 still shows the disable prompt while storing 0.
                        if (autostart == enable) {

                            return;
                        }

                        new AlertDialog.Builder(context).setMessage("Mohon non-aktifkan aplikasi untuk mulai otomatis di Pengaturan. Klik OK untuk membuka Pengaturan.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Intent in = new Intent(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS);
                                context.startActivity(in);
                            }
                        }).setNegativeButton("Batal", null).create().show();
                    }
                }
            });
        }

        @JavascriptInterface
        public void log(String s) {

            // Logs at error level under the tag Log, so the page's messages show even when lower
            // log levels are filtered out.
            Log.e("Log", s);
        }

        @JavascriptInterface
        public void changeRecordDir() {

            // Starts the folder browser; the chosen folder comes back through onActivityResult,
            // which saves it and notifies the page.
            startActivityForResult(new Intent(HomeActivityWeb.this, FileBrowserActivity.class), recordDirRequestCode);
        }

        @JavascriptInterface
        public String getRecordingDir() {

            // Returns the saved folder or, when none is saved, a folder named jossstreamrecord
            // under external storage. The default path is only computed here, not created.
            String recDir = jsBridge.readString("recording_dir", "");

            if (recDir.equals("")) {

                recDir = new File(Environment.getExternalStorageDirectory(), "jossstreamrecord").getAbsolutePath();
            }

            return recDir;
        }

        @JavascriptInterface
        public String restartApp() {

            // Starts a fresh instance of this activity and then finishes the current one; the
            // empty return value carries no information.
            Intent intent = new Intent(HomeActivityWeb.this, HomeActivityWeb.class);
            startActivity(intent);
            finish();

            return "";
        }

        @JavascriptInterface
        public void showKeyboard() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // SHOW_FORCED keeps the keyboard up until it is explicitly hidden, e.g. by
                    // hideKeyboard.
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            });
        }

        /**
         * Lists the recording folder, with the same default as getRecordingDir. It returns a JSON
         * array with one object per entry, holding the entry's absolute path and a thumbnail path.
         * Each call writes a new JPEG thumbnail per entry under the app data directory, named with
         * a random UUID. Any exception from listing or building the JSON returns an empty string
         * instead of an array.
         */
        @JavascriptInterface
        public String getRecordings() {

            try {

                String recDir = AppUtils.getString(HomeActivityWeb.this, "recording_dir", "");

                if (recDir.equals("")) {

                    recDir = new File(Environment.getExternalStorageDirectory(), "jossstreamrecord").getAbsolutePath();
                }

                File recordingsDir = new File(recDir);

                File[] listFiles = recordingsDir.listFiles();

                JSONArray jsonArray = new JSONArray();

                File dataDir = AppUtils.getDataDir();

                for (File file : listFiles) {

                    JSONObject jsonObject = new JSONObject();

                    jsonObject.put("path", file.getAbsolutePath());

                    // MICRO_KIND asks for a small thumbnail from a video frame; the result is null
                    // when no frame can be read.
                    Bitmap thumb = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MICRO_KIND);

                    File thumbFile = new File(dataDir, UUID.randomUUID().toString());

                    try (FileOutputStream out = new FileOutputStream(thumbFile)) {
                        thumb.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();

                    } catch (Exception e) {
                        // A failed thumbnail write is printed, and the entry still lists its
                        // thumbnail path.
                        e.printStackTrace();
                    }

                    jsonObject.put("thumbnail", thumbFile.getAbsolutePath());

                    jsonArray.put(jsonObject);
                }

                return jsonArray.toString();
            } catch (Exception e) {

                e.printStackTrace();
                return "";
            }
        }

        @JavascriptInterface
        public void openLiveCategories() {

            startActivity(new Intent(HomeActivityWeb.this, LiveCategoriesActivity.class));
        }

        @JavascriptInterface
        public int isAndroidTV() {

            UiModeManager uiModeManager = (UiModeManager)getSystemService(UI_MODE_SERVICE);

            // Returns 1 only when the current UI mode type is television, and 0 for every other
            // mode.
            if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {

                return 1;
            }
            else {

                return 0;
            }
        }

        @JavascriptInterface
        public void login(String userName, String password) {

            userName = userName.trim().replace(" ", "");
            password = password.trim();

            String type = "user";

            if (userName.startsWith("0") || userName.startsWith("+62") || userName.startsWith("62")) {

                type = "phone";

                if (type.equals("phone")) {


                }
            }
        }
    }
}
