/*
 * Groups the three image references of a macro category, an image icon, a map pin icon and a
 * default image, and is Serializable because Category holds one and is serialized with it.
 */
package it.calbenia.audia.model;

import java.io.Serializable;

public class MacroCategoryFiles implements Serializable {

    public String mapPinIcon;
    public String imageIcon;
    public String defaultImage;

    public MacroCategoryFiles () {

    }

    /**
     * Arguments come as image icon, then map pin icon, then default image, which differs from the
     * field declaration order.
     */
    public MacroCategoryFiles(String imageIcon, String mapPinIcon, String defaultImage) {

        this.imageIcon = imageIcon;
        this.mapPinIcon = mapPinIcon;
        this.defaultImage = defaultImage;
    }

    public static MacroCategoryFiles newInstance(String imageIcon, String mapPinIcon, String defaultImage) {

        return new MacroCategoryFiles(imageIcon, mapPinIcon, defaultImage);
    }
}
