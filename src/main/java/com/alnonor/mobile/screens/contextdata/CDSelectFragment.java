/*
 * Base fragment for picking context data records from a cursor-backed list, with search, sort
 * state, creation through a dialog and reloads on sync. Factory methods build the concrete
 * subclass for a selector type and put the initial selection into its arguments. onCreate restores
 * the search string and sort type from saved state, or from the arguments on first creation, and
 * onCreateView then asks the subclass for its adapter and binds it to the list. onAttach registers
 * the fragment as search owner with a CDSelectActivity host and as a sync listener for the
 * subclass's object type, and onDetach unregisters it with the same type.
 */
package com.alnonor.mobile.screens.contextdata;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fohlder.mobile.R;
import com.orm.SugarRecord;
import com.alnonor.mobile.ListAdapter.ListSortTypes;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.screens.contextdata.arrayadapters.AbstractSelectorCursorAdapter;
import com.alnonor.mobile.screens.customview.CustomDialog;
import com.alnonor.mobile.synclog.SyncLogObjectType;
import com.alnonor.mobile.utils.Toaster;
import com.alnonor.mobile.webservices.sync.SyncManagerService;

public abstract class CDSelectFragment extends Fragment implements CDSelectActivity.SearchResultsOwner, SyncManagerService.OnSyncListener {
	public static final String TAG = "CDSelectFragment";
	private static final String ARG_SORT = "arg_sort";
	private static final String BUNDLE_KEY_SEARCH = "bundle_key_sort";
	protected ListView lvSelector;
	/**
	 * Never null: it starts at the ascending default, and setLastSortType puts that default back
	 * whenever it is given null.
	 */
	private ListSortTypes.SortType lastSortType = ListSortTypes.SortType.SortTypeGeneric_Asc;
	/**
	 * Updated before each adapter search and written out in onSaveInstanceState, so a recreated
	 * fragment can rebuild its list with the same filter.
	 */
	private String lastSearchString;
	private CustomDialog mDialog;
	protected enum MultiSelectType {
		Tags
	}
	protected enum SingleSelectType {
		Album,
		Category,
		Subcategory
	}
	private AbstractSelectorCursorAdapter mAdapter;

	/**
	 * The whole selection goes into the arguments as an int array. For a type with no matching
	 * case the method returns null.
	 */
	public static CDSelectFragment newInstance(MultiSelectType type, int[] selectedIDs) {
        final Bundle args = new Bundle();
		CDSelectFragment fragment = null;
		switch (type) {
			case Tags:
				fragment = new TagSelectFragment();
				args.putIntArray("bundle_key_selected_ids", selectedIDs);
				fragment.setArguments(args);
				break;
		}
		return fragment;
	}

	/**
	 * Subcategory reuses CategorySelectFragment and adds the parent id, which that fragment uses
	 * to limit its list. For example, (Subcategory, 7, 3) gives a CategorySelectFragment with
	 * selected id 7 and parent id 3. For Album and Category, parentCategoryId is ignored.
	 */
	public static CDSelectFragment newInstance(SingleSelectType type, int selectedId, int parentCategoryId) {
		final Bundle args = new Bundle();
		CDSelectFragment fragment;
		switch (type) {
			case Album:
				fragment = new AlbumSelectFragment();
				break;
			case Category:
				fragment = new CategorySelectFragment();
				break;
			case Subcategory:
				fragment = new CategorySelectFragment();
                args.putInt(CategorySelectFragment.BUNDLE_KEY_PARENT_CATEGORY_ID, parentCategoryId);
				break;
            default:
                return null;
		}
        args.putInt(CDSingleSelectFragment.BUNDLE_KEY_SELECTED_ID, selectedId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_item_list, container, false);
		lvSelector = (ListView) view.findViewById(R.id.list);
		// getAdapter returns the adapter already built, so a rebuilt view gets the same adapter,
		// with the search and selection state it holds.
		if (lvSelector != null) {
			mAdapter = getAdapter();
			lvSelector.setAdapter(mAdapter);
		}
		return view;
	}

	protected abstract AbstractSelectorCursorAdapter getAdapter();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state takes precedence over the arguments, so after a restart the last search and
		// sort are used rather than the ones the fragment was created with.
		Bundle args = savedInstanceState;
		if (args == null) {
			args = getArguments();
		}
		if (args != null) {
			setLastSearchString(args.getString(BUNDLE_KEY_SEARCH, ""));
			// A missing sort key gives null, which the setter turns into the ascending default.
			setLastSortType((ListSortTypes.SortType) args.getParcelable(ARG_SORT));
		}
		// Covers the case where neither saved state nor arguments exist.
		if (lastSearchString == null) {
			lastSearchString = "";
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		if (bundle == null) {
            bundle = new Bundle();
		}
		// These keys match the ones onCreate reads.
		bundle.putString(BUNDLE_KEY_SEARCH, lastSearchString);
		bundle.putParcelable(ARG_SORT, lastSortType);
		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Only a CDSelectActivity host receives this fragment as search owner. Sync registration
		// happens for any host.
		if (context instanceof CDSelectActivity) {
			CDSelectActivity myActivity = (CDSelectActivity) context;
			myActivity.setSearchOwner(this);
		}

		// The object type comes from the subclass, and onDetach must unregister with the same
		// type.
		SyncManagerService.registerListener(this, getListObjectType());
	}

