/*
 * Shows photo sets in a two-level expandable list. Each group row is built from a
 * PhotoSetSummaryRecord read from the group cursor. Each group's children come from a query on the
 * work order table, and each child row is a horizontal strip of thumbnails fed by the inner
 * PhotosAdapter from getPhotosCursor. Subclasses supply the three abstract hooks: the sorted group
 * cursor, the photos cursor for a set, and the action for adding photos to an empty set. The last
 * sort type is stored so that requery and filtering both rebuild the group cursor in that order.
 * PhotoSetCellHolder animates the photos list open or closed whenever a group is bound.
 */
package com.alnonor.mobile.screens.dashboard;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorTreeAdapter;
import android.widget.FilterQueryProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fohlder.mobile.R;
import com.alnonor.mobile.ListAdapter.ListSortTypes;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.DBPhotoHelper;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.db.DBUserHelper;
import com.alnonor.mobile.db.PhotoSetSummaryRecord;
import com.alnonor.mobile.db.sugarorm.Photo;
import com.alnonor.mobile.db.sugarorm.WorkOrder;
import com.alnonor.mobile.photo.ListPhoto;
import com.alnonor.mobile.screens.expandablelistview.HorizontalListViewLayout;
import com.alnonor.mobile.screens.playback.PhotoGridFragment;
import com.alnonor.mobile.screens.playback.PlaybackActivity;
import com.alnonor.mobile.ui.LoadingImageView;

/**
 * A CursorTreeAdapter listing photosets on the AlbumView, each of which expands into a
 * horizontal list of its photos.
 */
public abstract class AlbumViewCursorAdapter extends CursorTreeAdapter
{
    /**
     * Sort order used by every group cursor rebuild in requery and in the filter provider; until
     * doSort is called, latest-to-oldest is used.
     */
    private ListSortTypes.SortType mLastSortType = ListSortTypes.SortType.SortTypeGeneric_Latest_Oldest;
    private String lastSearchArg;
    /**
     * Passed on to PlaybackActivity when a thumbnail in any child strip is tapped.
     */
    private final PhotoGridFragment.FragmentType mLaunchFragmentType;
    private final LayoutInflater layoutInflater;

    public AlbumViewCursorAdapter(Context context, Cursor photoSetCursor, PhotoGridFragment.FragmentType fragmentType)
    {
        // The group cursor is handed to CursorTreeAdapter with auto-requery turned on.
        super(photoSetCursor, context, true);

        mLaunchFragmentType = fragmentType;
        this.layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Must return a new group cursor in the given order; requery passes it to changeCursor, and
     * the filter provider returns it as the filtered cursor.
     */
    protected abstract Cursor getNewCursor(ListSortTypes.SortType sortType);

    /**
     * The returned cursor backs a CursorAdapter, so it needs an _id column; bindView also reads
     * photo_id, and a tap looks the photo up by the _id value.
     */
    protected abstract Cursor getPhotosCursor(long photoSetID);

    /**
     * Called with the set's work order id when the "tap to add photos" text of a set with no
     * photos is clicked.
     */
    protected abstract void addPhotosTo(long workOrderID);

    @Override
    protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent)
    {
        // The cell is inflated without attaching it to the parent, then filled from the current
        // group row straight away.
        final View view = layoutInflater.inflate(R.layout.photoset_cell, parent, false);
        bindGroupView(view, context, cursor, isExpanded);
        return view;
    }

