/*
 * Shows the account's photos as a sectioned grid by filling in the hooks of PhotoGridFragment.
 * prepareSectionData asks DBPhotoHelper for the account photo set IDs and builds one section per
 * set, and both thumbnails and expanded images are loaded by photo_id. The options menu is
 * inflated from assigned_photo_menu, and each item is bound to its ActionButton. The show/hide
 * annotation pair then follows the inherited showAnnotation flag, and the action bar is redrawn.
 * The trash and show-tiles footer buttons are hidden, and the expand, shrink, selection and delete
 * callbacks do nothing.
 */
package com.alnonor.mobile.screens.playback;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.fohlder.mobile.R;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.DBPhotoHelper;
import com.alnonor.mobile.db.sugarorm.Photo;
import com.alnonor.mobile.screens.camera.CameraActivity;
import com.alnonor.mobile.ui.LoadingImageView;

import java.util.ArrayList;
import java.util.List;

public class AccountPhotosGridFragment extends PhotoGridFragment
{
    public AccountPhotosGridFragment()
    {
        super();
    }

    @Override
    ArrayList<PhotoSectionData> prepareSectionData()
    {
        // Sections follow the order of IDs from getAccountPhotoSetIDs; if there are none, the list
        // is empty and the grid gets no sections.
        ArrayList<PhotoSectionData> sectionDataList = new ArrayList<>();
        List<Integer> photoSetIds = DBPhotoHelper.getAccountPhotoSetIDs();
        for (Integer photoSetId : photoSetIds)
        {
            PhotoSectionData sectionData = new PhotoSectionData();
            sectionData.photoSetId = photoSetId;
            // Each set runs its own query, so n sets mean one query for the IDs plus n photo
            // queries.
            List<Photo> photos = DBPhotoHelper.getAccountPhotosByPhotoSetId(photoSetId);
            sectionData.setData(photos);
            sectionDataList.add(sectionData);
        }

        return sectionDataList;
    }

    @Override
    protected void loadImageFullsize(LoadingImageView expandedImageView, Photo photoRecord)
    {
        // Full-size and thumbnail loads both pass photo_id to LoadingImageView, so they resolve
        // the same image.
        expandedImageView.loadPhoto(this.getUniqueID(photoRecord));
    }

    @Override
    protected void loadImageThumbnail(LoadingImageView holder, Photo photoRecord)
    {
        holder.loadPhoto(this.getUniqueID(photoRecord));
    }

    @Override
    protected Photo getPhotoRecord(long photoId)
    {
        return DBPhotoHelper.getPhotoById(photoId);
    }

    @Override
    protected long getUniqueID(Photo photoRecord)
    {
        return photoRecord.photo_id;
    }

    /**
     * The expand animation callbacks need no extra work here.
     */
    @Override
    protected void photoExpandCancel()
    {

    }

    @Override
    protected void photoExpandStart()
    {
    }

    @Override
    protected void photoExpandEnd()
    {
    }

    @Override
    protected void inflateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Always true, so the show item is visible exactly when annotations are hidden:
        // showAnnotation false gives setVisible(true), and true gives setVisible(false).
        boolean enableAnnotationSecondPress = true;

        inflater.inflate(R.menu.assigned_photo_menu, menu);

        for (int i = 0; i < menu.size(); i++)
        {
            // Every item in assigned_photo_menu must have an ActionButton as its action view;
            // otherwise the cast throws, or a missing view gives a NullPointerException.
            ActionButton menuItem = (ActionButton) menu.getItem(i).getActionView();
            setMenuItemTextColor(menu.getItem(i), VerifiedMobileApplication.resolveColor(R.color.ActionBar_textColor));
            // Passing the button's own ID binds it to the matching item, so it copies that item's
            // title and visibility and routes taps back through the menu.
            menuItem.setMenuData(menu, menuItem.getId());
        }

        final Photo currentPhoto = this.getCurrentPhotoRecord();
        if (currentPhoto != null)
        {
            // The toggle applies only to photos that are annotations themselves or whose photo_id
            // is in annotatedPhotos; other photos keep the items as inflated.
            if (currentPhoto.is_annotation == 1 || annotatedPhotos.contains(this.getCurrentPhotoRecord().photo_id))
            {
                // These lookups use the inherited mMenu rather than the menu just inflated, and if
                // either item is missing there the toggle is skipped.
                MenuItem showAnnotationMenu = mMenu.findItem(R.id.show_annotations);
                MenuItem hideAnnotationMenu = mMenu.findItem(R.id.hide_annotations);
                if (showAnnotationMenu != null && hideAnnotationMenu != null)
                {
                    // Show and hide are mutually exclusive: when showAnnotation is true only hide
                    // is enabled and visible, and when false only show is.
                    showAnnotationMenu.setEnabled(!showAnnotation);
                    showAnnotationMenu.setVisible(showAnnotation ? !enableAnnotationSecondPress : enableAnnotationSecondPress);
                    hideAnnotationMenu.setEnabled(showAnnotation);
                    hideAnnotationMenu.setVisible(showAnnotation);
                }
            }
        }
        // Force the action bar and its menu items to be redrawn
        Activity activity = getActivity();
        // getActivity returns null while the fragment is detached, and the redraw is skipped then.
        if (activity != null)
        {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null && actionBar.isShowing())
            {
                actionBar.hide();
                actionBar.show();
            }
            activity.invalidateOptionsMenu();
        }

    }

    @Override
    protected void restoreInstanceState_selectionState(Bundle savedInstanceState)
    {
    }

    @Override
    protected void hookViews(View rootView)
    {
        super.hookViews(rootView);

        // This screen offers no trash or show-tiles buttons, and the context data is pinned to the
        // right; ALIGN_PARENT_END covers right-to-left layouts.
        mFooterTrash.setVisibility(View.GONE);
        mFooterShowTilesButton.setVisibility(View.GONE);

        // The cast requires mFooterContextData to sit inside a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mFooterContextData.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        mFooterContextData.setLayoutParams(params);
    }

    @Override
    protected void showCameraScreen()
    {
        VerifiedMobileApplication.launchCamera(getActivity(), CameraActivity.class);
    }

    /**
     * No follow-up is needed after a delete, a selection change or a shrink animation, so these
     * base-class hooks stay empty.
     */
    @Override
    protected void deleteComplete()
    {

    }

    @Override
    protected void firstItemSelected()
    {

    }

    @Override
    protected void lastItemDeselected()
    {

    }

    @Override
    protected void photoShrinkCancel()
    {

    }

    @Override
    protected void photoShrinkStart()
    {

    }

    @Override
    protected void photoShrinkEnd()
    {

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = true;
        int itemId = item.getItemId();
        switch (itemId)
        {
            // Home reports handled=true after forwarding to onBackPressed; every other ID is
            // decided by the base class.
            case android.R.id.home:
            {
                // this is home -> back arrow at the top left hand corner....
                getActivity().onBackPressed();
            }
            break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }
}
