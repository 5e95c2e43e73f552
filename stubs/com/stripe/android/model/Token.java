// Stand-in for the Stripe SDK's Token (billing is not rebuilt here): a card token. The app's own
// code passes it around (model/TokenList) and keeps its id; the billing stand-in answers unpaid and
// makes one only when code among the tests has set Stripe.paid.
package com.stripe.android.model;

public class Token {

    private final String id;

    public Token(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
