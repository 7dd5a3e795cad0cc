/*
 * Posts a text comment on one photo, the photo id going into the URL and the body holding the
 * comment and the current time in seconds. Nothing is stored locally, so a 201 reply only yields a
 * model built from the photo id, comment text and new id for the listener.
 */
package com.alnonor.mobile.webservices.request.post;

import android.annotation.SuppressLint;

import com.android.volley.Response;
import com.alnonor.mobile.utils.UrlHelper;
import com.alnonor.mobile.webservices.models.PhotoCommentModel;

public class PostPhotoCommentRequest extends GenericPostRequest<PhotoCommentModel> {

    private final String mComment;
    private final int mPhotoId;

    public PostPhotoCommentRequest(
            int photo_id,
            String comment,
            Response.Listener<PhotoCommentModel> photoCommentModelListener,
            Response.ErrorListener errorListener)
    {
        super(UrlHelper.postPhotoCommentsUrl(photo_id),
                PhotoCommentModel.class,
                photoCommentModelListener,
                errorListener);

        this.mPhotoId = photo_id;
        this.mComment = comment;
        this.setTag("post_photo_comment");
    }

    @SuppressLint("DefaultLocale")
    @Override
    protected String getBodyString() {
        // Milliseconds divided by 1000 and cast to int, e.g. 1700000000123 gives 1700000000.
        int currentTimestamp = (int) (System.currentTimeMillis() / 1000);

        // date_created is written as a bare JSON number while the comment is a quoted, escaped
        // string.
        return String.format(
                "{" +
                    "\"photo_comment\":{" +
                        "\"date_created\":%1$d," +
                        "\"comment\":\"%2$s\"" +
                    "}" +
                "}",
                currentTimestamp, escapeJson(mComment));
    }

    @Override
    protected void insertToDatabase(PhotoCommentModel model) {
        // nothing is stored locally for comments
    }

    @Override
    protected PhotoCommentModel initializeModel(int newId, int myUserId) {
        // The photo id and text come from this request, not from the server's reply.
        PhotoCommentModel photoCommentModel = new PhotoCommentModel(mPhotoId, mComment);

        photoCommentModel.id = newId;

        return photoCommentModel;
    }
}
