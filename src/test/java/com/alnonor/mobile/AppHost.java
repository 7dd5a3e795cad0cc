package com.alnonor.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.screens.contextdata.ContextDataActivity;
import com.alnonor.mobile.screens.customview.CustomDialog;
import com.alnonor.mobile.screens.login.LoginActivity;
import com.alnonor.mobile.synclog.SyncLogObjectType;
import com.alnonor.mobile.webservices.PhotoUploadService;
import com.alnonor.mobile.webservices.sync.SyncManagerService;
import com.fohlder.mobile.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.StubServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Android does and Robolectric leaves to the test: a fresh process (the
 * app's singletons reset), the http.agent property, Wi-Fi as the active network, the real binder
 * for bound services, and running the activities and services the app starts, with the main
 * looper's clock following real time. Used by the launcher and by the tests, which also share
 * the user's actions here: sign in, tap a view or a text shown, go back, read the screen or dialog.
 */
public class AppHost {

    /** As Android's runtime sets it. */
    public static final String HTTP_AGENT = "Dalvik/2.1.0 (Linux; U; Android 15; Robolectric Build/AP4A)";

    /** Static state the app keeps per process: class name, then its non-final static fields. */
    private static final String[][] PROCESS_STATE = {
            {"com.alnonor.mobile.tools.CacheManager", "sInstance", "mLoggedInUser"},
            {"com.alnonor.mobile.tools.PermissionManager", "sInstance"},
            {"com.alnonor.mobile.webservices.NetworkManager", "sInstance", "mUsername", "mPassword"},
            {"com.alnonor.mobile.webservices.sync.SyncManagerService", "instance", "syncQueue", "mSyncStarted"},
            {"com.alnonor.mobile.webservices.PhotoUploadService", "instance"},
            {"com.alnonor.mobile.webservices.BitmapCacheLru", "mInstance"},
            {"com.alnonor.mobile.db.DBAccountHelper", "mAccountCache"},
            {"com.alnonor.mobile.db.DBPhotoHelper", "mPhotoCache"},
            {"com.alnonor.mobile.db.sugarorm.ContextData", "contextData"},
            {"com.alnonor.mobile.net.LocationMonitor", "singleton"},
            {"com.alnonor.mobile.screens.uploadmanager.NetworkConnectionReceiver", "instance", "mWifiManager",
                    "fragmentManagerWeakReference", "activityWeakReference"},
            {"com.alnonor.mobile.screens.customview.CustomDialog", "singleton"},
            {"com.alnonor.mobile.utils.OSPermissionHelper", "singleton"},
            {"com.alnonor.mobile.utils.Toaster", "handler", "toast"},
            {"com.alnonor.mobile.utils.ViewUtils", "mHandler"},
    };

    public final Application app;
    public final List<Activity> activities = new ArrayList<>();
    /** What the app asked other apps to show (a browser page, …), in order. */
    public final List<Intent> outside = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    public AppHost() {
        app = RuntimeEnvironment.getApplication();
        System.setProperty("http.agent", HTTP_AGENT);
        setWifi(true);
        Intent bind = new Intent(app, PhotoUploadService.class);
        PhotoUploadService service = Robolectric.setupService(PhotoUploadService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, PhotoUploadService.class), service.onBind(bind));
    }

    /** Starts the stub server on a free port and points the app's server setting at it. */
    public static StubServer startServer() {
        return startServer(new File(StubServer.DEFAULT_SEED));
    }

    /** The same, with the server seeded from this file. */
    public static StubServer startServer(File seed) {
        try {
            StubServer server = StubServer.start(0, seed);
            System.setProperty("app.api.scheme", "http");
            System.setProperty("app.api.authority", "127.0.0.1:" + server.getPort());
            return server;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Types the credentials into the login form and taps sign in. */
    public void signIn(String username, String password) {
        LoginActivity login = front(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_txtUser)).setText(username);
        ((EditText) login.findViewById(R.id.login_txtPassword)).setText(password);
        login.findViewById(R.id.login_btnSignIn).performClick();
    }

    /**
     * Grants the permissions the app asks for, starts it and signs in; returns once the first screen
     * after sign-in (photo data) is in front and has settled.
     */
    public void signInToFirstScreen(String username, String password) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        run(300);
        signIn(username, password);
        assertTrue(runUntil(() -> front() instanceof ContextDataActivity, 30000));
        run(500);
    }

    /** Whether the activity is the login screen showing its form (not its start page). */
    public static boolean loginFormShown(Activity activity) {
        return activity instanceof LoginActivity
                && ((ViewFlipper) activity.findViewById(R.id.main_view_flipper)).getDisplayedChild() == 1;
    }

    /** Whether the app's first sync after sign-in is done. */
    public static boolean firstSyncDone() {
        return SyncManagerService.getLastSyncTimestamp(SyncLogObjectType.SyncLog) > 0;
    }

    /** A new process of the app, started from its launcher entry. */
    public static AppHost launchNewProcess() {
        newProcess();
        AppHost host = new AppHost();
        host.launch();
        host.run(300);
        return host;
    }

    /** Resets the app's per-process singletons, as a new process would have them. */
    public static void newProcess() {
        try {
            for (String[] entry : PROCESS_STATE) {
                Class<?> cls = Class.forName(entry[0]);
                for (int i = 1; i < entry.length; i++) {
                    Field field = cls.getDeclaredField(entry[i]);
                    field.setAccessible(true);
                    Object old = field.get(null);
                    if (old != null && old.getClass().getName().endsWith("NetworkManager")) {
                        Field queue = old.getClass().getDeclaredField("mRequestQueue");
                        queue.setAccessible(true);
                        ((com.android.volley.RequestQueue) queue.get(old)).stop();
                    }
                    Class<?> type = field.getType();
                    field.set(null, !type.isPrimitive() ? null : type == boolean.class ? (Object) false
                            : type == long.class ? (Object) 0L : (Object) 0);
                }
            }
            Field listeners = Class.forName("com.alnonor.mobile.webservices.sync.SyncManagerService").getField("OnSyncListeners");
            ((Map<?, ?>) listeners.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setWifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
        // Android announces the Wi-Fi change to the receivers registered for it.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
    }

    /** Starts the app from its launcher entry, as the home screen does. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(intent, null, -1);
        return front();
    }

    /** The activity in front: the last one started that is not finishing. */
    public Activity front() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).isFinishing()) {
                return activities.get(i);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T front(Class<T> cls) {
        Activity front = front();
        return cls.isInstance(front) ? (T) front : null;
    }

    private void start(Intent intent, Activity caller, int requestCode) {
        try {
            Activity previous = front();
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                for (ActivityController<? extends Activity> c : new ArrayList<>(controllers)) {
                    c.get().finish();
                }
                settle();
                previous = null;
            }
            if (previous != null) {
                controllerOf(previous).pause();
            }
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            controllers.add(controller);
            activities.add(controller.get());
            if (caller != null) {
                results.add(new Object[]{controller.get(), caller, requestCode});
            }
            if (previous != null && !previous.isFinishing()) {
                controllerOf(previous).stop();
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private final List<Object[]> results = new ArrayList<>();

    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        return controllers.get(activities.indexOf(activity));
    }

    /** Destroys finished activities, hands their results back and resumes the one in front. */
    private boolean settle() {
        boolean changed = false;
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (!activity.isFinishing()) {
                continue;
            }
            boolean wasFront = i == activities.size() - 1 || activities.subList(i + 1, activities.size()).stream().allMatch(Activity::isFinishing);
            ActivityController<? extends Activity> controller = controllers.remove(i);
            activities.remove(i);
            if (wasFront) {
                controller.pause().stop();
            }
            controller.destroy();
            changed = true;
            for (Object[] result : new ArrayList<>(results)) {
                if (result[0] == activity) {
                    results.remove(result);
                    ShadowActivity child = shadowOf(activity);
                    shadowOf((Activity) result[1]).receiveResult(new Intent(activity, activity.getClass()),
                            child.getResultCode(), child.getResultIntent());
                }
            }
            Activity front = front();
            if (wasFront && front != null) {
                controllerOf(front).restart().resume();
            }
        }
        return changed;
    }

    /** Starts what the app asked Android to start. Returns whether anything happened. */
    private boolean dispatch() {
        boolean happened = settle();
        // Robolectric hands the newest first; Android starts them in the order asked.
        List<Intent> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            started.add(0, intent);
        }
        for (Intent next : started) {
            intent = next;
            happened = true;
            if (intent.getComponent() == null) {
                outside.add(intent);
                continue;   // a browser or another app
            }
            Activity caller = null;
            int requestCode = -1;
            for (Activity activity : activities) {
                ShadowActivity.IntentForResult forResult = shadowOf(activity).peekNextStartedActivityForResult();
                if (forResult != null && forResult.intent.filterEquals(intent)) {
                    shadowOf(activity).getNextStartedActivityForResult();
                    caller = activity;
                    requestCode = forResult.requestCode;
                }
            }
            start(intent, caller, requestCode);
        }
        List<Intent> services = new ArrayList<>();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            services.add(0, intent);
        }
        for (Intent service : services) {
            happened = true;
            startService(service);
        }
        return happened;
    }

    private void startService(Intent intent) {
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                IntentService service = Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent).create().get();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();
            } else {
                Robolectric.buildService(cls.asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the app for a while: main looper, started activities and services. */
    public void run(long millis) {
        runUntil(() -> false, millis);
    }

    /** Runs the app until the condition holds; false if it did not within the time given. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        long last = System.currentTimeMillis();
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            while (dispatch()) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.getAsBoolean()) {
                return true;
            }
            long now = System.currentTimeMillis();
            if (now > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            long after = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(after - last));
            last = after;
        }
    }

    /** Taps the view with this id in the front activity. */
    public void click(int id) {
        click(front().findViewById(id));
    }

    /** Taps the view, which a user can do only while it is enabled. */
    public void click(View view) {
        assertNotNull(view);
        assertTrue(view.isEnabled());
        assertTrue(view.performClick());
        run(300);
    }

    /** Taps the view or list row that shows this text in the front activity. */
    public void tapText(String text) {
        tapIn(front().getWindow().getDecorView(), text);
    }

    /** Taps the view or list row that shows this text under root (a screen, a dialog, a list). */
    public void tapIn(View root, String text) {
        View view = find(root, text);
        assertNotNull("\"" + text + "\" not shown in " + visibleTexts(root), view);
        while (!view.isClickable() && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.isClickable()) {
            assertTrue(view.performClick());
        } else {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        }
        run(300);
    }

    /** Goes back, as the back key does. */
    public void back() {
        front().onBackPressed();
        run(300);
    }

    /** Turns the device: the front activity saves its state and is built again from it. */
    public void rotate() {
        Activity activity = front();
        ActivityController<? extends Activity> controller = controllerOf(activity);
        controller.recreate();
        activities.set(activities.indexOf(activity), controller.get());
        for (Object[] result : results) {
            result[0] = result[0] == activity ? controller.get() : result[0];
            result[1] = result[1] == activity ? controller.get() : result[1];
        }
        run(300);
    }

    /** The newest dialog showing over the front activity (its window's view), or null. */
    public View dialog() {
        View showing = null;
        // Null until the activity has had a fragment.
        List<Fragment> fragments = ((FragmentActivity) front()).getSupportFragmentManager().getFragments();
        for (Fragment f : fragments == null ? List.<Fragment>of() : fragments) {
            if (f instanceof CustomDialog && ((CustomDialog) f).getDialog() != null && ((CustomDialog) f).getDialog().isShowing()) {
                showing = ((CustomDialog) f).getDialog().getWindow().getDecorView();
            }
        }
        return showing;
    }

    /** The texts shown in the front activity, as one string. */
    public String texts() {
        Activity front = front();
        return front == null ? "[]" : visibleTexts(front.getWindow().getDecorView()).toString();
    }

    /** The app's strings, as the server's language sets them. */
    public static List<String> localeStrings(int... ids) {
        List<String> strings = new ArrayList<>();
        for (int id : ids) {
            strings.add(DBResourceHelper.getLocaleString(id));
        }
        return strings;
    }

    /** The view under root that shows this text, or null. */
    public static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts shown on screen in the view tree of the front activity. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
