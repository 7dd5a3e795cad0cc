/*
 * Stores a link between a Photo and a User. The two-argument constructor stamps sync_date with the
 * current time in seconds, and save just delegates to Sugar.
 */
package com.alnonor.mobile.db.sugarorm;

import com.orm.SugarRecord;

public class PhotoContactRelation  extends SugarRecord {
    public Photo photo;
    public User user;
    public int sync_date;

    public PhotoContactRelation() {

    }

    public PhotoContactRelation(Photo _photo, User _user) {
        photo = _photo;
        user = _user;
        sync_date = (int) (System.currentTimeMillis() / 1000L);
    }

    @Override
    public long save() {
        return super.save();
    }

}
