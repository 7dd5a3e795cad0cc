package com.alnonor.mobile;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.db.DBUserHelper;
import com.alnonor.mobile.db.sugarorm.User;
import com.alnonor.mobile.screens.login.LoginActivity;
import com.alnonor.mobile.screens.uploadmanager.PhotoUploadListener;
import com.alnonor.mobile.tools.CacheManager;
import com.alnonor.mobile.webservices.NetworkManager;
import com.alnonor.mobile.webservices.PhotoUploadService;
import com.alnonor.mobile.webservices.sync.SyncManagerService;
import com.orm.SugarContext;
import com.orm.SugarDb;

import java.lang.reflect.Method;
import java.util.IllegalFormatException;

/**
 * The application class named in the manifest. It holds the application context for the static
 * helpers below, owns the Sugar ORM context and the app-level binding to PhotoUploadService.
 * Everything is static, so callers on any thread reach it without an instance.
 */
public class VerifiedMobileApplication extends Application {

    private static final String TAG = "VerifiedMobileApp";

    /**
     * Request code for the photo data screen. CameraActivity.onActivityResult recomputes its
     * camera mode when this code comes back with RESULT_OK.
     */
    private static final int REQUEST_CODE_PHOTO_DATA = 6;

    /**
     * Relative folder of the full-size photo files. ListPhoto puts the image root in front of it.
     */
    private static final String PHOTO_PATH = "photos";

    private static volatile Context sContext;

    /**
     * SugarContext.init builds a new SugarDb on every call, so it runs only while this is false.
     */
    private static volatile boolean sSugarInitialized = false;

    /**
     * Sugar 1.4 keeps its SugarDb behind the protected SugarContext.getSugarDb. Looked up once.
     */
    private static Method sGetSugarDbMethod;

    private static boolean sIsBoundToUploaderService = false;
    private static PhotoUploadService sUploadService;
    /**
     * A start asked for before the service connected. It is handed to the service in
     * onServiceConnected.
     */
    private static PhotoUploadListener sPendingUploadListener;

