/*
 * Holds a user's current capture context: the chosen work order, category, subcategory, comments,
 * tags and assignees. Sugar stores the scalar fields in the row. Tags and assignees are marked
 * @Ignore and are kept in the ContextDataTags and ContextDataContacts tables, keyed by user, which
 * save() rewrites. getMyContextData keeps one static instance, loaded or created on its first
 * call. The Photo constructor rebuilds a context from a photo's stored values with user null, so
 * saving it writes no tag or assignee rows.
 */
package com.alnonor.mobile.db.sugarorm;

import android.text.TextUtils;

import com.fohlder.mobile.R;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.DBPhotoCategoryHelper;
import com.alnonor.mobile.db.DBPhotoHelper;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.db.DBUserHelper;
import com.alnonor.mobile.db.DBWorkOrderHelper;
import com.alnonor.mobile.tools.CacheManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContextData extends SugarRecord {

    /**
     * Once set, this instance is never reset by this class, so later calls keep returning it.
     */
    @Ignore
    private static ContextData contextData;

    public WorkOrder workOrder;
    public PhotoCategory photoCategory;
    public PhotoCategory photoSubCategory;
    public String additionalComments;
    public User user;

    @Ignore
    private List<PhotoTag> mPhotoTags;

    @Ignore
    private List<User> mAssignedUsers;

    /**
     * Sugar builds records it loads with this no-arg constructor, so every instance, including
     * ones read by find, starts with the logged-in user and that user's stored tags and assignees.
     */
    public ContextData() {
        user = DBUserHelper.getLoggedInUser();
        mPhotoTags = ContextDataTags.getTagsForUser(user);
        mAssignedUsers = ContextDataContacts.getAssignedUsersForUser(user);
    }

    @Ignore
    public ContextData(WorkOrder workOrder, PhotoCategory photoCategory, PhotoCategory photoSubCategory, ArrayList<PhotoTag> photoTags, ArrayList<User> assignedUsers, String additionalComments) {

        // user stays null when the cached user id is 0 or less.
        int user_id = CacheManager.getInstance(VerifiedMobileApplication.getContext()).getUserID();
        if(user_id > 0) {
            user = DBUserHelper.getUserById(user_id);
        }

        this.setWorkOrder(workOrder);
        this.setPhotoCategory(photoCategory);
        this.setPhotoSubCategory(photoSubCategory);
        this.setAssignedUsers(assignedUsers);
        this.setPhotoTags(photoTags);
        this.setAdditionalComments(additionalComments);
    }

    /**
     * The work order and categories are reloaded by their ids, so a photo pointing to a deleted
     * row gets null instead.
     */
    public ContextData(Photo photo) {
        user = null;

        this.setWorkOrder(photo.workorder == null ? null : DBWorkOrderHelper.getWorkOrderById(photo.workorder.workorder_id));
        this.setPhotoCategory(photo.category == null ? null : DBPhotoCategoryHelper.getPhotoCategoryById(photo.category.photo_category_id));
        this.setPhotoSubCategory(photo.subcategory == null ? null : DBPhotoCategoryHelper.getPhotoCategoryById(photo.subcategory.photo_category_id));
        this.setPhotoTags(PhotoTagsRelation.getPhotoTags(photo.photo_id));
        this.setAssignedUsers(DBPhotoHelper.getPhotoContactsDTO(photo.photo_id));
        this.setAdditionalComments(photo.comments);
    }

    /**
     * With a cached user id above 0, the context is loaded or created and saved. Otherwise it is a
     * new, unsaved instance for whoever DBUserHelper reports as logged in.
     */
    public static ContextData getMyContextData() {
        if (contextData == null) {
            int user_id = CacheManager.getInstance(VerifiedMobileApplication.getContext()).getUserID();
            if (user_id > 0) {
                contextData = getCurrentContextDataForUser(user_id);
            } else {
                contextData = new ContextData();
            }
        }
        return contextData;
    }

    /**
     * Matches the user column against the user's Sugar row id and takes the first match. The save
     * then also rewrites that user's tag and assignee tables from the lists loaded in the
     * constructor. An unknown user id gives a new, unsaved instance.
     */
    public static ContextData getCurrentContextDataForUser(int user_id) {
        User my_user = DBUserHelper.getUserById(user_id);
        ContextData data;
        if (my_user != null) {
            List<ContextData> arr = ContextData.find(ContextData.class, "user = ?", ""+my_user.getId());
            if(arr != null && !arr.isEmpty()){
                data = arr.get(0);
            }
            else {
                data = new ContextData();
            }
            if(data == null){
                data = new ContextData();
            }
            data.user = my_user;
            data.save();
        }
        else{
            data = new ContextData();
        }
        return data;
    }

    public WorkOrder getWorkOrder() {
        return workOrder;
    }

    public void setWorkOrder(WorkOrder WorkOrder) {
        this.workOrder = WorkOrder;
    }

    public PhotoCategory getPhotoCategory() {
        return photoCategory;
    }

    public void setPhotoCategory(PhotoCategory photoCategory) {
        this.photoCategory = photoCategory;
    }

    public PhotoCategory getPhotoSubCategory() {
        return photoSubCategory;
    }

    public void setPhotoSubCategory(PhotoCategory photoSubCategory) {
        this.photoSubCategory = photoSubCategory;
    }

    public String getAdditionalComments() {
        return additionalComments;
    }

    public void setAdditionalComments(String additionalComments) {
        this.additionalComments = additionalComments;
    }

    /**
     * With no work order, or an empty number, the localized "miscellaneous" label is used.
     * Otherwise the work order's toString() is used.
     */
    public String getWorkOrderNumber() {
        return workOrder == null || workOrder.workorder_number.isEmpty() ? DBResourceHelper.getLocaleString(R.string.miscellaneous) : workOrder.toString();
    }

    public String getPhotoCategoryName(final String _default) {
        return photoCategory == null || TextUtils.isEmpty(photoCategory.category_name) ? _default : photoCategory.toString();
    }

    public String getPhotoSubCategoryName(String _default) {
        return photoSubCategory == null || TextUtils.isEmpty(photoSubCategory.category_name) ? _default : photoSubCategory.toString();
    }

    /**
     * Joins each tag's toString(): tags A and B give "A, B", and a null or empty list gives _none.
     */
    public String getCSVTags(String _none) {
        StringBuilder sb = new StringBuilder();
        List<PhotoTag> tags = this.getPhotoTags();
        if(tags != null && !tags.isEmpty()) {
            for (PhotoTag tag : tags) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(tag);
            }
            return sb.toString();
        }
        return _none;
    }

    public String getCSVContacts(String _none) {
        StringBuilder sb = new StringBuilder();
        List<User> assignedUsers = this.getAssignedUsers();
        if(assignedUsers != null && !assignedUsers.isEmpty()) {
            // Sorts the held list in place, ignoring case, so the stored order changes too. For
            // example, "bob" and "Alice" give "Alice, bob".
            Collections.sort(assignedUsers, new Comparator<User>() {
                @Override
                public int compare(final User object1, final User object2) {
                    return object1.toString().toLowerCase().compareTo(object2.toString().toLowerCase());
                }
            });

            for (User usr : assignedUsers) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(usr);
            }
            return sb.toString();
        }
        return _none;
    }

    /**
     * Nothing is saved here. The user is refreshed only when a cached id above 0 exists and is
     * otherwise kept. The empty lists mean the next save() deletes this user's tag and assignee
     * rows.
     */
    public void clear() {
        CacheManager cm = CacheManager.getInstance(VerifiedMobileApplication.getContext());
        if(cm != null) {
            int user_id = cm.getUserID();
            if (user_id > 0) {
                user = DBUserHelper.getUserById(user_id);
            }
        }

        this.setWorkOrder(null);
        this.setPhotoCategory(null);
        this.setPhotoSubCategory(null);
        this.setPhotoTags(new ArrayList<PhotoTag>());
        this.setAssignedUsers(new ArrayList<User>());
        this.setAdditionalComments("");
    }

    public void setAssignedUsers(List<User> assignedUsers) {
        this.mAssignedUsers = assignedUsers;
    }

    public List<User> getAssignedUsers() {
        return this.mAssignedUsers;
    }

    public List<PhotoTag> getPhotoTags() {
        return mPhotoTags;
    }

    public void setPhotoTags(List<PhotoTag> photoTags) {
        this.mPhotoTags = photoTags;
    }

    /**
     * Tags are replaced synchronously, assignees on ContextDataContacts' background writer, and
     * then the row itself is saved. The writes are skipped when user is null.
     */
    @Override
    public long save()
    {
        if(user != null && mPhotoTags != null) {
            ContextDataTags.setTagsForUser(user, mPhotoTags);
        }
        if(user != null && mAssignedUsers != null) {
            ContextDataContacts.setAssignedUsersForUser(user, mAssignedUsers);
        }
        return super.save();
    }
}
