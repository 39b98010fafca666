/*
 * Checks where the main activity sends the user. A saved account valid for this device opens home.
 * No saved user, another device's account or an account the server does not know leads to the
 * email login, and the last two also clear user_id to an empty string. A refused storage
 * permission finishes the activity.
 */
package com.melvarel.fipiplayer;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppHarness {

    @Test
    public void noSavedUserOpensEmailLogin() {
        MainActivity main = open(MainActivity.class);
        assertOpens(LoginWithEmailActivity.class, nextStarted(main));
    }

    @Test
    public void savedUserOpensHomeOnlyOnTheAccountsDevice() {
        AppUtils.save(app, "user_id", "u-trial");
        // u-trial belongs to this device, so home opens and the id is kept.
        assertOpens(HomeActivity.class, nextStarted(open(MainActivity.class)));
        assertEquals("u-trial", AppUtils.getString(app, "user_id", ""));

        // this account belongs to device-9
        AppUtils.save(app, "user_id", "u-other");
        assertOpens(LoginWithEmailActivity.class, nextStarted(open(MainActivity.class)));
        // Reading with a null default shows that the key was set to an empty string, not removed.
        assertEquals("", AppUtils.getString(app, "user_id", null));
    }

    @Test
    public void unknownAccountAndUnreachableBackendAreToldBeforeLogin() {
        AppUtils.save(app, "user_id", "deleted-account");
        MainActivity main = open(MainActivity.class);
        AlertDialog dialog = waitForDialog();
        // An unknown account first gets a dialog, and login opens only after its positive button.
        assertEquals(app.getString(R.string.text92), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertOpens(LoginWithEmailActivity.class, nextStarted(main));
        assertEquals("", AppUtils.getString(app, "user_id", null));

        AppUtils.save(app, "user_id", "u-trial");
        server.stop();
        main = open(MainActivity.class);
        // With the server down, a connection error is shown and the login screen still opens.
        waitForConnectionError();
        assertOpens(LoginWithEmailActivity.class, nextStarted(main));
    }

    @Test
    public void refusedStoragePermissionClosesTheApp() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = open(MainActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Feeds a denied result back for the request the activity made, which makes it finish.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(main.isFinishing());
    }
}
