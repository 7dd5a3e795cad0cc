/*
 * Multi-select list of photo tags that starts from a tag cursor with an empty constraint in the
 * given sort order and checks the ids passed in.
 */
package com.alnonor.mobile.screens.contextdata.arrayadapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.Filterable;

import com.alnonor.mobile.db.DBPhotoTagHelper;
import com.alnonor.mobile.db.sugarorm.PhotoTag;

import java.util.ArrayList;

public class PhotoTagListAdapter extends AbstractChecklistCursorAdapter implements Filterable, View.OnClickListener {

    public PhotoTagListAdapter(final Context context, final ArrayList<Integer> selectedIDs,
                               final CharSequence sortClause, final View.OnClickListener listener) {
        // The first cursor uses an empty constraint, while later rebuilds pass the last search
        // text.
        super(context, DBPhotoTagHelper.getPhotoTagsCursor("", sortClause), sortClause, listener);
        // Runs after super, once the selection map exists. The listener is not called for this
        // initial selection.
        setSelectedItemIds(selectedIDs);
    }

    @Override
    protected final Cursor getNewCursor(final CharSequence constraint, final CharSequence sortString) {
        return DBPhotoTagHelper.getPhotoTagsCursor(constraint, sortString);
    }

    @Override
    protected final int getIdFromCursor(final Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex("PHOTOTAGID"));
    }

    @Override
    protected final String getNameFromCursor(final Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("TAGNAME"));
    }

    @Override
    protected final boolean isMiscellaneous(final Cursor cursor) {
        // there is no misc item in tags list so always return false
        return false;
    }

    public final int getPosition(final PhotoTag photoTag) {
        // Returns 0 when the tag's id is not in the current cursor.
        return getPosition(photoTag.photo_tag_id);
    }
}
