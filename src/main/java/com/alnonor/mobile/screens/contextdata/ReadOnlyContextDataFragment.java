/*
 * Shows the stored context data of one photo without allowing changes. setArguments looks the
 * photo up by ARG_KEY_PHOTO_ID, wraps it in a new ContextData, records who took it and when, and
 * loads a background from the full-size file or else the cached bitmap. onCreateView runs the
 * parent's setup, then makes each row read-only, drops its click listener and binds it to the
 * photo data; an extra taken-by row outside the parent's row map is handled directly. The
 * overrides use a dark style, show unspecified for empty values, skip the miscellaneous clearing
 * and never save.
 */
package com.alnonor.mobile.screens.contextdata;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fohlder.mobile.R;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.DBPhotoHelper;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.db.DBUserHelper;
import com.alnonor.mobile.db.sugarorm.ContextData;
import com.alnonor.mobile.db.sugarorm.Photo;
import com.alnonor.mobile.db.sugarorm.User;
import com.alnonor.mobile.photo.ListPhoto;
import com.alnonor.mobile.synclog.SyncLogObjectType;
import com.alnonor.mobile.ui.LoadingImageView;

public class ReadOnlyContextDataFragment extends ContextDataFragment {

    private Drawable mBackground;
    /**
     * Photo creation timestamp; 0 means unknown and blanks the taken-by text.
     */
    private int mPhotoDateTaken;
    private User mPhotoTakenByUser;
    /**
     * Not in the parent's row map, so setEnabled, clear and getRows never touch it; this class
     * sets it up itself.
     */
    private ContextDataRow mTakenByRow;

    @Override
    public void setArguments(Bundle bundle){
        // The parent first binds the shared data; a photo found below replaces it.
        super.setArguments(bundle);
        long photoId = 0;

        if(bundle != null) {
            photoId = bundle.getLong(ARG_KEY_PHOTO_ID);
        }

        // Without a photo id, or with no matching photo, the shared data stays bound.
        if (photoId!=0) {
            Photo photoRecord = DBPhotoHelper.getPhotoById((int) photoId);
            if (photoRecord!=null) {
                ContextData photoData = new ContextData(photoRecord);
                setContextData(photoData); //set our properties
                mPhotoDateTaken = photoRecord.date_created;
                mPhotoTakenByUser = DBUserHelper.getUserById(photoRecord.created_by_user_id);
                String backgroundPath = ListPhoto.buildFullsizeFilePath(photoRecord.filepath, photoRecord.filename);
                // The full-size file is tried first; if it cannot be decoded the cached bitmap is
                // used, and if neither exists the layout keeps its own background.
                mBackground = Drawable.createFromPath(backgroundPath);
                if (mBackground == null) {

                    Bitmap bitmap = LoadingImageView.retrieveCachedBitmap(SyncLogObjectType.Photo, photoRecord.photo_id, false);
                    if (bitmap != null) {
                        mBackground = new BitmapDrawable(VerifiedMobileApplication.getContext().getResources(), bitmap);
                    }
                }
                setContextData(photoData); //set our properties
            }
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        ContextData photoData = getContextData();
        View rootView = super.onCreateView(inflater,container,savedInstanceState);

        if(rootView!= null) {
            //wiggle the elements of the rows of subcomponents.
            for (ContextDataRow row : getRows()) {
                row.setReadOnly(true);
                row.setOnClickListener(null);
                row.setProjectData(photoData);
            }
            // The taken-by row is outside getRows and needs its own call.
            mTakenByRow.setReadOnly(true);

            //use a static image as the background if it could be found.
            if (mBackground != null) {
                rootView.setBackground(mBackground);
            }
        }
        return rootView;
	}

    @Override
    protected void hookElements(View rootView) {
        super.hookElements(rootView);
        // The layout must contain taken_by_row, since its icon is used below without a null check.
        mTakenByRow = (ContextDataRow) rootView.findViewById(R.id.taken_by_row);
        ContextDataRow assignToRow = (ContextDataRow) rootView.findViewById(R.id.assign_users_row);
        if(assignToRow != null){
            TextView heading = (TextView) assignToRow.findViewById(R.id.heading);
            if(heading != null) {
                // Shows the assigned_to heading in place of the row's own title.
                heading.setText(DBResourceHelper.getLocaleString(R.string.assigned_to));
            }
        }
        for(ContextDataRow row:getRows()){
            row.setReadOnly(true);
        }

        ImageView icon = (ImageView) mTakenByRow.findViewById(com.alertdialogpro.R.id.icon);
        // Dims the taken-by icon to 30% opacity.
        icon.setAlpha(0.3f);
    }

    @Override
    protected int getStyleId(){
        return R.style.context_data_dark;
    }

    @Override
    public void initText(){
		super.initText();
		mTakenByRow.replaceInstructionalText(getTakenBy());
		mTakenByRow.setVisibility(View.VISIBLE);
	}

    /**
     * Gives "" unless both date and user are known, e.g. a user printing as A and timestamp T give
     * "A, " followed by T formatted by ListPhoto; the empty string still counts as a value, so the
     * row shows a blank line rather than a placeholder.
     */
    private String getTakenBy() {
        String formattedDate = "";

        if ((mPhotoDateTaken != 0) && (mPhotoTakenByUser != null)) {
            String userDetails = mPhotoTakenByUser.toString();
            String dateTime = ListPhoto.getFormattedDateTimeFromTimestamp(mPhotoDateTaken);
            formattedDate = userDetails + ", " + dateTime;
        }
		return formattedDate;
	}

    /**
     * The parent version clears the data whenever there is no work order, which would wipe the
     * photo's data.
     */
    @Override
    protected void disableAllRowsForMiscellaneous() {
        // Rows are all read-only here, so nothing is stripped for 'miscellaneous'.
    }

	/**
	 * Every default-name hook in this class returns the localized unspecified text.
	 */
	@Override
	protected String defaultCategoryName() {
		return DBResourceHelper.getLocaleString(R.string.unspecified);
	}

	@Override
	protected String defaultSubcategoryName() {
		return DBResourceHelper.getLocaleString(R.string.unspecified);
	}

	@Override
	protected String defaultTagString() {
		return DBResourceHelper.getLocaleString(R.string.unspecified);
	}

	@Override
	protected String defaultContactsString() {
		return DBResourceHelper.getLocaleString(R.string.unspecified);
	}

	/**
	 * Empty or null comments become the unspecified text, so initText shows it instead of the
	 * notes placeholder.
	 */
	@Override
	protected String getComments(){
        String comments = super.getComments();
        if(TextUtils.isEmpty(comments)){
            comments = DBResourceHelper.getLocaleString(R.string.unspecified);
        }
        return comments;
    }

    // read-only data is never saved
    @Override
    protected void savePhotoDataPrefs(ContextData photoData) {}

}
