/*
 * Maps each kind of synced object to a backslash-separated class name string and back, and gives
 * each kind a page size. getObjectType resolves a name by calling getObjectClass on every constant
 * in declaration order, so the two methods must stay in step: only a string returned by
 * getObjectClass can be matched, and a constant without a branch there is skipped by lookups.
 */
package com.alnonor.mobile.synclog;

import android.util.Log;

public enum SyncLogObjectType {

	Account,
	AccountSettings,
	AccountType,
	Contact,
	Language,
	Notification,
	Photo,
	PhotoBatch,
	PhotoCategory,
	PhotoTag,
	Relationship,
	Resource,
	Subscription,
	SyncLog,
	User,
	WorkOrder,
	PhotoComments;

	public final static String TAG = "SyncLogObjectType";
	/**
	 * Compares constants by reference. AccountSettings has no branch and so reaches the exception,
	 * as would any constant added without one.
	 */
	public String getObjectClass() {
		if (this == Account) {
			return "Fohlder\\Bundle\\AccountBundle\\Entity\\Account";
		} else if (this == AccountType) {
			return "Fohlder\\Bundle\\AccountBundle\\Entity\\AccountType";
		} else if (this == PhotoCategory) {
			return "Fohlder\\Bundle\\PhotoBundle\\Entity\\PhotoCategory";
		} else if (this == Contact) {
			return "Fohlder\\Bundle\\ContactBundle\\Entity\\Contact";
		} else if (this == Subscription) {
			return "Fohlder\\Bundle\\SubscriptionBundle\\Entity\\Subscription";
		} else if (this == WorkOrder) {
			return "Fohlder\\Bundle\\WorkOrderBundle\\Entity\\WorkOrder";
		} else if (this == Photo) {
			return "Fohlder\\Bundle\\PhotoBundle\\Entity\\Photo";
		} else if (this == PhotoTag) {
			return "Fohlder\\Bundle\\PhotoBundle\\Entity\\PhotoTag";
		} else if (this == User) {
			return "Fohlder\\Bundle\\UserBundle\\Entity\\User";
		} else if (this == Resource) {
			return "Fohlder\\Bundle\\ResourceBundle\\Entity\\Resource";
		} else if (this == Language) {
			return "Fohlder\\Bundle\\LanguageBundle\\Entity\\Language";
		} else if (this == Notification) {
			return "Fohlder\\Bundle\\NotificationBundle\\Entity\\Notification";
		} else if (this == Relationship) {
			return "Fohlder\\Bundle\\RelationshipBundle\\Entity\\Relationship";
		} else if (this == SyncLog) {
			return "Fohlder\\Bundle\\SyncBundle\\Entity\\SyncLog";
		} else if (this == PhotoBatch) {
			return "Fohlder\\Bundle\\PhotoBundle\\Entity\\PhotoBatch";
		} else if (this == SyncLogObjectType.PhotoComments) {
			return "Fohlder\\Bundle\\PhotoBundle\\Entity\\PhotoComment";
		} else {
			throw new IllegalArgumentException("Invalid SyncLogObjectType: " + this.name());
		}
	}

	/**
	 * Case-sensitive exact match; returns null for null, unknown or unmapped input, so callers
	 * must check the result.
	 */
	public static SyncLogObjectType getObjectType(String objectClass) {
		for (SyncLogObjectType objectType : SyncLogObjectType.values()) {
			try {
				String oClass = objectType.getObjectClass();
				if (oClass.equals(objectClass)) {
					return objectType;
				}
			} catch (IllegalArgumentException e) {
				// type has no object class
			} catch (Exception e) {
				Log.e(TAG, "getObjectType", e);
			}
		}
		return null;
	}

	/**
	 * Resource and Photo load 30 items per page, every other type 20.
	 */
	public int getPageSize() {
		return (this == Resource || this == Photo)
			? 30
			: 20;
	}
}
