package com.alnonor.mobile.ui;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;

/**
 * Base class of the app's screens. It adds small helpers for logging and the action bar. Both
 * action bar helpers do nothing when the activity has no action bar (yet), e.g. under a
 * NoActionBar theme before setSupportActionBar.
 */
public abstract class GoogleAnalyticsActivity extends AppCompatActivity {

    /**
     * True while the options menu is being built. Fragments that invalidate the menu from their
     * onCreateOptionsMenu would otherwise rebuild it on every frame.
     */
    private boolean mCreatingPanelMenu = false;

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        mCreatingPanelMenu = true;
        try {
            return super.onCreatePanelMenu(featureId, menu);
        } finally {
            mCreatingPanelMenu = false;
        }
    }

    @Override
    public void invalidateOptionsMenu() {
        if (!mCreatingPanelMenu) {
            super.invalidateOptionsMenu();
        }
    }

    /**
     * Debug log tagged with the subclass's simple name.
     */
    protected void log_d(String msg) {
        Log.d(getClass().getSimpleName(), msg);
    }

    protected void showHomeAsUp() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void hideActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }
}
