/*
 * Callbacks for a photo upload's outcomes: failure with status code, success with photo, limit
 * exceeded, connectivity problem, refresh.
 */
package com.alnonor.mobile.screens.uploadmanager;

import com.alnonor.mobile.db.sugarorm.Photo;

public interface PhotoUploadListener {
    void onUploadFail(int statusCode, String message);
    void onUploadSuccess(int photoId, Photo photo);
    void onLimitExceeded(String message);
    void onConnectivityProblem();
    void refresh();
}
