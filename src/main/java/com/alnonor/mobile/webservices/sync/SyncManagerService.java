/*
 * Keeps the app's local Sugar ORM tables in step with the server by working through a shared queue
 * of sync types, one type at a time. For each type, the code reads the saved resume cursor, builds
 * a URL and sends the request from a single low-priority thread. The status-code callback passes
 * each page to an insert method, which deletes removed records and hands the rest to DBUpdater;
 * paginationResponse then either requests the next page or calls finished. finished stores the
 * type's timestamp and cursor in its SyncLog row, notifies listeners, drops the type from the
 * queue and moves on, adding a SyncLog pass whenever another type empties the queue. The first run
 * queues every type for a full download; later runs read the SyncLog feed, whose entries delete
 * records directly or queue the types that changed. Every static entry point shares the singleton,
 * the static queue and the listener map, and DBUpdater holds writes in per-type record caches
 * until harden saves them.
 */
package com.alnonor.mobile.webservices.sync;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.orm.SugarRecord;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.DBAccountHelper;
import com.alnonor.mobile.db.DBPhotoCategoryHelper;
import com.alnonor.mobile.db.DBPhotoContactsHelper;
import com.alnonor.mobile.db.DBPhotoHelper;
import com.alnonor.mobile.db.DBPhotoTagHelper;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.db.DBSyncLogHelper;
import com.alnonor.mobile.db.DBUserHelper;
import com.alnonor.mobile.db.DBWorkOrderHelper;
import com.alnonor.mobile.db.sugarorm.Account;
import com.alnonor.mobile.db.sugarorm.Photo;
import com.alnonor.mobile.db.sugarorm.PhotoCategory;
import com.alnonor.mobile.db.sugarorm.PhotoContactRelation;
import com.alnonor.mobile.db.sugarorm.PhotoTag;
import com.alnonor.mobile.db.sugarorm.PhotoTagsRelation;
import com.alnonor.mobile.db.sugarorm.Resource;
import com.alnonor.mobile.db.sugarorm.SyncLog;
import com.alnonor.mobile.db.sugarorm.User;
import com.alnonor.mobile.screens.uploadmanager.NetworkConnectionReceiver;
import com.alnonor.mobile.synclog.SyncLogObjectType;
import com.alnonor.mobile.tools.CacheManager;
import com.alnonor.mobile.utils.PaginationListener;
import com.alnonor.mobile.utils.UrlHelper;
import com.alnonor.mobile.webservices.NetworkManager;
import com.alnonor.mobile.webservices.models.AccountModel;
import com.alnonor.mobile.webservices.models.PaginationModel;
import com.alnonor.mobile.webservices.models.PhotoCategories;
import com.alnonor.mobile.webservices.models.PhotoCategoryModel;
import com.alnonor.mobile.webservices.models.PhotoContactModel;
import com.alnonor.mobile.webservices.models.PhotoModel;
import com.alnonor.mobile.webservices.models.PhotoTagModel;
import com.alnonor.mobile.webservices.models.PhotoTagsModel;
import com.alnonor.mobile.webservices.models.Photos;
import com.alnonor.mobile.webservices.models.Resources;
import com.alnonor.mobile.webservices.models.SyncLogModel;
import com.alnonor.mobile.webservices.models.UsersPaginated;
import com.alnonor.mobile.webservices.models.WorkOrder;
import com.alnonor.mobile.webservices.models.WorkOrderModel;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A lazily created singleton behind static entry points. It passes itself to every request it
 * sends as both the Volley error listener and the pagination listener, so both callbacks act on
 * the one queue and the instance state.
 */
public class SyncManagerService implements PaginationListener, Response.ErrorListener {
    public static final String TAG = "verified_sync";

    /**
     * Prefix for the IllegalArgumentException message thrown when a request is dispatched for a
     * type that has no request method.
     */
    private static final String LogTag = SyncManagerService.class.getSimpleName();
    /**
     * Listeners per type, held through weak references so a garbage-collected listener stops
     * receiving calls; its empty reference stays in the list until unregisterListener prunes it.
     * pageFinished and notifyListeners lock on this map while calling out.
     */
    public static final HashMap<SyncLogObjectType, List<WeakReference<OnSyncListener>>> OnSyncListeners = new HashMap<>();
    /**
     * Created on first use by getInstance; initQueue and start also store it here.
     */
    private static SyncManagerService instance = null;
    /**
     * Seconds since the epoch, set only when initQueue plans a first full sync. getNextUrl sends
     * it as the SyncLog timestamp while no SyncLog row exists, and processSyncLogs falls back to
     * it when a page yields no time.
     */
    private static long mSyncStarted;
    /**
     * how long to wait between checking for successful network requests
     */
    private final long mRetryDelayMiliseconds = 2000;
    // the queue of sync logs objects to retrieve
    private static ArrayList<SyncLogObjectType> syncQueue;
    // Database updating!
    private final DBUpdater mDatabaseUpdater = new DBUpdater();
    /**
     * like a global timestamp for the sync, we'll use the most recent timestamp
     * of any returned SyncLog object. This way we'll only grab what we need.
     */
    private long mMostRecentSyncTimestamp = 0;
    /**
     * used to mark the most recent SyncLog id for retrieval of stuff from last sync
     */
    private int mMaxSyncLogId;
    /**
     * Set by stopInstance and consumed by the next paginationResponse, which clears it and
     * requests no further page.
     */
    private boolean mAskedToStop;
    /**
     * True while the type at the head of the queue is being fetched; enqueue starts processing
     * only when this is false, so a call during a sync just adds to the queue.
     */
    boolean isRunning = false;
    /**
     * thread pool for reading and writing from database
     */
    private ThreadPoolExecutor threadPool;

    /**
     * Runs a SyncLog pass only; enqueue ignores the duplicate SyncLog that the one-argument form
     * then adds.
     */
    public static void doUpdate() {
        doUpdate(SyncLogObjectType.SyncLog);
    }

    /**
     * Does nothing until a SyncLog timestamp exists, that is, until a full sync has finished once.
     * If an earlier stop shut the pool down, the first enqueue rebuilds the queue through
     * initQueue, whose own entries go ahead of this type. When nothing is running, that enqueue
     * already starts processing, so start() normally returns at once.
     */
    public static void doUpdate(SyncLogObjectType type) {
        if (getLastSyncTimestamp(SyncLogObjectType.SyncLog) > 0) {
            enqueue(type);
            enqueue(SyncLogObjectType.SyncLog);
            start();
        }
    }

    public SyncManagerService() {
    }

