/*
 * Shows the account's photo sets in an expandable list through a cursor adapter, and adds two menu
 * actions: opening the albums help page in a browser, and switching whether empty photo sets are
 * listed. The adapter is created when the base class asks for it in setListAdapter, and reloadList
 * and doSort then delegate to it. The empty-set switch lives in the adapter's allowEmpty flag,
 * which is read each time a new cursor is built. Choosing to add photos to a set opens a confirm
 * dialog; on confirm, it points the shared ContextData at that set's work order and opens the
 * capture screen.
 */
package com.alnonor.mobile.screens.expandablelistview;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import com.fohlder.mobile.R;
import com.alnonor.mobile.ListAdapter.ListSortTypes;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.DBPhotoHelper;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.db.DBWorkOrderHelper;
import com.alnonor.mobile.db.sugarorm.ContextData;
import com.alnonor.mobile.db.sugarorm.WorkOrder;
import com.alnonor.mobile.screens.contextdata.ContextDataActivity;
import com.alnonor.mobile.screens.customview.CustomDialog;
import com.alnonor.mobile.screens.dashboard.AlbumViewCursorAdapter;
import com.alnonor.mobile.screens.playback.PhotoGridFragment;
import com.alnonor.mobile.utils.UrlHelper;

public class AccountPhotosFragment extends ListViewFragment {

    private AccountPhotosetsAdapter adapter;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.albums_view_account, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_help:
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(UrlHelper.getHelpUrl(UrlHelper.HelpPage.AlbumsView)));
                    startActivity(browserIntent);
                }
                catch(Exception ex)
                {
                    // Any failure in building the help URL or starting the browser is only logged,
                    // tagged with the menu item's resource entry name, so the fragment stays open.
                    Log.e("AccountPhotosFragment", String.format("onOptionsItemSelected (%1$s)", getResources().getResourceEntryName(item.getItemId())), ex);
                }
                break;
            case R.id.action_toggle_empty_albums:
                // The menu item is updated from the flag's value before it is flipped, so it
                // always names the action the next tap will do: with empty sets shown (true), it
                // switches to the hide state below and now offers "show".
                toggleShowHideEmptyState(item, adapter.isAllowEmpty());
                adapter.setAllowEmpty(!adapter.isAllowEmpty());
                break;
        }
        // Both handled items still fall through to super, and its return value is passed on for
        // every item.
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * A true argument means empty sets are about to be hidden, so the icon and title offer showing
     * them again; false does the opposite.
     */
    private void toggleShowHideEmptyState(MenuItem item, boolean setShowEmpty) {
        if (setShowEmpty){
            item.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_show_eyeball));
            item.setTitle(DBResourceHelper.getLocaleString(R.string.show_empty_photosets) );
        } else {
            item.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_hide_eyeball));
            item.setTitle(DBResourceHelper.getLocaleString(R.string.hide_empty_photosets) );
        }
    }

    @Override
    protected void setListAdapter(ExpandableListView mListView) {
        adapter = new AccountPhotosetsAdapter(getActivity());
        mListView.setAdapter(adapter);
    }

    @Override
    protected void reloadList() {
        // adapter stays null until the base class has called setListAdapter, so a reload before
        // that does nothing.
        if (adapter != null)
            adapter.requery();
    }

    @Override
    protected void doSort(ListSortTypes.SortType sortType) {
        adapter.doSort(sortType);
    }

    private class AccountPhotosetsAdapter extends AlbumViewCursorAdapter {

        private static final boolean DEFAULT_ALLOW_EMPTY = true;
        /**
         * Read by getNewCursor, so a change reaches the list only when a new cursor is built, as
         * setAllowEmpty forces.
         */
        private boolean allowEmpty = DEFAULT_ALLOW_EMPTY;

        public AccountPhotosetsAdapter(Context context) {
            // The literal true here matches DEFAULT_ALLOW_EMPTY; the allowEmpty field can't be
            // used in the super call because fields are only initialised after the super
            // constructor returns.
            super(context, DBPhotoHelper.getAccountPhotosetsCursor(true, ListSortTypes.SortType.SortTypeGeneric_Latest_Oldest), PhotoGridFragment.FragmentType.Account);
        }

        @Override
        protected Cursor getNewCursor(ListSortTypes.SortType sortType) {
            // Every new cursor, whatever the sort, is filtered by the current allowEmpty flag.
            return DBPhotoHelper.getAccountPhotosetsCursor(allowEmpty, sortType);
        }

        @Override
        protected void addPhotosTo(long workorderId) {
            final WorkOrder workOrder = DBWorkOrderHelper.getWorkOrderById(workorderId);
            // An id with no stored work order is ignored silently, with no dialog.
            if (workOrder != null) {
                CustomDialog customDialog = CustomDialog.newInstance("grey_dialog", DBResourceHelper.getLocaleString(R.string.add_more_photos_to), workOrder.workorder_number, null, DBResourceHelper.getLocaleString(R.string.cancel), DBResourceHelper.getLocaleString(R.string.confirm));
                customDialog.setAllOnClickListener(new CustomDialog.DialogListener() {
                    @Override
                    public void onFirstBtnClicked(CustomDialog thisDialog) {
                        // First button is Cancel: it only closes the dialog.
                        thisDialog.dismiss();
                    }

                    @Override
                    public void onSecondBtnClicked(CustomDialog thisDialog) {
                        thisDialog.dismiss();
                        ContextData contextData = ContextData.getMyContextData();
                        // The shared context is cleared before the work order is set, so nothing
                        // from an earlier capture carries over into the screen opened next.
                        contextData.clear();
                        contextData.setWorkOrder(workOrder);
                        VerifiedMobileApplication.showPhotoData(getActivity(), ContextDataActivity.class);
                    }

                });
                customDialog.show(getActivity().getSupportFragmentManager(), "add_photos" );
            }
        }

        @Override
        protected Cursor getPhotosCursor(long photoSetId) {
            return DBPhotoHelper.getAccountPhotosCursor(photoSetId);
        }

        public void setAllowEmpty(boolean allowEmpty) {
            this.allowEmpty = allowEmpty;
            // Requerying right away rebuilds the cursor with the new filter, so the list updates
            // without a separate reload.
            this.requery();
        }

        public boolean isAllowEmpty() {
            return allowEmpty;
        }
    }
}
