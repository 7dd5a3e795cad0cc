/*
 * Hosts the photo grid screen. Callers build the launch intent with getStartActivityIntent, which
 * carries a photo id, a PhotoGridFragment.FragmentType and an options-icons flag derived from that
 * type. onCreate reads these back, installs the toolbar as the action bar with its navigation icon
 * acting as back, and adds a PhotoGridFragment to the container on first creation. loadFragment
 * and popFragmentWithTag let other code swap fragments in that container through the back stack,
 * and onMenuOpened uses the icons flag to show icons in the overflow menu.
 */
package com.alnonor.mobile.screens.playback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.fohlder.mobile.R;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.screens.dashboard.VerifiedToolbar;
import com.alnonor.mobile.ui.GoogleAnalyticsActivity;

import java.lang.reflect.Method;

/**
 *
 * Hosts a PhotoGridFragment for showing photos with a scrollable grid view.  This fragment
 * handles all the interactivity and implementation details around everything you could want to do with a list of photos
 */
public class PlaybackActivity extends GoogleAnalyticsActivity
{
    private static final String BUNDLE_KEY_FORCE_SHOW_OPTIONS_ICONS = "force_options_icons";
    private static final String BUNDLE_KEY_FRAGMENT_TYPE = "fragment_type";

    /**
     * Set in onCreate from the launch intent; true for every fragment type except Playback.
     */
    private boolean mForceIconsInOptionsMenu;

    private VerifiedToolbar mToolbar;
    private PhotoGridFragment mPlaybackFragment;
    private TextView mTitleView;
    private Activity mActivity;

    public boolean isForceIconsInOptionsMenu() {
        return mForceIconsInOptionsMenu;
    }

    public void setForceIconsInOptionsMenu(boolean forceIconsInOptionsMenu) {
        mForceIconsInOptionsMenu = forceIconsInOptionsMenu;
    }

    public static Intent getStartActivityIntent(Context context, long photoId, PhotoGridFragment.FragmentType type)
    {
        Intent intent = new Intent(context, PlaybackActivity.class);
        // The same literal key is read back in onCreate, so both must change together.
        intent.putExtra("BundleKey_PhotoId", photoId);
        // Playback gives false, so overflow icons stay hidden; any other type gives true.
        intent.putExtra(BUNDLE_KEY_FORCE_SHOW_OPTIONS_ICONS, !type.equals(PhotoGridFragment.FragmentType.Playback));

        // fragment type defines whether it allows for selections, or ask the fragment mode
        intent.putExtra(BUNDLE_KEY_FRAGMENT_TYPE,type);
        return intent;
    }
    public static void startActivity(Context context,final long photoId, PhotoGridFragment.FragmentType type)
    {
        Intent intent = getStartActivityIntent(context,photoId,type);
        context.startActivity(intent);
    }
    public PlaybackActivity() {
        super();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Forwarded so the grid fragment can adjust itself to the new configuration.
        if (mPlaybackFragment != null) {
            mPlaybackFragment.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mActivity = this;
        // The extras must come from getStartActivityIntent; a bare intent has no extras and
        // onCreate fails when it reads the photo id.
        Bundle extras = getIntent().getExtras();


        setContentView(R.layout.playback_activity);
        showHomeAsUp();
        setTitle(DBResourceHelper.getLocaleString(R.string.playback));
        mToolbar = (VerifiedToolbar)findViewById(R.id.verified_toolbar);
        setSupportActionBar(mToolbar);

        mToolbar.setNavigationIcon(R.drawable.ic_gen_carat);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.onBackPressed();
            }
        });

        ActionBar actionBar = getSupportActionBar();

        // The action bar title is hidden, so the text set above does not appear in the toolbar.
        if (actionBar != null) {
            actionBar.setShowHideAnimationEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // super simplistic case where someone has already selected a photo and wants to drill into it
        long photoIdToLaunch = extras.getLong("BundleKey_PhotoId");
        PhotoGridFragment.FragmentType type = (PhotoGridFragment.FragmentType)extras.getSerializable(BUNDLE_KEY_FRAGMENT_TYPE);

        mPlaybackFragment = PhotoGridFragment.newInstance(photoIdToLaunch, type);
        setForceIconsInOptionsMenu(extras.getBoolean(BUNDLE_KEY_FORCE_SHOW_OPTIONS_ICONS));

        // On recreation the framework restores the earlier fragment into the container, so adding
        // again would stack a second grid on top of it.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction().add(R.id.container, mPlaybackFragment).commit();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the home item is consumed; returning false for the others leaves them to fragments
        // and the framework.
        boolean result = false;
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                break;
        }

        return result;
    }

    public void loadFragment(Fragment fragmentToLoad, String title, boolean clearBackStack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Popping with a null name and the inclusive flag removes every back-stack entry before
        // the replacement is pushed.
        if(clearBackStack){
            fragmentManager.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        transaction.replace(R.id.container, fragmentToLoad);
        // The title is the back-stack entry name, and pressing back undoes this replace.
        transaction.addToBackStack(title);
        transaction.commit();
    }

    public void popFragmentWithTag(String fragmentTag){
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);

        // Does nothing when no fragment has that tag; otherwise it removes the fragment and also
        // pops the top back-stack entry.
        if(fragment != null){
            fragmentManager
                    .beginTransaction()
                    .remove(fragment)
                    .commit();
            fragmentManager.popBackStack();
        }
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
            // The check on the simple class name limits the reflection to MenuBuilder menus, and
            // setAccessible is needed because setOptionalIconsVisible is not public.
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod(
                            "setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, isForceIconsInOptionsMenu());
                } catch (NoSuchMethodException e) {
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return super.onMenuOpened(featureId, menu);
    }
}
