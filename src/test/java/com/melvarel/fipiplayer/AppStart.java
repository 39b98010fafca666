package com.melvarel.fipiplayer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (mvn -q test-compile exec:exec): the backend stand-in on a loopback port, then the app
 * the way Android starts it, with Robolectric as the host. Prints the screen that opens and its
 * texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        // The class's @RunWith makes JUnitCore run the test under Robolectric, so the Android
        // classes are available.
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit status is 0 only when the test passed, so a calling script can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, and getPort reports the one it chose.
        BackendServer server = new BackendServer(0, new File("stubs/backend/data.json"));
        try {
            String address = "http://127.0.0.1:" + server.getPort() + "/";
            // baseUrl gets the "backend/" path while the other two get the root address. These are
            // static fields, so they must be set before the first screen launches and makes
            // requests.
            AppUtils.baseUrl = address + "backend/";
            AppUtils.paymentUrl = address;
            AppUtils.fcmUrl = address;
            System.out.println("Backend stand-in on " + address);

            Application app = RuntimeEnvironment.getApplication();
            // The same intent a home-screen launcher uses, so the first screen is whichever one
            // the manifest marks as the entry point.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = launch(launch);

            // The user taps Allow on the storage permission request
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Null when the first screen requested no permission; the results step is then
            // skipped.
            if (request != null) {
                shadowOf(app).grantPermissions(request.requestedPermissions);
                // One result per requested permission, all granted, in the array shape Android
                // hands to onRequestPermissionsResult.
                int[] granted = new int[request.requestedPermissions.length];
                java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            }
            // Polls up to 1000 times, sleeping 10 ms between polls, so the app's background
            // threads can reach the backend. Only the first started screen is launched before the
            // loop ends. If none starts, the first screen is the one printed.
            for (int i = 0; i < 1000; i++) {
                ShadowLooper.idleMainLooper();
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null) {
                    activity = launch(next);
                    break;
                }
                Thread.sleep(10);
            }
            // Runs the main-thread work that the last screen queued while it was set up, before
            // its views are read.
            ShadowLooper.idleMainLooper();
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            print(activity.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    /**
     * setup drives the screen through create, start, resume and becoming visible, as a real launch
     * does.
     */
    static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    // The texts and hints that the screen shows
    static void print(View view) {
        // A view that is not visible is skipped together with all its children, so only what the
        // user would see is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Shows the text if there is any, otherwise the hint in brackets, otherwise nothing.
            // An empty field with a hint prints as "[hint]".
            String text = textView.getText().length() > 0 ? textView.getText().toString()
                    : textView.getHint() == null ? "" : "[" + textView.getHint() + "]";
            if (!text.isEmpty()) {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
