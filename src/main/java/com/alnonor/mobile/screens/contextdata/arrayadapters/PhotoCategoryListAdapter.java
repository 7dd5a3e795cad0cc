/*
 * Single-choice list of the photo categories under one parent category. The row with id 0 stands
 * for "no category" when the parent is 0, and for "no subcategory" otherwise.
 */
package com.alnonor.mobile.screens.contextdata.arrayadapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.fohlder.mobile.R;
import com.alnonor.mobile.db.DBPhotoCategoryHelper;
import com.alnonor.mobile.db.DBResourceHelper;

public class PhotoCategoryListAdapter extends AbstractRadioSelectorCursorAdapter {

    /**
     * Fixed for each adapter; every requery is limited to the children of this parent.
     */
    final int parent_category_id;

    public PhotoCategoryListAdapter(final Context context, final Cursor c, final String sortOrder, final int parentId,
                                    final View.OnClickListener listener, final int selectedID) {
        super(context, c, sortOrder, null);
        parent_category_id = parentId;
        // The listener is set after the selection, so its first call reports the selected id.
        setSelectedItemId(selectedID);
        setOnClickListener(listener);
    }

    @Override
    protected final Cursor getNewCursor(final CharSequence constraint, final CharSequence sortString) {
        return DBPhotoCategoryHelper.getCategoryCursor(parent_category_id, constraint, String.valueOf(sortString));
    }

    @Override
    protected final int getIdFromCursor(final Cursor cursor) {
        // isMiscellaneous relies on this PHOTOCATEGORYID read for its id 0 check.
        return cursor.getInt(cursor.getColumnIndex("PHOTOCATEGORYID"));
    }

    @Override
    protected final String getNameFromCursor(final Cursor cursor) {
        // With parent 0, the id 0 row reads the localized no_category string, and with parent 7 it
        // reads no_subcategory. All other rows use CATEGORYNAME.
        return isMiscellaneous(cursor) ? DBResourceHelper.getLocaleString(parent_category_id == 0 ? R.string.no_category : R.string.no_subcategory) : cursor.getString(cursor.getColumnIndex("CATEGORYNAME"));
    }

    @Override
    protected final boolean isMiscellaneous(final Cursor cursor) {
        return getIdFromCursor(cursor) == 0;
    }
}
