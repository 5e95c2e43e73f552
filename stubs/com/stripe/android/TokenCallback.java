// Stand-in for the Stripe SDK's token callback (a billing service, not rebuilt here): the
// answer of Stripe.createToken.
package com.stripe.android;

import com.stripe.android.model.Token;

public abstract class TokenCallback {

    public abstract void onError(Exception error);

    public abstract void onSuccess(Token token);
}
