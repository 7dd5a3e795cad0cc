/*
 * Turns upload records into list rows with a thumbnail, a filename, a text colour and an uploading
 * icon. The fragment uses one instance for pending photos and another, built with the completed
 * flag, for uploaded ones. It reloads them through setData and switches highlighting through
 * setIsUploading. Rows reuse inflated views through a ViewHolder kept in each view's tag.
 */
package com.alnonor.mobile.screens.uploadmanager;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fohlder.mobile.R;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.sugarorm.Photo;
import com.alnonor.mobile.photo.ListPhoto;
import com.alnonor.mobile.utils.ViewUtils;

import java.io.File;
import java.util.List;

/**
 * A list so that upload manager photos can be displayed to the user
 */
public class UploadManagerListAdapter extends ArrayAdapter<Photo> {
    private static final int CompletedTextColourId = R.color.medium_gray;
    private static final int DefaultTextColourId = R.color.base_blue;

    /**
     * The same list handed to ArrayAdapter; hasData and addFront read and change it directly.
     */
    final List<Photo> mPhotoRecords;
    private boolean isUploading = false;
    private boolean mIsCompletedPhotos = false;

    /**
     * Without the flag, rows are drawn as pending: blue text, and an uploading icon can appear.
     */
    public UploadManagerListAdapter(Context context, List<Photo> uploadRecords) {
        super(context, 0, uploadRecords);
        this.mPhotoRecords = uploadRecords;
    }

    public UploadManagerListAdapter(Context context, List<Photo> uploadRecords, boolean isCompletedPhotos) {
        super(context, 0, uploadRecords);
        this.mPhotoRecords = uploadRecords;
        mIsCompletedPhotos = isCompletedPhotos;
    }

    /**
     * Returns false for a null or empty list.
     */
    public boolean hasData(){
        return mPhotoRecords != null && !mPhotoRecords.isEmpty();
    }

    /**
     * Clears without notifying, then lets addAll notify only if notifyImmediately is true. With
     * false, the caller must call notifyDataSetChanged, as refreshUI does.
     */
    public void setData(List<Photo> uploadRecords, boolean notifyImmediately){
        setNotifyOnChange(false);
        clear();
        setNotifyOnChange(notifyImmediately);
        addAll(uploadRecords);
    }

    /**
     * position is recorded only when a row is first inflated; reused rows keep the old value.
     */
    static class ViewHolder {
        ImageView thumbnail;
        TextView title;
        ImageView uploadingIcon;
        int position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final Photo photoRecord = getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.upload_manager_cell, null);
            holder = new ViewHolder();
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.photoset_cell_thumbnail);
            holder.title = (TextView) convertView
                    .findViewById(R.id.photoset_cell_photo_name);
            holder.uploadingIcon = (ImageView) convertView
                    .findViewById(R.id.uploading_icon);
            holder.position = position;

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The thumbnail is loaded from disk by URI on every bind, including when a reused row is
        // bound.
        String path = ListPhoto.buildThumbnailPath(photoRecord.thumbnail_name);

        //populate the photo
        File thumbFile = new File(path);
        Uri uri = Uri.fromFile(thumbFile);
        holder.thumbnail.setImageURI(uri);

        //populate the title
        holder.title.setText(photoRecord.filename);

        // populate the upload state
        int selectedCoulourId = (mIsCompletedPhotos ? CompletedTextColourId : DefaultTextColourId);
        holder.title.setTextColor(VerifiedMobileApplication.resolveColor(selectedCoulourId));

        // if it's the batch id is non-zero the photo will be uploaded
        ViewUtils.setIsGone(holder.uploadingIcon, !isUploading || photoRecord.batch_id == 0 || mIsCompletedPhotos);

        // Odd positions are light grey and even positions white; position 3 is grey. While
        // uploading, row 0 is instead light blue.
        int backgroundColourId = position % 2 != 0 ? R.color.super_light_gray : R.color.white;
        if (isUploading && position == 0)
            backgroundColourId = R.color.light_blue;
        convertView
                .setBackgroundColor(VerifiedMobileApplication.resolveColor(backgroundColourId));
        return convertView;

    }

    /**
     * Redraws every row, because both the icon and the row 0 highlight depend on this flag.
     */
    public void setIsUploading(boolean isUploading) {
        this.isUploading = isUploading;
        notifyDataSetChanged();
    }

    /**
     * Inserts into the backing list without notifying, so the caller must call
     * notifyDataSetChanged.
     */
    public void addFront(Photo photoRecord) {
        mPhotoRecords.add(0, photoRecord);
    }

}
