/*
 * Signs a user in by username and password through a chain of server requests, each started from
 * inside the step before it. A background thread first fetches the user record. Back on the UI
 * thread, the record is checked for admin approval and for a device_id equal to this device's
 * ANDROID_ID. A second thread then confirms the username exists, fetches the record again and
 * compares the password. A third thread registers the device session. The one progress dialog
 * created at the start is passed down the chain: steps dismiss it before showing an outcome, or
 * hand it to showConnectionError on failure.
 */
package com.melvarel.fipiplayer;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Login screen; login, signInWithEmail and signup take a View because that is the signature
 * Android needs for methods bound from a layout's onClick attribute.
 */
public class LoginWithUsernameActivity extends BaseActivity {
    EditText usernameInput;
    EditText passwordInput;
    Button loginButton;
    TextView emailLoginLink, signupLink;
    String errorMessage = "";

    /**
     * Validates the input on the UI thread, then starts the request chain and returns at once. The
     * outcome arrives later as a toast, a dialog, or a switch to HomeActivity.
     */
    public void login(View v) {
        // Spaces are removed everywhere, not just at the ends, so " jo hn " becomes "john". The
        // password is only trimmed, so inner spaces stay part of it.
        final String username = usernameInput.getText().toString().trim().replace(" ", "");
        final String password = passwordInput.getText().toString().trim();
        // The empty checks run after this cleanup, so input made only of spaces is rejected with a
        // localized toast and no request is sent.
        if(username.equals("")) {
            AppUtils.showLocalizedToast(this, "Mohon masukkan nama pengguna", "Please enter your username");
            return;
        }
        if(password.equals("")) {
            AppUtils.showLocalizedToast(this, "Mohon masukkan kata sandi", "Please enter your password");
            return;
        }
        final ProgressDialog progressDialog = new ProgressDialog(this);
        // Language 0 gives the Indonesian message and 1 the English one; any other stored value
        // leaves the dialog without a message.
        int lang = AppUtils.getInt(this, "language", 0);
        if(lang == 0) {
            progressDialog.setMessage("Sedang masuk...");
        } else if(lang == 1) {
            progressDialog.setMessage("Logging in...");
        }

        // Not cancelable, so the user cannot back out while requests are pending; it stays on
        // screen until a later step dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The first lookup runs on its own thread so that waiting for the server does not block
        // the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Declared final so the UI-thread runnable below can read it.
                    final String response = postForm(AppUtils.baseUrl + "get-user-info-by-username.php",
                            "username", username);
                    // Toasts and dialogs must be created on the UI thread, so the result is handed
                    // back here before anything is shown.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A plain number means an error code, otherwise the response is the user JSON
                                final int verificationCode = Integer.parseInt(response);
                                // Only -1 is handled here. A JSON body makes parseInt throw, which
                                // sends control into the catch block below, where the real login
                                // path lives.
                                if(verificationCode == -1) {
                                    progressDialog.dismiss();
                                    AppUtils.showLocalizedToast(LoginWithUsernameActivity.this, "Akun tidak ditemukan", "Account not registered");
                                }
                            } catch (Exception ex) {
                                // For an existing account, reaching this catch is the normal
                                // route: the exception only means the body was not a bare number.
                                ex.printStackTrace();
                                try {
                                    // The record must contain confirmed and device_id. A missing
                                    // key, or a confirmed value that is not numeric, throws into
                                    // the catch at the end of this block, which reports a
                                    // connection error.
                                    JSONObject user = new JSONObject(response);
                                    int confirmed = Integer.parseInt(user.getString("confirmed"));
                                    // A confirmed value of 0 means the account is not approved
                                    // yet, so the login stops here with an explanatory dialog.
                                    if(confirmed == 0) {
                                        progressDialog.dismiss();
                                        String content = "Akun belum disetujui admin. Silahkan coba lagi beberapa saat lagi.";
                                        if(AppUtils.getLanguage(LoginWithUsernameActivity.this) == 1) {
                                            content = "Account is not yet approved. Please try again later.";
                                        }
                                        // Non-cancelable with an empty OK handler, so the OK
                                        // button is the only way to close it; AlertDialog closes
                                        // itself after the button is clicked.
                                        AlertDialog dialog = new AlertDialog.Builder(LoginWithUsernameActivity.this)
                                                .setMessage(content)
                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                    }
                                                }).setCancelable(false)
                                                .create();
                                        dialog.show();
                                        return;
                                    }
                                    // The account is bound to one device: its stored device_id
                                    // must equal this device's ANDROID_ID, or the login is refused
                                    // before the password is ever checked.
                                    String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                                    if(!deviceId.equals(user.getString("device_id"))) {
                                        progressDialog.dismiss();
                                        String content = "Tidak bisa masuk dikarenakan Anda bukan pemilik akun ini.";
                                        if(AppUtils.getLanguage(LoginWithUsernameActivity.this) == 1) {
                                            content = "Cannot logging in because you are not the owner of this account.";
                                        }
                                        AlertDialog dialog = new AlertDialog.Builder(LoginWithUsernameActivity.this)
                                                .setMessage(content)
                                                .setCancelable(false)
                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                    }
                                                })
                                                .create();
                                        dialog.show();
                                        return;
                                    }
                                    // Second stage, started on a new thread because its requests
                                    // would otherwise block the UI thread this code is running on.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AppUtils.logError("This line (123)....................");
                                            try {
                                                // This answer is a plain string. "-1" means the
                                                // username is unknown, "1" means it was found, and
                                                // anything else is reported as a connection error.
                                                String responseCheckUser = postForm(AppUtils.baseUrl + "check-user-by-username.php",
                                                        "username", username);
                                                AppUtils.logError("CheckUserByEmail Response: " + responseCheckUser);
                                                if(responseCheckUser.equals("-1")) {
                                                    // This runs on a background thread, so the UI work
                                                    // is passed to runOnMainThread.
                                                    runOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            progressDialog.dismiss();
                                                            AppUtils.showToast(LoginWithUsernameActivity.this, "Akun tidak ditemukan");
                                                        }
                                                    });
                                                } else  if(responseCheckUser.equals("1")) {
                                                    // The record is fetched a second time. This copy,
                                                    // not the one checked above, supplies the email,
                                                    // password and id used from here on.
                                                    final String userInfo = postForm(AppUtils.baseUrl + "get-user-info-by-username.php",
                                                            "username", username);
                                                    runOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                JSONObject data = new JSONObject(userInfo);
                                                                final String email = data.getString("email");
                                                                String storedPassword = data.getString("password");
                                                                // The typed, trimmed password must equal the stored
                                                                // password string exactly. A mismatch stops the
                                                                // login here with a toast.
                                                                if(!storedPassword.equals(password)) {
                                                                    progressDialog.dismiss();
                                                                    AppUtils.showLocalizedToast(LoginWithUsernameActivity.this, "Kata sandi salah", "Wrong password");
                                                                    return;
                                                                }
                                                                // userId and email are final so the session thread
                                                                // and its UI callback can store them.
                                                                final String userId = data.getString("id");
                                                                AppUtils.logError("User ID: " + userId);
                                                                // Third stage: registering the session is another
                                                                // blocking request, so it also runs on its own
                                                                // thread.
                                                                new Thread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        try {
                                                                            // The current time in milliseconds since the epoch
                                                                            // is sent as last_update, together with the email
                                                                            // and this device's id.
                                                                            long lastUpdate = System.currentTimeMillis();
                                                                            AppUtils.logError("Last update: " + lastUpdate);
                                                                            String deviceId = AppUtils.getAndroidId(LoginWithUsernameActivity.this);
                                                                            // An answer of "1" accepts the session and "-1"
                                                                            // rejects it with the text2 dialog; any other answer
                                                                            // is treated as a connection error.
                                                                            String response = AppUtils.postRequest(AppUtils.baseUrl + "check-device-session.php", "email", email, "last_update", "" + lastUpdate, "device_id", deviceId);
                                                                            AppUtils.logError("CheckDeviceSession Response: " + response);
                                                                            if(response.equals("1")) {
                                                                                LoginWithUsernameActivity.this.runOnUiThread(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        try {
                                                                                            progressDialog.dismiss();
                                                                                            // user_id and email are stored before HomeActivity
                                                                                            // opens. MainActivity treats a non-empty user_id as
                                                                                            // a logged-in session on the next launch.
                                                                                            AppUtils.save(LoginWithUsernameActivity.this, "user_id", userId);
                                                                                            AppUtils.save(LoginWithUsernameActivity.this, "email", email);
                                                                                            startActivity(new Intent(LoginWithUsernameActivity.this, HomeActivity.class));
                                                                                            // Finishing this screen means back from the home
                                                                                            // screen does not return to the login form.
                                                                                            finish();
                                                                                        } catch (Exception ex) {
                                                                                            ex.printStackTrace();
                                                                                        }
                                                                                    }
                                                                                });
                                                                            } else if(response.equals("-1")) {
                                                                                LoginWithUsernameActivity.this.runOnUiThread(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        try {
                                                                                            progressDialog.dismiss();
                                                                                            AlertDialog dialog = new AlertDialog.Builder(LoginWithUsernameActivity.this)
                                                                                                    .setMessage(R.string.text2)
                                                                                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                                                                        @Override
                                                                                                        public void onClick(DialogInterface dialog, int which) {

                                                                                                        }
                                                                                                    })
                                                                                                    .setCancelable(false)
                                                                                                    .create();
                                                                                            dialog.show();
                                                                                        } catch (Exception ex) {
                                                                                            ex.printStackTrace();
                                                                                        }
                                                                                    }
                                                                                });
                                                                            } else {
                                                                                showConnectionError(progressDialog);
                                                                            }
                                                                        } catch (Exception ex) {
                                                                            // Any exception in the session stage, including a
                                                                            // failed request, ends in the same connection error
                                                                            // as an unexpected answer.
                                                                            ex.printStackTrace();
                                                                            showConnectionError(progressDialog);
                                                                        }
                                                                    }
                                                                }).start();
                                                            } catch (Exception ex) {
                                                                // Reached when the second copy of the record is not
                                                                // valid JSON or lacks email, password or id.
                                                                ex.printStackTrace();
                                                                showConnectionError(progressDialog);
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    showConnectionError(progressDialog);
                                                }
                                            } catch (Exception ex) {
                                                // Reached when the existence check or the second
                                                // fetch fails.
                                                ex.printStackTrace();
                                                showConnectionError(progressDialog);
                                            }
                                        }
                                    }).start();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    showConnectionError(progressDialog);
                                }
                            }
                        }
                    });
                } catch (Exception ex) {
                    // Reached when the first lookup fails; this still runs on the background
                    // thread.
                    ex.printStackTrace();
                    showConnectionError(progressDialog);
                }
            }
        }).start();
    }

    /**
     * Binds the views. When the stored language is 1 it swaps in English texts; otherwise the
     * layout's own texts stay.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_with_username);
        usernameInput = findViewById(R.id.username);
        passwordInput = findViewById(R.id.password);
        loginButton = findViewById(R.id.login);
        emailLoginLink = findViewById(R.id.text1);
        signupLink = findViewById(R.id.text2);
        // Masks the password characters as they are typed.
        passwordInput.setTransformationMethod(new PasswordTransformationMethod());
        if(AppUtils.getInt(this, "language", 0) == 1) {
            usernameInput.setHint("Username");
            passwordInput.setHint("Password");
            loginButton.setText("LOGIN");
            emailLoginLink.setText("Or login with email");
            signupLink.setText("Do not have account yet? Register here");
        }
    }

    /**
     * Switches to email login and finishes this screen, so the two login screens do not pile up on
     * the back stack.
     */
    public void signInWithEmail(View v) {
        startActivity(new Intent(this, LoginWithEmailActivity.class));
        finish();
    }

    /**
     * Opens registration and finishes this screen, so back from registration does not return here.
     */
    public void signup(View v) {
        startActivity(new Intent(this, SignupActivity.class));
        finish();
    }
}
