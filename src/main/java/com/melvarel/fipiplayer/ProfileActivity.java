/*
 * Shows the logged-in user's account details. onCreate records itself in the static instance,
 * binds six views and calls loadProfile. loadProfile posts the stored user_id to the server in the
 * background and fills the views on the main thread.
 */
package com.melvarel.fipiplayer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class ProfileActivity extends BaseActivity {
    TextView usernameView, expiryView, trialView, connectionsView, madeInView, maxConnectionsView;
    /**
     * Static, so it keeps pointing at a screen until onDestroy clears it.
     */
    public static ProfileActivity instance;

    public void goBackHome(View v) {
        finish();
    }

    public void loadProfile() {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                String userId = AppUtils.getString(ProfileActivity.this, "user_id", "").trim();
                final String response = postForm(AppUtils.baseUrl + "get-user-info.php", "user_id", userId);
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject object = new JSONObject(response);

                            // Each read passes a default, either empty, 0 or 0L, to the helper for
                            // fields the response may lack.
                            String username = optString(object, "username", "").trim();
                            long expiry = optLong(object, "end_date", 0L);
                            int trial = optInt(object, "is_trial", 0);
                            int activeConnections = optInt(object, "active_connections", 0);
                            long madeIn = optLong(object, "made_in", 0L);
                            int maximumConnections = optInt(object, "maximum_connections", 0);

                            usernameView.setText(username);
                            // format on a Long treats it as milliseconds since the epoch, so
                            // end_date must be in milliseconds; a value of 0 formats as the epoch
                            // date in the device's time zone.
                            String expiryDate = new SimpleDateFormat("dd MMMM yyyy").format(expiry);
                            expiryView.setText(expiryDate);
                            // An is_trial value of 1 shows text26; any other value shows text27.
                            trialView.setText(trial == 1 ? R.string.text26 : R.string.text27);
                            // Numbers are turned into strings first, because setText(int) would
                            // read them as string resource ids.
                            connectionsView.setText(activeConnections + "");
                            String madeInDate = new SimpleDateFormat("dd MMMM yyyy").format(madeIn);
                            madeInView.setText(madeInDate);
                            maxConnectionsView.setText(maximumConnections + "");
                        } catch (Exception e) {
                            // An unparsable response is only logged; views set before the failure
                            // keep their new text.
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_profile);
        usernameView = findViewById(R.id.username);
        expiryView = findViewById(R.id.expiry);
        trialView = findViewById(R.id.trial_account);
        connectionsView = findViewById(R.id.active_connections);
        madeInView = findViewById(R.id.made_in);
        maxConnectionsView = findViewById(R.id.maximum_connections);
        loadProfile();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the reference only if no newer ProfileActivity has replaced it, so destroying an
        // older screen cannot null out the live one.
        if (instance == this) {
            instance = null;
        }
    }

    public void upgrade(View v) {
        // Opens the upgrade screen without finishing this one, so back returns here.
        startActivity(new Intent(this, UpgradeActivity.class));
    }
}
