/*
 * Shows four subscription plans with prices and feature lists loaded from the server, and opens
 * the purchase screen for the chosen plan. onCreate shows a dialog the user cannot cancel, fetches
 * the settings JSON in the background, then parses it on the main thread. The parse fills both the
 * views and the four amount fields. startPurchase reads these amount fields when a plan button is
 * tapped, so the amounts only hold server prices once that parse has run.
 */
package com.melvarel.fipiplayer;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpgradeActivity extends BaseActivity {

    /**
     * Set on every onCreate, so it holds the most recently created instance of this screen.
     */
    public static UpgradeActivity instance;

    /**
     * Prices parsed from the server; each stays 0 until its plan block has run, and startPurchase
     * sends whatever value is current.
     */
    int month1Amount = 0;
    int month3Amount = 0;
    int month6Amount = 0;
    int month12Amount = 0;

    /**
     * Views are numbered by display position, not by duration: month2 shows the 3-month plan,
     * month3 the 6-month plan and month4 the 12-month plan.
     */
    TextView month1Price;
    TextView month2Price;
    TextView month3Price;
    TextView month4Price;

    LinearLayout month1Features;
    LinearLayout month2Features;
    LinearLayout month3Features;
    LinearLayout month4Features;

    public void goBack(View view) {

        finish();
    }

    public void upgrade1Month(View view) {

        startPurchase(1);
    }

    public void upgrade3Month(View view) {

        startPurchase(3);
    }

    public void upgrade6Month(View view) {

        startPurchase(6);
    }

    public void upgrade12Month(View view) {

        startPurchase(12);
    }

    /**
     * Only 1, 3, 6 and 12 get an "amount" extra; any other duration starts the purchase screen
     * with the month extra alone.
     */
    public void startPurchase(int durationInMonth) {

        Intent intent = new Intent(this, FixedPurchaseActivity.class);
        intent.putExtra("month", durationInMonth);

        if (durationInMonth == 1) {
            intent.putExtra("amount", month1Amount);
        } else if (durationInMonth == 3) {
            intent.putExtra("amount", month3Amount);
        } else if (durationInMonth == 6) {
            intent.putExtra("amount", month6Amount);
        } else if (durationInMonth == 12) {
            intent.putExtra("amount", month12Amount);
        }

        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_upgrade);

        month1Price = findViewById(R.id.month_1_price);
        month2Price = findViewById(R.id.month_2_price);
        month3Price = findViewById(R.id.month_3_price);
        month4Price = findViewById(R.id.month_4_price);

        month1Features = findViewById(R.id.month_1_features);
        month2Features = findViewById(R.id.month_2_features);
        month3Features = findViewById(R.id.month_3_features);
        month4Features = findViewById(R.id.month_4_features);

        final ProgressDialog dialog = new ProgressDialog(UpgradeActivity.this);
        dialog.setCancelable(false);
        dialog.setMessage(getResources().getString(R.string.text35));
        dialog.show();

        // The fetch runs off the main thread; parsing is posted back to the main thread because it
        // updates views.
        runInBackground(new Runnable() {

            @Override
            public void run() {

                final String result = fetch(AppUtils.baseUrl + "get-json-settings.php");

                logError("Response: " + result);

                runOnMainThread(new Runnable() {

                    @Override
                    public void run() {

                        try {

                            // Expects an object "settings" holding an array "purchasing" with at
                            // least four plans, each with "price" and a "features" array of
                            // objects carrying "msg".
                            final JSONObject entireJSON = new JSONObject(result);

                            // The "settings" portion.

                            final JSONObject settings = entireJSON.getJSONObject("settings");
                            final JSONArray purchasing = settings.getJSONArray("purchasing");

                            // Groups thousands using the default locale's separator, e.g. a price
                            // of 150000 shows as "Rp150,000,-" in an English locale.
                            DecimalFormat formatter = new DecimalFormat("#,###");

                            // One month
                            {
                                // Array positions map to plans by order: 0 is one month, 1 three
                                // months, 2 six months, 3 twelve months.
                                JSONObject month1 = purchasing.getJSONObject(0);

                                month1Amount = optInt(month1, "price", 0);
                                month1Price.setText("Rp" + formatter.format(month1Amount) + ",-");
                                AppUtils.logError("Month 1 price: " + month1Amount);

                                JSONArray features = month1.getJSONArray("features");
                                for (int f = 0; f < features.length(); f++) {

                                    JSONObject feature = features.getJSONObject(f);

                                    // One row is inflated per feature and appended to the plan's
                                    // container, in array order, with the message trimmed.
                                    View featureView = LayoutInflater.from(UpgradeActivity.this).inflate(R.layout.feature, null);

                                    TextView featureText = featureView.findViewById(R.id.feature);
                                    featureText.setText(optString(feature, "msg", "").trim());

                                    month1Features.addView(featureView);
                                }
                            }

                            // Three months
                            {
                                JSONObject month2 = purchasing.getJSONObject(1);

                                month3Amount = optInt(month2, "price", 0);
                                month2Price.setText("Rp" + formatter.format(month3Amount) + ",-");

                                JSONArray features = month2.getJSONArray("features");
                                for (int f = 0; f < features.length(); f++) {

                                    JSONObject feature = features.getJSONObject(f);

                                    View featureView = LayoutInflater.from(UpgradeActivity.this).inflate(R.layout.feature, null);

                                    TextView featureText = featureView.findViewById(R.id.feature);
                                    featureText.setText(optString(feature, "msg", "").trim());

                                    month2Features.addView(featureView);
                                }
                            }

                            // Six months
                            {
                                JSONObject month3 = purchasing.getJSONObject(2);

                                month6Amount = optInt(month3, "price", 0);
                                month3Price.setText("Rp" + formatter.format(month6Amount) + ",-");

                                JSONArray features = month3.getJSONArray("features");
                                for (int f = 0; f < features.length(); f++) {

                                    JSONObject feature = features.getJSONObject(f);

                                    View featureView = LayoutInflater.from(UpgradeActivity.this).inflate(R.layout.feature, null);

                                    TextView featureText = featureView.findViewById(R.id.feature);
                                    featureText.setText(optString(feature, "msg", "").trim());

                                    month3Features.addView(featureView);
                                }
                            }

                            // Twelve months
                            {
                                JSONObject month4 = purchasing.getJSONObject(3);

                                month12Amount = optInt(month4, "price", 0);
                                month4Price.setText("Rp" + formatter.format(month12Amount) + ",-");

                                JSONArray features = month4.getJSONArray("features");
                                for (int f = 0; f < features.length(); f++) {

                                    JSONObject feature = features.getJSONObject(f);

                                    View featureView = LayoutInflater.from(UpgradeActivity.this).inflate(R.layout.feature, null);

                                    TextView featureText = featureView.findViewById(R.id.feature);
                                    featureText.setText(optString(feature, "msg", "").trim());

                                    month4Features.addView(featureView);
                                }
                            }

                            // The dialog is dismissed only after all four plans have been parsed
                            // and shown.
                            dialog.dismiss();

                        } catch (Exception e) {
                            // Plans handled before the failing step keep their prices and feature
                            // rows; later plans keep amount 0.
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }
}
