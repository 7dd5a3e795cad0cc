/*
 * Converts a stored Photo into its web service form, running further database lookups during
 * construction for its tags, creator and contacts. Each tag becomes a PhotoTagModel, and the
 * creator and each non-null contact user become a PhotoContactModel. The constructor does not set
 * category, subcategory, workorder, photo_relationship, date_deleted or num_comments, so they stay
 * null or 0.
 */
package com.alnonor.mobile.webservices.models;

import com.alnonor.mobile.db.DBPhotoContactsHelper;
import com.alnonor.mobile.db.DBUserHelper;
import com.alnonor.mobile.db.sugarorm.Photo;
import com.alnonor.mobile.db.sugarorm.PhotoContactRelation;
import com.alnonor.mobile.db.sugarorm.PhotoTag;
import com.alnonor.mobile.db.sugarorm.PhotoTagsRelation;
import com.alnonor.mobile.db.sugarorm.User;

import java.util.ArrayList;
import java.util.List;

public class PhotoModel
{
	public final int id;
	public final int workorder_id;
	public final int category_id;
	public final int subcategory_id;
	public final String comments;
	public final String filename;
    public int photobatch_id;
	public final String filetype;
	public final int date_created;
	public final int date_updated;
	public final int date_shared;
	public final int created_by_user_id;
	public final boolean annotated;
	public final List<PhotoTagModel> tags;
	public final PhotoContactModel created_by;
	public final List<UserContact> photo_contact;

	public PhotoCategoryModel category;
	public PhotoCategoryModel subcategory;
	public WorkOrderModel workorder;
	public List<UserContact> photo_relationship;
	public int date_deleted;
	public int num_comments;

	public PhotoModel( final Photo DBPhoto ) {
		this.id = DBPhoto.photo_id;
		// A missing work order, category or subcategory is sent as id 0 instead of failing on
		// null.
		this.workorder_id = DBPhoto.workorder==null ? 0 : DBPhoto.workorder.workorder_id;
		this.category_id = DBPhoto.category==null ? 0 : DBPhoto.category.photo_category_id;
		this.subcategory_id = DBPhoto.subcategory==null ? 0 : DBPhoto.subcategory.photo_category_id;
		this.comments = DBPhoto.comments;
		this.filename = DBPhoto.filename;
		// Every photo is labelled JPEG, regardless of its stored filename.
		this.filetype = "image/jpeg";
		this.date_created = DBPhoto.date_created;
		this.date_updated = DBPhoto.date_updated;
		this.date_shared = DBPhoto.date_shared;
		this.created_by_user_id = DBPhoto.created_by_user_id;
		// Only is_annotation equal to 1 marks the photo annotated.
		this.annotated = DBPhoto.is_annotation==1;
		this.tags = new ArrayList<PhotoTagModel>();
		List<PhotoTag> DBPhotoTags = PhotoTagsRelation.getPhotoTags(DBPhoto.photo_id);
		for (final PhotoTag DBPhotoTag : DBPhotoTags ) {
			// Only id and name are copied, so the tag's date fields stay 0.
			final PhotoTagModel photoTagModel = new PhotoTagModel();
			photoTagModel.id = DBPhotoTag.photo_tag_id;
			photoTagModel.tag_name = DBPhotoTag.tag_name;
			this.tags.add(photoTagModel);
		}
		// PhotoContactModel dereferences the user and its account, so this throws if the lookup
		// returns null.
		this.created_by = new PhotoContactModel(DBUserHelper.getUserById(DBPhoto.created_by_user_id));
		this.photo_contact = new ArrayList<>();
		List<PhotoContactRelation> DBPhotoContactRelationList = DBPhotoContactsHelper.getPhotoContacts(DBPhoto.photo_id);
		for (final PhotoContactRelation DBPhotoContactRelation : DBPhotoContactRelationList ) {
			this.photo_contact.add(new UserContact(DBPhotoContactRelation.user));
		}
		this.photobatch_id = DBPhoto.batch_id;
	}

	/**
	 * Pairs a user id with its contact; a null user yields user_id 0 and a null user. As an inner
	 * class it needs an enclosing PhotoModel instance.
	 */
	public class UserContact
	{
		public final int user_id;
		public final PhotoContactModel user;
		public UserContact( final User user ) {
			this.user_id = user==null?0:user.user_id;
			this.user = user==null?null:new PhotoContactModel(user);
		}
	}
}
