/*
 * A LoadingImageView that draws only inside a clip rect and can animate that rect. onDraw clips
 * the canvas to mClippingRect, which starts empty, so nothing shows until a rect is set.
 * animationForClippingRect stores start and end insets, then a 0-to-1 ValueAnimator turns each
 * fraction into a view rect via createClippedRectForPercentage and applies it. The two inset
 * fields are shared with the listener and cleared on end or cancel.
 */
package com.alnonor.mobile.screens.playback;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.alnonor.mobile.ui.LoadingImageView;

public class ClippingImageView extends LoadingImageView
{

    /**
     * The rect the canvas is clipped to, in view coordinates.
     */
    private Rect mClippingRect;
    /**
     * Start and end of the running animation, held as insets from each view edge rather than as
     * view rects; null when no animation is running.
     */
    private Rect mPreAnimationRect;
    private Rect mFinalAnimationRect;

    public ClippingImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setup();
    }

    public ClippingImageView(Context context)
    {
        super(context);
        setup();
    }

    private void setup()
    {
        // Clipping rect starts off empty
        // it is updated to the ending rect on animation end
        mClippingRect = new Rect(0, 0, 0, 0);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // An empty rect hides the whole image, so the view draws nothing until setClippedRect or
        // removeClipping runs.
        canvas.clipRect(mClippingRect);
        super.onDraw(canvas);
    }

    public void removeClipping()
    {
        // The whole view: a null rect would become the empty rect, which clips everything.
        setClippedRect(new Rect(0, 0, getWidth(), getHeight()));
        invalidate();
    }

    public void setClippedRect(Rect clippedRect)
    {
        // A null argument becomes the empty rect, and a given Rect is kept by reference rather
        // than copied.
        mClippingRect = (clippedRect == null) ? new Rect(0, 0, 0, 0) : clippedRect;
        invalidate();
    }

    public Animator animationForClippingRect(Rect fromRect, Rect toRect)
    {
        setPreAnimationRect(fromRect);
        setFinalAnimationRect(toRect);

        // Each update recomputes the clip from the stored insets; duration and interpolator stay
        // at their defaults here.
        ValueAnimator clipingAnimation = ValueAnimator.ofFloat(0.0f, 1.0f);
        clipingAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                Float percentage = (Float) animation.getAnimatedValue();

                Rect clippingRect = createClippedRectForPercentage(percentage);
                setClippedRect(clippingRect);
            }
        });
        clipingAnimation.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {

            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                // Android calls onAnimationEnd after onAnimationCancel as well; cancel has already
                // cleared the rects, so this return leaves the clip where the cancel stopped it.
                if (mPreAnimationRect == null || mFinalAnimationRect == null)
                {
                    return;
                }

                // Sets the clip to the end position explicitly before the insets are cleared.
                Rect lastClippingAnimation = createClippedRectForPercentage(1.0f);
                setClippedRect(lastClippingAnimation);

                mPreAnimationRect = null;
                mFinalAnimationRect = null;
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
                mPreAnimationRect = null;
                mFinalAnimationRect = null;
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {

            }
        });
        return clipingAnimation;
    }

    public void setPreAnimationRect(Rect animationStartRect)
    {
        // A null start becomes zero insets, which means the full view, unlike setClippedRect,
        // where null means nothing is shown.
        mPreAnimationRect = animationStartRect == null ? new Rect(0, 0, 0, 0) : animationStartRect;
    }

    public void setFinalAnimationRect(Rect animationEndRect)
    {
        mFinalAnimationRect = animationEndRect == null ? new Rect(0, 0, 0, 0) : animationEndRect;
    }

    public Animator animationForClippingRect(int left, int top, int right, int bottom)
    {
        // The current clip is a rect in the view, and the animation takes insets, so it starts
        // from the clip's distances to the view's edges (a new Rect, not shared with later
        // setClippedRect calls).
        Rect currentInsets = new Rect(mClippingRect.left, mClippingRect.top,
                getWidth() - mClippingRect.right, getHeight() - mClippingRect.bottom);
        // The four arguments are target insets too, so (0,0,0,0) animates to the full view.
        return animationForClippingRect(currentInsets, new Rect(left, top, right, bottom));
    }

    /**
     * Interpolates each inset linearly and converts the result back to a view rect. Example: on a
     * 100x80 view, animating from insets (0,0,0,0) to (10,20,30,40) at 0.5 gives insets
     * 5,10,15,20. That makes the width 100-5-15=80 and the height 80-10-20=50, so the result is
     * Rect(5,10,85,60).
     */
    private Rect createClippedRectForPercentage(float percentage)
    {
        // work out changes in left, and set new clipping left from there
        float totalLeftClipping = mFinalAnimationRect.left - mPreAnimationRect.left;
        float totalTopClipping = mFinalAnimationRect.top - mPreAnimationRect.top;
        float totalRightClipping = mFinalAnimationRect.right - mPreAnimationRect.right;
        float totalBottomClipping = mFinalAnimationRect.bottom - mPreAnimationRect.bottom;

        float clipLeft = mPreAnimationRect.left + (totalLeftClipping * percentage);
        float clipTop = mPreAnimationRect.top + (totalTopClipping * percentage);
        float clipRight = mPreAnimationRect.right + (totalRightClipping * percentage);
        float clipBottom = mPreAnimationRect.bottom + (totalBottomClipping * percentage);

        float clipWidth = getWidth() - clipLeft - clipRight;
        float clipHeight = getHeight() - clipTop - clipBottom;

        // The int casts truncate toward zero, so positive fractional edges round down.
        int rectLeft = (int) clipLeft;
        int rectTop = (int) clipTop;
        int rectRight = (int) (clipLeft + clipWidth);
        int rectBottom = (int) (clipTop + clipHeight);

        return new Rect(rectLeft, rectTop, rectRight, rectBottom);
    }

    @Override
    public void loadPhoto(long photo_id)
    {
        super.loadPhoto(photo_id);
    }
}
