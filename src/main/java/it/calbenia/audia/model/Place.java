/*
 * Names a place with a location and a radius; places sort alphabetically by title, and radius is a
 * boxed Double that may be null.
 */
package it.calbenia.audia.model;

import com.parse.ParseGeoPoint;

public class Place implements Comparable<Place> {

    public String title;
    public ParseGeoPoint location;
    public Double radius;

    public Place() {

    }

    private Place(String pTitle, ParseGeoPoint pLocation, Double pRadius) {

        title = pTitle;
        location = pLocation;
        radius = pRadius;
    }

    public static Place newInstance(String pTitle, ParseGeoPoint pLocation, Double pRadius) {

        return new Place(pTitle, pLocation, pRadius);
    }

    @Override
    public int compareTo(Place another) {

        // Case-sensitive String comparison; a null title on either side throws
        // NullPointerException.
        return this.title.compareTo(another.title);
    }
}
