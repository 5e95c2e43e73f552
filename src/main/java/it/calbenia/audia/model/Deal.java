/*
 * Holds one deal offered by a dealer: texts, images, an availability window, coupon limits, a
 * price and a payment link, plus the Parse object it came from. It implements Parcelable so it can
 * pass between Android components, but writeToParcel and the Parcel constructor carry only the
 * text, count, date, link and price fields, in one fixed order. images, parseObject and dealer
 * come back null after a round trip.
 */
package it.calbenia.audia.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.parse.ParseFile;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Date;

public class Deal implements Parcelable {

    public String objectId;
    public String title;
    public String infos;
    public ArrayList<ParseFile> images;
    public String locandina;
    public Date availabilityStartDate;
    public Date availabilityEndDate;
    public int couponAvailabilityNumber;
    public int maxCouponsPerUser;
    public ParseObject parseObject;
    public Dealer dealer;
    public Double price;
    public String paypalURLString;
    /**
     * Not set by either value constructor; only the parcel round trip or direct assignment fills
     * it, otherwise it stays 0.
     */
    public int numberOfCoupons;

    public Deal() {

    }

    private Deal(String pObjectId, String pTitle, String pInfos, ArrayList<ParseFile> pImages,
                 String pLocandina, Date availabilityStartDate, Date availabilityEndDate,
                 int couponAvailabilityNumber, int maxCouponsPerUser, ParseObject pParseObject,
                 Double price, String paypalURLString) {

        objectId = pObjectId;
        title = pTitle;
        infos = pInfos;
        images = pImages;
        locandina = pLocandina;
        this.availabilityStartDate = availabilityStartDate;
        this.availabilityEndDate = availabilityEndDate;
        this.couponAvailabilityNumber = couponAvailabilityNumber;
        this.maxCouponsPerUser = maxCouponsPerUser;
        parseObject = pParseObject;
        this.price = price;
        this.paypalURLString = paypalURLString;
    }

    public static Deal newInstance(String pObjectId, String pTitle, String pInfos, ArrayList<ParseFile> pImages,
                                   String pLocandina, Date dateStartValidity, Date dateEndValidity,
                                   int couponAvailabilityNumber, int maxCouponsPerUser,
                                   ParseObject pParseObject, Double price, String paypalURLString) {

        return new Deal(pObjectId, pTitle, pInfos, pImages, pLocandina, dateStartValidity, dateEndValidity,
                couponAvailabilityNumber, maxCouponsPerUser, pParseObject, price, paypalURLString);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in Deal(Parcel) field for field, since a
        // Parcel stores no field names; reordering one side shifts and corrupts every later value.
        dest.writeString(objectId);
        dest.writeString(title);
        dest.writeString(infos);
        dest.writeString(locandina);
        dest.writeInt(couponAvailabilityNumber);
        dest.writeInt(maxCouponsPerUser);
        dest.writeInt(numberOfCoupons);
        // Both dates and price must be non-null here: getTime on a null Date and unboxing a null
        // Double for writeDouble throw NullPointerException.
        dest.writeLong(availabilityStartDate.getTime());
        dest.writeLong(availabilityEndDate.getTime());
        dest.writeString(paypalURLString);
        dest.writeDouble(price);
    }

    /**
     * Parcelable requires this static field; Android looks it up to rebuild Deal instances and
     * arrays from a Parcel.
     */
    public static final Parcelable.Creator<Deal> CREATOR
            = new Parcelable.Creator<Deal>() {
        public Deal createFromParcel(Parcel in) {
            return new Deal(in);
        }

        public Deal[] newArray(int size) {
            return new Deal[size];
        }
    };

    protected Deal(Parcel in) {
        this.objectId = in.readString();
        this.title = in.readString();
        this.infos = in.readString();
        this.locandina = in.readString();
        this.couponAvailabilityNumber = in.readInt();
        this.maxCouponsPerUser = in.readInt();
        this.numberOfCoupons = in.readInt();
        // Each date comes back as a new Date built from the stored epoch milliseconds.
        this.availabilityStartDate = new Date(in.readLong());
        this.availabilityEndDate = new Date(in.readLong());
        this.paypalURLString = in.readString();
        this.price = in.readDouble();
    }
}
