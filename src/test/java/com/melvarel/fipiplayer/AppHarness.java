package com.melvarel.fipiplayer;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests: the backend stand-in on an ephemeral loopback port with the
 * app's addresses pointed at it, this device's ANDROID_ID, and the storage permission granted.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    static final String DEVICE = "device-1";
    BackendServer server;
    Application app;
    static final List<MediaPlayer> mediaPlayers = new ArrayList<>();

    @Before
    public void startBackend() throws Exception {
        server = new BackendServer(0, new File("stubs/backend/data.json"));
        String address = "http://127.0.0.1:" + server.getPort() + "/";
        AppUtils.baseUrl = address + "backend/";
        AppUtils.paymentUrl = address;
        AppUtils.fcmUrl = address;
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The decoder's part: every stream plays for a minute and is 1280 pixels wide
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        mediaPlayers.clear();
        screens.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 1280);
            mediaPlayers.add(player);
        });
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    // The account's session held by this device, last refreshed at lastUpdate
    static void holdSession(String email, long lastUpdate) {
        AppUtils.postRequest(AppUtils.baseUrl + "check-device-session.php", "email", email,
                "last_update", "" + lastUpdate, "device_id", DEVICE);
    }

    // An empty recording in a folder on external storage (recordings are saved to jossstreamrecord)
    static File recording(String folderName, String name) throws IOException {
        File folder = new File(Environment.getExternalStorageDirectory(), folderName);
        folder.mkdirs();
        File video = new File(folder, name);
        new FileOutputStream(video).close();
        return video;
    }

    // Android destroys the screen once it finished; a timer it cancelled takes no more tasks
    static void assertTimerCancelledOnDestroy(Activity screen, Timer timer) {
        destroy(screen);
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    // Runs the main looper, its clock going with real time, until the condition holds while the
    // app's threads talk to the backend
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    // The next screen the activity opens, once it has opened one
    static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    // The host's handle on each screen the test opened
    static final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    <T extends Activity> T open(Class<T> screen) {
        return open(screen, null);
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.put(controller.get(), controller);
        return controller.get();
    }

    // Android destroys a screen that finished, or rebuilds one on rotation
    static void destroy(Activity screen) {
        screens.get(screen).pause().stop().destroy();
    }

    // The screen the intent names, opened from it
    static Activity open(Intent intent) {
        try {
            return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    // The MediaPlayer that plays the url, if one was started with it
    static MediaPlayer playing(String url) {
        for (MediaPlayer player : mediaPlayers) {
            ShadowMediaPlayer shadow = shadowOf(player);
            if (shadow.getState() == ShadowMediaPlayer.State.STARTED && DataSource.toDataSource(url).equals(shadow.getDataSource())) {
                return player;
            }
        }
        return null;
    }

    static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    // Taps the control that shows the string
    static void tap(Activity activity, int label) {
        View view = find(activity.getWindow().getDecorView(), activity.getString(label));
        assertNotNull(activity.getString(label), view);
        assertTrue(view.performClick());
        ShadowLooper.idleMainLooper();
    }

    static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    // The screen tells that the backend can't be reached, its progress dialog gone
    void waitForConnectionError() {
        waitForToast(app.getString(R.string.connection_failed));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // The support-library dialog the screen shows once it shows one
    static AlertDialog waitForDialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static String text(Activity activity, int view) {
        return ((TextView) activity.findViewById(view)).getText().toString();
    }

    static void click(RecyclerView list, int position) {
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }
}
