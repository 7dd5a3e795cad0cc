package com.alnonor.mobile.screens.expandablelistview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Cursor adapter that animates groups of rows in or out of a ListView. It draws temporary overlay
 * views in the list's parent, which must be a ViewGroup. Overlays get RelativeLayout.LayoutParams,
 * so their topMargin placement only works inside a RelativeLayout.
 */
public abstract class AnimationCursorAdapter extends CursorAdapter{

    // When requested, this interface can be called to indicate adapter has completed animation effects.
    public interface AnimationAdapterListener {
        void didCompleteAnimation();
    }

    protected Context mContext;
    protected ListView mListView;
    /**
     * Pixel heights keyed by adapter position (first visible plus child index). Only scroll
     * callbacks fill it, so positions never scrolled past have no entry.
     */
    private final HashMap<Integer, Integer> mCellHeights = new HashMap<Integer, Integer>();

    public AnimationCursorAdapter(Context context, Cursor c, boolean autoRequery, ListView listView) {
        super(context, c, autoRequery);
        init(context, listView);
    }

    private void init(Context context, ListView listView) {
        mContext = context;
        mListView = listView;

        // This remembers cell heights, so we can infer the virtual height of the list view (ListView does not do this for us)
        mListView.setOnScrollListener(listListener);
    }

    // Override below to return view for cell. If convertView is non-null, it should be re-used. Notice that the views
    // may be floating in space, so it's a good idea to set a background on the views.
    protected abstract View getViewForItem(Object item, View convertView);

    // Call this method to add a set of rows to the list, just below parent position, using animation.
    public void animateRowsIn(final int parentDataPosition, List<? extends Object> insertionData) {
        animateRowsIn(parentDataPosition, insertionData, null);
    }

