/*
 * Lists photo categories for choosing one or, when a parent category id is set, the subcategories
 * of that parent. The parent id comes from saved state or the arguments, and it steers the
 * database query, the name lookup, the dialog texts and which server request creates a new entry.
 * On a successful create, the list reloads and the server's id becomes the selection.
 * storeSelectedResult writes the chosen record into the user's context data, as category or
 * subcategory.
 */
package com.alnonor.mobile.screens.contextdata;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fohlder.mobile.R;
import com.orm.SugarRecord;
import com.alnonor.mobile.ListAdapter.ListSortTypes;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.DBPhotoCategoryHelper;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.db.sugarorm.ContextData;
import com.alnonor.mobile.db.sugarorm.PhotoCategory;
import com.alnonor.mobile.screens.contextdata.arrayadapters.AbstractRadioSelectorCursorAdapter;
import com.alnonor.mobile.screens.contextdata.arrayadapters.PhotoCategoryListAdapter;
import com.alnonor.mobile.screens.contextdata.photocategory.ListPhotoCategory;
import com.alnonor.mobile.screens.customview.CustomDialog;
import com.alnonor.mobile.synclog.SyncLogObjectType;
import com.alnonor.mobile.utils.UrlHelper;
import com.alnonor.mobile.webservices.NetworkManager;
import com.alnonor.mobile.webservices.models.PhotoCategoryModel;

