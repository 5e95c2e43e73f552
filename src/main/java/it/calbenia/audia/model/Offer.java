/*
 * Describes one offer shown to the user, with title, address, discount text, location, image and
 * badge, and points to the deal or dealer it stands for through a type code and an object id.
 */
package it.calbenia.audia.model;

import com.parse.ParseFile;
import com.parse.ParseGeoPoint;

public class Offer {
    public static final int OBJECT_TYPE_DEAL = 1;
    public static final int OBJECT_TYPE_DEALER = 2;

    public String title;
    public String address;
    public String discountDescription;
    public ParseGeoPoint location;
    public ParseFile offerImage;
    public int badgeType;
    /**
     * Uses OBJECT_TYPE_DEAL (1) or OBJECT_TYPE_DEALER (2) to tell whether referenceObjectId names
     * a deal or a dealer; the default 0 after the empty constructor matches neither.
     */
    public int referenceObjectType;
    public String referenceObjectId;

    public Offer () {

    }

    private Offer (String pTitle, String pAddress, String pDiscountDescription, ParseGeoPoint pLocation,
                   ParseFile pOfferImage, int pBadgeType, int pReferenceObjectType, String pReferenceObjectId){

        title = pTitle;
        address = pAddress;
        discountDescription = pDiscountDescription;
        location = pLocation;
        offerImage = pOfferImage;
        badgeType = pBadgeType;
        referenceObjectType = pReferenceObjectType;
        referenceObjectId = pReferenceObjectId;
    }

    public static Offer newInstance(String pTitle, String pAddress, String pDiscountDescription, ParseGeoPoint pLocation,
                                   ParseFile pOfferImage, int pBadgeType, int pReferenceObjectType, String pReferenceObjectId) {

        return new Offer(pTitle, pAddress, pDiscountDescription, pLocation, pOfferImage,
                pBadgeType, pReferenceObjectType, pReferenceObjectId);
    }
}
