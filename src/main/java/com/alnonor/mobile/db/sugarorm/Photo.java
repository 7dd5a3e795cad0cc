/*
 * Stores a photo as a Sugar ORM row and keeps it in step with the service's PhotoModel. A new
 * capture goes through the ContextData constructor, which fills in defaults, saves the row and
 * then links contacts and tags. A downloaded photo goes through copyProperties, which passes each
 * model field through a private setter that reports whether the stored value changed. The OR of
 * those reports tells the caller whether anything differs from what was stored.
 */
package com.alnonor.mobile.db.sugarorm;

import android.text.TextUtils;

import com.fohlder.mobile.R;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.DBPhotoCategoryHelper;
import com.alnonor.mobile.db.DBPhotoContactsHelper;
import com.alnonor.mobile.db.DBPhotoHelper;
import com.alnonor.mobile.db.DBPhotoTagHelper;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.db.DBWorkOrderHelper;
import com.alnonor.mobile.tools.CacheManager;
import com.alnonor.mobile.webservices.models.PhotoModel;

import java.io.File;

public class Photo extends SugarRecord {

    /**
     * Values held in photolifecycle. The ContextData constructor starts every new capture at
     * LIFECYCLE_CAPTURED, and no code in this class changes it after that.
     */
    @Ignore
    public static final int LIFECYCLE_CAPTURED = 1;
    @Ignore
    public static final int LIFECYCLE_UPLOADED = 2;
    @Ignore
    public static final int LIFECYCLE_ACKNOWLEDGED = 3;
    @Ignore
    public static final int LIFECYCLE_UPLOADING = 4;

    @Ignore
    private static final String tableName = "PHOTO";

    /**
     * References to other records. The setters below count two references as equal when their
     * service ids match, even if they are different objects.
     */
    public WorkOrder workorder;
    public int batch_id;
    public int photo_id;
    public int date_shared;
    public int date_updated;
    public String filename;
    public String thumbnail_name;
    public int created_by_user_id;
    public double compass_direction;
    public double gps_latitude;
    public double gps_longitude;
    public String filetype;
    public String filepath;
    public PhotoCategory category;
    public int date_created;
    public int is_account;
    public int is_assigned;
    public int is_annotation;
    public PhotoCategory subcategory;
    public int updated_by_user_id;
    public int photolifecycle;
    public int sync_date;
    public String comments;


    /**
     * Each private setter below stores the new value and returns true only when it differs from
     * the old one; copyProperties combines these results.
     */
    @Ignore
    private boolean setPhoto_id(int photo_id) {
        boolean dirty =  this.photo_id!= photo_id;
        this.photo_id = photo_id;
        return dirty;
    }

    @Ignore
    private boolean setComments(String comments) {
        // A null current value always counts as a change, even when the new value is also null.
        // Otherwise String.equals decides, so a non-null old value followed by a null new one also
        // counts as a change.
        boolean dirty =  this.comments == null || !this.comments.equals(comments);
        this.comments = comments;
        return dirty;
    }

    @Ignore
    private boolean setFilename(String filename) {
        boolean dirty =  this.filename == null || !this.filename.equals(filename);
        this.filename = filename;
        return dirty;
    }

    @Ignore
    private boolean setFiletype(String filetype) {
        boolean dirty =  this.filetype == null || !this.filetype.equals(filetype);
        this.filetype = filetype;
        return dirty;
    }

    @Ignore
    private boolean setFilepath(String filepath) {
        boolean dirty =  this.filepath == null || !this.filepath.equals(filepath);
        this.filepath = filepath;
        return dirty;
    }

    @Ignore
    private boolean setThumbnail_name(String thumbnail_name) {
        boolean dirty =  this.thumbnail_name == null || !this.thumbnail_name.equals(thumbnail_name);
        this.thumbnail_name = thumbnail_name;
        return dirty;
    }

