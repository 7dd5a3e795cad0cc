/*
 * Shows cursor rows as a multi-select checklist and keeps the chosen row ids in a map used as a
 * set, with each id stored as both key and value. bindView sets each row container's view id to
 * the row's id. A tap on the container toggles that id, rebinds every row so the checkboxes follow
 * the map, and then passes the view to the listener given to the constructor. Subclasses supply
 * the query and the column reads through the abstract hooks of the base selector adapter.
 */
package com.alnonor.mobile.screens.contextdata.arrayadapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fohlder.mobile.R;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class AbstractChecklistCursorAdapter extends AbstractSelectorCursorAdapter implements
        Filterable, View.OnClickListener {

    private final Context context;
    private final View.OnClickListener listOnClick;
    private HashMap<Integer, Integer> selectedItemIds;
    private View.OnClickListener listener;

    public AbstractChecklistCursorAdapter(final Context context, final Cursor c, final CharSequence sortClause,
                                          final View.OnClickListener _listener) {
        super(context, c, sortClause);
        this.context = context;
        selectedItemIds = new HashMap<>();
        setOnClickListener(_listener);
        // The id is toggled and the rows refreshed before the outside listener runs, so a listener
        // calling getSelectedItems already sees the new state.
        listOnClick = new View.OnClickListener() {
            @Override
            public void onClick(final android.view.View v) {
                toggleSelected(v.getId());
                notifyDataSetChanged();
                AbstractChecklistCursorAdapter.this.onClick(v);
            }
        };
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.row_list_selector_checkbox, parent, false);
        final ViewHolder holder = new ViewHolder();

        holder.container = (RelativeLayout) view.findViewById(R.id.rowContainer);
        holder.label = (TextView) view.findViewById(R.id.rowLabel);
        holder.checkBox = (CheckBox) view.findViewById(R.id.rowCheck);

        view.setTag(holder);
        bindView(view, context, cursor);

        return view;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();

        final int itemid = getIdFromCursor(cursor);
        final String itemName = getNameFromCursor(cursor);

        holder.label.setText(itemName);
        // The container's view id carries the row's id so the shared click listener knows which
        // item was tapped.
        holder.container.setId(itemid);
        holder.container.setOnClickListener(listOnClick);

        // Only the container takes clicks. The checkbox and label neither focus nor click, so a
        // tap anywhere on the row reaches listOnClick and the checkbox is driven only from the
        // selection map.
        holder.checkBox.setFocusable(false);
        holder.checkBox.setFocusableInTouchMode(false);
        holder.checkBox.setClickable(false);
        holder.label.setFocusable(false);
        holder.label.setFocusableInTouchMode(false);
        holder.label.setClickable(false);
        holder.container.setFocusable(false);
        holder.container.setFocusableInTouchMode(false);
        holder.container.setClickable(true);

        // This adapter marks a row as miscellaneous by id 0 and does not consult isMiscellaneous.
        final boolean isMiscItem = itemid == 0;
        setColors(holder, cursor.getPosition(), isMiscItem);
        holder.container.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        holder.checkBox.setChecked(selectedItemIds.containsKey(itemid));
    }

    private int getColor(final int resId) {
        return ContextCompat.getColor(context, resId);
    }

    /**
     * Miscellaneous rows get white text on medium gray. Other rows get blue text and alternate
     * backgrounds by cursor position: position 3 gives 3 % 2 == 1 and light gray, while position 4
     * gives white.
     */
    private void setColors(final ViewHolder holder, final int position, final boolean isMiscItem) {
        if (isMiscItem) {
            holder.label.setTextColor(getColor(R.color.white));
            holder.container.setBackgroundColor(getColor(R.color.medium_gray));
        } else {
            holder.label.setTextColor(getColor(R.color.base_blue));
            if (position % 2 == 1) {
                holder.container.setBackgroundColor(getColor(R.color.super_light_gray));
            } else {
                holder.container.setBackgroundColor(getColor(R.color.white));
            }
        }
    }

    private void toggleSelected(final int id) {
        if (selectedItemIds.containsKey(id)) {
            selectedItemIds.remove(id);
        } else {
            selectedItemIds.put(id, id);
        }
    }

    @Override
    public void onClick(final View v) {
        if (listener != null) {
            listener.onClick(v);
        }
    }

    private void setOnClickListener(final View.OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * Duplicate ids collapse to one entry, and every visible row is rebound afterwards. The list
     * must not be null, since the for-each would throw.
     */
    public void setSelectedItemIds(final ArrayList<Integer> ids) {
        selectedItemIds = new HashMap<>();
        for (final Integer number : ids) {
            selectedItemIds.put(number, number);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns a fresh list, so callers may change it without touching the selection. Its order
     * follows the map's key iteration, not the cursor's.
     */
    public ArrayList<Integer> getSelectedItems() {
        return new ArrayList<>(selectedItemIds.keySet());
    }

    /**
     * Scans the shared cursor from the first row for the id and then moves it back to where it
     * was. Returns 0 when no row matches, which is the same as the first row's position.
     */
    protected int getPosition(final int id) {
        final Cursor cursor = getCursor();
        final int oldCursorPosition = cursor.getPosition();

        int selectedItemPosition = 0;

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            final int currId = getIdFromCursor(cursor);
            if (currId == id) {
                selectedItemPosition = cursor.getPosition();
                break;
            }
            cursor.moveToNext();
        }

        cursor.moveToPosition(oldCursorPosition);
        return selectedItemPosition;
    }

    private class ViewHolder {
        public TextView label;
        public CheckBox checkBox;
        public RelativeLayout container;
    }

}
