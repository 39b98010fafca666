/*
 * Drives the purchase screen for a three-month plan through its virtual-account and card payment
 * paths against the test server, checking what the dialogs show and what the server records. Each
 * test saves the trial user id and opens the screen through purchase(). A payment ends in a thanks
 * dialog whose positive button must finish the screen. The server's lists of virtual accounts,
 * purchases and charges grow in call order, so their indexes match the loop counter. The user's
 * end_date is read before and after to show that none of these payments extends the account.
 */
package com.melvarel.fipiplayer;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PurchaseTest extends AppHarness {

    /**
     * Saves the user id before opening so the screen finds it, then passes month 3 and price
     * 135000, the value the nominal and amount checks below compare with.
     */
    PurchaseActivity purchase() {
        AppUtils.save(app, "user_id", "u-trial");
        return open(PurchaseActivity.class, new Intent(app, PurchaseActivity.class).putExtra("month", 3).putExtra("price", 135000));
    }

    static String text(AlertDialog dialog, int view) {
        return ((TextView) dialog.findViewById(view)).getText().toString();
    }

    /**
     * Waits for the thanks dialog, checks its message, presses its positive button and waits until
     * the purchase screen is finishing.
     */
    void assertThanks(PurchaseActivity purchase) {
        AlertDialog thanks = waitForDialog();
        assertEquals(app.getString(R.string.text50), message(thanks));
        thanks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(purchase::isFinishing);
    }

    @Test
    public void virtualAccountPaymentIsRecordedUnpaid() throws Exception {
        long endDate = server.user("u-trial").getLong("end_date");
        String[] banks = {"BCA", "BNI", "MANDIRI", "BRI"};
        int[] labels = {R.string.va_bca, R.string.va_bni, R.string.va_mandiri, R.string.va_bri};
        // Each account number is the bank's prefix followed by the call number padded to eight
        // digits; for example i = 1 gives "8808" + "00000002" = "880800000002", so the server
        // numbers accounts from 1 in creation order.
        String[] prefixes = {"10766", "8808", "88908", "26215"};
        for (int i = 0; i < 4; i++) {
            PurchaseActivity purchase = purchase();
            tap(purchase, labels[i]);
            AlertDialog payNow = waitForDialog();
            assertEquals(prefixes[i] + String.format("%08d", i + 1), text(payNow, R.id.account_number));
            // The price 135000 is shown with comma thousands and a trailing ",-", as Rp135,000,-.
            assertEquals("Rp135,000,-", text(payNow, R.id.nominal));
            assertEquals(banks[i], server.virtualAccounts.get(i).getString("bank_code"));
            JSONObject recorded = server.purchases.get(i);
            // The purchase record is tied to its virtual account by external_id and is stored
            // UNPAID with the full amount.
            assertEquals(server.virtualAccounts.get(i).getString("external_id"), recorded.getString("external_id"));
            assertEquals("UNPAID", recorded.getString("status"));
            assertEquals(135000, recorded.getInt("amount"));
            payNow.findViewById(R.id.confirm).performClick();
            assertThanks(purchase);
        }
        // Nothing was paid, so the account's end date must be unchanged after all four purchases.
        assertEquals(endDate, server.user("u-trial").getLong("end_date"));
    }

    /**
     * Opens the card form, fills number, expiry and CVV, and presses process; the form is returned
     * so the caller can read the reformatted number or dismiss it.
     */
    AlertDialog cardForm(PurchaseActivity purchase, String number, String expiry, String cvv) {
        tap(purchase, R.string.credit_card);
        AlertDialog form = waitForDialog();
        ((EditText) form.findViewById(R.id.credit_card_number)).setText(number);
        ((EditText) form.findViewById(R.id.expiry_date)).setText(expiry);
        ((EditText) form.findViewById(R.id.cvv)).setText(cvv);
        form.findViewById(R.id.process).performClick();
        return form;
    }

    @Test
    public void cardPaymentIsTokenisedChargedAndRecordedUnpaid() throws Exception {
        long endDate = server.user("u-trial").getLong("end_date");
        PurchaseActivity purchase = purchase();
        AlertDialog form = cardForm(purchase, "4111111111111111", "12/30", "123");
        // After processing, the 16 digits are shown in groups of four joined by dashes.
        assertEquals("4111-1111-1111-1111", text(form, R.id.credit_card_number));
        assertThanks(purchase);
        JSONObject charge = server.charges.get(0);
        // The charge comes back FAILED, yet a purchase is still recorded under the charge's
        // external_id, stays UNPAID and leaves the end date as it was.
        assertEquals("FAILED", charge.getString("status"));
        assertEquals(charge.getString("external_id"), server.purchases.get(0).getString("external_id"));
        assertEquals("UNPAID", server.purchases.get(0).getString("status"));
        assertEquals(endDate, server.user("u-trial").getLong("end_date"));
    }

    @Test
    public void cardFormNamesItsEmptyField() {
        PurchaseActivity purchase = purchase();
        // Each call leaves one field empty, and each empty field has its own toast: number, then
        // expiry, then CVV; dismissing the form lets the next cardForm open a fresh one.
        cardForm(purchase, "", "12/30", "123").dismiss();
        waitForToast(app.getString(R.string.text47));
        cardForm(purchase, "4111111111111111", "", "123").dismiss();
        waitForToast(app.getString(R.string.text48));
        cardForm(purchase, "4111111111111111", "12/30", "").dismiss();
        waitForToast(app.getString(R.string.text49));
        // No charge reaches the server while any field is empty.
        assertEquals(0, server.charges.size());
    }
}
