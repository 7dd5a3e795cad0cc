/*
 * Per-step scale and focus point for a zoom, then completion.
 */
package com.alnonor.mobile.screens.playback.imageZoomLibrary;

public interface ZoomAnimationListener {

    void onZoom(float scale, float focusX, float focusY);

    void onComplete();

}
