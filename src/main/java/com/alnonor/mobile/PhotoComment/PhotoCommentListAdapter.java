/*
 * Keeps an in-memory list of the comments on one photo, fetches them from the network page by page
 * and shows each one as a list row. The constructor requests the first page, and the comments
 * listener merges each page into mData and moves mNextCursor to the last item's id. The pagination
 * listener then either requests the next page or calls done, which refreshes the view and reports
 * the count and last item to the weakly held listener. A push-sync change of type PhotoComments
 * starts another fetch from the current cursor. Rows come from a recycled comment_cell layout,
 * with child views cached in a ViewHolder stored as the view's tag.
 */
package com.alnonor.mobile.PhotoComment;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fohlder.mobile.R;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.net.GcmPushNotificationReceiver;
import com.alnonor.mobile.photo.ListPhoto;
import com.alnonor.mobile.synclog.SyncLogObjectType;
import com.alnonor.mobile.ui.LoadingImageView;
import com.alnonor.mobile.utils.PaginationListener;
import com.alnonor.mobile.utils.UrlHelper;
import com.alnonor.mobile.webservices.NetworkManager;
import com.alnonor.mobile.webservices.models.PaginationModel;
import com.alnonor.mobile.webservices.models.PhotoCommentModel;
import com.alnonor.mobile.webservices.models.PhotoComments;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements SyncChangeListener so that sync notifications reach typeChanged, which can start a
 * fresh fetch.
 */
public class PhotoCommentListAdapter extends ArrayAdapter<PhotoCommentModel> implements GcmPushNotificationReceiver.SyncChangeListener {
    public static final String TAG = "PhotoCommentListAdapter";

    private final List<PhotoCommentModel> mData;
    private final int mPhotoId;
    /**
     * Holds the id of the last comment in mData, or 0 before any page has arrived; it is sent as
     * the cursor of the next request.
     */
    private long mNextCursor;
    private final Context mContext;
    private final boolean mAllCommentsDownloaded;

    /**
     * The listener is held weakly, so the adapter does not keep it alive; get() can return null
     * and is checked before each call.
     */
    private final WeakReference<OnListLoadedListener> listLoadedListener;

    private PaginationListener mPaginationListener;
    private Response.Listener<PhotoComments> mPhotoCommentsListener;
    private Response.ErrorListener mErrorListener;

    private final int VIEW_TYPE_COMMENT = 0;
    final int VIEW_TYPE_SPINNER = 1;

    public PhotoCommentListAdapter(Context context, int photoId, OnListLoadedListener listLoadedListener) {
        // Resource 0 is passed because getView inflates its own layout; getCount, getItem and add
        // all use mData rather than the superclass storage.
        super(context, 0);
        mPhotoId = photoId;
        this.listLoadedListener = new WeakReference<>(listLoadedListener);
        mData = new ArrayList<>();
        mAllCommentsDownloaded = false;
        mContext = context;
        // This must run before the fetch below, because the request receives the listener fields
        // and they are null until this call.
        initCallbacks();
        mNextCursor = 0;

        this.getNextCommentBlock();
    }


