/*
 * A bound Android service that uploads queued photos one at a time inside a server-side batch.
 * doNext reads the database to pick the next step: create a batch, send the next photo, close an
 * open batch, or stop. The service is its own batch and upload listener, so each network callback
 * updates mUploadState and either calls doNext again or stops. UI listeners are held weakly. They
 * hear failures, limit violations and refresh calls, and a refresh also fires whenever the state
 * enters or leaves Dormant.
 */
package com.alnonor.mobile.webservices;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.fohlder.mobile.R;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.db.DBUploadHelper;
import com.alnonor.mobile.db.sugarorm.Photo;
import com.alnonor.mobile.screens.uploadmanager.PhotoUploadListener;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class PhotoUploadService extends Service implements PhotoBatchListener, PhotoUploadListener {

	private static final String TAG = "PhotoUploadService";

	/**
	 * Holds the first instance constructed until it is destroyed. PhotoUploadBinder hands out
	 * this instance.
	 */
	static PhotoUploadService instance = null;

	private final IBinder                    myBinder      = new PhotoUploadBinder();
	/**
	 * Dormant means idle. Any other value makes isUploading true and tells stop which queued
	 * request tag to cancel.
	 */
	private       UploadState                mUploadState  = UploadState.Dormant;

	/**
	 * Each value is a WeakReference to its own key. A strong value would keep its key reachable,
	 * so the entry would never be dropped. Every access locks on the map itself.
	 */
	final         WeakHashMap<PhotoUploadListener, WeakReference<PhotoUploadListener>>
	                                mListeners           = new WeakHashMap<>(0);

	//====================== Service Lifecycle Methods =====================

	public PhotoUploadService() {
		// Only the first instance constructed is recorded. Later ones do not replace it until
		// onDestroy clears the field.
		if (instance==null) {
			instance = this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return myBinder;
	}

	@Override
	public void onUploadSuccess(int serverPhotoId, Photo thisPhoto) {
		Log.i(TAG, String.format("onUploadSuccess: photo_id: %d", serverPhotoId));
		// The local id and lifecycle are saved before being overwritten. The sibling lookups and
		// captured-state checks below need the old values.
		long oldPhotoId = thisPhoto.photo_id;
		int  oldPhotoLifecycle = thisPhoto.photolifecycle;

		// Update photo in SQLite
		thisPhoto.photo_id = serverPhotoId;
		thisPhoto.photolifecycle = Photo.LIFECYCLE_UPLOADED;
		// Seconds since the epoch, truncated to int.
		thisPhoto.sync_date = (int) (System.currentTimeMillis()/1000);
		// Assigned directly, so there is no log or refresh. UploadComplete still counts as
		// uploading, and it is not UploadingPhoto, so the doNext call below sends the next photo
		// instead of logging "already uploading".
		mUploadState = UploadState.UploadComplete;
		thisPhoto.save();

		// Does this photo have an annotated version?
		if (thisPhoto.is_annotation==0  && oldPhotoLifecycle==Photo.LIFECYCLE_CAPTURED) {
			Photo annotatedPhoto = DBUploadHelper.getAnnotatedPhotoWithSamePhotoId(oldPhotoId);
			if (annotatedPhoto != null) {
				// Update photo id.
				annotatedPhoto.photo_id   = serverPhotoId;
				annotatedPhoto.save();
			} else {
				Log.i(TAG, "onUploadSuccess: no annotatedPhoto ");
			}
		}

		// Was this an annotated photo?  Does it still have the original?
		if (thisPhoto.is_annotation==1 && oldPhotoLifecycle==Photo.LIFECYCLE_CAPTURED) {
			// If the annotated photo was uploaded while its original still exists locally, the
			// annotated record is deleted so that both are not uploaded.
			Photo originalPhoto = DBUploadHelper.getOriginalPhotoWithSamePhotoId(oldPhotoId);
			if (originalPhoto != null) {
				// nuke the annotated one.  don't upload both!
				thisPhoto.delete();
			}
		}

		// Once the queue is empty the batch is closed. Otherwise the service continues only if
		// nothing stopped it during the request.
		if (!photosExistForUpload()) {
			Log.i(TAG, String.format("onUploadSuccess: no more photos.  closing batch: %d", thisPhoto.batch_id));
			// Close the photo batch
			closePhotoBatch(thisPhoto.batch_id);
		}
		else {
			if (isUploading()) {
				refresh();
				doNext();
			}
		}
	}

	@Override
	public void onUploadFail(int status, String message) {
		Log.i(TAG, String.format("onUploadFail: statusCode: %d", status));
		// The failed photo stays queued; the next start sends it again.
		stop();
		// stop() runs first, so listeners are told of the failure after the service is already
		// Dormant.
		for(PhotoUploadListener listener: getListeners()) {
			listener.onUploadFail(status, message);
		}
	}

	@Override
	public void onLimitExceeded(String message) {
		// Only logs this event. Listeners learn of limits through limitViolationCallback.
		Log.i(TAG, String.format("onLimitExceeded: %s", message));
	}

	@Override
	public void onConnectivityProblem() {
		Log.i(TAG, "onConnectivityProblem");
		for(PhotoUploadListener listener: getListeners()) {
			listener.onConnectivityProblem();
		}
	}

	@Override
	public void refresh() {
		for(PhotoUploadListener listener: getListeners()) {
			listener.refresh();
		}
	}

	/**
	 * Copies the references while holding the lock, then dereferences them outside it. Cleared
	 * references trigger a prune. A fresh list is returned, so callbacks may register listeners
	 * without disturbing the loop. The list is empty when no listener is alive.
	 */
	private List<PhotoUploadListener> getListeners() {
		List<PhotoUploadListener> listeners = new ArrayList<>(0);
		boolean prune = false;
		List<WeakReference<PhotoUploadListener>> references = null;

		if (!mListeners.isEmpty()) {

			synchronized (mListeners) {
				references = new ArrayList<>(mListeners.values());
			}

			for(WeakReference<PhotoUploadListener> e: references) {
				PhotoUploadListener listener = e.get();
				if (listener == null) {
					prune = true;
				}
				else {
					listeners.add(listener);
				}
			}

			if (prune) {
				pruneListeners();
			}
		}
		return listeners;
	}

	/**
	 * Drops entries whose reference is missing or has been cleared.
	 */
	private void pruneListeners() {
		synchronized (mListeners) {
			// Remove through the iterator so the map can be modified while walking it
			Iterator<Map.Entry<PhotoUploadListener, WeakReference<PhotoUploadListener>>> entries = mListeners.entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry<PhotoUploadListener, WeakReference<PhotoUploadListener>> e = entries.next();
				if (e.getValue() == null || e.getValue().get() == null) {
					entries.remove();
				}
			}
		}
	}

	@Override
	public void onBatchCreated(int newBatchID)
	{
		Log.i(TAG, String.format("onBatchCreated: %d", newBatchID));

		// If I was just stopped, don't do anything at all
		if (isUploading()) {
			// Runs only while uploading, so a batch created after stop() is ignored. Photos are
			// marked with the real batch id before doNext reads the database.
			DBUploadHelper.markPhotosForUpload(newBatchID);
			refresh();
			doNext();
		}
		else {
			Log.i(TAG, "onBatchCreated: We're stopped. aborting.");
		}
	}

	/*
	 * Returns the limit type from a message of the form "limit:<type>", or null if the message
	 * does not indicate an exceeded limit.
	 */
	private static String findLimitViolation(String message) {
		// Examples: "limit:photos" gives "photos". "limit:a:b" has three parts and gives null.
		// "limit:" splits to just ["limit"] and also gives null, as does "quota:x".
		String result = null;
		if (message != null) {
			String[] parts = message.split(":");
			if (parts.length == 2) {
				if (parts[0].equals("limit")) {
					result = parts[1];
				}
			}
		}
		return result;
	}

	@Override
	public void onBatchCreationFailed(int status, String message)
	{
		// A 403 response whose message is "limit:<type>" reaches listeners only as
		// onLimitExceeded. Every other failure reaches them as onUploadFail.
		Log.i(TAG, String.format("onBatchCreationFailed: statusCode: %d", status));
		// The next start asks for a batch again.
		stop();
		// Next, if there is a limit violation
		if (status == HttpURLConnection.HTTP_FORBIDDEN) {
			// Extract any limit violation from the message.
			String limitViolation = findLimitViolation(message);
			// if there is a limit violation...
			if (limitViolation != null) {
				limitViolationCallback(limitViolation);
				return;
			}
		}

		for(PhotoUploadListener listener: getListeners()) {
			listener.onUploadFail(status, message);
		}
	}

	private void limitViolationCallback(String limitID) {
		for(PhotoUploadListener listener: getListeners()) {
			listener.onLimitExceeded(limitID);
		}
	}

	@Override
	public void onBatchClosed(int closedBatchId) {
		Log.i(TAG, String.format("onBatchClosed: %d stopping service now", closedBatchId));
		// Set to Dormant before stop(), so stop finds no queue tag and cancels nothing, because
		// the close request has already finished.
		setUploadState(UploadState.Dormant);
		stop();
		refresh();
	}

	@Override
	public void onBatchCloseFailed(int status, String errorMessage) {
		Log.i(TAG, String.format("onBatchCloseFailed: statusCode: %d", status));
		Log.e("close_photo_batch", String.format(
			"closing photo batch: status: %d, message: %s", status, (errorMessage == null ? "<null>" : errorMessage)
		));
		// The state is still ClosingBatch here, so stop cancels requests tagged
		// "close_photo_batch". Local batch ids were already cleared in closePhotoBatch.
		stop();
		refresh();
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "Service being destroyed");
		// Clears the shared field only when it points to this service.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	//========================== Worker Methods ============================

	public void setUploadListener(PhotoUploadListener uploadListener) {
		synchronized (mListeners) {
			// Registering the same listener again overwrites its entry instead of adding a
			// duplicate.
			mListeners.put(uploadListener, new WeakReference<>(uploadListener));
		}
	}

	/**
	 * When Dormant, a new run starts. Otherwise the caller joins the run in progress. The listener
	 * is added after doNext, so refreshes fired during that first doNext reach only listeners
	 * registered earlier.
	 */
	public void start(PhotoUploadListener listener) {
		if (!isUploading()) {
			Log.i(TAG, "Were told to start");
			doNext();
		}
		setUploadListener(listener);
	}

	private void doNext()
	{
		// Both values are read fresh from the database on every call.
		boolean batch_exists = photoBatchExists();
		boolean photos_exist = photosExistForUpload();
		Log.i(TAG, String.format("doNext: batchExists: %b pendingPhotos: %b", batch_exists, photos_exist));

		if (photos_exist) {
			// If there's no batch, create one.  Otherwise, upload the next image.
			if (!batch_exists) {
				createPhotoBatch();
			}
			else if (UploadState.UploadingPhoto.equals(mUploadState)) {
				// Keeps at most one photo request in flight.
				Log.d(TAG, "Already uploading photos.");
			}
			else {

				sendNextPhoto();
			}
		}
		else {
			if (batch_exists) {
				Log.i(TAG, "doNext: no pending photos but somehow there is an open batch.  closing it.");
				// The stored batch id is a long and is narrowed to int for the close request.
				closePhotoBatch((int) DBUploadHelper.getCurrentBatchId());
			} else {
				Log.i(TAG, "doNext: No pending photos and no open batch.  stopping...");
				stop();
			}
		}
	}

	private void closePhotoBatch(int closing_batch) {
		Log.i(TAG, String.format("closePhotoBatch: %d", closing_batch));
		// Cancels any queued photo upload first, so no upload lands in a batch being closed.
		NetworkManager.getInstance(VerifiedMobileApplication.getContext()).cancelQueueTag("photo_upload");
		// If there really is an open batch, close it.
		if (closing_batch > 0) {
			// Clearing the local ids makes photoBatchExists false at once. An id of zero or below
			// leaves the state unchanged and sends nothing.
			DBUploadHelper.clearBatchIDs();
			setUploadState(UploadState.ClosingBatch);
			NetworkManager.getInstance(VerifiedMobileApplication.getContext()).closePhotoBatch("close_photo_batch", this, closing_batch);
		}
	}

	private void sendNextPhoto()
	{
		Photo nextPhoto = DBUploadHelper.getNextPhotoForUpload();

		if (nextPhoto == null) {
			Log.i(TAG, "sendNextPhoto: um, no photo to send?  bailing!");
		}
		else {

			// The state is set before the request, so a failure reported synchronously leads to a
			// stop that cancels the "photo_upload" tag.
			setUploadState(UploadState.UploadingPhoto);
			boolean isAnnotated = nextPhoto.is_annotation != 0;

			try {
				Log.i(TAG, "sendNextPhoto: sending request: "+nextPhoto.filename);

				boolean result = NetworkManager.getInstance(VerifiedMobileApplication.getContext()).photoUploadRequest(nextPhoto, isAnnotated, this);

				// A false result and a thrown exception are handled the same way: onUploadFail
				// with status 0 and a localized message, which stops the service.
				if(!result) {
					Log.i(TAG, "sendNextPhoto: internal exception encountered");
					onUploadFail(0, DBResourceHelper.getLocaleString(R.string.error_uploading_the_photos));
				}
			} catch (Exception e) {
				Log.i(TAG, "sendNextPhoto: other exception", e);
				onUploadFail(0, DBResourceHelper.getLocaleString(R.string.error_uploading_the_photos));
			}
		}

	}


	private boolean photosExistForUpload() {
		return DBUploadHelper.hasPhotosForUpload();
	}


	private void createPhotoBatch() {
		Log.i(TAG, "doNext: Creating photo batch");
		setUploadState(UploadState.CreatingBatch);
		// Pending photos are marked with -1 while the server batch id is unknown. onBatchCreated
		// marks them again with the real id.
		DBUploadHelper.markPhotosForUpload(-1);
		refresh();
		NetworkManager.getInstance(VerifiedMobileApplication.getContext()).createPhotoBatch("create_photo_batch", this);
	}


	private boolean photoBatchExists() {
		// An id of zero or below means no open batch.
		return (DBUploadHelper.getCurrentBatchId() > 0);
	}

	public void stop() {
		Log.i(TAG, "stop: stopping service...");
		// The tag comes from the state before it is reset to Dormant below.
		String tag = getQueueTag(mUploadState);
		if (tag != null) {
			Log.i(TAG, "stop: canceling in-flight requests: " + tag);
			NetworkManager.getInstance(VerifiedMobileApplication.getContext()).cancelQueueTag(tag);
		}
		setUploadState(UploadState.Dormant);
		refresh();
		stopSelf();
	}

	private String getQueueTag(UploadState state) {

		String result = null;

		// Dormant and UploadComplete have no tag, so stop cancels nothing in those states.
		switch (state) {
			case CreatingBatch:
				result = "create_photo_batch";
				break;
			case UploadingPhoto:
				result = "photo_upload";
				break;
			case ClosingBatch:
				result = "close_photo_batch";
				break;
		}

		return result;
	}

	public boolean isUploading() {
		return ! mUploadState.equals(UploadState.Dormant);
	}

	/**
	 * A refresh fires only when the state enters or leaves Dormant. For example, Dormant to
	 * CreatingBatch refreshes, but CreatingBatch to UploadingPhoto only logs. The state is
	 * assigned before that refresh so listeners read the new value, and the final assignment
	 * covers every other transition.
	 */
	private void setUploadState(UploadState newState) {
		if(mUploadState != newState) {
			Log.d(TAG, "Upload state changed to: " + newState.name());

			if(newState.equals(UploadState.Dormant) || mUploadState.equals(UploadState.Dormant)) {
				mUploadState = newState;
				refresh();
			}

		}
		mUploadState = newState;
	}


	//===================== Nested Classes/Enums =======================

	private enum UploadState {
		Dormant,
		CreatingBatch,
		UploadingPhoto,
		UploadComplete,
		ClosingBatch,
	}


	public class PhotoUploadBinder extends Binder {
		/**
		 * Returns the recorded instance to bound clients.
		 */
		public PhotoUploadService getService() {
			if(instance == null) {
				instance = new PhotoUploadService();
			}
			return instance;
		}
	}

}
