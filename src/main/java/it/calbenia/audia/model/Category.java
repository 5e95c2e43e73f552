/*
 * Describes a category with its title, its parent macro-category's id, title and files, and an
 * optional list of dealers; instances sort by title and can be Java-serialized.
 */
package it.calbenia.audia.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Category implements Comparable<Category>, Serializable {

    public String objectId;
    public String title;
    public String macroCategoryTitle;
    public String macroCategoryId;
    public ArrayList<Dealer> dealers;
    public MacroCategoryFiles macroCategoryFiles;

    public Category() {

    }

    /**
     * Package-private, so code outside this package builds instances through newInstance; the
     * dealers list is not set here and stays null until assigned.
     */
    Category(String pObjectId, String pTitle, String pMacroCategoryTitle, String pMacroCategoryId,
             MacroCategoryFiles pMacroCategoryFiles) {

        objectId = pObjectId;
        title = pTitle;
        macroCategoryTitle = pMacroCategoryTitle;
        macroCategoryId = pMacroCategoryId;
        macroCategoryFiles = pMacroCategoryFiles;
    }

    public static Category newInstance(String pObjectId, String pTitle, String pMacroCategoryTitle,
                                       String pMacroCategoryId, MacroCategoryFiles pMacroCategoryFiles) {

        return new Category(pObjectId, pTitle, pMacroCategoryTitle, pMacroCategoryId, pMacroCategoryFiles);
    }

    @Override
    public int compareTo(Category another) {

        // Orders categories alphabetically by title using String's case-sensitive comparison; a
        // null title on either side throws NullPointerException.
        return this.title.compareTo(another.title);
    }
}
