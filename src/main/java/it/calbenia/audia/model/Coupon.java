/*
 * Represents a coupon with an id, a status code and a creation time; the deal and user are
 * attached after construction. isOutOfDate judges validity from the attached deal's availability
 * window.
 */
package it.calbenia.audia.model;

import it.calbenia.audia.core.Utility;

import java.util.Date;

public class Coupon {
    public String objectId = null;
    public static final int kCouponStatus_Active = 0;
    public static final int kCouponStatus_Burned = 1;
    public static final int kCouponStatus_Rejected = 2;
    public int statusNumber = -1;
    public Date createdAt = null;

    public Deal deal = null;
    public User user = null;

    public String extLabelType = null;
    public Object stripeTransaction = null;

    public Coupon(String objectId, int statusNumber, Date createdAt) {

        this.objectId = objectId;
        this.statusNumber = statusNumber;
        this.createdAt = createdAt;
    }

    public static Coupon newInstance(String objectId, int statusNumber, Date createdAt) {
        return new Coupon(objectId, statusNumber, createdAt);
    }

    public boolean isOutOfDate() {

        // Starts as out of date and is cleared only when both window dates exist and now lies
        // strictly after the start and before the end; a missing date counts as out of date. deal
        // must be set first, or this throws NullPointerException.
        boolean bRet = true;

        Date dateNow = new Date();
        if (deal.availabilityStartDate != null && dateNow.after(deal.availabilityStartDate)) {

            if (deal.availabilityEndDate != null && dateNow.before(deal.availabilityEndDate)) {
                bRet = false;
            }
        }

        Utility.log(getClass().getSimpleName() + " isOutOfDate bRet: " + bRet);

        return bRet;
    }

    @Override
    public Coupon clone() {
        // The copy shares, rather than copies, the createdAt, deal and user references, and leaves
        // extLabelType and stripeTransaction null.
        Coupon coupon = new Coupon(this.objectId, this.statusNumber, this.createdAt);
        coupon.deal = this.deal;
        coupon.user = this.user;
        return coupon;
    }
}
