/*
 * Keeps one SyncLog row per object class name and creates and saves it on first request, so
 * getOrMakeSyncLogByObjectClass always returns a stored row. Lookups match the objectclass column
 * and take the first row found.
 */
package com.alnonor.mobile.db;

import com.alnonor.mobile.db.sugarorm.SyncLog;

import java.util.List;

/**
 * Database interface for DB component: SyncLog.
 */
public class DBSyncLogHelper {

	public static List<SyncLog> getSyncLogs() {
		return SyncLog.listAll(SyncLog.class);

	}

	public static SyncLog getOrMakeSyncLogByObjectClass(String instance) {
		SyncLog match = getSyncLogByObjectClass(instance);
		if (match == null) {
			match = new SyncLog();
			match.object_class = instance;
			match.save();
		}
		return match;
	}

	public static SyncLog getSyncLogByObjectClass(String instance) {
		List<SyncLog> syncLog = SyncLog.find(SyncLog.class,
				"objectclass = ?", instance);
		if ((syncLog != null) && (!syncLog.isEmpty())) {
			return syncLog.get(0);
		} else {
			return null;
		}
	}

	public static void deleteAllSyncLogs() {
		SyncLog.deleteAll(SyncLog.class);

	}
}
