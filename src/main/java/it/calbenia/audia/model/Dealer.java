/*
 * Holds one dealer's contact details, map location, texts, images and related Parse deal objects
 * as public fields, and is marked Serializable. Objects are built either empty and filled field by
 * field, or complete through newInstance, which forwards all thirteen values to the private
 * constructor.
 */
package it.calbenia.audia.model;

import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import java.io.Serializable;
import java.util.ArrayList;

public class Dealer implements Serializable {

    public String objectId;
    public String title;
    public ParseGeoPoint location;
    public String city;
    public String address;
    public String streetNumber;
    public String email;
    public String infos;
    public String phone;
    public String webSite;
    public String icona;
    public ArrayList<ParseFile> images;
    public ArrayList<ParseObject> deals;

    public Dealer() {

    }

    /**
     * Each argument is stored in its same-named field; since most are Strings, the compiler cannot
     * catch arguments passed in the wrong order, so call sites must follow this parameter order
     * exactly, with images before icona.
     */
    private Dealer(String pObjectId, String pTitle, ParseGeoPoint pLocation, String pCity, String pAddress,
                   String pStreetNumber, String pEmail, String pInfos, String pPhone, String pWebSite,
                   ArrayList<ParseFile> pImages, String pIcona, ArrayList<ParseObject> deals) {

        title = pTitle;
        location = pLocation;
        city = pCity;
        address = pAddress;
        streetNumber = pStreetNumber;
        objectId = pObjectId;
        email = pEmail;
        infos = pInfos;
        phone = pPhone;
        webSite = pWebSite;
        images = pImages;
        icona = pIcona;
        this.deals = deals;
    }

    public static Dealer newInstance(String pObjectId, String pTitle, ParseGeoPoint pLocation, String pCity,
                                     String pAddress, String pStreetNumber, String pEmail, String pInfos,
                                     String pPhone, String pWebSite, ArrayList<ParseFile> pImages,
                                     String pIcona, ArrayList<ParseObject> pDeals) {

        return new Dealer(pObjectId, pTitle, pLocation, pCity, pAddress, pStreetNumber, pEmail, pInfos, pPhone, pWebSite,
                pImages, pIcona, pDeals);
    }
}