    private static final ServiceConnection sUploaderConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            PhotoUploadService uploadService;
            PhotoUploadListener pendingListener = null;
            synchronized (VerifiedMobileApplication.class) {
                // A binder of another kind (or none) leaves the service unset, so uploads wait
                // for a later connection.
                if (service instanceof PhotoUploadService.PhotoUploadBinder) {
                    sUploadService = ((PhotoUploadService.PhotoUploadBinder) service).getService();
                } else {
                    Log.w(TAG, "onServiceConnected: no PhotoUploadBinder from " + className);
                }
                uploadService = sUploadService;
                if (uploadService != null) {
                    pendingListener = sPendingUploadListener;
                    sPendingUploadListener = null;
                }
            }
            if (pendingListener != null) {
                uploadService.start(pendingListener);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The binding stays; Android reconnects when the service is recreated.
            synchronized (VerifiedMobileApplication.class) {
                sUploadService = null;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
        initSugar(this);
    }

    @Override
    public void onTerminate() {
        synchronized (VerifiedMobileApplication.class) {
            if (sIsBoundToUploaderService) {
                unbindService(sUploaderConnection);
                sIsBoundToUploaderService = false;
            }
            sUploadService = null;
            sPendingUploadListener = null;
            if (sSugarInitialized) {
                SugarContext.terminate();
                sSugarInitialized = false;
            }
        }
        super.onTerminate();
    }

    private static synchronized void initSugar(Context context) {
        if (!sSugarInitialized) {
            SugarContext.init(context);
            sSugarInitialized = true;
        }
    }

    /**
     * Makes sure the static context and Sugar are ready. Safe to call any number of times; Sugar
     * is only initialised once.
     */
    public static void init() {
        Context context = getContext();
        if (context != null) {
            initSugar(context);
        }
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * @param colorRes colour resource id
     * @return the ARGB value of the colour
     */
    public static int resolveColor(int colorRes) {
        return ContextCompat.getColor(getContext(), colorRes);
    }

    /**
     * The database Sugar writes to, for raw queries on the Sugar tables.
     *
     * @return the open database, or null when Sugar is not initialised or the database cannot be
     * reached
     */
    public static SQLiteDatabase getSugarDB() {
        if (!sSugarInitialized) {
            return null;
        }
        try {
            if (sGetSugarDbMethod == null) {
                Method method = SugarContext.class.getDeclaredMethod("getSugarDb");
                method.setAccessible(true);
                sGetSugarDbMethod = method;
            }
            SugarDb sugarDb = (SugarDb) sGetSugarDbMethod.invoke(SugarContext.getSugarContext());
            return (sugarDb != null) ? sugarDb.getDB() : null;
        } catch (Exception e) {
            Log.e(TAG, "getSugarDB", e);
            return null;
        }
    }

    /**
     * Opens the photo data screen for a result, so the caller can react to RESULT_OK.
     */
    public static void showPhotoData(Activity activity, Class<?> contextDataActivity) {
        Intent intent = new Intent(activity, contextDataActivity);
        activity.startActivityForResult(intent, REQUEST_CODE_PHOTO_DATA);
    }

    public static void launchCamera(Context context, Class<?> cameraActivity) {
        Intent intent = new Intent(context, cameraActivity);
        // Outside an activity a new task is required.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * @return whether the user wants photos tagged with the GPS location (the GPS switch setting)
     */
    public static boolean getGpsEnabled() {
        return CacheManager.getInstance(getContext()).getGPSAllowed();
    }

    /**
     * @return true when location is wanted and the GPS provider is enabled
     */
    public static boolean checkGPS(Activity activity, boolean gpsWanted) {
        if (!gpsWanted) {
            return false;
        }
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = locationManager != null
                && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!enabled) {
            Log.d(TAG, "checkGPS: location wanted but the GPS provider is off");
        }
        return enabled;
    }

    /**
     * String.format in the current user's locale. The format strings may come from the server, so
     * a format that does not fit its arguments is returned unchanged.
     */
    public static String formatString(String format, Object... args) {
        try {
            return String.format(DBResourceHelper.getCurrentUserLanguageLocale(), format, args);
        } catch (IllegalFormatException e) {
            Log.w(TAG, "formatString: bad format \"" + format + "\"", e);
            return format;
        }
    }

    /**
     * Ends the session: the user is marked logged out (the row and its offline credentials stay),
     * the push token is deregistered, syncing stops and the login screen replaces every open
     * screen. Does nothing when nobody is logged in, so repeated calls end the session only once.
     */
    public static synchronized void logout(Context context) {
        User user = DBUserHelper.getLoggedInUser();
        if (user == null) {
            Log.d(TAG, "logout: nobody is logged in");
            return;
        }
        Log.i(TAG, "logout");
        // The request reads the token and auth token from CacheManager's cached user, which stays.
        NetworkManager.getInstance(context).sendGCMDeregistrationToVerified();
        SyncManagerService.stop();
        DBUserHelper.markLoggedIn(user.user_id, false);

        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(LoginActivity.INTENT_FLAG_LOGGING_OUT, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * @return the folder of the full-size photo files, relative to the image root
     */
    public static String getPhotoPath() {
        return PHOTO_PATH;
    }

    /**
     * Starts uploading the pending photos through PhotoUploadService. When the service is not
     * connected yet, it is bound and the upload starts once it connects.
     */
    public static void startPhotoUpload(PhotoUploadListener listener) {
        PhotoUploadService uploadService;
        synchronized (VerifiedMobileApplication.class) {
            uploadService = sUploadService;
            if (uploadService == null) {
                sPendingUploadListener = listener;
            }
        }
        if (uploadService != null) {
            uploadService.start(listener);
        } else {
            bindToUploaderService();
        }
    }

    /**
     * Binds PhotoUploadService with the application context. Only the first call binds.
     */
    public static synchronized void bindToUploaderService() {
        if (sIsBoundToUploaderService) {
            return;
        }
        Context context = getContext();
        Intent intent = new Intent(context, PhotoUploadService.class);
        sIsBoundToUploaderService = context.bindService(intent, sUploaderConnection, Context.BIND_AUTO_CREATE);
        if (!sIsBoundToUploaderService) {
            Log.e(TAG, "bindToUploaderService: PhotoUploadService could not be bound");
        }
    }
}
