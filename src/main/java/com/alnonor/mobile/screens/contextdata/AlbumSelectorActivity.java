/*
 * Hosts the album selection fragment and connects the shared selection screen's hooks to it.
 * Saving asks the fragment to store its choice, the create action depends on a permission, and the
 * title and help point at the photo-set pages. The fragment is looked up in the container first
 * and is only built when none was restored.
 */
package com.alnonor.mobile.screens.contextdata;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;

import com.fohlder.mobile.R;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.tools.PermissionManager;
import com.alnonor.mobile.utils.UrlHelper;

public class AlbumSelectorActivity extends CDSelectActivity {
    private AlbumSelectFragment mFragment;

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    protected final boolean isCreateAllowed() {
        // When this is false, the base activity removes the create item from the menu.
        return PermissionManager.getInstance().hasPermApiPhotosetAccountCreate();
    }

    @Override
    protected final void doSave() {
        // Until getFragment has run there is no fragment, and saving does nothing.
        if (mFragment != null) {
            mFragment.storeSelectedResult();
        }
    }

    @Override
    protected final Fragment getFragment() {
        if (mFragment == null) {
            // A fragment restored with the activity is the one shown, so it is kept.
            mFragment = (AlbumSelectFragment) getSupportFragmentManager().findFragmentById(R.id.main_container);
        }
        if (mFragment == null) {
            // Built for the album type with the activity's selected id. The cast expects that type
            // to produce an AlbumSelectFragment.
            mFragment = (AlbumSelectFragment) CDSelectFragment.newInstance(CDSelectFragment.SingleSelectType.Album, getSelectedID(), 0);
        }
        return mFragment;
    }

    @Override
    protected String getActivityTitle() {
        return DBResourceHelper.getLocaleString(R.string.select_photoset);
    }

    @Override
    protected String getHelpURL() {
        return UrlHelper.getHelpUrl(UrlHelper.HelpPage.PhotoSet);
    }
}
