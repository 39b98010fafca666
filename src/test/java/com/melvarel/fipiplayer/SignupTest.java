/*
 * Fills in the signup form and taps signup, then checks either the account the test server stores
 * or the toast for each refused input.
 */
package com.melvarel.fipiplayer;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SignupTest extends AppHarness {

    SignupActivity signup(String email, String username, String password, String repeat) {
        SignupActivity signup = open(SignupActivity.class);
        type(signup, R.id.email, email);
        type(signup, R.id.username, username);
        type(signup, R.id.password, password);
        type(signup, R.id.repeat_password, repeat);
        tap(signup, R.string.signup);
        return signup;
    }

    @Test
    public void newAccountIsCreatedUnapprovedThenLoginOpens() throws Exception {
        // A new account is stored unconfirmed with this device's id, and the email login screen
        // opens.
        SignupActivity signup = signup("neu@example.com", "neu", "pw1", "pw1");
        waitForToast(app.getString(R.string.text87));
        assertOpens(LoginWithEmailActivity.class, nextStarted(signup));
        JSONObject account = server.user("neu@example.com");
        assertEquals(0, account.getInt("confirmed"));
        assertEquals(DEVICE, account.getString("device_id"));
    }

    @Test
    public void signUpChecksItsFieldsAndTakenNames() {
        // Each row holds email, username, password, repeat and the expected toast. An empty repeat
        // gets the same toast as an empty password, and a taken email and a taken username each
        // have their own text.
        String[][] cases = {
                {"", "u", "p", "p", "Mohon masukkan email"},
                {"e@example.com", "u", "", "p", "Mohon masukkan kata sandi"},
                {"e@example.com", "", "p", "p", "Mohon masukkan nama pengguna"},
                {"e@example.com", "u", "p", "", "Mohon masukkan kata sandi"},
                {"e@example.com", "u", "p", "q", "Kata sandi tidak cocok"},
                {"trial@example.com", "u", "p", "p", app.getString(R.string.text88)},
                {"e@example.com", "trialuser", "p", "p", app.getString(R.string.text89)},
        };
        for (String[] c : cases) {
            signup(c[0], c[1], c[2], c[3]);
            waitForToast(c[4]);
        }
        // With the server stopped, an otherwise valid form ends in the harness's connection error.
        server.stop();
        signup("e@example.com", "u", "p", "p");
        waitForConnectionError();
    }
}
