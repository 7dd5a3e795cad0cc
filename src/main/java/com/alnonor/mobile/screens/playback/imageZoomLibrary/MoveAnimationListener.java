/*
 * Callback receiving the displacement of each move-animation step.
 */
package com.alnonor.mobile.screens.playback.imageZoomLibrary;

public interface MoveAnimationListener {

    void onMove(float deltaX, float deltaY);

}
