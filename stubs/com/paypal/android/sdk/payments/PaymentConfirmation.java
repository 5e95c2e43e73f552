// Stand-in for the PayPal SDK's PaymentConfirmation (billing is not rebuilt here): the proof of a
// completed payment. The billing stand-in answers unpaid and makes none; the package-private
// constructor lets only code among the tests, in this package, make one.
package com.paypal.android.sdk.payments;

import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentConfirmation {

    private final String mConfirmation;

    PaymentConfirmation(JSONObject confirmation) {
        mConfirmation = confirmation.toString();
    }

    public JSONObject toJSONObject() {
        try {
            return new JSONObject(mConfirmation);
        } catch (JSONException e) {
            return null;
        }
    }
}
