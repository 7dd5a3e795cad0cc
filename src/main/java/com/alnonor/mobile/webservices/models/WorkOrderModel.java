/*
 * Holds a work order for the web service, built from a stored row or empty for filling field by
 * field. The row constructor leaves id, created_by_user_id and created_by at their defaults.
 */
package com.alnonor.mobile.webservices.models;

import com.alnonor.mobile.db.DBAccountHelper;

public class WorkOrderModel
{
    public int id;

    public int created_by_user_id;
    public int account_id;
    public long date_created;
    public long date_deleted;
    public String workorder_number;

    public PhotoContactModel created_by;
    public AccountModel account;

    public WorkOrderModel( com.alnonor.mobile.db.sugarorm.WorkOrder dbWorkorder )
    {
        this.workorder_number = dbWorkorder.workorder_number;
        this.account_id = dbWorkorder.account_id;
        // If the lookup returns null, AccountModel's constructor throws NullPointerException.
        this.account = new AccountModel(DBAccountHelper.getAccountById(account_id));
        this.date_created = dbWorkorder.date_created;
        this.date_deleted = 0;
    }

    public WorkOrderModel(){}
}
