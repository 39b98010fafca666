/*
 * Acts as the signed-in user's hub screen. On creation it fetches the user's info from the server
 * on a background thread. A "-1" reply clears the saved user and sends them to email login;
 * otherwise end_date is shown, and an expiry dialog appears once it has passed. Each onStart
 * fetches the Firebase messaging token, posts it to the server and then sends a notification to
 * that token. The remaining methods open other screens; openMovies and the password-gated openVIP
 * pick the player activity from the saved aspect ratio settings.
 */
package com.melvarel.fipiplayer;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.melvarel.fipiplayer.withaspectratio.LiveStreamWithAspectRatioActivity;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class HomeActivity extends BaseActivity {

    TextView remainingTimeView;
    /**
     * Set in onCreate so other screens can reach and finish this activity.
     */
    public static HomeActivity instance;
    public void goBack(View v){finish();}

    public void goToHome(View v){
        finish();
    }

    public void logout(View v){
        // Not cancelable, so the user cannot act while the logout request is pending.
        final ProgressDialog progressDialog = new ProgressDialog(HomeActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.text86));
        progressDialog.show();
        runInBackground(new Runnable() {
            @Override
            public void run() {
                //post request to server
                postForm(AppUtils.baseUrl + "logout.php",
                        "user_id", AppUtils.getString(HomeActivity.this, "user_id", "").trim());
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The saved user is cleared and MainActivity opened whatever the server
                        // replied, since the postForm result is not checked.
                        AppUtils.save(HomeActivity.this, "user_id", "");
                        progressDialog.dismiss();
                        startActivity(new Intent(HomeActivity.this, MainActivity.class));
                        finish();
                    }
                });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigned before anything else so the static reference is valid for the whole life of the
        // screen.
        instance = this;
        setContentView(R.layout.activity_home);
        remainingTimeView = findViewById(R.id.remaining_time);

        //get user info in background
        final ProgressDialog progressDialog = new ProgressDialog(HomeActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.text35));
        progressDialog.show();
        runInBackground(new Runnable() {
            @Override
            public void run() {
                //get user info
                final String response = postForm(AppUtils.baseUrl + "get-user-info.php", "user_id",
                        AppUtils.getString(HomeActivity.this, "user_id", "").trim());
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // "-1" is the server's reply for an unknown user; the saved id is cleared
                        // only when OK is pressed, and return skips the JSON parsing below.
                        if (response.equals("-1")){
                            //show error and go to login
                            new AlertDialog.Builder(HomeActivity.this)
                                    .setMessage(R.string.text92).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    //clear saved user
                                    AppUtils.save(HomeActivity.this, "user_id", "");
                                    startActivity(new Intent(HomeActivity.this, LoginWithEmailActivity.class));
                                    finish();
                                }
                            }).setCancelable(false).create().show();
                            return;
                        }
                        try {
                            JSONObject resp = new JSONObject(response);
                            // end_date is read as milliseconds since the epoch, since it is
                            // compared with System.currentTimeMillis; 0L is the fallback passed
                            // in, and an end date of 0 counts as already expired.
                            long endTime = optLong(resp, "end_date", 0L);
                            long now = System.currentTimeMillis();
                            // Expiry does not stop the date below from being shown; upgrading or
                            // closing both finish this screen, and the dialog cannot be dismissed
                            // in any other way.
                            if (now >= endTime){
                                //show expiry dialog
                                new AlertDialog.Builder(HomeActivity.this)
                                        .setMessage(R.string.text91).setPositiveButton(R.string.text26, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        //open upgrade screen
                                        startActivity(new Intent(HomeActivity.this, UpgradeActivity.class));
                                        finish();
                                    }
                                }).setNegativeButton(R.string.text27, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        finish();
                                    }
                                }).setCancelable(false).create().show();
                            }
                            // The month is written out in full in the default locale, e.g. "05
                            // March 2025"; a reply that is not valid JSON ends up in the catch,
                            // leaving the field unchanged.
                            SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy");
                            remainingTimeView.setText(getResources().getString(R.string.text10) + ": " + sdf.format(endTime));
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onStart() {
        // Runs each time the screen becomes visible, so the token is fetched and posted again on
        // every return to this screen.
        super.onStart();

        //firebase get token
        FirebaseInstanceId.getInstance()
                .getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                // A failed token request is silently ignored; nothing is posted.
                if (!task.isSuccessful()) {
                    return;
                }
                final String token = task.getResult().getToken();

                //update in background
                runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        postForm(AppUtils.baseUrl + "update-fcm-token.php",
                                "user_id", AppUtils.getString(HomeActivity.this, "user_id", "").trim(),
                                "token", token);
                        // Nested so the notification goes out only after the token update request
                        // has returned.
                        runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject data = new JSONObject();
                                    // Sends a "new_message" notification with an empty data object
                                    // to the token just obtained.
                                    sendNotification("new_message", token, data);
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    public void openProfile(View v){
        startActivity(new Intent(HomeActivity.this, ProfileActivity.class));
    }
    public void openLiveStreams(View v){
        //open
        startActivity(new Intent(HomeActivity.this, LiveCategoriesActivity.class));
    }

    public void openMovies(View v){
        Intent intent = null;
        int aspect_ratio1 = AppUtils.getInt(HomeActivity.this, "aspect_ratio_1", 0);
        int aspect_ratio2 = AppUtils.getInt(HomeActivity.this, "aspect_ratio_2", 0);
        // The aspect ratio player is used as soon as either saved ratio is non-zero; only when
        // both are 0 does the plain live stream screen open.
        if (aspect_ratio1 == 0 && aspect_ratio2 == 0){
            intent = new Intent(HomeActivity.this, LiveStreamActivity.class);
        } else {
            intent = new Intent(HomeActivity.this, LiveStreamWithAspectRatioActivity.class);
        }
        intent.putExtra("current_category", 0);
        intent.putExtra("current_category_name", "film");
        startActivity(intent);
    }

    public void openRecordings(View v){
        startActivity(new Intent(HomeActivity.this, RecordingsActivity.class));
    }

    public void openSettings(View v){startActivity(new Intent(HomeActivity.this, SettingsActivity.class));}

    public void openVIP(View v){
        //ask password
        final int language = AppUtils.getInt(HomeActivity.this, "language", 0);
        String title = "Masukkan kata sandi";
        if (language == 1){
            title = "Enter password";
        }
        View dialogView = LayoutInflater.from(HomeActivity.this).inflate(R.layout.edittext_dialog, null);
        final EditText et = dialogView.findViewById(R.id.et);
        // Masks the typed text; the field is cleared each time the dialog opens.
        et.setTransformationMethod(new PasswordTransformationMethod());
        et.setText("");
        String ok = "OK";
        String cancel = "Batal";
        if (language == 1){
            ok = "OK";
            cancel = "Cancel";
        }
        new AlertDialog.Builder(HomeActivity.this)
                .setTitle(title)
                .setView(dialogView)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // Trimmed before comparison, so leading or trailing spaces the user typed
                        // do not count.
                        final String password = et.getText().toString().trim();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //get user info from server and compare the password
                                runInBackground(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The password is checked against a fresh user info fetch
                                        // on a background thread rather than against anything
                                        // stored locally.
                                        final String userInfo = postForm(AppUtils.baseUrl + "get-user-info.php", "user_id",
                                                AppUtils.getString(HomeActivity.this, "user_id", "").trim());
                                        runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    JSONObject object = new JSONObject(userInfo);
                                                    String pwd = object.getString("password");
                                                    // On a match, the player is chosen by the same
                                                    // aspect ratio rule as openMovies, with category
                                                    // name "vip" instead of "film".
                                                    if (pwd.equals(password)){
                                                        //open vip
                                                        Intent intent = null;
                                                        int aspect_ratio1 = AppUtils.getInt(HomeActivity.this, "aspect_ratio_1", 0);
                                                        int aspect_ratio2 = AppUtils.getInt(HomeActivity.this, "aspect_ratio_2", 0);
                                                        if (aspect_ratio1 == 0 && aspect_ratio2 == 0){
                                                            intent = new Intent(HomeActivity.this, LiveStreamActivity.class);
                                                        } else {
                                                            intent = new Intent(HomeActivity.this, LiveStreamWithAspectRatioActivity.class);
                                                        }
                                                        intent.putExtra("current_category", 0);
                                                        intent.putExtra("current_category_name", "vip");
                                                        startActivity(intent);
                                                    } else {
                                                        String msg = "Kata sandi tidak cocok";
                                                        if (language == 1){
                                                            msg = "Password not matches";
                                                        }
                                                        AppUtils.showToast(HomeActivity.this, msg);
                                                    }
                                                } catch (Exception e){
                                                    // Invalid JSON or a reply without a password field
                                                    // ends up here and is reported as a connection
                                                    // failure.
                                                    e.printStackTrace();
                                                    AppUtils.showToast(HomeActivity.this, R.string.connection_failed);
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                }).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            // Cancel only dismisses the dialog; the posted Runnable has no effect.
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }
        }).create().show();

    }

    public void openNotifications(View v){
        startActivity(new Intent(HomeActivity.this, NotificationsActivity.class));
    }
}
