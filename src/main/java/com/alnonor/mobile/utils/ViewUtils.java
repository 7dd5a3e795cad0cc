/*
 * Static helpers for showing, hiding, fading and rotating views and for screen metrics. setIsGone
 * either switches visibility at once or hands off to animateAlpha. The animation listener makes
 * the view visible at the start and can set it gone at the end. delayedSetIsGone posts the same
 * call through one lazily created Handler shared by all callers. The orientation helpers combine
 * display rotation with the current configuration, and dpToPixel scales by display density.
 */
package com.alnonor.mobile.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.fohlder.mobile.R;
import com.alnonor.mobile.VerifiedMobileApplication;

public class ViewUtils {

    /**
     * Created on the first delayedSetIsGone call; new Handler() binds to that thread's Looper, so
     * the first caller's thread runs every later posted runnable.
     */
    static Handler mHandler;

    public static void setIsGone(final View view, boolean isGone) {
        setIsGone(view, isGone, false);
    }

    /**
     * When animating, the start alpha comes from the current visibility (visible is 1, anything
     * else 0). If it already equals the target, nothing runs, e.g. a visible view asked to show
     * again.
     */
    public static void setIsGone(final View view, boolean isGone, boolean animate) {
        if (view != null) {
            if (animate) {
                final float fromAlpha = view.getVisibility() == View.VISIBLE ? 1.0f : 0.0f;
                final float toAlpha = isGone ? 0.0f : 1.0f;
                if (fromAlpha != toAlpha) {
                    ViewUtils.animateAlpha(view, fromAlpha, toAlpha, 250, true);
                }
            } else {
                int visibility = isGone ? View.GONE : View.VISIBLE;
                view.setVisibility(visibility);
            }
        }
    }

    /**
     * The view's visibility is read when the runnable runs, not when it is posted, so that later
     * state decides where the fade starts.
     */
    public static void delayedSetIsGone(final View view, final boolean isGone, final boolean animate, int milisecondsDelay) {
        if (ViewUtils.mHandler == null)
            ViewUtils.mHandler = new Handler();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ViewUtils.setIsGone(view, isGone, animate);
            }

        };

        mHandler.postDelayed(runnable, milisecondsDelay);
    }

    /**
     * The view is made visible at the start so a fade-in from a gone view can be seen. At the end
     * it is set GONE only when asked and the target alpha is exactly 0.
     */
    public static void animateAlpha(final View view, final float fromAlpha, final float toAlpha, int durationMilliSeconds, final boolean setGoneIfAlphaZero) {
        final AlphaAnimation anim = new AlphaAnimation(fromAlpha, toAlpha);
        anim.setDuration(durationMilliSeconds);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (setGoneIfAlphaZero
                    && toAlpha == 0.0f)
                    view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(anim);
    }

    /**
     * Pivot values are fractions of the view's own size, so 0.5f is its centre; if the duration
     * resource lookup fails, the duration stays 0.
     */
    public static void rotateView(View view, int fromRotationDegrees, int toRotationDegrees) {
        final float pivotx = view.getRotationX() > 0 ? view.getRotationX() : 0.5f;
        final float pivoty = view.getRotationY() > 0 ? view.getRotationY() : 0.5f;
        long swivelMiliseconds = 0;
        try {
            swivelMiliseconds = view.getResources().getInteger(R.integer.swivel_animation_duration_miliseconds);
        } catch (Exception e) {
            Log.e("ViewUtils", "rotateView", e);

        }

        // Rotate the short way between 0 and 270 degrees
        if (fromRotationDegrees == 0 && toRotationDegrees == 270)
            toRotationDegrees = -90;
        if (fromRotationDegrees == 270 && toRotationDegrees == 0)
            fromRotationDegrees = -90;

        // setFillAfter keeps the final angle after the animation ends instead of snapping back.
        RotateAnimation a = new RotateAnimation(fromRotationDegrees, toRotationDegrees, RotateAnimation.RELATIVE_TO_SELF, pivotx, RotateAnimation.RELATIVE_TO_SELF, pivoty);
        a.setDuration(swivelMiliseconds);
        a.setFillAfter(true);
        view.startAnimation(a);
    }

    public static int dpToPixel(Context context, int dp) {
        float scale = getDisplayDensityFactor(context);
        // Adding 0.5 before the int cast rounds to nearest, e.g. 11dp at density 1.5 gives 16.5 +
        // 0.5 = 17 pixels.
        return (int) ((dp * scale) + 0.5f);
    }

    /**
     * Falls back to 1, so dp equals pixels, when the context, its resources or its metrics are
     * null.
     */
    private static float getDisplayDensityFactor(Context context) {
        if (context != null) {
            Resources res = context.getResources();
            if (res != null) {
                DisplayMetrics metrics = res.getDisplayMetrics();
                if (metrics != null) {
                    return metrics.density;
                }
            }
        }
        return 1;
    }

    public static int getDeviceDefaultRotation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        return wm.getDefaultDisplay().getRotation();
    }

    /**
     * Returns the device's natural orientation: landscape when an unrotated (0 or 180) display
     * shows landscape, or when a quarter-turned (90 or 270) display shows portrait. For example, a
     * device at ROTATION_90 showing portrait is naturally landscape.
     */
    public static int getDeviceDefaultOrientation(Context context) {

        int rotation = getDeviceDefaultRotation(context);
        Configuration conf = context.getResources().getConfiguration();

        if ((rotation == Surface.ROTATION_0
             || rotation == Surface.ROTATION_180
             ) && conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return Configuration.ORIENTATION_LANDSCAPE;
        } else if ((rotation == Surface.ROTATION_90
                    || rotation == Surface.ROTATION_270
                    ) && conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
            return Configuration.ORIENTATION_LANDSCAPE;
        } else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    /**
     * Below API 23 only the Context-taking overload exists, so the application context is passed.
     */
    public static void setTextAppearance(TextView sectionTitleView, int resId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            sectionTitleView.setTextAppearance(VerifiedMobileApplication.getContext(), resId);
        } else
            sectionTitleView.setTextAppearance(resId);
    }
}
