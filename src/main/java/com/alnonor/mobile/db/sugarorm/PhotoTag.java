/*
 * Stores a photo tag and updates it from a PhotoTagModel. copyProperties reports a change only
 * when the account id or the tag name differs. The id and the dates are overwritten without
 * affecting that result.
 */
package com.alnonor.mobile.db.sugarorm;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.dsl.Unique;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.tools.CacheManager;
import com.alnonor.mobile.webservices.models.PhotoTagModel;

public class PhotoTag extends SugarRecord {

    @Ignore
    private static final String tableName = "PHOTO_TAG";
    @Unique
    public String tag_name;
    public int sync_complete;
    public int sync_date;
    public int can_assign;
    public int account_id;
    public long date_created;
    public long date_updated;
    @Unique
    public int photo_tag_id;

    public PhotoTag() {
    }

    @Ignore
    public PhotoTag(PhotoTagModel photoTag) {
        copyProperties(photoTag);
    }

    public static String getTableName() { return tableName; }

    @Ignore
    public boolean copyProperties(PhotoTagModel photoTag) {
        boolean dirty =  false;

        // The account comes from the cached current account, not from the model, so every copied
        // tag is stamped with the current user's account.
        int myAccountId = CacheManager.getInstance(VerifiedMobileApplication.getContext()).getAccountId();


        photo_tag_id =photoTag.id;
        if (account_id != myAccountId) {
            dirty = true;
            account_id = myAccountId;
        }

        // A null stored name always counts as a change.
        if (tag_name == null || !tag_name.equals(photoTag.tag_name)) {
            dirty = true;
            tag_name = photoTag.tag_name;
        }

        date_created = photoTag.date_created;
        date_updated = photoTag.date_updated;

        return dirty;
    }

    @Override
    @Ignore
    public String toString() {
        return tag_name;
    }
}
