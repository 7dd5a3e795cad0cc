/*
 * Shows a live camera preview and turns touches into focus, pinch zoom and still capture,
 * reporting back to the host activity through CameraFragmentOwner. The camera is opened in
 * onResume, with retries, and released in onPause, so camera calls check mCamera for null. A tap
 * becomes a small square in the camera's focus coordinates and starts autofocus; a pinch changes
 * the zoom index. takePicture marks a request pending and captures with the owner's flash mode;
 * the JPEG callback turns flash off, restarts the preview and saves the photo on a background
 * thread, notifying the owner on the UI thread.
 */
package com.alnonor.mobile.screens.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.fohlder.mobile.R;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.sugarorm.ContextData;
import com.alnonor.mobile.db.sugarorm.Photo;
import com.alnonor.mobile.photo.ImageHelper;
import com.alnonor.mobile.utils.OSPermissionHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CameraFragment extends Fragment {
    private static final String TAG = "CameraFragment";
    private static final Logger mLogger = LoggerFactory.getLogger(TAG);
    /**
     * Side length, in preview pixels, of the square built around a tap for focusing.
     */
    public static final int TOUCH_RECT_WIDTH = 25;


    /**
     * Set by takePicture and cleared by onPictureTaken and by touch down and up; while set,
     * further takePicture calls return false.
     */
    private boolean mHasPendingPhotoRequest;
    /**
     * Set when a second finger goes down, so the following ACTION_UP does not also count as a tap
     * to focus.
     */
    private boolean mPinchGestureInProgress;
    Camera mCamera;
    private Preview mPreview;

    CameraFragmentOwner mOwner;
    /**
     * Index passed to Camera.open, or -1 when no rear-facing camera was found, in which case
     * Camera.open() is used.
     */
    int mCameraIx;
    /**
     * Last zoom index requested, clamped to 0..max zoom by setCurrentZoom; ScaleListener builds
     * each new zoom from it.
     */
    private int zoomLevel;
    private ScaleGestureDetector mScaleGestureDetector;
    private ContextData mContextData;
    private Camera.AutoFocusCallback mAutoFocusCallback;

    private enum CameraState {
        None,
        Focussing,
        Focussed,
        TakingPicture;
    }

    /**
     * Field initializers run in declaration order, so both callbacks exist before any lifecycle
     * method uses them.
     */
    private final Camera.PictureCallback mPhotoJPGCallback = getPictureCallback();
    final Camera.ShutterCallback mShutterCallback = getShutterCallback();
    private CameraState mCurrentState = CameraState.None;


    /**
     * Restart the camera preview.
     */
    protected void restartPreview() {

        // Stopping before starting lets the preview resume after a capture, which stops it.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.startPreview();
        }
    }

    private int getRotationDegrees() {
        return mOwner != null ? mOwner.getRotationDegrees() : 0;
    }


    /**
     * find out if specified mode can be supported by camera
     * @param flashMode mode to check (off, auto or on)
     * @return true if flashMode can be set
     */
    public boolean flashSettingSupported(String flashMode) {
        // Flash off counts as supported even with no camera open; any other mode needs an open
        // camera that lists it, and any exception, such as a null flashMode, leaves the result
        // false.
        boolean result = false;
        try {
            if (flashMode.equals(Camera.Parameters.FLASH_MODE_OFF))
                result = true;
            else {
                if (mCamera != null) {
                    Camera.Parameters cameraSettings = mCamera.getParameters();
                    List<String> supportedFlashes = cameraSettings.getSupportedFlashModes();
                    if (supportedFlashes == null)
                        result = false;
                    else
                        result = supportedFlashes.contains(flashMode);
                }
            }
        } catch (Exception ex) {
        }
        return result;
    }

    private boolean isFlashSupported() {
        boolean result = false;

        Log.d(TAG, "isFlashSupported called");
        if (mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();
            List<String> flashmodes = params.getSupportedFlashModes();

            // A camera reporting no flash modes, or an empty list, counts as having no flash.
            result = (flashmodes != null) && (flashmodes.size() > 0);
        }
        return result;
    }

    public void setContextData(ContextData contextData) {
        mContextData = contextData;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Data injected through setContextData before onCreate takes precedence over the default
        // context data.
        if (mContextData == null)
            mContextData = ContextData.getMyContextData();

        Log.d(TAG, "onCreate");

        if (mPreview == null) {
            mPreview = new Preview(this.getActivity());
        }

        // Worked out once per creation; connectToCamera reuses it on every resume.
        mCameraIx = getRearFacingCameraIndex();

        // The focus callback is built only when debug logging is on; otherwise mAutoFocusCallback
        // stays null and autoFocus is started without one.
        if (mLogger.isDebugEnabled())
            mAutoFocusCallback = createAutoFocusCallback();
    }

    private Camera.AutoFocusCallback createAutoFocusCallback() {
        return new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                // On success a pending photo request is taken at once; on failure focusing starts
                // again.
                if (success) {
                    mCurrentState = CameraState.Focussed;
                    if (mHasPendingPhotoRequest)
                        doTakePicture();
                }
                else {
                    doAutoFocus();
                }
            }
        };

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        mPreview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // Masking drops the pointer index bits so multi-touch actions compare equal to the
                // constants below.
                switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        mHasPendingPhotoRequest = false;
                        break;
                    // A second finger starts a pinch and shows the zoom indicator; only MOVE
                    // events are fed to the scale detector.
                    case MotionEvent.ACTION_POINTER_1_DOWN:
                        mPinchGestureInProgress = true;
                        showHideZoomIndicator(true, false, false);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mScaleGestureDetector.onTouchEvent(ev);
                        break;
                    case MotionEvent.ACTION_UP:
                        // A lift ends a plain tap only if no pinch happened, and then focuses on
                        // the touch point.
                        if (!mPinchGestureInProgress)
                            setFocusArea(ev);
                        mPinchGestureInProgress = false;
                        mHasPendingPhotoRequest = false;
                        break;
                    // When the second finger lifts, the indicator is hidden with animation after a
                    // delay.
                    case MotionEvent.ACTION_POINTER_1_UP:
                        showHideZoomIndicator(false, true, true);
                        break;
                    default:
                        break;
                }
                return true;

            }

        });
        return mPreview;
    }


    private void setFocusArea(MotionEvent ev) {

        try {
            // Failures here are logged rather than thrown, so a bad touch never breaks the touch
            // listener.
            Rect touchRect = calculateTouchRectangle(ev);
            if (touchRect != null) {
                Log.d(TAG, String.format("Touch rectangle: (%1$d, %2$d) - (%3$d, %4$d)",
                        touchRect.left, touchRect.top, touchRect.right, touchRect.bottom));
                moveFocusReticle(touchRect);
                setCameraFocusArea(touchRect);
            }
        } catch (Exception ex) {
            mLogger.error("setFocusArea", ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // A new detector each resume, bound to the current activity.
        mScaleGestureDetector = new ScaleGestureDetector(getActivity(), new ScaleListener());
        // Passing false makes the Preview switch to the newly opened camera instead of setting it
        // fresh.
        connectToCamera(false);
        showHideZoomIndicator(false, false, false);
    }

    private void doAutoFocus() {
        if (mCamera != null) {
            mCurrentState = CameraState.Focussing;
            mCamera.autoFocus(mAutoFocusCallback);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        releaseCamera();
        // The state resets because releasing the camera drops any focus in progress.
        mCurrentState = CameraState.None;
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach");
        mOwner = null;
        super.onDetach();
    }

    private void startPreview() {
        try {
            if (mCamera != null)
                mCamera.startPreview();
        } catch (Exception ex) {
            Log.e(TAG, "startPreview", ex);
        }
    }

    protected void connectToCamera(boolean firstTime) {
        mCamera = getCamera();
        if (mCamera != null) {
            if (mPreview == null)
                mPreview = new Preview(this.getActivity());
            // firstTime chooses between Preview.setCamera and Preview.switchCamera for the newly
            // opened camera.
            if (firstTime)
                mPreview.setCamera(mCamera);
            else
                mPreview.switchCamera(mCamera);
            // enableShutterSound exists only from API 17 on, so older devices skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                mCamera.enableShutterSound(true);
            Camera.Parameters parms = mCamera.getParameters();
            parms.setFocusMode(getBestFocusMode(parms));

            mCamera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {
                @Override
                public void onAutoFocusMoving(boolean start, Camera camera) {
                    Log.i(TAG, "autoFocusMoving; start = " + start);
                }
            });

            // The focus mode chosen above takes effect only here, once the parameters are written
            // back.
            mCamera.setParameters(parms);

            // The owner learns whether flash controls make sense each time a camera is opened.
            if (mOwner != null)
                mOwner.setFlashAvailable(isFlashSupported());

            startPreview();
        }
    }

    private String getBestFocusMode(Camera.Parameters parms) {

        // Modes in order of preference; e.g. a camera supporting only auto and fixed gets auto,
        // and fixed is the fallback when none match.
        String[] modes = {Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
                Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_FIXED};
        List<String> supportedFocusModes = parms.getSupportedFocusModes();
        for (String mode : modes) {
            if (supportedFocusModes.contains(mode))
                return mode;
        }
        return Camera.Parameters.FOCUS_MODE_FIXED;
    }

    private Camera getCamera() {
        Camera result = null;
        long startTime = System.currentTimeMillis();
        final long TEN_SECS = 10000L;
        int delayms = 300;

        // marshmellow: ensure permission is still intact
        if (OSPermissionHelper.checkPermission(getFragmentManager(), Manifest.permission.CAMERA, getActivity())) {
            // When OSPermissionHelper.checkPermission returns true, the camera permission is
            // checked again directly; without it the owner is told and null is returned before any
            // open attempt.
            boolean hasPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED;
            if (!hasPermission) {
                mOwner.cameraConnectionFailed(R.string.camera_error_no_permision);
                return result;
            }
        }

        // Retries for up to ten seconds while Camera.open throws; the first attempt that does not
        // throw returns, even with null when the fragment is not attached.
        while (System.currentTimeMillis() < (startTime + TEN_SECS)) {
            try {
                if (isAdded() && (getActivity() != null)) {
                    result = mCameraIx < 0 ? Camera.open() : Camera.open(mCameraIx);
                }
                return result;
            } catch (Exception ex) {
                mLogger.error("getCamera", ex);
                // The int is scaled and truncated on each failure: 300, 330, 363, 399 milliseconds
                // and so on.
                delayms *= 1.1; // increase delay by 10%  each time
                try {
                    // we have to allow enough time for camera to become available
                    Thread.sleep(delayms);
                } catch (InterruptedException ie) {
                    mLogger.error("getCamera: interrupted", ie);
                    return result;
                }
            }
        }

        // Reached only when every attempt threw until the ten seconds ran out.
        mOwner.cameraConnectionFailed(R.string.camera_error_timeout_connecting);

        return result;
    }

    private int getRearFacingCameraIndex() {
        int result = -1;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // The first camera facing back wins; -1 means none was found.
        for (int ix = 0; ix < Camera.getNumberOfCameras(); ix++) {
            Camera.getCameraInfo(ix, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                result = ix;
                break;
            }
        }

        return result;
    }

    protected void releaseCamera() {
        if (mCamera != null) {
            // The camera object is checked again inside the lock because another thread may have
            // released it in between.
            synchronized (mCamera) {
                if (mCamera != null) {
                    // Focus is cancelled and the preview stopped before the Preview drops its
                    // reference and the camera is released.
                    mCamera.cancelAutoFocus();
                    mCamera.stopPreview();
                    mPreview.setCamera(null);
                    mCamera.release();
                    mCamera = null;
                }
            }
        }
    }

    private boolean doesUserWantLocation() {
        return (VerifiedMobileApplication.getGpsEnabled() &&
                VerifiedMobileApplication.checkGPS(getActivity(), VerifiedMobileApplication.getGpsEnabled()));
    }

    private void showHideZoomIndicator(boolean show, boolean animation, boolean delay) {

        if (mOwner != null)
            mOwner.showHideFocusReticle(show, animation, delay);
    }

    private void moveFocusReticle(Rect p) {
        if (mOwner != null) {
            mOwner.moveFocusReticle(p);
            pulseFocusReticle();
        }
    }

    private void pulseFocusReticle() {
        // Shows the reticle at once, then hides it with animation after a delay, giving a brief
        // pulse at the new spot.
        mOwner.showHideFocusReticle(true, false, false);
        mOwner.showHideFocusReticle(false, true, true);
    }

    private void setCameraFocusArea(Rect focusAreaRect) {
        final int WEIGHT = 1000;
        try {
            float scaleX, scaleY;
            scaleX = mPreview.getScaleX();
            scaleY = mPreview.getScaleY();
            // A zero scale on either axis skips focusing entirely.
            if ((scaleX * scaleY) != 0f) {
                List<Camera.Area> focusList = new ArrayList<>();
                // The camera takes the area in -1000..1000 across the preview on both axes.
                int w = mPreview.getMeasuredWidth(), h = mPreview.getMeasuredHeight();
                // Example: width 1000 and left 100 give 100*2000/1000-1000 = -800; a zero measured
                // width or height throws, and the catch below logs it.
                Rect cameraRect = new Rect(focusAreaRect.left * 2000 / w - 1000, focusAreaRect.top * 2000 / h - 1000,
                        focusAreaRect.right * 2000 / w - 1000, focusAreaRect.bottom * 2000 / h - 1000);
                Camera.Area focusArea = new Camera.Area(cameraRect, WEIGHT);
                focusList.add(focusArea);

                Camera.Parameters para = mCamera.getParameters();
                // Focus areas and auto focus mode are applied only when the camera supports at
                // least one focus area. Autofocus still runs either way.
                if (para.getMaxNumFocusAreas() > 0) {
                    para.setFocusAreas(focusList);
                    para.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
                // Parameters are written back even when no focus area was set.
                mCamera.setParameters(para);

                mCamera.autoFocus(mAutoFocusCallback);
            }
        } catch (Exception ex) {
            Log.e(TAG, "setCameraFocusArea", ex);
        }
    }

    private Rect calculateTouchRectangle(MotionEvent ev) {
        return createCentredRectangle(ev.getX(), ev.getY(), TOUCH_RECT_WIDTH);
    }

    /**
     * Clamps the centre so the square stays inside the measured preview; with side 25, a tap at
     * x=5 gives x 0..25, and x=995 in width 1000 becomes centre 987.5, giving 975..1000.
     */
    private Rect createCentredRectangle(float x, float y, float dimension) {
        float demi = 0.5f * dimension;
        int w, h;
        Rect result;

        w = mPreview.getMeasuredWidth();
        h = mPreview.getMeasuredHeight();
        Log.d(TAG, String.format("touch rect: (%1$f, %2$f) in (%3$d, %4$d)", x, y, w, h));
        if (x < demi) x = demi;
        else {
            if ((x + demi) > w)
                x = w - demi;
        }

        if (y < demi) y = demi;
        else {
            if ((y + demi) > h)
                y = h - demi;
        }

        result = new Rect((int) (x - demi), (int) (y - demi), (int) (x + demi), (int) (y + demi));

        return result;
    }

    public int getMaxZoom() {
        // Without a camera the maximum is 1, which keeps callers from dividing by zero.
        return mCamera == null ? 1 : mCamera.getParameters().getMaxZoom();
    }

    public void setCurrentZoom(int zoom) {
        // The level is stored even with no camera open, so the next pinch starts from it.
        zoomLevel = zoom;
        if (mCamera != null) {
            int progress = 0;

            if (zoomLevel < 1)
                zoomLevel = 0;

            int maxLevel = getMaxZoom();
            if (zoomLevel > maxLevel)
                zoomLevel = maxLevel;

            Camera.Parameters params = mCamera.getParameters();
            if (params != null) {
                params.setZoom(zoomLevel);
                mCamera.setParameters(params);
            }

            // Progress is scaled to 0..360; e.g. zoom 10 of max 30 gives 120. Level 0 skips the
            // division, and a max of 0 clamps the level to 0.
            if (zoomLevel > 0)
                progress = (int) ((360f * zoomLevel) / maxLevel);

            zoomChanged(progress);
        }
    }

    private void zoomChanged(int progress) {
        if (mOwner != null)
            mOwner.zoomChanged(progress);
    }

    public boolean takePicture() {

        // A second call while a shot is pending is refused; the flag is cleared by onPictureTaken
        // or by touch down and up.
        if (!mHasPendingPhotoRequest && (mCamera != null)) {
            mHasPendingPhotoRequest = true;
            doTakePicture();
            return true;
        }
        else
            return false;
    }

    private void doTakePicture() {
        if (mCamera != null) {
            Log.d(TAG, "taking picture now");
            takePicture(mPhotoJPGCallback, mShutterCallback, getUserFlashMode());
        }
    }

    private String getUserFlashMode() {
        return mOwner != null? mOwner.getCurrentFlashMode() : Camera.Parameters.FLASH_MODE_OFF;
    }

    /**
     * Synchronized so two captures cannot interleave their parameter changes and takePicture calls
     * on the same camera.
     */
    public synchronized void takePicture(Camera.PictureCallback jpgCallback, Camera.ShutterCallback shutterCallback,
                                              String flashSetting) {

        if (mCamera != null) {
            Camera.Parameters cameraSettings = mCamera.getParameters();
            List<String> supportedFlashes = cameraSettings.getSupportedFlashModes();
            // An unsupported flash setting is ignored and the camera keeps its current flash mode.
            if ((supportedFlashes != null) && supportedFlashes.contains(flashSetting)) {
                cameraSettings.setFlashMode(flashSetting);
                mCamera.setParameters(cameraSettings);
            }

            try {
                mCamera.takePicture(shutterCallback, null, jpgCallback);
            }
            catch (Exception ex) {
                Log.e(TAG, "takePicture", ex);
                // A failed capture is reported as a null picture, so onPictureTaken still clears
                // the pending flag and restarts the preview without saving.
                if (jpgCallback != null)
                    jpgCallback.onPictureTaken(null, mCamera);
            }

        }

    }

    private Camera.ShutterCallback getShutterCallback() {
        // No shutter callback is supplied, so camera.takePicture receives null for it.
        return null;
    }

    private Camera.PictureCallback getPictureCallback() {
        return new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, final Camera camera) {
                Log.d(TAG, "onPictureTaken");

                // Cleared first so a new capture is allowed even if the rest of this callback
                // fails.
                mHasPendingPhotoRequest = false;
                // switch flash off
                Camera.Parameters cameraSettings = camera.getParameters();
                List<String> supportedFlashes = cameraSettings.getSupportedFlashModes();
                if ((supportedFlashes != null) && supportedFlashes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                    cameraSettings.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(cameraSettings);
                }

                // Null data comes from a failed capture and is not saved; the preview restarts
                // either way.
                if (data != null)
                    savePhoto(data, mContextData, getRotationDegrees());
                restartPreview();
            }

        };

    }

    /**
     * Runs on a new thread so database and file writes stay off the callback thread; the owner
     * hears the result on the UI thread.
     */
    private void savePhoto(final byte[] imgData, final ContextData myContextData, final int rotation) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                Photo photoRecord = new Photo(myContextData, 0, 0, 0);
                if (mOwner != null)
                    mOwner.putLocationInfoToPhoto(photoRecord);

                // The first save assigns the id from which the file and thumbnail names are built,
                // so the second save below stores those names.
                photoRecord.save();

                photoRecord.filename = photoRecord.getId() + ".jpg";
                photoRecord.thumbnail_name = photoRecord.getId() + "_thumb.jpg";
                photoRecord.filepath = VerifiedMobileApplication.getPhotoPath();
                photoRecord.is_annotation = 0;

                photoRecord.save();

                final Uri thumbNailUri;
                // The image is rotated by the owner's rotation plus 90, wrapped to 0..359; e.g.
                // 270 gives 0.
                File thumbNailFile = ImageHelper.saveImage(photoRecord, imgData, (rotation + 90) % 360);

                if (thumbNailFile != null) {
                    thumbNailUri = Uri.fromFile(thumbNailFile);
                    photoSaved(thumbNailUri, photoRecord);
                }
                else {
                    // Nothing usable was written: the record goes too, so it does not wait for
                    // upload without a file.
                    photoRecord.delete();
                    photoSaveFailed();
                }
            }
        })).start();
    }

    private void photoSaveFailed() {
        // Reported on the UI thread, as photoSaved is; dropped when the activity is gone.
        FragmentActivity activity = getActivity();
        // A detached fragment has no activity, so the failure is not reported at all.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mOwner != null)
                        mOwner.photoSaveFailed();
                }
            });
        }
    }

    private void photoSaved(final Uri thumbNailUri, final Photo photoRecord) {
        FragmentActivity activity = getActivity();
        // The owner is checked on the UI thread because it may be cleared by onDetach after this
        // is posted.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mOwner != null)
                        mOwner.photoSaved(thumbNailUri, photoRecord);
                }
            });
        }

    }


    /**
     * Implemented by the host activity; onAttach picks it up and onDetach clears it, so the
     * fragment calls it only after a null check in most places.
     */
    public interface CameraFragmentOwner {
        void setFlashAvailable(boolean available);

        void zoomChanged(int progress);

        void photoSaved(Uri thumbnailUri, Photo photoRecord);

        void photoSaveFailed();

        void putLocationInfoToPhoto(Photo photoRecord);

        void showHideFocusReticle(boolean show, boolean animation, boolean delay);

        void moveFocusReticle(Rect focusAreaRect);

        int getRotationDegrees();

        String getCurrentFlashMode();

        void cameraConnectionFailed(int messageId);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        Log.d(TAG, "onAttach");
        // An activity that does not implement the interface leaves mOwner null, and owner calls
        // guarded by a null check are then skipped.
        if (activity instanceof CameraFragmentOwner)
            mOwner = (CameraFragmentOwner) activity;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull final String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * Zoom steps are enlarged on spreading and reduced on pinching by this factor.
         */
        final float scaleSensitivity = 1.1f;
        /**
         * Scale factors within this distance of 1 count as no change.
         */
        final float basicallyZero = 0.001f;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            boolean result = true;
            float scaleFactor = detector.getScaleFactor();
            float delta = Math.abs(1 - scaleFactor);

            // changes too small to matter are consumed without zooming
            if (!(delta < basicallyZero)) {
                // Example: zoom 4 and factor 1.2 give ceil(5*1.2*1.1) = 7; factor 0.8 gives
                // floor(3*0.8/1.1) = 2; from zoom 0 a pinch gives -1, which setCurrentZoom clamps
                // to 0.
                if (scaleFactor > 1f)
                    setCurrentZoom((int) Math.ceil((zoomLevel + 1) * scaleFactor * scaleSensitivity));
                else if (scaleFactor < 1f)
                    setCurrentZoom((int) Math.floor((zoomLevel - 1) * scaleFactor / scaleSensitivity));
                else
                    result = false;
            }
            return result;
        }
    }

}