	@Override
	public void onDetach() {
		SyncManagerService.unregisterListener(this, getListObjectType());
		super.onDetach();
	}

	@Override
	public void doSearch(final String query) {
		if (getActivity() != null) {
			// The adapter is only touched on the UI thread. Without an activity the query is
			// dropped and lastSearchString keeps its old value.
			getActivity().runOnUiThread(new Runnable() {
	
				@Override
				public void run() {
					// Before the view has built the adapter, the search string is not stored
					// either.
					if (mAdapter != null) {
						setLastSearchString(query);
						mAdapter.search(query);
					}
				}
	
			});
		}
	}

    /**
     * title and message are resource ids, and their resource names are used as keys into the
     * localized string store. Any visible error dialog is dismissed first, so only one is shown.
     * Both buttons just close the dialog.
     */
    protected void showErrorAlert(int title, int message) {
        String dialogTitle = DBResourceHelper.getLocaleString(getResources().getResourceName(title));
        String dialogMessage = DBResourceHelper.getLocaleString(getResources().getResourceName(message));
        if (mDialog != null && mDialog.isVisible()) {
            mDialog.dismiss();
        }
        mDialog = CustomDialog.newInstance("red_dialog", dialogTitle, dialogMessage, null, DBResourceHelper.getLocaleString(R.string.ok), null);
        mDialog.setAllOnClickListener(new CustomDialog.DialogListener() {

            @Override
            public void onFirstBtnClicked(CustomDialog thisDialog) {
                thisDialog.dismiss();
            }

            @Override
            public void onSecondBtnClicked(CustomDialog thisDialog) {
                thisDialog.dismiss();
            }

        });
        mDialog.show(getActivity().getSupportFragmentManager(), getClass().getName());
    }

	@Override
	public void doCreate() {
		// A null dialog from the subclass means nothing happens. On the second button, blank input
		// shows a toast and leaves the dialog open. A name matching an existing record selects
		// that record instead of creating a duplicate. Otherwise createNewItem receives the dialog
		// so it can close it when creation finishes.
		final CustomDialog customDialog = getCreationDialog();
		if (customDialog != null) {
			customDialog.setAllOnClickListener(new CustomDialog.DialogListener() {
	
				@Override
				public void onFirstBtnClicked(CustomDialog thisDialog) {
					thisDialog.dismiss();
				}
	
				@Override
				public void onSecondBtnClicked(CustomDialog thisDialog) {
					if (thisDialog.getEnteredText().trim().isEmpty()) {
						Toaster.showToast(getContext(), DBResourceHelper.getLocaleString(R.string.enter_name_new_photoset));
					} else {
						// Check if exists
                        SugarRecord existing = getRecordByName(thisDialog.getEnteredText());
						if (existing == null) {
							createNewItem(thisDialog.getEnteredText(), thisDialog);
						} else {
							setSelectedItem(existing);
							thisDialog.dismiss();
						}
					}
				}
	
			});
			customDialog.show(getActivity().getSupportFragmentManager(), getClass().getName());
		}
	}

    public String getLastSearchString() {
        return lastSearchString;
    }
	
	public void setLastSearchString(String lastSearchString) {
        this.lastSearchString = lastSearchString;
    }
	
	public ListSortTypes.SortType getLastSortType() {
		return lastSortType;
	}
	
	public void setLastSortType(ListSortTypes.SortType lastSortType) {
		this.lastSortType = lastSortType;
		if (lastSortType == null) {
			this.lastSortType = ListSortTypes.SortType.SortTypeGeneric_Asc;
		}
	}

	protected abstract CustomDialog getCreationDialog();

	protected abstract void createNewItem(String enteredText, CustomDialog thisDialog);

	public abstract void storeSelectedResult();

    protected abstract void setSelectedItem(SugarRecord existing);

    protected abstract SugarRecord getRecordByName(String name);
	
	protected abstract SyncLogObjectType getListObjectType();

	/**
	 * Any exception from the list is logged and swallowed, so a bad position never breaks the
	 * caller.
	 */
	protected void setScrollPos(int pos) {
		try {
			if (lvSelector != null) {
				lvSelector.setSelection(pos);
			}
		} catch (Exception e) {
			Log.e(TAG, "setScrollPos", e);
		}
	}

	/**
	 * Both sync callbacks reload the adapter from the database so new or changed records appear.
	 * The type argument is not checked.
	 */
	@Override
	public void onSyncTypeFinished(SyncLogObjectType type) {
		if (mAdapter != null) {
			mAdapter.reloadAfterItemAdded();
		}
	}

	@Override
	public void onSyncPageComplete(SyncLogObjectType type) {
		if (mAdapter != null) {
			mAdapter.reloadAfterItemAdded();
		}
	}

}
