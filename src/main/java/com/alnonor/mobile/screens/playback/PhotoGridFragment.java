package com.alnonor.mobile.screens.playback;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.fohlder.mobile.R;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.DBPhotoHelper;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.db.sugarorm.Photo;
import com.alnonor.mobile.photo.ListPhoto;
import com.alnonor.mobile.screens.contextdata.ReadOnlyContextDataActivity;
import com.alnonor.mobile.screens.customview.CustomDialog;
import com.alnonor.mobile.synclog.SyncLogObjectType;
import com.alnonor.mobile.ui.LoadingImageView;
import com.alnonor.mobile.utils.ViewUtils;
import com.alnonor.mobile.webservices.NetworkManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Base of the photo grids hosted by PlaybackActivity. Every photo set of one kind is a titled
 * section of square tiles; tapping a tile expands it into a full-size view with a footer (back to
 * tiles, trash, comments, photo data). In delete mode tiles are ticked instead, and the ticked
 * photos are deleted together. Subclasses supply the sections, the image loading and the menu
 * through the hooks below.
 */
public abstract class PhotoGridFragment extends Fragment
{
    private static final String TAG = "PhotoGridFragment";

    /**
     * Which grid newInstance builds. It travels as a Serializable intent extra.
     */
    public enum FragmentType
    {
        Playback,
        Account,
        Assigned
    }

    private static final String ARG_PHOTO_ID = "BundleKey_PhotoId";
    private static final String ARG_FRAGMENT_TYPE = "fragment_type";

    /**
     * Read back by PlaybackGridFragment.restoreInstanceState_selectionState to re-show the dialog.
     */
    private static final String BUNDLE_KEY_SHOWING_DELETE_DIALOG = "BundleKey_Was_Showing_Image_Delete_Confirmation_Dialog";
    /**
     * Written by PlaybackGridFragment.onSaveInstanceState: true while in delete mode, together with
     * the primary keys of the selected photos.
     */
    private static final String BUNDLE_KEY_WAS_IN_SELECT_MODE = "BundleKey_List_Was_In_Select_Mode";
    private static final String BUNDLE_KEY_SELECTION_PHOTO_IDS = "BundleKey_List_Selection_Photo_IDs";
    /**
     * The full-size photo as getUniqueID gives it; absent while the tiles are shown.
     */
    private static final String BUNDLE_KEY_CURRENT_PHOTO = "BundleKey_Current_Photo_Unique_ID";
    private static final String BUNDLE_KEY_SHOW_ANNOTATION = "BundleKey_Show_Annotation";

    private static final String DELETE_DIALOG_TAG = "PhotoDeleteDialog";
    private static final String DELETE_QUEUE_TAG = "photo_delete";

    // Views are built in code and found again by these tags in hookViews.
    private static final String VIEW_TAG_GRID = "photo_grid";
    private static final String VIEW_TAG_FULL_VIEW = "photo_full_view";
    private static final String VIEW_TAG_FULL_IMAGE = "photo_full_image";
    private static final String VIEW_TAG_FOOTER_SHOW_TILES = "footer_show_tiles";
    private static final String VIEW_TAG_FOOTER_TRASH = "footer_trash";
    private static final String VIEW_TAG_FOOTER_COMMENT = "footer_comment";
    private static final String VIEW_TAG_FOOTER_CONTEXT_DATA = "footer_context_data";

    /**
     * Tiles per row in portrait and in landscape.
     */
    private static final int PHOTOS_PER_ROW_PORTRAIT = 3;
    private static final int PHOTOS_PER_ROW_LANDSCAPE = 5;

    /**
     * The menu being built; set before inflateOptionsMenu is called.
     */
    protected Menu mMenu;

    /**
     * True shows the annotated version of an annotated photo, false its original.
     */
    protected boolean showAnnotation = true;

    /**
     * photo_ids known to have an annotated version, besides rows with is_annotation == 1.
     */
    protected Collection<Integer> annotatedPhotos = new HashSet<Integer>();

    // Footer of the full-size view. They sit in a RelativeLayout.
    protected View mFooterShowTilesButton;
    protected View mFooterTrash;
    protected View mFooterComment;
    protected View mFooterContextData;

    private long mLaunchPhotoId;
    private boolean mLaunchPhotoHandled = false;

    private ArrayList<PhotoSectionData> mSections = new ArrayList<PhotoSectionData>();
    private PhotoGridAdapter mAdapter;
    private ListView mGridView;
    private View mFullView;
    private ClippingImageView mExpandedImageView;

    /**
     * The photo in the full-size view; null while the tiles are shown.
     */
    private Photo mCurrentPhotoRecord;
    private boolean mIsInDeleteMode = false;
    private boolean mIsShowingDeleteConfirmation = false;
    private boolean mIsDeleteConfirmationForCurrentPhoto = false;
    private Animator mCurrentAnimator;

