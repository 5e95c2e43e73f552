/*
 * Holds one banner advertisement as plain public fields: an image, the dealer it points to, a
 * location with a radius, a priority tier, a rotation period and a link. Instances are filled
 * either field by field after the empty constructor or all at once through the seven-argument
 * constructor or newInstance, which only forwards to it.
 */
package it.calbenia.audia.model;

import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

public class Banner {

    public static final int PRIORITY_BASIC = 0; // scaglione base
    public static final int PRIORITY_SILVER = 1; // scaglione silver
    public static final int PRIORITY_GOLD =  2; // scaglione gold

    public ParseFile imageFile;   // banner image file
    public ParseObject targetDealer; // target dealer
    public int radius;
    public ParseGeoPoint location;
    /**
     * Defaults to the basic tier, so a banner built with the empty constructor counts as basic
     * until this is set.
     */
    public int priorityType = PRIORITY_BASIC;
    public int rotationPeriod;
    public String targetURL;

    public Banner() {

    }

    public Banner(ParseFile imageFile, ParseObject targetDealer, int radius, ParseGeoPoint location, int priorityType,
                  int rotationPeriod, String targetURL) {
        this.imageFile = imageFile;
        this.targetDealer = targetDealer;
        this.radius = radius;
        this.location = location;
        this.priorityType = priorityType;
        this.rotationPeriod = rotationPeriod;
        this.targetURL = targetURL;
    }

    public static Banner newInstance(ParseFile imageFile, ParseObject targetDealer, int radius, ParseGeoPoint location, int priorityType,
                                     int rotationPeriod, String targetURL) {
        return new Banner(imageFile, targetDealer, radius, location, priorityType,
                rotationPeriod, targetURL);
    }
}
