package com.alnonor.mobile.ui;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

/**
 * Base class of the app's screens. It adds small helpers for logging and the action bar. Both
 * action bar helpers do nothing when the activity has no action bar (yet), e.g. under a
 * NoActionBar theme before setSupportActionBar.
 */
public abstract class GoogleAnalyticsActivity extends AppCompatActivity {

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
