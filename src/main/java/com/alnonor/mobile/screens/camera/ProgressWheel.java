package com.alnonor.mobile.screens.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.alnonor.mobile.utils.ViewUtils;

/**
 * Focus reticle and zoom indicator of the camera screen: a faint ring with an arc over it. The arc
 * starts at 12 o'clock and runs clockwise through progress degrees, 0 to 360.
 */
public class ProgressWheel extends View {

    private static final int RING_WIDTH_DP = 3;

    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mCircleBounds = new RectF();
    private int mProgress = 0;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);

        int ringWidth = ViewUtils.dpToPixel(context, RING_WIDTH_DP);
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setStrokeWidth(ringWidth);
        mRimPaint.setColor(0x66FFFFFF);
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeWidth(ringWidth);
        mBarPaint.setColor(Color.WHITE);
    }

    /**
     * @param progress degrees of the arc, 0 to 360; CameraFragment maps the zoom level onto this
     *                 range.
     */
    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The ring is the largest circle that fits inside the padding, centred, with the stroke
        // kept inside the view.
        float inset = mBarPaint.getStrokeWidth() / 2f;
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - getPaddingRight() - left;
        float height = getHeight() - getPaddingBottom() - top;
        float diameter = Math.min(width, height);
        left += (width - diameter) / 2f;
        top += (height - diameter) / 2f;
        mCircleBounds.set(left + inset, top + inset, left + diameter - inset, top + diameter - inset);

        canvas.drawArc(mCircleBounds, 0, 360, false, mRimPaint);
        canvas.drawArc(mCircleBounds, -90, mProgress, false, mBarPaint);
    }
}
