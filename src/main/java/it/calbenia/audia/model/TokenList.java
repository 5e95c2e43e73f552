/*
 * Receives Stripe card tokens one at a time through addToList.
 */
package it.calbenia.audia.model;

import com.stripe.android.model.Token;

public interface TokenList {
    void addToList(Token object);
}
