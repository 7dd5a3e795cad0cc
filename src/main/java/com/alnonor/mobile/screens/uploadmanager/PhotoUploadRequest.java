/*
 * Builds a multipart Volley request that uploads one photo: its metadata as JSON in the "photo"
 * part and the full-size image in the "file" part. The constructor gathers the metadata through
 * getJSONBody, which reads the Photo record plus its tag and contact relations, and createBodies,
 * which wraps the fields in a CreatePhotoRequest and serializes it. getHeaders adds the auth token
 * under "x-auth" to each request.
 */
package com.alnonor.mobile.screens.uploadmanager;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.MultipartRequest;
import com.android.volley.Response;
import com.alnonor.mobile.api.CreatePhotoRequest;
import com.alnonor.mobile.db.DBPhotoContactsHelper;
import com.alnonor.mobile.db.DBWorkOrderHelper;
import com.alnonor.mobile.db.sugarorm.Photo;
import com.alnonor.mobile.db.sugarorm.PhotoContactRelation;
import com.alnonor.mobile.db.sugarorm.PhotoTag;
import com.alnonor.mobile.db.sugarorm.PhotoTagsRelation;
import com.alnonor.mobile.photo.ListPhoto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoUploadRequest extends MultipartRequest {

	public final static String TAG = "PhotoUploadRequest";

	private static final String XAUTH_HEADER_KEY = "x-auth";
	private static final String FILE_PART_NAME   = "file";
	private static final String STRING_PART_NAME = "photo";

	private final String mAuthToken;

	/**
	 * Creates a new multipart request with X-Auth Header authentication.
	 */
	public PhotoUploadRequest(String url, String authToken, Response.ErrorListener listener, Response.Listener<String> responseListener, Photo photoRecord, boolean uploadAnnotation) throws IOException, IllegalAccessException {
		super(url, listener, responseListener);

		mAuthToken = authToken;

		// createBodies returns null when building or serializing the request throws, and that
		// value is then added as the string part as it is.
		String json = getJSONBody(photoRecord, uploadAnnotation);
		Log.v(TAG, "posting photo: " + json);

		addStringPart(STRING_PART_NAME, json);
		addFilePart(FILE_PART_NAME, getFile(photoRecord));
	}

	private File getFile(Photo photoRecord) {
		// The full-size path is built from the record's filepath and filename; whether the file
		// exists is not checked here.
		return new File(ListPhoto.buildFullsizeFilePath(photoRecord.filepath, photoRecord.filename));
	}

	private String getJSONBody(Photo newPhoto, boolean uploadAnnotation) {
String workorder;
String category;
String subcategory;
String createdBy;
int date_created;
String filename;
String filetype ;
		List<String> tags = new ArrayList<>();
		List<String> contacts = new ArrayList<>();
int photobatch ;
String comments;
long photo_id;
		photobatch = newPhoto.batch_id;
		date_created = newPhoto.date_created;
		photo_id = newPhoto.photo_id;

		// A photo with no work order is sent as "0", and a work order that
		// DBWorkOrderHelper.isMisc accepts is mapped to "0" as well.
		workorder = String.valueOf(newPhoto.workorder == null ? 0 : newPhoto.workorder.workorder_id);
		if (DBWorkOrderHelper.isMisc(workorder)) {
			// set as unassigned
			workorder = "0";
		}

		// Missing category or subcategory becomes an empty string, and a creator id of 0 or less
		// becomes "", so id 0 is sent as "" rather than "0".
		category = newPhoto.category == null ? "" : String.valueOf(newPhoto.category.photo_category_id);
		subcategory = newPhoto.subcategory == null ? "" : String.valueOf(newPhoto.subcategory.photo_category_id);
		createdBy = newPhoto.created_by_user_id > 0 ? newPhoto.created_by_user_id + "" : "";
		filename = newPhoto.filename;
		filetype = newPhoto.filetype;

		// Tags and contacts are sent as id strings, in the order the relation lookups return them.
		List<PhotoTag> photoTags = PhotoTagsRelation.getPhotoTags(newPhoto.photo_id);
		for (PhotoTag photoTag : photoTags) {
			tags.add(String.valueOf(photoTag.photo_tag_id));
		}

		List<PhotoContactRelation> users = DBPhotoContactsHelper.getPhotoContacts(newPhoto.photo_id);
		for (PhotoContactRelation photoContact : users) {
			contacts.add(photoContact.user.user_id + "");
		}

		comments = newPhoto.comments;

		return createBodies(workorder, category, subcategory, createdBy, date_created, filename, filetype, tags, contacts, photobatch, comments, photo_id, uploadAnnotation);
	}

	private String createBodies(String workorder, String category, String subcategory, String createdBy, int date_created, String filename, String filetype, List<String> tags, List<String> contacts, int photobatch, String comments, long photo_id, boolean uploadAnnotation) {

		String s = null;
		try {
			CreatePhotoRequest obj = new CreatePhotoRequest(workorder, category, subcategory, createdBy, date_created, filename, filetype, tags, contacts, photobatch, comments, photo_id, uploadAnnotation);

			ByteArrayOutputStream jsonReq = createPhotoRequestToJSON(obj);

			s = jsonReq == null ? "" : jsonReq.toString();
		} catch (Exception e) {
			Log.e(TAG, "createBodies", e);
		}

		return s;
	}

	/**
	 * getBytes and the later toString both use the platform default charset, which is UTF-8 on
	 * Android, so the text comes back unchanged.
	 */
	private static ByteArrayOutputStream createPhotoRequestToJSON(CreatePhotoRequest req) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(req.serialize().getBytes());
		return bos;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// Copies the base headers into a new map so the token can be added without changing the
		// map the superclass returned.
		Map<String, String> headers = new HashMap<>(super.getHeaders());
		try {
			headers.put(XAUTH_HEADER_KEY, mAuthToken);
		} catch (Exception e) {
			Log.e(TAG, "getHeaders", e);
		}

		return headers;
	}
}
