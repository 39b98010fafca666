/*
 * Logs a user in with email and password through a chain of server calls, doing each network
 * request on a background Thread and posting UI changes back to the main thread. login checks the
 * input, shows a non-cancelable progress dialog and fetches the user info to see whether the
 * account exists and is confirmed. It then checks the email, fetches the user info again to
 * compare the password, and checks the device session with the current time and Android id. When
 * the session check answers "1", it stores user_id and email and opens HomeActivity. Every outcome
 * dismisses the dialog, either directly with a message or through showConnectionError, while
 * appendLog writes step markers into an on-screen scrolling log.
 */
package com.melvarel.fipiplayer;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

public class LoginWithEmailActivity extends BaseActivity {
    EditText emailField, passwordField;
    TextView logView;
    Button loginButton;
    ScrollView logScroll;
    String pendingLog = "";

    /**
     * Posts through runOnUiThread so background threads can call it too. Scrolling to the
     * TextView's height keeps the newest text in view.
     */
    private void appendLog(final String log) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logView.append(log);

                logScroll.scrollTo(0, logView.getHeight());
            }
        });
    }

    public void login(View v) {
        final String email = emailField.getText().toString().trim().replace(" ", "");
        final String password = passwordField.getText().toString().trim();

        if (email.equals("") == true) {
            AppUtils.showLocalizedToast(LoginWithEmailActivity.this, "Mohon masukkan email", "Please enter your email");

            return;
        }

        if (password.equals("") == true) {
            AppUtils.showLocalizedToast(LoginWithEmailActivity.this, "Mohon masukkan kata sandi", "Please enter your password");

            return;
        }

        // show progress dialog to show loading progress while fetching data
        final ProgressDialog progressDialog = new ProgressDialog(LoginWithEmailActivity.this);

        // The language setting picks the message: 0 and 1 each select one text, and any other
        // value leaves the dialog with no message.
        if (AppUtils.getInt(LoginWithEmailActivity.this, "language", 0) == 0) {
            progressDialog.setMessage("Sedang masuk...");
        } else if (AppUtils.getInt(LoginWithEmailActivity.this, "language", 0) == 1) {
            progressDialog.setMessage("Logging in...");
        }

        // the user cannot dismiss the progress dialog
        progressDialog.setCancelable(false);

        // show progress dialog
        progressDialog.show();

        // The first request runs on this thread. Its result is then handled on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    appendLog("Line check 1\n");

                    // post data to server
                    final String infoResponse = postForm(AppUtils.baseUrl + "get-user-info-by-email.php", "email", email);

                    appendLog("Line check 2\n");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            appendLog("Line check 3\n");

                            try {
                                // A plain number in the response is read as an error code. A JSON
                                // body makes parseInt throw, and the catch below then parses it as
                                // user data, so the normal path runs through the exception
                                // handler.
                                int error = Integer.parseInt(infoResponse);

                                appendLog("Line check 4\n");

                                if (error == -1) {
                                    appendLog("Line check 5\n");

                                    progressDialog.dismiss();

                                    AppUtils.showLocalizedToast(LoginWithEmailActivity.this, "Akun tidak ditemukan", "Account not registered");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();

                                try {
                                    appendLog("Line check 6\n");

                                    // account data is being returned
                                    JSONObject userObject = new JSONObject(infoResponse);

                                    // The confirmed field is read as a string and then parsed. 0
                                    // stops the login with a dialog, and any other number
                                    // continues.
                                    int isConfirmed = Integer.parseInt(userObject.getString("confirmed"));

                                    if (isConfirmed == 0) {
                                        appendLog("Line check 7\n");

                                        // dismiss the progress dialog
                                        progressDialog.dismiss();

                                        String message;

                                        if (AppUtils.getLanguage(LoginWithEmailActivity.this) == 1) {
                                            message = "Account is not yet approved. Please try again later.";
                                        } else {
                                            message = "Akun belum disetujui admin. Silahkan coba lagi beberapa saat lagi.";
                                        }

                                        // The dialog cannot be cancelled, so the user must press
                                        // OK, and OK only closes it.
                                        new android.support.v7.app.AlertDialog.Builder(LoginWithEmailActivity.this).setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        }).setCancelable(false).create().show();
                                    } else {
                                        appendLog("Line check 8\n");

                                        AppUtils.logError("This line....................");
                                        appendLog("This line..................\n");

                                        // This block runs on the UI thread, so the next network
                                        // calls need a new thread.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                appendLog("Line check 9\n");

                                                AppUtils.logError("This line (123)....................");
                                                appendLog("This line (123)....................\n");

                                                try {
                                                    appendLog("Line check 10\n");

                                                    // post data to server
                                                    final String response = postForm(AppUtils.baseUrl + "check-user-by-email.php", "email", email);

                                                    AppUtils.logError("CheckUserByEmail Response: " + response);
                                                    appendLog("CheckUserByEmail Response: " + response + "\n");

                                                    // account was not found
                                                    if (response.equals("-1")) {
                                                        appendLog("Line check 11\n");

                                                        runOnMainThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                appendLog("Line check 13\n");

                                                                // dismiss the progress dialog
                                                                progressDialog.dismiss();

                                                                // show an error message
                                                                AppUtils.showToast(LoginWithEmailActivity.this, "Akun tidak ditemukan");
                                                            }
                                                        });
                                                    }
                                                    // account was found
                                                    else if (response.equals("1")) {
                                                        appendLog("Line check 12\n");

                                                        // post data to server
                                                        final String userInfo = postForm(AppUtils.baseUrl + "get-user-info-by-email.php", "email", email);

                                                        runOnMainThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                appendLog("Line check 14\n");
                                                                try {
                                                                    // account data is being returned
                                                                    JSONObject userObject = new JSONObject(userInfo);

                                                                    String encodedPassword = userObject.getString("password");

                                                                    // check if password is equals to the entered password
                                                                    if (encodedPassword.equals(password) == false) {
                                                                        appendLog("Line check 15\n");

                                                                        // dismiss the progress dialog
                                                                        progressDialog.dismiss();

                                                                        // show an error message
                                                                        AppUtils.showLocalizedToast(LoginWithEmailActivity.this, "Kata sandi salah", "Wrong password");
                                                                    } else {
                                                                        appendLog("Line check 16\n");

                                                                        // password is correct
                                                                        // get user id
                                                                        final String userId = userObject.getString("id");

                                                                        AppUtils.logError("User ID: " + userId);
                                                                        appendLog("User ID: " + userId + "\n");

                                                                        // The session check makes another network call, so
                                                                        // it leaves the UI thread again.
                                                                        new Thread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                appendLog("Line check 17\n");

                                                                                try {
                                                                                    // current time is sent as the session's last update
                                                                                    long lastUpdateTime = System.currentTimeMillis();

                                                                                    AppUtils.logError("Last update: " + lastUpdateTime);
                                                                                    appendLog("Last update: " + lastUpdateTime + "\n");

                                                                                    // check device session in server side script
                                                                                    final String response = postForm(AppUtils.baseUrl + "check-device-session.php", "email", email, "last_update", "" + lastUpdateTime, "device_id", AppUtils.getAndroidId(LoginWithEmailActivity.this));

                                                                                    AppUtils.logError("CheckDeviceSession Response: " + response);
                                                                                    appendLog("CheckDeviceSession Response: " + response + "\n");

                                                                                    // check response
                                                                                    if (response.equals("1")) {
                                                                                        appendLog("Line check 18\n");

                                                                                        // session accepted
                                                                                        runOnUiThread(new Runnable() {
                                                                                            @Override
                                                                                            public void run() {
                                                                                                appendLog("Line check 19\n");
                                                                                                try {
                                                                                                    // dismiss progress dialog
                                                                                                    progressDialog.dismiss();

                                                                                                    // save user id and email to login session
                                                                                                    AppUtils.save(LoginWithEmailActivity.this, "user_id", userId);

                                                                                                    AppUtils.save(LoginWithEmailActivity.this, "email", email);

                                                                                                    startActivity(new Intent(LoginWithEmailActivity.this, HomeActivity.class));

                                                                                                    // Finishing this screen keeps Back in HomeActivity
                                                                                                    // from returning to the login form.
                                                                                                    finish();
                                                                                                } catch (Exception e) {
                                                                                                    e.printStackTrace();
                                                                                                }
                                                                                            }
                                                                                        });
                                                                                    } else if (response.equals("-1")) {
                                                                                        appendLog("Line check 20\n");

                                                                                        runOnUiThread(new Runnable() {
                                                                                            @Override
                                                                                            public void run() {
                                                                                                appendLog("Line check 21\n");
                                                                                                try {
                                                                                                    appendLog("Line check 22\n");

                                                                                                    // dismiss progress dialog
                                                                                                    progressDialog.dismiss();

                                                                                                    // show an error message
                                                                                                    new android.support.v7.app.AlertDialog.Builder(LoginWithEmailActivity.this).setMessage(R.string.text2).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                                                                        @Override
                                                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                                                        }
                                                                                                    }).setCancelable(false).create().show();
                                                                                                } catch (Exception e) {
                                                                                                    e.printStackTrace();
                                                                                                }
                                                                                            }
                                                                                        });
                                                                                    } else {
                                                                                        showConnectionError(progressDialog);
                                                                                    }
                                                                                } catch (Exception e) {
                                                                                    e.printStackTrace();
                                                                                    showConnectionError(progressDialog);
                                                                                }
                                                                            }
                                                                        }).start();
                                                                    }
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                    showConnectionError(progressDialog);
                                                                }
                                                            }
                                                        });
                                                    } else {
                                                        showConnectionError(progressDialog);
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    showConnectionError(progressDialog);
                                                }
                                            }
                                        }).start();
                                    }
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                    showConnectionError(progressDialog);
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    // Reached when the first user-info request fails, before any response has been
                    // handled.
                    e.printStackTrace();
                    showConnectionError(progressDialog);
                }
            }
        }).start();
    }

    TextView usernameLinkText, signupLinkText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_with_email);

        emailField = findViewById(R.id.email);
        passwordField = findViewById(R.id.password);
        logView = findViewById(R.id.logs);
        logScroll = findViewById(R.id.scroll);
        loginButton = findViewById(R.id.login);
        usernameLinkText = findViewById(R.id.text1);
        signupLinkText = findViewById(R.id.text2);

        // Only language value 1 replaces the layout's default labels with English ones. The email
        // field keeps its default hint.
        if (AppUtils.getInt(LoginWithEmailActivity.this, "language", 0) == 1) {
            passwordField.setHint("Password");

            loginButton.setText("LOGIN");

            usernameLinkText.setText("Or login with username");

            signupLinkText.setText("Do not have account yet? Register here");
        }
    }

    /**
     * Finishes this screen so the two login screens do not stack up on Back.
     */
    public void signInWithUsername(View v) {
        startActivity(new Intent(LoginWithEmailActivity.this, LoginWithUsernameActivity.class));

        finish();
    }

    /**
     * Opens registration and finishes this screen, just as the username link does.
     */
    public void signup(View v) {
        startActivity(new Intent(LoginWithEmailActivity.this, SignupActivity.class));

        finish();
    }
}