    // See animateRowsIn(int, List). You can specify listener if you need to perform actions after animation is complete.
    public void animateRowsIn(final int parentDataPosition,
                              List<? extends Object> insertionData,
                              final AnimationAdapterListener animationListener) {
        final int firstVisualDataIndex = mListView.getFirstVisiblePosition();
        // getChildAt takes an index among the attached children, not an adapter position, so
        // positions are shifted by the first visible one. Example: first visible 10, parent 12
        // gives child index 2.
        final int parentVisualIndex = parentDataPosition - firstVisualDataIndex;
        final int lastVisualIndex = mListView.getLastVisiblePosition() - firstVisualDataIndex;

        // The parent row must be on screen; getChildAt gives null otherwise and topMargin below
        // cannot be computed.
        View parentCell = mListView.getChildAt(parentVisualIndex);

        LinearLayout newCellsLayout = new LinearLayout(mContext);
        newCellsLayout.setOrientation(LinearLayout.VERTICAL);

        // Each new row is followed by its own divider, so the measured height includes one divider
        // per row.
        for (int nodeIndex = 0; nodeIndex < insertionData.size(); nodeIndex++) {
            Object instertionItem = insertionData.get(nodeIndex);

            View child = getViewForItem(instertionItem, null);
            newCellsLayout.addView(child);


            // Add dividers.
            ImageView divider = new ImageView(mContext);
            divider.setImageDrawable(mListView.getDivider());
            newCellsLayout.addView(divider);

        }

        ViewGroup container = (ViewGroup) mListView.getParent();
        container.addView(newCellsLayout);
        // The new cells sit beneath the list and are revealed as the cells below the parent slide
        // down.
        container.bringChildToFront(mListView);

        // Measure layout so its height is known.
        newCellsLayout.measure(View.MeasureSpec.makeMeasureSpec(container.getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(container.getHeight(), View.MeasureSpec.AT_MOST));

        final int heightOfNewCells = newCellsLayout.getMeasuredHeight();


        // Position layout so its bottom edge lines up with the bottom of the parent.
        final int topMargin = parentCell.getBottom() + mListView.getDividerHeight() - heightOfNewCells;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = topMargin;
        newCellsLayout.setLayoutParams(layoutParams);


        AnimatorSet animationSet = animationsForCellsBelowParent(parentVisualIndex, lastVisualIndex, heightOfNewCells);

        // Move new child(ren) down into place.
        Animator layoutAnimation = animationForView(newCellsLayout, heightOfNewCells);
        animationSet.playTogether(layoutAnimation);

        // Only overlays and translations change here. The cursor is never touched, so the rows
        // stay only if the data is updated, e.g. from the listener.
        runAnimations(animationSet, animationListener, newCellsLayout);

    }

    public void animateRowsOut(int parentDataPosition, List<? extends Object> deletionData) {
        animateRowsOut(parentDataPosition, deletionData, null);
    }

    public void animateRowsOut(final int parentDataPosition,
                               List<? extends Object> deletionData,
                               AnimationAdapterListener animationListener) {
        final int firstVisualDataIndex = mListView.getFirstVisiblePosition();
        final int parentVisualIndex = parentDataPosition - firstVisualDataIndex;
        final int lastVisibleDataIndex = mListView.getLastVisiblePosition();

        final int lastVisualIndex = mListView.getLastVisiblePosition() - firstVisualDataIndex;

        // Height of cells being removed.
        int heightOfGroup = 0;

        // Starts at 1 because parentVisualIndex is the parent itself and the removed rows follow
        // it. Rows past the last visible one are skipped, so heightOfGroup is only the on-screen
        // height removed, divider included.
        for (int nodeIndex = 1; nodeIndex <= deletionData.size(); nodeIndex++) {
            int childPosition = parentVisualIndex + nodeIndex;

            // These are visible and will be animated to make them disappear.
            if (childPosition <= lastVisualIndex) {
                View child = mListView.getChildAt(childPosition);
                heightOfGroup += child.getHeight();

                // Dividers.
                heightOfGroup += mListView.getDividerHeight();
            }
        }

        // Non visible cells that will pop in when cells are removed.
        LinearLayout nonVisibleCellsLayout = getNonVisibleCellsLayout(lastVisibleDataIndex, heightOfGroup);

        Animator layoutAnimation = null;

        // Empty when the last visible row is the adapter's last row. Nothing is added to the
        // container then.
        if (nonVisibleCellsLayout.getChildCount() > 0) {
            // Add the non-visible cells to the container.
            ViewGroup container = (ViewGroup) mListView.getParent();
            container.addView(nonVisibleCellsLayout);

            // Position layout so it's top is just below last visible cell.
            View lastVisibleCell = mListView.getChildAt(lastVisualIndex);
            final int topMargin = lastVisibleCell.getBottom() + mListView.getDividerHeight();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Go back to just before group of rows is removed.
            layoutParams.topMargin = topMargin - heightOfGroup;
            nonVisibleCellsLayout.setLayoutParams(layoutParams);

            // Start it shifted down by the removed height and move it up into place.
            layoutAnimation = ObjectAnimator.ofFloat(nonVisibleCellsLayout, "translationY", heightOfGroup, 0);
        }

        // Freeze copies of the parent cell and the cells above it.

        ArrayList<View> frozenChildrenCopies = frozenChildrenCopies(parentDataPosition, firstVisualDataIndex, heightOfGroup);

        // Move up cells below the removed cells.
        AnimatorSet animationSet = animationsForCellsBelowParent(parentVisualIndex, lastVisualIndex, -heightOfGroup);

        // Move up layout.
        if (layoutAnimation != null) {
            animationSet.playTogether(layoutAnimation);
        }

        // Remove what we added at end of animation.
        View[] postAnimationViews = new View[frozenChildrenCopies.size() + 1];
        frozenChildrenCopies.toArray(postAnimationViews);
        // The last slot always holds the layout, even when it was never added. Cleanup skips views
        // that have no parent.
        postAnimationViews[postAnimationViews.length - 1] = nonVisibleCellsLayout;

        runAnimations(animationSet, animationListener, postAnimationViews);
    }

    /**
     * Only children after the parent move; the parent and rows above stay put.
     */
    private AnimatorSet animationsForCellsBelowParent(int parentVisualPosition, int lastVisualPosition, int animationDistance) {

        AnimatorSet animationSet = new AnimatorSet();

        for (int viewIndex = parentVisualPosition + 1; viewIndex <= lastVisualPosition; viewIndex++) {
            View cell = mListView.getChildAt(viewIndex);
            Animator animation = animationForView(cell, animationDistance);
            animationSet.playTogether(animation);
        }
        return animationSet;
    }

    private Animator animationForView(View view, int distance) {
        // With a single value, ObjectAnimator runs from the view's current translationY to this
        // one. So distance is a target, not an offset.
        return ObjectAnimator.ofFloat(view, "translationY", distance);
    }

    private void runAnimations(AnimatorSet animationSet,
                               final AnimationAdapterListener animationListener,
                               final View...viewsToRemove) {
        // Every part shares one duration and interpolator so the moving pieces stay lined up.
        animationSet.setDuration(450);
        animationSet.setInterpolator(new DecelerateInterpolator());
        // AnimatorSet calls onAnimationEnd after a cancel too, so overlays are removed and the
        // list re-enabled either way.
        animationSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Stop user interaction while moving cells
                mListView.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Clean up
                for (View childCopy : viewsToRemove) {
                    ViewGroup container = (ViewGroup) childCopy.getParent();
                    if (container != null) {
                        container.removeView(childCopy);
                    }
                }
                // The list's own rows were moved by translation; they go back for the next layout.
                for (int viewIndex = 0; viewIndex < mListView.getChildCount(); viewIndex++) {
                    mListView.getChildAt(viewIndex).setTranslationY(0);
                }
                mListView.setEnabled(true);

                if (animationListener != null) {
                    animationListener.didCompleteAnimation();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

        });

        animationSet.start();
    }

