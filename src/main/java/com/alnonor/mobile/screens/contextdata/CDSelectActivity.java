/*
 * Base activity for the context-data selection screens. It reads the preselected id from saved
 * state or the launching intent, places the subclass's fragment in the main container, and builds
 * a menu with search, sort, create and help. Menu and search actions are forwarded to whichever
 * SearchResultsOwner last registered through setSearchOwner. That reference is static and weak, so
 * it is shared by every instance, and a collected owner makes an action log and do nothing.
 * Leaving by back or by the home button saves through the subclass's doSave and then finishes.
 */
package com.alnonor.mobile.screens.contextdata;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import com.fohlder.mobile.R;
import com.alnonor.mobile.ListAdapter.ListSortTypes;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.screens.customview.CustomDialog;
import com.alnonor.mobile.ui.GoogleAnalyticsActivity;
import com.alnonor.mobile.utils.UrlHelper;

import java.lang.ref.WeakReference;

public abstract class CDSelectActivity extends GoogleAnalyticsActivity {
    public static final String BUNDLE_KEY_SELECTED_ID = "bundle_key_selected_id";
    /**
     * Static, so the latest registration from any screen replaces earlier ones. Weak, so holding
     * it does not keep the owner alive.
     */
    private static WeakReference<SearchResultsOwner> mSearchOwner;
    SearchView mSearchView;
    /**
     * Stays 0 when no id was passed in.
     */
    private int selectedID;

    public void setSearchOwner(final SearchResultsOwner owner) {
        mSearchOwner = new WeakReference<>(owner);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // A first launch reads the intent extras. After recreation it reads the saved state, which
        // holds the id written in onSaveInstanceState.
        Bundle args = savedInstanceState == null && getIntent() != null ? getIntent().getExtras() : savedInstanceState;
        super.onCreate(args);

        if (args != null) {
            setSelectedID(args.getInt(BUNDLE_KEY_SELECTED_ID, 0));
        }
        setContentView(R.layout.activity_cdselect);

        // A fragment restored with the activity is already in the container, and getFragment
        // returns it; only a new one is added.
        Fragment fragment = getFragment();
        if (!fragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().add(R.id.main_container, fragment).commit();
        }
        showHomeAsUp();

        if (getIntent() != null) {
            // A search intent that arrives with the launch is applied at once; later ones come
            // through onNewIntent.
            handleIntent(getIntent());
        }

        setTitle(getActivityTitle());
    }


    @Override
    public void onBackPressed() {
        saveSelection();
        super.onBackPressed();
    }

    /**
     * Back and home both come through here, so each saves the selection before closing.
     */
    public void saveSelection() {
        hideKeyboard();
        doSave();
        finish();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key onCreate reads, which keeps the selection across recreation.
        outState.putInt(BUNDLE_KEY_SELECTED_ID, getSelectedID());
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) VerifiedMobileApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // mSearchView is only set in onCreateOptionsMenu, so this relies on the menu having been
        // created.
        imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
    }


    @Override
    protected final void onNewIntent(final Intent intent) {
        handleIntent(intent);
    }

    private void handleIntent(final Intent intent) {
        // Only search intents are acted on; other intents are ignored.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            doSearch(query);
        }
    }

    private void doSearch(final String query) {
        // The forwarding methods below follow this pattern. With no owner registered, or an owner
        // already collected, they only log; otherwise the call goes to the owner.
        if (mSearchOwner == null) {
            log_d("no owner");
        } else if (mSearchOwner.get() == null) {
            log_d("stale reference");
        } else {
            mSearchOwner.get().doSearch(query);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        getMenuInflater().inflate(R.menu.cd_single_select, menu);
        mSearchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        // Filters on every keystroke. Submitting also collapses the search view. Collapsing clears
        // the text, which reports an empty query, so the submitted query is applied after it.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                mSearchView.onActionViewCollapsed();
                doSearch(query);
                // Returning false leaves the search view's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                doSearch(newText);
                return false;
            }
        });

        // The create item is removed from the menu entirely rather than disabled.
        if (!isCreateAllowed()) {
            menu.removeItem(R.id.menu_create);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                saveSelection();
                return true;
            case R.id.menu_create:
                doCreate();
                return true;
            case R.id.menu_sort:
                doSort();
                return true;
            case R.id.menu_help:
                showHelp(getHelpURL());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showHelp(String helpURL) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(helpURL));
        startActivity(browserIntent);
    }

    protected void doSort() {
        if (mSearchOwner == null) {
            log_d("no owner");
        } else if (mSearchOwner.get() == null) {
            log_d("stale reference");
        } else {
            CustomDialog dialog = mSearchOwner.get().getSortDialog();
            // The first button dismisses without sorting. The second applies the dialog's chosen
            // sort type and then dismisses.
            dialog.setAllOnClickListener(new CustomDialog.DialogListener() {
                @Override
                public void onFirstBtnClicked(final CustomDialog thisDialog) {
                    thisDialog.dismiss();
                }

                @Override
                public void onSecondBtnClicked(final CustomDialog thisDialog) {
                    doSort(thisDialog.getSortType());
                    thisDialog.dismiss();
                }
            });
            // The dialog is tagged with the concrete activity's class name.
            dialog.show(getSupportFragmentManager(), this.getClass().getName());
        }
    }

    private void doSort(final ListSortTypes.SortType sortType) {
        if (mSearchOwner == null) {
            log_d("no owner");
        } else if (mSearchOwner.get() == null) {
            log_d("stale reference");
        } else {
            mSearchOwner.get().doSort(sortType);
        }
    }

    protected String getHelpURL() {
        if (mSearchOwner == null) {
            log_d("no owner");
        } else if (mSearchOwner.get() == null) {
            log_d("stale reference");
        } else {
            return mSearchOwner.get().getHelpUrl();
        }
        // Without a live owner, the general context-data help page is used.
        return UrlHelper.getHelpUrl(UrlHelper.HelpPage.ContextData);
    }

    protected void doCreate() {
        if (mSearchOwner == null) {
            log_d("no owner");
        } else if (mSearchOwner.get() == null) {
            log_d("stale reference");
        } else {
            mSearchOwner.get().doCreate();
        }
    }

    public int getSelectedID() {
        return selectedID;
    }

    public void setSelectedID(final int selectedID) {
        this.selectedID = selectedID;
    }

    protected abstract boolean isCreateAllowed();

    protected abstract void doSave();

    protected abstract Fragment getFragment();

    protected abstract String getActivityTitle();

    public interface SearchResultsOwner {
        void doSearch(String query);

        void doSort(ListSortTypes.SortType sortType);

        void doCreate();

        String getHelpUrl();

        CustomDialog getSortDialog();
    }

}
