/*
 * Creates a photo category, or a subcategory when a parent id is given, on the server and keeps a
 * synced local copy. The three-argument constructor sets the parent to 0, meaning top level, and
 * the four-argument one chains to it and then sets the parent. The body adds parent_category only
 * for a parent above 0. On a 201 reply initializeModel fills in the new id, cached account id,
 * current time in seconds, name and parent, and insertToDatabase saves it as a PhotoCategory
 * marked synced and assignable.
 */
package com.alnonor.mobile.webservices.request.post;

import android.annotation.SuppressLint;

import com.android.volley.Response;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.sugarorm.PhotoCategory;
import com.alnonor.mobile.tools.CacheManager;
import com.alnonor.mobile.utils.UrlHelper;
import com.alnonor.mobile.webservices.models.PhotoCategoryModel;

public class PostPhotoCategoryRequest extends GenericPostRequest<PhotoCategoryModel> {

    private final String mCategoryName;
    /**
     * Not final because the four-argument constructor assigns it after this(...); 0 means no
     * parent.
     */
    private int mParentCategoryID;

    public PostPhotoCategoryRequest(
            String subcategoryName,
            int parentCategoryID,
            Response.Listener<PhotoCategoryModel> photoCategoryModelListener,
            Response.ErrorListener errorListener
    ) {
        // The chained constructor sets the parent to 0 first, so this assignment must come after
        // it to take effect.
        this(subcategoryName, photoCategoryModelListener, errorListener);
        this.mParentCategoryID = parentCategoryID;
    }

    public PostPhotoCategoryRequest(
            String categoryName,
            Response.Listener<PhotoCategoryModel> photoCategoryModelListener,
            Response.ErrorListener errorListener)
    {
        super(UrlHelper.postPhotoCategoryUrl(),
                PhotoCategoryModel.class,
                photoCategoryModelListener,
                errorListener);

        mCategoryName = categoryName;
        this.setTag("post_category");
        this.mParentCategoryID = 0;
    }



    /**
     * Suppressed because %2$d is formatted with the device's default locale.
     */
    @SuppressLint("DefaultLocale")
    @Override
    protected String getBodyString() {
        String jsonBody;

        // Zero or negative omits the field; e.g. name Roof with parent 12 gives
        // {"photocategory":{"category_name":"Roof","parent_category":"12"}}, the parent sent as a
        // quoted string.
        if (this.mParentCategoryID > 0) {
            jsonBody = String.format(
                    "{" +
                        "\"photocategory\":{" +
                            "\"category_name\":\"%1$s\"," +
                            "\"parent_category\":\"%2$d\"" +
                        "}" +
                    "}",
                    escapeJson(mCategoryName), mParentCategoryID);
        } else {
            jsonBody = String.format(
                    "{" +
                        "\"photocategory\":{" +
                            "\"category_name\":\"%1$s\"" +
                        "}" +
                    "}",
                    escapeJson(mCategoryName));

        }
        return jsonBody;
    }

    @Override
    protected void insertToDatabase(PhotoCategoryModel model) {
        PhotoCategory photoCategory = new PhotoCategory(model);
        // The parent id comes from this request's field.
        photoCategory.parent_category_id = mParentCategoryID;

        // mark this category as sync_complete and set sync date to now since it was just synced
        photoCategory.sync_complete = 1;
        // Seconds since the epoch cast to int, e.g. 1700000000123 ms becomes 1700000000.
        photoCategory.sync_date = (int) (System.currentTimeMillis() / 1000);

        photoCategory.can_assign = 1;

        photoCategory.save();
    }

    @Override
    protected PhotoCategoryModel initializeModel(int newId, int myUserId) {
        PhotoCategoryModel photoCategoryModel = new PhotoCategoryModel();

        photoCategoryModel.account_id = CacheManager.getInstance(VerifiedMobileApplication.getContext()).getAccountId();
        // Also seconds, kept as a long here unlike the int sync_date.
        photoCategoryModel.date_created = (System.currentTimeMillis() / 1000);
        photoCategoryModel.id = newId;
        photoCategoryModel.category_name = this.mCategoryName;
        photoCategoryModel.parent_category_id = this.mParentCategoryID;

        return photoCategoryModel;
    }

}
