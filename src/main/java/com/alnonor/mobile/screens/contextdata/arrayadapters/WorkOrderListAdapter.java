/*
 * Single-choice list of work orders that reports the chosen row as a WorkOrder record. The
 * miscellaneous row is labelled with a localized text instead of its number.
 */
package com.alnonor.mobile.screens.contextdata.arrayadapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.fohlder.mobile.R;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.db.DBWorkOrderHelper;
import com.alnonor.mobile.db.sugarorm.WorkOrder;
import com.alnonor.mobile.tools.CacheManager;

public class WorkOrderListAdapter extends AbstractRadioSelectorCursorAdapter {

    public WorkOrder getSelectedItem() {
        // Looks the record up by the selected id on each call, so it follows the latest tap or
        // setSelectedItemId.
        return DBWorkOrderHelper.getWorkOrderById(getSelectedItemId());
    }

    public WorkOrderListAdapter(final Context context, final String sortOrder, final View.OnClickListener listener,
                                int selectedID) {
        super(context, DBWorkOrderHelper.getWorkordersCursor("", sortOrder), sortOrder, null);
        // The default selection is the cached miscellaneous photoset id, and a nonzero selectedID
        // overrides it. For example, selectedID 0 keeps the cached id, while selectedID 42 selects
        // 42. The long is narrowed to int for the selection.
        long selId = CacheManager.getInstance(VerifiedMobileApplication.getContext()).getMiscPhotosetId();
        if (selectedID != 0){ selId = selectedID;}
        setSelectedItemId((int) selId);
        // The listener is set after the selection, so its first call reports the selected id.
        setOnClickListener(listener);
    }

    @Override
    protected Cursor getNewCursor(CharSequence constraint, CharSequence sortString) {
        return DBWorkOrderHelper.getWorkordersCursor(constraint, sortString);
    }

    @Override
    protected int getIdFromCursor(final Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex("WORKORDERID"));
    }

    @Override
    protected String getNameFromCursor(final Cursor cursor) {
        return isMiscellaneous(cursor) ? DBResourceHelper.getLocaleString(R.string.miscellaneous) : cursor.getString(
                cursor.getColumnIndex("WORKORDERNUMBER"));
    }

    @Override
    protected boolean isMiscellaneous(final Cursor cursor) {
        // Any positive ISMISC value marks the row, and such rows get the gray colors and the
        // miscellaneous label.
        return cursor.getLong(cursor.getColumnIndex("ISMISC")) > 0;
    }
}
