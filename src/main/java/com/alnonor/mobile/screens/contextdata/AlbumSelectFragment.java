/*
 * Lets the user pick one work order from a sortable list, record it in the shared context data, or
 * create a new one on the server. The inherited single-select flow asks this class for the
 * adapter, record lookups and dialogs. The adapter is built once and reused, so sorting and scroll
 * position act on the same list. Creating an item posts the entered text over the network; when
 * the reply arrives, the list is reloaded and the returned id is selected.
 */
package com.alnonor.mobile.screens.contextdata;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fohlder.mobile.R;
import com.orm.SugarRecord;
import com.alnonor.mobile.ListAdapter.ListSortTypes;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.db.DBWorkOrderHelper;
import com.alnonor.mobile.db.sugarorm.ContextData;
import com.alnonor.mobile.db.sugarorm.WorkOrder;
import com.alnonor.mobile.screens.contextdata.arrayadapters.AbstractRadioSelectorCursorAdapter;
import com.alnonor.mobile.screens.contextdata.arrayadapters.WorkOrderListAdapter;
import com.alnonor.mobile.screens.contextdata.workorder.AutoCompleteWorkOrder;
import com.alnonor.mobile.screens.customview.CustomDialog;
import com.alnonor.mobile.synclog.SyncLogObjectType;
import com.alnonor.mobile.utils.UrlHelper;
import com.alnonor.mobile.webservices.NetworkManager;
import com.alnonor.mobile.webservices.models.WorkOrderModel;

public class AlbumSelectFragment extends CDSingleSelectFragment {
    /**
     * Created lazily by getRadioSelectCursorAdapter and kept for the fragment's life. It is null
     * until then, which onCreateView and doSort check for.
     */
    private WorkOrderListAdapter mWorkorderAdapter;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The adapter may not exist yet here. When it does, the list scrolls to its selected row
        // so a preselected work order is in view.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (mWorkorderAdapter != null) {
            setScrollPos(mWorkorderAdapter.selectedItemPosition());
        }
        return v;
    }

    @Override
    protected SugarRecord getRecordByName(String name) {
        // Names typed by the user are matched against work-order numbers.
        return DBWorkOrderHelper.getWorkOrderByNumber(name);
    }

    @Override
    protected AbstractRadioSelectorCursorAdapter getRadioSelectCursorAdapter() {
        // Built on the first call only, with the comparator for the last chosen sort type and the
        // current selected id. Later calls return the same instance, so its sort order and
        // selection persist.
        if (mWorkorderAdapter == null) {
            mWorkorderAdapter = new WorkOrderListAdapter(VerifiedMobileApplication.getContext(), AutoCompleteWorkOrder.getComparatorString(getLastSortType(), true), onAdapterClick, getSelectedItemID());
        }
        return mWorkorderAdapter;
    }

    @Override
    protected void storeSelectedResult(final int selectedItemID) {
        // An id with no matching work order, or missing context data, leaves the stored selection
        // unchanged.
        WorkOrder workorderRecord = DBWorkOrderHelper.getWorkOrderById(selectedItemID);
        ContextData prefs = ContextData.getMyContextData();
        if (workorderRecord != null && prefs != null) {
            prefs.setWorkOrder(workorderRecord);
        }
    }

    @Override
    protected int getItemId(final SugarRecord record) {
        // Records that are not work orders, including null, yield 0.
        int i = 0;
        if (record instanceof WorkOrder) {
            WorkOrder workOrder = (WorkOrder) record;
            i = workOrder.workorder_id;
        }
        return i;
    }

    @Override
    protected void createNewItem(final String enteredText, final CustomDialog thisDialog) {
        // The name is read back from the dialog and sent as the work-order number of the new album
        // request.
        createPhotoSet(thisDialog.getEnteredText(), thisDialog);
    }

    @Override
    public CustomDialog getSortDialog() {
        // Offers four sort choices, by name and by creation date in both directions, followed by
        // cancel and sort buttons.
        return
                CustomDialog.newRadioInstance("sort",
                        DBResourceHelper.getLocaleString(R.string.sorting_options),
                        DBResourceHelper.getLocaleString(R.string.photoset_name_asc),
                        DBResourceHelper.getLocaleString(R.string.photoset_name_desc),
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
        return CustomDialog.newTextEntry(DBResourceHelper.getLocaleString(R.string.new_photoset),
                DBResourceHelper.getLocaleString(R.string.enter_name_new_photoset),
                DBResourceHelper.getLocaleString(R.string.cancel),
                DBResourceHelper.getLocaleString(R.string.save));
    }

    @Override
    protected SyncLogObjectType getListObjectType() {
        return SyncLogObjectType.WorkOrder;
    }

    @Override
    public void doSort(final ListSortTypes.SortType sortType) {
        // The adapter is changed on the UI thread, whichever thread calls this.
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sortType == null) {
                    getSortDialog().dismiss();

                } else if (mWorkorderAdapter != null) {
                    // Uses the same comparator builder as at construction, so a re-sort matches
                    // what a fresh adapter with this sort type would show.
                    mWorkorderAdapter.sort(AutoCompleteWorkOrder.getComparatorString(sortType, true));
                }
            }
        });
    }

    /**
     * Network replies come back through the two listeners. Success closes the dialog, refreshes
     * the list and then selects the new row by the id in the reply. Failure does not dismiss the
     * dialog and shows an error alert.
     */
    private void createPhotoSet(final String workorderNumber, final CustomDialog dialog) {
        Response.Listener<WorkOrderModel> listener = new Response.Listener<WorkOrderModel>() {
            @Override
            public void onResponse(final WorkOrderModel response) {
                dialog.dismiss();
                // The list is reloaded before the selection is set, so the selection refers to a
                // row the list now holds.
                mWorkorderAdapter.reloadAfterItemAdded();
                if (response != null) {
                    setSelectedItemID(response.id);
                }
            }

            @Override
            public void onResponseWithStatusCode(final WorkOrderModel response, final int statusCode) {
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                showErrorAlert(R.string.error_creating_the_photoset, R.string.error_creating_photoset);
            }
        };

        NetworkManager.getInstance(VerifiedMobileApplication.getContext()).postAlbumRequest(workorderNumber, listener, errorListener);
    }

}
