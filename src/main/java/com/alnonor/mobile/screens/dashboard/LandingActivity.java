/*
 * Main screen holding a toolbar, a navigation drawer and one fragment container. The drawer
 * fragment reports choices through onNavigationDrawerItemSelected. Items with a fragment class
 * replace the container's content after the back stack is cleared; items without one are handled
 * here (help opens in a browser, logout shows a confirmation dialog, anything else shows a toast).
 * An item forced through the launching intent is read in onCreate and selected once in onResume,
 * after the drawer has been set up. restoreActionBar keeps the title and the home indicator in
 * step with the back stack depth.
 */
package com.alnonor.mobile.screens.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fohlder.mobile.R;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.db.DBUploadHelper;
import com.alnonor.mobile.db.sugarorm.Photo;
import com.alnonor.mobile.preferences.PrefsFragment;
import com.alnonor.mobile.screens.customview.CustomDialog;
import com.alnonor.mobile.screens.uploadmanager.PhotoUploadListener;
import com.alnonor.mobile.utils.Toaster;
import com.alnonor.mobile.utils.UrlHelper;

public class LandingActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks
{
    /**
     * The extra's value must be a serialized NavigationMenuItem, which is cast back in onCreate.
     */
    public static final String INTENT_KEY_NAVIGATION_ITEM = "landing_activity_force_navigation_item";
    /**
     * The logout dialog now on screen; its button listeners dismiss it through this field.
     */
    CustomDialog mDialog;
    private NavigationDrawerFragment mNavigationDrawerFragment;
    private CharSequence mTitle;
    private TextView mTitleView;
    private Activity mActivity;
    private DrawerLayout mDrawerLayout;
    private VerifiedToolbar mToolbar;
    /**
     * -1 means nothing is selected yet; selecting the position already shown does nothing.
     */
    private int mSelectedDrawerIndex = -1;
    /**
     * Pending forced selection, applied and cleared in onResume.
     */
    private NavigationDrawerFragment.NavigationMenuItem mForceNavigationItem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        mForceNavigationItem = null;

        mActivity = this;

        Intent intent = getIntent();
        if (intent.hasExtra(INTENT_KEY_NAVIGATION_ITEM))
        {
            mForceNavigationItem = (NavigationDrawerFragment.NavigationMenuItem) intent.getSerializableExtra(INTENT_KEY_NAVIGATION_ITEM);
        }

        // Window features must be requested before super.onCreate and setContentView.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mToolbar = (VerifiedToolbar) findViewById(R.id.verified_toolbar);
        setSupportActionBar(mToolbar);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The toolbar's navigation icon opens the drawer from the left.
        mToolbar.setNavigationIcon(R.drawable.ic_gen_menu);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        // The drawer fragment comes from the layout and must be set up with the drawer layout and
        // container before any item is selected.
        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        mTitle = getTitle();

