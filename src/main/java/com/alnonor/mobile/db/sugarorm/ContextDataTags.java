/*
 * Each row links one user to one tag. setTagsForUser replaces a user's list by deleting all of
 * their rows and then inserting one row per tag, in list order, on the calling thread.
 * getTagsForUser reads the tags back and returns an empty list for a null user.
 */
package com.alnonor.mobile.db.sugarorm;

import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Tag list is stored in a database table based on the user that is currently logged in
 */
public class ContextDataTags extends SugarRecord {

    User user;

    PhotoTag tag;

    public ContextDataTags() {}

    public ContextDataTags(User user, PhotoTag tag) {
        this.user = user;
        this.tag = tag;
    }

    public static void deleteForUser(User user){
        if(user != null) {
            // Rows are matched on the user's Sugar row id.
            deleteAll(ContextDataTags.class, "user = ?", ""+user.getId());
        }
    }

    /**
     * A null list still deletes every row for the user and inserts none. A null user changes
     * nothing.
     */
    public static void setTagsForUser(User user, List<PhotoTag> photoTags) {
        if(user != null) {
            deleteForUser(user);
            if (photoTags != null) {
                for (PhotoTag tag : photoTags) {
                    ContextDataTags assignment = new ContextDataTags(user, tag);
                    assignment.save();
                }
            }
        }
    }

    public static List<PhotoTag> getTagsForUser(User user) {
        List<PhotoTag> arr = new ArrayList<>(0);
        if(user != null) {
            Iterator<ContextDataTags> iterator = Select.from(ContextDataTags.class)
                    .where(Condition.prop("user").eq(user.getId()))
                    .iterator();

            while (iterator != null && iterator.hasNext()) {
                arr.add(iterator.next().tag);
            }
        }
        return arr;
    }
}
