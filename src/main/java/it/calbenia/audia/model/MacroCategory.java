/*
 * Describes a top-level category with its title, colour, image files and child lists of Parse
 * sub-category objects, categories, dealers and offers. One constructor sets only title and files,
 * the other also sets id, sub-categories and colour; neither sets categories, dealers or offers,
 * which stay null until assigned.
 */
package it.calbenia.audia.model;

import com.parse.ParseObject;

import java.util.ArrayList;

public class MacroCategory {

    public String objectId;
    public String title;
    public String color;
    public MacroCategoryFiles macroCategoryFiles;
    public ArrayList<ParseObject> subCategories;
    public ArrayList<Category> categories;
    public ArrayList<Dealer> dealers;
    public ArrayList<Offer> offers;

    public MacroCategory() {

    }

    /**
     * Package-private; leaves objectId, color and subCategories null.
     */
    MacroCategory(String pTitle, MacroCategoryFiles pMacroCategoryFiles) {

        title = pTitle;
        macroCategoryFiles = pMacroCategoryFiles;
    }

    public static MacroCategory newInstance(String pTitle, MacroCategoryFiles pMacroCategoryFiles) {

        return new MacroCategory(pTitle, pMacroCategoryFiles);
    }

    MacroCategory(String pObjectId, String pTitle, MacroCategoryFiles pMacroCategoryFiles,
                  ArrayList<ParseObject> pSubCategories, String color) {

        objectId = pObjectId;
        title = pTitle;
        macroCategoryFiles = pMacroCategoryFiles;
        subCategories = pSubCategories;
        this.color = color;
    }

    public static MacroCategory newInstance(String pObjectId, String pTitle, MacroCategoryFiles pMacroCategoryFiles,
                                            ArrayList<ParseObject> pSubCategories, String color) {

        return new MacroCategory(pObjectId, pTitle, pMacroCategoryFiles, pSubCategories, color);
    }
}
