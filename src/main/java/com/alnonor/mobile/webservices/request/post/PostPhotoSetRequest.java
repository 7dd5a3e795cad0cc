/*
 * Creates a work order whose workorder_number is the given album name; that field is all the body
 * sends. On a 201 reply initializeModel looks up the current user in the local user table by the
 * cached user id, copying the creator and, if present, the account id. The model also gets the new
 * id, creation time in seconds and album name, and insertToDatabase saves it as a WorkOrder.
 */
package com.alnonor.mobile.webservices.request.post;

import com.android.volley.Response;
import com.alnonor.mobile.db.DBUserHelper;
import com.alnonor.mobile.db.sugarorm.User;
import com.alnonor.mobile.db.sugarorm.WorkOrder;
import com.alnonor.mobile.utils.UrlHelper;
import com.alnonor.mobile.webservices.models.PhotoContactModel;
import com.alnonor.mobile.webservices.models.WorkOrderModel;

public class PostPhotoSetRequest extends GenericPostRequest<WorkOrderModel> {

    private final String mAlbumName;

    public PostPhotoSetRequest(
            String albumName,
            Response.Listener<WorkOrderModel> workOrderModelListener,
            Response.ErrorListener errorListener)
    {
        super(UrlHelper.postWorkorderUrl(),
                WorkOrderModel.class,
                workOrderModelListener,
                errorListener);

        mAlbumName = albumName;
        this.setTag("post_workorder");
    }


    @Override
    protected String getBodyString() {
        // For an album named Site A the body is {"workorder":{"workorder_number":"Site A"}}.
        return String.format(
                "{" +
                    "\"workorder\":{" +
                        "\"workorder_number\":\"%1$s\"" +
                    "}" +
                "}",
                escapeJson(mAlbumName));
    }

    @Override
    protected void insertToDatabase(WorkOrderModel model) {
        WorkOrder workOrder = new WorkOrder(model);
        workOrder.save();
    }

    @Override
    protected WorkOrderModel initializeModel(int newId, int myUserId) {
        WorkOrderModel workOrderModel = new WorkOrderModel();
        // May return null; then created_by and account_id keep their defaults while
        // created_by_user_id is still set below.
        User user = DBUserHelper.getUserById(myUserId);

        if (user != null) {
            workOrderModel.created_by = new PhotoContactModel(user);

            // copy the account id from the user's account
            if (user.account != null) {
                workOrderModel.account_id = user.account.account_id;
            }
        }

        workOrderModel.created_by_user_id = myUserId;
        // Seconds since the epoch as a long.
        workOrderModel.date_created = (System.currentTimeMillis() / 1000);
        workOrderModel.id = newId;
        workOrderModel.workorder_number = mAlbumName;

        return workOrderModel;
    }

}
