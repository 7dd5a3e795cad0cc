/*
 * Callbacks for a photo deletion: the deleted photo, a failure, a connectivity problem, or a
 * refresh.
 */
package com.alnonor.mobile.webservices;

import com.alnonor.mobile.db.sugarorm.Photo;

public interface PhotoDeleteListener {
	void onDeleteSuccess(Photo photo);
	void onDeleteFail(int status, String errorMessage);
	void onConnectivityProblem();
	void refresh();
}
