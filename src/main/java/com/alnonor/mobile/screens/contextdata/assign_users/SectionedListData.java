/*
 * Holds a list of items grouped into alphabetical sections for a list whose rows are one header
 * per section followed by that section's items, and tracks which items are selected. Items are
 * read through reflected no-argument methods that return strings. The constructor and resetData
 * sort a copy of the original data by one such method and split it by first letter.
 * filterDataBySearchTerm does the same after first keeping only items whose searched fields
 * contain the term. The position methods all walk mDataBySections, so row numbers match only the
 * sections built by the latest reset or filter, while the selection is kept apart and survives
 * both.
 */
package com.alnonor.mobile.screens.contextdata.assign_users;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class SectionedListData<T>
{
    public static final String TAG = "SectionedListData";

    /**
     * Unfiltered copy of the constructor's list; every reset and filter starts again from it, and
     * getPositionOfObjectProperty searches it rather than the current rows.
     */
    private final ArrayList<T> mOriginalData;
    /**
     * Selected items, without duplicates by equals; it is independent of filtering, so an item
     * hidden by a filter stays selected.
     */
    private final ArrayList<T> mSelectedData;
    private ArrayList<T> mSortedData;
    /**
     * mDataBySections and mSectionHeadings are parallel: entry i of the first holds the items and
     * entry i of the second holds the heading of the same section.
     */
    private ArrayList<ArrayList<T>> mDataBySections;
    private ArrayList<String> mSectionHeadings;

    /**
     * Copying the list means later changes to the caller's list do not change these sections.
     */
    public SectionedListData(List<T> data, Method stringComparisonMethod)
    {
        // Create our original data structure and make a copy for sorting later on
        mOriginalData = new ArrayList<T>(data);

        // Create our sorted structured which will maintain the data through sections
        mSortedData = new ArrayList<T>();

        // Create our selected data
        mSelectedData = new ArrayList<>();

        // Reset our data
        resetData(stringComparisonMethod);
    }

    public List<T> getOriginalData() { return mOriginalData; }

    public void resetData(Method stringComparisonMethod)
    {
        // Clear the previous sorted data list
        mSortedData.clear();
        // Starting from the unfiltered data drops any earlier search filter.
        mSortedData.addAll(mOriginalData);

        // Sort and create the 2 structured list separated by the first letter
        sortDataByMethod(mSortedData, stringComparisonMethod);

        // Sectioned data
        mSectionHeadings = new ArrayList<String>();
        mDataBySections = createSectionData(mSortedData, mSectionHeadings, stringComparisonMethod);
    }

    public void sortDataByMethod(List<T> dataToSort, final Method stringComparisonMethod)
    {
        // Custom comparator
        Collections.sort(dataToSort, new Comparator() {
            // Keys come from the reflected getter; a null key compares as an empty key, so such
            // items sort before any other, and case is ignored, so "bob" and "Bob" are equal.
            public int compare(Object o1, Object o2) {
                int result = 0;
                try
                {
                    String object1StringToCompare = (String)stringComparisonMethod.invoke(o1);
                    if (object1StringToCompare == null)
                        object1StringToCompare = "";

                    String object2StringToCompare = (String)stringComparisonMethod.invoke(o2);
                    if (object2StringToCompare == null)
                        object2StringToCompare = "";

                    result = object1StringToCompare.compareToIgnoreCase(object2StringToCompare);
                }
                catch(Exception e) {
                    // Will show as unsorted
                    Log.e(TAG, "sortDataByMethod", e);
                }
                // If either invoke fails, the pair counts as equal and keeps its relative order,
                // because Collections.sort is stable.
                return result;
            }
        });
    }

    /**
     * sortMethod is also used for the headings, because sections are runs of equal first letters
     * in the sorted order.
     */
    public void filterDataBySearchTerm(String searchTerm, Method sortMethod, Method... searchMethods)
    {
        // Refresh the filtered data back to the original before filtering
        mSortedData = filterDataBySearchTerm(new ArrayList<T>(mOriginalData), searchTerm, searchMethods);
        sortDataByMethod(mSortedData, sortMethod);

        // Recreate the sectioned data
        mSectionHeadings = new ArrayList<String>();
        mDataBySections = createSectionData(mSortedData, mSectionHeadings, sortMethod);
    }

    private ArrayList<T> filterDataBySearchTerm(List<T> dataToFilter, String searchTerm, Method... searchMethods)
    {
        ArrayList<T> filteredData = new ArrayList<T>();
        for (T object : dataToFilter)
        {
            // An object is kept if any one of the search methods matches.
            for (Method searchMethod : searchMethods) // Each method to search by
            {
                // The match is a case-insensitive substring test, so an empty term keeps every
                // object with at least one non-null searched field; any exception from the invoke
                // or the test is logged and skips only that method.
                try
                {
                    // Invoke the method
                    String fieldValue = (String) searchMethod.invoke(object);

                    // Case-insensitive match on the field value
                    if (fieldValue != null && fieldValue.toLowerCase().contains(searchTerm.toLowerCase()))
                    {
                        // Keeps an object matched by several methods from being added twice; it
                        // also drops later objects that are equal to one already kept.
                        if(!filteredData.contains(object))
                        {
                            // Add the object
                            filteredData.add(object);
                        }
                    }
                }
                catch (Exception e)
                {
                    Log.e(TAG, "filterDataBySearchTerm", e);
                }
            }
        }
        return filteredData;
    }

    private ArrayList<ArrayList<T>> createSectionData(List<T> sourceData, List<String> sectionHeadingsOutput, Method methodSortedOn) {
        ArrayList<ArrayList<T>> sectionsData = new ArrayList<ArrayList<T>>();

        ArrayList<T> sectionData = null;
        ArrayList<String> sectionHeaders = new ArrayList<String>();
        String sectionHeader = null;

        // Groups consecutive items, so sourceData must be sorted by methodSortedOn; e.g. keys
        // "adam", "Bob", "bill" give headings "A" and "B" with sections [adam] and [Bob, bill].
        for (T object : sourceData)
        {
            String objectProperty = "";
            // A failed invoke leaves the key empty, so the item falls under an empty heading, as
            // do null and empty keys.
            try {
                objectProperty = (String)methodSortedOn.invoke(object);
            }
            catch(Exception e) {
                // Shouldn't happen
                Log.e(TAG, "invoking sort method", e);
            }
            String firstCharacter = "";
            if (objectProperty != null) {
                if (!objectProperty.isEmpty()) {
                    // Only the first UTF-16 char of the key is used.
                    firstCharacter = objectProperty.substring(0, 1);
                }
            }

            firstCharacter = firstCharacter.toUpperCase(Locale.US);

            // The null check opens the first section; after that, a change of first letter stores
            // the finished section with its heading and starts a new one.
            if (sectionHeader == null || !firstCharacter.equalsIgnoreCase(sectionHeader))
            {
                // New section
                if (sectionData != null)
                {
                    sectionsData.add(sectionData);
                    sectionHeaders.add(sectionHeader);
                }
                // Reset
                sectionData = new ArrayList<T>();
                sectionHeader = firstCharacter;
            }
            // Add to the current section
            sectionData.add(object);
        }

        // Stores the last open section; empty input produces no sections and no headings.
        if (sectionData != null)
        {
            sectionsData.add(sectionData);
            sectionHeaders.add(sectionHeader);
        }
        if (sectionHeadingsOutput != null)
            sectionHeadingsOutput.addAll(sectionHeaders);

        return sectionsData;
    }

    /**
     * Total rows: e.g. sections of 1 and 2 items give 3 items plus 2 headers = 5 rows, laid out as
     * 0 header A, 1 adam, 2 header B, 3 Bob, 4 bill.
     */
    public int getRowSize()
    {
        int count = getDataSize();
        //Add in the sectioning headers
        count = count + mDataBySections.size();
        return count;
    }

    public int getDataSize()
    {
        int count = 0;
        for (ArrayList sectionData : mDataBySections)
        {
            count += sectionData.size();
        }
        return count;
    }

    /**
     * Skips whole sections (items plus header) until the remaining offset falls inside one; for
     * position 3, 3 is not below 2, so the offset becomes 1 in section 1, and 1 < 3 stops. The
     * position must be below getRowSize(), or the walk indexes past the last section; negative
     * positions and empty data give 0.
     */
    public int getSectionIndexForPosition(int position)
    {
        int currentSectionIndex = 0;
        if (!mDataBySections.isEmpty())
        {
            int currentPos = position;
            while (currentPos >= 0)
            {
                ArrayList sectionData = mDataBySections.get(currentSectionIndex);

                // Detect which section this position is in
                if (currentPos < (sectionData.size() + 1 /** Section Header*/) )
                    break;
                currentPos = currentPos - sectionData.size() - 1 /** Section Header*/;
                currentSectionIndex++;
            }
        }
        return currentSectionIndex;
    }

    /**
     * Offset within the section, where 0 is the header and 1 the first item; position 3 gives 3 -
     * 2 = 1.
     */
    public int getIndexInSectionForPosition(int position)
    {
        int currentSectionIndex = getSectionIndexForPosition(position);

        int currentPos = position;
        // Detect out the position within the section it self
        for (int i = 0; i < currentSectionIndex; i++)
        {
            ArrayList sectionData = mDataBySections.get(i);

            // Subtract
            currentPos -= sectionData.size() + 1 /** Section Header*/;
        }

        return currentPos;
    }

    /**
     * A row is a header when the running offset hits exactly 0 after subtracting whole sections:
     * position 2 goes 2, 0 and is a header, while position 3 goes 3, 1, -2 and is not. Position 0
     * counts as a header even when there are no sections.
     */
    public boolean isHeaderPosition(int position)
    {
        boolean isHeader = false;

        int currentPos = position;
        int currentSectionIndex = 0;
        while (currentPos >= 0)
        {
            if (currentPos == 0) { // Position found
                isHeader = true;
                break;
            }

            // Get the section data
            int sectionSize = mDataBySections.get(currentSectionIndex).size();
            currentPos -= sectionSize + 1 /** Section Header*/;

            currentSectionIndex++;
        }

        return isHeader;
    }

    /**
     * Returns null for item rows.
     */
    public String getHeaderTitleForPosition(int position) {
        String headerTitle = null;

        if (isHeaderPosition(position))
        {
            int sectionIndex = getSectionIndexForPosition(position);
            headerTitle = mSectionHeadings.get(sectionIndex);
        }
        return headerTitle;
    }
    /**
     * Sums the sizes of the earlier sections plus one header each, e.g. section 1 of the example
     * starts at row 2; an index at or beyond the section count gives -1.
     */
    public int getHeaderPositionForSectionIndex(int sectionIndex) {
        int currentPosition = 0;
        // Return invalid position if outside bounds
        if (sectionIndex >= mDataBySections.size())
        {
            currentPosition = -1;
        }
        else
        {
            // Get the position based on size
            for (int i = 0; i < sectionIndex; i++)
            {
                ArrayList sectionData = mDataBySections.get(i);
                // Calculate the position of this size, take the section header into account
                currentPosition += sectionData.size() + 1;
            }
        }
        return currentPosition;
    }
    /**
     * Headings in section order, returned as a new array.
     */
    public Object[] getSectionTitles()
    {
        return mSectionHeadings.toArray();
    }
    /**
     * Returns null on header rows; otherwise the in-section offset minus one for the header
     * indexes the section's items.
     */
    public T getDataForPosition(int position)
    {
        // Get the data, if it's not the header position
        T data = null;

        if (!isHeaderPosition(position))
        {
            // Return the data
            int sectionIndex = getSectionIndexForPosition(position);
            int inSectionIndex = getIndexInSectionForPosition(position);

            // Account for the header
            inSectionIndex = inSectionIndex - 1;

            ArrayList sectionData = mDataBySections.get(sectionIndex);
            data = (T) sectionData.get(inSectionIndex);
        }
        return data;
    }

    /**
     * Finds the first unfiltered object whose property equals the given value and maps it to a
     * row; the search stops at that match, so the result is -1 when the match is not in the
     * current sections, as well as when nothing matches.
     */
    public int getPositionOfObjectProperty(Object property, Method methodForProperty) {

        int position = -1;
        for (T object : mOriginalData) {
            try {
                // Invoke the method
                Object propObject = methodForProperty.invoke(object);
                if (propObject != null) {
                    if (propObject.equals(property)) {

                        position = getPositionOfItem(object);
                        break;
                    }
                }
            }
            catch(Exception e) {
                Log.e(TAG, "getPositionOfObjectProperty", e);
            }
        }

        return position;
    }

    /**
     * Counts one row for each header before scanning that section's items, so in the example bill
     * is found at row 4; returns -1 when no item equals the object.
     */
    public int getPositionOfItem(T object)
    {
        int currentPosition = 0;

        for (ArrayList<T> sectionData : mDataBySections)
        {
            // Increment
            currentPosition++;
            // Search for the same object
            for (T dataItem : sectionData)
            {
                if (dataItem.equals(object))
                    return currentPosition;
                currentPosition++;
            }
        }
        return -1;
    }

    /**
     * Same lookup as getDataForPosition, but a header row is detected by an in-section offset of 0
     * instead of by isHeaderPosition.
     */
    public Object getItemForPosition(int position) {

        int sectionIndex = getSectionIndexForPosition(position);
        int inSectionIndex = getIndexInSectionForPosition(position);

        // Get the data. Index 0 is the section's header row, which holds no item.
        ArrayList<T> selectedSectionData = mDataBySections.get(sectionIndex);
        return inSectionIndex == 0 ? null : selectedSectionData.get(inSectionIndex - 1);
    }

    public void setIsDataSelectedAtPosition(int position, boolean isSelected)
    {
        // Get the data at the position
        T dataItem = getDataForPosition(position);
        setIsSelected(dataItem, isSelected);
    }

    /**
     * Adding skips an item already present by equals, so a later remove takes out its only entry.
     */
    public void setIsSelected(T object, boolean isSelected)
    {
        // Select the item
        if (isSelected)
        {
            if (!mSelectedData.contains(object))
                mSelectedData.add(object);
        }
        else
            mSelectedData.remove(object);
    }

    public boolean hasSelections() {
        return !mSelectedData.isEmpty();
    }

    public boolean getIsPositionSelected(int position)
    {
        // Is the position selected
        T dataItem = getDataForPosition(position);
        return mSelectedData.contains(dataItem);
    }

    /**
     * Returns the internal list itself, so changes made through it change the selection.
     */
    public List<T> getSelectedItems() {
        return mSelectedData;
    }

    public void removeAllSelections() {
        mSelectedData.clear();
    }
}
