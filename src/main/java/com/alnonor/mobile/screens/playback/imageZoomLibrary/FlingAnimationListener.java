/*
 * Per-step displacement and an end signal from FlingAnimation.
 */
package com.alnonor.mobile.screens.playback.imageZoomLibrary;

public interface FlingAnimationListener {

    void onMove(float deltaX, float deltaY);

    void onComplete();

}
