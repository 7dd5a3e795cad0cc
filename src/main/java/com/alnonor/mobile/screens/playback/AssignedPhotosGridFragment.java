/*
 * Shows assigned photos as a sectioned grid by filling in PhotoGridFragment's hooks.
 * prepareSectionData builds one section per assigned photo set ID from DBPhotoHelper, and both
 * thumbnails and expanded images are loaded by photo_id. The options menu comes from
 * assigned_photo_menu, and each item is bound to its ActionButton. The show/hide annotation pair
 * follows the inherited showAnnotation flag, and here the action bar is not forced to redraw.
 */
package com.alnonor.mobile.screens.playback;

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

public class AssignedPhotosGridFragment extends PhotoGridFragment
{
    public AssignedPhotosGridFragment()
    {
        super();
    }

    @Override
    ArrayList<PhotoSectionData> prepareSectionData()
    {
        // Sections follow the order of getAssignedPhotoSetIDs, with one extra query per set; no
        // IDs gives an empty list and no sections.
        ArrayList<PhotoSectionData> sectionDataList = new ArrayList<>();
        List<Integer> photoSetIds = DBPhotoHelper.getAssignedPhotoSetIDs();
        for (Integer photoSetId : photoSetIds)
        {
            PhotoSectionData sectionData = new PhotoSectionData();
            sectionData.photoSetId = photoSetId;
            List<Photo> photos = DBPhotoHelper.getAssignedPhotosByPhotoSetId(photoSetId);
            sectionData.setData(photos);
            sectionDataList.add(sectionData);
        }

        return sectionDataList;
    }

    @Override
    protected void loadImageFullsize(LoadingImageView expandedImageView, Photo photoRecord)
    {
        // Full-size and thumbnail loads both pass photo_id, so they resolve the same image.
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
     * The expand and shrink animation callbacks need no extra work here.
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
        // Always true, so showAnnotation false makes the show item visible and true hides it.
        boolean enableAnnotationSecondPress = true;

        inflater.inflate(R.menu.assigned_photo_menu, menu);

        for (int i = 0; i < menu.size(); i++)
        {
            setMenuItemTextColor(menu.getItem(i), VerifiedMobileApplication.resolveColor(R.color.ActionBar_textColor));
            // Every menu item needs an ActionButton action view, or this cast or the getId call
            // fails.
            ActionButton menuItem = (ActionButton) menu.getItem(i).getActionView();
            // Binding with the button's own ID copies that item's title and visibility and routes
            // taps back through the menu.
            menuItem.setMenuData(menu, menuItem.getId());
        }

        final Photo currentPhoto = this.getCurrentPhotoRecord();
        if (currentPhoto != null)
        {
            // Only annotation photos, or photos whose photo_id is in annotatedPhotos, get the
            // show/hide toggle.
            if (currentPhoto.is_annotation == 1 || annotatedPhotos.contains(this.getCurrentPhotoRecord().photo_id))
            {
                // Looked up in the inherited mMenu, not the menu just inflated; if either item is
                // missing there, nothing changes.
                MenuItem showAnnotationMenu = mMenu.findItem(R.id.show_annotations);
                MenuItem hideAnnotationMenu = mMenu.findItem(R.id.hide_annotations);
                if (showAnnotationMenu != null && hideAnnotationMenu != null)
                {
                    // Show and hide are mutually exclusive: showAnnotation true leaves only hide
                    // enabled and visible, and false leaves only show.
                    showAnnotationMenu.setEnabled(!showAnnotation);
                    showAnnotationMenu.setVisible(showAnnotation ? !enableAnnotationSecondPress : enableAnnotationSecondPress);
                    hideAnnotationMenu.setEnabled(showAnnotation);
                    hideAnnotationMenu.setVisible(showAnnotation);
                }
            }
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

        // Trash and show-tiles are hidden on this screen.
        mFooterTrash.setVisibility(View.GONE);
        mFooterShowTilesButton.setVisibility(View.GONE);

        // The cast requires a RelativeLayout parent; ALIGN_PARENT_END pins the footer data right
        // in right-to-left layouts too.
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
     * Delete, selection and shrink callbacks need no follow-up here.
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
            // Home reports handled=true after going back; all other IDs fall through to the base
            // class.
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
