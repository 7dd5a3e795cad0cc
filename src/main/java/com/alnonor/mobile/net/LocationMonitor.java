package com.alnonor.mobile.net;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.fohlder.mobile.R;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.tools.CacheManager;
import com.alnonor.mobile.utils.OSPermissionHelper;
import com.alnonor.mobile.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton that keeps one location subscription and the accelerometer/magnetometer readings, and
 * passes a compass bearing and a coarse icon rotation to registered ScreenOrientationListeners.
 */
public class LocationMonitor implements LocationListener, SensorEventListener
{
    private static         LocationMonitor                               singleton            = null;
    private static final   Logger                                mLogger = LoggerFactory.getLogger("LocationMonitor");
    private                LocationManager               locationManager      = null;   // GPS receiver
    String provider = null; // location provider
    HashMap<ScreenOrientationListener, Boolean> listeners = null;
    private                Context                       mContext             = null;
    private boolean bDefaultOrientationPortrait = true; // default phone orientation, if false it's landscape mode.
    private static final int DEFAULT_LISTENER_COUNT = 4; // default size of listener hashmap.
    private final WeakReference<Activity> activityWeakReference;
    private final WeakReference<FragmentManager> fragmentManagerWeakReference;
    final static float minLocationUpdateMeters = 10.0f;  // the minimum distance to be covered in order to trigger an update to location listeners.
    /**
     * 2*1000 ms gives updates at most every 2 seconds, and only after 10 metres of movement.
     */
    final static long minLocationUpdateMilis = 2*1000;   // the minimum amount of time between location update checks
    public final static String TAG = "LocationMonitor";
    LocationInfo    mLocationInfo;
	SensorManager mSensorManager;
    Sensor accelerometer;
    Sensor magnetometer;
    float    azimuth; // last compass bearing in degrees
    float[] mGravity;
    float[] mGeomagnetic;
    private float[] lastOrientation;


   	/**
   	 * Public constructor always throws, so instances come only from getInstance.
   	 */
   	public LocationMonitor() throws IllegalAccessException {
		throw new IllegalAccessException("You must use LocationMonitor.getInstance(..)");
    }

    private LocationMonitor( Activity activity, FragmentManager fragmentManager)
    {
        this.mLocationInfo = new LocationInfo();
        // Get an instance of the SensorManager
        mSensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        mContext = activity;
        bDefaultOrientationPortrait = ViewUtils.getDeviceDefaultOrientation(activity) == Configuration.ORIENTATION_PORTRAIT;
        listeners = new HashMap<ScreenOrientationListener, Boolean>(DEFAULT_LISTENER_COUNT);
        activityWeakReference = new WeakReference<Activity>(activity);
        fragmentManagerWeakReference = new WeakReference<FragmentManager>(fragmentManager);

    }

    /**
     * Registering the same listener again replaces its flag. Location updates run only while at
     * least one listener was registered with fWantLocation true.
     */
    public final void registerListener(ScreenOrientationListener s, boolean fWantLocation)
    {
        mLogger.info("registerListener");
        listeners.put(s, fWantLocation);
        setLocationEnabled(getLocationListeners().size() > 0);
    }
    /**
     * Unknown listeners are ignored and do not touch location state.
     */
    public final void unregisterListener(ScreenOrientationListener s)
    {
        mLogger.info("unregisterListener");
        if (listeners.containsKey(s)) {
            listeners.remove(s);
            setLocationEnabled(getLocationListeners().size() > 0);

        }
    }

    @Override
    public final void onLocationChanged(Location location)
    {
        mLogger.info("onLocationChanged");
        // A null location is ignored. The timestamp is when the fix arrived here, not the fix's
        // own time.
        if(location != null) {
            String coordinates = "(" + location.getLatitude()+ ", " + location.getLongitude() + ")";
            mLogger.info("got a new location: " + coordinates);
            mLocationInfo.location = location;
            mLocationInfo.lngLastLocationUpdateTimestamp = System.currentTimeMillis();
        }
    }
 
    @Override
    public final void onProviderDisabled(String _provider)
    {
        mLogger.info("onProviderDisabled: " + _provider);
        if(locationManager != null) {
            // Falls back to the best provider that is still enabled.
            provider = locationManager.getBestProvider(new Criteria(), true/*enabledOnly*/);
            mLocationInfo.strLocationProvider = provider;
        }
    }
 
