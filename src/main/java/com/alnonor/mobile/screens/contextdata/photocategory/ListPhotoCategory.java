/*
 * Converts photo categories to and from JSON with Gson, and builds the SQL ORDER BY text for
 * category rows from a sort type, ordering either by name, ignoring case and leading spaces, or by
 * update date and then creation date.
 */
package com.alnonor.mobile.screens.contextdata.photocategory;

import com.google.gson.Gson;
import com.alnonor.mobile.ListAdapter.ListSortTypes;
import com.alnonor.mobile.db.sugarorm.PhotoCategory;

public final class ListPhotoCategory {

    // Serializes the photo category to JSON
    public static String toJson(PhotoCategory photoCat) {

        Gson gson = new Gson();
        return gson.toJson(photoCat);
    }

    public static PhotoCategory fromJson(String json) {

        Gson gson = new Gson();
        return gson.fromJson(json, PhotoCategory.class);
    }

    // Generates the string for sorting the list
    public static String getComparatorString(ListSortTypes.SortType sortType)
    {
        String comparatorString = "";

        switch(sortType)
        {
            case SortTypeGeneric_Asc: {
                // ltrim and lower make leading spaces and letter case irrelevant, and COLLATE
                // LOCALIZED orders by the device locale.
                comparatorString = " lower(ltrim(categoryname)) COLLATE LOCALIZED ASC";
                break;
            }
            case SortTypeGeneric_Desc: {
                comparatorString = " lower(ltrim(categoryname)) COLLATE LOCALIZED DESC";
                break;
            }
            // Rows are compared by update date first, and the creation date only breaks ties.
            case SortTypeGeneric_Latest_Oldest: {
                comparatorString = " dateupdated DESC, datecreated DESC ";
                break;
            }
            case SortTypeGeneric_Oldest_Latest: {
                comparatorString = " dateupdated ASC, datecreated ASC ";
                break;
            }
        }

        // Always ensure the category with id 0 is on top
        return " photocategoryid == 0 DESC, " + comparatorString;
    }
}