    /**
     * Volley error path for every request. 401 and 403 log the user out and leave the queue alone.
     * Any other status, or an error with no network response, retries after two seconds through
     * syncNext, which restarts the type still at the head of the queue from its saved resume
     * cursor (Photo from cursor 0).
     */
    @Override
    public void onErrorResponse(VolleyError error) {

        if (error.networkResponse != null) {
            switch (error.networkResponse.statusCode) {
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                case HttpURLConnection.HTTP_FORBIDDEN:
                    Log.e(TAG, "got an error response: " + error.getLocalizedMessage() + " calling logout");
                    VerifiedMobileApplication.logout(VerifiedMobileApplication.getContext());
                    return;
            }
        }

        // The no-argument Handler binds to the looper of the thread running this callback.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (NetworkConnectionReceiver.isNetworkAvailable(VerifiedMobileApplication.getContext()))
                    syncNext();
                else {
                    // While no network is available the runnable reposts itself every two seconds,
                    // with no limit on attempts.
                    handler.postDelayed(this, mRetryDelayMiliseconds);
                }
            }
        }, mRetryDelayMiliseconds);
    }

    private void setThreadPool(ThreadPoolExecutor threadPool) {
        this.threadPool = threadPool;
    }

    /**
     * Appends without checking for duplicates, so a listener registered twice for a type is called
     * twice per event. Each type gets its own list, created on first registration.
     */
    public static void registerListener(OnSyncListener listener, SyncLogObjectType type) {

        List<WeakReference<OnSyncListener>> listeners;
        if (OnSyncListeners.containsKey(type)) {
            listeners = OnSyncListeners.get(type);
        } else {
            listeners = new ArrayList<>();
        }
        listeners.add(new WeakReference<>(listener));
        OnSyncListeners.put(type, listeners);
    }

    /**
     * Walks the list backwards so that removing by index never skips an element, and drops cleared
     * references on the way. A type whose list ends up empty is removed from the map.
     */
    public static void unregisterListener(OnSyncListener listener, SyncLogObjectType type) {
        if (OnSyncListeners.containsKey(type)) {
            List<WeakReference<OnSyncListener>> listeners = OnSyncListeners.get(type);
            if (listeners != null) {
                for (int i = listeners.size() - 1; i >= 0; i--) {
                    WeakReference<OnSyncListener> curr = listeners.get(i);
                    if (curr.get() == null || curr.get().equals(listener)) {
                        listeners.remove(i);
                    }
                }
                if (listeners.size() == 0) {
                    OnSyncListeners.remove(type);
                } else {
                    OnSyncListeners.put(type, listeners);
                }
            }
        }
    }

    /**
     * Returns the type's stored logged_at in seconds, or 0 when it has no SyncLog row; 0 is what
     * marks a type as never synced throughout this class.
     */
    public static long getLastSyncTimestamp(SyncLogObjectType type) {
        SyncLog loggable = DBSyncLogHelper.getSyncLogByObjectClass(type.getObjectClass());

        return loggable == null ? 0 : loggable.logged_at;
    }

    /**
     * The stored time only moves forward: with 1000 stored and 900 passed, logged_at stays 1000
     * while resume_cursor still becomes maxId. When both are 0, nothing is written, the cursor
     * included. The larger value is narrowed to int before saving.
     */
    private static void setLastSyncTimestamp(SyncLogObjectType type, long lastSyncTimestamp, int maxId) {
        SyncLog loggable = DBSyncLogHelper.getOrMakeSyncLogByObjectClass(type.getObjectClass());
        loggable.object_class = type.getObjectClass();

        if (Math.max(loggable.logged_at, lastSyncTimestamp) == 0) {
            Log.e(TAG, "Passed a zero timestamp?");
        } else {
            loggable.resume_cursor = maxId;

            loggable.logged_at = (int) Math.max(loggable.logged_at, lastSyncTimestamp);
            loggable.save();
        }

    }

    /**
     * Creates the singleton on the first call; later calls return the same object.
     */
    private static SyncManagerService getInstance() {
        if (instance != null) {
            return instance;
        } else {
            instance = new SyncManagerService();
            return instance;
        }
    }

    /**
     * initialize variables and get a queue ready for use
     */
    private static void initQueue() {
        // Rebuilds the queue from scratch: the instance is reset, gets a fresh thread pool, and
        // the queue is filled according to the stored SyncLog timestamps. The nested enqueue calls
        // find the new pool alive and do not re-enter here; if nothing is running, the first of
        // them starts processing.
        instance = getInstance();
        instance.reset();
        instance.setThreadPool(createThreadPool());

        // A SyncLog timestamp means a full sync has completed before, so only incremental work is
        // queued.
        if (getLastSyncTimestamp(SyncLogObjectType.SyncLog) > 0) {
            // if the initial photo load hasn't finished, restart it
            if (getLastSyncTimestamp(SyncLogObjectType.Photo) == 0)
                enqueue(SyncLogObjectType.Photo);
            else
                enqueue(SyncLogObjectType.SyncLog); // resume sync where we finished.

            // Resources already stored are announced to their listeners at once, without waiting
            // for the sync.
            if (getLastSyncTimestamp(SyncLogObjectType.Resource) > 0)
                instance.notifyListeners(SyncLogObjectType.Resource);
        } else { // we're firing for the first time, so set up a long sync :(
            // First run: the queue is worked from its head, so types download in the order added,
            // with Resource first and SyncLog last.
            enqueue(SyncLogObjectType.Resource);
            // Captured before the long download, in seconds. getNextUrl sends it as the SyncLog
            // timestamp because no SyncLog row exists yet.
            mSyncStarted = System.currentTimeMillis() / 1000;
            enqueue(SyncLogObjectType.WorkOrder);
            enqueue(SyncLogObjectType.PhotoCategory);
            enqueue(SyncLogObjectType.PhotoTag);
            enqueue(SyncLogObjectType.User);
            enqueue(SyncLogObjectType.Photo);
            enqueue(SyncLogObjectType.SyncLog);
        }

    }

    /**
     * One core thread, one maximum thread and an unbounded queue, so every task runs alone and in
     * submission order; requests and photo inserts never overlap. The one-second keep-alive only
     * affects threads above the core size, which this pool never has.
     */
    private static ThreadPoolExecutor createThreadPool() {

        BlockingQueue<Runnable> runnables = new LinkedBlockingQueue<>();
        // Sets the amount of time an idle thread waits before terminating
        final int KEEP_ALIVE_TIME = 1;
        // Sets the Time Unit to seconds
        TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
        ThreadPoolExecutor tpe = new ThreadPoolExecutor(1, 1, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, runnables);

        tpe.setThreadFactory(new ThreadFactory() {
            @Override
            public Thread newThread(@NonNull Runnable r) {
                Thread t = new Thread(r);
                t.setPriority(Thread.MIN_PRIORITY); // lowest priority!
                return t;
            }
        });
        // With an unbounded queue, execute is rejected only after shutdown; the handler logs,
        // shuts the executor down and the task is dropped.
        tpe.setRejectedExecutionHandler(new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                Log.e(TAG, "rejectedExecution");
                executor.shutdown();
            }
        });
        return tpe;
    }

    /**
     * Adds a type to the queue at most once and starts processing when idle. Many SyncLog entries
     * for one type therefore cause a single fetch of that type.
     */
    private static void enqueue(SyncLogObjectType type) {
        if (SyncLogObjectType.PhotoBatch.equals(type)) {
            return; // batches are never enqueued
        }
        // A pool shut down by stop() is replaced, so a later sync still has a thread to run on.
        if (syncQueue == null || instance.threadPool == null || instance.threadPool.isShutdown())
            initQueue();
        Log.d(TAG, String.format("enqueue(%1$s)", type.name()));
        if (!syncQueue.contains(type))
            syncQueue.add(type);
        // During a sync the new type waits, because syncNext only ever starts the head of the
        // queue.
        if (!instance.isRunning)
            instance.syncNext();
    }

    /**
     * Public entry point; a call while a sync is running is ignored. isRunning is set before
     * initQueue, so its enqueue calls only fill the queue, and the explicit syncNext here starts
     * the first type.
     */
    public static void start() {
        Log.i(TAG, "start");
        instance = getInstance();
        if (!instance.isRunning) {
            instance.reset();
            instance.isRunning = true;
            initQueue();
            instance.syncNext();
        }
    }

    /**
     * Peeks at the head without removing it. finished removes the type, and the error retry relies
     * on the failed type still being first. An empty queue stops the service.
     */
    private void syncNext() {
        if (syncQueue.size() > 0) {
            isRunning = true;
            start(syncQueue.get(0));
        } else {
            stop();
            isRunning = false;
        }
    }

    public static void stop() {
        getInstance().stopInstance();
    }

    /**
     * Shutting the pool down lets tasks already queued run but refuses new ones, and a later
     * enqueue sees the shutdown and builds a new pool. reset runs even when idle, so any stop
     * empties the queue and writes the updater's pending records.
     */
    private void stopInstance() {
        if (isRunning) {
            Log.d(TAG, "stopped");
            // The page already in flight still arrives; its paginationResponse sees this flag and
            // stops instead of requesting the next page.
            mAskedToStop = true;
            isRunning = false;
            if (threadPool != null)
                threadPool.shutdown();
        }
        reset();
    }

    /**
     * Replaces the static queue and empties the record caches; DBUpdater.clear saves any pending
     * records first.
     */
    private void reset() {
        syncQueue = new ArrayList<>();
        mDatabaseUpdater.clear();
    }

    /**
     * Photo always begins at cursor 0, since its cursor is never stored; other types resume where
     * their last page ended. A type with no URL is finished at once.
     */
    private void start(SyncLogObjectType type) {
        Log.d(TAG, String.format("start(%1$s)", type.name()));
        int resumeCursor = SyncLogObjectType.Photo.equals(type) ? 0 : getResumeCursor(type);
        String url = getNextUrl(type, resumeCursor);

        if (url != null)
            sendRequest(type, url, LogTag + "start(" + type.name() + ") is not supported");
        else
            finished(type); //we're done with this one...
    }

    /**
     * Returns 0 when the type has no SyncLog row, which means the first page.
     */
    private int getResumeCursor(SyncLogObjectType type) {
        SyncLog syncLog = DBSyncLogHelper.getSyncLogByObjectClass(type.getObjectClass());
        return syncLog == null ? 0 : syncLog.resume_cursor;
    }

    /**
     * Creates the type's SyncLog row when none exists, then stores the cursor and leaves logged_at
     * untouched.
     */
    private void setResumeCursor(SyncLogObjectType type, int cursor) {
        SyncLog syncLog = DBSyncLogHelper.getSyncLogByObjectClass(type.getObjectClass());
        if (syncLog == null) {
            syncLog = new SyncLog();
            syncLog.object_class = type.getObjectClass();
        }
        if (syncLog != null) {
            syncLog.resume_cursor = cursor;
            syncLog.save();
        }
    }

    /**
     * Fetches one page of the sync log feed. Results are handled only in onResponseWithStatusCode,
     * and responses whose code handleResponseCode rejects are dropped.
     */
    private void sendSyncLogRequest(String url) {
        NetworkManager.getInstance(VerifiedMobileApplication.getContext()).syncLogRequest("sync_logs", url, new Response.Listener<SyncLogModel>() {
            @Override
            public void onResponse(SyncLogModel response) {
                // handled in onResponseWithStatusCode
            }

            @Override
            public void onResponseWithStatusCode(SyncLogModel response, int statusCode) {
                if (!handleResponseCode(statusCode)) return;
                processSyncLogs(response);
            }
        }, this, this);
    }

    /**
     * Handles the sync logs response
     */
    private void processSyncLogs(SyncLogModel response) {
        // removed records are deleted right away, changed types are enqueued for retrieval
        long timestamp = Math.max(mSyncStarted, getLastSyncTimestamp(SyncLogObjectType.SyncLog)); // We must have a timestamp to see if we need to pick up any sync logs.
        // Raising the running maximum to this baseline first means finished stores at least the
        // time the pass started from.
        Log.d(TAG, "Got a /rest/sync response with " + response.result.Loggable.size() + " records in it");
        mMostRecentSyncTimestamp = Math.max(timestamp, mMostRecentSyncTimestamp);
        for (SyncLogModel.Result.LoggableClass loggable : response.result.Loggable) {
            try {
                // An IllegalArgumentException from any step skips only this entry; any other
                // exception is logged and the loop moves on to the next entry.
                SyncLogObjectType type = SyncLogObjectType.getObjectType(loggable.object_class.object_class);
                // Entries whose class maps to null, or to a type without a URL, are ignored and do
                // not raise the maximums below.
                if (type != null && doWeCare(type)) {
                    Log.v(TAG, String.format("%3$s %1$s: %2$d", type.name(), loggable.object_id, loggable.action));
                    // A removal is applied at once: the local row is deleted, the cached record is
                    // dropped without being saved, and the type's page listeners are told.
                    if ("remove".equals(loggable.action)) {
                        doDelete(type, loggable.object_id);
                        mDatabaseUpdater.deleteRecord(type, loggable.object_id);
                        pageFinished(type);
                    } else if (loggable.logged_at > getLastSyncTimestamp(type)) {
                        enqueue(type);
                    }
                    // The newest time and the highest log id across the pages become the SyncLog
                    // timestamp and resume cursor in finished.
                    mMostRecentSyncTimestamp = Math.max(mMostRecentSyncTimestamp, loggable.logged_at);
                    mMaxSyncLogId = Math.max(mMaxSyncLogId, loggable.id);
                }
            } catch (IllegalArgumentException e) {
                // skip this entry
            } catch (Exception e) {
                Log.e(TAG, "processSyncLogs", e);
            }
        }
        // A page with no usable entries and no baseline falls back to the first-run start time.
        if (mMostRecentSyncTimestamp == 0)
            mMostRecentSyncTimestamp = mSyncStarted;
    }

    /**
     * A type is handled only when getNextUrl builds a non-empty URL for it; types missing from
     * that switch give null.
     */
    private boolean doWeCare(SyncLogObjectType type) {
        return !TextUtils.isEmpty(getNextUrl(type, 0));
    }

    /**
     * Types without a case are left untouched.
     */
    private void doDelete(SyncLogObjectType type, int object_id) {
        switch (type) {
            case Photo:
                DBPhotoHelper.deletePhoto(object_id);
                break;
            case User:
                DBUserHelper.deleteUser(object_id);
                break;
            case PhotoTag:
                DBPhotoTagHelper.deletePhotoTag(object_id);
                break;
            case PhotoCategory:
                DBPhotoCategoryHelper.deletePhotoCategory(object_id);
                break;
            case WorkOrder:
                DBWorkOrderHelper.deleteWorkOrder(object_id);
                break;
            case Resource:
                DBResourceHelper.deleteResource(object_id);
                break;
        }
    }

    /**
     * Fetches one page of users; accepted responses go to insertUsers.
     */
    private void sendUsersRequest(String url) {
        NetworkManager.getInstance(VerifiedMobileApplication.getContext()).usersRequest("users", url, new Response.Listener<UsersPaginated>() {

            @Override
            public void onResponse(UsersPaginated response) {
                // handled in onResponseWithStatusCode
            }

            @Override
            public void onResponseWithStatusCode(UsersPaginated response, int statusCode) {
                if (!handleResponseCode(statusCode)) return;
                insertUsers(response);
            }
        }, this, this);
    }

    /**
     * Deletes removed users and collects created or updated ones, then upserts the collected ones
     * with canAssign true after the page listeners have run.
     */
    private void insertUsers(UsersPaginated response) {
        int timestamp = 0;
        List<PhotoContactModel> usersToAdd = new ArrayList<>();
        try {
            // An exception anywhere in the page is logged and ends processing of that page, so
            // neither pageFinished nor addUsers runs for it.
            for (UsersPaginated.Result.LoggableClass loggable : response.result.Loggable) {
                if (loggable != null) { // the result array may contain nulls
                    // Ids below 1 are skipped. Valid ids are copied onto the model below because
                    // the user's id comes from the loggable.
                    if (loggable.object_id < 1) {
                        Log.wtf(TAG, "loggable with invalid object_id");
                        continue;
                    }
                    PhotoContactModel photoContactModel = loggable.object;
                    Log.v(TAG, String.format("%1$s %2$s %3$d", loggable.action, "User", loggable.object_id));
                    timestamp = Math.max(timestamp, loggable.logged_at);
                    if ("remove".equals(loggable.action)) { // this object has been removed
                        DBUserHelper.deleteUser(loggable.object_id);
                        mDatabaseUpdater.deleteRecord(SyncLogObjectType.User, loggable.object_id);
                    } else if (photoContactModel != null && ("create".equals(loggable.action) || "update".equals(loggable.action))) { // this object exists on the server
                        photoContactModel.id = loggable.object_id; // the id is taken from the loggable
                        usersToAdd.add(photoContactModel);
                    }
                }
            }

            pageFinished(SyncLogObjectType.User);

            // canAssign true marks users that come from the user feed itself; users found inside
            // photos and work orders are added with false.
            mDatabaseUpdater.addUsers(usersToAdd, true);
        } catch (Exception e) {
            Log.e(TAG, "unknown error", e);
        }
    }

    /**
     * Resources bypass DBUpdater: each row is found by resource id or created, stamped with the
     * current time in seconds, and the whole page is saved in one transaction.
     */
    private void insertResource(Resources response) {
        List<Resource> resourcesToSave = new ArrayList<>();
        for (Resources.Result.ResourceList resource : response.result.Resource) {
            Resource resourceRecord = DBResourceHelper.getResourceById(resource.id);
            if (resourceRecord == null) {
                resourceRecord = new Resource();
            }
            resourceRecord.sync_date = (int) (System.currentTimeMillis() / 1000);
            resourceRecord.account_type_id = resource.account_type_id;
            resourceRecord.language_id = resource.language_id;
            resourceRecord.resource_id = resource.id;
            resourceRecord.resource_name = resource.resource_key;
            resourceRecord.resource_value = resource.resource_value;

            resourcesToSave.add(resourceRecord);
        }
        pageFinished(SyncLogObjectType.Resource);
        SugarRecord.saveInTx(resourcesToSave);
    }

    /**
     * The page is queued on the sync thread pool behind any request already submitted, so it runs
     * on the pool thread in submission order.
     */
    private void insertPhotos(final Photos response) {
        threadPool.execute(new Runnable() {

            @Override
            public void run() {
                List<PhotoModel> photosToInsert = new ArrayList<>();

                // An empty or missing page still counts as a finished page for the listeners.
                if (response == null || response.result == null || response.result.Photo == null || response.result.Photo.size() == 0) {
                    pageFinished(SyncLogObjectType.Photo);
                    return;
                }
                for (PhotoModel photoModel : response.result.Photo) {
                    // Photos marked deleted, or whose filetype does not contain jpeg, are removed
                    // locally and from the cache instead of being stored.
                    if (photoModel.date_deleted > 0 || !photoModel.filetype.contains("jpeg")) {
                        DBPhotoHelper.deletePhoto(photoModel.id);
                        mDatabaseUpdater.deleteRecord(SyncLogObjectType.Photo, photoModel.id);
                    } else
                        photosToInsert.add(photoModel);
                }

                mDatabaseUpdater.addPhotos(photosToInsert);

                pageFinished(SyncLogObjectType.Photo);
            }
        });
    }

    /**
     * Returns true only for 200, 201 and 202. 401 and 403 also log the user out; any other code
     * returns false without logging, and the callers then drop the response.
     */
    private boolean handleResponseCode(int responseCode) {
        switch (responseCode) {
            case HttpURLConnection.HTTP_UNAUTHORIZED:
            case HttpURLConnection.HTTP_FORBIDDEN:
                Log.e(TAG, "got an error response code: (" + responseCode + "). calling logout");

                VerifiedMobileApplication.logout(VerifiedMobileApplication.getContext());
                return false;
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_CREATED:
            case HttpURLConnection.HTTP_ACCEPTED:
                return true;
        }
        return false;
    }

    /**
     * Fetches one page of resources; accepted responses go to insertResource.
     */
    private void sendResourcesRequest(String url) {
        NetworkManager.getInstance(VerifiedMobileApplication.getContext()).resourcesRequest("resources", url,
                new Response.Listener<Resources>() {
                    @Override
                    public void onResponse(Resources response) {
                        // handled in onResponseWithStatusCode
                    }

                    @Override
                    public void onResponseWithStatusCode(Resources response, int statusCode) {
                        if (!handleResponseCode(statusCode)) return;
                        insertResource(response);
                    }
                },
                this, this);
    }

    /**
     * Fetches one page of photos; accepted responses go to insertPhotos on the pool thread.
     */
    private void sendPhotosRequest(String url) {
        NetworkManager.getInstance(VerifiedMobileApplication.getContext()).photosRequest("photos", url,
                new Response.Listener<Photos>() {
                    @Override
                    public void onResponse(Photos response) {
                        // handled in onResponseWithStatusCode
                    }

                    @Override
                    public void onResponseWithStatusCode(Photos response, int statusCode) {
                        if (!handleResponseCode(statusCode)) return;
                        insertPhotos(response);
                    }
                },
                this, this);
    }

    /**
     * Called with each page's pagination. Photo pages carry their next position in next, other
     * types in nextCursor, and a missing pagination counts as 0, meaning no more pages. Example: a
     * User page with nextCursor 57 stores 57 as the resume cursor and requests the page at 57; a
     * later page with 0 calls finished(User).
     */
    @Override
    public void paginationResponse(SyncLogObjectType type, PaginationModel.Pagination pagination) {

        int nextCursor = pagination == null ? 0 : SyncLogObjectType.Photo.equals(type) ? pagination.next : pagination.nextCursor;

        // save the next cursor so the sync can resume from it
        if (!SyncLogObjectType.Photo.equals(type))
            setResumeCursor(type, nextCursor);

        // A stop request ends the chain here; the cursor just saved lets a later start resume from
        // this point.
        if (mAskedToStop) {
            mAskedToStop = false;
            isRunning = false;
        } else if (nextCursor == 0) {
            Log.d(TAG, type + " finished");
            finished(type);
        } else {
            Log.v(TAG, type + " nextCursor: " + nextCursor);
            String url = getNextUrl(type, SyncLogObjectType.Photo.equals(type) ? pagination.next : pagination.nextCursor);

            if (url == null) { // We have a nextPage set, but no implemented getNextUrl.
                Log.d(TAG, "Bailing out because I got a null URL for " + type.name());
                finished(type);
            } else {
                sendRequest(type, url, LogTag + "paginationResponse does not support " + type.name());
            }
        }
    }

    /**
     * Runs the request for the given type on the thread pool.
     */
    private void sendRequest(final SyncLogObjectType type, final String url, final String detailMessage) {
        // Logs the URL, then queues the dispatch on the single pool thread; the response callbacks
        // do the rest.
        Log.d(TAG, url);
        threadPool.execute(getRequestThread(type, url, detailMessage));
    }

    /**
     * Maps the type to its request method. Types with no case, such as Account or PhotoBatch,
     * throw IllegalArgumentException with the given message on the pool thread.
     */
    @NonNull
    private Runnable getRequestThread(final SyncLogObjectType type, final String url, final String detailMessage) {
        return new Runnable() {
            @Override
            public void run() {
                switch (type) {
                    case User:
                        sendUsersRequest(url);
                        break;
                    case PhotoTag:
                        sendPhotoTagsRequest(url);
                        break;
                    case PhotoCategory:
                        sendPhotoCategoriesRequest(url);
                        break;
                    case Photo:
                        sendPhotosRequest(url);
                        break;
                    case WorkOrder:
                        sendWorkordersRequest(url);
                        break;
                    case SyncLog:
                        sendSyncLogRequest(url);
                        break;
                    case Resource:
                        sendResourcesRequest(url);
                        break;
                    default:
                        throw new IllegalArgumentException(detailMessage);
                }
            }
        };
    }

    /**
     * Hardens pending records, so listeners that read the database after a page find what has been
     * queued so far, then calls onSyncPageComplete on each live listener. An exception from any
     * listener is logged and the remaining listeners are skipped.
     */
    private void pageFinished(SyncLogObjectType type) {
        try {
            mDatabaseUpdater.harden(false);
            synchronized (OnSyncListeners) {
                if (OnSyncListeners.containsKey(type)) {
                    List<WeakReference<OnSyncListener>> listeners = OnSyncListeners.get(type);
                    if (listeners != null) {
                        for (WeakReference<OnSyncListener> listener : listeners) {
                            OnSyncListener myListener = listener.get();
                            if (myListener != null)
                                myListener.onSyncPageComplete(type);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "pageFinished", e);
        }
    }

    /**
     * Fetches one page of photo tags; accepted responses go to insertTags.
     */
    private void sendPhotoTagsRequest(String url) {
        NetworkManager.getInstance(VerifiedMobileApplication.getContext()).photoTagsRequest("photo_tags", url, new Response.Listener<PhotoTagsModel>() {

            @Override
            public void onResponse(PhotoTagsModel response) {
                // handled in onResponseWithStatusCode
            }

            @Override
            public void onResponseWithStatusCode(PhotoTagsModel response, int statusCode) {
                if (!handleResponseCode(statusCode)) return;
                insertTags(response);
            }
        }, this, this);
    }

    /**
     * Fetches one page of photo categories; accepted responses go to insertPhotoCategories.
     */
    private void sendPhotoCategoriesRequest(String url) {
        NetworkManager.getInstance(VerifiedMobileApplication.getContext()).photoCategoriesRequest("photo_categories", url,
                new Response.Listener<PhotoCategories>() {

                    @Override
                    public void onResponse(PhotoCategories response) {
                        // handled in onResponseWithStatusCode
                    }

                    @Override
                    public void onResponseWithStatusCode(PhotoCategories response, int statusCode) {
                        if (!handleResponseCode(statusCode)) return;
                        insertPhotoCategories(response);
                    }
                },
                this, this);
    }

    /**
     * Skips entries that are null or have an object_id below 1. Removals delete the tag locally,
     * create and update collect it, and any other action is ignored.
     */
    private void insertTags(PhotoTagsModel response) {
        List<PhotoTagModel> tagsToInsert = new ArrayList<>();
        int timestamp = 0;
        for (PhotoTagsModel.Result.LoggableClass loggable : response.result.Loggable) {
            if (loggable != null && loggable.object_id >= 1) {
                Log.v(TAG, String.format("%1$s %2$s %3$d", loggable.action, "Tag", loggable.object_id));
                PhotoTagModel photoTagModel = loggable.object;
                timestamp = Math.max(timestamp, loggable.logged_at);
                if ("remove".equals(loggable.action)) {// this object has been removed
                    DBPhotoTagHelper.deletePhotoTag(loggable.object_id);
                    mDatabaseUpdater.deleteRecord(SyncLogObjectType.PhotoTag, loggable.object_id);
                } else if (photoTagModel != null && ("create".equals(loggable.action) || "update".equals(loggable.action))) // this object exists on the server
                {
                    tagsToInsert.add(photoTagModel);
                }
            }
        }

        pageFinished(SyncLogObjectType.PhotoTag);

        // Tags from the tag feed are marked assignable; addTags leaves can_assign alone when
        // passed false, as it is for tags found inside photos.
        mDatabaseUpdater.addTags(tagsToInsert, true);
    }

    /**
     * Applies the same rules as insertTags, for photo categories.
     */
    private void insertPhotoCategories(PhotoCategories response) {
        int timestamp = 0;
        List<PhotoCategoryModel> categoriesToInsert = new ArrayList<>();
        for (PhotoCategories.Result.LoggableClass loggable : response.result.Loggable) {
            if (loggable != null && loggable.object_id >= 1) {
                PhotoCategoryModel object = loggable.object;
                Log.v(TAG, String.format("%1$s, %2$s, %3$d", loggable.action, "Category", loggable.object_id));
                timestamp = Math.max(timestamp, loggable.logged_at);
                if ("remove".equals(loggable.action)) { // this object has been removed
                    DBPhotoCategoryHelper.deletePhotoCategory(loggable.object_id);
                    mDatabaseUpdater.deleteRecord(SyncLogObjectType.PhotoCategory, loggable.object_id);
                } else if (object != null && ("create".equals(loggable.action) || "update".equals(loggable.action)))  // this object exists on the server
                {
                    categoriesToInsert.add(object);
                }
            }
        }

        pageFinished(SyncLogObjectType.PhotoCategory);

        // canAssign is true here; addCategories also grants it to categories of the current
        // account when called with false.
        mDatabaseUpdater.addCategories(categoriesToInsert, true);
    }

    /**
     * A work order counts as removed when the action is remove or its object has date_deleted set.
     * photosModified collects the results of deleteWorkOrder, and when any of them is true the
     * Photo listeners also get onSyncTypeFinished.
     */
    private void insertWorkorders(WorkOrder response) {
        List<WorkOrderModel> workOrdersToSave = new ArrayList<>();
        boolean photosModified = false;
        int timestamp = 0;
        for (WorkOrder.Result.LoggableClass loggable : response.result.Loggable) {
            if (loggable != null && loggable.object_id >= 1) {
                WorkOrderModel object = loggable.object;
                timestamp = Math.max(timestamp, loggable.logged_at);
                Log.v(TAG, String.format("%1$s, %2$s, %3$d", loggable.action, "Photo Set", loggable.object_id));
                if ("remove".equals(loggable.action) || (object != null && object.date_deleted > 0)) {
                    photosModified |= DBWorkOrderHelper.deleteWorkOrder(loggable.object_id);// this object has been removed
                    mDatabaseUpdater.deleteRecord(SyncLogObjectType.WorkOrder, loggable.object_id);
                } else if (object != null && ("create".equals(loggable.action) || "update".equals(loggable.action))) {// this object exists on the server
                    workOrdersToSave.add(loggable.object);
                }
            }
        }
        // Queued before pageFinished, whose harden then writes them, so the page listeners find
        // this page's work orders.
        mDatabaseUpdater.addWorkorders(workOrdersToSave, true);

        if (photosModified) {
            notifyListeners(SyncLogObjectType.Photo);
        }

        pageFinished(SyncLogObjectType.WorkOrder);
    }

    /**
     * SyncLog stores the newest log time seen (or now when none) with the highest log id as its
     * resume cursor, which start(SyncLog) later passes as the cursor. Other types store the
     * current time with their saved cursor. setLastSyncTimestamp keeps the larger time, so with
     * 1400 stored and 1500 seen, the row becomes 1500.
     */
    private void finished(SyncLogObjectType type) {
        Log.d(TAG, "finished: " + type.name());
        if (SyncLogObjectType.SyncLog.equals(type)) {
            if (mMostRecentSyncTimestamp > 0) {
                setLastSyncTimestamp(type, mMostRecentSyncTimestamp, mMaxSyncLogId);
                mMostRecentSyncTimestamp = 0;
            } else {
                setLastSyncTimestamp(type, System.currentTimeMillis() / 1000, mMaxSyncLogId);
            }
        } else {
            setLastSyncTimestamp(type, System.currentTimeMillis() / 1000, getResumeCursor(type));
        }

        notifyListeners(type);

        // Removes every occurrence of the type, though enqueue keeps at most one.
        syncQueue.removeAll(Collections.singletonList(type));
        // When another type empties the queue, a SyncLog pass is added, so every sync ends with
        // one. enqueue does not start it, because isRunning is still true at this point.
        if (!type.equals(SyncLogObjectType.SyncLog) && syncQueue.size() == 0)
            enqueue(SyncLogObjectType.SyncLog);

        // When nothing is left, harden(true) writes the pending records and empties the caches
        // before stop.
        isRunning = syncQueue.size() > 0;
        mDatabaseUpdater.harden(!isRunning);

        if (isRunning)
            syncNext();
        else
            stop();
    }

    /**
     * Works like pageFinished but calls onSyncTypeFinished; listener failures are logged at debug
     * level.
     */
    private void notifyListeners(SyncLogObjectType type) {
        try {
            mDatabaseUpdater.harden(false);
            synchronized (OnSyncListeners) {
                if (OnSyncListeners.containsKey(type)) {
                    List<WeakReference<OnSyncListener>> listeners = OnSyncListeners.get(type);
                    if (listeners != null) {
                        for (WeakReference<OnSyncListener> listener : listeners) {
                            OnSyncListener myListener = listener.get();
                            if (myListener != null)
                                myListener.onSyncTypeFinished(type);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "notifyListeners", e);
        }
    }

    /**
     * Fetches one page of work orders; accepted responses go to insertWorkorders.
     */
    private void sendWorkordersRequest(String url) {
        NetworkManager.getInstance(VerifiedMobileApplication.getContext()).workordersRequest("photo_sets", url,
                new Response.Listener<WorkOrder>() {

                    @Override
                    public void onResponse(WorkOrder response) {
                        // handled in onResponseWithStatusCode
                    }

                    @Override
                    public void onResponseWithStatusCode(WorkOrder response, int statusCode) {
                        if (!handleResponseCode(statusCode)) return;
                        insertWorkorders(response);
                    }
                },
                this, this);
    }

    /**
     * Each type's timestamp is its own last sync time in seconds; SyncLog with no row yet uses
     * mSyncStarted. Photo passes its stored timestamp as a long, and Resource adds the current
     * user's locale. Types outside the switch return null, which start and paginationResponse
     * treat as finished and doWeCare as not handled.
     */
    private String getNextUrl(SyncLogObjectType type, int nextCursor) {

        int timestamp = (int) getLastSyncTimestamp(type);

        if (timestamp == 0 && type.equals(SyncLogObjectType.SyncLog))
            timestamp = (int) mSyncStarted;
        String url = null;
        switch (type) {
            case User:
                url = UrlHelper.getUsersUrl(nextCursor, type.getPageSize(), timestamp);
                break;
            case PhotoTag:
                url = UrlHelper.getPhotoTagsUrl(nextCursor, type.getPageSize(), timestamp);
                break;
            case PhotoCategory:
                url = UrlHelper.getPhotoCategoriesUrl(nextCursor, type.getPageSize(), timestamp);
                break;
            case Photo:
                url = UrlHelper.getPhotos(nextCursor, type.getPageSize(), UrlHelper.PhotoScope.All, getLastSyncTimestamp(SyncLogObjectType.Photo));
                break;
            case WorkOrder:
                url = UrlHelper.getWorkOderUrl(nextCursor, type.getPageSize(), timestamp);
                break;
            case SyncLog:
                url = UrlHelper.getSyncLogsUrl(nextCursor, type.getPageSize(), timestamp);
                break;
            case Resource:
                url = UrlHelper.getResourcesUrl(nextCursor, type.getPageSize(),
                        DBResourceHelper.getCurrentUserLanguageLocaleString(),
                        timestamp);
                break;
        }
        return url;
    }

    /**
     * Registered per type through registerListener and called on whichever thread processed the
     * page or finished the type.
     */
    public interface OnSyncListener {
        /*
         * called when all pages of the given type have been synced
         */
        void onSyncTypeFinished(SyncLogObjectType type);

        /*
         * called after each page of the given type has been processed
         */
        void onSyncPageComplete(SyncLogObjectType type);
    }

    /**
     * Holds Sugar ORM writes during a sync. Each record is looked up first in a per-type LRU
     * cache, then in the database, then created. It is queued in mRecordsToSave the first time it
     * is cached or when copyProperties returns true, and harden writes the queue in one
     * transaction.
     */
    class DBUpdater {
        /**
         * Entries per type cache; RecordCache saves whatever it evicts.
         */
        private static final int DEFAULT_CACHE_SIZE = 60;
        /**
         * Caches keyed by sync type; a type not set up in clear gets one on its first
         * insertRecord.
         */
        HashMap<SyncLogObjectType, RecordCache> mRecordTree;
        /**
         * A set, so queuing an object already present has no effect. harden takes a copy and
         * empties it under this object's lock.
         */
        final HashSet<SugarRecord> mRecordsToSave = new HashSet<>();


        public DBUpdater() {
            clear();
        }

        /**
         * Pending records are written first. The old caches are then dropped whole, which does not
         * call RecordCache.entryRemoved, so only records in mRecordsToSave reach the database
         * here.
         */
        public void clear() {
            if (mRecordsToSave.size() > 0)
                harden(false);
            mRecordTree = new HashMap<>();
            SyncLogObjectType[] types = new SyncLogObjectType[]{SyncLogObjectType.WorkOrder, SyncLogObjectType.PhotoCategory,
                    SyncLogObjectType.PhotoTag, SyncLogObjectType.User, SyncLogObjectType.Account, SyncLogObjectType.Photo};
            for (SyncLogObjectType type : types) {
                mRecordTree.put(type, new RecordCache(DEFAULT_CACHE_SIZE));
            }
        }

        /**
         * The copy and clear happen under the lock, so records queued during the save wait for the
         * next call. Errors are logged and not rethrown.
         */
        public void harden(boolean andClear) {
            try {
                List<SugarRecord> tmp;

                synchronized (mRecordsToSave) {
                    tmp = new ArrayList<>(mRecordsToSave);
                    mRecordsToSave.clear();
                }

                if (tmp.size() > 0) {
                    Log.v(TAG, "hardening " + tmp.size() + " records to the database");
                    SugarRecord.saveInTx(new ArrayList<>(tmp));
                }
                if (andClear)
                    clear();
            } catch (Exception e) {
                Log.d(TAG, "DBUpdater.harden()", e);
            }
        }

        /**
         * Works photo by photo: the related work order, categories, tags and users are gathered
         * into maps keyed by id, so repeats within one photo collapse. They are upserted with
         * canAssign false before the photo itself is built.
         */
        public void addPhotos(List<PhotoModel> photos) {
            harden(false);

            for (PhotoModel photoModel : photos) {
                final HashMap<Integer, WorkOrderModel> workordersToAdd = new HashMap<>();
                final HashMap<Integer, PhotoCategoryModel> categoriesToAdd = new HashMap<>();
                final HashMap<Integer, PhotoTagModel> tagsToAdd = new HashMap<>();
                final HashMap<Integer, PhotoContactModel> usersToAdd = new HashMap<>();

                gleanPhotoSubEntities(workordersToAdd, categoriesToAdd, tagsToAdd, usersToAdd, photoModel);

                addWorkorders(new ArrayList<>(workordersToAdd.values()), false);

                addCategories(new ArrayList<>(categoriesToAdd.values()), false);

                addTags(new ArrayList<>(tagsToAdd.values()), false);

                addUsers(new ArrayList<>(usersToAdd.values()), false);

                initializePhoto(photoModel);
            }
        }

        /**
         * Only a photo not yet in the cache is built; one already cached during this run is left
         * as it is. A new Photo is saved at once so it has an id, and its lifecycle is set
         * afterwards, so that value is written when the queued record is saved.
         */
        private void initializePhoto(PhotoModel photoModel) {

            Photo photo = (Photo) getRecord(SyncLogObjectType.Photo, photoModel.id);
            if (photo == null) {
                photo = DBPhotoHelper.getPhotoById(photoModel.id);
                if (photo == null) {
                    photo = new Photo();
                    photo.save();
                    photo.photolifecycle = Photo.LIFECYCLE_ACKNOWLEDGED;
                }

                // copy the server fields onto the record
                photo.copyProperties(photoModel);

                try {
                    photo.sync_date = (int) (System.currentTimeMillis() / 1000);

                    // The photo is not cached yet, so insertRecord queues it and the harden below
                    // writes it.
                    insertRecord(SyncLogObjectType.Photo, photoModel.id, photo);

                    harden(false); // save pending records before building the relations

                    gleanPhotoTagRelations(photoModel.tags, photo);

                    gleanPhotoContactRelations(photoModel.photo_contact, photo);
                } catch (Exception e) {
                    Log.e(TAG, "initializePhoto", e);
                }
            }
        }

        /**
         * Returns true only when the record was newly queued.
         */
        private boolean addRecordToSave(SugarRecord record) {
            return !mRecordsToSave.contains(record) && mRecordsToSave.add(record);
        }

        /**
         * Deletes the photo's existing contact relations and rebuilds them from the list. Each
         * user is found in the cache, then in the database, and otherwise is created from the
         * nested user model and saved at once.
         */
        private void gleanPhotoContactRelations(List<PhotoModel.UserContact> assignedUsers, Photo photo) {

            DBPhotoContactsHelper.deletePhotoContactsByPhotoId(photo.photo_id);
            int myUserId = CacheManager.getInstance(VerifiedMobileApplication.getContext()).getUserID();

            for (PhotoModel.UserContact userContact : assignedUsers) {

                User user = (User) getRecord(SyncLogObjectType.User, userContact.user_id);

                if (user == null) {
                    user = DBUserHelper.getUserById(userContact.user_id);
                }

                if (user == null) {
                    user = new User(userContact.user, false);
                    user.save();
                }

                insertRecord(SyncLogObjectType.User, user.user_id, user);

                // Writes the queued user before the relation that points to it is queued.
                harden(false);

                PhotoContactRelation photoContactRelation = new PhotoContactRelation(photo, user);
                addRecordToSave(photoContactRelation);


                // When the current user is among the contacts, the photo is flagged and saved
                // directly.
                if (user.user_id == myUserId) {
                    // the current user is assigned to this photo
                    photo.is_assigned = 1;
                    photo.save();
                }
            }
        }

        /**
         * Deletes the photo's tag relations first, so a null tag list leaves the photo with none.
         * A missing tag is created and saved at once, because the relation stores its primary key
         * from getId.
         */
        private void gleanPhotoTagRelations(List<PhotoTagModel> tags, Photo photo) {
            if (photo == null)
                return;
            PhotoTagsRelation.deletePhotoTagsByPhotoId(photo.photo_id);
            if (tags == null)
                return;

            for (PhotoTagModel photoTagModel : tags) {
                PhotoTag photoTag = (PhotoTag) getRecord(SyncLogObjectType.PhotoTag, photoTagModel.id);
                if (photoTag == null) {
                    photoTag = DBPhotoTagHelper.getPhotoTagById(photoTagModel.id);
                }
                if (photoTag == null) {
                    photoTag = new PhotoTag(photoTagModel);
                    photoTag.save();
                }

                insertRecord(SyncLogObjectType.PhotoTag, photoTag.photo_tag_id, photoTag);

                PhotoTagsRelation photoTagsRelation = new PhotoTagsRelation();
                photoTagsRelation.tag_pk = photoTag.getId();
                photoTagsRelation.photo_pk = photo.getId();

                addRecordToSave(photoTagsRelation);
            }
        }

        /**
         * Fills the maps passed in; a later entry with the same id replaces an earlier one.
         */
        private void gleanPhotoSubEntities(HashMap<Integer, WorkOrderModel> workordersToAdd,
                                           HashMap<Integer, PhotoCategoryModel> categoriesToAdd,
                                           HashMap<Integer, PhotoTagModel> tagsToAdd,
                                           HashMap<Integer, PhotoContactModel> usersToAdd,
                                           PhotoModel photo) {
            // photos without a work order fall back to the creator account's misc photo set
            if (photo.workorder == null && photo.created_by != null && photo.created_by.account != null) {
                // The fallback lookup uses misc_photoset_id; when no such work order is stored,
                // the photo keeps no work order.
                com.alnonor.mobile.db.sugarorm.WorkOrder dbWorkorder = DBWorkOrderHelper.getWorkOrderById(photo.created_by.account.misc_photoset_id);
                if (dbWorkorder != null)
                    photo.workorder = new WorkOrderModel(dbWorkorder);
            }

            if (photo.workorder != null) {
                workordersToAdd.put(photo.workorder.id, photo.workorder);
            }
            if (photo.category != null) {
                // Categories are keyed by the photo's category_id and subcategory_id fields, not
                // by the nested models' ids.
                categoriesToAdd.put(photo.category_id, photo.category);
            }
            if (photo.subcategory != null) {
                categoriesToAdd.put(photo.subcategory_id, photo.subcategory);
            }
            if (photo.created_by != null) {
                usersToAdd.put(photo.created_by.id, photo.created_by);
            }
            if (photo.tags != null)
                for (PhotoTagModel tag : photo.tags) {
                    if (tag != null)
                        tagsToAdd.put(tag.id, tag);
                }

            // Users named in photo_contact and in photo_relationship are both stored as users.
            if (photo.photo_contact != null) {
                for (PhotoModel.UserContact userContact : photo.photo_contact) {
                    if (userContact != null && userContact.user != null)
                        usersToAdd.put(userContact.user.id, userContact.user);
                }
            }

            if (photo.photo_relationship != null) {
                for (PhotoModel.UserContact userContact : photo.photo_relationship) {
                    if (userContact != null && userContact.user != null)
                        usersToAdd.put(userContact.user.id, userContact.user);
                }
            }

        }

        /**
         * Reuses the cached or stored tag, or else a new one. copyProperties returning true queues
         * it, and insertRecord queues it when first cached. can_assign is set after queuing; the
         * queued object is the same one, so the flag is written when it is saved.
         */
        public void addTags(List<PhotoTagModel> tags, boolean canAssign) {
            for (PhotoTagModel tag : tags) {
                PhotoTag photoTag = (PhotoTag) getRecord(SyncLogObjectType.PhotoTag, tag.id);
                if (photoTag == null) {
                    photoTag = DBPhotoTagHelper.getPhotoTagById(tag.id);
                    if (photoTag == null)
                        photoTag = new PhotoTag();
                }
                if (photoTag.copyProperties(tag))
                    addRecordToSave(photoTag);
                insertRecord(SyncLogObjectType.PhotoTag, tag.id, photoTag);
                if (canAssign)
                    photoTag.can_assign = 1;
            }
        }

        /**
         * Hardens first, then collects each work order's creator and account by id, giving a
         * creator without an account the work order's account. Accounts are added before users, so
         * addUsers can link them from the cache. Work orders are queued only when copyProperties
         * returns true.
         */
        public void addWorkorders(List<WorkOrderModel> workOrdersToSave, boolean canAssign) {
            final HashMap<Integer, PhotoContactModel> usersToInsert = new HashMap<>();
            final HashMap<Integer, AccountModel> accountsToInsert = new HashMap<>();
            final Collection<SugarRecord> workordersToSave = new ArrayList<>();

            harden(false);

            for (WorkOrderModel workOrderModel : workOrdersToSave) {
                if (workOrderModel.created_by != null) {
                    if (workOrderModel.created_by.account == null)
                        workOrderModel.created_by.account = workOrderModel.account;
                    usersToInsert.put(workOrderModel.created_by.id, workOrderModel.created_by);
                }
                if (workOrderModel.account != null) {
                    accountsToInsert.put(workOrderModel.account.id, workOrderModel.account);
                }
                // Nothing in this class caches work orders, so this lookup falls through to the
                // database.
                com.alnonor.mobile.db.sugarorm.WorkOrder workOrder = (com.alnonor.mobile.db.sugarorm.WorkOrder) getRecord(SyncLogObjectType.WorkOrder, workOrderModel.id);
                if (workOrder == null) {
                    workOrder = DBWorkOrderHelper.getWorkOrderById(workOrderModel.id);
                    if (workOrder == null)
                        workOrder = new com.alnonor.mobile.db.sugarorm.WorkOrder();
                }
                if (workOrder.copyProperties(workOrderModel, canAssign))
                    workordersToSave.add(workOrder);
            }

            addAccounts(new ArrayList<>(accountsToInsert.values()));
            addUsers(new ArrayList<>(usersToInsert.values()), false);
            addRecordsToSave(workordersToSave);
        }

        /**
         * Skips null models. insertRecord queues an account the first time it is cached, and
         * copyProperties returning true queues it too; the set keeps it only once.
         */
        private void addAccounts(List<AccountModel> accountModels) {
            for (AccountModel accountModel : accountModels) {
                if (accountModel != null) {
                    Account account = (Account) getRecord(SyncLogObjectType.Account, accountModel.id);
                    if (account == null) {
                        account = DBAccountHelper.getAccountById(accountModel.id);
                        if (account == null)
                            account = new Account();
                    }
                    insertRecord(SyncLogObjectType.Account, accountModel.id, account);

                    if (account.copyProperties(accountModel))
                        addRecordToSave(account);
                }
            }
        }

        /**
         * Each user is found or created, its nested account is added first, and the user is queued
         * when copyProperties returns true. A user left without an account is linked to the cached
         * account for account_id, which gives null when that account is not cached.
         */
        public void addUsers(List<PhotoContactModel> userModels, boolean canAssign) {
            HashMap<Integer, User> usersToInsert = new HashMap<>();

            harden(false);
            for (PhotoContactModel userModel : userModels) {
                User user = (User) getRecord(SyncLogObjectType.User, userModel.id);
                if (user == null) {
                    user = DBUserHelper.getUserById(userModel.id);
                    if (user == null)
                        user = new User();
                }
                if (userModel.account != null)
                    addAccounts(Collections.singletonList(userModel.account));
                if (user.copyProperties(userModel, canAssign))
                    usersToInsert.put(user.user_id, user);

                if (user.account == null)
                    user.account = (Account) getRecord(SyncLogObjectType.Account, userModel.account_id);
                insertRecord(SyncLogObjectType.User, userModel.id, user);
            }
            // Users are keyed by user_id in the map, so each is queued once.
            addRecordsToSave(new ArrayList<>(usersToInsert.values()));
        }

        private void addRecordsToSave(Collection<SugarRecord> values) {
            for (SugarRecord sugarRecord : values) {
                addRecordToSave(sugarRecord);
            }
        }

        /**
         * canAssign also holds for categories whose account_id equals the current user's account
         * id. Nested accounts are collected by account_id and added after the categories.
         */
        public void addCategories(List<PhotoCategoryModel> photoCategoriesToSave, boolean canAssign) {
            int accountId = CacheManager.getInstance(VerifiedMobileApplication.getContext()).getAccountId();
            HashMap<Integer, AccountModel> accounts = new HashMap<>();
            for (PhotoCategoryModel photoCategoryModel : photoCategoriesToSave) {
                if (photoCategoryModel.account != null)
                    accounts.put(photoCategoryModel.account_id, photoCategoryModel.account);
                PhotoCategory photoCategory = (PhotoCategory) getRecord(SyncLogObjectType.PhotoCategory, photoCategoryModel.id);
                if (photoCategory == null) {
                    photoCategory = DBPhotoCategoryHelper.getPhotoCategoryById(photoCategoryModel.id);
                    if (photoCategory == null) {
                        photoCategory = new PhotoCategory();
                    }
                }
                if (photoCategory.copyProperties(photoCategoryModel, canAssign || accountId == photoCategoryModel.account_id))
                    addRecordToSave(photoCategory);
                insertRecord(SyncLogObjectType.PhotoCategory, photoCategoryModel.id, photoCategory);
            }
            addAccounts(new ArrayList<>(accounts.values()));
        }

        /**
         * Returns null when the type has no cache or the id is absent; a hit marks the entry as
         * most recently used.
         */
        private SugarRecord getRecord(SyncLogObjectType type, int id) {
            RecordCache map = mRecordTree.get(type);
            return map != null ? map.get(id) : null;
        }

        /**
         * Through RecordCache this removal is not saved, so a deleted record is not written back.
         */
        private void deleteRecord(SyncLogObjectType type, int id) {
            RecordCache map = mRecordTree.get(type);
            if (map != null)
                map.remove(id);
        }

        /**
         * A record is queued only the first time its id is cached. Putting over an existing entry
         * makes RecordCache save the old object right away, even when it is the same object.
         */
        private void insertRecord(SyncLogObjectType type, int id, SugarRecord record) {
            RecordCache map = mRecordTree.get(type);
            if (map == null) {
                map = new RecordCache(DEFAULT_CACHE_SIZE);
                mRecordTree.put(type, map);
            }
            if (map.get(id) == null) {
                addRecordToSave(record);
            }
            map.put(id, record);
        }

    }

    /**
     * Any record leaving the cache by eviction or replacement is saved at once, so dropping it
     * from the cache does not lose changes. A record removed with remove() was deleted and is not
     * saved again.
     */
    class RecordCache extends LruCache<Integer, SugarRecord> {
        /**
         * maxSize counts entries, since sizeOf is not overridden.
         */
        public RecordCache(int maxSize) {
            super(maxSize);
        }

        // records leaving the cache are saved to the database, except those removed as deleted
        @Override
        protected void entryRemoved(boolean evicted, Integer key, SugarRecord oldValue, SugarRecord newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            // Example with 60 cached users: inserting a 61st evicts the least recently used one
            // with evicted true, so it is saved. Putting a new object under id 5 passes the old
            // one with a non-null newValue, so it is saved too. remove(5) passes evicted false and
            // newValue null, so nothing is saved.
            if (oldValue != null && (evicted || newValue != null))
                oldValue.save();
        }
    }

}
