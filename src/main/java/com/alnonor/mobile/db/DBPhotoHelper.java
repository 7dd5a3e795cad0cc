/*
 * Reads, deletes and lists photo records stored with Sugar ORM, along with their image files and
 * their tag and contact relations. Simple lookups go through Photo.find, while list screens get
 * raw SQLite cursors built over the work order, photo, user and account tables. An annotation
 * shares its photoid with an unannotated original, so lookups, deletes and duplicate filters all
 * pair rows on that column and on the ISANNOTATION flag. A static LRU cache keyed by photoid
 * serves getPhotoById, and the delete methods remove entries from it so that deleted records are
 * not returned again.
 */
package com.alnonor.mobile.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.orm.SugarRecord;
import com.alnonor.mobile.ListAdapter.ListSortTypes;
import com.alnonor.mobile.SharedPreferenceHelper;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.sugarorm.Account;
import com.alnonor.mobile.db.sugarorm.Photo;
import com.alnonor.mobile.db.sugarorm.PhotoContactRelation;
import com.alnonor.mobile.db.sugarorm.PhotoTagsRelation;
import com.alnonor.mobile.db.sugarorm.User;
import com.alnonor.mobile.db.sugarorm.WorkOrder;
import com.alnonor.mobile.photo.ListPhoto;
import com.alnonor.mobile.screens.contextdata.workorder.AutoCompleteWorkOrder;
import com.alnonor.mobile.tools.CacheManager;
import com.alnonor.mobile.webservices.models.PhotoModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public class DBPhotoHelper {

    public final static String TAG = "DBPhotoHelper";
    /**
     * Holds up to 20 Photo objects keyed by photoid and is created on the first getPhotoById call.
     * deleteAllPhotos and deleteThesePhotos check it for null before use; deletePhoto does not
     * need to, because it calls getPhotoById first.
     */
    private static LruCache<Long, Photo> mPhotoCache;

    /**
     * Looks up the work order, then matches the photo's workorder column against that work order's
     * local getId(). uploadMode selects lifecycle 2, 3 or 4; otherwise only lifecycle 1 is
     * returned. An unknown work order or any exception gives an empty list, never null.
     */
    public static List<Photo> getPhotos(long workorder_id, boolean uploadMode) {
        ArrayList<Photo> returnArr;
        try {
            WorkOrder currentWorkOrder = DBWorkOrderHelper.getWorkOrderById(workorder_id);
            if (currentWorkOrder == null) {
                returnArr = new ArrayList<>();
            } else {
                if (uploadMode) {
                    returnArr = (ArrayList<Photo>) Photo.find(Photo.class, "workorder = ? AND photolifecycle IN (?,?,?)", "" + currentWorkOrder.getId(), "3", "2", "4");
                } else {
                    returnArr =(ArrayList<Photo>) Photo.find(Photo.class, "workorder = ? AND photolifecycle = ? ", "" + currentWorkOrder.getId(), "1");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getPhotos: " + workorder_id, e);
            returnArr = new ArrayList<>(0);
        }
        return returnArr;
    }

    /**
     * Returns the lifecycle-1 photos of a work order, with each picture listed once. Example: rows
     * A (photoid 7, ISANNOTATION 0) and B (photoid 7, ISANNOTATION 1), both in lifecycle 1, give
     * only B, since 7 is in the subquery; a lone C (photoid 9, ISANNOTATION 0) is kept. The
     * subquery is not limited to the same work order.
     */
    public static List<Photo> getPhotosExcludeDuplicates(long workorder_id) {
        ArrayList<Photo> returnArr;
        try {
            WorkOrder currentWorkOrder = DBWorkOrderHelper.getWorkOrderById(workorder_id);
            if (currentWorkOrder == null) {
                returnArr = new ArrayList<>();
            } else {
                returnArr = (ArrayList<Photo>) Photo.find(Photo.class, "workorder = ? AND photolifecycle = ? AND (( ISANNOTATION  = ? AND ( photoid NOT IN (SELECT  photoid FROM PHOTO WHERE ISANNOTATION  = ? AND photolifecycle = ? ))) OR ISANNOTATION  = ?)", "" + currentWorkOrder.getId(), "1",String.valueOf(0),String.valueOf(1),"1",String.valueOf(1));
            }
        } catch (Exception e) {
            Log.e(TAG, "getPhotos: " + workorder_id, e);
            returnArr = new ArrayList<>(0);
        }
        return returnArr;
    }

    /**
     * Matches Sugar's local primary key rather than the photoid column, and does not use the
     * cache.
     */
    public static Photo getPhotoByPK(long pkId) {
        return Photo.findById(Photo.class, pkId);
    }

    /**
     * Several rows can share a photoid, such as an original and its annotation. The first row find
     * returns is cached and returned, and no order is given. A miss is not cached, so a photoid
     * that is not found is queried again on each call.
     */
    public static Photo getPhotoById(long photoId) {
        //try the cache first
        if (mPhotoCache == null) {
            // LruCache counts entries here, since sizeOf is not overridden, so 20 is the number of
            // photos kept.
            mPhotoCache = new LruCache<>(20);
        }
        Photo photo = mPhotoCache.get(photoId);
        if (photo == null) {
            List<Photo> arr = Photo.find(Photo.class, "photoid = ?", String.valueOf(photoId));
            if (arr != null && !arr.isEmpty()) {
                photo = arr.get(0);
            } else {
                photo = null;
            }
            if (photo != null) {
                //cache for later
                mPhotoCache.put(photoId, photo);
            }
        }
        return photo;
    }

    /**
     * Uncached, and returns every row with the photoid, so an original and its annotation both
     * come back.
     */
    public static List<Photo> getPhotosById(long photoId) {
        return Photo.find(Photo.class, "photoid = ?", String.valueOf(photoId));
    }

    /**
     * Returns 0 when the user or the user's account is missing, so callers cannot tell "no
     * account" from an account id of 0.
     */
    private static long userAccountID(User createdBy) {
        if (createdBy != null && createdBy.account != null) {
            return createdBy.account.account_id;
        } else {
            return 0;
        }
    }

    public static long userAccountID(int userId) {
        User user = DBUserHelper.getUserById(userId);
        return userAccountID(user);

    }

    /**
     * Searches photo_contact first and reads photo_relationship only if no match was found. A null
     * list counts as empty, so a photo with neither list returns false.
     */
    public static boolean isAssignedToUser(PhotoModel photo, int userID) {
        boolean result = false;
        if (photo.photo_contact != null) {
            for (PhotoModel.UserContact user : photo.photo_contact) {
                if (user.user_id == userID) {
                    result = true;
                    break;
                }
            }
        }
        if (!result && (photo.photo_relationship != null)) {
            for (PhotoModel.UserContact user : photo.photo_relationship) {
                if (user.user_id == userID) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Deletes files, tag relations, contact relations and then the record itself. For an
     * annotation, the lifecycle-1 original with the same photo_id is removed first in the same
     * order. Nothing happens when no row has this photoid.
     */
    public static void deletePhoto(long photoId) {
        Photo deletePhoto = getPhotoById(photoId);
        if (deletePhoto != null) {
            if (deletePhoto.is_annotation == 1) {
                Photo original = getOriginalPhoto(deletePhoto.photo_id);
                if (original != null) {
                    deleteFilesForPhoto(original);
                    deletePhotoTagsRelationsForPhoto(original);
                    deletePhotoContactRelationsForPhoto(original);
                    original.delete();
                }
            }
            deleteFilesForPhoto(deletePhoto);
            deletePhotoTagsRelationsForPhoto(deletePhoto);
            deletePhotoContactRelationsForPhoto(deletePhoto);
            deletePhoto.delete();
            // One removal covers both rows, because the original shares this photoid key.
            mPhotoCache.remove(photoId);
        }
    }

    private static void deletePhotoContactRelationsForPhoto(Photo deletePhoto) {
        DBPhotoContactsHelper.deletePhotoContactsByPhotoId(deletePhoto.photo_id);
    }

    private static void deletePhotoTagsRelationsForPhoto(Photo deletePhoto) {
        PhotoTagsRelation.deletePhotoTagsByPhotoId(deletePhoto.photo_id);
    }

    /**
     * Both results are ignored, so a file that is already missing does not stop the record delete.
     */
    private static void deleteFilesForPhoto(Photo deletePhoto) {
        deleteFullFile(deletePhoto);
        deleteThumbnailFile(deletePhoto);
    }

    /**
     * Order matters: the records are read to find their files before SugarRecord.deleteAll removes
     * the rows. The two roots come from shared preferences, and File.delete removes a directory
     * only when it is empty, so a root that still holds files stays and the failure is logged.
     */
    public static void deleteAllPhotos() {
        Iterator<Photo> iterator = Photo.findAll(Photo.class);
        while (iterator.hasNext()) {
            deleteFilesForPhoto(iterator.next());
        }
        String image_root = SharedPreferenceHelper.getData(VerifiedMobileApplication.getContext(), "image_root", "");
        String thumb_root = SharedPreferenceHelper.getData(VerifiedMobileApplication.getContext(), "thumb_root", "");

        // An empty preference value means the root is not set, so no File is built for it.
        if (!image_root.equals("")) {
            File fImageRoot = new File(image_root);
            if (fImageRoot.exists()) {
                if (!fImageRoot.delete()) {
                    Log.d(TAG, "deleteAllPhotos: unable to delete " + fImageRoot.getName());
                }
            }
        }
        if (!thumb_root.equals("")) {
            File fThumbRoot = new File(thumb_root);
            if (fThumbRoot.exists()) {
                if (!fThumbRoot.delete()) {
                    Log.d(TAG, "deleteAllPhotos: unable to delete thumbnail " + fThumbRoot.getName());
                }
            }
        }
        SugarRecord.deleteAll(Photo.class);
        if (mPhotoCache != null) {
            mPhotoCache.evictAll();
        }
    }

    /**
     * Returns the newest photo by datecreated with batchid 0, lifecycle 1 and a creator equal to
     * CacheManager's current user. The limit "1" keeps at most one row, and null is returned when
     * none match.
     */
    public static Photo getMostRecentPhotoTaken() {
        List<Photo> arr = null;
        arr = Photo.find(Photo.class, "batchid = ? AND createdbyuserid = ? AND photolifecycle = ? ",
                    new String[]{"0",
                            String.valueOf(CacheManager.getInstance(VerifiedMobileApplication.getContext()).getUserID()),
                            "1"},
                    null, "datecreated desc", "1");
        return (arr != null && !arr.isEmpty()) ? arr.get(0) : null;
    }

    /**
     * This method will return the actual non annotated photo for this photo id
     * NOTE: Photos with same id are annotations. The idea is to pick the one which is not annotation.
     *
     * @param photoId
     * @return Photo
     */
    public static Photo getOriginalPhoto(long photoId) {
        // Only lifecycle-1 rows match, so an original in any other lifecycle is not returned.
        List<Photo> arr = SugarRecord.find(Photo.class,
                "ISANNOTATION  = ? AND photolifecycle = ? AND photoid = ? ",
                new String[]{"0",
                        "1",
                        String.valueOf(photoId)},
                null, null, null);
        return (arr != null && !arr.isEmpty()) ? arr.get(0) : null;
    }

    /**
     * Collects the workorderid column (not the local w.id) of work orders that have photos in
     * batch 0, lifecycle 1 and created by the current user. It applies the same
     * annotation-over-original rule as getPhotosExcludeDuplicates. A missing database or an
     * exception gives the ids gathered so far, which may be an empty list.
     */
    public static List<Long> getWorkorderPKsForUpload() {
        SQLiteDatabase db = VerifiedMobileApplication.getSugarDB();
        List<Long> ids = new ArrayList<>(0);
        try {
            // The %1$s and %2$s table names are filled in by String.format before SQLite binds the
            // ? values.
            String query = String.format("" +
                            "SELECT DISTINCT w.id as _id, w.workorderid as workorderid " +
                            " FROM %1$s w " +
                            "INNER JOIN %2$s p " +
                            " ON w.id = p.workorder " +
                            " WHERE p.batchid = ? AND p.createdbyuserid = ? AND (( p.ISANNOTATION  = ? AND ( p.photoid NOT IN (SELECT  photoid FROM PHOTO WHERE ISANNOTATION  = ? AND photolifecycle = ? ))) OR p.ISANNOTATION  = ?) AND p.photolifecycle = ? " +
                            " ORDER BY p.datecreated ASC ",
                    WorkOrder.getTableName(), Photo.getTableName());
            // Values in placeholder order: batchid 0, user id, outer ISANNOTATION 0, subquery
            // ISANNOTATION 1, subquery lifecycle 1, outer ISANNOTATION 1, outer lifecycle 1.
            String[] args =
                    new String[]{"0",
                            String.valueOf(CacheManager.getInstance(VerifiedMobileApplication.getContext()).getUserID()),
                            String.valueOf(0),
                            String.valueOf(1),
                            "1",
                            String.valueOf(1),
                            "1"};
            if (db != null) {
                int columnIx;
                Cursor cursor = db.rawQuery(query, args);
                if (cursor != null) {
                    // getColumnIndex returns -1 when the alias is absent; then nothing is added,
                    // but the cursor is still closed.
                    columnIx = cursor.getColumnIndex("workorderid");
                    if (columnIx >= 0) {
                        if (cursor.moveToFirst()) {
                            while (!cursor.isAfterLast()) {
                                ids.add(cursor.getLong(columnIx));
                                cursor.moveToNext();
                            }
                        }
                    }
                    cursor.close();
                }
            }
            Log.d(TAG, " getWorkorderPKsForUpload size  " + ids.size());
        } catch (Exception e) {
            Log.e(TAG, "getWorkorderPKsForUpload", e);
        }
        return ids;
    }

    /**
     * Each relation's user is loaded again through DBUserHelper. Relations with a null user, or a
     * user not found locally, are skipped, so the result can be shorter than the relation list.
     */
    public static List<User> getPhotoContactsDTO(int photo_id) {
        List<PhotoContactRelation> contacts = DBPhotoContactsHelper.getPhotoContacts(photo_id);
        List<User> returnArr;
        if (contacts == null || contacts.isEmpty()) {
            returnArr = new ArrayList<>(0);
        } else {
            returnArr = new ArrayList<>(contacts.size());
            for (PhotoContactRelation contact : contacts) {
                if (contact != null && contact.user != null) {
                    User user = DBUserHelper.getUserById(contact.user.user_id);
                    if (user != null) {
                        returnArr.add(user);
                    }
                }
            }
        }
        return returnArr;
    }

    /**
     * Deletion runs on a new thread and the method returns at once, so callers cannot know when it
     * has finished and should not change the list afterwards. Unlike deletePhoto, it does not call
     * the tag or contact relation deletes.
     */
    public static void deleteThesePhotos(final List<Photo> photoRecordsToRemove) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (Photo record : photoRecordsToRemove) {
                    DBPhotoHelper.deleteFullFile(record);
                    DBPhotoHelper.deleteThumbnailFile(record);
                    if (record.is_annotation == 1) {
                        Photo original = DBPhotoHelper.getOriginalPhoto(record.photo_id);
                        if (original != null) {
                            DBPhotoHelper.deleteFullFile(original);
                            DBPhotoHelper.deleteThumbnailFile(original);
                            original.delete(); //the original goes along with its annotation.
                        }
                    }
                    record.delete();
                    if (mPhotoCache != null) {
                        // The cast makes the key a Long, which matches the keys put by
                        // getPhotoById; boxed as an Integer it would equal no key.
                        mPhotoCache.remove((long) record.photo_id);
                    }
                }
            }
        }).start();
    }

    /**
     * Builds the path from thumbnail_name. It returns true only when the file existed and was
     * removed; it returns false for a missing file, a failed delete, or an exception while
     * building the path.
     */
    public static boolean deleteThumbnailFile(Photo photo) {
        try {
            String thumbPhotoPath = ListPhoto.buildThumbnailPath(photo.thumbnail_name);
            File fThumb = new File(thumbPhotoPath);
            if (fThumb.exists()) {
                return fThumb.delete();
            }
        } catch (Exception e) {
            Log.e(TAG, "deleteThumbnailFile", e);
        }
        return false;
    }

    /**
     * Same contract as deleteThumbnailFile, with the path built from filepath and filename.
     */
    public static boolean deleteFullFile(Photo photo) {
        try {
            String fullPhotoPath = ListPhoto.buildFullsizeFilePath(photo.filepath, photo.filename);
            File fFull = new File(fullPhotoPath);
            if (fFull.exists()) {
                return fFull.delete();
            }
        } catch (Exception e) {
            Log.e(TAG, "deleteFullFile", e);
        }
        return false;
    }

    /**
     * Uses the same filepath and filename as deleteFullFile, but the annotated path builder, so
     * the two delete different files.
     */
    public static boolean deleteFullAnnotatedFile(Photo photo) {
        try {
            String fullPhotoPath = ListPhoto.buildFullsizeAnnotatedFilePath(photo.filepath, photo.filename);
            File fFull = new File(fullPhotoPath);
            if (fFull.exists()) {
                return fFull.delete();
            }
        } catch (Exception e) {
            Log.e(TAG, "deleteFullFile", e);
        }
        return false;
    }

    /**
     * Returns one row per workorderid among work orders with canassign 1. Each row carries the
     * count and the newest photoid of its isaccount photos outside lifecycle 1. The caller owns
     * the cursor and must close it, and null means no database or a failed query.
     */
    public static Cursor getAccountPhotosetsCursor(boolean allowEmpty, ListSortTypes.SortType sortType) {
        try {
            SQLiteDatabase db = VerifiedMobileApplication.getSugarDB();
            if (db != null) {
                // Placeholders in order: numphotos isaccount and lifecycle, photoid isaccount and
                // lifecycle, canassign, and ph.isaccount only when allowEmpty is false. The LEFT
                // OUTER join keeps work orders with no photos, and IFNULL then sorts them by the
                // work order's own date.
                String query = String.format(
                        " SELECT DISTINCT w.id as _id, w.workorderid as workorderid, w.workordernumber as workordernumber, w.ismisc as ismisc, " +
                                " IFNULL(ph.datecreated, w.datecreated) As sortdate " +
                                ", (SELECT COUNT (p.id) FROM %2$s p WHERE p.WORKORDER = w.id AND p.isaccount = ? AND p.PHOTOLIFECYCLE <> ?) as numphotos, " +
                                "  (SELECT photoid FROM %2$s p WHERE p.WORKORDER = w.id AND p.isaccount = ? AND p.PHOTOLIFECYCLE <> ? ORDER BY p.datecreated DESC LIMIT 1) as photoid " +
                                " FROM %1$s w " +
                                (allowEmpty ? " LEFT OUTER " : " INNER ") +
                                " JOIN %2$s ph ON w.id = ph.WORKORDER " +
                                "  WHERE w.canassign = ? " +
                                (allowEmpty ? "" : " AND ph.isaccount = ? ") +
                                " GROUP BY w.workorderid  ",
                        WorkOrder.getTableName(), Photo.getTableName()
                );
                // Misc work orders sort first. Example: SortTypeGeneric_Oldest_Latest gives "
                // ORDER BY w.ismisc desc,  sortdate ASC ".
                String orderBy = " ORDER BY w.ismisc desc, ";
                switch (sortType) {
                    case SortTypeGeneric_Asc:
                    case SortTypeGeneric_Desc: {
                        orderBy += AutoCompleteWorkOrder.getComparatorString(sortType, false);
                        break;
                    }
                    case SortTypeGeneric_Oldest_Latest: {
                        orderBy += " sortdate ASC ";
                        break;
                    }
                    case SortTypeGeneric_Latest_Oldest: {
                        orderBy += " sortdate DESC ";
                        break;
                    }
                }
                query += orderBy;
                Cursor cursor;
                // The two arrays differ only by the sixth value, which binds the ph.isaccount
                // filter added when allowEmpty is false.
                if (allowEmpty) {
                    cursor = db.rawQuery(query, new String[]{String.valueOf(1),
                            "1",
                            String.valueOf(1),
                            "1",
                            String.valueOf(1)
                    });
                } else {
                    cursor = db.rawQuery(query, new String[]{String.valueOf(1),
                            "1",
                            String.valueOf(1),
                            "1",
                            String.valueOf(1),
                            String.valueOf(1)
                    });
                }
                if (cursor != null) {
                    Log.d(TAG, "getAccountPhotosetsCursor: count: " + cursor.getCount());
                }
                return cursor;
            }
        } catch (Exception e) {
            Log.e(TAG, "getAccountPhotosetsCursor", e);
        }
        return null;
    }

    /**
     * Lists work orders that hold assigned photos outside lifecycle 1. Each row is pinned to the
     * work order's most recently shared photo, which supplies photoid and sortdate. Photos from
     * the given account count only on work orders with canassign 1, and photos from other accounts
     * always count. It returns null when there is no database or on an exception.
     */
    public static Cursor getAssignedPhotoSetsCursor(int accountId, ListSortTypes.SortType sortType) {
        try {
            Account account = DBAccountHelper.getAccountById(accountId);
            // This is the account's local key, compared with u.account. With 0 the first branch
            // matches only account 0 and the second branch matches every other account.
            long account_id = (account != null) ? account.getId() : 0;
            // Values in placeholder order: numphotos isassigned and lifecycle, canassign, the two
            // account ids, then the latest-photo subquery's isassigned and lifecycle.
            String[] selectionArgs = new String[]{
                    Integer.toString(1),
                    "1",
                    Integer.toString(1),
                    account_id + "",
                    account_id + "",
                    Integer.toString(1),
                    "1"
            };
            SQLiteDatabase db = VerifiedMobileApplication.getSugarDB();
            if (db != null) {
                String query = String.format(
                        " select " +
                                "  w.id as _id, " +
                                "  w.workorderid as workorderid, " +
                                "  w.workordernumber as workordernumber, " +
                                "  w.ismisc as ismisc, " +
                                "  p.photoid as photoid, " +
                                "  p.dateshared as sortdate, " +
                                "  ( " +
                                "  select count(id) " +
                                "  from %1$s pht " +
                                "  where pht.workorder = p.workorder AND pht.isassigned = ? AND pht.photolifecycle <> ?" +
                                ") as numphotos " +
                                "from	" +
                                "%1$s p " +
                                "inner join %2$s u on p.createdbyuserid = u.userid " +
                                "inner join %3$s a on u.account = a.id " +
                                "inner join %4$s w on w.id = p.workorder " +
                                " where ((w.canassign = ? AND u.account = ?) OR (u.account <> ? ))" +
                                " AND p.id = " +
                                " (" +
                                "  select id" +
                                "  from %1$s ph2" +
                                "  where ph2.workorder = p.workorder AND ph2.isassigned = ? AND ph2.photolifecycle <> ?" +
                                "  order by dateshared desc limit 1" +
                                ")", Photo.getTableName(), User.getTableName(), Account.getTableName(), WorkOrder.getTableName()
                );
                // Adding u.account = X makes the u.account <> X branch false, so only that
                // account's photos on work orders with canassign 1 remain.
                if ((accountId > 0) && (account != null)) {
                    query += " AND u.account = ? ";
                    // one value per placeholder, the account filter last
                    selectionArgs = new String[]{
                            Integer.toString(1),
                            "1",
                            Integer.toString(1),
                            account_id + "",
                            account_id + "",
                            Integer.toString(1),
                            "1",
                            account.getId() + "",
                    };
                }
                // GROUP BY w.id collapses rows that the joins could repeat for one work order.
                query += " GROUP BY w.id ";
                switch (sortType) {
                    case SortTypeGeneric_Asc:
                    case SortTypeGeneric_Desc: {
                        query += " ORDER BY " + AutoCompleteWorkOrder.getComparatorString(sortType, false);
                        break;
                    }
                    case SortTypeGeneric_Oldest_Latest: {
                        query += " ORDER BY sortdate asc ";
                        break;
                    }
                    case SortTypeGeneric_Latest_Oldest: {
                        query += " ORDER BY sortdate desc ";
                        break;
                    }
                }
                return db.rawQuery(query, selectionArgs);
            }
        } catch (Exception e) {
            Log.e(TAG, "getAssignedPhotoSetsCursor", e);
        }
        return null;
    }

    /**
     * Returns a work order's account photos in lifecycle 2 to 4, newest first. SQLite's
     * two-argument MAX is a scalar function, so each row sorts by the later of datecreated and
     * dateupdated. An unknown work order gives an empty list.
     */
    public static List<Photo> getAccountPhotosByPhotoSetId(long photosetId) {
        WorkOrder workOrder = DBWorkOrderHelper.getWorkOrderById(photosetId);
        return (workOrder == null) ? new ArrayList<Photo>(0) :
                Photo.find(Photo.class, "isaccount = ? AND workorder = ? AND photolifecycle IN (?,?,?)",
                        new String[]{"1",
                                String.valueOf(workOrder.getId()),
                                "2",
                                "3",
                                "4"},
                        null,
                        "MAX(datecreated, dateupdated) DESC",
                        null);
    }

    /**
     * The assigned counterpart of getAccountPhotosByPhotoSetId, sorted by dateshared instead.
     */
    public static List<Photo> getAssignedPhotosByPhotoSetId(long photoSetId) {
        WorkOrder workOrder = DBWorkOrderHelper.getWorkOrderById(photoSetId);
        return (workOrder == null) ? new ArrayList<Photo>(0) :
                Photo.find(Photo.class, "isassigned = ? AND workorder = ? AND photolifecycle IN (?,?,?)",
                        new String[]{"1",
                                String.valueOf(workOrder.getId()),
                                "2",
                                "3",
                                "4"},
                        null,
                        "dateshared DESC",
                        null);
    }

    /**
     * "(workorder = N) DESC" evaluates to 1 for photos of the misc work order, so with misc id 5
     * those photos come first and the rest follow by date.
     */
    public static List<Integer> getAccountPhotoSetIDs() {
        WorkOrder miscWorkOrder = DBWorkOrderHelper.getMiscRecord();
        String sortOrder = "MAX(datecreated, dateupdated) DESC";
        if (miscWorkOrder != null) {
            sortOrder = "(workorder = " + miscWorkOrder.getId() + ") DESC, " + sortOrder;
        }
        return getDashboardPhotoSetIDs("isaccount", sortOrder);

    }

    /**
     * filterField and sortOrder are pasted into the SQL without binding, so they must be column
     * names or expressions written in code. Grouping by workorder leaves one row per work order,
     * and the returned values are workorder_id rather than the local key.
     */
    public static List<Integer> getDashboardPhotoSetIDs(String filterField, String sortOrder) {
        ArrayList<Integer> arr = new ArrayList<>(0);
        LinkedHashSet<Integer> ids = new LinkedHashSet<>(0);
        List<Photo> photos = Photo.find(Photo.class, filterField + " = ? AND photolifecycle IN (?,?,?) ",
                new String[]{"1",
                        "2",
                        "3",
                        "4"},
                "workorder",
                sortOrder,
                null);
        for (Photo photo : photos) {
            if (photo != null && photo.workorder != null) {
                // The set drops repeated work orders and keeps the query's order. The values are
                // workorder_id, not the local id.
                ids.add(photo.workorder.workorder_id);
            }
        }
        arr.addAll(ids);
        return arr;
    }

    public static Cursor getAccountPhotosCursor(long photoSetId) {
        return getPhotosCursor(photoSetId, "isaccount");
    }

    /**
     * An account_id of -1 fails the > 0 check, so no account filter is added.
     */
    private static Cursor getPhotosCursor(long photoSetId, String filterField) {
        return getPhotosCursor(photoSetId, filterField, -1);
    }

    /**
     * Returns _id and photo_id for a work order's photos that have filterField set to 1 and
     * lifecycle other than 1, most recently updated first. An unknown work order binds 0 as the
     * workorder value. It returns null when there is no database or on an exception, and the
     * caller closes the cursor.
     */
    private static Cursor getPhotosCursor(long photoSetId, String filterField, int account_id) {
        try {
            WorkOrder workorder = DBWorkOrderHelper.getWorkOrderById(photoSetId);
            SQLiteDatabase db = VerifiedMobileApplication.getSugarDB();
            String[] selectionArgs = new String[]{
                    String.valueOf(1),
                    "1",
                    String.valueOf(workorder != null ? workorder.getId() : 0)
            };
            if (db != null) {
                String query = String.format(
                        " SELECT DISTINCT p.id as _id, p.photoid as photo_id FROM %1$s p LEFT OUTER JOIN %2$s u ON    u.userid = p.createdbyuserid " +
                                " WHERE p.PHOTOLIFECYCLE <> ? AND %3$s = ? " +
                                "   AND p.workorder = ? ",
                        Photo.getTableName(), User.getTableName(), filterField);
                // If the account id is not found, the query runs without the account filter.
                if (account_id > 0) {
                    Account account = DBAccountHelper.getAccountById(account_id);
                    if (account != null) {
                        query += " AND u.account = ? ";
                        selectionArgs = new String[]{
                                String.valueOf(1),
                                "1",
                                String.valueOf(workorder != null ? workorder.getId() : 0),
                                account.getId() + ""
                        };
                    }
                }
                query += " ORDER BY p.dateupdated DESC ";
                return db.rawQuery(query, selectionArgs);
            }
        } catch (Exception e) {
            Log.e(TAG, "getAccountPhotosCursor", e);
        }
        return null;
    }

    /**
     * Passing an accountId of 0 or less lists every assigned photo of the work order.
     */
    public static Cursor getAssignedPhotosCursor(long photoSetId, int accountId) {
        return getPhotosCursor(photoSetId, "isassigned", accountId);
    }

    /**
     * Orders by dateshared, the date assigned photo sets are shown by.
     */
    public static List<Integer> getAssignedPhotoSetIDs() {
        return getDashboardPhotoSetIDs("isassigned", " dateshared DESC ");
    }

    //region sugar orm

    public static boolean cascadeWorkorderDeletion(WorkOrder victim) {
        // Moves the victim's lifecycle-1 photos to the misc work order and saves them in one
        // transaction; photos in other lifecycles are not moved. The work order itself is not
        // deleted here. With no misc record nothing moves and the result is false. The result
        // reports whether any photo was queued, not whether saveInTx succeeded.
        List<Photo> effectedRecords;
        WorkOrder misc = DBWorkOrderHelper.getMiscRecord();
        ArrayList<Photo> photosToSave = new ArrayList<>();
        if (misc != null) {
            //Pull out related photos and move them to the misc work order...
            effectedRecords = getPhotos(victim.workorder_id, false);
            for (Photo photo : effectedRecords) {
                photo.workorder = misc;
                photosToSave.add(photo);
            }
        }
        if (photosToSave.size() > 0) {
            try {
                SugarRecord.saveInTx(photosToSave);
            } catch (Exception e) {
                Log.e(TAG, "cascadeWorkorderDeletion: Unable to save records", e);
            }
        }
        return !photosToSave.isEmpty();
    }

    /**
     * The counterpart of getOriginalPhoto: it finds the current user's lifecycle-1 annotation for
     * this photoid, or returns null.
     */
    public static Photo getAnnotatedPhoto(long photoId) {
        List<Photo> arr = SugarRecord.find(Photo.class,
                "(createdbyuserid = ? AND ISANNOTATION  = ?) AND photolifecycle = ? AND photoid = ? ",
                new String[]{String.valueOf(CacheManager.getInstance(VerifiedMobileApplication.getContext()).getUserID()),
                        String.valueOf(1),
                        "1",
                        String.valueOf(photoId)},
                null, null, null);
        return (arr != null && !arr.isEmpty()) ? arr.get(0) : null;
    }
    //endregion
}
