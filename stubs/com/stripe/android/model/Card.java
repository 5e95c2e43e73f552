// Stand-in for the Stripe SDK's Card (a billing service, not rebuilt here): the card data the
// payment form hands to Stripe.createToken, which answers unpaid.
package com.stripe.android.model;

public class Card {

    private final String number;
    private final Integer expMonth;
    private final Integer expYear;
    private final String cvc;
    private final String currency;

    public Card(String number, Integer expMonth, Integer expYear, String cvc, String currency) {
        this.number = number;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc;
        this.currency = currency;
    }
}
