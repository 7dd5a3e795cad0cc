/*
 * Keeps one shared receiver that tracks whether the network is usable and fast, and tells
 * registered listeners when that changes. The instance is created lazily by either getInstance;
 * the public one also attaches a Connectivity monitor for cellular changes, which reports back
 * through ConnectivityUpdater. While continuous monitoring is on, Wi-Fi, phone and airplane-mode
 * broadcasts reach onReceive, which recomputes the state, notifies listeners and schedules another
 * Wi-Fi scan one second later. The scan results broadcast then triggers the next round, so the
 * loop runs until mWifiManager is cleared. Listeners are held weakly, and cleared references are
 * pruned during notification and removal.
 */
package com.alnonor.mobile.screens.uploadmanager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.fohlder.mobile.R;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.net.Connectivity;
import com.alnonor.mobile.tools.CacheManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class NetworkConnectionReceiver extends BroadcastReceiver {
    public static final  String         TAG                                 = "NetConnectionReceiver";

    /**
     * Delay before the next Wi-Fi scan after each handled broadcast, so 1000 ms gives at most
     * about one scan per second.
     */
    private static final long           WIFI_SCAN_INTERVAL_MILISECONDS      = 1000;

    /**
     * Non-null exactly while the receiver is registered by setContinuousMonitoring, so it doubles
     * as the registration flag; runScan checks it, which ends the scan loop after teardown.
     */
    private static WifiManager mWifiManager = null;

    private static NetworkConnectionReceiver    instance                    = null;


    /**
     * Held weakly so the shared receiver does not keep a finished screen alive; get() may return
     * null and is passed on to Connectivity as it is.
     */
    private static WeakReference<FragmentManager>   fragmentManagerWeakReference;
    private static WeakReference<Activity>          activityWeakReference;

    private              Connectivity                       cellularConnectivityMonitor;
    /** The monitor holds its listener weakly, so the receiver keeps it. */
    private final        ConnectivityUpdater                cellularUpdater = new ConnectivityUpdater();

    /**
     * Entries whose listener was collected are removed by removeConnectionListener and
     * sendConnectionStatusToListeners, not by add or hasListener.
     */
    private final ArrayList<WeakReference<OnNetworkListener>> networkListeners = new ArrayList<>(0);

    public interface OnNetworkListener {
        void onNetworkConnectivityChange(boolean isNetworkAvailable, boolean isNetworkFast);
    }

    /**
     * Last values computed by isNetworkAvailable; isFast is fed back into
     * Connectivity.isConnectedFast as the previous reading.
     */
    private boolean isConnected     = false;
    private boolean isFast          = false;

    /**
     * Always stores the references, but builds the monitor only when an instance exists without
     * one; if init runs first, the private getInstance later builds the monitor from these stored
     * references.
     */
    public static void init(FragmentManager fragmentManager, Activity activity) {
        fragmentManagerWeakReference = new WeakReference<>(fragmentManager);
        activityWeakReference = new WeakReference<>(activity);

        if(instance != null && instance.cellularConnectivityMonitor == null) {
            //we don't have one yet
            instance.cellularConnectivityMonitor = new Connectivity(instance.cellularUpdater, fragmentManagerWeakReference.get(), activityWeakReference.get());
        }
    }

    /**
     * Because mWifiManager is the flag, enabling twice registers only once and disabling when not
     * enabled does nothing; any exception is logged and not rethrown.
     */
    public static void setContinuousMonitoring(Context c, boolean debug_continuousMonitoring) {
        try {
            NetworkConnectionReceiver self = getInstance();
            if(self == null) return;

            if(debug_continuousMonitoring && mWifiManager == null) {
                //set up the wifi listener
                mWifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
                IntentFilter intentFilter = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
                intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
                intentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                c.registerReceiver(self, intentFilter);
                // Starts the first scan; its results broadcast reaches onReceive, which schedules
                // every later scan.
                mWifiManager.startScan();
            } else if(!debug_continuousMonitoring  && mWifiManager != null) {
                //tear down the wifi listener
                c.unregisterReceiver(self);
                mWifiManager = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "setContinuousMonitoring", e);
        }
    }

    public static String getConnectivityStatusString() {
        return Connectivity.getConnectivityProblemReason();
    }

    /**
     * init runs once the instance exists, also when an availability check made it first, so the
     * instance gets its cellular monitor; an existing monitor is kept.
     */
    public static NetworkConnectionReceiver getInstance(FragmentManager fragmentManager, Activity activity) {
        NetworkConnectionReceiver toRet = instance;
        if(toRet == null) {
            //we don't have one yet
            toRet = instance = new NetworkConnectionReceiver();
        }
        init(fragmentManager, activity);
        return toRet;
    }

    public static boolean isConnectedFast(Context context){
        NetworkConnectionReceiver self = getInstance();
        return self != null && Connectivity.isConnectedFast(context, self.isFast);
    }

    /**
     * Order of decision: a Wi-Fi connection always wins; otherwise the Wi-Fi-only preference,
     * which counts as set when missing, makes the result false; only with it off does mobile data
     * decide. For example, with Wi-Fi off and the preference never saved, the result is false even
     * if cellular data works.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean bIsConnected = false;
        NetworkConnectionReceiver self = getInstance();

        if(isConnectedWifi(context, self)){
            Log.d(".net" + ".Connectivity","WifI connection is available right now");
            bIsConnected = true;
        } else if(CacheManager.getInstance(context).getSharedPreferences().getBoolean(VerifiedMobileApplication.getContext().getString(R.string.pref_key_wifi_enabled), true)) {
            Log.d(".net" + ".Connectivity","we require WifI which is NOT available right now");
        } else {
            bIsConnected = Connectivity.isConnectedMobile(context);
            Log.d(".net" + ".Connectivity","we Don't require WifI.  There is " + (bIsConnected?"":" NOT ") + " a viable connection available right now");
        }
        // Caches the result on the instance; isFast is refreshed right after, using the previous
        // isFast as input.
        self.isConnected = bIsConnected;
        self.isFast = isConnectedFast(VerifiedMobileApplication.getContext());

        return bIsConnected;
    }

    //
    //  The Broadcast Receiver uses these.
    //
    private static NetworkConnectionReceiver getInstance(){
        if(instance == null) {
            instance = new NetworkConnectionReceiver();
            if(fragmentManagerWeakReference != null && activityWeakReference != null) {
                instance.cellularConnectivityMonitor = new Connectivity(instance.cellularUpdater, fragmentManagerWeakReference.get(), activityWeakReference.get());
            }
        }
        return instance;
    }

    private static boolean isConnectedWifi(Context context, NetworkConnectionReceiver self) {
        return  Connectivity.isConnectedWifi(context);
    }

    /**
     * Creates the instance and its monitor first, so that isNetworkAvailable fills the cached
     * state on an instance that already has its monitor.
     */
    public static void setup(Context context, FragmentManager fragmentManager, Activity activity) {
        NetworkConnectionReceiver.getInstance(fragmentManager, activity);
        isNetworkAvailable(context);
    }

    /**
     * A listener equal to one already held is ignored; a new one is called at once with freshly
     * computed values, and computing them also refreshes the cached state.
     */
    public static void addConnectionListener(final OnNetworkListener networkListener) {
        final NetworkConnectionReceiver self = getInstance();
        if(!self.hasListener(networkListener)) {
            WeakReference<OnNetworkListener> newWeak = new WeakReference<>(networkListener);
            self.networkListeners.add(newWeak);
            Context context = VerifiedMobileApplication.getContext();
            networkListener.onNetworkConnectivityChange(isNetworkAvailable(context), isConnectedFast(context));
        }
    }

    public static void removeConnectionListener(Context context, final OnNetworkListener networkListener) {
        final NetworkConnectionReceiver self = getInstance();
        // Removes every matching entry and every cleared reference; i-- keeps the index in place
        // so the element shifted into slot i is checked too.
        for(int i = 0; i < self.networkListeners.size(); i++) {
            WeakReference<OnNetworkListener> weakListener = self.networkListeners.get(i);
            OnNetworkListener listener = weakListener.get();
            if(listener == null || listener.equals(networkListener)) {
                //found it, or a null one.  Either way, remove it
                self.networkListeners.remove(i);
                i--;
            }
        }

        // When no listeners are left the broadcast registration is dropped; if monitoring was
        // never on this does nothing.
        if(self.networkListeners.size() == 0) {
            //stop monitoring
            setContinuousMonitoring(context, false);
        }
    }

    /**
     * Compares with equals and skips cleared references, so a collected listener never counts as
     * present.
     */
    public final boolean hasListener(OnNetworkListener networkListener) {
        boolean hasListener = false;
        for(WeakReference<OnNetworkListener> weakListener : networkListeners) {
            OnNetworkListener listener = weakListener.get();
            if(listener != null && listener.equals(networkListener)) {
                //found it
                hasListener = true;
                break;
            }
        }
        return hasListener;
    }

    //
    //  Notify the users of the network.
    //
    private static void sendConnectionStatusToListeners(boolean _isConnected, boolean _isConnectedFast){
        if(instance != null && instance.networkListeners != null && !instance.networkListeners.isEmpty()){
            // Indexed loop so dead entries can be removed in place; i-- re-checks the element that
            // moved into the removed slot.
            for(int i = 0; i < instance.networkListeners.size(); i++) {
                WeakReference<OnNetworkListener> weakListener = instance.networkListeners.get(i);
                OnNetworkListener listener = weakListener.get();
                if(listener != null) {
                    listener.onNetworkConnectivityChange(_isConnected, _isConnectedFast);
                } else {
                    //clean up
                    instance.networkListeners.remove(i);
                    i--;
                }
            }
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Every listed action is one of those in the filter registered by setContinuousMonitoring;
        // any other action is ignored.
        switch(intent.getAction()) {
            case WifiManager.RSSI_CHANGED_ACTION:
            case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
            case WifiManager.WIFI_STATE_CHANGED_ACTION:
            case WifiManager.NETWORK_STATE_CHANGED_ACTION:
            case TelephonyManager.ACTION_PHONE_STATE_CHANGED:
            case Intent.ACTION_AIRPLANE_MODE_CHANGED: {
                updateConnectivity(context);
                break;
            }
            default: {

            }
        }
    }

    /**
     * Receives cellular changes from the monitor and forwards them with a fresh speed reading; it
     * does not update the cached isConnected field.
     */
    private static class ConnectivityUpdater implements Connectivity.OnCellularConnectionChangeListener {
        @Override
        public final void OnConnectivityChanged(boolean isConnected) {
            sendConnectionStatusToListeners(isConnected, isConnectedFast(VerifiedMobileApplication.getContext()));
        }
    }

    private void updateConnectivity(Context context) {
        boolean bIsConnected = isNetworkAvailable(context);
        boolean bIsFast = isConnectedFast(context);
        // isNetworkAvailable has already cached both values; these lines store them again on the
        // same shared instance.
        this.getInstance().isConnected = bIsConnected;
        this.getInstance().isFast = bIsFast;
        sendConnectionStatusToListeners(bIsConnected, bIsFast);
        // The Handler binds to the calling thread's looper; onReceive runs on the main thread here
        // because registerReceiver is called without a handler.
        Handler h = new Handler();
        //schedule the next wifi scan
        h.postDelayed(new runScan(), WIFI_SCAN_INTERVAL_MILISECONDS);
    }

    /**
     * Rescans only while monitoring is on, so a posted scan after teardown is a no-op and the loop
     * stops.
     */
    private static class runScan implements Runnable {
        @Override
        public final void run() {
            if(mWifiManager != null) {
                mWifiManager.startScan();
            }
        }
    }
}
