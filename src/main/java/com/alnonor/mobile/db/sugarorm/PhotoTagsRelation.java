/*
 * Join table between photos and tags, holding Sugar row ids (getId()) rather than service ids.
 * Each public method first resolves a service id to a local row, then queries the relation table
 * through findRelations using the column names photopk and tagpk.
 */
package com.alnonor.mobile.db.sugarorm;

import com.orm.SugarRecord;
import com.alnonor.mobile.db.DBPhotoHelper;
import com.alnonor.mobile.db.DBPhotoTagHelper;

import java.util.ArrayList;
import java.util.List;

public class PhotoTagsRelation extends SugarRecord {
    public long photo_pk;
    public long tag_pk;

    /**
     * Returns an empty list when no local photo has this id. Otherwise it returns one entry per
     * relation row, in query order.
     */
    public static List<PhotoTag> getPhotoTags(final int photoId) {
        List<PhotoTag> arr = new ArrayList<>(0);
        Photo photo = DBPhotoHelper.getPhotoById(photoId);

        if ( photo!= null ) {
            for ( PhotoTagsRelation relation: PhotoTagsRelation.findRelations("photopk =?", "" + photo.getId())) {
                arr.add(DBPhotoTagHelper.getPhotoTagByPK(relation.tag_pk));
            }
        }

        return arr;
    }

    /**
     * The tag is found by its service id, then every relation pointing at its row id is deleted.
     */
    public static void deletePhotoTagsByTagId(final int photoTagId) {
        PhotoTag photoTag = DBPhotoTagHelper.getPhotoTagById(photoTagId);
        if ( photoTag != null ) {
            for (PhotoTagsRelation photoTagsRelation : PhotoTagsRelation.findRelations("tagpk =?", "" + photoTag.getId())) {
                photoTagsRelation.delete();
            }
        }

    }

    public static void deletePhotoTagsByPhotoId(final long photo_id) {
        Photo photo = DBPhotoHelper.getPhotoById(photo_id);
        if ( photo != null ) {
            for (PhotoTagsRelation photoTagsRelation : PhotoTagsRelation.findRelations("photopk =?", "" + photo.getId())) {
                if (photoTagsRelation != null)
                    photoTagsRelation.delete();
            }
        }
    }

    private static List<PhotoTagsRelation> findRelations(String where, String... whereArgs) {
        return find(PhotoTagsRelation.class, where, whereArgs);
    }


    /**
     * Does nothing when either argument is null or when the pair is already linked, so repeated
     * calls never add duplicate rows.
     */
    public static void createPhotoTagRelation(final Photo photo, final PhotoTag photoTag) {
        if ( photo != null && photoTag != null) {
            List<PhotoTagsRelation> arr = PhotoTagsRelation.findRelations("photopk = ? AND tagpk = ?", "" + photo.getId(), "" + photoTag.getId());

            if ( arr == null || arr.isEmpty() ) {

                PhotoTagsRelation photoTagsRelation = new PhotoTagsRelation();

                photoTagsRelation.photo_pk = photo.getId();
                photoTagsRelation.tag_pk = photoTag.getId();

                photoTagsRelation.save();
            }
        }
    }

}