    private ArrayList<View> frozenChildrenCopies(int parentDataPosition, int firstVisualListPosition, int heightOfAnimatingArea) {

        ArrayList<View> frozenChildrenCopies = new ArrayList<View>();
        int heightOfCopies = 0;

        // Create copies of cells we'll be moving.

        for (int dataIndex = parentDataPosition; dataIndex >= firstVisualListPosition; dataIndex--) {
            int visualIndex = dataIndex - firstVisualListPosition;
            View cellAbove = mListView.getChildAt(visualIndex);
            // A null convertView makes a new view, so the on-screen cell stays in the list.
            View childCopy = getView(dataIndex, null, null);


            RelativeLayout.LayoutParams childParams = new RelativeLayout.LayoutParams(
                    cellAbove.getLayoutParams().width, cellAbove.getLayoutParams().height);

            childParams.topMargin = cellAbove.getTop();
            childCopy.setLayoutParams(childParams);
            frozenChildrenCopies.add(childCopy);

            ViewGroup container = (ViewGroup) mListView.getParent();
            container.addView(childCopy);
            container.bringChildToFront(childCopy);

            heightOfCopies += cellAbove.getHeight() + mListView.getDividerHeight();
            // Example: rows 100 high, divider 2, area 250 gives three copies (102, 204, 306).
            if (heightOfCopies >= heightOfAnimatingArea) {
                break;
            }
        }
        return frozenChildrenCopies;
    }

    private LinearLayout getNonVisibleCellsLayout(int lastVisibleDataIndex, int heightOfVisualAreRemoved) {
        LinearLayout nonVisibleCellsLayout = new LinearLayout(mContext);
        nonVisibleCellsLayout.setOrientation(LinearLayout.VERTICAL);

        // Non visible cells that will pop in when cells are removed.
        for (int cellIndex = lastVisibleDataIndex + 1; cellIndex < getCount(); cellIndex++) {

            View child = getView(cellIndex, null, null);
            nonVisibleCellsLayout.addView(child);

            ImageView divider = new ImageView(mContext);
            divider.setImageDrawable(mListView.getDivider());
            nonVisibleCellsLayout.addView(divider);

            // Measure layout before adding it. Otherwise, it will not be measured.
            ViewGroup container = (ViewGroup) mListView.getParent();

            // Remeasured after each row so the loop stops as soon as the block is at least as tall
            // as the removed area.
            nonVisibleCellsLayout.measure(View.MeasureSpec.makeMeasureSpec(container.getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(container.getHeight(), View.MeasureSpec.AT_MOST));

            if (nonVisibleCellsLayout.getMeasuredHeight() >= heightOfVisualAreRemoved) {
                break;
            }


        }

        return nonVisibleCellsLayout;
    }

    // Keep track of row heights as user scrolls.
    private final AbsListView.OnScrollListener listListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Remember row heights.
            for (int viewIndex = 0; viewIndex < mListView.getChildCount(); viewIndex++) {
                View cell = mListView.getChildAt(viewIndex);
                int cellHeight = cell.getHeight();
                mCellHeights.put(firstVisibleItem + viewIndex, cellHeight);
            }
        }
    };

    /**
     * Sums the recorded heights plus dividers of rows above the first visible one. Unrecorded rows
     * add 0, and the first row's partial offset is not included. Example: rows 0 to 2 recorded at
     * 100, divider 2, first visible 3 gives 306.
     */
    public int getListScrollY() {
        int firstVisibleIndex = mListView.getFirstVisiblePosition();

        int cellHeights = 0;
        for (int cellIndex = 0; cellIndex < firstVisibleIndex; cellIndex++) {
            if (mCellHeights.containsKey(cellIndex)) {
                cellHeights += mCellHeights.get(cellIndex);
                cellHeights += mListView.getDividerHeight();
            }
        }

        return cellHeights;
    }
}
