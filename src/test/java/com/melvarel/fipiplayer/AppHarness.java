package com.melvarel.fipiplayer;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the job tests: the backend stand-in on an ephemeral loopback port with the
 * app's addresses pointed at it, this device's ANDROID_ID, and the storage permission granted.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    static final String DEVICE = "device-1";
    BackendServer server;
    Application app;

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
        ShadowMediaPlayer.setCreateListener((player, shadow) -> ReflectionHelpers.setField(shadow, "videoWidth", 1280));
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    // Runs the main looper until the condition holds, while the app's threads talk to the backend
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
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

    <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }
}
