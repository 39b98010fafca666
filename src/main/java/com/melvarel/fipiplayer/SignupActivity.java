/*
 * Registers a new account from the sign-up form and then moves the user to the email login screen.
 * onCreate binds the four inputs, masks both password fields and sets English hints when the
 * stored language is 1. signup checks the inputs on the main thread, shows a dialog the user
 * cannot cancel, posts the form to the server on a background thread, and reacts to the reply back
 * on the UI thread. The replies "0", "-1" and "-2" each show their own toast and open the login
 * screen; any other reply or exception goes to showConnectionError.
 */
package com.melvarel.fipiplayer;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import java.util.UUID;

public class SignupActivity extends BaseActivity {

    String message = "";

    /**
     * Bound once in onCreate; signup reads their text on each tap, so onCreate must run before
     * signup.
     */
    EditText emailInput;
    EditText usernameInput;
    EditText passwordInput;
    EditText repeatPasswordInput;

    /**
     * Finishing after starting the login screen removes sign-up from the back stack, so Back from
     * login does not return here.
     */
    public void login(View view) {

        startActivity(new Intent(SignupActivity.this, LoginWithEmailActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        emailInput = findViewById(R.id.email);
        usernameInput = findViewById(R.id.username);
        passwordInput = findViewById(R.id.password);
        repeatPasswordInput = findViewById(R.id.repeat_password);

        passwordInput.setTransformationMethod(new PasswordTransformationMethod());
        repeatPasswordInput.setTransformationMethod(new PasswordTransformationMethod());

        // Language 1 is English
        if (AppUtils.getLanguage(this) == 1) {
            // Any other language value keeps the hints set by the layout, and the email hint is
            // never replaced here.
            usernameInput.setHint("User name");
            passwordInput.setHint("Password");
            repeatPasswordInput.setHint("Repeat Password");
        }
    }

    /**
     * Returns right after the first failed check, so at most one toast is shown per tap and no
     * request is sent until every check passes.
     */
    public void signup(View view) {

        final String email = emailInput.getText().toString().trim().replace(" ", "");
        final String password = passwordInput.getText().toString().trim();
        final String repeatPassword = repeatPasswordInput.getText().toString().trim();
        final String username = usernameInput.getText().toString().trim();

        // Checks run in a fixed order: email, password, username, repeated password, then the
        // match.
        if (email.equals("")) {
            AppUtils.showLocalizedToast(this, "Mohon masukkan email", "Please enter your email");
            return;
        }

        if (password.equals("")) {
            AppUtils.showLocalizedToast(this, "Mohon masukkan kata sandi", "Please enter your password");
            return;
        }

        if (username.equals(""))
        {
            AppUtils.showLocalizedToast(this, "Mohon masukkan nama pengguna", "Please enter your username");
            return;
        }

        // An empty repeated password gets the same message as an empty password.
        if (repeatPassword.equals("")) {
            AppUtils.showLocalizedToast(this, "Mohon masukkan kata sandi", "Please enter your password");
            return;
        }

        // Both passwords are compared after trimming, so "abc " and "abc" count as equal.
        if (!password.equals(repeatPassword)) {
            AppUtils.showLocalizedToast(this, "Kata sandi tidak cocok", "Password does not match");
            return;
        }

        final ProgressDialog dialog = new ProgressDialog(this);

        // The language is read here with AppUtils.getInt under the key "language", defaulting to
        // 0; any value other than 0 or 1 leaves the dialog with no message.
        int language = AppUtils.getInt(this, "language", 0);
        if (language == 0) {
            dialog.setMessage("Sedang mendaftar...");
        }
        else if (language == 1) {
            dialog.setMessage("Signing up...");
        }

        // The dialog cannot be cancelled by the user. It is dismissed in the handlers for the
        // replies "0", "-1" and "-2", or with a message when the request fails.
        dialog.setCancelable(false);
        dialog.show();

        // The request blocks, so it runs on a separate thread; every dialog, toast or activity
        // change is posted back to the main thread.
        new Thread(new Runnable() {

            @Override
            public void run() {

                try {

                    String deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

                    // A new random user_id is made on every attempt, so retrying sends a different
                    // id; field names and their values alternate in the argument list.
                    final String result = postForm(AppUtils.baseUrl + "add-user.php",
                            "user_id", UUID.randomUUID().toString(),
                            "email", email,
                            "username", username,
                            "password", password,
                            "device_id", deviceID);

                    // The reply is compared as exact text, so a reply with extra whitespace, such
                    // as "0\n", falls through to the connection error branch.
                    if (result.equals("0")) {

                        // Dismissing the dialog and starting an activity must happen on the main
                        // thread, hence runOnUiThread.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                try {


                                    dialog.dismiss();

                                    AppUtils.showToast(SignupActivity.this, R.string.text87);

                                    Intent loginIntent = new Intent(SignupActivity.this, LoginWithEmailActivity.class);
                                    startActivity(loginIntent);
                                    finish();

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });

                    } else if (result.equals("-1")) {

                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    dialog.dismiss();

                                    AppUtils.showToast(SignupActivity.this, R.string.text88);

                                    Intent loginIntent = new Intent(SignupActivity.this, LoginWithEmailActivity.class);
                                    startActivity(loginIntent);
                                    finish();

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });

                    } else if (result.equals("-2")) {

                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    dialog.dismiss();

                                    AppUtils.showToast(SignupActivity.this, R.string.text89);

                                    Intent loginIntent = new Intent(SignupActivity.this, LoginWithEmailActivity.class);
                                    startActivity(loginIntent);
                                    finish();

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // Any reply other than the three known codes is treated as a connection
                        // failure.
                        showConnectionError(dialog);
                    }

                } catch (Exception e) {
                    // This also catches a null reply, since result.equals would throw, and sends
                    // that case to the connection error as well.
                    e.printStackTrace();
                    showConnectionError(dialog);
                }
            }
        }).

                start();
    }
}
