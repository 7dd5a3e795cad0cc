/*
 * Hosts the tag selection screen: it supplies the TagSelectFragment, saves its selection in
 * doSave, and adds a reset menu action behind a confirmation dialog. The fragment is either the
 * one already in the main container or a new one seeded with the photo_tag_id values of the
 * current ContextData tags. Creating new tags is offered only when PermissionManager grants the
 * photo-tag create permission.
 */
package com.alnonor.mobile.screens.contextdata;

import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.fohlder.mobile.R;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.db.sugarorm.ContextData;
import com.alnonor.mobile.db.sugarorm.PhotoTag;
import com.alnonor.mobile.screens.customview.CustomDialog;
import com.alnonor.mobile.tools.PermissionManager;
import com.alnonor.mobile.utils.UrlHelper;

import java.util.List;

public class TagSelectorActivity extends CDSelectActivity {
    /**
     * This one instance is shared by getFragment, doSave and the reset confirmation.
     */
    private TagSelectFragment mFragment;

    @Override
    protected boolean isCreateAllowed(){
        return PermissionManager.getInstance().hasPermApiPhototagAccountCreate();
    }

    @Override
    protected void doSave(){
        if(mFragment != null) {
            // Does nothing if no fragment has been obtained yet.
            mFragment.storeSelectedResult();
        }
    }

    @Override
    protected Fragment getFragment(){

        // The fragment is cached so that doSave and the reset action act on the same instance that
        // is shown. A fragment restored with the activity is the one shown, so it is kept.
        if(mFragment == null) {
            mFragment = (TagSelectFragment) getSupportFragmentManager().findFragmentById(R.id.main_container);
        }
        if(mFragment != null) {
            return mFragment;
        }

        ContextData prefs = ContextData.getMyContextData();

        // Without ContextData no fragment is built and nothing is cached, so the next call tries
        // again.
        if(prefs == null){
            return null;
        }

        List<PhotoTag> photoTags = prefs.getPhotoTags();
        // Stays null when there is no tag list, and is passed to newInstance as null; tags with
        // ids 5 and 8 give [5, 8].
        int[] selectedIDs = null;

        if(photoTags != null) {

            selectedIDs = new int[photoTags.size()];

            for(int i = 0; i < photoTags.size(); i++) {
                selectedIDs[i] = photoTags.get(i).photo_tag_id;
            }
        }
        // newInstance must return a TagSelectFragment for MultiSelectType.Tags, or this cast
        // throws ClassCastException.
        mFragment = (TagSelectFragment) CDSelectFragment.newInstance(CDSelectFragment.MultiSelectType.Tags, selectedIDs);
        return mFragment;
    }

    @Override
    protected String getActivityTitle() {
        return DBResourceHelper.getLocaleString(R.string.select_tags);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The reset item goes in group 0 with order 1, next to whatever the superclass added.
        menu.add(0, R.id.reset_menu_item, 1, R.string.reset)
                .setIcon(R.drawable.ic_gen_overflow_reset);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retValue;

        // Only the reset item is handled here; every other item, such as home, falls through to
        // the superclass.
        switch(item.getItemId()){
            case R.id.reset_menu_item:
                resetTags();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;

        }
        return retValue;
    }

    /**
     * A body id of 0 means the dialog has no body text; the third text slot is always null.
     */
    protected void promptYesNo(int titleId, int body, int noId, int yesId, String tag, CustomDialog.DialogListener listener) {

        CustomDialog dialog = CustomDialog.newInstance("red_dialog", DBResourceHelper.getLocaleString(titleId),
                body == 0 ? null : DBResourceHelper.getLocaleString(body),
                null, DBResourceHelper.getLocaleString(noId), DBResourceHelper.getLocaleString(yesId));

        dialog.show(getSupportFragmentManager(), tag);
        // The listener is attached after show, so button clicks are routed only once the dialog is
        // displayed.
        dialog.setAllOnClickListener(listener);
    }

    protected void resetTags() {
        // The first button cancels and the second confirms, matching onFirstBtnClicked and
        // onSecondBtnClicked below.
        promptYesNo(R.string.reset_tags,
                R.string.confirm_clear_current,
                R.string.cancel,
                R.string.confirm,
                "confirmResetTags",
                new CustomDialog.DialogListener() {
                    @Override
                    public void onFirstBtnClicked(CustomDialog thisDialog) {
                        thisDialog.dismiss();
                    }

                    @Override
                    public void onSecondBtnClicked(CustomDialog thisDialog) {
                        // Only confirming clears the selection, by calling reset on the fragment.
                        mFragment.reset();
                        thisDialog.dismiss();
                    }
                });
    }

    @Override
    protected String getHelpURL(){
        return UrlHelper.getHelpUrl(UrlHelper.HelpPage.Tags);
    }
}
