/*
 * Bundles a deal with its dealer and category so the three can be passed around as one value,
 * built empty or through newInstance.
 */
package it.calbenia.audia.model;

public class OfferDeal {

    public Deal deal;
    public Dealer dealer;
    public Category category;

    public OfferDeal() {

    }

    public OfferDeal(Deal pDeal, Dealer pDealer, Category pCategory) {

        deal = pDeal;
        dealer = pDealer;
        category = pCategory;
    }

    public static OfferDeal newInstance(Deal pDeal, Dealer pDealer, Category pCategory) {

        return new OfferDeal(pDeal, pDealer, pCategory);
    }
}