    @Override
    public void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded)
    {
        // Wraps the group cursor at its current position; the click listener below captures this
        // record, so each bind sees its own set's work order id.
        final PhotoSetSummaryRecord photoSetSummaryRecord = new PhotoSetSummaryRecord(cursor);

        // A fresh holder is built on every bind, so the subviews are looked up by id each time
        // rather than cached on the view.
        PhotoSetCellHolder holder = new PhotoSetCellHolder(view);

        holder.loadingImageView.loadPhoto(photoSetSummaryRecord.getPhotoId());
        holder.name.setText(photoSetSummaryRecord.getWorkorderNumber());

        // How many photos do we have?
        if (photoSetSummaryRecord.getNumPhotos() > 0)
        {
            // The second line reads "user - time", using the record's creator and creation date.
            String mostRecentlyCreatedUser = DBUserHelper.getFormattedUserNameByID(photoSetSummaryRecord.getCreatedByUserId());
            long lastUpdated = photoSetSummaryRecord.getDateCreated();
            String timeStamp = ListPhoto.getFormattedDateTimeFromTimestamp((int) lastUpdated);

            String assignedInformation = mostRecentlyCreatedUser + " - " + timeStamp;


            holder.assigneeAndTimeStampTextView.setText(assignedInformation);

            long photosSize = photoSetSummaryRecord.getNumPhotos();
            // With 1 photo the one_photo string is shown as is; with 3 the n_photos format is
            // filled with 3.
            String photosString = formatNumberString((int) photosSize, R.string.one_photo, R.string.n_photos);

            // The colour is set back explicitly because the empty-set branch paints this text blue
            // and rows are reused.
            holder.categoriesAndPhotosTextView.setTextColor(ContextCompat.getColor(context, R.color.App_EditTextForeColor));
            holder.categoriesAndPhotosTextView.setText(photosString);
            // A recycled row may still carry the "tap to add photos" listener of an empty set.
            holder.categoriesAndPhotosTextView.setOnClickListener(null);
            holder.categoriesAndPhotosTextView.setClickable(false);

        }
        else
        {
            holder.categoriesAndPhotosTextView.setText(DBResourceHelper.getLocaleString(R.string.tap_to_add_photos));
            holder.categoriesAndPhotosTextView.setTextColor(ContextCompat.getColor(context, R.color.base_blue));
            holder.categoriesAndPhotosTextView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    addPhotosTo(photoSetSummaryRecord.getWorkorderId());
                }
            });
            // Cleared so that a reused row doesn't keep the user and time of the set it showed
            // before.
            holder.assigneeAndTimeStampTextView.setText("");
        }

        // setRotation exists only from Honeycomb on; below that the chevron keeps its drawn
        // orientation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            holder.chevronIndicator.setRotation(isExpanded ? 90 : 0);
        }

        // The photos list inside the cell is animated open or shut to match the group's expanded
        // state on each bind.
        if (isExpanded)
        {
            holder.expand(holder.photosList);
        }
        else
        {
            holder.collapse(holder.photosList);
        }

        // Rows alternate by cursor position: 0 is white, 1 light gray, 2 white again.
        holder.container.setBackgroundColor(ContextCompat.getColor(
                context,
                cursor.getPosition() % 2 > 0 ? R.color.light_gray : R.color.white

        ));
    }

    @Override
    protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent)
    {
        // The child row is only an empty horizontal list container; its adapter and click handling
        // are attached in bindChildView.
        return new HorizontalListViewLayout(context);
    }

    @Override
    protected void bindChildView(View view, final Context context, Cursor cursor, boolean isLastChild)
    {
        HorizontalListViewLayout listViewLayout = (HorizontalListViewLayout) view;

        // workorder_id is the alias set in getChildrenCursor's query and is passed to
        // getPhotosCursor as the set id.
        final long photoSetId = cursor.getLong(cursor.getColumnIndex("workorder_id"));
        // A recycled row still holds the photos adapter of its last bind; its cursor is closed here.
        if (listViewLayout.mListView.getAdapter() instanceof PhotosAdapter)
        {
            ((PhotosAdapter) listViewLayout.mListView.getAdapter()).changeCursor(null);
        }
        // Every bind builds a new adapter over a new photos cursor; the previous adapter's cursor
        // was released just above.
        PhotosAdapter photosAdapter = new PhotosAdapter(context, getPhotosCursor(photoSetId));
        listViewLayout.mListView.setAdapter(photosAdapter);
        listViewLayout.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int itemPosition, long id)
            {
                // id is the _id of the tapped photo row, looked up as a primary key to get the
                // photo_id that playback opens.
                Photo photo = DBPhotoHelper.getPhotoByPK(id);

                PlaybackActivity.startActivity(
                        context,
                        photo.photo_id,
                        mLaunchFragmentType
                );
            }
        });
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor)
    {
        // When the database handle is null, no query runs and null is returned as this group's
        // children cursor.
        SQLiteDatabase sqLiteDatabase = VerifiedMobileApplication.getSugarDB();

        final long photoSetID = getPhotoSetIDFromCursor(groupCursor);

        Cursor returnCursor = null;

        if (sqLiteDatabase != null)
        {
            // Selects the distinct work order rows whose workorderid matches the group, aliasing
            // id to _id for the adapter and workorderid to the name bindChildView reads.
            String select = String.format(
                    " SELECT DISTINCT w.id as _id, w.workorderid as workorder_id" +
                            " FROM %1$s w " +
                            " WHERE workorderid = ? ", WorkOrder.getTableName()
            );

            returnCursor = sqLiteDatabase.rawQuery(select,
                    new String[]
                            {
                                    "" + photoSetID
                            }
            );
        }

        return returnCursor;
    }

    /**
     * Reads workorderid from the group row; it falls back to 0 when the cursor is past its last
     * row or has no such column, and the children query then matches workorderid = 0.
     */
    private long getPhotoSetIDFromCursor(Cursor cursor)
    {
        long photoSetID = 0;
        if (!cursor.isAfterLast())
        {
            int columnIndexWorkorderID = cursor.getColumnIndex("workorderid");

            if (columnIndexWorkorderID >= 0)
            {
                photoSetID = cursor.getLong(columnIndexWorkorderID);
            }
        }

        return photoSetID;
    }

    /**
     * Stores the sort before rebuilding, since requery reads mLastSortType.
     */
    public final void doSort(ListSortTypes.SortType sort)
    {
        mLastSortType = sort;
        requery();
    }

    /**
     * Picks the singular string for exactly 1 and the format string for any other count, including
     * 0: 5 fills the n_photos format with 5.
     */
    private String formatNumberString(int number, int oneNameID, int nameID)
    {
        String formatted;
        if (number == 1)
        {
            formatted = DBResourceHelper.getLocaleString(oneNameID);
        }
        else
        {
            String format = DBResourceHelper.getLocaleString(nameID);
            // A missing localized format becomes an empty pattern, so formatString is never handed
            // null.
            if (format == null)
                format = "";
            formatted = VerifiedMobileApplication.formatString(format, number);
        }
        return formatted;
    }

    public void requery()
    {
        // changeCursor swaps in and closes the previous group cursor; notifyDataSetChanged then
        // redraws the list.
        changeCursor(getNewCursor(mLastSortType));
        notifyDataSetChanged();
    }

    @Override
    public void setFilterQueryProvider(FilterQueryProvider filterQueryProvider)
    {
        // The supplied provider is dropped; filtering ignores the typed text and always returns a
        // fresh cursor in the current sort order.
        super.setFilterQueryProvider(new FilterQueryProvider()
        {
            @Override
            public Cursor runQuery(CharSequence charSequence)
            {
                return getNewCursor(mLastSortType);
            }
        });
    }

    /**
     * Feeds thumbnails into one child strip from a photos cursor, auto-requery on; each cell is a
     * padded frame holding one LoadingImageView.
     */
    private class PhotosAdapter extends CursorAdapter
    {
        LayoutInflater mInflater;
        /**
         * A single id per adapter, set on every thumbnail view in newView so bindView can find it
         * again.
         */
        private final int mLoadingImageViewId;

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        public PhotosAdapter(Context context, Cursor c)
        {
            super(context, c, true);

            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            mLoadingImageViewId = generateViewID();
        }

        /**
         * Provides a compatibility wrapper around the API >= 17 method View.generateViewId, using View.generateViewId
         * if the API is >= 17, and if it is below, picking random IDs until one is found that is not
         * used in the photoset list cell layout.
         *
         * @return A new view ID.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        private int generateViewID()
        {
            int retVal;

            // From API 17 the framework generates the id; below that, random positive ids are
            // drawn until one is not used by any view in the photoset_list_cell layout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                retVal = View.generateViewId();
            }
            else
            {
                // Pick a random positive ID.
                retVal = (int) (Math.random() * Integer.MAX_VALUE);
                // mContext is the context CursorAdapter kept from the constructor.
                LayoutInflater inflater = LayoutInflater.from(mContext);

                View matchView = inflater.inflate(
                        R.layout.photoset_list_cell, null
                );

                // Check for existing view with this ID...
                while (matchView.findViewById(retVal) != null)
                {
                    retVal = (int) (Math.random() * Integer.MAX_VALUE);
                }
            }

            return retVal;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            // The frame's size comes from the photo cell height and width dimensions, with the
            // horizontal and vertical cell paddings inside it.
            FrameLayout frameLayout = new FrameLayout(mContext);
            int imageHeight = (int) mContext.getResources().getDimension(R.dimen.photo_images_cell_image_height);
            int imageWidth = (int) mContext.getResources().getDimension(R.dimen.photo_images_cell_image_width);
            int horizontalPadding = (int) context.getResources().getDimension(R.dimen.photo_images_cell_horizontal_padding);
            int verticalPadding = (int) context.getResources().getDimension(R.dimen.photo_images_cell_vertical_padding);
            frameLayout.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            AbsListView.LayoutParams frameLayoutParams = new AbsListView.LayoutParams(imageHeight, imageWidth);
            frameLayout.setLayoutParams(frameLayoutParams);
            frameLayout.setBackgroundColor(VerifiedMobileApplication.resolveColor(android.R.color.transparent));
            LoadingImageView loadingImageView = new LoadingImageView(mContext);
            // The image view is rotated 90 degrees and fills the frame; a light gray background
            // shows until the photo loads.
            loadingImageView.setRotation(90);
            FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            );
            loadingImageView.setLayoutParams(imageLayoutParams);
            loadingImageView.setId(mLoadingImageViewId);
            loadingImageView.setBackgroundColor(VerifiedMobileApplication.resolveColor(R.color.light_gray));
            frameLayout.addView(loadingImageView);

            return frameLayout;
        }

        @Override
        public void bindView(View view, Context cxt, Cursor csr)
        {
            LoadingImageView loadingImageView = (LoadingImageView) view.findViewById(mLoadingImageViewId);

            // Clears the old bitmap first so a reused cell doesn't show another photo while the
            // new one loads.
            loadingImageView.setImageBitmap(null);

            int colIx;

            colIx = csr.getColumnIndex("photo_id");
            final int photoId = csr.getInt(colIx);

            loadingImageView.loadPhoto(photoId);

            // The photo id is kept as the view's tag alongside the image.
            view.setTag(Integer.valueOf(photoId));
        }
    }

    /**
     * Holds the subviews of one photoset cell, plus the expand and collapse animations for its
     * photos list.
     */
    private static class PhotoSetCellHolder
    {
        final TextView name;
        final LoadingImageView loadingImageView;
        final ImageView chevronIndicator;
        final TextView assigneeAndTimeStampTextView;
        final TextView categoriesAndPhotosTextView;
        final View container;
        final HorizontalListViewLayout photosList;

        /**
         * container is the whole cell, used for the striped background colour.
         */
        public PhotoSetCellHolder(View recycledView)
        {
            name = (TextView) recycledView.findViewById(R.id.photoset_cell_photo_name);
            loadingImageView = (LoadingImageView) recycledView.findViewById(R.id.photoset_cell_thumbnail_switcher);
            chevronIndicator = (ImageView) recycledView.findViewById(R.id.photoset_cell_chevron_indicator);
            assigneeAndTimeStampTextView = (TextView) recycledView.findViewById(R.id.photoset_cell_assignee_and_timestamp);
            categoriesAndPhotosTextView = (TextView) recycledView.findViewById(R.id.photoset_cell_categories_and_photocount);
            container = recycledView;
            photosList = (HorizontalListViewLayout) recycledView.findViewById(R.id.photos_list);
        }

        /**
         * Measures the list's full height, shrinks it to 1 pixel, then grows it linearly to that
         * height.
         */
        public void expand(final View v)
        {
            container.getHeight();
            v.setVisibility(View.VISIBLE);
            v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The duration is this height in dp as milliseconds: 300 px at density 2 gives 150 ms.
            final int targetHeight = v.getMeasuredHeight();

            v.getLayoutParams().height = 1;
            Animation a = new Animation()
            {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t)
                {
                    // At the end the height goes back to WRAP_CONTENT, so the list can resize with
                    // its content afterwards.
                    v.getLayoutParams().height = interpolatedTime == 1
                            ? ViewGroup.LayoutParams.WRAP_CONTENT
                            : (int) (targetHeight * interpolatedTime);
                    v.requestLayout();
                }

                @Override
                public boolean willChangeBounds()
                {
                    return true;
                }
            };

            // 1dp/ms
            a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
            v.startAnimation(a);
        }

        public void collapse(final View v)
        {
            // Shrinks from the last measured height, e.g. 200 px is 150 px at a quarter of the
            // time, and at the end the view is set GONE rather than left at zero height.
            final int initialHeight = v.getMeasuredHeight();
            Animation a = new Animation()
            {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t)
                {
                    if (interpolatedTime == 1)
                    {
                        v.setVisibility(View.GONE);
                    }
                    else
                    {
                        v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                        v.requestLayout();
                    }
                }

                @Override
                public boolean willChangeBounds()
                {
                    return true;
                }
            };

            // 1dp/ms
            a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
            v.startAnimation(a);
        }
    }
}
