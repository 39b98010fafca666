/*
 * Stand-in for the Xendit payment SDK's Card (billing, not served).
 */
package com.xendit.Models;

/**
 * Holds the four card strings as given and returns each unchanged, with no checks.
 */
public class Card {
    private final String cardNumber;
    private final String cardExpirationMonth;
    private final String cardExpirationYear;
    private final String cardCvn;

    public Card(String cardNumber, String cardExpirationMonth, String cardExpirationYear, String cardCvn) {
        this.cardNumber = cardNumber;
        this.cardExpirationMonth = cardExpirationMonth;
        this.cardExpirationYear = cardExpirationYear;
        this.cardCvn = cardCvn;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCardExpirationMonth() {
        return cardExpirationMonth;
    }

    public String getCardExpirationYear() {
        return cardExpirationYear;
    }

    public String getCardCvn() {
        return cardCvn;
    }
}