    @Override
    public final void onProviderEnabled(String _provider)
    {
        mLogger.info("onProviderEnabled: " + _provider);
        if(locationManager != null)
        {
            provider = locationManager.getBestProvider(new Criteria(), true/*enabledOnly*/);

            // Only enabling GPS refreshes the stored location, read from the chosen best provider,
            // which need not be GPS.
            if(_provider.equals(LocationManager.GPS_PROVIDER))
            {
                if (!checkPermission( Manifest.permission.ACCESS_FINE_LOCATION))
                    return;

                if(ContextCompat.checkSelfPermission(activityWeakReference.get(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    mLocationInfo.location = locationManager.getLastKnownLocation(provider);
            }
            mLocationInfo.strLocationProvider = provider;
        }
    }

    /**
     * Returns false once the activity or fragment manager has been collected, since both are held
     * weakly. Every location call then skips its work.
     */
    private boolean checkPermission(String perm) {
        FragmentManager fragmentManager = fragmentManagerWeakReference.get();
        Activity activity = activityWeakReference.get();
        return fragmentManager != null && activity != null && OSPermissionHelper.checkPermission(fragmentManager, Manifest.permission.ACCESS_FINE_LOCATION, activity, false);
    }

    public final LocationInfo getLocationInfo()
    {
        mLogger.info("getLocationInfo");

        // Fetches a fresh last-known fix on each call. The previous location is kept if none is
        // found.
        Location bestLoc = bestLocation();
        if(bestLoc != null)
        {
            mLocationInfo.location = bestLoc;
            mLocationInfo.lngLastLocationUpdateTimestamp = System.currentTimeMillis();
        }
        // only update this if enabled; with the compass setting off there is no bearing.
        if (CacheManager.getInstance(VerifiedMobileApplication.getContext()).getPrefByName(DBResourceHelper.getLocaleString(R.string.pref_key_compass_enabled), true)) { // is compass direction enabled
            mLocationInfo.dblDirectionDegrees = azimuth;
        } else {
            mLocationInfo.dblDirectionDegrees = 0;
        }
        return mLocationInfo; // in multiple async. lang, best to return a new instance, but at least for now we'll avoid object creation to minimize possible gc.
    }
    /**
     * Returns null while location is disabled, and the cached location when permission checks
     * fail. Otherwise GPS is preferred, with network as fallback.
     */
    private Location bestLocation()
    {
        if(locationManager == null)
        {
            return null;
        }
       
        if (!checkPermission(Manifest.permission.ACCESS_FINE_LOCATION))
            return mLocationInfo.location;

        if(ContextCompat.checkSelfPermission(VerifiedMobileApplication.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            Location bestLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if(bestLocation == null) // then fallback to other services...
            {
                bestLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                // The provider is only relabelled on fallback. A GPS hit leaves the previous
                // label.
                mLocationInfo.strLocationProvider = LocationManager.NETWORK_PROVIDER;
            }

            return bestLocation;
        }
        return mLocationInfo.location;
    }

	public final void start()
	{
		mLogger.debug("Started");
		// Sensors are registered even when no listener wants location, so compass and rotation
		// keep working.
		if (!(mSensorManager==null))
		{
			mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
			mSensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
		}
		
		// Location updates start only if setLocationEnabled(true) created the manager and a
		// location listener exists.
		if (!(locationManager == null || getLocationListeners().size() < 1))
		{
            provider = locationManager.getBestProvider(new Criteria(), true); // get the best provider, this could actually change dynamically on .requestLocationUpdates(..)
            if (!checkPermission( Manifest.permission.ACCESS_FINE_LOCATION))
                return;

            if(ContextCompat.checkSelfPermission(VerifiedMobileApplication.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                locationManager.requestLocationUpdates(
                        provider, // provider
                        minLocationUpdateMilis,    // minTime
                        minLocationUpdateMeters,    // minDistance
                        this);            // listener
                mLocationInfo.strLocationProvider = provider;
                mLocationInfo.location = bestLocation();
            }
		}
	}

	public final void stop()
	{
		if (mLogger != null)
			mLogger.debug("Stopped");
		if (!(mSensorManager==null))
		{
			// Removes this object from every sensor it was registered for.
			mSensorManager.unregisterListener(this);
		}
		if (!(locationManager == null))
		{
			// Stops using the GPS location
            if (!checkPermission( Manifest.permission.ACCESS_FINE_LOCATION))
                return;

            if(ContextCompat.checkSelfPermission(VerifiedMobileApplication.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                locationManager.removeUpdates(this);
		}
	}

    public final void teardown()
    {
        mLogger.info("teardown");
        // The singleton itself stays alive, and start() can resume it later.
        stop();
    }

    @Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		
	}
	
	@Override
	public final void onSensorChanged(SensorEvent event)
	{
		switch (event.sensor.getType())
		{
			case Sensor.TYPE_ACCELEROMETER: // Accelerometer meter based...
				// Accelerometer readings are smoothed. Magnetometer readings are used as they
				// arrive.
				if (mGravity == null)
					mGravity = event.values;
				else // we're going to smooth the Gravity values by applying Lowpass and Vectorsmooth
					mGravity = vectorSmooth(mGravity, event.values, 0.80f);

				processAccelerometer();
				break;
			case Sensor.TYPE_MAGNETIC_FIELD: // Magnetic sensor
				mGeomagnetic = event.values;

				// Bearing is only computed after at least one accelerometer reading, since the
				// rotation matrix needs both.
				if (mGravity != null && mGeomagnetic != null)
				{
					mLocationInfo.lngLastMagnetometerUpdateTimestamp = System.currentTimeMillis();
					processMagSensor();
				}
				break;
		}
	}

	/***
	 *  Smoothing the incoming data...
	 * @param oldValue
	 * @param newValue
	 * @param weighted
	 * @return
	 */
	private static float[] vectorSmooth(float[] oldValue, float[] newValue, float weighted)
	{
		float[] retVal = new float[oldValue.length];
	    for (int i=0; i<oldValue.length; i++)
	    	retVal[i] = newValue[i] * weighted + oldValue[i] * (1.0f - weighted);
		return retVal;
	}

    /**
     * Every call smooths lastOrientation again, so both accelerometer and magnetometer events
     * advance it. Returns null until the first successful rotation matrix.
     */
    private float[] getOrientationVector()
    {
        float[] R = new float[9];
        float[] I = new float[9];
        float[] values = new float[3];
        if (SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic))
        {
            // orientation contains: azimuth, pitch and roll
            SensorManager.getOrientation(R, values);
            if (lastOrientation == null)
                lastOrientation = values;
            else // we're going to smooth the values by applying Lowpass and Vectorsmooth
                lastOrientation = vectorSmooth(lastOrientation, values, 0.80f);
            return lastOrientation;
        }
        else return lastOrientation; // sending back the last values... just in case the first call was too early.
    }

	private void processMagSensor()
	{
        float[] values = getOrientationVector(); // getting the orientation values

        if (values != null) {
            // values[0] is in radians. For example -π/2 gives -90, which the loop turns into 270.
            azimuth = (float) Math.toDegrees(values[0]);
            // Keep the bearing in the 360 degrees range.
            while (azimuth < 0) azimuth += 360.0f;
            azimuth %= 360; // getLocationInfo hands it on while the compass setting is on
        }
	}

	private void processAccelerometer()
	{
		float xAxis = mGravity[0] / 9.80801f;
		float yAxis = mGravity[1] / 9.80801f; 
		float zAxis = mGravity[2] / 9.80801f;

		// With 0.65, "picture-up" needs x above 0.35 while |y| and |z| stay below 0.65. Poses
		// between these bands match nothing.
		float epsilon = 0.65f;

		// If default orientation is PoRtrait, assume landscape, so that
		// a phone in portrait mode read as x,y is -y,x
		// and if default orientation is Landscape, assume landscape, sp that
		// a phone in portrait mode read as x,y is x,y as well

		// Instead of having to code it twice, we'll make sure it's the first case
		// by switching the values.

		if (!bDefaultOrientationPortrait) {
			// Swapping x and y lets the four pose checks below be written once for a
			// portrait-default device.
			float temp = xAxis;
			xAxis  = yAxis;
			yAxis = temp;
		}

        // Call listeners with the necessary compass orientation.
        if (mGeomagnetic != null && (listeners != null)) // if we have the compass numbers...
        {
            // A copy of the key set lets a listener register or unregister during its callback
            // without modifying the map being iterated.
            float[] values = getOrientationVector(); // assume that we have those, because the only way we have mGeomagnetic values is if we've been waiting
            // then the orientation vector code was called.
            if (values != null) // If not, than no need to call listeners.
            {
                if (bDefaultOrientationPortrait) // if default is portrait, it's first request, if it's landscape, we need to change the reading order.
                    updateAccelerometerListeners(values, new ArrayList<ScreenOrientationListener>(listeners.keySet()));
                else
                    updateAccelerometerListeners(new float[]{values[0], values[2], values[1]}, new ArrayList<ScreenOrientationListener>(listeners.keySet()));
            }
        }

		int icon_rotation = 0;
		// Picture-Up
		if ((xAxis > 1.0f-epsilon) && (Math.abs(yAxis) < epsilon) && Math.abs(zAxis) < epsilon)
			icon_rotation = 0;
		else // tilt left, down or none at all
		if (Math.abs(xAxis) < epsilon && (Math.abs(yAxis + 1.0f) < epsilon) && Math.abs(zAxis) < epsilon)
		{
            // like comment above says, we have to check the default orientation to change left to 90 or 270
            if (bDefaultOrientationPortrait)
                icon_rotation = 90;
            else // then 270
                icon_rotation = 270;
		}
		else // tilt left, up or none at all
		if (Math.abs(xAxis+1.0f) < epsilon && Math.abs(yAxis) < epsilon && Math.abs(zAxis) < epsilon)
			icon_rotation = 180;
		else // tilt right, down or none at all
		if (Math.abs(xAxis) < epsilon && (Math.abs(yAxis - 1.0f) < epsilon) && Math.abs(zAxis) < epsilon)
		{
            // like comment above says, we have to check the default orientation to change right to 270 or 90
            if (bDefaultOrientationPortrait)
                icon_rotation = 270;
            else // then 90
                icon_rotation = 90;
		}
		else
			return;


        if (listeners != null) {
            updateOrientationListeners(icon_rotation, new ArrayList<ScreenOrientationListener>(listeners.keySet()));
        }
	}

	private static void updateAccelerometerListeners(float[] values, ArrayList<ScreenOrientationListener> orientationListeners)
	{
		for (ScreenOrientationListener s : orientationListeners)
        {
            try {
                // A failing listener is logged and does not stop the others.
                s.accelerometerChanged(values[0], values[1], values[2]);
            }
            catch (Exception e)
            {
                mLogger.error("updateAccelerometerListeners", e);
            }
        }
	}

    private static void updateOrientationListeners(int icon_rotation, ArrayList<ScreenOrientationListener> iconRotationListeners)
    {
        for (ScreenOrientationListener s : iconRotationListeners)
        {
            try {
                s.iconRotationUpcall(icon_rotation);

            } catch (Exception e) {
                Log.d(LocationMonitor.TAG, "updateOrientationListeners", e);
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public final void setLocationEnabled(boolean fLocationEnabled)
    {
        if(mLogger != null) {
            mLogger.info("setLocationEnabled(" + fLocationEnabled + ")");
        }

        // Enabling fetches the location manager again and restarts listening.
        if(fLocationEnabled)
        {
            locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            start(); // start listening for information
        }
        else
        {
            if(locationManager != null)
            {
                // Sensors keep running while orientation-only listeners remain.
                if (listeners.isEmpty())
                    stop();
                if (checkPermission( Manifest.permission.ACCESS_FINE_LOCATION)
                        && ContextCompat.checkSelfPermission(VerifiedMobileApplication.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    locationManager.removeUpdates(this);
            }
            // A null manager makes start() skip location updates and bestLocation() return null
            // until re-enabled; the last fix is dropped so that nothing gets it meanwhile.
            locationManager = null;
            mLocationInfo.location = null;
        }
    }

    /**
     * Values are never null, since registerListener stores a primitive boolean.
     */
    private ArrayList<ScreenOrientationListener> getLocationListeners()
    {
        ArrayList<ScreenOrientationListener> holdListeners = new ArrayList<ScreenOrientationListener>();
        for (Map.Entry<ScreenOrientationListener, Boolean> screenOrientationListenerBooleanEntry : listeners.entrySet()) {
            if (screenOrientationListenerBooleanEntry.getValue()) {
                holdListeners.add(screenOrientationListenerBooleanEntry.getKey());
            }
        }
        return holdListeners;
    }

    public static LocationMonitor getInstance(final Activity activity, FragmentManager fragmentManager)
	{
		// Only the first call's activity and fragment manager are used; later arguments are
		// ignored.
		if (singleton == null)
			singleton = new LocationMonitor(activity, fragmentManager);

		return singleton;
	}
}
