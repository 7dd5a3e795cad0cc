/*
 * Reads and writes work order rows, mostly through Sugar ORM finders, with one raw SQLiteDatabase
 * query for list display. getWorkordersCursor returns the assignable work orders of the cached
 * account, and the lookup methods return the first matching row or null. Each account's misc work
 * order is keyed by the account's misc_photoset_id: setMiscPhotoSetForAccount saves that id on the
 * account, then either flags the existing work order as misc or creates one through
 * createMiscellaneousRecord. deleteWorkOrder has DBPhotoHelper cascade the work order's photos
 * before it removes the row itself.
 */
package com.alnonor.mobile.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fohlder.mobile.R;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.sugarorm.Account;
import com.alnonor.mobile.db.sugarorm.WorkOrder;
import com.alnonor.mobile.tools.CacheManager;

import java.util.List;

public class DBWorkOrderHelper {

    /**
     * Returns a cursor whose row id is aliased to "_id", the column name Android's CursorAdapter
     * expects. The cursor is null when the Sugar database is unavailable, and the caller must
     * close it.
     */
    public static Cursor getWorkordersCursor(CharSequence filter, CharSequence sortBy) {

        SQLiteDatabase db = VerifiedMobileApplication.getSugarDB();
        int accountid = CacheManager.getInstance(VerifiedMobileApplication.getContext()).getAccountId();
        // The cached id is used to load the Account row, and the query then matches that row's
        // account_id.
        Account myAccount = DBAccountHelper.getAccountById(accountid);
        // An id with no stored Account (0 when nobody is signed in) is matched as it is.
        int myAccountId = (myAccount != null) ? myAccount.account_id : accountid;

        String[] projection = {
                "id as _id",
                "workorderid",
                "workordernumber",
                "datecreated",
                "ismisc"
        };

        String criteria;
        String[] arguments;

        // With a filter, misc rows match whatever the text is. For example, filter "12" becomes
        // LIKE "%12%", which keeps "A120" and every misc row of the account.
        if(filter != null && filter.length() > 0) {
            criteria = " canassign = ? AND accountid = ? AND (ismisc = ? OR workordernumber LIKE ?) ";
            arguments = new String[] { "1", "" + myAccountId, "1", "%" + filter + "%" };
        }
        else {
            criteria = " canassign = ? AND accountid = ? ";
            arguments = new String[] { "1", "" + myAccountId };
        }

        Cursor workorders = null;

        if (db != null) {
            // The first argument, true, makes the query SELECT DISTINCT. sortBy is passed
            // unchanged as the ORDER BY clause, and null leaves the order unspecified.
            workorders = db.query(
                    true,
                    WorkOrder.getTableName(),
                    projection,
                    criteria,
                    arguments,
                    null,
                    null,
                    (sortBy != null) ? sortBy.toString() : null,
                    null
            );
        }

        if(workorders != null){
            Log.v("SQL LOG", "getWorkordersCursor got: " + workorders.getCount() + " rows");
        }

        return workorders;
    }

    /**
     * When several rows share the id, the first one the finder returns wins.
     */
    public static WorkOrder getWorkOrderById(long workorderid) {
        List<WorkOrder> arr = WorkOrder.find(WorkOrder.class, "workorderid = ?", ""+workorderid);
        if(arr != null && !arr.isEmpty()){
            return arr.get(0);
        }
        return null;
    }

    public static WorkOrder getWorkOrderByNumber(String workordernumber) {
        List<WorkOrder> arr = WorkOrder.find(WorkOrder.class, "workordernumber = ?", workordernumber);
        if(arr != null && !arr.isEmpty()){
            return arr.get(0);
        }
        return null;
    }

    /**
     * The result is whatever the photo cascade reports, not whether the row went away. The work
     * order is deleted even when the cascade returns false. A missing work order gives false and
     * nothing is deleted. The int id is widened to long for the lookup.
     */
    public static boolean deleteWorkOrder(int id) {
        WorkOrder deleteWO = getWorkOrderById(id);
        boolean deleted = false;
        if(deleteWO != null) {
            deleted = DBPhotoHelper.cascadeWorkorderDeletion(deleteWO);
            deleteWO.delete();
        }
        return deleted;
    }

    /**
     * Creates the misc work order for the cached account (or the given one) only when none exists
     * with the account's misc_photoset_id. Nothing happens if that account is missing.
     */
    public static void createMiscellaneousRecord(String misclabel) {
        createMiscellaneousRecord(misclabel, CacheManager.getInstance(VerifiedMobileApplication.getContext()).getAccountId());
    }

    public static void createMiscellaneousRecord(String misclabel, int accountid) {
        Account account = DBAccountHelper.getAccountById(accountid);
        if(account != null) {
            // The account's misc_photoset_id is looked up as a workorderid, so any existing row
            // with that id blocks creation, whether or not it is flagged misc.
            WorkOrder miscRecord = DBWorkOrderHelper.getWorkOrderById(account.misc_photoset_id);
            if(miscRecord == null) {
                WorkOrder workOrder = new WorkOrder();

                // The long id is narrowed to int to fit the workorder_id field.
                workOrder.workorder_id = (int) account.misc_photoset_id;
                workOrder.workorder_number = misclabel;
                workOrder.account_id = account.account_id;
                workOrder.is_misc = 1;
                workOrder.can_assign = 1;
                // Seconds since the epoch, by integer division: 5,500 ms becomes 5.
                workOrder.date_created = (int)(System.currentTimeMillis() / 1000L);
                workOrder.sync_complete = 1;

                // The new row is stored already marked synced, with its sync date equal to its
                // creation time.
                workOrder.sync_date = workOrder.date_created;

                workOrder.save();
            }
        }
    }

    public static void deleteAllWorkorders() {
        WorkOrder.deleteAll(WorkOrder.class);
    }

    /**
     * The id is bound as text. The result is true when at least one row has that workorderid and
     * ismisc = 1.
     */
    public static boolean isMisc(String workorderId) {
        List<WorkOrder> arr = WorkOrder.find(WorkOrder.class, "workorderid = ? AND ismisc = 1", workorderId);
        return arr.size() > 0;
    }

    /**
     * The account is saved before the work order is touched. A work order that already exists is
     * re-flagged misc and moved to this account; a missing one is created with the localized
     * label.
     */
    public static void setMiscPhotoSetForAccount(int account_id, int misc_photoset_id) {
        Account acct = DBAccountHelper.getAccountById(account_id);
        if(acct != null) {
            acct.misc_photoset_id = misc_photoset_id;
            acct.save();

            WorkOrder miscPhotoset = getWorkOrderById(misc_photoset_id);
            if(miscPhotoset != null) {
                miscPhotoset.is_misc = 1;
                miscPhotoset.account_id = account_id;
                miscPhotoset.save();
            }
            else {
                String miscLabel = DBResourceHelper.getLocaleString(R.string.miscellaneous);
                createMiscellaneousRecord(miscLabel, account_id);
            }
        }
    }

    /**
     * Takes the misc id from CacheManager rather than from the Account row, so the two can differ
     * until the cache is updated.
     */
    public static WorkOrder getMiscRecord() {
        long misc_work_order_id = CacheManager.getInstance(VerifiedMobileApplication.getContext()).getMiscPhotosetId();
        return getWorkOrderById(misc_work_order_id);
    }
}
