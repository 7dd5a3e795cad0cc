/*
 * Base for context-data screens where several items can be ticked in a list. The chosen ids sit in
 * a plain list until the checklist adapter exists. After that, the adapter is read from and
 * written to, so the two stay in step. The ids survive recreation as an int array under one bundle
 * key. They are read from saved state or, on first creation, from the fragment arguments.
 * Subclasses supply the adapter, the mapping from record to id, and how the final list is stored.
 */
package com.alnonor.mobile.screens.contextdata;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fohlder.mobile.R;
import com.orm.SugarRecord;
import com.alnonor.mobile.screens.contextdata.arrayadapters.AbstractChecklistCursorAdapter;
import com.alnonor.mobile.screens.contextdata.arrayadapters.AbstractSelectorCursorAdapter;

import java.util.ArrayList;

public abstract class CDMultiSelectFragment extends CDSelectFragment implements CDSelectActivity.SearchResultsOwner {

    public static final String BUNDLE_KEY_SELECTED_IDS = "bundle_key_selected_ids";

    protected ListView lvSelector;
    private AbstractChecklistCursorAdapter mMultiSelectAdapter;
    private ArrayList<Integer> mSelectedItemIDs;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over arguments, so a restored screen keeps the user's ticks
        // rather than the initial ones. A missing array becomes an empty list, and with no bundle
        // at all the ids stay null.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        if (args != null) {
            int[] selectedItems = args.getIntArray(BUNDLE_KEY_SELECTED_IDS);
            if (selectedItems == null) {
                selectedItems = new int[0];
            }
            ArrayList<Integer> arr = new ArrayList<Integer>();
            for (final int id : selectedItems) {
                arr.add(id);
            }
            mSelectedItemIDs = arr;
            setSelectedItemIDs(mSelectedItemIDs);
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            lvSelector = (ListView) view.findViewById(R.id.list);
        }

        // The adapter is created and attached only when the layout has a list and no adapter
        // exists yet.
        if (lvSelector != null && mMultiSelectAdapter == null) {
            mMultiSelectAdapter = getCheckListCursorAdapter();
            lvSelector.setAdapter(mMultiSelectAdapter);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState == null) {
            outState = new Bundle();
        }
        // Stored as an int array so that onCreate can read it back
        ArrayList<Integer> selectedIds = getSelectedItemIDs();
        // A null selection writes no key, so onCreate later starts from an empty list.
        if (selectedIds != null) {
            int[] ids = new int[selectedIds.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = selectedIds.get(i);
            }
            outState.putIntArray(BUNDLE_KEY_SELECTED_IDS, ids);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected final AbstractSelectorCursorAdapter getAdapter() {
        // Lazily creates the same adapter onCreateView would, so callers still get one before the
        // view exists.
        return mMultiSelectAdapter != null ? mMultiSelectAdapter : (mMultiSelectAdapter = getCheckListCursorAdapter());
    }

    protected abstract AbstractChecklistCursorAdapter getCheckListCursorAdapter();

    public ArrayList<Integer> getSelectedItemIDs() {
        // Once the adapter exists, its list replaces the cached one, so the returned ids reflect
        // the latest ticks.
        if (mMultiSelectAdapter != null) {
            mSelectedItemIDs = mMultiSelectAdapter.getSelectedItems();
        }
        return mSelectedItemIDs;
    }

    public void setSelectedItemIDs(final ArrayList<Integer> selectedItemID) {
        mSelectedItemIDs = selectedItemID;
        if (mMultiSelectAdapter != null) {
            mMultiSelectAdapter.setSelectedItemIds(selectedItemID);
        }
    }

    @Override
    public final void storeSelectedResult() {
        // Goes through getSelectedItemIDs so that the adapter's current ticks are what gets
        // stored.
        storeSelectedResult(getSelectedItemIDs());
    }

    protected abstract void storeSelectedResult(ArrayList<Integer> selectedItemIDs);

    public final void reset() {
        // Pushes the cached ids back into the adapter, so the adapter must already exist.
        mMultiSelectAdapter.setSelectedItemIds(mSelectedItemIDs);
    }

    protected abstract int getItemID(SugarRecord record);

    @Override
    protected void setSelectedItem(SugarRecord existing) {
        // The record's id is added only if it is absent, so selecting the same item twice keeps
        // one entry. Without an adapter, nothing changes.
        int id = getItemID(existing);
        if (mMultiSelectAdapter != null) {
            ArrayList<Integer> ids = getSelectedItemIDs();
            if (!ids.contains(id)) {
                ids.add(id);
                setSelectedItemIDs(ids);
            }
        }
    }
}
