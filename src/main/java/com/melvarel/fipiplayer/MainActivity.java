/*
 * Launch screen that decides where the app starts. On Android 6 and later it first asks for
 * storage write permission, and runs checkLoginState only once that is granted or not needed. With
 * no stored user_id, checkLoginState goes straight to email login. Otherwise it asks the server
 * for that user's record on a background thread. The session is kept only if the server still
 * knows the user and the record's device_id matches this device; otherwise user_id is cleared and
 * email login opens.
 */
package com.melvarel.fipiplayer;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Permissions asked for at startup; onCreate checks only the first entry.
     */
    String permissions[] = new String[] {
            "android.permission.WRITE_EXTERNAL_STORAGE",
    };

    public void checkLoginState() {
        AppUtils.setLocale(this);
        final String userId = AppUtils.getString(this, "user_id", "");
        // An empty or whitespace-only user_id means nobody is logged in, so no request is made.
        if(userId.trim().equals("")) {
            startActivity(new Intent(this, LoginWithEmailActivity.class));
            finish();
        } else {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Memuat...");
            progressDialog.show();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The request runs off the UI thread, and its result is handed back through
                    // runOnUiThread before any dialog is shown.
                    final String response = AppUtils.postRequest(AppUtils.baseUrl + "get-user-info.php", "user_id", userId);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            // "-1" means the server has no such user. The dialog's OK clears
                            // user_id before opening email login, so the next launch does not try
                            // this user again.
                            if(response.equals("-1")) {
                                AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                                        .setMessage(R.string.text92)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                AppUtils.save(MainActivity.this, "user_id", "");
                                                startActivity(new Intent(MainActivity.this, LoginWithEmailActivity.class));
                                                finish();
                                            }
                                        })
                                        .setCancelable(false)
                                        .create();
                                dialog.show();
                            } else {
                                try {
                                    JSONObject object = new JSONObject(response);
                                    String deviceId = object.getString("device_id");
                                    // The session is only kept on the device that owns the account
                                    if(!deviceId.trim().equals(AppUtils.getAndroidId(MainActivity.this))) {
                                        AppUtils.save(MainActivity.this, "user_id", "");
                                        startActivity(new Intent(MainActivity.this, LoginWithEmailActivity.class));
                                        finish();
                                    } else {
                                        startActivity(new Intent(MainActivity.this, HomeActivity.class));
                                        finish();
                                    }
                                } catch (Exception e) {
                                    // On an unparsable response or a missing device_id, the user
                                    // sees a connection-failed toast and email login, but user_id
                                    // is kept, so the next launch checks again.
                                    e.printStackTrace();
                                    AppUtils.showToast(MainActivity.this, R.string.connection_failed);
                                    startActivity(new Intent(MainActivity.this, LoginWithEmailActivity.class));
                                    finish();
                                }
                            }
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Runtime permission checks exist only from API 23; on older versions the permission was
        // granted at install, so the check proceeds directly.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(checkSelfPermission(permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                // Request code 1; the answer arrives in onRequestPermissionsResult, which carries
                // on with the login check.
                requestPermissions(permissions, 1);
            } else {
                checkLoginState();
            }
        } else {
            checkLoginState();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Continues only if no entry was refused; any refusal closes this screen. An empty
        // grantResults array leaves granted true.
        boolean granted = true;
        for(int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        if(granted) {
            checkLoginState();
        } else {
            finish();
        }
    }
}
