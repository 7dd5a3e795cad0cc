/*
 * Callbacks reporting a gesture view's position, touch point and scale.
 */
package com.alnonor.mobile.screens.playback.imageZoomLibrary;

public interface GestureImageViewListener {

    void onPosition(float x, float y);

    void onTouch(float x, float y);

    void onScale(float scale);

}
