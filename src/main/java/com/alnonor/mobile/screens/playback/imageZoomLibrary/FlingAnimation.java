/*
 * A fling that moves by velocity times elapsed time and slows velocity by a factor on each step,
 * reporting each move to a listener.
 */
package com.alnonor.mobile.screens.playback.imageZoomLibrary;

public class FlingAnimation implements Animation {

    private float velocityX;

    private float velocityY;

    private float factor = 0.95f;

    private FlingAnimationListener listener;

    public FlingAnimation() {

    }

    @Override
    public boolean update(GestureImageView view, long currentTime) {
        // The time value is taken as milliseconds since the last step: velocity 1000 with 16 gives
        // a 16-unit move, and the next velocity is 950.
        float deltaTime = currentTime / 1000.f;

        float deltaX = velocityX * deltaTime;
        float deltaY = velocityY * deltaTime;

        velocityX *= factor;
        velocityY *= factor;

        float lower = 10f;
        // Both axes must stay above 10 to continue, so a purely horizontal fling stops after one
        // step; onComplete is sent on that final step.
        boolean result = Math.abs(velocityX) > lower && Math.abs(velocityY) > lower;

        if (listener != null) {
            listener.onMove(deltaX, deltaY);
            if (!result) {
                listener.onComplete();
            }
        }

        return result;
    }

    public void setVelocityX(float velocityX) {
        this.velocityX = velocityX;
    }

    public void setVelocityY(float velocityY) {
        this.velocityY = velocityY;
    }

    public void setFactor(float factor) {
        this.factor = factor;
    }

    public void setListener(FlingAnimationListener listener) {
        this.listener = listener;
    }
}