    private void initCallbacks() {
        mPhotoCommentsListener = createCommentsListener();
        mPaginationListener = createPaginationListener();
        mErrorListener = createErrorListener();
    }

    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                String msg = volleyError.getLocalizedMessage();
                // getLocalizedMessage can return null, and a null message would not give a useful
                // log line, so fixed text is logged instead.
                if (msg == null) {
                    msg = "error creating comment";
                }
                Log.e("photo_comments", msg);
            }
        };
    }

    private PaginationListener createPaginationListener() {
        return new PaginationListener() {
            @Override
            public void paginationResponse(SyncLogObjectType slot, PaginationModel.Pagination pagination) {
                switch (slot) {
                    case PhotoComments:
                        // A null pagination or a nextCursor of 0 ends the loop; otherwise the next
                        // request uses mNextCursor, which mergeResults set from the last id (for
                        // example 57), not pagination.nextCursor.
                        if (pagination == null || pagination.nextCursor == 0) {
                            done();
                        } else {
                            getNextCommentBlock();
                        }
                        break;
                }
            }
        };
    }

    private void done() {

        // With an Activity context the refresh and listener call are posted to the UI thread;
        // otherwise they run on the calling thread and any exception is logged.
        if (mContext instanceof Activity) {
            Activity act = (Activity) mContext;
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PhotoCommentListAdapter.this.notifyDataSetChanged();
                    // The listener is called only when the list is non-empty, with the count and
                    // the last item, e.g. 12 and getItem(11).
                    if (listLoadedListener.get() != null && getCount() > 0) {
                        listLoadedListener.get().OnListLoaded(getCount(), getItem(getCount() - 1));
                    }
                }
            });
        } else {
            try {
                notifyDataSetChanged();
                if (listLoadedListener != null && listLoadedListener.get() != null && getCount() > 0) {
                    listLoadedListener.get().OnListLoaded(getCount(), getItem(getCount() - 1));
                }
            } catch (Exception ex) {
                Log.e(TAG, "done", ex);
            }
        }
    }

    private Response.Listener<PhotoComments> createCommentsListener() {
        return new Response.Listener<PhotoComments>() {
            // Merged here, as the pagination listener that reports the loaded list is called right
            // after onResponse and before onResponseWithStatusCode.
            @Override
            public void onResponse(PhotoComments photoComments) {
                // A response without a result or a comment list is ignored, so mData and
                // mNextCursor keep their previous values.
                if(photoComments == null ||
                        photoComments.result == null ||
                        photoComments.result.PhotoComment == null) {
                    return;
                }
                PhotoCommentListAdapter.this.mergeResults(mData, photoComments.result.PhotoComment);
                PhotoCommentListAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onResponseWithStatusCode(PhotoComments photoComments, int statusCode) {

            }
        };
    }

    private void mergeResults(List<PhotoCommentModel> oldData, List<PhotoCommentModel> newData) {
        // An empty page leaves both the data and the cursor unchanged.
        if (newData.size() != 0) {
            if (oldData.size() == 0) {
                oldData.addAll(newData);
            } else {
                // The SparseArray works as a set of incoming ids: each present id maps to 1, and
                // lookups default to 0 when the id is absent.
                SparseArray<Integer> ids = new SparseArray<>();
                for (PhotoCommentModel photoCommentModel : newData) {
                    ids.put(photoCommentModel.id, 1);
                }
                // Drop old copies of comments that arrive again, then append the new ones
                for (int i = oldData.size() - 1; i >= 0; i--) {
                    // The loop walks backwards so that removing index i does not shift the
                    // elements still to be visited.
                    PhotoCommentModel oldComment = oldData.get(i);
                    if (ids.get(oldComment.id, 0) == 1) {
                        oldData.remove(i);
                    }
                }
                // Incoming comments are appended in received order, so a re-sent comment moves to
                // the end: old [3,5,7] and new [5,9] become [3,7,5,9].
                for (PhotoCommentModel newComment : newData) {
                    oldData.add(newComment);
                }
            }
            // The cursor becomes the last list element's id, which is always the last item of
            // newData here; in the example above it is 9.
            mNextCursor = getLargestId();
        }
    }

    private void getNextCommentBlock() {

        // mNextCursor is narrowed to int for the URL, and the page size comes from the
        // PhotoComments sync type.
        NetworkManager.getInstance(mContext).photoCommentsRequest("photo_comments", UrlHelper.getPhotoCommentsUrl(mPhotoId, (int) mNextCursor, SyncLogObjectType.PhotoComments.getPageSize()), mPhotoCommentsListener, mPaginationListener, mErrorListener);
    }


    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (!mAllCommentsDownloaded &&
                position >= mData.size()) {
            return VIEW_TYPE_COMMENT;
        }
        return VIEW_TYPE_COMMENT;
    }

    @Override
    public PhotoCommentModel getItem(int i) {
        return mData.get(i);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View returnView = null;
        int type = getItemViewType(i);
        switch (type) {
            case VIEW_TYPE_COMMENT:
                View rowView = view;

                // A recycled row is reused as it is, and the layout is inflated only when no view
                // is supplied.
                if (rowView == null) {
                    rowView = View.inflate(mContext, R.layout.comment_cell, null);
                }

                // Rows alternate colours, with even positions white and odd positions light gray.
                int backColor = getColor(i % 2 == 0 ? R.color.white : R.color.light_gray);

                returnView = createComment(backColor,
                        getItem(i),
                        rowView);

                break;

            case VIEW_TYPE_SPINNER:
                returnView = new Spinner(mContext);
                break;
        }
        return returnView;
    }

    public int getColor(int id) {
        return ContextCompat.getColor(mContext, id);
    }

    private View createComment(int backColor, PhotoCommentModel photoCommentModel, View rowView) {
        // Reuses the holder stored in the row's tag, or builds one, which tags the row itself.
        ViewHolder holder = getViewHolder(rowView);
        holder.headerLine.setText(formatHeader(photoCommentModel));
        holder.thumbnail.loadUserAvatar(photoCommentModel.created_by_user_id);
        holder.content.setText(photoCommentModel.comment);
        rowView.setBackgroundColor(backColor);
        return rowView;

    }

    private CharSequence formatHeader(PhotoCommentModel photoCommentModel) {
        // The header reads "first last - " followed by the formatted date, and only the name part
        // [0, name.length()) is coloured blue.
        String name = VerifiedMobileApplication.formatString("%1$s %2$s - ", photoCommentModel.created_by.firstname, photoCommentModel.created_by.lastname);
        String dateTime = ListPhoto.getFormattedDateTimeFromTimestamp(photoCommentModel.date_created);
        Spannable wordtoSpan = new SpannableString(name + dateTime);
        wordtoSpan.setSpan(new ForegroundColorSpan(getColor(R.color.base_blue)), 0, name.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return wordtoSpan;
    }

    private ViewHolder getViewHolder(View rowView) {
        if (rowView.getTag() instanceof ViewHolder) {
            return (ViewHolder) rowView.getTag();
        }
        return new ViewHolder(rowView);
    }

    @Override
    public void typeChanged(SyncLogObjectType type) {
        // Only the PhotoComments type starts a fetch; other sync types are ignored.
        switch (type) {
            case PhotoComments:
                update();
                break;
        }
    }

    @Override
    public void add(PhotoCommentModel photoCommentModel) {
        // Appends to mData and refreshes the view without changing mNextCursor.
        mData.add(photoCommentModel);
        notifyDataSetChanged();
    }


    public void update() {
        // Requests the next page from mNextCursor, and the pagination listener keeps fetching
        // until no further cursor is given.
        getNextCommentBlock();
    }


    private int getLargestId() {
        // Returns the last element's id rather than scanning for the maximum, e.g. 9 for
        // [3,7,5,9], and 0 for an empty list.
        return mData == null || mData.size() == 0 ?
                0 :
                mData.get(mData.size() - 1).id;

    }

    /**
     * Looks up the three child views once and stores itself as the row's tag, so recycled rows
     * skip findViewById.
     */
    private class ViewHolder {
        final LoadingImageView thumbnail;
        final TextView headerLine;
        final TextView content;

        public ViewHolder(View rowView) {
            thumbnail = (LoadingImageView) rowView.findViewById(R.id.img_thumbnail);
            headerLine = (TextView) rowView.findViewById(R.id.txt_header);
            content = (TextView) rowView.findViewById(R.id.txt_contents);
            rowView.setTag(this);
        }
    }

    /**
     * Receives the number of loaded comments and the last one after paging stops with a non-empty
     * list.
     */
    public interface OnListLoadedListener {
        void OnListLoaded(int count, PhotoCommentModel lastItem);
    }
}
