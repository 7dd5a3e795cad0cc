/*
 * Adapter base for ListViews that animates rows sliding in under a parent row or sliding out from
 * under it. It does this by laying temporary views into the list's parent container and
 * translating the list's visible rows. The layout params it builds are RelativeLayout ones, so the
 * list's parent is expected to be a RelativeLayout, and the parent row must be on screen when an
 * animation starts. animateRowsIn stacks the new rows behind the parent and slides them down with
 * the rows below. animateRowsOut covers the parent and the rows above with frozen copies and fills
 * in from below, then slides rows up. runAnimations is the shared step that times the set, locks
 * the list and removes every temporary view at the end. The constructor's scroll listener fills
 * mCellHeights, which getListScrollY uses to estimate the scroll offset.
 */
package com.alnonor.mobile.screens.expandablelistview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.fohlder.mobile.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class AnimationAdapter extends BaseAdapter {

    private final ListView mListView;
    private final Context mContext;

    public AnimationAdapter(Context context, ListView listView) {
        mContext = context;
        mListView = listView;

        AbsListView.OnScrollListener listListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                for (int viewIndex = 0; viewIndex < mListView.getChildCount(); viewIndex++) {
                    View cell = mListView.getChildAt(viewIndex);
                    int cellHeight = cell.getHeight();
                    // Heights are keyed by adapter position, not child index, and are overwritten
                    // on every scroll event, so each entry holds the last height seen for that
                    // row.
                    mCellHeights.put(firstVisibleItem + viewIndex, cellHeight);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
        };
        // This replaces any scroll listener already set on the list.
        mListView.setOnScrollListener(listListener);
    }

    public void animateRowsIn(int parentDataPosition, List<?> insertionData) {
        animateRowsIn(parentDataPosition, insertionData, null);
    }

    public void animateRowsIn(int parentDataPosition, List<?> insertionData, AnimationAdapterListener animationListener) {
        // visual positions of views
        int firstVisualDataIndex = mListView.getFirstVisiblePosition();
        // Converts an adapter position into a child index of the list: with position 10 first on
        // screen, parent 12 is child 2.
        int parentVisualIndex    = parentDataPosition - firstVisualDataIndex;
        int lastVisualIndex      = mListView.getLastVisiblePosition() - firstVisualDataIndex;

        // new rows will initially be layed out hidden behind the parent cell.
        // So we'll read the view for the cell to positoin our new views on top of it.
        View parentCell = mListView.getChildAt(parentVisualIndex);

        // pull the new views together in a LinearLayout
        LinearLayout newCellsLayout = new LinearLayout(mContext);
        newCellsLayout.setOrientation(LinearLayout.VERTICAL);

        for (int nodeIndex = 0; nodeIndex < insertionData.size(); nodeIndex ++) {
            Object instertionItem = insertionData.get(nodeIndex);
            // No convertView is passed, so each inserted item gets a fresh view from the subclass.
            View child = getViewForItem(instertionItem, null);

            // put the new child in the new cells layout
            newCellsLayout.addView(child);

            // add a divider for this view
            ImageView divider = new ImageView(mContext);
            // Each row is followed by an image of the list's divider, so the measured height
            // includes dividers just as the real rows will.
            divider.setImageDrawable(mListView.getDivider());
            newCellsLayout.addView(divider);
        }

        // Add the new cells layout to layout behind listView,
        ViewGroup container = (ViewGroup) mListView.getParent();
        container.addView(newCellsLayout);
        // The list is brought back in front of the new layout so the stacked rows start hidden
        // behind the list's own rows.
        container.bringChildToFront(mListView);

        // Position the new cells under the bottom border of the parent cell.
        // we then translate apart.
        // first size it to get it's intrinsic height
        newCellsLayout.measure(
                View.MeasureSpec.makeMeasureSpec(container.getWidth(),  View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(container.getHeight(), View.MeasureSpec.AT_MOST)
        );

        // we can finally pull together our measurements and position the new cells
        int heightOfNewCells = newCellsLayout.getMeasuredHeight();
        int topMargin        = parentCell.getBottom() + mListView.getDividerHeight();
        // The block's bottom edge sits at the parent's bottom plus one divider: with parent bottom
        // 300, divider 2 and new rows 150 tall, it spans 152 to 302, and after a 150 slide it
        // spans 302 to 452, just under the parent.
        topMargin = topMargin - heightOfNewCells;

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.topMargin = topMargin;
        newCellsLayout.setLayoutParams(layoutParams);

        // animations time!
        AnimatorSet animationSet = animationsForCellsBelowParent(parentVisualIndex, lastVisualIndex, heightOfNewCells);
        Animator layoutAnimation = animationForView(newCellsLayout, heightOfNewCells);
        // The new block and every row below the parent move by the same distance at the same time,
        // so they travel as one.
        animationSet.playTogether(layoutAnimation);
        runAnimations(animationSet, animationListener, newCellsLayout);
    }

    public void animateRowsOut(int parentDataPosition, List<?> deletionData) {
        animateRowsOut(parentDataPosition, deletionData, null);
    }

    public void animateRowsOut(int parentDataPosition, List<?> deletionData, AnimationAdapterListener animationListener) {
        //visual position of views
        int firstVisualDataIndex = mListView.getFirstVisiblePosition();
        int parentVisualIndex    = parentDataPosition - firstVisualDataIndex;
        int lastVisibleDataIndex = mListView.getLastVisiblePosition();
        int lastVisualIndex      = mListView.getLastVisiblePosition() - firstVisualDataIndex;

        int heightOfGroup = 0;
        // Counting starts at 1 because the rows being removed begin just after the parent. Only
        // rows still on screen add height: with parent at child 2, three children and last visible
        // child 4, only children 3 and 4 are counted.
        for (int nodeIndex = 1; nodeIndex <= deletionData.size(); nodeIndex ++) {
            int childPosition = parentVisualIndex + nodeIndex;
            if (childPosition <= lastVisualIndex) {
                View child = mListView.getChildAt(childPosition);
                heightOfGroup += child.getHeight();
                heightOfGroup += mListView.getDividerHeight();
            }
        }

        // get a layout of any collapsed views that we need to create to fill in as the
        // views above collapse out of view.
        LinearLayout nonVisibleCellsLayout = getNonVisibleCellsLayout(lastVisibleDataIndex, heightOfGroup);

        Animator layoutAnimation = null;
        // With no rows beyond the screen, the filler layout is never attached, but it still goes
        // into the removal list below.
        if (nonVisibleCellsLayout.getChildCount() > 0) {
            ViewGroup container = (ViewGroup) mListView.getParent();
            container.addView(nonVisibleCellsLayout);

            View lastVisibleCell = mListView.getChildAt(lastVisualIndex);
            int topMargin = lastVisibleCell.getBottom() + mListView.getDividerHeight();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            // The filler starts heightOfGroup above the spot just under the last visible row, and
            // its animation runs from heightOfGroup to 0. It therefore first appears just under
            // that row, then rises by the same distance as the rows above it.
            layoutParams.topMargin = topMargin - heightOfGroup;
            nonVisibleCellsLayout.setLayoutParams(layoutParams);

            layoutAnimation = ObjectAnimator.ofFloat(nonVisibleCellsLayout, "translationY", heightOfGroup, 0);
        }

        // The copies of the parent and the rows above are brought in front of the list, so rows
        // sliding up pass under them instead of over the parent.
        ArrayList<View> frozenChildrenCopies = frozenChildrenCopies(parentDataPosition, firstVisualDataIndex, heightOfGroup);
        // The distance is negative, so the rows below the parent slide up by the height being
        // removed.
        AnimatorSet animationSet = animationsForCellsBelowParent(parentVisualIndex, lastVisualIndex, -heightOfGroup);
        if (layoutAnimation != null)
            animationSet.playTogether(layoutAnimation);

        // views to remove once the animation ends: the frozen copies plus the filler layout
        View[] postAnimationViews = new View[frozenChildrenCopies.size() + 1];
        // toArray fills the first slots with the copies, and the extra last slot is left for the
        // filler layout.
        frozenChildrenCopies.toArray(postAnimationViews);
        postAnimationViews[postAnimationViews.length-1] = nonVisibleCellsLayout;

        runAnimations(animationSet, animationListener, postAnimationViews);
    }

    private AnimatorSet animationsForCellsBelowParent(int parentVisualPosition, int lastVisualPosition, int animationDistance) {

        AnimatorSet animationSet = new AnimatorSet();
        // Only visible rows after the parent are animated; if the parent is the last visible row,
        // the set stays empty.
        for (int viewIndex = parentVisualPosition + 1; viewIndex <= lastVisualPosition; viewIndex ++) {
            View cell = mListView.getChildAt(viewIndex);
            Animator animation = animationForView(cell, animationDistance);
            animationSet.playTogether(animation);
        }

        return animationSet;
    }

    private Animator animationForView(View view, int distance) {
        // With a single value, the animation runs from the view's current translation to that
        // distance.
        return ObjectAnimator.ofFloat(view, "translationY", distance);
    }

    private void runAnimations(AnimatorSet animationSet, final AnimationAdapterListener animationListener, final View ... viewsToRemove) {
        final Drawable listDivider = mListView.getDivider();
        // setDivider resets the height to the drawable's own, so the list's height is kept too.
        final int listDividerHeight = mListView.getDividerHeight();
        // During the slide, the list's divider is swapped for a transparent one, and the new
        // layouts draw their own dividers instead.
        mListView.setDivider(ContextCompat.getDrawable(mContext, R.drawable.divider2_transparent));
        mListView.setDividerHeight(listDividerHeight);

        animationSet.setDuration(450);
        animationSet.setInterpolator(new DecelerateInterpolator());
        animationSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The list is disabled while rows are moving, so it ignores touches.
                mListView.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                for(View childCopy : viewsToRemove) {
                    ViewGroup container = ((ViewGroup)childCopy.getParent());
                    // A view that was never attached has no parent and is skipped here, as with an
                    // empty filler layout.
                    if (container != null)
                        container.removeView(childCopy);
                }

                // The list's own rows were moved by translation; they go back for the next layout.
                for (int viewIndex = 0; viewIndex < mListView.getChildCount(); viewIndex++) {
                    mListView.getChildAt(viewIndex).setTranslationY(0);
                }

                mListView.setEnabled(true);
                // The divider is restored first and its height after it, because setting the
                // divider resets the height.
                mListView.setDivider(listDivider);
                mListView.setDividerHeight(listDividerHeight);

                if (animationListener != null) {
                    animationListener.didCompleteAnimation();
                }
            }

            // AnimatorSet calls onAnimationEnd after a cancel as well, so cleanup still runs on
            // cancel.
            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });

        animationSet.start();
    }

    private ArrayList<View> frozenChildrenCopies(int parentDataPosition, int firstVisualListPosition, int heightOfAnimatingArea) {
        ArrayList<View> frozenChildrenCopies = new ArrayList<>();

        // cover all the visible area with frozen copy
        int heightOfCopies = 0;
        // Walks upward from the parent row to the first visible row, stopping once the copies
        // cover the sliding height. With rows 100 tall, dividers of 2 and an area of 250, three
        // copies are made (102, 204, 306).
        for (int dataIndex = parentDataPosition; dataIndex >= firstVisualListPosition; dataIndex --) {
            int visualIndex = dataIndex - firstVisualListPosition;
            View cellAbove = mListView.getChildAt(visualIndex);

            View childCopy = getView(dataIndex, null, null);
            RelativeLayout.LayoutParams childParams = new RelativeLayout.LayoutParams(
                    cellAbove.getLayoutParams().width,
                    cellAbove.getLayoutParams().height
            );
            // Each copy takes the real row's width, height and top, so it sits exactly over that
            // row.
            childParams.topMargin = cellAbove.getTop();
            childCopy.setLayoutParams(childParams);
            frozenChildrenCopies.add(childCopy);

            ViewGroup container = (ViewGroup)mListView.getParent();
            container.addView(childCopy);
            container.bringChildToFront(childCopy);

            heightOfCopies += cellAbove.getHeight() + mListView.getDividerHeight();
            if (heightOfCopies >= heightOfAnimatingArea)
                break;
        }

        return frozenChildrenCopies;
    }

    private LinearLayout getNonVisibleCellsLayout(int lastVisibleDataIndex, int heightOfVisualAreRemoved) {

        LinearLayout nonVisibleCellsLayout = new LinearLayout(mContext);
        nonVisibleCellsLayout.setOrientation(LinearLayout.VERTICAL);

        // Rows after the last visible one are added one at a time, re-measuring after each, until
        // they cover the removed height or the data runs out.
        for (int cellIndex = lastVisibleDataIndex + 1; cellIndex < getCount(); cellIndex ++) {
            View child = getView(cellIndex, null, null);
            nonVisibleCellsLayout.addView(child);

            // add a divider for this view
            ImageView divider = new ImageView(mContext);
            divider.setImageDrawable(mListView.getDivider());
            nonVisibleCellsLayout.addView(divider);

            ViewGroup container = (ViewGroup) mListView.getParent();
            nonVisibleCellsLayout.measure(
                    View.MeasureSpec.makeMeasureSpec(container.getWidth(), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(container.getHeight(), View.MeasureSpec.AT_MOST)
            );

            if (nonVisibleCellsLayout.getMeasuredHeight() >= heightOfVisualAreRemoved)
                break;
        }

        return nonVisibleCellsLayout;
    }

    /**
     * Adapter position to last seen row height, filled only for rows that were on screen during a
     * scroll.
     */
    private final HashMap<Integer, Integer> mCellHeights = new HashMap<>();

    public int getListScrollY() {
        int firstVisibleIndex = mListView.getFirstVisiblePosition();
        int cellHeights = 0;

        // Rows never recorded add nothing: with first visible 3, heights 100 and 120 recorded for
        // rows 0 and 1, row 2 unknown and divider 2, the result is 224.
        for (int cellIndex = 0; cellIndex < firstVisibleIndex; cellIndex ++) {
            if (mCellHeights.containsKey(cellIndex)) {
                cellHeights += mCellHeights.get(cellIndex);
                cellHeights += mListView.getDividerHeight();
            }
        }

        return cellHeights;
    }

    /**
     * Builds the view for one inserted item; animateRowsIn always passes a null convertView.
     */
    protected abstract View getViewForItem(Object item, View convertView);

    public interface AnimationAdapterListener {
        /**
         * Called once cleanup is done, after the temporary views are removed and the list is
         * re-enabled.
         */
        void didCompleteAnimation();
    }
}
