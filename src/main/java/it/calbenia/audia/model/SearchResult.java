/*
 * Holds one search hit, tagged by searchResultType as either a dealer or a deal, with the matching
 * object in dealer or deal; newInstance takes both objects, so callers choose which to fill.
 */
package it.calbenia.audia.model;

public class SearchResult {

    public enum SearchResultType {
        DEALER,
        DEAL
    }

    public SearchResultType searchResultType;
    public Dealer dealer;
    public Deal deal;

    public SearchResult() {

    }

    private SearchResult(SearchResultType pSearchResultType, Dealer pDealer, Deal pDeal) {

        searchResultType = pSearchResultType;
        dealer = pDealer;
        deal = pDeal;
    }

    public static SearchResult newInstance(SearchResultType pSearchResultType, Dealer pDealer, Deal pDeal) {

        return new SearchResult(pSearchResultType, pDealer, pDeal);
    }
}
