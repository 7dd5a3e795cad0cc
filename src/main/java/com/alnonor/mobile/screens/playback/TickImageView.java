/*
 * An ImageView with a white background that strokes a blue border around its full bounds on every
 * draw, and can show or clear a checkmark image.
 */
package com.alnonor.mobile.screens.playback;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fohlder.mobile.R;
import com.alnonor.mobile.VerifiedMobileApplication;

public class TickImageView extends ImageView {

    private Paint mPaint;

    public TickImageView(Context context) {
        super(context);
        init();
    }

    public TickImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TickImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    /**
     * Each of the three constructors calls this, so the border paint is ready whichever one is
     * used when the view is created.
     */
    private void init() {
        mPaint = new Paint();
        mPaint.setColor(VerifiedMobileApplication.resolveColor(R.color.base_blue));
        float boarderWidth = getResources().getDimension(R.dimen.playback_border_width);
        mPaint.setStrokeWidth(boarderWidth);
        mPaint.setStyle(Paint.Style.STROKE);
        setBackgroundColor(VerifiedMobileApplication.resolveColor(R.color.white));

    }

    public void showCheckmark(boolean canShowCheckmark) {
        if (canShowCheckmark) {
            setImageResource(R.drawable.ic_gen_check_only);
        } else {
            // Setting a transparent color resource clears the checkmark while the white background
            // and border stay.
            setImageResource(android.R.color.transparent);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Drawn after super.onDraw so the border sits on top of the image; a stroke is centered on
        // the edge, so half of its width falls outside the view.
        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);

    }

}