    /**
     * The grid for the type, with the photo to open (a photo_id; 0 opens none) in its arguments.
     */
    public static PhotoGridFragment newInstance(long photoId, FragmentType type)
    {
        PhotoGridFragment fragment;
        switch (type)
        {
            case Account:
                fragment = new AccountPhotosGridFragment();
                break;
            case Assigned:
                fragment = new AssignedPhotosGridFragment();
                break;
            case Playback:
            default:
                fragment = new PlaybackGridFragment();
                break;
        }

        Bundle args = new Bundle();
        args.putLong(ARG_PHOTO_ID, photoId);
        args.putSerializable(ARG_FRAGMENT_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Hooks for the subclasses

    /**
     * One section per photo set, in display order. An empty list gives an empty grid.
     */
    abstract ArrayList<PhotoSectionData> prepareSectionData();

    protected abstract void loadImageFullsize(LoadingImageView expandedImageView, Photo photoRecord);

    protected abstract void loadImageThumbnail(LoadingImageView holder, Photo photoRecord);

    /**
     * Looks a photo up by the key getUniqueID returns.
     */
    protected abstract Photo getPhotoRecord(long key);

    protected abstract long getUniqueID(Photo photoRecord);

    protected abstract void inflateOptionsMenu(Menu menu, MenuInflater inflater);

    /**
     * Called while restoring, after the views are hooked and delete mode and the selection are
     * restored, with the bundle the fragment was saved to.
     */
    protected abstract void restoreInstanceState_selectionState(Bundle savedInstanceState);

    protected abstract void deleteComplete();

    protected abstract void firstItemSelected();

    protected abstract void lastItemDeselected();

    protected abstract void photoShrinkCancel();

    protected abstract void photoShrinkStart();

    protected abstract void photoShrinkEnd();

    protected abstract void photoExpandCancel();

    protected abstract void photoExpandStart();

    protected abstract void photoExpandEnd();

    /**
     * Called when deleting has emptied the grid. Playback sits on top of the camera, so by default
     * this goes back to it.
     */
    protected void showCameraScreen()
    {
        getActivity().finish();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Fragment lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getArguments() != null)
        {
            mLaunchPhotoId = getArguments().getLong(ARG_PHOTO_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        updatePhotosPerRow(getResources().getConfiguration());

        View rootView = createViews(getActivity());
        hookViews(rootView);

        // The fragment keeps its fields when only its view is rebuilt (back from the comments), so
        // the selection is carried over to the fresh sections.
        ArrayList<Long> selectedKeys = getSelectedPhotoPrimaryKeys();
        mSections = prepareSectionData();
        mAdapter = new PhotoGridAdapter();
        mGridView.setAdapter(mAdapter);

        if (savedInstanceState != null)
        {
            restoreInstanceState(savedInstanceState);
        }
        else
        {
            if (mIsInDeleteMode)
            {
                setSelectionByPrimaryKeys(selectedKeys);
                setIsInDeleteMode(true);
            }

            if (mCurrentPhotoRecord != null)
            {
                Photo photoRecord = getPhotoRecord(getUniqueID(mCurrentPhotoRecord));
                if (photoRecord != null)
                {
                    showFullView(photoRecord);
                }
                else
                {
                    mCurrentPhotoRecord = null;
                }
            }
            else if (!mLaunchPhotoHandled)
            {
                // Someone has already picked a photo and wants to drill into it.
                Photo launchPhoto = findPhotoByPhotoId(mLaunchPhotoId);
                if (launchPhoto != null)
                {
                    showFullView(launchPhoto);
                }
            }
        }
        mLaunchPhotoHandled = true;

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        // Ending runs the end hooks, so the fragment is left in the state the animation was going
        // to.
        if (mCurrentAnimator != null)
        {
            mCurrentAnimator.end();
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only the tile trash dialog is re-shown, by PlaybackGridFragment.
        outState.putBoolean(BUNDLE_KEY_SHOWING_DELETE_DIALOG, mIsShowingDeleteConfirmation && !mIsDeleteConfirmationForCurrentPhoto);
        outState.putBoolean(BUNDLE_KEY_SHOW_ANNOTATION, showAnnotation);
        if (mCurrentPhotoRecord != null)
        {
            outState.putLong(BUNDLE_KEY_CURRENT_PHOTO, getUniqueID(mCurrentPhotoRecord));
        }
    }

    @SuppressWarnings("unchecked")
    private void restoreInstanceState(Bundle savedInstanceState)
    {
        showAnnotation = savedInstanceState.getBoolean(BUNDLE_KEY_SHOW_ANNOTATION, true);

        if (savedInstanceState.getBoolean(BUNDLE_KEY_WAS_IN_SELECT_MODE))
        {
            setIsInDeleteMode(true);
            ArrayList<Long> selectedKeys = (ArrayList<Long>) savedInstanceState.getSerializable(BUNDLE_KEY_SELECTION_PHOTO_IDS);
            if (selectedKeys != null)
            {
                setSelectionByPrimaryKeys(selectedKeys);
            }
        }

        if (savedInstanceState.containsKey(BUNDLE_KEY_CURRENT_PHOTO))
        {
            Photo photoRecord = getPhotoRecord(savedInstanceState.getLong(BUNDLE_KEY_CURRENT_PHOTO));
            if (photoRecord != null)
            {
                showFullView(photoRecord);
            }
        }

        // A retained delete dialog still calls into the fragment it was shown for; the subclass
        // shows a new one instead.
        DialogFragment oldDialog = (DialogFragment) getFragmentManager().findFragmentByTag(DELETE_DIALOG_TAG);
        if (oldDialog != null)
        {
            oldDialog.dismissAllowingStateLoss();
        }

        restoreInstanceState_selectionState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // PlaybackActivity forwards this to its fragment instance, which may have no view.
        if (mAdapter != null && updatePhotosPerRow(newConfig))
        {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns true when the number of tiles per row changed.
     */
    private boolean updatePhotosPerRow(Configuration configuration)
    {
        int photosPerRow = (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) ? PHOTOS_PER_ROW_LANDSCAPE : PHOTOS_PER_ROW_PORTRAIT;
        boolean changed = (PhotoSectionData.PhotosPerRow != photosPerRow);
        PhotoSectionData.PhotosPerRow = photosPerRow;
        return changed;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Views

    private View createViews(Context context)
    {
        FrameLayout rootView = new FrameLayout(context);

        // The tiles.
        ListView gridView = new ListView(context);
        gridView.setTag(VIEW_TAG_GRID);
        gridView.setDivider(null);
        gridView.setDividerHeight(0);
        rootView.addView(gridView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Deletes the selected tiles; only PlaybackGridFragment shows it, in delete mode.
        ImageButton trashButton = new ImageButton(context);
        trashButton.setId(R.id.trash_button);
        trashButton.setImageResource(android.R.drawable.ic_menu_delete);
        trashButton.setVisibility(View.GONE);
        rootView.addView(trashButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));

        // The full-size view covers the tiles; clickable so taps do not reach them.
        RelativeLayout fullView = new RelativeLayout(context);
        fullView.setTag(VIEW_TAG_FULL_VIEW);
        fullView.setBackgroundColor(Color.BLACK);
        fullView.setClickable(true);
        fullView.setVisibility(View.GONE);
        rootView.addView(fullView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ClippingImageView expandedImageView = new ClippingImageView(context);
        expandedImageView.setTag(VIEW_TAG_FULL_IMAGE);
        expandedImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        fullView.addView(expandedImageView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Footer: show tiles on the left; comment, photo data and trash on the right.
        RelativeLayout footer = new RelativeLayout(context);
        footer.setBackgroundColor(0x99000000);
        RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        fullView.addView(footer, footerParams);

        ImageButton showTilesButton = createFooterButton(context, VIEW_TAG_FOOTER_SHOW_TILES, android.R.drawable.ic_dialog_dialer);
        RelativeLayout.LayoutParams showTilesParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        showTilesParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        footer.addView(showTilesButton, showTilesParams);

        ImageButton footerTrash = createFooterButton(context, VIEW_TAG_FOOTER_TRASH, android.R.drawable.ic_menu_delete);
        RelativeLayout.LayoutParams trashParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        trashParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        footer.addView(footerTrash, trashParams);

        // Left of the trash; AccountPhotosGridFragment pins it to the right edge instead.
        ImageButton footerContextData = createFooterButton(context, VIEW_TAG_FOOTER_CONTEXT_DATA, android.R.drawable.ic_menu_info_details);
        RelativeLayout.LayoutParams contextDataParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contextDataParams.addRule(RelativeLayout.LEFT_OF, footerTrash.getId());
        footer.addView(footerContextData, contextDataParams);

        ImageButton footerComment = createFooterButton(context, VIEW_TAG_FOOTER_COMMENT, android.R.drawable.sym_action_chat);
        RelativeLayout.LayoutParams commentParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        commentParams.addRule(RelativeLayout.LEFT_OF, footerContextData.getId());
        footer.addView(footerComment, commentParams);

        return rootView;
    }

    private ImageButton createFooterButton(Context context, String tag, int iconId)
    {
        ImageButton button = new ImageButton(context);
        // RelativeLayout rules refer to the buttons by id.
        button.setId(View.generateViewId());
        button.setTag(tag);
        button.setImageResource(iconId);
        button.setBackgroundColor(Color.TRANSPARENT);
        return button;
    }

    /**
     * Finds the views and sets their listeners. Subclasses call this first and then adjust the
     * footer views.
     */
    protected void hookViews(View rootView)
    {
        mGridView = (ListView) rootView.findViewWithTag(VIEW_TAG_GRID);
        mFullView = rootView.findViewWithTag(VIEW_TAG_FULL_VIEW);
        mExpandedImageView = (ClippingImageView) rootView.findViewWithTag(VIEW_TAG_FULL_IMAGE);

        mFooterShowTilesButton = rootView.findViewWithTag(VIEW_TAG_FOOTER_SHOW_TILES);
        mFooterTrash = rootView.findViewWithTag(VIEW_TAG_FOOTER_TRASH);
        mFooterComment = rootView.findViewWithTag(VIEW_TAG_FOOTER_COMMENT);
        mFooterContextData = rootView.findViewWithTag(VIEW_TAG_FOOTER_CONTEXT_DATA);

        mFooterShowTilesButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                shrinkPhoto();
            }
        });

        mFooterTrash.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showDeletionConfirmation(new CustomDialog.DialogListener()
                {
                    @Override
                    public void onFirstBtnClicked(CustomDialog thisDialog)
                    {
                    }

                    @Override
                    public void onSecondBtnClicked(CustomDialog thisDialog)
                    {
                        deleteCurrentPhoto();
                    }
                }, true);
            }
        });

        mFooterComment.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showComments(mCurrentPhotoRecord);
            }
        });

        mFooterContextData.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showContextData(mCurrentPhotoRecord);
            }
        });
    }

    private final View.OnClickListener mCellClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            GridCell cell = (GridCell) v;
            if (cell.isDummyCell())
            {
                return;
            }

            PhotoSectionData sectionData = mSections.get(cell.sectionIndex);
            if (isInDeleteMode())
            {
                toggleSelection(cell, sectionData);
            }
            else
            {
                expandPhoto(cell, sectionData.getDataItem(cell.rowIndex, cell.columnIndex));
            }
        }
    };

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Full-size view

    protected Photo getCurrentPhotoRecord()
    {
        return mCurrentPhotoRecord;
    }

    protected boolean isShowingThumbnails()
    {
        return mCurrentPhotoRecord == null;
    }

    /**
     * Shows the photo full size at once, without animation (launch and restore).
     */
    private void showFullView(Photo photoRecord)
    {
        mCurrentPhotoRecord = photoRecord;
        noteAnnotatedVersion(photoRecord);

        mFullView.setAlpha(1f);
        mFullView.setVisibility(View.VISIBLE);
        loadCurrentFullsizeImage();

        // Keeps the photo's tile on screen for the way back.
        int[] location = findPhotoLocation(photoRecord);
        if (location != null)
        {
            PhotoSectionData sectionData = mSections.get(location[0]);
            mGridView.setSelection(getAdapterPosition(location[0], sectionData.getRowIndexForDataIndex(location[1])));
        }
    }

    private void expandPhoto(GridCell cell, final Photo photoRecord)
    {
        if (mCurrentAnimator != null)
        {
            mCurrentAnimator.cancel();
        }

        mCurrentPhotoRecord = photoRecord;
        noteAnnotatedVersion(photoRecord);
        loadCurrentFullsizeImage();

        photoExpandStart();

        mFullView.setAlpha(0f);
        mFullView.setVisibility(View.VISIBLE);

        // Grows the clip from the tile to the whole view while fading in.
        Animator animator = createFullViewAnimator(getTileInsets(cell), new Rect(0, 0, 0, 0), 0f, 1f);
        animator.addListener(new AnimatorListenerAdapter()
        {
            private boolean mCancelled = false;

            @Override
            public void onAnimationCancel(Animator animation)
            {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                finishFullViewAnimation(animation);
                mFullView.setAlpha(1f);

                if (mCancelled)
                {
                    photoExpandCancel();
                }
                else
                {
                    photoExpandEnd();
                }
                refreshOptionsMenu();
            }
        });
        mCurrentAnimator = animator;
        animator.start();
    }

    private void shrinkPhoto()
    {
        if (mCurrentAnimator != null)
        {
            mCurrentAnimator.cancel();
        }

        photoShrinkStart();

        // Shrinks the clip back to the photo's tile (when it is on screen) while fading out.
        Rect tileInsets = getTileInsets(findVisibleCell(mCurrentPhotoRecord));
        Animator animator = createFullViewAnimator(new Rect(0, 0, 0, 0), tileInsets, 1f, 0f);
        animator.addListener(new AnimatorListenerAdapter()
        {
            private boolean mCancelled = false;

            @Override
            public void onAnimationCancel(Animator animation)
            {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                finishFullViewAnimation(animation);

                if (mCancelled)
                {
                    mFullView.setAlpha(1f);
                    photoShrinkCancel();
                }
                else
                {
                    hideFullView();
                    photoShrinkEnd();
                }
                refreshOptionsMenu();
            }
        });
        mCurrentAnimator = animator;
        animator.start();
    }

    private Animator createFullViewAnimator(Rect fromInsets, Rect toInsets, float fromAlpha, float toAlpha)
    {
        // ClippingImageView clips in onDraw, which a layout only gets while it is set to draw.
        mExpandedImageView.setWillNotDraw(false);

        AnimatorSet animator = new AnimatorSet();
        animator.playTogether(
                mExpandedImageView.animationForClippingRect(fromInsets, toInsets),
                ObjectAnimator.ofFloat(mFullView, View.ALPHA, fromAlpha, toAlpha));
        animator.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        return animator;
    }

    private void finishFullViewAnimation(Animator animation)
    {
        if (mCurrentAnimator == animation)
        {
            mCurrentAnimator = null;
        }
        // Outside the animations the whole image is shown.
        mExpandedImageView.setWillNotDraw(true);
    }

    private void hideFullView()
    {
        mFullView.setVisibility(View.GONE);
        mFullView.setAlpha(1f);
        mCurrentPhotoRecord = null;
    }

    /**
     * The tile's edges as insets from the edges of the full-size view, which covers the whole
     * fragment. No tile gives no insets.
     */
    private Rect getTileInsets(View cell)
    {
        View rootView = getView();
        if (cell == null || rootView == null)
        {
            return new Rect(0, 0, 0, 0);
        }

        int[] rootLocation = new int[2];
        int[] cellLocation = new int[2];
        rootView.getLocationInWindow(rootLocation);
        cell.getLocationInWindow(cellLocation);

        int left = cellLocation[0] - rootLocation[0];
        int top = cellLocation[1] - rootLocation[1];
        return new Rect(left, top, rootView.getWidth() - left - cell.getWidth(), rootView.getHeight() - top - cell.getHeight());
    }

    private GridCell findVisibleCell(Photo photoRecord)
    {
        if (photoRecord == null)
        {
            return null;
        }

        long uniqueID = getUniqueID(photoRecord);
        for (int rowIndex = 0; rowIndex < mGridView.getChildCount(); rowIndex++)
        {
            View row = mGridView.getChildAt(rowIndex);
            if (!(row instanceof LinearLayout))
            {
                continue;
            }

            LinearLayout rowLayout = (LinearLayout) row;
            for (int column = 0; column < rowLayout.getChildCount(); column++)
            {
                GridCell cell = (GridCell) rowLayout.getChildAt(column);
                if (!cell.isDummyCell())
                {
                    Photo cellPhoto = mSections.get(cell.sectionIndex).getDataItem(cell.rowIndex, cell.columnIndex);
                    if (getUniqueID(cellPhoto) == uniqueID)
                    {
                        return cell;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Remembers a captured photo whose annotated version is a separate row.
     */
    private void noteAnnotatedVersion(Photo photoRecord)
    {
        if (photoRecord.is_annotation == 0 && photoRecord.photolifecycle == Photo.LIFECYCLE_CAPTURED
                && DBPhotoHelper.getAnnotatedPhoto(photoRecord.photo_id) != null)
        {
            annotatedPhotos.add(photoRecord.photo_id);
        }
    }

    private boolean hasAnnotatedVersion(Photo photoRecord)
    {
        return photoRecord.is_annotation == 1 || annotatedPhotos.contains(photoRecord.photo_id);
    }

    /**
     * Loads the current photo into the full-size view: the annotated version while showAnnotation
     * is set, otherwise the original.
     */
    private void loadCurrentFullsizeImage()
    {
        final Photo photoRecord = mCurrentPhotoRecord;

        if (!hasAnnotatedVersion(photoRecord))
        {
            loadImageFullsize(mExpandedImageView, photoRecord);
        }
        else if (photoRecord.photolifecycle == Photo.LIFECYCLE_CAPTURED)
        {
            // On the device the original and its annotation are separate rows.
            Photo version;
            if (showAnnotation)
            {
                version = (photoRecord.is_annotation == 1) ? photoRecord : DBPhotoHelper.getAnnotatedPhoto(photoRecord.photo_id);
            }
            else
            {
                version = (photoRecord.is_annotation == 1) ? DBPhotoHelper.getOriginalPhoto(photoRecord.photo_id) : photoRecord;
            }
            loadImageFullsize(mExpandedImageView, (version != null) ? version : photoRecord);
        }
        else if (showAnnotation)
        {
            // The server sends the annotated version by default.
            loadImageFullsize(mExpandedImageView, photoRecord);
        }
        else
        {
            Bitmap cached = LoadingImageView.retrieveCachedBitmap(SyncLogObjectType.Photo, photoRecord.photo_id, true);
            if (cached != null)
            {
                mExpandedImageView.setImageBitmap(cached);
                return;
            }

            int width = getResources().getDisplayMetrics().widthPixels;
            NetworkManager.getInstance(VerifiedMobileApplication.getContext()).imageRequest("photos_original_" + photoRecord.photo_id, photoRecord.photo_id, width, false, new Response.Listener<Bitmap>()
            {
                @Override
                public void onResponse(Bitmap response)
                {
                    mExpandedImageView.cacheBitmap(SyncLogObjectType.Photo, photoRecord.photo_id, response, true);
                    // Ignored when another photo or version is shown by now.
                    if (photoRecord == mCurrentPhotoRecord && !showAnnotation)
                    {
                        mExpandedImageView.setImageBitmap(response);
                    }
                }
            });
        }
    }

    private void setShowAnnotation(boolean show)
    {
        showAnnotation = show;
        if (!isShowingThumbnails())
        {
            loadCurrentFullsizeImage();
        }
        refreshOptionsMenu();
    }

    private void showComments(Photo photoRecord)
    {
        if (photoRecord == null)
        {
            return;
        }

        String title = ListPhoto.getWorkorderNumber(photoRecord);
        PhotoCommentFragment commentFragment = PhotoCommentFragment.newInstance(photoRecord.photo_id, DBResourceHelper.getLocaleString(R.string.no_content_display), title);
        ((PlaybackActivity) getActivity()).loadFragment(commentFragment, title, false);
    }

    private void showContextData(Photo photoRecord)
    {
        if (photoRecord == null)
        {
            return;
        }

        Intent intent = new Intent(getActivity(), ReadOnlyContextDataActivity.class);
        intent.putExtra("photo_id", (long) photoRecord.photo_id);
        intent.putExtra("title", ListPhoto.getWorkorderNumber(photoRecord));
        startActivity(intent);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Sections

    /**
     * The photo with this photo_id; null when none has it (or for 0).
     */
    private Photo findPhotoByPhotoId(long photoId)
    {
        if (photoId == 0)
        {
            return null;
        }

        for (PhotoSectionData sectionData : mSections)
        {
            int dataIndex = sectionData.getIndexOfPhotoRecordId(photoId);
            if (dataIndex >= 0)
            {
                return sectionData.getData().get(dataIndex);
            }
        }
        return null;
    }

    /**
     * Section index and data index of the photo, matched by getUniqueID; null when absent.
     */
    private int[] findPhotoLocation(Photo photoRecord)
    {
        long uniqueID = getUniqueID(photoRecord);
        for (int sectionIndex = 0; sectionIndex < mSections.size(); sectionIndex++)
        {
            List<Photo> data = mSections.get(sectionIndex).getData();
            for (int dataIndex = 0; dataIndex < data.size(); dataIndex++)
            {
                if (getUniqueID(data.get(dataIndex)) == uniqueID)
                {
                    return new int[]{sectionIndex, dataIndex};
                }
            }
        }
        return null;
    }

    private int getAdapterPosition(int sectionIndex, int rowIndex)
    {
        int position = 0;
        for (int index = 0; index < sectionIndex; index++)
        {
            position += mSections.get(index).getRowSize();
        }
        return position + rowIndex;
    }

    private void refreshGrid()
    {
        if (mAdapter != null)
        {
            mAdapter.notifyDataSetChanged();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Delete mode and selection

    protected boolean isInDeleteMode()
    {
        return mIsInDeleteMode;
    }

    /**
     * Shows or hides the ticks on the tiles. Leaving delete mode clears the selection.
     */
    protected void setIsInDeleteMode(boolean isInDeleteMode)
    {
        mIsInDeleteMode = isInDeleteMode;

        if (!isInDeleteMode)
        {
            for (PhotoSectionData sectionData : mSections)
            {
                sectionData.clearSelections();
            }
        }

        if (mGridView != null)
        {
            for (int rowIndex = 0; rowIndex < mGridView.getChildCount(); rowIndex++)
            {
                View row = mGridView.getChildAt(rowIndex);
                if (row instanceof LinearLayout)
                {
                    LinearLayout rowLayout = (LinearLayout) row;
                    for (int column = 0; column < rowLayout.getChildCount(); column++)
                    {
                        GridCell cell = (GridCell) rowLayout.getChildAt(column);
                        cell.setIsInEditMode(isInDeleteMode);
                        if (!isInDeleteMode)
                        {
                            cell.setIsSelected(false);
                        }
                    }
                }
            }
        }
    }

    private void toggleSelection(GridCell cell, PhotoSectionData sectionData)
    {
        int previousCount = selectionCount();

        boolean isSelected = !sectionData.getIsDataItemSelected(cell.rowIndex, cell.columnIndex);
        sectionData.setIsDataItemSelected(isSelected, cell.rowIndex, cell.columnIndex);
        cell.setIsSelected(isSelected);

        int count = selectionCount();
        if (previousCount == 0 && count == 1)
        {
            firstItemSelected();
        }
        else if (previousCount == 1 && count == 0)
        {
            lastItemDeselected();
        }
    }

    protected int selectionCount()
    {
        int count = 0;
        for (PhotoSectionData sectionData : mSections)
        {
            count += sectionData.getSelectedIndices().length;
        }
        return count;
    }

    /**
     * Database primary keys of the selected photos, in grid order.
     */
    protected ArrayList<Long> getSelectedPhotoPrimaryKeys()
    {
        ArrayList<Long> selectedKeys = new ArrayList<Long>();
        for (PhotoSectionData sectionData : mSections)
        {
            for (Integer dataIndex : sectionData.getSelectedIndices())
            {
                selectedKeys.add(sectionData.getPrimaryKeyByIndex(dataIndex));
            }
        }
        return selectedKeys;
    }

    private void setSelectionByPrimaryKeys(ArrayList<Long> selectedKeys)
    {
        HashSet<Long> selectedKeySet = new HashSet<Long>(selectedKeys);
        for (PhotoSectionData sectionData : mSections)
        {
            sectionData.setSelecedItemsByPrimaryKeyMap(selectedKeySet);
        }
        refreshGrid();
    }

    /**
     * Red Cancel / Delete dialog. The buttons close it before the listener is called.
     *
     * @param isCurrentPhoto true for the footer trash (the full-size photo), false for the tile
     *                       trash (the selected photos)
     */
    protected void showDeletionConfirmation(final CustomDialog.DialogListener listener, boolean isCurrentPhoto)
    {
        int photoCount = isCurrentPhoto ? 1 : selectionCount();
        String photoCountText;
        if (photoCount == 1)
        {
            photoCountText = DBResourceHelper.getLocaleString(R.string.one_photo);
        }
        else
        {
            photoCountText = VerifiedMobileApplication.formatString(DBResourceHelper.getLocaleString(R.string.n_photos), photoCount);
        }

        CustomDialog dialog = CustomDialog.newInstance(
                CustomDialog.DialogTypes.RED_DIALOG_TITLE,
                DBResourceHelper.getLocaleString(R.string.delete),
                null,
                photoCountText,
                DBResourceHelper.getLocaleString(R.string.cancel),
                DBResourceHelper.getLocaleString(R.string.delete));
        dialog.setAllOnClickListener(new CustomDialog.DialogListener()
        {
            @Override
            public void onFirstBtnClicked(CustomDialog thisDialog)
            {
                mIsShowingDeleteConfirmation = false;
                thisDialog.dismiss();
                listener.onFirstBtnClicked(thisDialog);
            }

            @Override
            public void onSecondBtnClicked(CustomDialog thisDialog)
            {
                mIsShowingDeleteConfirmation = false;
                thisDialog.dismiss();
                listener.onSecondBtnClicked(thisDialog);
            }
        });

        mIsShowingDeleteConfirmation = true;
        mIsDeleteConfirmationForCurrentPhoto = isCurrentPhoto;
        dialog.show(getFragmentManager(), DELETE_DIALOG_TAG);
    }

    /**
     * Deletes every selected photo (rows and files; a synced photo also on the server), leaves
     * delete mode and refreshes the grid.
     */
    protected void deleteSelectedPhotos()
    {
        ArrayList<Photo> removedPhotos = new ArrayList<Photo>();

        Iterator<PhotoSectionData> sections = mSections.iterator();
        while (sections.hasNext())
        {
            PhotoSectionData sectionData = sections.next();
            removedPhotos.addAll(sectionData.removeSelectedIndices());
            if (sectionData.getData().isEmpty())
            {
                sections.remove();
            }
        }

        // Removes files, rows and an annotation's original, on a background thread.
        DBPhotoHelper.deleteThesePhotos(removedPhotos);
        requestServerDelete(removedPhotos);

        setIsInDeleteMode(false);
        refreshGrid();
        deleteComplete();

        if (mSections.isEmpty())
        {
            showCameraScreen();
        }
    }

    /**
     * Deletes the photo in the full-size view and goes back to the tiles.
     */
    private void deleteCurrentPhoto()
    {
        Photo photoRecord = mCurrentPhotoRecord;
        int[] location = (photoRecord == null) ? null : findPhotoLocation(photoRecord);
        if (location == null)
        {
            return;
        }

        // removeDataAtIndex deletes the rows (an annotation's original too) but not the files.
        Photo original = (photoRecord.is_annotation == 1) ? DBPhotoHelper.getOriginalPhoto(photoRecord.photo_id) : null;
        PhotoSectionData sectionData = mSections.get(location[0]);
        Photo removed = sectionData.removeDataAtIndex(location[1]);
        // Resizes the selection flags to the shorter list.
        sectionData.setData(sectionData.getData());

        DBPhotoHelper.deleteFullFile(removed);
        DBPhotoHelper.deleteThumbnailFile(removed);
        if (original != null)
        {
            DBPhotoHelper.deleteFullFile(original);
            DBPhotoHelper.deleteThumbnailFile(original);
        }

        ArrayList<Photo> removedPhotos = new ArrayList<Photo>();
        removedPhotos.add(removed);
        requestServerDelete(removedPhotos);

        if (sectionData.getData().isEmpty())
        {
            mSections.remove(location[0]);
        }

        photoShrinkStart();
        hideFullView();
        refreshGrid();
        photoShrinkEnd();
        refreshOptionsMenu();
        deleteComplete();

        if (mSections.isEmpty())
        {
            showCameraScreen();
        }
    }

    /**
     * Asks the server to delete the photos it has (server ids are positive; photos only on the
     * device have negative ids).
     */
    private void requestServerDelete(List<Photo> photoRecords)
    {
        for (final Photo photoRecord : photoRecords)
        {
            if (photoRecord.photo_id > 0)
            {
                NetworkManager.getInstance(VerifiedMobileApplication.getContext()).photoDeleteRequest(DELETE_QUEUE_TAG, photoRecord, false, new Response.Listener<Bitmap>()
                {
                    @Override
                    public void onResponse(Bitmap response)
                    {
                        Log.d(TAG, "photo " + photoRecord.photo_id + " deleted on the server");
                    }
                });
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Menu processing

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        mMenu = menu;
        inflateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.show_annotations:
                setShowAnnotation(true);
                return true;

            case R.id.hide_annotations:
                setShowAnnotation(false);
                return true;

            case R.id.action_button:
                // Info in the full-size view: the photo's data.
                if (!isShowingThumbnails())
                {
                    showContextData(mCurrentPhotoRecord);
                    return true;
                }
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void refreshOptionsMenu()
    {
        if (getActivity() != null)
        {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Gives the item's title the colour. ActionButton.setMenuData copies the title afterwards.
     */
    protected static void setMenuItemTextColor(MenuItem item, int color)
    {
        SpannableString wordtoSpan = new SpannableString(item.getTitle());
        wordtoSpan.setSpan(new ForegroundColorSpan(color), 0, wordtoSpan.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        item.setTitle(wordtoSpan);
    }

    protected static CharSequence colorString(String text, int color)
    {
        SpannableString wordtoSpan = new SpannableString(text);
        wordtoSpan.setSpan(new ForegroundColorSpan(color), 0, wordtoSpan.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return wordtoSpan;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Grid adapter

    /**
     * One list row per section row: row 0 is the section title, the others hold PhotosPerRow tiles.
     */
    private class PhotoGridAdapter extends BaseAdapter
    {
        private static final int VIEW_TYPE_HEADER = 0;
        private static final int VIEW_TYPE_PHOTOS = 1;

        @Override
        public int getCount()
        {
            int count = 0;
            for (PhotoSectionData sectionData : mSections)
            {
                count += sectionData.getRowSize();
            }
            return count;
        }

        /**
         * Section index and row index of a list position.
         */
        private int[] getSectionAndRow(int position)
        {
            int rowIndex = position;
            for (int sectionIndex = 0; sectionIndex < mSections.size(); sectionIndex++)
            {
                int rowSize = mSections.get(sectionIndex).getRowSize();
                if (rowIndex < rowSize)
                {
                    return new int[]{sectionIndex, rowIndex};
                }
                rowIndex -= rowSize;
            }
            return null;
        }

        @Override
        public Object getItem(int position)
        {
            return getSectionAndRow(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public int getViewTypeCount()
        {
            return 2;
        }

        @Override
        public int getItemViewType(int position)
        {
            return (getSectionAndRow(position)[1] == 0) ? VIEW_TYPE_HEADER : VIEW_TYPE_PHOTOS;
        }

        /**
         * Rows are not list items: their tiles take the taps.
         */
        @Override
        public boolean areAllItemsEnabled()
        {
            return false;
        }

        @Override
        public boolean isEnabled(int position)
        {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            int[] sectionAndRow = getSectionAndRow(position);
            int sectionIndex = sectionAndRow[0];
            int rowIndex = sectionAndRow[1];
            PhotoSectionData sectionData = mSections.get(sectionIndex);

            if (rowIndex == 0)
            {
                TextView headerView = (convertView instanceof TextView) ? (TextView) convertView : createHeaderView(parent.getContext());
                headerView.setText(sectionData.getSectionTitle());
                return headerView;
            }

            // PhotosPerRow may have changed since the row was made.
            LinearLayout rowView;
            if (convertView instanceof LinearLayout && ((LinearLayout) convertView).getChildCount() == PhotoSectionData.PhotosPerRow)
            {
                rowView = (LinearLayout) convertView;
            }
            else
            {
                rowView = createRowView(parent.getContext());
            }

            int[] dataIndices = sectionData.getDataIndicesOnRow(rowIndex);
            int dataCount = sectionData.getData().size();
            for (int column = 0; column < PhotoSectionData.PhotosPerRow; column++)
            {
                GridCell cell = (GridCell) rowView.getChildAt(column);
                cell.sectionIndex = sectionIndex;
                cell.rowIndex = rowIndex;
                cell.columnIndex = column;

                // The last row can map past the data; those cells hold their place, empty.
                if (dataIndices[column] >= dataCount)
                {
                    cell.setIsDummyCell(true);
                    cell.setVisibility(View.INVISIBLE);
                    continue;
                }

                cell.setIsDummyCell(false);
                cell.setVisibility(View.VISIBLE);
                // A new cell starts with its tick shown, so the mode is always set.
                cell.setIsInEditMode(isInDeleteMode());
                cell.setIsSelected(sectionData.getIsDataItemSelected(rowIndex, column));
                loadImageThumbnail(cell.getImageView(), sectionData.getDataItem(rowIndex, column));
            }
            return rowView;
        }

        private TextView createHeaderView(Context context)
        {
            TextView headerView = new TextView(context);
            int padding = (int) context.getResources().getDimension(R.dimen.setting_cell_left_padding);
            headerView.setPadding(padding, padding, padding, padding / 2);
            headerView.setTextColor(VerifiedMobileApplication.resolveColor(R.color.medium_gray));
            ViewUtils.setTextAppearance(headerView, R.style.H3);
            headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return headerView;
        }

        private LinearLayout createRowView(Context context)
        {
            LinearLayout rowView = new LinearLayout(context);
            rowView.setOrientation(LinearLayout.HORIZONTAL);
            rowView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            int horizontalPadding = (int) context.getResources().getDimension(R.dimen.photo_images_cell_horizontal_padding);
            int verticalPadding = (int) context.getResources().getDimension(R.dimen.photo_images_cell_vertical_padding);
            for (int column = 0; column < PhotoSectionData.PhotosPerRow; column++)
            {
                GridCell cell = new GridCell(context);
                // Equal weights give equal widths; GridCell makes itself square.
                LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                cellParams.setMargins(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
                cell.setOnClickListener(mCellClickListener);
                rowView.addView(cell, cellParams);
            }
            return rowView;
        }
    }
}
