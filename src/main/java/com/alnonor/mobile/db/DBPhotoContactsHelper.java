/*
 * Manages the relation rows that link a photo to its contact users. Each side is first looked up
 * by its own id, and the relation is then matched by the local Sugar row id.
 */
package com.alnonor.mobile.db;

import com.alnonor.mobile.db.sugarorm.Photo;
import com.alnonor.mobile.db.sugarorm.PhotoContactRelation;
import com.alnonor.mobile.db.sugarorm.User;

import java.util.ArrayList;
import java.util.List;

public class DBPhotoContactsHelper {

    public static List<PhotoContactRelation> getPhotoContacts(int photoId) {
        Photo photo = DBPhotoHelper.getPhotoById(photoId);
        if (photo != null) {
            // Returns an empty list rather than null when the photo is not stored.
            return PhotoContactRelation.find(PhotoContactRelation.class, "photo = ?",  "" + photo.getId());
        }
        return new ArrayList<>();
    }




    public static void deletePhotoContactsByPhotoId(long photoId) {
        Photo photo = DBPhotoHelper.getPhotoById(photoId);

        if (photo != null)
            PhotoContactRelation.deleteAll(PhotoContactRelation.class, "photo = ?",  "" + photo.getId());
    }

    public static void removeAssignmentsToUser(User user) {
        if (user != null)
            PhotoContactRelation.deleteAll(PhotoContactRelation.class, "user = ?", "" + user.getId());
    }


    public static PhotoContactRelation createPhotoContact(int photo_id, int user_id) {

        Photo photo = DBPhotoHelper.getPhotoById(photo_id);
        User user = DBUserHelper.getUserById(user_id);

        PhotoContactRelation photoContactRelation;
        // Returns null without saving when either the photo or the user is not stored locally.
        if(user != null && photo != null) {
            photoContactRelation = new PhotoContactRelation(photo, user);
            photoContactRelation.save();
        } else {
            photoContactRelation = null;
        }

        return photoContactRelation;
    }

    public static void createPhotoContacts_model(int photo_id, List<User> selectedPhotoContacts) {

        // Replaces the photo's contacts. Existing relations are deleted first, then one is created
        // per user, and users not stored locally are skipped.
        DBPhotoContactsHelper.deletePhotoContactsByPhotoId(photo_id);

        for(User user : selectedPhotoContacts) {
            createPhotoContact(photo_id, user.user_id);
        }
    }
}