public class CategorySelectFragment extends CDSingleSelectFragment {
    public static final String BUNDLE_KEY_PARENT_CATEGORY_ID = "bundle_key_parent_category_id";
	/**
	 * Built lazily by getRadioSelectCursorAdapter and kept for the life of the fragment, so it
	 * outlives view recreation.
	 */
	PhotoCategoryListAdapter mCategoryAdapter;
	/**
	 * 0 means top-level categories. A positive value means subcategories of that category.
	 */
	private int mParentCategoryID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
		super.onCreate(savedInstanceState);
		// This is set in onCreate, before onCreateView builds the adapter whose query filters on
		// it.
		setParentCategoryID(savedInstanceState.getInt(BUNDLE_KEY_PARENT_CATEGORY_ID, 0));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// By this point super.onCreateView has built or reused the adapter through getAdapter, so
		// this scrolls to the selected row whenever the list view was found.
		if (mCategoryAdapter != null) {
			setScrollPos(mCategoryAdapter.selectedItemPosition());
		}
		return v;
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Bundle instance = outState;
        if (instance == null) {
            instance = new Bundle();
        }
        instance.putInt(BUNDLE_KEY_PARENT_CATEGORY_ID, getParentCategoryID());
        super.onSaveInstanceState(instance);
    };


	@Override
	protected SugarRecord getRecordByName(String name) {
		// With parent 0 the lookup is by name alone. Otherwise it is limited to children of that
		// parent.
		return mParentCategoryID == 0 ? DBPhotoCategoryHelper.getPhotoCategoryByName(name) : DBPhotoCategoryHelper.getPhotoCategoryByNameAndParentID(name, mParentCategoryID);
	}

	@Override
	protected AbstractRadioSelectorCursorAdapter getRadioSelectCursorAdapter() {
        // The cursor is queried once, with the search and sort restored in onCreate. Later
        // searches and sorts go through the adapter.
        if (mCategoryAdapter == null) {
			final ListSortTypes.SortType st = getLastSortType();
            final String search = getLastSearchString();
            final String comparator = ListPhotoCategory.getComparatorString(st);
            final Cursor photoCategoryCursor = DBPhotoCategoryHelper.getCategoryCursor(mParentCategoryID, search, comparator);
			mCategoryAdapter = new PhotoCategoryListAdapter(getContext(), photoCategoryCursor, comparator, getParentCategoryID(), null, getSelectedItemID());
		}
		return mCategoryAdapter;
	}

	@Override
	protected void storeSelectedResult(int selectedItemID) {
        // If no record has this id, nothing is stored.
        PhotoCategory photoCategoryRecord = DBPhotoCategoryHelper.getPhotoCategoryById(selectedItemID);

        if (photoCategoryRecord != null) {
			ContextData prefs = ContextData.getMyContextData();
			if (prefs != null) {
                // Picking a top-level category clears the stored subcategory when its parent
                // differs, so the pair stays consistent. For example, a subcategory with parent 4
                // stays after picking category 4 and is cleared after picking 5.
                if (getParentCategoryID() == 0) {
                    prefs.setPhotoCategory(photoCategoryRecord);
                    PhotoCategory subCat = prefs.getPhotoSubCategory();
					if (subCat != null) {
                        if (subCat.parent_category_id != photoCategoryRecord.photo_category_id) {
							prefs.setPhotoSubCategory(null);
						}

					}
				} else {
					prefs.setPhotoSubCategory(photoCategoryRecord);
				}
				
			}
		}
	}

    @Override
    protected int getItemId(SugarRecord record) {
        // Records that are not photo categories map to 0.
        return (record instanceof PhotoCategory) ? ((PhotoCategory)record).photo_category_id : 0;
    }

    @Override
    protected void createNewItem(String enteredText, CustomDialog thisDialog) {
        createPhotoCategory(thisDialog.getEnteredText(), thisDialog);
    }

    @Override
	public CustomDialog getSortDialog() {
		int nameAscStringId = R.string.category_name_asc;
		int nameDescStringId = R.string.category_name_desc;
		// The dialog offers name order both ways and creation date both ways. Only the name labels
		// change for subcategories.
		if (mParentCategoryID != 0) {
			nameAscStringId = R.string.subcategory_asc;
			nameDescStringId = R.string.subcategory_desc;
		}
		return CustomDialog.newRadioInstance("sort", DBResourceHelper.getLocaleString(R.string.sorting_options),
				DBResourceHelper.getLocaleString(nameAscStringId), DBResourceHelper.getLocaleString(nameDescStringId),
				DBResourceHelper.getLocaleString(R.string.date_created_desc), DBResourceHelper.getLocaleString(R.string.date_created_asc),
				DBResourceHelper.getLocaleString(R.string.cancel), DBResourceHelper.getLocaleString(R.string.sort));
	}

	@Override
    public String getHelpUrl() {
        return UrlHelper.getHelpUrl(UrlHelper.HelpPage.Category);
    }

	@Override
	protected CustomDialog getCreationDialog() {
		int blockTitleId = R.string.new_category;
        int blockMessageId = R.string.enter_name_new_category;
		// A positive parent id switches both texts to subcategory wording.
		if (mParentCategoryID > 0) {
			blockTitleId = R.string.new_subcategory;
            blockMessageId = R.string.enter_name_new_subcategory;
		}

		return CustomDialog.newTextEntry(DBResourceHelper.getLocaleString(blockTitleId), DBResourceHelper.getLocaleString(blockMessageId),
				DBResourceHelper.getLocaleString(R.string.cancel), DBResourceHelper.getLocaleString(R.string.save));
	}
	
	@Override
	protected SyncLogObjectType getListObjectType() {
		return SyncLogObjectType.PhotoCategory;
	}

	@Override
	public void doSort(final ListSortTypes.SortType sortType) {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (sortType == null) {
					getSortDialog().dismiss();
				} else if (mCategoryAdapter != null) {
					// The adapter re-sorts with the comparator string for the chosen type.
					mCategoryAdapter.sort(ListPhotoCategory.getComparatorString(sortType));
				}
			}

		});
	}

	/**
	 * On success the dialog is dismissed, the list reloads, and the server's id is selected, which
	 * also scrolls to it. On error the dialog stays open and an error alert is shown over it. A
	 * positive parent id sends the subcategory request tied to that parent.
	 */
	private void createPhotoCategory(String categoryName, final CustomDialog dialog) {
		Response.Listener<PhotoCategoryModel> listener = new Response.Listener<PhotoCategoryModel>() {
			@Override
			public void onResponse(PhotoCategoryModel response) {
				dialog.dismiss();
				mCategoryAdapter.reloadAfterItemAdded();
				if (response != null) {
					setSelectedItemID(response.id);
				} else {
					Log.w(TAG, "createPhotoCategory: null response?!");
				}
			}

			@Override
			public void onResponseWithStatusCode(PhotoCategoryModel t, int statusCode) {
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				showErrorAlert(R.string.error_creating_the_category, R.string.error_creating_category);
			}
		};
		if (getParentCategoryID() > 0) {
			NetworkManager.getInstance(VerifiedMobileApplication.getContext()).postPhotoSubcategoryRequest(categoryName, getParentCategoryID(), listener, errorListener);
		} else {
			NetworkManager.getInstance(VerifiedMobileApplication.getContext()).postPhotoCategoryRequest(categoryName, listener, errorListener);
		}
	}

    public int getParentCategoryID() {
        return mParentCategoryID;
    }

    public void setParentCategoryID(int parentCategoryID) {
        mParentCategoryID = parentCategoryID;
    }

}
