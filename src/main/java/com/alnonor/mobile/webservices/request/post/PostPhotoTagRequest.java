/*
 * Creates a photo tag by name on the server and stores a synced, assignable local copy. On a 201
 * reply initializeModel gives the tag its new id and a creation time of now in seconds.
 * insertToDatabase turns it into a PhotoTag, copies the model's dates, stamps the sync time and
 * saves it.
 */
package com.alnonor.mobile.webservices.request.post;

import com.android.volley.Response;
import com.alnonor.mobile.db.sugarorm.PhotoTag;
import com.alnonor.mobile.utils.UrlHelper;
import com.alnonor.mobile.webservices.models.PhotoTagModel;

public class PostPhotoTagRequest extends GenericPostRequest<PhotoTagModel> {

    private final String mPhotoTagName;

    public PostPhotoTagRequest(
            String tagName,
            Response.Listener<PhotoTagModel> photoTagModelListener,
            Response.ErrorListener errorListener)
    {
        super(UrlHelper.postPhotoTagUrl(),
                PhotoTagModel.class,
                photoTagModelListener,
                errorListener);

        mPhotoTagName = tagName;
        this.setTag("post_workorder");
    }



    @Override
    protected String getBodyString() {
        // For tag Rust the body is {"photo_tag":{"tag_name":"Rust"}}.
        return String.format(
                "{" +
                    "\"photo_tag\":{" +
                        "\"tag_name\":\"%1$s\"" +
                    "}" +
                "}",
                escapeJson(mPhotoTagName));
    }

    @Override
    protected void insertToDatabase(PhotoTagModel model) {
        PhotoTag photoTag = new PhotoTag(model);
        photoTag.can_assign = 1;
        photoTag.sync_complete = 1;

        // set date created/updated/sync_date
        photoTag.date_created = model.date_created;
        // initializeModel never assigns date_updated, so whatever the model holds by default is
        // copied.
        photoTag.date_updated = model.date_updated;
        // Cast to int seconds, while date_created stays the model's long value.
        photoTag.sync_date = (int) (System.currentTimeMillis() / 1000);

        photoTag.save();
    }

    @Override
    protected PhotoTagModel initializeModel(int newId, int myUserId) {
        PhotoTagModel photoTagModel = new PhotoTagModel();

        photoTagModel.id = newId;
        // myUserId is not used for tags.
        photoTagModel.tag_name = mPhotoTagName;

        // set date created to now
        photoTagModel.date_created = (System.currentTimeMillis() / 1000);

        return photoTagModel;
    }
}
