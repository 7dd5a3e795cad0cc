/*
 * Stored row holding a named value per account type and language, with a sync date.
 */
package com.alnonor.mobile.db.sugarorm;

import com.orm.SugarRecord;

public class Resource  extends SugarRecord {

    public int resource_id;
    public String resource_name;
    public String resource_value;
    public int account_type_id;
    public int language_id;
    public int sync_date;

}
