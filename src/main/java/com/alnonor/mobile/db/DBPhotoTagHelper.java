/*
 * Reads, upserts and deletes PhotoTag rows through Sugar ORM, and links tags to photos by saving
 * PhotoTagsRelation rows. Tags are looked up by the server tag id column, by name or by local
 * primary key. createPhotoTag reuses getPhotoTagById, so a tag that is already stored is updated
 * rather than duplicated. getPhotoTagsCursor skips the ORM and queries SQLite directly to return a
 * Cursor.
 */
package com.alnonor.mobile.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.orm.util.NamingHelper;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.sugarorm.PhotoTag;
import com.alnonor.mobile.db.sugarorm.PhotoTagsRelation;
import com.alnonor.mobile.webservices.models.PhotoTagModel;

import java.util.List;

/**
 * Database interface for DB component: PhotoTag.
 */
public class DBPhotoTagHelper {
	public static PhotoTag getPhotoTagById(int photo_tag_id) {
		// Matches the phototagid column, not the local primary key. If several rows share the id,
		// only the first one returned is used; no match gives null.
		List<PhotoTag> photoTagList = PhotoTag.find(PhotoTag.class,
				"phototagid = ?", photo_tag_id + "");
		if ((photoTagList != null) && (!photoTagList.isEmpty())) {
			return photoTagList.get(0);
		} else {
			return null;
		}
	}

	public static void deletePhotoTag(int photo_tag_id) {
		PhotoTag.deleteAll(PhotoTag.class, "PHOTOTAGID = ?", photo_tag_id + "");
		// The tag's relation rows are removed right after the tag row itself.
		PhotoTagsRelation.deletePhotoTagsByTagId(photo_tag_id);
	}

	public static void deleteAllPhotoTag() {
		PhotoTag.deleteAll(PhotoTag.class);
	}

	public static Cursor getPhotoTagsCursor(CharSequence constraint,
			CharSequence sortField) {
		SQLiteDatabase db = VerifiedMobileApplication.getSugarDB();
		Cursor c_tags = null;
		if (db != null) {
			// Aliasing the primary key as _id gives the cursor the column name that Android cursor
			// adapters expect.
			String[] columns = new String[] { "id as _id", "PHOTOTAGID",
					"TAGNAME" };
			String where = "";
			String[] args = null;			
			if ((constraint != null) && (constraint.length() > 0)) {
				where = " TAGNAME LIKE ? AND CANASSIGN = ? ";
				String percent = "%";
				// Example: constraint "ca" becomes "%ca%", which matches any tag name containing
				// "ca".
				String param = percent + constraint + percent;
				String whereAssignOnly = " 1 ";
				args = new String[] { param, whereAssignOnly };
			} else {
				String whereAssignOnly = " 1 ";
				where = " CANASSIGN = ? ";
				args = new String[] { whereAssignOnly };
			}			
			
			String sort = null;
			if (sortField != null){
				sort = sortField.toString();
			}
			
			// Returns null when the Sugar database is not open. sortField becomes the ORDER BY
			// text; when it is null, no ordering is requested.
			c_tags = db.query(false, NamingHelper.toSQLName(PhotoTag.class),
					columns, where, args, null, null, sort, null);
		}

		return c_tags;
	}
	
	public static void createPhotoTag(PhotoTagModel photoTag)
	{
		// Looks up by server id to choose between an insert and an in-place update that keeps the
		// existing local primary key.
		PhotoTag match = DBPhotoTagHelper.getPhotoTagById(photoTag.id);
		if (match == null) {
			match = new PhotoTag(photoTag);
		}
		else
		{
			match.copyProperties(photoTag);
		}
		
		match.save();		
	}
	
	public static PhotoTag getPhotoTagByName(String name){
		List<PhotoTag> photoTagList = PhotoTag.find(PhotoTag.class, "TAGNAME = ?", name);
		if ((photoTagList != null) && (!photoTagList.isEmpty())) {
			return photoTagList.get(0);
		} else {
			return null;
		}		
	}
	public static PhotoTag getPhotoTagByPK(Long tag_pk){
		return PhotoTag.findById(PhotoTag.class, tag_pk);
	}

	public static void createPhotoTags(Long photo_primary_key,
			List<PhotoTag> photoTags) {
		if (photoTags != null && !photoTags.isEmpty()){
			for(PhotoTag tag : photoTags){
				PhotoTagsRelation photoTagRelation = new PhotoTagsRelation();
				// tag.getId() is the local primary key, so each tag must already be saved. One
				// relation row is saved per tag, with no duplicate check.
				photoTagRelation.tag_pk = tag.getId();
				photoTagRelation.photo_pk = photo_primary_key;
				photoTagRelation.save();
			}
		}		
		
	}
}
