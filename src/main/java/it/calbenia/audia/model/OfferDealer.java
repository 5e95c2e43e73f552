/*
 * Bundles a dealer with its category so both travel as one value, built empty or through
 * newInstance.
 */
package it.calbenia.audia.model;

public class OfferDealer {

    public Dealer dealer;
    public Category category;

    public OfferDealer() {

    }

    public OfferDealer(Dealer pDealer, Category pCategory) {

        dealer = pDealer;
        category = pCategory;
    }

    public static OfferDealer newInstance(Dealer pDealer, Category pCategory) {

        return new OfferDealer(pDealer, pCategory);
    }
}
