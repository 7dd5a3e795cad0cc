/*
 * Shows cursor rows as a single-choice list with one radio button per row, holding the chosen row
 * id in one int that starts at 0. bindView sets each row container's view id to the row's id. A
 * tap on the container stores that id as the selection, rebinds the rows so the radio buttons
 * follow it, and passes the view on to the outside listener. Setting a listener fires it at once
 * with a bare view carrying the current selection id.
 */
package com.alnonor.mobile.screens.contextdata.arrayadapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fohlder.mobile.R;

public abstract class AbstractRadioSelectorCursorAdapter extends AbstractSelectorCursorAdapter implements
        Filterable, View.OnClickListener {

    private final Context context;
    private final View.OnClickListener listOnClick;
    /**
     * Stays 0 until set, so a row whose id is 0 shows checked by default.
     */
    private int selectedItemId;

    private View.OnClickListener listener;

    public AbstractRadioSelectorCursorAdapter(final Context context, final Cursor c, final CharSequence sortClause,
                                              final View.OnClickListener _listener) {
        super(context, c, sortClause);
        this.context = context;
        // This runs before listOnClick is built and before any selection is set, so a listener
        // given here gets a first call with a view whose id is 0. Subclasses that set a selection
        // pass null and set their listener afterwards.
        setOnClickListener(_listener);
        listOnClick = new View.OnClickListener() {
            @Override
            public void onClick(final android.view.View v) {
                // The selection is updated and the rows rebound before the outside listener runs,
                // so that listener can call getSelectedItemId and get the tapped row's id.
                selectedItemId = v.getId();
                notifyDataSetChanged();
                AbstractRadioSelectorCursorAdapter.this.onClick(v);
            }
        };
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.row_list_selector_radio_subtext, parent, false);
        final ViewHolder holder = new ViewHolder();

        holder.container = (RelativeLayout) view.findViewById(R.id.rowContainer);
        holder.label = (TextView) view.findViewById(R.id.rowLabel);
        holder.radioButton = (RadioButton) view.findViewById(R.id.rowSelector);
        holder.sublabel = (TextView) view.findViewById(R.id.rowSublabel);

        holder.sublabel.setVisibility(View.GONE);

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
        // listOnClick reads this view id back as the new selection.
        holder.container.setId(itemid);
        holder.container.setOnClickListener(listOnClick);

        // Only the container is clickable, and it blocks focus to its children. Any tap on the row
        // therefore goes to listOnClick, and the radio button only shows state.
        holder.radioButton.setFocusable(false);
        holder.radioButton.setFocusableInTouchMode(false);
        holder.radioButton.setClickable(false);
        holder.label.setFocusable(false);
        holder.label.setFocusableInTouchMode(false);
        holder.label.setClickable(false);
        holder.container.setFocusable(false);
        holder.container.setFocusableInTouchMode(false);
        holder.container.setClickable(true);

        final boolean isMiscItem = isMiscellaneous(cursor);

        setColors(holder, cursor.getPosition(), isMiscItem);
        holder.container.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // Rows whose id equals the selection are checked; if the selected id is not in the cursor,
        // no row is.
        holder.radioButton.setChecked(itemid == getSelectedItemId());
    }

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

    private int getColor(final int resId) {
        return ContextCompat.getColor(context, resId);
    }

    @Override
    public void onClick(final View v) {
        if (listener != null) {
            listener.onClick(v);
        }
    }

    public void setOnClickListener(final View.OnClickListener listener) {
        this.listener = listener;
        // When this runs from the constructor, context has just been assigned, so the check passes
        // there. The synthetic view has no parent and only its id set, so a listener should read
        // nothing but getId() from it.
        if (context != null && listener != null) {
            // click event when created the view for first time
            final View view = new View(context);
            view.setId(selectedItemId);
            listener.onClick(view);
        }
    }

    public int getSelectedItemId() {
        return selectedItemId;
    }

    /**
     * Does not call the outside listener; only taps and setOnClickListener do.
     */
    public void setSelectedItemId(final int selectedItemId) {
        this.selectedItemId = selectedItemId;
        notifyDataSetChanged();
    }

    /**
     * Walks the shared cursor from the first row and restores its old position afterwards. Returns
     * 0 when the selected id is not found, which is also the first row's position.
     */
    public int selectedItemPosition() {
        final Cursor cursor = getCursor();
        final int oldCursorPosition = cursor.getPosition();

        int selectedItemPosition = 0;

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            final int id = getIdFromCursor(cursor);
            if (id == selectedItemId) {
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
        public RadioButton radioButton;
        public TextView sublabel;
        public RelativeLayout container;
    }

}
