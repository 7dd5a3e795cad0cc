/*
 * Builds a new comment on a photo, stamped with the logged-in user's contact and the current time.
 */
package com.alnonor.mobile.webservices.models;

import com.alnonor.mobile.db.DBUserHelper;

public class PhotoCommentModel
{
	public final String comment;
	public final int photo_id;
	public final PhotoContactModel created_by;
	public final int created_by_user_id;
	public final int date_created;
	public int id;

	public PhotoCommentModel( int photo_id, String comment) {
		this.comment = comment;
		this.photo_id = photo_id;
		this.created_by = new PhotoContactModel(DBUserHelper.getLoggedInUser());
		this.created_by_user_id = created_by.id;
		// Whole seconds since the epoch: 5999 ms becomes 5, with the remainder dropped before the
		// cast to int.
		this.date_created = (int)(System.currentTimeMillis()/1000L);
	}
}