    @Ignore
    private boolean setCreated_by_user_id(int created_by_user_id) {
        boolean dirty =  this.created_by_user_id!= created_by_user_id;
        this.created_by_user_id = created_by_user_id;
        return dirty;
    }

    @Ignore
    private boolean setDate_created(int date_created) {
        boolean dirty =  this.date_created!= date_created;
        this.date_created = date_created;
        return dirty;
    }

    @Ignore
    private boolean setIs_annotation(int is_annotation) {
        boolean dirty =  this.is_annotation!= is_annotation;
        this.is_annotation = is_annotation;
        return dirty;
    }

    @Ignore
    private boolean setDate_updated(int date_updated) {
        boolean dirty =  this.date_updated!= date_updated;
        this.date_updated = date_updated;
        return dirty;
    }

    @Ignore
    private boolean setDate_shared(int date_shared) {
        boolean dirty =  this.date_shared!= date_shared;
        this.date_shared = date_shared;
        return dirty;
    }

    @Ignore
    private boolean setBatch_id(int batch_id) {
        boolean dirty =  this.batch_id!= batch_id;
        this.batch_id = batch_id;
        return dirty;
    }

    @Ignore
    private boolean setIs_account(boolean is_account) {
        int val = is_account?1:0;
        boolean dirty =  this.is_account!= val;
        this.is_account = val;
        return dirty;
    }

    @Ignore
    private boolean setIs_assigned(boolean is_assigned) {
        int val = is_assigned?1:0;
        boolean dirty =  this.is_assigned!= val;
        this.is_assigned = val;
        return dirty;
    }

    /**
     * True is stored as 1 and false as 0, and the change test compares those ints. Which overload
     * copyProperties calls depends on the declared type of PhotoModel.annotated.
     */
    @Ignore
    private boolean setIs_annotation(boolean is_annotation) {
        int val = is_annotation?1:0;
        boolean dirty =  this.is_annotation!= val;
        this.is_annotation = val;
        return dirty;
    }

    @Ignore
    private boolean setWorkorder(WorkOrder workorder) {
        // The XOR is true when exactly one side is null, which is a change. When both sides are
        // non-null, the workorder ids decide; when both are null, the result stays false. For
        // example, old id 5 and new id 5 give false even when the new object was freshly loaded.
        boolean dirty =  this.workorder == null ^ workorder == null;

        if (!dirty && this.workorder != null) {
            dirty = this.workorder.workorder_id != workorder.workorder_id;
        }

        this.workorder = workorder;
        return dirty;
    }

    @Ignore
    private boolean setCategory(PhotoCategory category) {
        boolean dirty =  this.category == null ^ category == null;

        if (!dirty && this.category != null) {
            dirty = this.category.photo_category_id != category.photo_category_id;
        }

        this.category = category;
        return dirty;

    }

    @Ignore
    private boolean setSubcategory(PhotoCategory subcategory) {
        boolean dirty =  (this.subcategory != null) ^ (subcategory != null);
        if (!dirty && this.subcategory != null) {
            dirty =  this.subcategory.photo_category_id != subcategory.photo_category_id;
        }

        this.subcategory = subcategory;
        return dirty;
    }

    public Photo(PhotoModel photoModel) {
        copyProperties(photoModel);
    }

    public Photo() {

    }

