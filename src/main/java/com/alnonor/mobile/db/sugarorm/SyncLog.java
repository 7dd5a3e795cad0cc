/*
 * Stored row with an object class name, a resume cursor and two integer timestamps.
 */
package com.alnonor.mobile.db.sugarorm;

import com.orm.SugarRecord;

public class SyncLog  extends SugarRecord {
    public String object_class;
    public int resume_cursor;
    public int sync_date;
    public int logged_at;
}
