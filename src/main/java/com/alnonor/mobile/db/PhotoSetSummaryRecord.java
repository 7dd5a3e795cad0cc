/*
 * Holds one row of a photo-set summary cursor: the work order's id, number and misc flag, its
 * photo count, and details of its most recent photo. The constructor copies the cursor's current
 * row once. setProperties is guarded so that later calls change nothing. The photo id, creator and
 * date are filled in only when the count is above zero and DBPhotoHelper finds the photo. The
 * cursor needs the columns workorderid, workordernumber, numphotos, photoid, sortdate and ismisc.
 */
package com.alnonor.mobile.db;

import android.database.Cursor;
import android.util.Log;

import com.alnonor.mobile.db.sugarorm.Photo;

public final class PhotoSetSummaryRecord {

    /**
     * Set once setProperties has copied a row, after which further calls do nothing.
     */
    private boolean mInitialized = false;
    private long mWorkorderId;
    private long mNumPhotos;
    private String mWorkorderNumber;
    private Photo mPhotoRecord;
    private long mPhotoId;
    private long mCreatedByUserId;
    private boolean mIsMisc;
    private long mDateCreated;

    public PhotoSetSummaryRecord(Cursor c) {
        this.setProperties(c);
    }

    /**
     * The record's identity is its work order id.
     */
    public long getId() {
        return getWorkorderId();
    }

    public void setWorkorderId(long WorkorderId) {
        this.mWorkorderId = WorkorderId;
    }

    public long getWorkorderId() {
        return this.mWorkorderId;
    }

    public void setWorkorderNumber(String WorkorderNumber) {
        this.mWorkorderNumber = WorkorderNumber;
    }

    public String getWorkorderNumber() {
        return this.mWorkorderNumber;
    }

    public void setPhotoId(long PhotoId) {
        this.mPhotoId = PhotoId;
    }

    public long getPhotoId() {
        return mPhotoId;
    }

    public void setCreatedByUserId(long CreatedByUserId) {
        this.mCreatedByUserId = CreatedByUserId;
    }

    public long getCreatedByUserId() {
        return mCreatedByUserId;
    }

    public void setDateCreated(long DateCreated) {
        this.mDateCreated = DateCreated;
    }

    public long getDateCreated() {
        return mDateCreated;
    }

    public void setNumPhotos(long NumPhotos) {
        this.mNumPhotos = NumPhotos;
        // A zero count is only logged and is still stored.
        if(this.mNumPhotos == 0){
            Log.d("photo_count", "no photos");
        }
    }

    public long getNumPhotos() {
        return mNumPhotos;
    }

    /**
     * The cursor must be positioned on a row before this runs.
     */
    protected void setProperties(Cursor cursor) {
        if (!mInitialized){

            this.setWorkorderId(cursor.getLong(cursor.getColumnIndex("workorderid")));
            this.setWorkorderNumber(cursor.getString(cursor.getColumnIndex("workordernumber")));
            this.setNumPhotos(cursor.getLong(cursor.getColumnIndex("numphotos")));
            // The photoid column is read only when the set has photos, so an empty set never does
            // a photo lookup.
            if(this.mNumPhotos > 0){
                this.setMostRecentPhoto (DBPhotoHelper.getPhotoById(cursor.getLong(cursor.getColumnIndex("photoid"))));
            }
            else {
                this.setMostRecentPhoto(null);
            }

            // When no photo is found, the photo id, creator and date stay 0.
            if (this.mPhotoRecord != null){
                this.setPhotoId(this.mPhotoRecord.photo_id);
                this.setCreatedByUserId(this.mPhotoRecord.created_by_user_id);
                this.setDateCreated(cursor.getLong(cursor.getColumnIndex("sortdate")));
            }

            // Any positive ismisc value counts as true.
            this.mIsMisc = cursor.getInt(cursor.getColumnIndex("ismisc")) > 0;

            mInitialized = true;
        }
    }

    public void setMostRecentPhoto(Photo photo) {
        this.mPhotoRecord = photo;
    }
}
