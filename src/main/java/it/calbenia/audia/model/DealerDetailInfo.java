/*
 * Pairs a kind of dealer detail, one of address, phone, email, web or deal, with its text value
 * and a Deal reference.
 */
package it.calbenia.audia.model;

public class DealerDetailInfo {

    public KeyTypeEnum key;
    public String value;
    public Deal deal;

    public enum KeyTypeEnum {
        ADDRESS,
        PHONE,
        EMAIL,
        WEB,
        DEAL;
    }

    public DealerDetailInfo() {

    }

    public DealerDetailInfo(KeyTypeEnum pKey, String pValue, Deal pDeal) {

        key = pKey;
        value = pValue;
        deal = pDeal;
    }

    public static DealerDetailInfo newInstance(KeyTypeEnum pKey, String pValue, Deal pDeal) {

        return new DealerDetailInfo(pKey, pValue, pDeal);
    }

}
