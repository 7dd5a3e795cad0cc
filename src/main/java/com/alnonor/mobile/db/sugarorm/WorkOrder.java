/*
 * Stores a work order row and updates it from a WorkOrderModel. The model constructor grants
 * can_assign when the order belongs to the cached account. copyProperties reports changes only for
 * the order number, the account id and the is_misc flag.
 */
package com.alnonor.mobile.db.sugarorm;

import com.fohlder.mobile.R;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.dsl.Unique;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.DBAccountHelper;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.tools.CacheManager;
import com.alnonor.mobile.webservices.models.WorkOrderModel;

public class WorkOrder extends SugarRecord {
	@Ignore
	private static final String tableName = "WORK_ORDER";
	@Unique
	public int workorder_id;
	public int is_misc;
	public int sync_date;
	public int can_assign;
	public int sync_complete;
	public int account_id;
	@Unique
	public String workorder_number;
	public int date_created;

	public WorkOrder() {}

	public WorkOrder(WorkOrderModel workorderModel) {
		this.copyProperties(workorderModel, workorderModel.account_id == CacheManager.getInstance(VerifiedMobileApplication.getContext()).getAccountId());
	}

	public static String getTableName() {
		return tableName;
	}

	public boolean copyProperties(WorkOrderModel workorderModel, boolean canAssign) {
		boolean dirty = false;

		workorder_id = workorderModel.id;

		if (workorder_number == null || !workorder_number.equals(workorderModel.workorder_number)) {
			dirty = true;
			workorder_number = workorderModel.workorder_number;
		}
		date_created = (int) workorderModel.date_created;

		// can_assign is only raised here; false leaves it as it was.
		if (canAssign)
			can_assign = 1;

		if (account_id != workorderModel.account_id) {
			dirty = true;
			account_id = workorderModel.account_id;
		}

		// is_misc is derived from the local account: it is 1 when that account's misc photoset id
		// equals this workorder_id. When the account is not stored locally, is_misc keeps its old
		// value.
		Account account = DBAccountHelper.getAccountById( workorderModel.account_id );

		if ( account != null ) {
			boolean is_misc_bool = (account.misc_photoset_id == workorder_id);
			if ((is_misc == 1) != is_misc_bool ) {
				is_misc = is_misc_bool ?1:0;
				dirty = true;
			}
		}

		return dirty;
	}

	@Override
	public String toString() {
		// An order with no number displays the localized "miscellaneous" label.
		return (workorder_number == null)? DBResourceHelper.getLocaleString(R.string.miscellaneous) : workorder_number;
	}
}
