/*
 * Holds one section of photos laid out as a grid of PhotosPerRow columns, plus a boolean selection
 * flag for each photo, indexed the same way as the photo list. Row 0 carries no photos: getRowSize
 * adds one for it and getDataIndicesOnRow returns null for it, so row r covers list indexes
 * (r-1)*PhotosPerRow up to r*PhotosPerRow-1. setData must run before anything else because it
 * creates the flag array, and every removal rebuilds or shifts the flags to keep them the same
 * length as the list.
 */
package com.alnonor.mobile.screens.playback;

import com.alnonor.mobile.db.DBPhotoHelper;
import com.alnonor.mobile.db.sugarorm.Photo;
import com.alnonor.mobile.photo.ListPhoto;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class PhotoSectionData
{
    /**
     * Public and non-final, so changing it re-maps the rows and columns of every section at once.
     */
    public static int PhotosPerRow = 3;

    private List<Photo> mData;
    private boolean[] mSelectedDataItems;

    public long photoSetId;

    public PhotoSectionData() {
        super();
    }

    public void setData(List<Photo> data) {
        mData = data;
        // Replacing the data resets every selection flag to false.
        mSelectedDataItems = new boolean[data.size()];
    }

    public List<Photo> getData() {
        return mData;
    }

    public String getSectionTitle()
    {
        String sectionTitle = "";
        // The title comes from the first photo; an empty section gives an empty string.
        if(!mData.isEmpty()) {
            Photo photoRecord = mData.get(0);
            sectionTitle = ListPhoto.getWorkorderNumber(photoRecord);
        }
        return sectionTitle;
    }

    public int getIndexOfPhotoRecordId(long id)
    {
        int index = -1;
        for (int dataIndex = 0; dataIndex < mData.size(); dataIndex++)
        {
            Photo photoRecord = mData.get(dataIndex);
            // Matches on photo_id and keeps scanning, so with duplicates the last match wins; -1
            // means no match.
            if (photoRecord.photo_id == id)
            {
                index = dataIndex;
            }
        }

        return index;
    }

    public void setIsDataItemSelected(boolean isSelected, int row, int column)
    {
        int[] rowIndices = getDataIndicesOnRow(row);
        // On a partial last row the column can map past the end of the data, e.g. 4 photos give
        // row 2 the indexes 3, 4 and 5.
        int dataIndex = rowIndices[column];

        mSelectedDataItems[dataIndex] = isSelected;
    }

    public boolean getIsDataItemSelected(int row, int column)
    {
        int[] rowIndices = getDataIndicesOnRow(row);
        int dataIndex = rowIndices[column];

        return mSelectedDataItems[dataIndex];
    }

    public void clearSelections()
    {
        for (int selectionIndex = 0; selectionIndex < mSelectedDataItems.length; selectionIndex++)
        {
            mSelectedDataItems[selectionIndex] = false;
        }
    }

    public List<Photo> removeSelectedIndices()
    {
        ArrayList<Photo> removedData = new ArrayList<Photo>();
        // Indexes come back ascending, so each earlier removal shifts later ones down by one:
        // selected 1 and 3 remove index 1, then index 2, which held the original photo 3.
        Integer[] selectedDataIndices = getSelectedIndices();

        int removedIndicesCount = 0;
        for (int indexToRemove : selectedDataIndices)
        {
            indexToRemove -= removedIndicesCount;

            Photo photoRecord = mData.remove(indexToRemove);
            removedData.add(photoRecord);
            removedIndicesCount++;
        }

        // Every flag is cleared after a bulk removal, not only the removed ones.
        mSelectedDataItems = new boolean[mData.size()];

        return removedData;
    }

    public Photo removeDataAtIndex(int index)
    {
        Photo record = mData.remove(index);

        // The flags after the removed photo move down one, so each stays with its photo.
        boolean[] selectedDataItems = new boolean[mData.size()];
        System.arraycopy(mSelectedDataItems, 0, selectedDataItems, 0, index);
        // For 5 photos with index 2 removed, the new list has 4, so old flags 3 and 4 are copied
        // into slots 2 and 3.
        System.arraycopy(mSelectedDataItems, index + 1, selectedDataItems, index, mData.size() - index);
        mSelectedDataItems = selectedDataItems;

        // For an annotation, the photo returned by getOriginalPhoto is deleted from the database
        // as well, before the record itself.
        if(record.is_annotation == 1)
        {
            Photo original = DBPhotoHelper.getOriginalPhoto(record.photo_id);

            if(original != null)
            {
                original.delete();

            }
        }

        record.delete();

        return record;
    }

    public Integer[] getSelectedIndices()
    {
        ArrayList<Integer> selectedIndices = new ArrayList<Integer>();
        for (int selectionIndex = 0; selectionIndex < mSelectedDataItems.length; selectionIndex++)
        {
            if(mSelectedDataItems[selectionIndex]) {
                selectedIndices.add(selectionIndex);
            }
        }

        Integer[] indicesArray = new Integer[selectedIndices.size()];
        return selectedIndices.toArray(indicesArray);
    }

    public int getRowSize()
    {
        int otherRows = 0;
        if(mData != null) {
            // For example 7 photos give ceil(7/3) = 3 photo rows plus row 0, so 4; with no data
            // only row 0 is counted.
            otherRows = (int) Math.ceil((float) mData.size() / (float) PhotosPerRow);
        }
        return otherRows + 1;
    }

    public Photo getDataItem(int row, int column)
    {
        int[] dataIndices = getDataIndicesOnRow(row);
        int dataIndex = dataIndices[column];

        return mData.get(dataIndex);
    }

    public int getDataIndex(int row, int column)
    {
        int[] dataIndices = getDataIndicesOnRow(row);
        return dataIndices[column];
    }

    public int getRowIndexForDataIndex(int dataIndex)
    {
        // For non-negative indexes the float division truncates like integer division: index 4
        // gives row 1 + 1 = 2 and column 4 % 3 = 1, matching slot 1 of getDataIndicesOnRow(2).
        int rowIndex = (int) ((float) dataIndex / (float) PhotosPerRow);

        return rowIndex + 1;
    }

    public int getColumnIndexForDataIndex(int dataIndex)
    {
        return dataIndex % PhotosPerRow;
    }

    public int[] getDataIndicesOnRow(int rowIndex)
    {
        int[] rowIndices = null;
        // Row 0 and rows at or beyond getRowSize yield null, and every caller indexes into the
        // result directly.
        if(rowIndex < getRowSize() && rowIndex != 0)
        {
            int maxExclusiveIndex = rowIndex * PhotosPerRow;

            rowIndices = new int[PhotosPerRow];
            int arrayIndex = 0;
            for (int index = maxExclusiveIndex - PhotosPerRow; index < maxExclusiveIndex; index++)
            {
                rowIndices[arrayIndex] = index;
                arrayIndex++;
            }
        }

        return rowIndices;
    }

    public Long getPrimaryKeyByIndex(Integer index) {
        Photo photoRecord = mData.get(index);
        return photoRecord.getId();
    }

    /**
     * Rewrites every flag from the set of primary keys (getId, not photo_id), so photos whose key
     * is absent become unselected.
     */
    public void setSelecedItemsByPrimaryKeyMap(HashSet<Long> selectedIDMap) {

        for (int i = 0; i < mData.size(); i++) {
            Long id = mData.get(i).getId();
            if (selectedIDMap.contains(id)) {
                mSelectedDataItems[i] = true;
            } else {
                mSelectedDataItems[i] = false;
            }
        }

    }
}
