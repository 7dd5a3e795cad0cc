/*
 * Callback pair for a profile thumbnail request: the loaded bitmap, or failure.
 */
package com.alnonor.mobile.screens.dashboard;

import android.graphics.Bitmap;

public interface ProfileImageListener {
	void profileImageSuccessfulyLoaded(int user_id, Bitmap image);

	void profileImageLoadingFailed(int user_id);
}