    /**
     * Builds and saves a freshly captured photo. Creator and updater are both the cached user id.
     * The photo is flagged as the account's own, unassigned and not annotated, and a missing work
     * order is replaced by the misc record.
     */
    public Photo(ContextData myContextData, double gps_latitude, double gps_longitude, double compas_direction) {
        comments = myContextData.additionalComments;
        filetype = "image/jpeg";
        int userId = CacheManager.getInstance(VerifiedMobileApplication.getContext()).getUserID();
        created_by_user_id = userId;
        updated_by_user_id = userId;
        date_created = (int) (System.currentTimeMillis() / 1000L);
        this.gps_latitude = gps_latitude;
        this.gps_longitude = gps_longitude;
        compass_direction = compas_direction;
        is_account = 1;
        is_annotation = 0;
        is_assigned = 0;
        workorder = (myContextData.workOrder != null) ? myContextData.workOrder : DBWorkOrderHelper.getMiscRecord();
        category = myContextData.photoCategory;
        subcategory = myContextData.photoSubCategory;
        photolifecycle = LIFECYCLE_CAPTURED;
        sync_date = 0;
        // The local id is the negated capture time in seconds, so date_created 1000 gives photo_id
        // -1000. The contact rows below are keyed by this value.
        photo_id = -date_created;

        // Saving first lets Sugar assign the row id, which the tag helper receives through
        // getId().
        save();

        if (myContextData.getAssignedUsers() != null)
            DBPhotoContactsHelper.createPhotoContacts_model(photo_id, myContextData.getAssignedUsers());
        if (myContextData.getPhotoTags() != null)
            DBPhotoTagHelper.createPhotoTags(getId(), myContextData.getPhotoTags());
    }

    public static String getTableName() { return tableName; }

    /**
     * Returns true when any setter reports a change. The |= operator does not short-circuit, so
     * every setter still runs after the first change. GPS, compass, photolifecycle, sync_date and
     * updated_by_user_id are left untouched.
     */
    public boolean copyProperties(PhotoModel photoModel) {

        int myUserID= CacheManager.getInstance(VerifiedMobileApplication.getContext()).getUserID();

        // set each property
        boolean dirty = setPhoto_id(photoModel.id);
        // These lookups are by service id. A null result is stored as null, and it counts as a
        // change only if a record was held before.
        dirty |= setWorkorder(DBWorkOrderHelper.getWorkOrderById(photoModel.workorder_id));
        dirty |= setCategory(DBPhotoCategoryHelper.getPhotoCategoryById(photoModel.category_id));
        dirty |= setSubcategory(DBPhotoCategoryHelper.getPhotoCategoryById(photoModel.subcategory_id));
        dirty |= setComments(photoModel.comments);
        dirty |= setFilename(photoModel.filename);
        dirty |= setFiletype(photoModel.filetype);

        // The path is rebuilt on every copy from the app photo path plus a fixed "extern" folder;
        // it never comes from the model.
        dirty |= setFilepath(VerifiedMobileApplication.getPhotoPath()
                + File.separator
                + "extern");
        // The thumbnail name is filled only when it is empty, so a stored value is kept. The new
        // value is the app files directory joined with a localized prefix.
        if (TextUtils.isEmpty(thumbnail_name)) {
            String thumb_root = VerifiedMobileApplication.getContext().getFilesDir().getAbsolutePath();
            thumb_root = thumb_root 
                    + File.separator 
                    + DBResourceHelper.getLocaleString(R.string.image_file_prefix);
            dirty |= setThumbnail_name(thumb_root);
        }
        dirty |= setCreated_by_user_id(photoModel.created_by_user_id);
        dirty |= setDate_created(photoModel.date_created);
        dirty |= setIs_annotation(photoModel.annotated);
        dirty |= setDate_updated(photoModel.date_updated);
        dirty |= setDate_shared(photoModel.date_shared);
        dirty |= setBatch_id(photoModel.photobatch_id);

        // set is_account
        long accountID;
        // The creator's account comes from the embedded created_by object when there is one, and
        // otherwise from a lookup by creator user id. The photo counts as the account's own when
        // that account equals the current user's account.
        if (photoModel.created_by == null)
            accountID = DBPhotoHelper.userAccountID(photoModel.created_by_user_id);
        else
            accountID = photoModel.created_by.account_id;

        dirty |= setIs_account(DBPhotoHelper.userAccountID(myUserID) == accountID);
        dirty |= setIs_assigned(DBPhotoHelper.isAssignedToUser(photoModel, myUserID));

        return dirty;
    }

}
