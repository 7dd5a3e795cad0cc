/*
 * Keeps the local photo category table in step with server models and serves category lookups,
 * deletes and a filtered cursor for picking a category. Lookups by category id go through a
 * 30-entry cache that both delete paths clear, so deleted rows are not returned from memory. A
 * special category with id 0, named from a localized string, is created on demand, and the cursor
 * query makes sure it exists before running.
 */
package com.alnonor.mobile.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.LruCache;

import com.fohlder.mobile.R;
import com.orm.SugarRecord;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.sugarorm.PhotoCategory;
import com.alnonor.mobile.webservices.models.PhotoCategoryModel;

import java.util.List;

public class DBPhotoCategoryHelper {

    /**
     * Caches found categories by category id. Ids with no row in the database are never stored
     * here.
     */
    private static final LruCache<Integer, PhotoCategory> mCategoryCache = new LruCache<>(30);


    public static PhotoCategory getPhotoCategoryById(int photoCategoryId) {
        PhotoCategory photoCategory = mCategoryCache.get(photoCategoryId);
        if(photoCategory == null) {
            List<PhotoCategory> arr = PhotoCategory.find(PhotoCategory.class, "photocategoryid = ?", "" + photoCategoryId);
            if (arr != null && !arr.isEmpty()) {
                photoCategory =  arr.get(0);
            } else {
                photoCategory =  null;
            }
            if(photoCategory != null) {
                mCategoryCache.put(photoCategoryId, photoCategory);
            }
        }
        return photoCategory;
    }

    public static void deletePhotoCategory(int photoCategoryId)
    {
        PhotoCategory deletePhotoCategory = getPhotoCategoryById(photoCategoryId);
        // The cache entry is dropped before the delete, and even when no row exists, so a later
        // lookup cannot hand back the deleted object.
        mCategoryCache.remove(photoCategoryId);
        if (deletePhotoCategory != null)
            deletePhotoCategory.delete();
    }

    public static void deleteAllPhotoCategories() {
        SugarRecord.deleteAll(PhotoCategory.class);
        // Evicting after the table is cleared keeps cached objects from outliving their rows.
        mCategoryCache.evictAll();
    }

    public static Cursor getCategoryCursor(int parentCategoryID, CharSequence charSequence, String sortOrder) {
        SQLiteDatabase db = VerifiedMobileApplication.getSugarDB();
        String selection;
        String[] selectionArgs;

        // Ensures the id 0 row exists so the selections below can match it.
        DBPhotoCategoryHelper.createUncategorizedRecord();

        // With filter text, rows must sit under the given parent and either be category 0 or
        // contain the text anywhere in their name. For example, parent 5 with text ab binds 0,
        // %ab% and 5, so category 0, whose parent is 0, drops out.
        if (charSequence != null && charSequence.length() > 0) {
            selection = " ( photocategoryid = ? OR categoryname LIKE ? ) ";
            selection += " AND parentcategoryid = ? ";
            selection += " AND canassign = 1 ";
            selectionArgs = new String[]{"0", "%" + charSequence + "%", "" + parentCategoryID};
        } else {
            // Without filter text, category 0 is included whatever the parent.
            selection = "( parentcategoryid = ? OR photocategoryid = ? )";
            selection += " AND canassign = 1 ";
            selectionArgs = new String[]{"" + parentCategoryID, "0"};
        }


        // The row id is aliased to _id, the column name Android cursor adapters require. The query
        // is distinct, and a null sortOrder leaves the order to SQLite.
        String[] projection = new String[]{"id as _id, photocategoryid", "categoryname", "datecreated"};
        return db.query(true, PhotoCategory.getTableName(), projection, selection, selectionArgs, null, null, sortOrder, null);
    }

    public static PhotoCategory getPhotoCategoryByName(String categoryName) {
        List<PhotoCategory> arr = SugarRecord.find(PhotoCategory.class, "categoryname = ?", categoryName);

        // Returns the first match only, so the same name under different parents is not told apart
        // here.
        return (arr != null && !arr.isEmpty()) ? arr.get(0) : null;
    }


    public static void createPhotoCategory(PhotoCategoryModel category) {
        // Null input and id 0 are ignored, so server data never overwrites the local category 0
        // record.
        if(category == null || category.id == 0) return;
        PhotoCategory photoCategoryRecord = DBPhotoCategoryHelper.getPhotoCategoryById(category.id);
        if(photoCategoryRecord == null) {
            photoCategoryRecord = new PhotoCategory();
        }
        photoCategoryRecord.category_name = category.category_name;
        // Dates from the model are narrowed to int seconds.
        photoCategoryRecord.date_created = (int)category.date_created;
        photoCategoryRecord.parent_category_id = category.parent_category_id;
        photoCategoryRecord.date_updated = (int)category.date_updated;
        photoCategoryRecord.photo_category_id = category.id;
        photoCategoryRecord.sync_complete = 1;
        photoCategoryRecord.sync_date = (int)(System.currentTimeMillis() / 1000L);
        photoCategoryRecord.save();

    }

    public static void createUncategorizedRecord() {
        PhotoCategory photoCategoryRecord = DBPhotoCategoryHelper.getPhotoCategoryById(0);
        if(photoCategoryRecord == null) {
            photoCategoryRecord = new PhotoCategory();
            photoCategoryRecord.category_name = DBResourceHelper.getLocaleString(R.string.no_category);
            photoCategoryRecord.date_created = (int)(System.currentTimeMillis() / 1000L);
            photoCategoryRecord.date_updated = (int)(System.currentTimeMillis() / 1000L);
            photoCategoryRecord.parent_category_id = 0;
            photoCategoryRecord.photo_category_id = 0;
            photoCategoryRecord.sync_complete = 1;
            photoCategoryRecord.sync_date = (int)(System.currentTimeMillis() / 1000L);
            // can_assign is set to 1 because the cursor query only returns rows with canassign =
            // 1.
            photoCategoryRecord.can_assign = 1;
            photoCategoryRecord.save();
        }

    }

    public static PhotoCategory getPhotoCategoryByNameAndParentID(String name,int parentCategoryID) {
        List<PhotoCategory> arr = SugarRecord.find(PhotoCategory.class, "categoryname = ? AND parentcategoryid = ? ", name, ""+parentCategoryID);
        return (arr != null && !arr.isEmpty()) ? arr.get(0) : null;
    }
}
