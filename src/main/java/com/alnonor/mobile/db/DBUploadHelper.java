/*
 * Selects and updates the Photo rows that form the upload queue for the user id held by
 * CacheManager. Queries filter on creator id, the ISANNOTATION flag and photolifecycle codes, and
 * sort oldest first by datecreated. The head of getPhotosForUpload is therefore the next photo to
 * send, and its batch_id is the current batch. markPhotosForUpload stamps a batch id on queued
 * rows, clearBatchIDs resets it to 0, and markUploadedPhotosAcknowledged moves lifecycle 2 rows to
 * the acknowledged lifecycle.
 */
package com.alnonor.mobile.db;

import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.sugarorm.Photo;
import com.alnonor.mobile.tools.CacheManager;

import java.util.List;

public class DBUploadHelper {

    public static List<Photo> getPhotosForUpload() {
        CacheManager cacheManager = CacheManager.getInstance(VerifiedMobileApplication.getContext());
        // Includes annotation rows from any creator plus this user's own rows, in lifecycle 1 or
        // 4. The four arguments bind in order to the four placeholders.
        return Photo.find(Photo.class, "(createdbyuserid = ? OR ISANNOTATION  = ?) AND photolifecycle IN (?,?) ", new String[] {""+cacheManager.getUserID(),"1", "1", "4"}, null, "datecreated asc", null);
    }
    public static List<Photo> getPhotosForUploadExcludeOriginalCaptured() {
        CacheManager cacheManager = CacheManager.getInstance(VerifiedMobileApplication.getContext());
        // Same queue, except this user's non-annotation rows are dropped when an annotation with
        // the same photoid is queued in lifecycle 1 or 4. Example: an original and an annotation
        // both with photoid 7 in lifecycle 1 yield only the annotation. The eight arguments follow
        // the placeholders left to right.
        return Photo.find(Photo.class, "((createdbyuserid = ? AND ISANNOTATION  = ? AND " +
                        "( photoid NOT IN (SELECT  photoid FROM PHOTO " +
                        "WHERE ISANNOTATION  = ? AND photolifecycle IN (?,?) ))) OR " +
                        "ISANNOTATION  = ?) AND photolifecycle IN (?,?)",
                new String[] {""+cacheManager.getUserID(),
                        "0",
                        "1", "1", "4",
                        "1", "1", "4"},
                null, "datecreated asc", null);
    }

    public static List<Photo> getPhotosUploadedExcludeOriginalCaptured() {
        CacheManager cacheManager = CacheManager.getInstance(VerifiedMobileApplication.getContext());
        // Lifecycle 2 counterpart. Here the subquery drops an original whenever any annotation
        // shares its photoid, whatever that annotation's lifecycle.
        return Photo.find(Photo.class, "((createdbyuserid = ? AND ISANNOTATION  = ? AND " +
                "( photoid NOT IN (SELECT photoid FROM PHOTO " +
                "WHERE ISANNOTATION  = ?  ))) OR " +
                "ISANNOTATION  = ?) AND photolifecycle = ? ",
                new String[] {""+cacheManager.getUserID(),
                        "0",
                        "1", "1","2"},
                null, "datecreated asc", null);
    }

    public static boolean hasPhotosForUpload(){
        // Runs the full queue query only to test whether it returns any rows.
        return getPhotosForUpload().size()>0;
    }
    public static List<Photo> getUploadedPhotos() {
        CacheManager cacheManager = CacheManager.getInstance(VerifiedMobileApplication.getContext());
        return Photo.find(Photo.class, "photolifecycle = ? AND (createdbyuserid = ? OR ISANNOTATION  = ?)",
                new String[] {"2", "" + cacheManager.getUserID(), "1"},
                null, "datecreated asc", null);
    }

    /**
     * Assigns the given batch id to the current user's photos queued for upload.
     * @param batchId the batch id to assign
     */
    public static void markPhotosForUpload(int batchId) {
        CacheManager cacheManager = CacheManager.getInstance(VerifiedMobileApplication.getContext());
        // Only this user's lifecycle 1 rows are stamped; annotations by others and lifecycle 4
        // rows keep their batch id. Each row is saved on its own.
        List<Photo> photos = Photo.find(Photo.class, "createdbyuserid = ? AND photolifecycle = ?",     "" + cacheManager.getUserID(), "1");
        for (Photo photo : photos) {
            photo.batch_id = batchId;
            photo.save();
        }
    }

    public static void clearBatchIDs() {
        List<Photo> photos = getUploadingPhotos();
        for (Photo photo : photos) {
            photo.batch_id = 0;
            photo.save();
        }
    }

    private static List<Photo> getUploadingPhotos() {
        CacheManager cacheManager = CacheManager.getInstance(VerifiedMobileApplication.getContext());
        // batchid > 0 limits the result to rows already stamped by markPhotosForUpload.
        return Photo.find(Photo.class, "photolifecycle = ? AND createdbyuserid = ? AND batchid > ?", "1", "" + cacheManager.getUserID(), "0");
    }

    public static long getCurrentBatchId() {
        // The queue is oldest first, so this is the batch of the oldest queued photo. A head row
        // that was never stamped also yields 0.
        Photo nextPhoto = getNextPhotoForUpload();
        if (nextPhoto == null) {
            return 0; // no photos in queue
        } else {
            // return current batch id
            return nextPhoto.batch_id;
        }
    }

    public static Photo getNextPhotoForUpload() {
        List<Photo> photoList  = getPhotosForUpload();

        if ((photoList != null) && (!photoList.isEmpty())){
            return photoList.get(0);
        } else {
            return null;
        }
    }

    public static Photo getAnnotatedPhotoWithSamePhotoId(long photoId) {
        CacheManager cacheManager = CacheManager.getInstance(VerifiedMobileApplication.getContext());
        // Matches a lifecycle 1 row with that photoid that is either an annotation or created by
        // this user. Only the first match is returned.
        List<Photo> photoList = Photo.find(Photo.class, "(createdbyuserid = ? OR ISANNOTATION  = ?) AND photolifecycle = ? AND photoid = ? ",
                new String[] {""+cacheManager.getUserID(),"1", "1", photoId+""}, null, null, null);

        if ((photoList != null) && (!photoList.isEmpty())){
            return photoList.get(0);
        } else {
            return null;
        }
    }

    public static Photo getOriginalPhotoWithSamePhotoId(long photoId) {
        CacheManager cacheManager = CacheManager.getInstance(VerifiedMobileApplication.getContext());
        // Finds this user's non-annotation row with that photoid in any lifecycle other than 1.
        List<Photo> photoList = Photo.find(Photo.class, "(createdbyuserid = ? AND ISANNOTATION  = ?) AND photolifecycle <> ? AND photoid = ? ",
                new String[] {""+cacheManager.getUserID(),"0", "1", photoId+""}, null, null, null);

        if ((photoList != null) && (!photoList.isEmpty())){
            return photoList.get(0);
        } else {
            return null;
        }
    }

    public static void markUploadedPhotosAcknowledged() {
        CacheManager cacheManager = CacheManager.getInstance(VerifiedMobileApplication.getContext());
        // Selects only this user's lifecycle 2 rows; annotations by other creators stay unchanged.
        List<Photo> photos = Photo.find(Photo.class, "photolifecycle = ? AND createdbyuserid = ?",
                new String[] {"2", "" + cacheManager.getUserID()},
                null, "datecreated asc", null);
        for (Photo photo : photos) {
            photo.photolifecycle = Photo.LIFECYCLE_ACKNOWLEDGED;
            photo.save();
        }
    }
}
