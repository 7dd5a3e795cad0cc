/*
 * Builds the SQL ORDER BY text for photo tag rows from a sort type, ordering either by tag name,
 * ignoring case and leading spaces, or by update date with the creation date breaking ties.
 */
package com.alnonor.mobile.screens.contextdata.phototag;

import com.alnonor.mobile.ListAdapter.ListSortTypes;

public class ListPhotoTag {
    public static String getComparatorString(ListSortTypes.SortType sortType)
    {
        String comparatorString = "";

        switch (sortType)
        {
            case SortTypeGeneric_Asc: {
                comparatorString = " lower(ltrim(tagname)) COLLATE LOCALIZED ASC";
                break;
            }
            case SortTypeGeneric_Desc: {
                comparatorString = " lower(ltrim(tagname)) COLLATE LOCALIZED DESC";
                break;
            }
            case SortTypeGeneric_Latest_Oldest: {
                comparatorString = " dateupdated DESC, datecreated DESC ";
                break;
            }
            case SortTypeGeneric_Oldest_Latest: {
                comparatorString = " dateupdated ASC, datecreated ASC ";
                break;
            }
        }
        // Unlike the category ordering, no row is pinned to the top, and a sort type without a
        // case here returns empty text.
        return comparatorString;
    }
}
