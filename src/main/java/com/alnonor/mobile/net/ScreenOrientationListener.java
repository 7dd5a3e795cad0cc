package com.alnonor.mobile.net;

/**
 * LocationMonitor class Listener to be used to get changes in orientation as defined by LocationMonitor.
 *
 */
public interface ScreenOrientationListener
{
	/**
	 * This is being called whenever the screen orientation changes.
	 * Values are:
	 *   0: Normal
	 *  90: Rotated 90 Degrees Clockwise.
	 * 180: Upside-down
	 * 270: Rotated 270 Degrees Clockwise.
	 * @param screenorientation 
	 */
	void iconRotationUpcall(int screenorientation);

	/**
	 * Receives LocationMonitor's smoothed orientation vector, not raw accelerometer readings.
	 */
	void accelerometerChanged(float xAxis, float yAxis, float zAxis);
}
