package com.alnonor.mobile.net;

import android.location.Location;

/**
 * Holds information captured from the Android location service.
 */
public class LocationInfo {
    /**
     * Plain mutable holder with public fields and no validation.
     */
    public Location location;
    public long lngLastLocationUpdateTimestamp;
    public long lngLastMagnetometerUpdateTimestamp;
    public double dblDirectionDegrees;
    public String strLocationProvider;
}
