// Stand-in for the Stripe SDK's client (a billing service, not rebuilt here). It answers unpaid:
// createToken reports an error. Only code among the tests may set paid = true, and then it hands
// back a Token with a generated id.
package com.stripe.android;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.UUID;

public class Stripe {

    public static boolean paid = false;

    public void createToken(Card card, TokenCallback callback) {
        if (paid) {
            callback.onSuccess(new Token("tok_" + UUID.randomUUID().toString().replace("-", "")));
        } else {
            callback.onError(new Exception("payments are not available here"));
        }
    }
}
