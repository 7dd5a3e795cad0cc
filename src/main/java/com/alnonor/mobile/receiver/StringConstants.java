/*
 * Defines shared string keys for push message fields and types (log id, message, photo assigned,
 * sync, photo comment) plus an annotated marker.
 */
package com.alnonor.mobile.receiver;

public class StringConstants {
    public static final String GCM_LOG_ID = "collapse_key";
    public static final String GCM_MESSAGE = "message";
    public static final String GCM_MESSAGE_TYPE_PHOTO_ASSIGNED = "photosAssigned";
    public static final String GCM_MESSAGE_TYPE_SYNC = "sync";
    public static final String GCM_MESSAGE_TYPE_PHOTO_COMMENT = "photoComment";
    public static final String ANNOTATED = "annotated";
}
