/*
 * Carries a deal id, dealer id and category id together as one Serializable value with a fixed
 * serialVersionUID; newInstance builds it through the empty constructor and then sets each field,
 * any of which may be null.
 */
package it.calbenia.audia.model;

import java.io.Serializable;

public class PushParams implements Serializable {

    private static final long serialVersionUID = 6994013484196079916L;

    public String dealId;
    public String dealerId;
    public String categoryId;

    public PushParams() {

    }

    public static PushParams newInstance(String pDealId, String pDealerId, String pCategoryId) {

        PushParams object = new PushParams();
        object.categoryId = pCategoryId;
        object.dealerId = pDealerId;
        object.dealId = pDealId;

        return object;
    }
}