        mTitleView = (TextView) findViewById(R.id.toolbar_title);
        mTitleView.setText(mTitle);

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));
        mNavigationDrawerFragment.setFragmentContainer((FrameLayout) findViewById(R.id.container));
    }

    @Override
    public boolean supportRequestWindowFeature(int featureId)
    {
        return super.supportRequestWindowFeature(featureId);
    }

    @Override
    public void onNavigationDrawerItemSelected(int position, NavigationDrawerFragment.NavigationMenuItem navigationMenuItem, String title, Class fragmentClass)
    {
        // A null fragment class means the item is handled in this activity rather than loaded as a
        // fragment.
        if (fragmentClass == null)
        {
            // Special case where menu item is not implemented as a Fragment class.
            // We'll handle directly here:
            switch (navigationMenuItem)
            {
                case Help:
                    // Build and launch the intent:
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(UrlHelper.getHelpUrl(UrlHelper.HelpPage.General)));
                    startActivity(browserIntent);
                    break;

                case Logout:
                    logout();
                    break;

                default:
                    // Any other item without a fragment only shows a placeholder toast.
                    Toaster.showToast(this, "This feature will be implemented soon");
            }
        }
        else if (mSelectedDrawerIndex != position)
        {
            mSelectedDrawerIndex = position;
            mTitle = title;
            setTitle(mTitle);

            // create the fragment...
            Fragment fragmentToLoad = new PrefsFragment();
            try
            {
                fragmentToLoad = (Fragment) fragmentClass.newInstance();
            }
            catch (Exception e)
            {
                // Use the default that we've already set up, here.
            }

            if (fragmentToLoad != null)
            {
                loadFragment(fragmentToLoad, title, true);
            }
        }
    }

    /**
     * With clearBackStack set, every entry is popped before the replacement is added, so after
     * top-level navigation the stack holds one entry named by the title.
     */
    private void loadFragment(Fragment fragmentToLoad, String title, boolean clearBackStack)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (clearBackStack)
        {
            // Need to pop off anything on the stack before we launch our new fragment:
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        transaction.replace(R.id.container, fragmentToLoad);
        transaction.addToBackStack(title);
        transaction.commit();

        restoreActionBar();
    }

    /**
     * Removes the fragment with the given tag and pops the top back stack entry; does nothing when
     * no fragment has that tag.
     */
    private void popFragmentWithTag(String fragmentTag)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
        if (fragment != null)
        {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(fragment).commit();
            fragmentManager.popBackStack();
        }
    }

    /**
     * Redraws the title in the toolbar's own text view instead of the action bar title.
     */
    public void restoreActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowTitleEnabled(false);

            if (mTitleView != null)
            {
                mTitleView.setText(mTitle);
            }

            // With one entry (a top-level screen) the menu icon is shown; with two or more the
            // theme's default up indicator is used.
            if (getSupportFragmentManager().getBackStackEntryCount() > 1)
            {
                actionBar.setHomeAsUpIndicator(null);
            }
            else
            {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_gen_menu);
            }

            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Returns the toolbar view from the layout.
     */
    public final View getActionBarView()
    {
        return findViewById(R.id.verified_toolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean result;

        // With the drawer closed the bar is restored and the menu reported as handled; with it
        // open the default handling is used.
        if (!mNavigationDrawerFragment.isDrawerOpen())
        {
            restoreActionBar();
            result = true;
        }
        else
        {
            result = super.onCreateOptionsMenu(menu);
        }

        return result;
    }

    @Override
    public void onBackPressed()
    {
        // Back only pops when more than one entry is stacked; on a top-level screen it neither
        // pops nor finishes the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1)
        {
            super.onBackPressed();
        }

        restoreActionBar();
    }

    /**
     * Trigger the 'Are you sure?' overlay and handle the various cases for logout (confirmed, cancelled).
     */
    private void logout()
    {
        // When photos are waiting to be uploaded, the dialog offers upload instead of logout and
        // does not log out.
        if (DBUploadHelper.hasPhotosForUpload())
        {
            mDialog = CustomDialog.newInstance(
                    "red_dialog",
                    DBResourceHelper.getLocaleString(R.string.upload_pending),
                    DBResourceHelper.getLocaleString(R.string.error_cannot_log_out),
                    null,
                    DBResourceHelper.getLocaleString(R.string.cancel),
                    DBResourceHelper.getLocaleString(R.string.upload_now));
            mDialog.setAllOnClickListener(new CustomDialog.DialogListener()
            {
                @Override
                public void onFirstBtnClicked(CustomDialog thisDialog)
                {
                    mDialog.dismiss();
                }

                @Override
                public void onSecondBtnClicked(CustomDialog thisDialog)
                {
                    // Starts the upload and closes the dialog; the user stays logged in.
                    startPhotoUpload();
                    mDialog.dismiss();
                }
            });
        }
        else
        {
            mDialog = CustomDialog.newInstance(
                    "red_dialog",
                    DBResourceHelper.getLocaleString(R.string.end_session),
                    DBResourceHelper.getLocaleString(R.string.confirm_log_out),
                    null,
                    DBResourceHelper.getLocaleString(R.string.cancel),
                    DBResourceHelper.getLocaleString(R.string.confirm));
            mDialog.setAllOnClickListener(new CustomDialog.DialogListener()
            {
                @Override
                public void onFirstBtnClicked(CustomDialog thisDialog)
                {
                    mDialog.dismiss();
                }

                @Override
                public void onSecondBtnClicked(CustomDialog thisDialog)
                {
                    // Logs out through the application, then finishes this activity.
                    VerifiedMobileApplication.logout(LandingActivity.this);
                    finish();
                }
            });
        }

        mDialog.show(getSupportFragmentManager(), "LogoutDialog");
    }

    /**
     * The upload listener acts only on limit-exceeded; success, failure, connectivity and refresh
     * callbacks do nothing.
     */
    private void startPhotoUpload()
    {
        PhotoUploadListener uploaderCallback = new PhotoUploadListener()
        {
            @Override
            public void onUploadSuccess(int code, Photo response)
            {
                if (!DBUploadHelper.hasPhotosForUpload())
                {
                }
            }

            @Override
            public void onUploadFail(int code, String reasonPhrase)
            {
            }

            @Override
            public void onLimitExceeded(String limitType)
            {
                // Show the limit exceeded dialog for this limit type:
                CustomDialog customDialog = CustomDialog.newLimitExceededInstance(limitType);
                // The dialog tag is the limit type followed by "LimitExceeded", one tag per limit
                // type.
                customDialog.show(getSupportFragmentManager(), String.format("%1$sLimitExceeded", limitType));
            }

            @Override
            public void onConnectivityProblem()
            {
            }

            @Override
            public void refresh()
            {
            }
        };

        VerifiedMobileApplication.startPhotoUpload(uploaderCallback);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (mForceNavigationItem != null)
        {
            // selectItem takes getPosition minus one, so a position of 3 selects index 2; the
            // field is cleared so later resumes don't select it again.
            mNavigationDrawerFragment.selectItem(mForceNavigationItem.getPosition() - 1);
            mForceNavigationItem = null;
        }
    }
}
