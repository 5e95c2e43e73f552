/*
 * Supplies the card number, expiry month and year, CVC and currency of a payment card.
 */
package it.calbenia.audia.model;

public interface PaymentForm {
    Integer getExpMonth();

    Integer getExpYear();

    String getCvc();

    String getCardNumber();

    String getCurrency();
}
