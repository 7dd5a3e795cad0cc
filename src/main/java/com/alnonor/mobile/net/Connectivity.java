/*
 * Decides whether the device's current connection is fast enough and reports changes to a
 * listener. Static checks combine the wifi-only preference, the active network type, wifi RSSI and
 * link speed, and cellular network type and dBm, and they record a localized reason for a failure
 * in shared static state. An instance registers a PhoneStateListener whose callbacks update the
 * static cell subtype and signal values and then re-evaluate. Each evaluation takes the previous
 * result, so a reading near a threshold keeps that result instead of flipping. The constructor
 * reports the initial state at once.
 */
package com.alnonor.mobile.net;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.fohlder.mobile.R;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.tools.CacheManager;
import com.alnonor.mobile.utils.OSPermissionHelper;

import java.lang.ref.WeakReference;

/**
 * Tracks whether the device has a connection considered fast enough, based on the wifi-only
 * preference, wifi signal and link speed, and cellular network type and signal strength.
 */
public class Connectivity {

    public static final String TAG = ".net.Connectivity";
    /**
     * Wifi link speed (in Mbps) below which the connection is considered slow.
     */
    public static final int MINIMUM_WIFI_LINK_SPEED_MBPS = 1;
    /**
     * Wifi signal strength (RSSI) below which the connection is considered weak.
     */
    public static final int MINIMUM_WIFI_SIGNAL_STRENGTH_RSSI = -70;
    /**
     * Cellular signal strength (dBm) below which the connection is considered weak.
     */
    public static final int MINIMUM_CELLULAR_SIGNAL_STRENGTH_DBM = -80;
    /**
     * Localized text explaining why a check returned false; set to null when a wifi or cell
     * strength check passes, and shared by all instances and callers of the static methods.
     */
    private static String mConnectivityProblemReason;
    /**
     * Percent distance from a threshold, as computed by absPercentDifference, inside which a
     * reading keeps the previous result; for example -78 dBm against -80 is 2.5% away, so the last
     * answer is kept.
     */
    static final float SMOOTHING_TOLERANCE_PERCENTAGE = 5.0f;
    /**
     * Network type from the last in-service ServiceState, or NETWORK_TYPE_UNKNOWN once out of
     * service; static, so every instance's listener writes the same value, and isConnectedFast
     * reads it when there is no network info.
     */
    private static int mCellSignalNetworkSubType;
    /**
     * Last cell signal in dBm from the listener, reset to Integer.MIN_VALUE by the constructor and
     * on loss of service; MIN_VALUE lies far below -80, so it always reads as weak.
     */
    private static int mSignalStrengthDBm;
    /**
     * Held weakly so this object does not keep the listener alive; once it is collected,
     * updateListener stops notifying.
     */
    final WeakReference<OnCellularConnectionChangeListener> onStateChangedListener;
    final TelephonyManager telephonyManager;
    final PhoneStateListener phoneStateListener;

    public PhoneStateListener getPhoneStateListener() {
        return phoneStateListener;
    }

    /**
     * Last state reported to the listener; fed back as the previous result for smoothing and
     * compared to decide whether to notify.
     */
    boolean lastConnectivityUpdate = false;

    /**
     * Creates the phone-state listener before registering it, since getTelephonyManager needs it,
     * then computes the initial state with true as the previous result, so a near-threshold
     * reading starts as fast, and reports it to the listener whether or not it differs.
     */
    public Connectivity(OnCellularConnectionChangeListener listener, FragmentManager fm, Activity activity){
        onStateChangedListener = new WeakReference<OnCellularConnectionChangeListener>(listener);

        // Weakest possible value until a signal callback arrives; the field is static, so this
        // also clears a reading left by an earlier instance.
        mSignalStrengthDBm = Integer.MIN_VALUE;
        //Tell the Telephone Manager which events we want to listen for:
        phoneStateListener = new PhoneStateListener(){
            // Data activity and connection-state callbacks carry no values used here; they only
            // trigger a re-evaluation.
            @Override
            public void onDataActivity(int direction) {
                updateListener();
            }

            @Override
            public void onDataConnectionStateChanged(int state) {
                updateListener();
            }

            // Stores the converted strength in the static field before re-evaluating; a GSM
            // reading of 20 becomes 2 * 20 - 113 = -73 dBm.
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                // Convert the GSM signal level (ASU) to dBm
                mSignalStrengthDBm = (2 * signalStrength.getGsmSignalStrength()) - 113;
                Log.d("vvsignalstrength", "Cell signal strength changed to " + mSignalStrengthDBm);
                super.onSignalStrengthsChanged(signalStrength);

                updateListener();
            }
            // Records the network type only while in service; otherwise clears both type and
            // strength so a stale strong reading cannot keep a lost connection looking fast.
            @Override
            public void onServiceStateChanged(ServiceState serviceState) {

                TelephonyManager tm = (TelephonyManager) VerifiedMobileApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                if (serviceState.getState() == ServiceState.STATE_IN_SERVICE && tm != null) {
                    mCellSignalNetworkSubType = tm.getNetworkType();
                } else {
                    mCellSignalNetworkSubType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
                    mSignalStrengthDBm = Integer.MIN_VALUE;
                }
                updateListener();
            }
        };

