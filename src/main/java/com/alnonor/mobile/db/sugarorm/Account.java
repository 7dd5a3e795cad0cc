/*
 * Sugar ORM record for one row of the ACCOUNT table. copyProperties(AccountModel) copies the
 * remote fields and, when the remote misc photoset id is positive, also updates the stored account
 * row and its misc work order. copyProperties(Account) copies the same business fields from
 * another local record, with no side effects and without the sync fields.
 */
package com.alnonor.mobile.db.sugarorm;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.dsl.Unique;
import com.alnonor.mobile.db.DBWorkOrderHelper;
import com.alnonor.mobile.webservices.models.AccountModel;

public class Account extends SugarRecord {

    private static final String tableName = "ACCOUNT";

    public static String getTableName(){
        return tableName;
    }

    /**
     * Sugar enforces a unique account_id column.
     */
    @Unique
    public int account_id;
    public int account_type_id;
    public String account_name;
    public int language_id;
    public long misc_photoset_id;

    //Internal sync properties
    public int sync_complete;
    public long sync_date;

    /**
     * The value -1 is held only in code and is never stored.
     */
    @Ignore
    public static final int mAllAccountsID = -1;

    public Account(AccountModel remote)
    {
        copyProperties(remote);
    }

    public Account() {}

    /**
     * Returns true only when the account name changed. A remote record with the same name but a
     * new language_id returns false.
     */
    public boolean copyProperties(AccountModel remote) {
        boolean anyChanged = false;
        this.account_id = remote.id;
        this.account_type_id = remote.account_type_id;
        if(account_name == null || !account_name.equals(remote.account_name)){
            this.account_name = remote.account_name;
            anyChanged = true;
        }
        this.language_id = remote.language_id;
        // A remote id of 0 or less keeps the current misc_photoset_id.
        if(remote.misc_photoset_id > 0) {
            misc_photoset_id = remote.misc_photoset_id;
            // This call loads and saves the stored Account row for remote.id, not this instance,
            // so this object still needs its own save.
            DBWorkOrderHelper.setMiscPhotoSetForAccount(remote.id, remote.misc_photoset_id);
        }
        return anyChanged;
    }

    /**
     * sync_complete and sync_date are left unchanged.
     */
    public void copyProperties(Account account) {
        this.account_id = account.account_id;
        this.account_type_id = account.account_type_id;
        this.account_name = account.account_name;
        this.language_id = account.language_id;
        this.misc_photoset_id = account.misc_photoset_id;
    }
}
