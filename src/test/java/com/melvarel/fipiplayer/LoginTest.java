/*
 * Robolectric tests of the email and username login screens and the links between login and
 * signup. login opens a screen, fills the name field and password, taps the login button and
 * returns the activity, and assertDialog checks and closes a refusal dialog. Each attempt runs on
 * a fresh screen against the test server's accounts, and the refusal tests end by stopping the
 * server to check the connection error.
 */
package com.melvarel.fipiplayer;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppHarness {

    /**
     * The name field's id is passed in because the email and username screens use different
     * fields.
     */
    Activity login(Class<? extends Activity> screen, int nameField, String name, String password) {
        Activity login = open(screen);
        type(login, nameField, name);
        type(login, R.id.password, password);
        tap(login, R.string.login);
        return login;
    }

    /**
     * The dialog is dismissed so that it is not the one still showing when the next attempt's
     * dialog is awaited.
     */
    void assertDialog(String text) {
        AlertDialog dialog = waitForDialog();
        assertEquals(text, message(dialog));
        dialog.dismiss();
    }

    @Test
    public void emailLoginSavesTheUserAndOpensHome() {
        Activity login = login(LoginWithEmailActivity.class, R.id.email, "trial@example.com", "trial123");
        assertOpens(HomeActivity.class, nextStarted(login));
        // A successful login stores both the account's id and its email.
        assertEquals("u-trial", AppUtils.getString(app, "user_id", ""));
        assertEquals("trial@example.com", AppUtils.getString(app, "email", ""));
    }

    @Test
    public void usernameLoginSavesTheUserAndOpensHome() {
        // The username login also stores the email, which the user never typed here.
        Activity login = login(LoginWithUsernameActivity.class, R.id.username, "trialuser", "trial123");
        assertOpens(HomeActivity.class, nextStarted(login));
        assertEquals("u-trial", AppUtils.getString(app, "user_id", ""));
        assertEquals("trial@example.com", AppUtils.getString(app, "email", ""));
    }

    @Test
    public void emailLoginRefusals() {
        // The refusals run from the input checks through to the server's answers: empty email,
        // empty password, unknown account, unapproved account, wrong password, and a session held
        // elsewhere.
        login(LoginWithEmailActivity.class, R.id.email, "", "x");
        waitForToast("Mohon masukkan email");
        login(LoginWithEmailActivity.class, R.id.email, "trial@example.com", "");
        waitForToast("Mohon masukkan kata sandi");
        login(LoginWithEmailActivity.class, R.id.email, "nobody@example.com", "x");
        waitForToast("Akun tidak ditemukan");
        login(LoginWithEmailActivity.class, R.id.email, "pending@example.com", "pending123");
        assertDialog("Akun belum disetujui admin. Silahkan coba lagi beberapa saat lagi.");
        login(LoginWithEmailActivity.class, R.id.email, "trial@example.com", "wrong");
        waitForToast("Kata sandi salah");
        // another device holds this account's session
        login(LoginWithEmailActivity.class, R.id.email, "busy@example.com", "busy123");
        // The busy account's refusal must not leave a user id stored.
        assertDialog(app.getString(R.string.text2));
        assertEquals("", AppUtils.getString(app, "user_id", ""));
        // With the server stopped, a correct login can only fail with the connection error.
        server.stop();
        login(LoginWithEmailActivity.class, R.id.email, "trial@example.com", "trial123");
        waitForConnectionError();
    }

    @Test
    public void usernameLoginRefusals() {
        login(LoginWithUsernameActivity.class, R.id.username, "", "x");
        waitForToast("Mohon masukkan nama pengguna");
        login(LoginWithUsernameActivity.class, R.id.username, "trialuser", "");
        waitForToast("Mohon masukkan kata sandi");
        login(LoginWithUsernameActivity.class, R.id.username, "nobody", "x");
        waitForToast("Akun tidak ditemukan");
        login(LoginWithUsernameActivity.class, R.id.username, "pendinguser", "pending123");
        assertDialog("Akun belum disetujui admin. Silahkan coba lagi beberapa saat lagi.");
        // this account belongs to device-9
        login(LoginWithUsernameActivity.class, R.id.username, "otheruser", "other123");
        // The username login has one refusal the email login lacks: an account bound to another
        // device.
        assertDialog("Tidak bisa masuk dikarenakan Anda bukan pemilik akun ini.");
        login(LoginWithUsernameActivity.class, R.id.username, "trialuser", "wrong");
        waitForToast("Kata sandi salah");
        login(LoginWithUsernameActivity.class, R.id.username, "busyuser", "busy123");
        assertDialog(app.getString(R.string.text2));
        // As with email, refusing the busy account leaves user_id as an empty string.
        assertEquals("", AppUtils.getString(app, "user_id", ""));
        server.stop();
        login(LoginWithUsernameActivity.class, R.id.username, "trialuser", "trial123");
        waitForConnectionError();
    }

    @Test
    public void linksBetweenLoginsAndSignup() {
        // Each link starts exactly the screen named by its label.
        Activity email = open(LoginWithEmailActivity.class);
        tap(email, R.string.login_with_username);
        assertOpens(LoginWithUsernameActivity.class, nextStarted(email));
        Activity username = open(LoginWithUsernameActivity.class);
        tap(username, R.string.login_with_email);
        assertOpens(LoginWithEmailActivity.class, nextStarted(username));
        tap(username, R.string.to_signup);
        assertOpens(SignupActivity.class, nextStarted(username));
        Activity signup = open(SignupActivity.class);
        tap(signup, R.string.to_login);
        assertOpens(LoginWithEmailActivity.class, nextStarted(signup));
        // The signup link starts only the email login and nothing after it.
        assertNull(shadowOf(signup).getNextStartedActivity());
    }
}
