/*
 * Adds single-choice selection to the base selector. It keeps one selected item id, backs the list
 * with a radio-style adapter and writes the choice out through storeSelectedResult. The id comes
 * from saved state or, on first creation, from the arguments set by CDSelectFragment.newInstance,
 * and it is saved back under the same key. A click in the adapter copies the adapter's selected id
 * into this fragment and, for album and category selector activities, asks the activity to save at
 * once.
 */
package com.alnonor.mobile.screens.contextdata;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fohlder.mobile.R;
import com.orm.SugarRecord;
import com.alnonor.mobile.screens.contextdata.arrayadapters.AbstractRadioSelectorCursorAdapter;
import com.alnonor.mobile.screens.contextdata.arrayadapters.AbstractSelectorCursorAdapter;

public abstract class CDSingleSelectFragment extends CDSelectFragment {
	public static final String BUNDLE_KEY_SELECTED_ID = "bundle_key_selected_id";
	private AbstractRadioSelectorCursorAdapter mSingleSelectAdapter;
	private CDSelectActivity activity;
	private int mSelectedItemID;
	protected ListView lvSelector;

	protected CDSingleSelectFragment() {
		// empty
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			savedInstanceState = getArguments();
		}
		super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
			// A missing key gives 0.
			setSelectedItemID(savedInstanceState.getInt(BUNDLE_KEY_SELECTED_ID, 0));
        }
    };

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = super.onCreateView(inflater, container, savedInstanceState);
		if (view != null) {
			lvSelector = (ListView) view.findViewById(R.id.list);
		}
		if (lvSelector != null && mSingleSelectAdapter == null) {
			mSingleSelectAdapter = getRadioSelectCursorAdapter();
			lvSelector.setAdapter(mSingleSelectAdapter);
		}
		// This is an unchecked cast, so the host must be a CDSelectActivity.
		activity = (CDSelectActivity) getActivity();
		return view;
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Bundle instance = outState;
        if (instance == null) {
            instance = new Bundle();
        }
        instance.putInt(BUNDLE_KEY_SELECTED_ID, getSelectedItemID());
        super.onSaveInstanceState(instance);
    };

	/**
	 * The adapter is created once and cached. The click listener is attached only on this first
	 * creation, and every later call returns the same adapter.
	 */
	@Override
	protected final AbstractSelectorCursorAdapter getAdapter() {
		if (mSingleSelectAdapter != null) {
			return mSingleSelectAdapter;
		} else {
			mSingleSelectAdapter = getRadioSelectCursorAdapter();
			mSingleSelectAdapter.setOnClickListener(onAdapterClick);
			return mSingleSelectAdapter;
		}
	}

	protected abstract AbstractRadioSelectorCursorAdapter getRadioSelectCursorAdapter();

	public int getSelectedItemID() {
		return mSelectedItemID;
	}
	
	/**
	 * Once the adapter exists, the id is pushed into it, the adapter reloads, and the list scrolls
	 * to the chosen row. Before that only the field is set, and CategorySelectFragment reads it
	 * when building its adapter.
	 */
	public void setSelectedItemID(int selectedItemID) {
		this.mSelectedItemID = selectedItemID;
		if (mSingleSelectAdapter != null) {
			mSingleSelectAdapter.setSelectedItemId(mSelectedItemID);
			mSingleSelectAdapter.reloadAfterItemAdded();
			setScrollPos(mSingleSelectAdapter.selectedItemPosition());
		}
	}

	protected final View.OnClickListener onAdapterClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mSingleSelectAdapter != null) {
				mSelectedItemID = mSingleSelectAdapter.getSelectedItemId();
			}
			if (activity != null && (activity instanceof AlbumSelectorActivity || activity instanceof CategorySelectorActivity)) {
				activity.saveSelection();
			}
		}

	};

	protected abstract void storeSelectedResult(int selectedItemID);
	
	/**
	 * Final, so every single-select subclass stores the current id the same way.
	 */
	@Override
	public final void storeSelectedResult() {
		storeSelectedResult(getSelectedItemID());
	}


    @Override
    protected void setSelectedItem(SugarRecord existing) {
        setSelectedItemID(getItemId(existing));
    }

    protected abstract int getItemId(SugarRecord existing);

}
