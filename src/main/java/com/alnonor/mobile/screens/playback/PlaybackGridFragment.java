/*
 * Shows stored photos in a grid with one section per work-order key, loading thumbnails and
 * full-size images from files on disk, and adds a delete workflow on top of PhotoGridFragment. A
 * three-state mode drives the action-bar button's label and whether delete mode is on; in delete
 * mode a trash button appears and is enabled only while photos are selected. Tapping trash opens a
 * confirmation whose second button deletes the selection and returns to Select mode. Most state
 * changes end by invalidating the options menu so inflateOptionsMenu rebuilds it from the current
 * mode and view.
 */
package com.alnonor.mobile.screens.playback;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.fohlder.mobile.R;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.DBPhotoHelper;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.db.sugarorm.Photo;
import com.alnonor.mobile.photo.ListPhoto;
import com.alnonor.mobile.screens.customview.CustomDialog;
import com.alnonor.mobile.ui.GoogleAnalyticsActivity;
import com.alnonor.mobile.ui.LoadingImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PlaybackGridFragment extends PhotoGridFragment {

    /**
     * Passed as the width argument to LoadingImageView.loadPhoto: the larger value for the
     * expanded photo, the smaller for grid tiles.
     */
    public static final int LARGE_IMAGE_WIDTH = 1536;
    public static final int THUMBNAIL_IMAGE_WIDTH = 200;

    private ImageButton mTrashButton;
    private ActionButton mInfoMenuItem;

    /**
     * Starts as Info; only Select and Cancel are ever assigned here, and onOptionsItemSelected
     * acts only in those two, so a tap in Info mode falls through to the base class.
     */
    private enum Mode {
        Select,
        Cancel,
        Info
    }

    Mode mCurrentMode = Mode.Info;

    /**
     * Builds one section per key from getWorkorderPKsForUpload, in the order returned, each
     * holding that key's photos without duplicates; no keys gives an empty list.
     */
    @Override
    ArrayList<PhotoSectionData> prepareSectionData()
    {
        // Create a PhotoSectionData object to provide data for each section:
        ArrayList<PhotoSectionData> sectionDataList = new ArrayList<PhotoSectionData>();

        List<Long> photoSetIds = DBPhotoHelper.getWorkorderPKsForUpload();
        for (Long photoSetId : photoSetIds)
        {
            PhotoSectionData sectionData = new PhotoSectionData();

            sectionData.photoSetId = photoSetId;
            List<Photo> photos = DBPhotoHelper.getPhotosExcludeDuplicates(photoSetId);

            sectionData.setData(photos);

            sectionDataList.add(sectionData);
        }

        return sectionDataList;
    }

    // Code relating to providing images to the adapter for display
    //
    @Override
    protected void loadImageFullsize(final LoadingImageView expandedImageView, Photo photoRecord)
    {
        // The path is built from the record's filepath and filename, wrapped as a file Uri, then
        // turned back into a plain path for loadPhoto.
        Uri fullScreenImageUri = getFullScreenPhotoUri(photoRecord);
        expandedImageView.loadPhoto(getActivity(), fullScreenImageUri.getPath(), LARGE_IMAGE_WIDTH);
    }

    @Override
    protected void loadImageThumbnail(LoadingImageView holder, Photo photoRecord)
    {
        Uri thumbnailPhotoUri = getThumbnailPhotoUri(photoRecord);
        holder.loadPhoto(getActivity(), thumbnailPhotoUri.getPath(), THUMBNAIL_IMAGE_WIDTH);
    }

    @Override
    protected Photo getPhotoRecord(long photoKey)
    {
        return DBPhotoHelper.getPhotoByPK(photoKey);
    }

    /**
     * Returns the row id, which getPhotoRecord looks up with getPhotoByPK, so the two must keep
     * using the same key.
     */
    @Override
    protected long getUniqueID(Photo photoRecord)
    {
        return photoRecord.getId();
    }

    private Uri getFullScreenPhotoUri(Photo photoRecord)
    {
        String canonicalPath = ListPhoto.buildFullsizeFilePath(photoRecord.filepath, photoRecord.filename);

        File thumbFile = new File(canonicalPath);
        return Uri.fromFile(thumbFile);
    }

    private Uri getThumbnailPhotoUri(Photo photoRecord)
    {
        String canonicalPath = ListPhoto.buildThumbnailPath(photoRecord.thumbnail_name);
        File thumbFile = new File(canonicalPath);
        return Uri.fromFile(thumbFile);
    }

    /**
     * Stores the menu's action view as mInfoMenuItem, which showSelectMenuItem and
     * showCancelMenuItem need, then lets showHideActionItems pick its label.
     */
    @Override
    protected void inflateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.playback_delete_menu, menu);

        MenuItem info = menu.findItem(R.id.action_button);
        if (info != null) {
            setMenuItemTextColor(info, getColor(R.color.base_blue));

            mInfoMenuItem = (ActionButton) info.getActionView();
            mInfoMenuItem.setMenuData(menu, mInfoMenuItem.getId());
        }

        showHideActionItems();


    }



    private int getColor(int id) {
        return VerifiedMobileApplication.resolveColor(id);
    }

    private void reloadOptionsMenu(){
        GoogleAnalyticsActivity a = (GoogleAnalyticsActivity) getActivity();

        if(a != null){ //if user is no longer on our activity, this will be null
            a.invalidateOptionsMenu();
        }
    }

    /**
     * In the expanded view, the annotation menu is added only if the photo is an annotation or its
     * photo_id is in annotatedPhotos; otherwise nothing is added. In grid view, delete mode shows
     * Cancel and normal mode shows Select.
     */
    private void showHideActionItems() {

        if (!isShowingThumbnails()){
            Photo photoRecord = getCurrentPhotoRecord();

            if(photoRecord != null){
                if (photoRecord.is_annotation == 1 || annotatedPhotos.contains(photoRecord.photo_id)){
                    showAnnotationMenu();
                }
            }
        }  else if (isInDeleteMode()) {
            showCancelMenuItem();
        } else {
            showSelectMenuItem();
        }
    }

    /**
     * Inflates into the base menu mMenu; show and hide are kept opposite, so with showAnnotation
     * true only hide is visible and enabled.
     */
    protected void showAnnotationMenu() {
        getActivity().getMenuInflater().inflate(R.menu.assigned_photo_menu, mMenu);

        MenuItem show = mMenu.findItem(R.id.show_annotations);
        MenuItem hide = mMenu.findItem(R.id.hide_annotations);

        if(show != null && hide != null) {

            show.setEnabled(!showAnnotation);
            show.setVisible(!showAnnotation);
            hide.setEnabled(showAnnotation);
            hide.setVisible(showAnnotation);
        }
        reloadOptionsMenu();
    }

    private Drawable getDrawable(int id) {
        return ContextCompat.getDrawable(getContext(), id);
    }



    /**
     * Removes any icon from the action button and labels it with the localized select text in
     * blue.
     */
    protected void showSelectMenuItem() {
        mCurrentMode = Mode.Select;

        mInfoMenuItem.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        mInfoMenuItem.setText(colorString(DBResourceHelper.getLocaleString(R.string.select), getColor(R.color.base_blue)));

        reloadOptionsMenu();

    }

    /**
     * True only in Select, so both Cancel and Info count as not showing Select.
     */
    private boolean isShowingSelectMenuItem() {
        return Mode.Select.equals(mCurrentMode);
    }

    private void showCancelMenuItem() {
        mCurrentMode = Mode.Cancel;

        mInfoMenuItem.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        mInfoMenuItem.setText(colorString(DBResourceHelper.getLocaleString(R.string.cancel), getColor(R.color.base_blue)));

        // The trash button starts enabled only if at least one photo is already selected, for
        // example after a restore.
        ArrayList<Long> selectedIDs = getSelectedPhotoPrimaryKeys();

        mTrashButton.setEnabled( selectedIDs.size() > 0 );

        reloadOptionsMenu();
    }

    @Override
    protected void restoreInstanceState_selectionState(Bundle savedInstanceState)
    {
        mTrashButton.setEnabled(selectionCount() > 0);

            if(savedInstanceState.getBoolean("BundleKey_Was_Showing_Image_Delete_Confirmation_Dialog"))
            {
                // Recreate the previously showing dialog.
                mTileTrashClickListener.onClick(mTrashButton);
            }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // UI elements and event processing for the photo grid


    private final View.OnClickListener mTileTrashClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The first button does nothing here; the second deletes the selection and puts the
            // action button back to Select.
            CustomDialog.DialogListener dialogCallback = new CustomDialog.DialogListener()
            {
                @Override
                public void onFirstBtnClicked(CustomDialog thisDialog)
                {

                }

                @Override
                public void onSecondBtnClicked(CustomDialog thisDialog)
                {
                    deleteSelectedPhotos();
                    showSelectMenuItem();
                }
            };
            showDeletionConfirmation(dialogCallback, false);
        }
    };

    @Override
    protected void hookViews(View rootView)
    {
        // The base hookViews runs first, and mFooterComment, a base field, is used after it; the
        // trash listener is a field, so it already exists when attached here.
        super.hookViews( rootView );

        mTrashButton = (ImageButton) rootView.findViewById(R.id.trash_button);

        mTrashButton.setOnClickListener(mTileTrashClickListener);

        // Hide the comment field:
        mFooterComment.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // If the user has put the thumbnail photo selection into DELETE MODE, need to
        // later restore that state.
        //
        if (isShowingThumbnails())
        {
            if (isShowingSelectMenuItem())
            {
                outState.putBoolean("BundleKey_List_Was_In_Select_Mode", false);
            } else
            {
                outState.putBoolean("BundleKey_List_Was_In_Select_Mode", true);

                outState.putSerializable("BundleKey_List_Selection_Photo_IDs", getSelectedPhotoPrimaryKeys());
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Basic UI control support

    @Override
    protected void setIsInDeleteMode(boolean isInDeleteMode)
    {
        super.setIsInDeleteMode( isInDeleteMode);

        // GONE rather than INVISIBLE, so the trash button takes no space outside delete mode.
        mTrashButton.setVisibility(isInDeleteMode ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void deleteComplete()
    {
        showSelectMenuItem();
    }

    /**
     * With lastItemDeselected this keeps the trash button enabled while the selection is
     * non-empty, matching the size check in showCancelMenuItem.
     */
    @Override
    protected void firstItemSelected()
    {
        mTrashButton.setEnabled(true);
    }

    @Override
    protected void lastItemDeselected()
    {
        mTrashButton.setEnabled(false);
    }

    @Override
    protected void photoShrinkCancel()
    {
        // User aborted the shrinking of the photo.
        showSelectMenuItem();
    }

    @Override
    protected void photoShrinkStart()
    {
    }

    @Override
    protected void photoShrinkEnd() {
        // Rebuilding the menu once the view has changed lets showHideActionItems choose between
        // grid items and the annotation menu.
        reloadOptionsMenu();
    }

    @Override
    protected void photoExpandCancel()
    {
        reloadOptionsMenu();
    }

    @Override
    protected void photoExpandStart()
    {
    }

    @Override
    protected void photoExpandEnd()
    {
        reloadOptionsMenu();
    }

    ////////////////////////////////////////////////////////////////////////
    // Menu processing

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Any item tap in the grid toggles the mode without checking which item: in Select,
        // setIsInDeleteMode(true) and the rebuilt menu shows Cancel; in Cancel, it turns delete
        // mode off and Select returns. In the expanded view, the base class handles the tap.
        if (isShowingThumbnails())
        {
            switch (mCurrentMode)
            {
                case Select:
                case Cancel:
                    setIsInDeleteMode(isShowingSelectMenuItem());
                    reloadOptionsMenu();
                    return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

}
