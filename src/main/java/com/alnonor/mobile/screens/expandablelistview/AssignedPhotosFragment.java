/*
 * Shows the photo sets assigned to one account, with an account spinner above the list. Choosing
 * an account calls setAccountId, which stores the id in mAccountId and, if the list adapter
 * exists, gives it to that adapter, which changes its own id and requeries. setListAdapter builds
 * the adapter from whatever id is stored then (-1 until an account is chosen), so the choice is
 * kept whichever of the two comes first. Sorting and reloading go straight to the adapter.
 */
package com.alnonor.mobile.screens.expandablelistview;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fohlder.mobile.R;
import com.alnonor.mobile.ListAdapter.ListSortTypes;
import com.alnonor.mobile.db.DBAccountHelper;
import com.alnonor.mobile.db.DBPhotoHelper;
import com.alnonor.mobile.db.sugarorm.Account;
import com.alnonor.mobile.screens.dashboard.AlbumViewCursorAdapter;
import com.alnonor.mobile.screens.playback.PhotoGridFragment;
import com.alnonor.mobile.utils.UrlHelper;

import java.util.ArrayList;
import java.util.List;

public class AssignedPhotosFragment extends ListViewFragment{
    private AlbumViewCursorAdapter adapter;
    /**
     * Stays -1 until an account is picked in the spinner. It is read when setListAdapter builds
     * the adapter.
     */
    private int mAccountId = -1;
    /**
     * Kept in the same order as the spinner's entries, so a spinner position indexes straight into
     * this list; entries may be null.
     */
    private List<Account> mAccounts;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.albums_view_assigned, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_help:
                try {
                    Intent browserIntent = new Intent(
                            Intent.ACTION_VIEW, Uri.parse(UrlHelper.getHelpUrl(UrlHelper.HelpPage.SharedWithMeView)));
                    startActivity(browserIntent);
                } catch (Exception ex) {
                    // Starting the browser intent can throw; the failure is logged with the item's
                    // resource entry name and the menu keeps working.
                    Log.e("AccountPhotosFragment", String.format("onOptionsItemSelected (%1$s)", getResources().getResourceEntryName(item.getItemId())), ex);
                }
                break;
        }
        // Reached for the help item too, so the superclass sees every selection.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);

        final Spinner mSpinner;
        LinearLayout spinnerContainer = (LinearLayout) v.findViewById(R.id.spinner_container);
        spinnerContainer.setVisibility(View.VISIBLE);

        mSpinner = (Spinner) v.findViewById(R.id.users_spinner);
        initSpinner(mSpinner);

        return v;
    }

    private void initSpinner(Spinner mSpinner){
        mAccounts = DBAccountHelper.getAccounts();

        List<String> accounts = new ArrayList<>();
        for(Account account : mAccounts) {
            // A null account still gets a row, with a null name, so names stay aligned with
            // mAccounts by position.
            String name = account != null ? account.account_name : null;
            accounts.add(name);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getActivity(), R.layout.dropdown_layout, accounts);
        mSpinner.setAdapter(adapter);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        mSpinner.setSelection(0);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The spinner's first child is the view showing the current choice; its text is
                // set to black on each selection.
                TextView selectedText = (TextView) parentView.getChildAt(0);
                selectedText.setTextColor(Color.BLACK);

                if (mAccounts != null) {
                    Account account = mAccounts.get(position);

                    if (account != null) {
                        // Picking the row of a null account leaves the current account unchanged.
                        setAccountId(account.account_id);
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
    }

    protected void setListAdapter(ExpandableListView mListView){
        // Built with the id stored so far; later account changes reach it through setAccountId.
        adapter = new AssignedPhotosetsAdapter(getActivity(), mListView, mAccountId);
        mListView.setAdapter(adapter);
    }

    protected void reloadList(){
        if (adapter != null){
            adapter.requery();
        }
    }

    protected void doSort(ListSortTypes.SortType sortType){
        // Needs setListAdapter to have run first, because adapter is used here without a null
        // check.
        adapter.doSort(sortType);
    }

    private class AssignedPhotosetsAdapter extends AlbumViewCursorAdapter {
        private int accountId;

        public AssignedPhotosetsAdapter(Context context, ListView mListView, int accountId) {
            // The first cursor always uses the latest-to-oldest sort; other sorts come through
            // getNewCursor.
            super(context, DBPhotoHelper.getAssignedPhotoSetsCursor(accountId, ListSortTypes.SortType.SortTypeGeneric_Latest_Oldest), PhotoGridFragment.FragmentType.Assigned);
            this.accountId = accountId;
        }

        @Override
        protected Cursor getNewCursor(ListSortTypes.SortType sortType) {
            return DBPhotoHelper.getAssignedPhotoSetsCursor(accountId, sortType);
        }

        @Override
        protected void addPhotosTo(long workorderId) {
        }

        @Override
        protected Cursor getPhotosCursor(long photoSetId) {
            return DBPhotoHelper.getAssignedPhotosCursor(photoSetId, accountId);
        }

        public void setAccountId(int accountId){
            this.accountId = accountId;
            // The id is stored before requery, so any cursor built during the requery through
            // getNewCursor or getPhotosCursor uses the new account.
            this.requery();
        }
    }

    public void setAccountId(int accountId){
        // Stored even when no adapter exists yet, so setListAdapter picks it up later.
        mAccountId = accountId;

        if (adapter != null && adapter instanceof AssignedPhotosetsAdapter){
            ((AssignedPhotosetsAdapter)adapter).setAccountId(accountId);
        }
    }
}
