/*
 * Shows the upload manager screen: it sets up the toolbar with a localized title and a back carat
 * that calls onBackPressed, then places an UploadManagerFragment in the container.
 */
package com.alnonor.mobile.screens.uploadmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import com.fohlder.mobile.R;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.screens.dashboard.VerifiedToolbar;
import com.alnonor.mobile.ui.GoogleAnalyticsActivity;

public class UploadManagerActivity extends GoogleAnalyticsActivity {
    /**
     * Kept so the anonymous toolbar click listener can reach the activity.
     */
    private Activity mActivity;
    private VerifiedToolbar mToolbar;
    private CharSequence mTitle;
    private TextView     mTitleView;

    /**
     * Start this activity
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, UploadManagerActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        setContentView(R.layout.playback_activity);

        showHomeAsUp();

        setTitle(DBResourceHelper.getLocaleString(R.string.upload_manager));

        // A fragment is built on every onCreate but only added on a first start; after recreation
        // the fragment manager restores the earlier one, so no duplicate is added.
        UploadManagerFragment uploadManagerFragment = new UploadManagerFragment();

        mToolbar = (VerifiedToolbar) findViewById(R.id.verified_toolbar);
        this.setSupportActionBar(mToolbar);

        // Remove title in the action bar.
        ActionBar actionBar  = this.getSupportActionBar();
        // The action bar's own title and home icon are hidden because the title is drawn in the
        // toolbar_title view below.
        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }

        mToolbar.setNavigationIcon(R.drawable.ic_gen_carat);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.onBackPressed();
            }
        });

        // The same localized string passed to setTitle is shown in the custom title view.
        mTitle = DBResourceHelper.getLocaleString(R.string.upload_manager);
        mTitleView = (TextView) findViewById(R.id.toolbar_title);
        mTitleView.setText(mTitle);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, uploadManagerFragment).commit();
        }
    }
}
