/*
 * Stand-in for the Xendit payment SDK (billing, not served). createSingleUseToken checks the card
 * and makes a token for it; paying is the gateway's part, and its stand-in never reports paid.
 */
package com.xendit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.xendit.Models.Card;
import com.xendit.Models.Token;
import com.xendit.Models.XenditError;

import java.util.Calendar;
import java.util.UUID;

public class Xendit {

    // The key would go with the SDK's own calls to the gateway, which this stand-in doesn't make
    public Xendit(Context context, String publishableKey) {
    }

    /**
     * The real SDK gets the token from Xendit's servers, but this stub only checks the card on the
     * device and gives random UUIDs as the token id and, when shouldAuthenticate is set, as the
     * authentication id.
     */
    public void createSingleUseToken(final Card card, int amount, final boolean shouldAuthenticate, final TokenCallback callback) {
        final String error = validate(card, amount);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    callback.onError(new XenditError(error));
                } else {
                    callback.onSuccess(new Token(UUID.randomUUID().toString(), shouldAuthenticate ? UUID.randomUUID().toString() : null));
                }
            }
        });
    }

    static String validate(Card card, int amount) {
        String number = card.getCardNumber().replaceAll("[\\s-]", "");
        if (!number.matches("\\d{12,19}") || !passesLuhn(number)) {
            return "Card number is invalid";
        }
        int month, year;
        try {
            month = Integer.parseInt(card.getCardExpirationMonth());
            year = Integer.parseInt(card.getCardExpirationYear());
        } catch (NumberFormatException e) {
            return "Card expiration date is invalid";
        }
        Calendar now = Calendar.getInstance();
        int thisMonth = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
        if (month < 1 || month > 12 || year * 12 + month < thisMonth) {
            return "Card expiration date is invalid";
        }
        if (!card.getCardCvn().matches("\\d{3,4}")) {
            return "Card CVN is invalid";
        }
        if (amount <= 0) {
            return "Amount is invalid";
        }
        return null;
    }

    static boolean passesLuhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }
}
