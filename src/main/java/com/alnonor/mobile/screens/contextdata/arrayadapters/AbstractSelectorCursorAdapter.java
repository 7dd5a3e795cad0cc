/*
 * Base cursor adapter for selector lists that rebuilds its cursor from the last search text and
 * sort clause whenever either one changes. Subclasses supply the query and how to read an id, a
 * name and a miscellaneous flag from a row.
 */
package com.alnonor.mobile.screens.contextdata.arrayadapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;

public abstract class AbstractSelectorCursorAdapter extends CursorAdapter implements Filterable, View.OnClickListener {
    /**
     * Null until a search or filter runs, so a sort done before any search passes a null
     * constraint to getNewCursor.
     */
    private CharSequence lastSearchString;
    private CharSequence lastSortClause;

    public AbstractSelectorCursorAdapter(final Context context, final Cursor c, final CharSequence sortClause) {
        // Passing true asks CursorAdapter to requery automatically when the cursor's content
        // changes.
        super(context, c, true);

        lastSortClause = sortClause;
        reload();

        // Filtering uses its own constraint with the last sort, and stores that constraint in
        // lastSearchString so a later sort keeps it.
        setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(final CharSequence constraint) {
                lastSearchString = constraint;
                return getNewCursor(constraint, lastSortClause);
            }
        });
    }

    private void reload() {
        notifyDataSetChanged();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public void search(final String searchString) {
        lastSearchString = searchString;
        // changeCursor swaps in the new cursor and closes the old one, so callers must not keep
        // using a cursor they got earlier.
        changeCursor(getNewCursor(lastSearchString, lastSortClause));
    }

    public void sort(final CharSequence sortClause) {
        lastSortClause = sortClause;
        changeCursor(getNewCursor(lastSearchString, lastSortClause));
    }

    @Override
    public void changeCursor(final Cursor cursor) {
        super.changeCursor(cursor);
    }

    public void reloadAfterItemAdded() {
        changeCursor(getNewCursor(lastSearchString, lastSortClause));
        notifyDataSetChanged();
    }

    protected abstract String getNameFromCursor(Cursor cursor);

    protected abstract Cursor getNewCursor(CharSequence constraint, CharSequence sortString);

    protected abstract boolean isMiscellaneous(Cursor cursor);

    protected abstract int getIdFromCursor(Cursor cursor);

}