        this.telephonyManager = getTelephonyManager(getPhoneStateListener(), fm, activity);
        lastConnectivityUpdate = isConnectedFast(VerifiedMobileApplication.getContext(), true);
        listener.OnConnectivityChanged(lastConnectivityUpdate);

    }

    /**
     * Passes the last reported state as the previous result, so a reading near a threshold repeats
     * it and produces no notification.
     */
    private void updateListener() {
        /*
        * Only react while on mobile data, and only notify the listener when the
        * connected state differs from the last one reported.
        */
        if (!isConnectedMobile(VerifiedMobileApplication.getContext())) {
            return;
        }

        OnCellularConnectionChangeListener listener = onStateChangedListener.get();
        if (listener == null) {
            return;
        }

        boolean isConnected = isConnectedFast(VerifiedMobileApplication.getContext(), lastConnectivityUpdate);
        if (lastConnectivityUpdate != isConnected) {
            listener.OnConnectivityChanged(isConnected);
            lastConnectivityUpdate = isConnected;
        }
    }

    /**
     * Registers psl for service, signal, data and other phone-state events only when
     * OSPermissionHelper.checkPermission returns true and READ_PHONE_STATE is granted; otherwise
     * the manager is returned unregistered, no callbacks arrive, and cell strength depends on
     * TelephonySignalHelper or the MIN_VALUE default.
     */
    private TelephonyManager getTelephonyManager(PhoneStateListener psl, FragmentManager fm, Activity activity) {
        TelephonyManager tm = ((TelephonyManager) (VerifiedMobileApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE)));

        if (OSPermissionHelper.checkPermission(fm, Manifest.permission.READ_PHONE_STATE, activity)) {
            boolean hasPermission = (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED);
            if(!hasPermission) {
                return tm;
            }
            tm.listen(psl, PhoneStateListener.LISTEN_SERVICE_STATE
                    | PhoneStateListener.LISTEN_MESSAGE_WAITING_INDICATOR
                    | PhoneStateListener.LISTEN_CALL_FORWARDING_INDICATOR
                    | PhoneStateListener.LISTEN_CELL_LOCATION
                    | PhoneStateListener.LISTEN_CALL_STATE
                    | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                    | PhoneStateListener.LISTEN_DATA_ACTIVITY
                    | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
            );
        }
        return tm;
    }

    /**
     * ConnectivityManager gives null when there is no active network; every caller here checks for
     * null.
     */
    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return (info != null && info.isConnected());
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isConnectedMobile(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * The wifi-only preference, on by default, fails any non-wifi connection first with the
     * wifi-required reason; otherwise active network info decides through isConnectionFast.
     * Without info the network is queried again, and if neither wifi nor mobile is connected the
     * reason becomes airplane mode or no networks.
     */
    public static boolean isConnectedFast(Context context, boolean lastIsConnectedFastValue) {
        NetworkInfo info = getNetworkInfo(context);
        if (CacheManager.getInstance(context).getPrefByName(context.getString(R.string.pref_key_wifi_enabled), true) &&
                !isConnectedWifi(context)) {
            mConnectivityProblemReason = DBResourceHelper.getLocaleString(R.string.connectivity_wifi_required);
            return false;
        }
        if (info != null) {
            return info.isConnected() && isConnectionFast(info.getType(), info.getSubtype(), lastIsConnectedFastValue);
        }
        if (isConnectedWifi(context)) {
            return isWifiConnectionFast(lastIsConnectedFastValue);
        } else if (isConnectedMobile(context)) {
            return isConnectionFast(ConnectivityManager.TYPE_MOBILE, mCellSignalNetworkSubType, lastIsConnectedFastValue);
        } else if (isAirplaneModeOn(context)) {
            mConnectivityProblemReason = DBResourceHelper.getLocaleString(R.string.connectivity_airplane_mode);
        } else {
            mConnectivityProblemReason = DBResourceHelper.getLocaleString(R.string.connectivity_no_networks);
        }
        return false;
    }

    private static boolean isAirplaneModeOn(Context context) {
        // Settings.Global holds this flag from API 17; older releases keep it in Settings.System.
        // A missing value counts as off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
        }
        return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;
    }

    /**
     * Wifi is judged by signal and link speed alone; mobile data passes only when the wifi-only
     * preference is off and the cell type and strength pass. Any other type, or mobile with the
     * preference on, returns false without setting a reason.
     */
    public static boolean isConnectionFast(int type, int subType, boolean lastIsConnectedValue) {
        Context context = VerifiedMobileApplication.getContext();
        boolean isOnWifi = (type == ConnectivityManager.TYPE_WIFI);
        if (isOnWifi) {
            return isWifiConnectionFast(lastIsConnectedValue);
        }
        boolean isOnMobileData = (type == ConnectivityManager.TYPE_MOBILE);

        boolean wifiEnabled = CacheManager.getInstance(context)
                .getPrefByName(context.getString(R.string.pref_key_wifi_enabled),
                        true);
        boolean networkIsWithinAllowedBandwidth = !wifiEnabled && isOnMobileData && isCellularConnectionFast(subType, lastIsConnectedValue);

        if (networkIsWithinAllowedBandwidth) {
            return true;
        }
        return false;
    }

    private static boolean isCellularConnectionFast(int subType, boolean lastIsConnectedValue) {
        // 1xRTT, CDMA, EDGE, GPRS and any unlisted type fail outright and leave the reason
        // unchanged; every other listed type is judged by checkCellSignalStrength.
        switch (subType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return false; // ~ 50-100 kbps
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return false; // ~ 14-64 kbps
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return false; // ~ 50-100 kbps
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return checkCellSignalStrength(lastIsConnectedValue);
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return checkCellSignalStrength(lastIsConnectedValue);
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return false; // ~ 100 kbps
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return checkCellSignalStrength(lastIsConnectedValue);
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return checkCellSignalStrength(lastIsConnectedValue);
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return checkCellSignalStrength(lastIsConnectedValue);
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return checkCellSignalStrength(lastIsConnectedValue);
            case TelephonyManager.NETWORK_TYPE_EHRPD: // API level 11
                return checkCellSignalStrength(lastIsConnectedValue);
            case TelephonyManager.NETWORK_TYPE_EVDO_B: // API level 9
                return checkCellSignalStrength(lastIsConnectedValue);
            case TelephonyManager.NETWORK_TYPE_HSPAP: // API level 13
                return checkCellSignalStrength(lastIsConnectedValue);
            case TelephonyManager.NETWORK_TYPE_IDEN: // API level 8
                return checkCellSignalStrength(lastIsConnectedValue);
            case TelephonyManager.NETWORK_TYPE_LTE: // API level 11
                return checkCellSignalStrength(lastIsConnectedValue);
            default:
                return false;
        }
    }

    /**
     * The previous result is repeated only when both RSSI and link speed are within tolerance; if
     * just one is, that one is not judged and the other decides, and a value exactly 5% away is
     * not judged either. Example: RSSI -50 is 28.6% from -70 and link speed 54 is 5300% from 1,
     * both above their thresholds, so the result is true and the reason is cleared.
     */
    private static boolean isWifiConnectionFast(boolean lastIsConnectedValue)
    {
        WifiManager wiman =  (WifiManager)VerifiedMobileApplication.getContext().getSystemService(Context.WIFI_SERVICE);

        int Rssi = wiman.getConnectionInfo().getRssi(); // dBm Signal strength
        int linkSpeed = wiman.getConnectionInfo().getLinkSpeed();

        float percentSignalChange = absPercentDifference(Rssi, MINIMUM_WIFI_SIGNAL_STRENGTH_RSSI);
        float percentSpeedChange = absPercentDifference(linkSpeed, MINIMUM_WIFI_LINK_SPEED_MBPS);

        if (percentSignalChange < SMOOTHING_TOLERANCE_PERCENTAGE && percentSpeedChange < SMOOTHING_TOLERANCE_PERCENTAGE) {
            /*
                if the measured values are within the tolerance of the thresholds,
                then return whichever result we returned previously,
                avoiding the possibility of a bobble.
             */
            return lastIsConnectedValue;
        }
        if (percentSignalChange > SMOOTHING_TOLERANCE_PERCENTAGE && Rssi <  MINIMUM_WIFI_SIGNAL_STRENGTH_RSSI) {
            mConnectivityProblemReason = DBResourceHelper.getLocaleString(R.string.connectivity_wifi_signal_weak);
            return false;
        }
        if (percentSpeedChange > SMOOTHING_TOLERANCE_PERCENTAGE && linkSpeed < MINIMUM_WIFI_LINK_SPEED_MBPS) {
            mConnectivityProblemReason = DBResourceHelper.getLocaleString(R.string.connectivity_wifi_signal_slow);
            return false;
        }
        mConnectivityProblemReason = null;
        return true;
    }

    private static int fakeCellDBM() {
        int sec = 10;
        double rad = 2 * Math.PI * (System.currentTimeMillis() / 1000.0)/sec;
        double y = Math.abs(Math.sin(rad));
        Log.d("fakeCellDBM", "pretending current signal strength is " + ((int) (-120*y)));
        return (int) (-120*y);
    }
    private static TelephonySignalHelper.CellSignalInfo getCellSignalInfo()
    {
        return TelephonySignalHelper.getCurrentConnectionInfo();
    }
    /**
     * Prefers the strength from TelephonySignalHelper and uses the listener's stored value only
     * when that helper returns null. A reading of -73 dBm is 8.75% from -80 and above it, so the
     * check passes; -90 is 12.5% away and below, so it fails with the weak-cellular reason.
     */
    private static boolean checkCellSignalStrength(boolean lastIsConnectedValue)
    {
        TelephonySignalHelper.CellSignalInfo info = getCellSignalInfo();

        int cellStrength;

        if (info == null) {
            Log.d(TAG, "Can't get cell network info using TelephonyManager.  Using PhoneStateListener's value.");
            cellStrength = mSignalStrengthDBm;

        } else {
            Log.d(TAG, "Using last signal measurement from PhoneStateListener.");
            cellStrength = info.SignalStrengthInDBM;
        }
        float percentSignalChange = absPercentDifference(cellStrength, MINIMUM_CELLULAR_SIGNAL_STRENGTH_DBM);
        if (percentSignalChange < SMOOTHING_TOLERANCE_PERCENTAGE) {
            // Within the tolerance of the threshold: keep the previous result
            return lastIsConnectedValue;
        }
        if (cellStrength > MINIMUM_CELLULAR_SIGNAL_STRENGTH_DBM) {
            Log.d(TAG, "We're connected.  Signal strong enough (" + cellStrength + " > " + MINIMUM_CELLULAR_SIGNAL_STRENGTH_DBM + ").");
            mConnectivityProblemReason = null;
            return true;
        }
        mConnectivityProblemReason = DBResourceHelper.getLocaleString(R.string.connectivity_cellular_weak);
        Log.d(TAG, "Not connected.  Signal too weak (" + cellStrength + " < " + MINIMUM_CELLULAR_SIGNAL_STRENGTH_DBM + ").");
        return false;
    }

    /**
     * Computes |1 - |v1/v2|| * 100, so sign is ignored and the result is relative to v2's
     * magnitude. Both values near zero give 0; only one near zero gives 100, avoiding division by
     * zero. Example: v1 = -77, v2 = -70 gives |1 - 1.1| * 100 = 10.
     */
    private static float absPercentDifference(double v1, double v2) {
        final double epsilon = 1e-14;
        float retVal = 0;
        if (Math.abs(v2) < epsilon && Math.abs(v1) < epsilon) {
            retVal = 0;
        } else if (Math.abs(v1) <= epsilon || Math.abs(v2) <= epsilon) {
            retVal = 100;
        } else {
            retVal = (float) (100 * (Math.abs(1 - Math.abs(v1 / v2))));
        }
        return retVal;
    }

    /**
     * Reason from the most recent check by any instance or caller; may be null, or left from an
     * earlier check when the latest result came from a path that does not set it.
     */
    public static String getConnectivityProblemReason() {
        return mConnectivityProblemReason;
    }

    /**
     * Receives the fast-connection state once at construction, then on each change seen while on
     * mobile data.
     */
    public interface OnCellularConnectionChangeListener {
        void OnConnectivityChanged(boolean isConnected);
    }
}
