/*
 * Supplies the photo-tag specifics for a multi-select list screen. It looks up tags in the local
 * database, builds the sort and creation dialogs, and creates a new tag by posting its name to the
 * server. A successful post reloads the adapter, adds the new id to the selection and scrolls to
 * it, while a failure shows an error alert. The single PhotoTagListAdapter is created lazily and
 * used by both sorting and the creation callback, and storeSelectedResult turns the chosen ids
 * back into PhotoTag records on the user's ContextData.
 */
package com.alnonor.mobile.screens.contextdata;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fohlder.mobile.R;
import com.orm.SugarRecord;
import com.alnonor.mobile.ListAdapter.ListSortTypes;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.DBPhotoTagHelper;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.db.sugarorm.ContextData;
import com.alnonor.mobile.db.sugarorm.PhotoTag;
import com.alnonor.mobile.screens.contextdata.arrayadapters.AbstractChecklistCursorAdapter;
import com.alnonor.mobile.screens.contextdata.arrayadapters.PhotoTagListAdapter;
import com.alnonor.mobile.screens.contextdata.phototag.ListPhotoTag;
import com.alnonor.mobile.screens.customview.CustomDialog;
import com.alnonor.mobile.synclog.SyncLogObjectType;
import com.alnonor.mobile.utils.UrlHelper;
import com.alnonor.mobile.webservices.NetworkManager;
import com.alnonor.mobile.webservices.models.PhotoTagModel;

import java.util.ArrayList;

public class TagSelectFragment extends CDMultiSelectFragment{
    /**
     * Null until getCheckListCursorAdapter first runs; doSort skips sorting while it is still
     * null.
     */
    PhotoTagListAdapter mPhotoTagAdapter;

    @Override
    protected SugarRecord getRecordByName(String name) {
        return DBPhotoTagHelper.getPhotoTagByName(name);
    }

    @Override
    protected void createNewItem(String enteredText, CustomDialog thisDialog) {
        // The dialog is passed on so it stays open until the server answers, and only the success
        // path dismisses it.
        createPhotoTag(thisDialog.getEnteredText(), thisDialog);
    }

    private void createPhotoTag(final String tagName, final CustomDialog dialog) {

        Response.Listener<PhotoTagModel> cl = new Response.Listener<PhotoTagModel>() {
            @Override
            public void onResponseWithStatusCode(PhotoTagModel response, int statusCode) {

            }

            @Override
            public void onResponse(PhotoTagModel response) {
                // The reload comes first so the new tag's row exists before its position is looked
                // up below.
                mPhotoTagAdapter.reloadAfterItemAdded();

                // The server-assigned id is appended so the new tag shows as checked, for example
                // a selection of [3, 7] plus response id 12 gives [3, 7, 12]; a null selection is
                // passed back unchanged.
                ArrayList<Integer> ids = getSelectedItemIDs();
                if(ids != null){
                    ids.add(response.id);
                }
                setSelectedItemIDs(ids);
                dialog.dismiss();
                // The record is fetched from the local database by the returned id, and its row
                // position in the reloaded adapter is used to scroll the list to it.
                int pos = mPhotoTagAdapter.getPosition(DBPhotoTagHelper.getPhotoTagById(response.id));
                setScrollPos(pos);


            }
        };

        Response.ErrorListener el = new Response.ErrorListener(){

            @Override
            public void onErrorResponse(VolleyError error) {
                // Every Volley error gives this same alert, and the creation dialog is left open.
                showErrorAlert(R.string.error_creating_the_tags, R.string.error_creating_tags);
            }
        };

        NetworkManager.getInstance(VerifiedMobileApplication.getContext()).postPhotoTagRequest(tagName, cl, el);

    }

    @Override
    public CustomDialog getSortDialog() {
        // The dialog has four radio options in this order: name ascending, name descending, date
        // created descending, date created ascending. The string "sort" is the dialog's tag.
        return CustomDialog.newRadioInstance("sort",
                DBResourceHelper.getLocaleString(R.string.sorting_options),
                DBResourceHelper.getLocaleString(R.string.tag_name_asc),
                DBResourceHelper.getLocaleString(R.string.tag_name_desc),
                DBResourceHelper.getLocaleString(R.string.date_created_desc),
                DBResourceHelper.getLocaleString(R.string.date_created_asc),
                DBResourceHelper.getLocaleString(R.string.cancel),
                DBResourceHelper.getLocaleString(R.string.sort));
    }

    @Override
    public String getHelpUrl() {
        return UrlHelper.getHelpUrl(UrlHelper.HelpPage.PhotoSet);
    }

    @Override
    protected CustomDialog getCreationDialog() {
        return CustomDialog.newTextEntry(DBResourceHelper.getLocaleString(R.string.new_tag),
                DBResourceHelper.getLocaleString(R.string.enter_name_new_tag),
                DBResourceHelper.getLocaleString(R.string.cancel),
                DBResourceHelper.getLocaleString(R.string.save));
    }

    @Override
    protected SyncLogObjectType getListObjectType() {
        return SyncLogObjectType.PhotoTag;
    }

    @Override
    public void doSort(final ListSortTypes.SortType sortType) {
        // Runs on the UI thread so the adapter re-sort and dialog dismissal touch views from the
        // thread that owns them, whatever thread calls doSort.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // A null sort type is treated as a cancel.
                if (sortType == null) {
                    getSortDialog().dismiss();
                } else {
                    if (mPhotoTagAdapter != null) {
                        mPhotoTagAdapter.sort(ListPhotoTag.getComparatorString(sortType));
                    }
                }
            }
        });
    }

    @Override
    protected AbstractChecklistCursorAdapter getCheckListCursorAdapter() {
        // Built once, seeded with the selection and last-used sort at the time of the first call;
        // later calls return the same instance even if those have changed since.
        if (mPhotoTagAdapter == null) {
            mPhotoTagAdapter = new PhotoTagListAdapter(getContext(),
                getSelectedItemIDs(),
                ListPhotoTag.getComparatorString(getLastSortType()),
                null);
        }
        return mPhotoTagAdapter;
    }

    @Override
    protected void storeSelectedResult(ArrayList<Integer> selectedItemIDs) {
        // Nothing is stored when there is no current ContextData.
        ContextData prefs = ContextData.getMyContextData();

        ArrayList<PhotoTag> photoTags = new ArrayList<>();
        if(prefs != null) {
            for(Integer integer : selectedItemIDs) {
                PhotoTag phototagRecord = DBPhotoTagHelper.getPhotoTagById(integer);
                // Ids with no local record are dropped, so the stored list can be shorter than the
                // selection; for ids [4, 9] with only 4 in the database, one tag is stored.
                if(phototagRecord != null){
                    photoTags.add(phototagRecord);
                }
            }
            // Replaces the whole tag list rather than merging with the previous one.
            prefs.setPhotoTags(photoTags);
        }

    }

    @Override
    protected int getItemID(SugarRecord record) {
        // Any record that is not a PhotoTag maps to id 0.
        return ((record instanceof PhotoTag)) ? ((PhotoTag) record).photo_tag_id : 0;
    }
}
