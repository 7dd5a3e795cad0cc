/*
 * A stepped animation: update is called with the view and a time value and returns whether to keep
 * running.
 */
package com.alnonor.mobile.screens.playback.imageZoomLibrary;

public interface Animation {

    public boolean update(GestureImageView view, long currentTime);
}
