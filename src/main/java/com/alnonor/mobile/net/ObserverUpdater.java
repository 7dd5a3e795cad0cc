package com.alnonor.mobile.net;

import com.alnonor.mobile.synclog.SyncLogObjectType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Listeners to the GcmPushNotificationReceiver can be registered here, to inter-class communication
 * <p/>
 * Works on WeakReference basis, to avoid any Java/Android -specific leaks.
 */
public class ObserverUpdater {
    // Singleton pattern
    final private static ObserverUpdater mInstance = new ObserverUpdater();
    /**
     * One list per type, created on the first register, unregister or lookup of that type.
     */
    private HashMap<SyncLogObjectType, ObserverList> mObserverMap = new HashMap<SyncLogObjectType, ObserverList>();

    /**
     * Holds the listener weakly. Once it is collected, callback does nothing.
     */
    private class Observer extends WeakReference<GcmPushNotificationReceiver.SyncChangeListener> {
        public Observer(GcmPushNotificationReceiver.SyncChangeListener r) {
            super(r);
        }

        // calls back for call.
        public void callback(SyncLogObjectType type) {
            GcmPushNotificationReceiver.SyncChangeListener contentObserver = this.get();

            if (contentObserver != null) // can be set to null
                contentObserver.typeChanged(type);
        }
    }

    private class ObserverList extends ArrayList<Observer> {
        // Removes the given listener and purges entries whose listener has been collected.
        public void removeAndPurge(Observer element) {
            Observer rObserver;
            // Iterating backwards keeps indices valid while removing. Matching uses equals on the
            // referent, so a fresh wrapper finds the registered one.
            for (int i = this.size() - 1; i >= 0; i--) {
                rObserver = this.get(i);
                if ((rObserver == null) || (rObserver.get() == null) || (rObserver.get().equals(element.get()))) {
                    this.remove(i);
                }
            }
        }

        /**
         * Calls in registration order. Collected entries are skipped here and are only removed by
         * removeAndPurge. A copy is iterated, so a listener may register or unregister in its
         * callback.
         */
        public void callback(SyncLogObjectType type) {
            for (Observer o : new ArrayList<Observer>(this)) {
                o.callback(type);
            }
        }
    }

    // Static version
    public static void registerContentObserver(final SyncLogObjectType type, final GcmPushNotificationReceiver.SyncChangeListener contentObserver)
    {
        mInstance.iregisterContentObserver(type, contentObserver);
    }

    // Static version
    public static void unregisterContentObserver(SyncLogObjectType type, final GcmPushNotificationReceiver.SyncChangeListener contentObserver)
    {
        mInstance.iunregisterContentObserver(type, contentObserver);
    }

    // Static version
    public static void notifyListenersOfChange(SyncLogObjectType type) {
        mInstance.inotifyListenersOfChange(type);
    }

    // Instance version
    public void iregisterContentObserver(final SyncLogObjectType type, final GcmPushNotificationReceiver.SyncChangeListener contentObserver)
    {
        if (mObserverMap == null) {
            mObserverMap = new HashMap<SyncLogObjectType, ObserverList>();
        }

        Observer rObserver = new Observer(contentObserver);
        ObserverList observerList = null;

        if (mObserverMap != null) {
            if (mObserverMap.containsKey(type)) {
                observerList = mObserverMap.get(type);
            } else {
                observerList = new ObserverList();
                mObserverMap.put(type, observerList);
            }

            // Registering twice adds two entries, so the listener is called twice. One unregister
            // removes both.
            observerList.add(rObserver);
        }
    }

    // Instance version
    public void iunregisterContentObserver(final SyncLogObjectType type, final GcmPushNotificationReceiver.SyncChangeListener contentObserver)
    {
        if (mObserverMap == null) {
            mObserverMap = new HashMap<SyncLogObjectType, ObserverList>();
        }

        Observer rObserver = new Observer(contentObserver);
        ObserverList observerList = null;

        if (mObserverMap != null) {
            if (mObserverMap.containsKey(type)) {
                observerList = mObserverMap.get(type);
            } else {
                observerList = new ObserverList();
                mObserverMap.put(type, observerList);
            }

            observerList.removeAndPurge(rObserver);
        }
    }

    // Instance version
    public void inotifyListenersOfChange(SyncLogObjectType type) {

        if (mObserverMap == null) {
            mObserverMap = new HashMap<SyncLogObjectType, ObserverList>();
        }

        ObserverList observerList = null;

        // A type with no observers is a no-op.
        if (mObserverMap.containsKey(type)) {
            observerList = mObserverMap.get(type);

            if (observerList != null) {
                observerList.callback(type); // also internally takes care of checking WeakReference;
            }
        }
    }
}
