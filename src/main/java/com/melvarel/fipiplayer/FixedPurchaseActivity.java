/*
 * Shows a fixed-price purchase: the amount and month count from the launching intent, plus bank
 * transfer details that the user can switch between two banks. changeBank opens a dialog in which
 * tapping a method only changes pendingBank and its check mark; selectedBank and the on-screen
 * bank details change only when the change button is pressed. The close button dismisses the
 * dialog and leaves the earlier choice in place. backToHome closes this screen and the upgrade and
 * profile screens through their static instances.
 */
package com.melvarel.fipiplayer;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

public class FixedPurchaseActivity extends AppCompatActivity {

    TextView bankName, price, priceAlt, durationText, accountNumber;
    ImageView bankIcon;
    /**
     * 0 selects the first bank and 1 the second; no other value updates the display.
     */
    int selectedBank = 0;
    /**
     * Holds the choice made inside the open dialog until it is confirmed with the change button.
     */
    int pendingBank = selectedBank;
    int amount = 0;
    int months = 0;
    /**
     * Each finish call sits in its own try so a missing instance of one screen still lets the
     * others close.
     */
    public void backToHome(View v){
        try {
            UpgradeActivity.instance.finish();
        } catch (Exception e){
            e.printStackTrace();
        }
        try {
            ProfileActivity.instance.finish();
        } catch (Exception e){
            e.printStackTrace();
        }
        finish();
    }
    public void changeBank(View v){
        View dialogView = LayoutInflater.from(FixedPurchaseActivity.this).inflate(R.layout.change_bank, null);
        final ImageView check1 = dialogView.findViewById(R.id.check_1);
        final ImageView check2 = dialogView.findViewById(R.id.check_2);
        Button closeBtn = dialogView.findViewById(R.id.close);
        Button changeBtn = dialogView.findViewById(R.id.change);
        LinearLayout paymentMethod1 = dialogView.findViewById(R.id.payment_method_1);
        LinearLayout paymentMethod2 = dialogView.findViewById(R.id.payment_method_2);

        // Reset on every opening so a choice left unconfirmed in an earlier dialog does not carry
        // over.
        pendingBank = selectedBank;
        AppUtils.logError("Selected payment method: " + selectedBank);
        if (selectedBank == 0){
            check1.setVisibility(View.VISIBLE);
            check2.setVisibility(View.INVISIBLE);
            paymentMethod1.requestFocus();
        } else if (selectedBank == 1){
            check1.setVisibility(View.INVISIBLE);
            check2.setVisibility(View.VISIBLE);
            paymentMethod2.requestFocus();
        }

        //set click listeners
        paymentMethod1.setOnClickListener(new View.OnClickListener() {
            // INVISIBLE, not GONE, keeps both check marks taking up layout space, so the rows do
            // not shift when the selection flips.
            @Override
            public void onClick(View view) {
                check1.setVisibility(View.VISIBLE);
                check2.setVisibility(View.INVISIBLE);
                pendingBank = 0;
            }
        });
        paymentMethod2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                check1.setVisibility(View.INVISIBLE);
                check2.setVisibility(View.VISIBLE);
                pendingBank = 1;
            }
        });

        //show dialog
        final AlertDialog dialog = new AlertDialog.Builder(FixedPurchaseActivity.this).setView(dialogView).setCancelable(false).create();
        // Not cancelable, so the dialog closes only through its close or change buttons.
        dialog.show();
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        changeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                AppUtils.logError("Selected payment method (2): " + pendingBank);
                // Only here does the pending choice become the real one, and the icon, bank name
                // and account number are switched to match.
                selectedBank = pendingBank;
                if (selectedBank == 0){
                    bankIcon.setImageResource(R.drawable.bca);
                    bankName.setText("PT Bank Central Asia Tbk");
                    accountNumber.setText("1234 567 890");
                } else if (selectedBank == 1){
                    bankIcon.setImageResource(R.drawable.mandiri);
                    bankName.setText("PT Bank Mandiri (Persero) Tbk");
                    accountNumber.setText("100 00 1234567 8");
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fixed_purchase);
        bankIcon = findViewById(R.id.bank_icon);
        bankName = findViewById(R.id.bank_name);
        price = findViewById(R.id.price);
        priceAlt = findViewById(R.id.price_2);
        durationText = findViewById(R.id.text1);
        accountNumber = findViewById(R.id.account_number);

        //get extras
        amount = getIntent().getIntExtra("amount", 0);
        months = getIntent().getIntExtra("month", 0);

        //display data
        durationText.setText(getResources().getString(R.string.text55) + " " + months + " " + getResources().getString(R.string.text56));
        // Groups thousands using the default locale's separator, e.g. 150000 becomes "150,000"
        // under an English locale; the same text fills both price fields.
        DecimalFormat formatter = new DecimalFormat("#,###");
        String formattedNumber = formatter.format(amount);
        price.setText("Rp" + formattedNumber + ",-");
        priceAlt.setText("Rp" + formattedNumber + ",-");
    }
}
