/*
 * A square grid cell that layers a photo image under a tick box to show selection and edit mode.
 * init adds the inner PhotoImage first, then the tick view on top at a fixed dimension size.
 * setIsSelected invalidates the image so its onDraw strokes a border around it, and shows or hides
 * the checkmark; setIsInEditMode shows or hides the tick box. onMeasure forces the height to equal
 * the measured width.
 */
package com.alnonor.mobile.screens.playback;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.fohlder.mobile.R;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.ui.LoadingImageView;

public class GridCell extends FrameLayout
{
    /**
     * The cell's grid position, kept as plain public fields; the cell itself never reads them.
     */
    public  int sectionIndex;
    public  int rowIndex;
    public  int columnIndex;
    private PhotoImage mImageView;
    private TickImageView mTickView;
    private boolean mIsSelected = false;
    /**
     * Starts true to match the tick view, which is visible by default, so the
     * setIsInEditMode(true) call in init changes nothing.
     */
    private boolean mIsInEditMode = true;

    /**
     * A flag that nothing in this class reads except isDummyCell.
     */
    private boolean mIsDummyCell = false;

    public GridCell(Context context)
    {
        super(context);
        init();
    }

    public GridCell(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public GridCell(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        mImageView = new PhotoImage(getContext());
        addView(mImageView);
        mTickView = new TickImageView(getContext());
        int tickBoxSize = (int) getResources().getDimension(R.dimen.playback_tick_box_size);
        FrameLayout.LayoutParams tickParams = new FrameLayout.LayoutParams(tickBoxSize, tickBoxSize);
        mTickView.setLayoutParams(tickParams);
        // Added after the image, so the tick box draws above it.
        addView(mTickView);
        setIsInEditMode(true);
    }

    public boolean isDummyCell()
    {
        return mIsDummyCell;
    }

    public void setIsDummyCell(boolean isDummyCell)
    {
        mIsDummyCell = isDummyCell;
    }

    public LoadingImageView getImageView()
    {
        return mImageView;
    }

    public void setIsInEditMode(boolean isInEditMode)
    {
        // Calls that pass the current value do nothing; INVISIBLE keeps the tick box's layout
        // space when edit mode is off.
        if (mIsInEditMode != isInEditMode)
        {
            mIsInEditMode = isInEditMode;
            if (isInEditMode)
            {
                mTickView.setVisibility(View.VISIBLE);
            }
            else
            {
                mTickView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void setIsSelected(boolean isSelected)
    {
        if (isSelected != mIsSelected)
        {
            mIsSelected = isSelected;
            mImageView.invalidate(); // Will force ondraw which should draw a border achieved through the paint instance
            mTickView.showCheckmark(isSelected);
        }
    }

    public boolean getIsSelected()
    {
        return mIsSelected;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Make width and height equal to width
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }

    private class PhotoImage extends LoadingImageView
    {
        private Paint mPaint;

        public PhotoImage(Context context)
        {
            super(context);
            init();
        }

        public PhotoImage(Context context, AttributeSet attrs)
        {
            super(context, attrs);
            init();
        }

        private void init()
        {
            mPaint = new Paint();
            mPaint.setColor(VerifiedMobileApplication.resolveColor(R.color.base_blue));
            float boarderWidth = getResources().getDimension(R.dimen.playback_border_width);
            mPaint.setStrokeWidth(boarderWidth);
            mPaint.setStyle(Paint.Style.STROKE);

        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);

            if (mIsSelected)
            {
                // mIsSelected and mImageView belong to the enclosing GridCell. The stroke is
                // centered on the view's edges, so half its width falls outside and is clipped.
                canvas.drawRect(0, 0, mImageView.getWidth(), mImageView.getHeight(), mPaint);
            }
        }
    }

}
