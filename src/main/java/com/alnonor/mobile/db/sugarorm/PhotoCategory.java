/*
 * Stores a photo category row and updates it from a PhotoCategoryModel, with each setter reporting
 * whether its field changed. The model constructor always grants can_assign. toString supplies a
 * display label, falling back to localized text when the category has no name.
 */
package com.alnonor.mobile.db.sugarorm;

import com.fohlder.mobile.R;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.dsl.Unique;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.webservices.models.PhotoCategoryModel;

public class PhotoCategory extends SugarRecord {
    @Ignore
    private static final String tableName = "PHOTO_CATEGORY";
    /**
     * Both the service id and the name are marked unique, so two rows cannot share either value.
     */
    @Unique
    public int photo_category_id;
    @Unique
    public String category_name;
    public int date_created;
    public int date_updated;
    public int parent_category_id;
    public int sync_complete;
    public int sync_date;
    public int can_assign;

    private boolean setPhoto_category_id(int photo_category_id) {
        boolean dirty =  this.photo_category_id!= photo_category_id;
        this.photo_category_id = photo_category_id;
        return dirty;
    }

    private boolean setParent_category_id(int parent_category_id) {
        boolean dirty =  this.parent_category_id!= parent_category_id;
        this.parent_category_id = parent_category_id;
        return dirty;
    }

    private boolean setSync_complete(int sync_complete) {
        boolean dirty =  this.sync_complete!= sync_complete;
        this.sync_complete = sync_complete;
        return dirty;
    }

    private boolean setSync_date(int sync_date) {
        boolean dirty =  this.sync_date!= sync_date;
        this.sync_date = sync_date;
        return dirty;
    }

    private boolean setCategory_name(String category_name) {
        boolean dirty =  this.category_name == null || !this.category_name.equals(category_name);
        this.category_name = category_name;
        return dirty;
    }

    private boolean setDate_created(int date_created) {
        boolean dirty =  this.date_created!= date_created;
        this.date_created = date_created;
        return dirty;
    }

    private boolean setDate_updated(int date_updated) {
        boolean dirty =  this.date_updated!= date_updated;
        this.date_updated = date_updated;
        return dirty;
    }

    private boolean setCan_assign(int can_assign) {
        boolean dirty =  this.can_assign!= can_assign;
        this.can_assign = can_assign;
        return dirty;
    }

    public PhotoCategory() {
    }

    public PhotoCategory(PhotoCategoryModel model) {
        copyProperties(model, true);
    }

    /**
     * Returns true when any field differs from what was stored. can_assign is only ever raised to
     * 1 here: passing false leaves the stored value as it was. sync_complete is forced to 1 and
     * sync_date is set to the current time in seconds, so a re-copy usually reports a change once
     * a second has passed.
     */
    public boolean copyProperties(PhotoCategoryModel photoCategoryModel, boolean can_assign) {
        boolean dirty = false;
        if (can_assign)
            dirty = setCan_assign(1);

        dirty |= setPhoto_category_id(photoCategoryModel.id);
        dirty |= setCategory_name(photoCategoryModel.category_name);
        // The model's dates are narrowed to int seconds.
        dirty |= setDate_created((int) photoCategoryModel.date_created);
        dirty |= setParent_category_id(photoCategoryModel.parent_category_id);
        dirty |= setSync_complete(1);
        dirty |= setDate_updated((int) photoCategoryModel.date_updated);
        dirty |= setSync_date((int) (System.currentTimeMillis() / 1000L));

        return dirty;

    }

    public static String getTableName() {
        return tableName;
    }

    @Override
    public String toString() {
        // With no name, id 0 shows the localized "no category" text and any other id shows "no
        // subcategory".
        return category_name != null ?
                category_name :
                photo_category_id == 0 ?
                        DBResourceHelper.getLocaleString(R.string.no_category) :
                        DBResourceHelper.getLocaleString(R.string.no_subcategory);
    }



}
