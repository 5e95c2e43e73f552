/*
 * Carries the outcome of a coupon availability check as flags and counts, all starting false or
 * zero until the checking code fills them in.
 */
package it.calbenia.audia.model;

public class CheckCouponAvailability {
    public boolean areCouponsAvailable = false;
    public boolean isDealOutOfDate = false;
    public boolean areCouponFinisehdForMe = false;

    public int numberOfCouponsBoughtByMe = 0;
    public int numberOfCouponsAlreadyBought = 0;
    public int couponAvailabilityNumber = 0;
    public int maxCouponPerUser = 0;
    public int remainingCoupons = 0;

}
