/*
 * Builds the SQL ORDER BY text for work order rows from a sort type, ordering by work order number
 * or by creation date, and can put misc work orders first.
 */
package com.alnonor.mobile.screens.contextdata.workorder;

import com.alnonor.mobile.ListAdapter.ListSortTypes;

public final class AutoCompleteWorkOrder {

    // Generates the string for sorting the list
    public static String getComparatorString(ListSortTypes.SortType sortType, boolean showMiscOnTop)
    {
        String comparatorString = "";

        switch (sortType)
        {
            case SortTypeGeneric_Asc: {
                comparatorString = " lower(ltrim(workordernumber)) COLLATE LOCALIZED ASC";
                break;
            }
            case SortTypeGeneric_Desc: {
                comparatorString = " lower(ltrim(workordernumber)) COLLATE LOCALIZED DESC";
                break;
            }
            // Work orders sort by creation date only; there is no update date key.
            case SortTypeGeneric_Latest_Oldest: {
                comparatorString = " datecreated DESC ";
                break;
            }
            case SortTypeGeneric_Oldest_Latest: {
                comparatorString = " datecreated ASC ";
                break;
            }
        }

        // Display the misc work orders on top
        if (showMiscOnTop)
        {
            // ismisc becomes the first sort key, so rows with the higher ismisc value come first
            // and the chosen order applies within each group.
            comparatorString = "ismisc DESC, " + comparatorString;
        }

        return comparatorString;
    }
}
