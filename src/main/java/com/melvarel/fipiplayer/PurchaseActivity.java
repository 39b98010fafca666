/*
 * Lets the user pay for a subscription period, either through a bank virtual account or by card.
 * onCreate reads the month count and price from the launching intent into fields that every later
 * request uses. Each of the four bank handlers calls createVirtualAccount. That method creates the
 * account through the payment REST API on a background thread, records the purchase on the app
 * server, then shows the account number on the main thread. The card handler collects card details
 * in a dialog and gets a single-use token from the payment SDK client. It then charges that token
 * over REST and records the purchase the same way.
 */
package com.melvarel.fipiplayer;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.text.DecimalFormat;
import java.util.UUID;

import org.json.JSONObject;

public class PurchaseActivity extends BaseActivity {
    /**
     * Needs price to have been set by onCreate. The progress dialog is non-cancelable, and only
     * the main-thread step below dismisses it. Only the network calls run off the main thread; all
     * dialog work is posted back with runOnMainThread.
     */
    public void createVirtualAccount(final String bankCode) {
        final ProgressDialog dialog = new ProgressDialog(PurchaseActivity.this);
        dialog.setCancelable(false);
        dialog.setMessage(getResources().getString(R.string.text35));
        dialog.show();

        runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject params = new JSONObject();
                    // A fresh random id per attempt links the account on the payment side to the
                    // row written by add-purchase.php below, so both calls must carry this same
                    // value.
                    final String externalId = UUID.randomUUID().toString();
                    params.put("external_id", externalId);
                    // The amount goes as a string here, while the card charge sends it as a JSON
                    // number.
                    params.put("amount", price + "");
                    params.put("bank_code", bankCode);
                    params.put("name", "User JossStream");

                    // Basic auth uses the API key as user name with an empty password, hence the
                    // trailing colon. NO_WRAP keeps the line break that the default flag adds out
                    // of the header value. execute() blocks, which is why this runs inside
                    // runInBackground.
                    final String response = createHttpClient().newCall(new Request.Builder()
                            .url(AppUtils.paymentUrl + "callback_virtual_accounts")
                            .addHeader("Authorization", "Basic " + Base64.encodeToString((AppUtils.apiKey + ":").getBytes(), Base64.NO_WRAP))
                            .post(RequestBody.create(MediaType.parse("application/json"), params.toString()))
                            .build()).execute().body().string();

                    AppUtils.logError("Invoice response: " + response);

                    // The purchase is recorded with the same external id as soon as any response
                    // body arrives; the body's content is not checked first.
                    postForm(AppUtils.baseUrl + "add-purchase.php", "user_id", AppUtils.getString(PurchaseActivity.this, "user_id", "").trim(), "external_id", externalId, "amount", price + "");

                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();

                            try {
                                // Parsing happens after the progress dialog is gone, so a body
                                // that isn't JSON lands in the catch below and no payment dialog
                                // is shown.
                                final JSONObject result = new JSONObject(response);
                                View dialogView = LayoutInflater.from(PurchaseActivity.this).inflate(R.layout.pay_now, null);
                                TextView accountNumber = dialogView.findViewById(R.id.account_number);
                                TextView nominal = dialogView.findViewById(R.id.nominal);
                                accountNumber.setText(optString(result, "account_number", "").trim());
                                // DecimalFormat with #,### groups thousands using the default
                                // locale's separator, so a price of 150000 shows as Rp150,000,-
                                // under an English locale.
                                nominal.setText("Rp" + (new DecimalFormat("#,###").format(price)) + ",-");
                                Button confirm = dialogView.findViewById(R.id.confirm);
                                Button close = dialogView.findViewById(R.id.close);
                                // Non-cancelable, so only the confirm or close buttons dismiss it.
                                final AlertDialog alertDialog = new AlertDialog.Builder(PurchaseActivity.this)
                                        .setView(dialogView)
                                        .setCancelable(false)
                                        .create();

                                confirm.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Confirm closes the account dialog and asks the user to
                                        // acknowledge. OK leaves the activity, while the negative
                                        // button's null listener just closes the prompt and keeps
                                        // the user on this screen.
                                        alertDialog.dismiss();
                                        new AlertDialog.Builder(PurchaseActivity.this)
                                                .setMessage(R.string.text50)
                                                .setTitle(R.string.text52)
                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        finish();
                                                    }
                                                })
                                                .setCancelable(false)
                                                .setNegativeButton(R.string.text51, null)
                                                .create()
                                                .show();
                                    }
                                });

                                close.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        alertDialog.dismiss();
                                    }
                                });

                                alertDialog.show();
                            }catch(Exception err2) {
                                err2.printStackTrace();
                            }
                        }
                    });
                }catch(Exception err) {
                    err.printStackTrace();
                }
            }
        });
    }

    /**
     * Both values are filled from intent extras in onCreate. price is the amount in every request
     * and in the displayed total; month only appears in the card charge descriptor.
     */
    int month = 0, price = 0;
    /**
     * Built in onCreate; only the card flow uses it, to turn card details into a token.
     */
    com.xendit.Xendit paymentClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        setTitle(R.string.text39);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Defaults to one month and a price of 0 when the launching intent omits these extras.
        month = getIntent().getIntExtra("month", 1);
        price = getIntent().getIntExtra("price", 0);

        paymentClient = new com.xendit.Xendit(getApplicationContext(), AppUtils.apiKey);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's up arrow is handled, and it closes the screen like back. False is
        // returned for every item, home included.
        if(item.getItemId() == android.R.id.home) {
            finish();
        }
        return false;
    }

    /**
     * The four bank handlers differ only in the bank code they pass on. Each press starts a new
     * account creation with its own external id.
     */
    public void selectPaymentMethod1(View view) {
        createVirtualAccount("BCA");
    }

    public void selectPaymentMethod2(View view) {
        createVirtualAccount("BNI");
    }

    public void selectPaymentMethod3(View view) {
        createVirtualAccount("MANDIRI");
    }

    public void selectPaymentMethod4(View view) {
        createVirtualAccount("BRI");
    }

    /**
     * Builds the card dialog; nothing is sent until process is pressed. The dialog is
     * non-cancelable, so close is the only way out.
     */
    public void selectPaymentMethod5(View view) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.credit_card_info, null);
        final EditText ccNumber = dialogView.findViewById(R.id.credit_card_number);
        final EditText expiryDate = dialogView.findViewById(R.id.expiry_date);
        final EditText cvv = dialogView.findViewById(R.id.cvv);
        Button process = dialogView.findViewById(R.id.process);
        Button close = dialogView.findViewById(R.id.close);

        // Keeps the text as groups of four digits separated by '-'
        ccNumber.addTextChangedListener(new TextWatcher() {
            // Takes the extractDigits output, where unused slots hold the char 0 and are skipped.
            // A separator follows every groupSize-th slot except the array's last slot. So 16
            // digits give 1234-5678-9012-3456 with no trailing dash, 5 digits give 1234-5, and
            // exactly 4 digits give 1234-.
            private String groupDigits(char[] digits, int groupSize, char sep) {
                StringBuilder  sb = new StringBuilder();
                for (int i = 0; i < digits.length; i++) {
                    if (digits[i] != 0) {
                        sb.append(digits[i]);
                        if ((i > 0) && (i < (digits.length - 1)) && (((i + 1) % groupSize) == 0)) {
                            sb.append(sep);
                        }
                    }
                }
                return(sb.toString());
            }

            // True only when the text fits in groupSize characters and each stride-th position
            // holds sep while every other position is a digit. With 19 and 5 the dashes must sit
            // at indexes 4, 9 and 14. So 1234-5 passes, 12345 fails because index 4 is a digit,
            // and empty text passes.
            private boolean isGrouped(Editable text, int groupSize, int stride, char sep) {
                boolean result = (text.length() <= groupSize);
                for (int i = 0; i < text.length(); i++) {
                    result &= ((i > 0) && (((i + 1) % stride) == 0)) ? (sep == text.charAt(i)) :
                            Character.isDigit(text.charAt(i));
                }
                return(result);
            }

            // Copies up to maxDigits digits in order, dropping dashes, spaces and any other
            // characters. Digits past the limit are ignored, so a pasted 20-digit number keeps
            // only its first 16.
            private char[] extractDigits(Editable text, int maxDigits) {
                char[] digits = new char[maxDigits];
                for (int i = 0, j = 0; (i < text.length()) && (j < maxDigits); i++) {
                    if (Character.isDigit(text.charAt(i))) {
                        digits[j++] = text.charAt(i);
                    }
                }
                return(digits);
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Replacing the text fires this callback again, but the regrouped text passes
                // isGrouped, so the second pass changes nothing and the recursion stops. For
                // example, 12345 (as after deleting the dash) is rewritten to 1234-5.
                if (!isGrouped(s,19, 5, '-')) {
                    char[] digits = extractDigits(s,16);
                    s.replace(0, s.length(), groupDigits(digits,4,'-'));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        process.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String creditCardNumber = ccNumber.getText().toString().trim().replace(" ", "");
                final String expiryVal = expiryDate.getText().toString().trim();
                final String cvvVal = cvv.getText().toString().trim();

                // The checks stop at the first empty field, so at most one toast shows per press.
                if(creditCardNumber.equals("")) {
                    showToast(R.string.text47);
                }else if(expiryVal.equals("")) {
                    showToast(R.string.text48);
                }else if(cvvVal.equals("")) {
                    showToast(R.string.text49);
                }else{
                    // Expects MM/YY text with a slash. 12/28 gives month 12, sent as "12", and
                    // year 28, sent as "2028". Parsing to int also drops a leading zero, so a
                    // month of 05 is sent as "5".
                    final int expiryMonth = Integer.parseInt(expiryVal.split("/")[0]);
                    final int expiryYear = Integer.parseInt(expiryVal.split("/")[1]);
                    final com.xendit.Models.Card cc = new com.xendit.Models.Card(creditCardNumber, expiryMonth + "", "20" + expiryYear, cvvVal);
                    // The SDK turns the card details into a single-use token for this amount; the
                    // charge below starts only from onSuccess.
                    paymentClient.createSingleUseToken(cc, price, true, new com.xendit.TokenCallback() {
                        @Override
                        public void onSuccess(final com.xendit.Models.Token token) {
                            // Dismissed on the main thread once the charge request has returned.
                            final ProgressDialog dialog = createProgressDialog();
                            dialog.show();
                            runInBackground(new Runnable() {
                                @Override
                                public void run() {
                                    // The outer task only queues this inner one, which does all
                                    // the network work.
                                    runInBackground(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                JSONObject params = new JSONObject();
                                                final String externalId = UUID.randomUUID().toString();
                                                params.put("token_id", token.getId());
                                                params.put("external_id", externalId);
                                                // The token id and authentication id come from the
                                                // tokenization step, and the CVN is resent with the
                                                // charge.
                                                params.put("amount", price);
                                                params.put("card_cvn", cvvVal);
                                                params.put("authentication_id", token.getAuthenticationId());
                                                // The descriptor embeds the month count read from
                                                // the intent.
                                                params.put("descriptor", "Upgrade " + month + " bulanan Joss Stream");

                                                // Uses the same Basic auth scheme as the virtual
                                                // account call, and blocks until the charge returns.
                                                final String response = createHttpClient().newCall(new Request.Builder()
                                                        .url(AppUtils.paymentUrl + "credit_card_charges")
                                                        .addHeader("Authorization", "Basic " + Base64.encodeToString((AppUtils.apiKey + ":").getBytes(), Base64.NO_WRAP))
                                                        .addHeader("Content-Type", "application/json")
                                                        .post(RequestBody.create(MediaType.parse("application/json"), params.toString()))
                                                        .build()).execute().body().string();
                                                logError("Credit card charge response: " + response);

                                                // Records the purchase with the same external id
                                                // that the charge carried.
                                                postForm(AppUtils.baseUrl + "add-purchase.php", "user_id", AppUtils.getString(PurchaseActivity.this, "user_id", "").trim(), "external_id", externalId, "amount", price + "");

                                                runOnMainThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            dialog.dismiss();
                                                            // Same acknowledgement dialog as the virtual account
                                                            // confirm; OK closes the activity.
                                                            new AlertDialog.Builder(PurchaseActivity.this)
                                                                    .setMessage(R.string.text50)
                                                                    .setTitle(R.string.text52)
                                                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            finish();
                                                                        }
                                                                    })
                                                                    .setCancelable(false)
                                                                    .setNegativeButton(R.string.text51, null)
                                                                    .create()
                                                                    .show();
                                                        }catch(Exception err2) {
                                                            err2.printStackTrace();
                                                        }
                                                    }
                                                });
                                            }catch(Exception err) {
                                                err.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onError(com.xendit.Models.XenditError err) {

                        }
                    });
                }
            }
        });

        // Created after process is wired but before close's listener, which needs this reference.
        // Close is the only button that dismisses it.
        final AlertDialog cardDialog = new AlertDialog.Builder(PurchaseActivity.this)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardDialog.dismiss();
            }
        });

        cardDialog.show();
    }
}
