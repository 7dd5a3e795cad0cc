/*
 * Reports photo batch creation and closing: a batch id on success, or a status and message on
 * failure.
 */
package com.alnonor.mobile.webservices;

public interface PhotoBatchListener {
	void onBatchCreated            (int newBatchId);
	void onBatchCreationFailed     (int statusCode, String errorMessage);
	void onBatchClosed             (int closedBatch);
	void onBatchCloseFailed        (int status, String errorMessage);
}
