/*
 * Covers the profile, upgrade plan and fixed bank-transfer purchase screens. The profile shows the
 * account read from the test server. The upgrade screen lists four plans and starts the fixed
 * purchase screen with month and amount extras, and that screen shows the transfer details and
 * lets a bank be chosen. text() and findAll() work from any root view, so views inside dialogs and
 * list children can be checked as well as whole screens.
 */
package com.melvarel.fipiplayer;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpgradeTest extends AppHarness {

    static String date(long millis) {
        // Formats as day, full month name and year in the default locale, the form the profile's
        // date texts are compared with.
        return new SimpleDateFormat("dd MMMM yyyy").format(millis);
    }

    @Test
    public void profileShowsTheAccount() throws Exception {
        // Holding a current session makes the profile show one active connection.
        holdSession("trial@example.com", System.currentTimeMillis());
        AppUtils.save(app, "user_id", "u-trial");
        ProfileActivity profile = open(ProfileActivity.class);
        JSONObject account = server.user("u-trial");
        waitFor(() -> text(profile, R.id.username).equals("trialuser"));
        assertEquals(date(account.getLong("end_date")), text(profile, R.id.expiry));
        // The trial account gets one label, and the expired account below gets another.
        assertEquals(app.getString(R.string.text26), text(profile, R.id.trial_account));
        assertEquals("1", text(profile, R.id.active_connections));
        assertEquals("1", text(profile, R.id.maximum_connections));
        assertEquals(date(account.getLong("made_in")), text(profile, R.id.made_in));
        tap(profile, R.string.upgrade);
        assertOpens(UpgradeActivity.class, nextStarted(profile));

        AppUtils.save(app, "user_id", "u-expired");
        ProfileActivity expired = open(ProfileActivity.class);
        waitFor(() -> text(expired, R.id.trial_account).equals(app.getString(R.string.text27)));
    }

    /**
     * Walks depth-first and collects each view that find() returns as itself, without looking
     * inside a match. Each Choose button is therefore collected once, in layout order, and the
     * loop below relies on that order.
     */
    static void findAll(View view, String text, List<View> found) {
        if (find(view, text) == view) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findAll(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    @Test
    public void upgradeShowsThePlansAndOpensTheChosenOne() {
        UpgradeActivity upgrade = open(UpgradeActivity.class);
        // Waits for the most recent dialog to close before reading the plans.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        String[] prices = {"Rp50,000,-", "Rp135,000,-", "Rp250,000,-", "Rp450,000,-"};
        int[] priceViews = {R.id.month_1_price, R.id.month_2_price, R.id.month_3_price, R.id.month_4_price};
        int[] featureViews = {R.id.month_1_features, R.id.month_2_features, R.id.month_3_features, R.id.month_4_features};
        // The plans list 2, 3, 3 and 4 features; the fourth plan's last feature is also checked by
        // its text.
        int[] featureCounts = {2, 3, 3, 4};
        for (int i = 0; i < 4; i++) {
            assertEquals(prices[i], text(upgrade, priceViews[i]));
            assertEquals(featureCounts[i], ((LinearLayout) upgrade.findViewById(featureViews[i])).getChildCount());
        }
        assertEquals("Rekaman", text((View) ((LinearLayout) upgrade.findViewById(R.id.month_4_features)).getChildAt(3), R.id.feature));

        List<View> choices = new ArrayList<>();
        findAll(upgrade.getWindow().getDecorView(), app.getString(R.string.choose), choices);
        // Choice i starts the purchase with months[i] and amounts[i]; for example the second gives
        // 3 months and 135000.
        int[] months = {1, 3, 6, 12};
        int[] amounts = {50000, 135000, 250000, 450000};
        for (int i = 0; i < 4; i++) {
            choices.get(i).performClick();
            Intent intent = nextStarted(upgrade);
            assertOpens(FixedPurchaseActivity.class, intent);
            assertEquals(months[i], intent.getIntExtra("month", 0));
            assertEquals(amounts[i], intent.getIntExtra("amount", 0));
        }
    }

    static String text(View root, int view) {
        return ((android.widget.TextView) root.findViewById(view)).getText().toString();
    }

    FixedPurchaseActivity fixedPurchase() {
        return open(FixedPurchaseActivity.class, new Intent(app, FixedPurchaseActivity.class)
                .putExtra("month", 3).putExtra("amount", 135000));
    }

    @Test
    public void fixedPurchaseShowsTheTransferAndChangesBank() {
        FixedPurchaseActivity purchase = fixedPurchase();
        // The header is a label, the month count and a second label, joined by single spaces.
        assertEquals(app.getString(R.string.text55) + " 3 " + app.getString(R.string.text56), text(purchase, R.id.text1));
        assertEquals("Rp135,000,-", text(purchase, R.id.price));
        assertEquals("Rp135,000,-", text(purchase, R.id.price_2));

        tap(purchase, R.string.change_bank);
        AlertDialog dialog = waitForDialog();
        // The first bank is ticked by default; clicking the second method moves the tick, and
        // Change applies it to the screen.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.check_1).getVisibility());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.check_2).getVisibility());
        dialog.findViewById(R.id.payment_method_2).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.check_2).getVisibility());
        dialog.findViewById(R.id.change).performClick();
        assertEquals("PT Bank Mandiri (Persero) Tbk", text(purchase, R.id.bank_name));
        assertEquals("100 00 1234567 8", text(purchase, R.id.account_number));
        ImageView icon = purchase.findViewById(R.id.bank_icon);
        // The icon is checked by the drawable resource it was created from.
        assertEquals(R.drawable.mandiri, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Close keeps the bank that was chosen
        tap(purchase, R.string.change_bank);
        AlertDialog again = waitForDialog();
        assertEquals(View.VISIBLE, again.findViewById(R.id.check_2).getVisibility());
        // Picking the first method and then pressing Close keeps selectedBank at 1, the second
        // bank counted from 0.
        again.findViewById(R.id.payment_method_1).performClick();
        again.findViewById(R.id.close).performClick();
        assertEquals("PT Bank Mandiri (Persero) Tbk", text(purchase, R.id.bank_name));
        assertEquals("100 00 1234567 8", text(purchase, R.id.account_number));
        assertEquals(1, purchase.selectedBank);
    }

    @Test
    public void backToHomeClosesTheUpgradeScreens() {
        AppUtils.save(app, "user_id", "u-trial");
        ProfileActivity profile = open(ProfileActivity.class);
        UpgradeActivity upgrade = open(UpgradeActivity.class);
        FixedPurchaseActivity purchase = fixedPurchase();
        // Done finishes the purchase screen and also the upgrade and profile screens opened before
        // it.
        tap(purchase, R.string.done);
        assertTrue(purchase.isFinishing() && upgrade.isFinishing() && profile.isFinishing());
    }
}
