/*
 * Runs the capture screen, which shows either a barcode scanner fragment or a camera preview
 * fragment in one container, picked by a CameraMode that follows whether the user has an active
 * photo set. A scanned code is looked up as a local work order. A known one is stored in the
 * shared ContextData and the context data screen opens; an unknown one leads, after a permission
 * check, a connectivity check and a confirm dialog, to a server request that creates it.
 * Overridden callbacks from the camera side move the focus reticle, show zoom, fill in location
 * and refresh the thumbnail after a photo is saved. The chosen flash mode is kept both in
 * mUserFlashMode and in CacheManager, so it survives switching to the scanner and back. The
 * location monitor follows the lifecycle: it is obtained in onStart, registered and started in
 * onResume, stopped in onPause and torn down in onStop.
 */
package com.alnonor.mobile.screens.camera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fohlder.mobile.R;
import com.alnonor.mobile.DeviceInfoHelper;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.DBPhotoHelper;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.db.DBWorkOrderHelper;
import com.alnonor.mobile.db.sugarorm.ContextData;
import com.alnonor.mobile.db.sugarorm.Photo;
import com.alnonor.mobile.db.sugarorm.PhotoCategory;
import com.alnonor.mobile.db.sugarorm.WorkOrder;
import com.alnonor.mobile.net.LocationInfo;
import com.alnonor.mobile.net.LocationMonitor;
import com.alnonor.mobile.net.ScreenOrientationListener;
import com.alnonor.mobile.photo.ListPhoto;
import com.alnonor.mobile.screens.contextdata.ContextDataActivity;
import com.alnonor.mobile.screens.customview.CustomDialog;
import com.alnonor.mobile.screens.playback.PhotoGridFragment;
import com.alnonor.mobile.screens.playback.PlaybackActivity;
import com.alnonor.mobile.screens.uploadmanager.UploadManagerActivity;
import com.alnonor.mobile.tools.CacheManager;
import com.alnonor.mobile.tools.PermissionManager;
import com.alnonor.mobile.ui.GoogleAnalyticsActivity;
import com.alnonor.mobile.utils.Toaster;
import com.alnonor.mobile.utils.ViewUtils;
import com.alnonor.mobile.webservices.NetworkManager;
import com.alnonor.mobile.webservices.models.WorkOrderModel;

import eu.branebex.labs.android.camview.ScannerLiveView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CameraActivity extends GoogleAnalyticsActivity
        implements ScreenOrientationListener, View.OnClickListener, CameraFragment.CameraFragmentOwner,
        ScannerLiveView.ScannerViewEventListener {

    private static final Logger mLogger = LoggerFactory.getLogger(CameraActivity.class);

    private final static String TAG = "CameraActivity";

    /**
     * Fragment tag for the offer-to-create dialog, shown when a scanned code matches no local work
     * order.
     */
    private static final String CAMERA_BARCODE_ENABLED_ADMIN_INVALID_BARCODE_DIALOG = "camera_barcode_enabled_admin_invalid_barcode_dialog";

    /**
     * Views that iconRotationUpcall turns together to follow the device; the flash button and the
     * focus reticle are rotated separately there.
     */
    private ArrayList<View> viewsForRotation;

    private BarcodeFragment mBarcodeFragment;
    private FrameLayout mScreenModeViewSwitcher;
    private CameraFragment mCameraFragment;

    private ProgressWheel frameReticle;
    private ImageButton btnThumbnail;
    private ImageButton mCaptureButton;
    private RelativeLayout thumbnailLayout;
    private ImageButton mScreenModeButton;
    private LinearLayout mFlashButton;
    private TextView mFlashText;

    private ContextData mContextData;
    private Photo mLastPhotoRecord;

    Drawable mCurrentFlashIcon;

    private LocationMonitor mLocationMonitor;

    /**
     * Most recently shown dialog. The dialog listeners dismiss whatever this field refers to when
     * their button is pressed, so each new dialog replaces the reference.
     */
    private CustomDialog mDialog;

    /**
     * Milliseconds to wait before hiding the focus reticle when showHideFocusReticle is called
     * with delay set; read from an integer resource in onCreate.
     */
    private int mHideDelayMiliseconds_afterZoom;

    /**
     * Decides which fragment is on screen and how the controls look. Only BarcodeEnabled dims the
     * capture and flash controls. Manual additionally switches the context data to the misc photo
     * set in refreshPhotoSet, and photoSaved drops back to the scanner after each Manual photo.
     */
    private enum CameraMode {
        BarcodeEnabled, BarcodeDisabled, Manual; // BarcodeEnabled shows the scanner, the others show the preview.

        public boolean isShowingBarcodeScanner() {
            return this == BarcodeEnabled;
        }
    }

    /**
     * Assigned directly in the constructor, onCreate, onCodeScanned and onActivityResult;
     * elsewhere it changes only through setCameraMode.
     */
    private CameraMode mScreenMode;
    /**
     * Flash mode last accepted by setFlashSetting(String). It starts as auto and is what
     * getCurrentFlashMode reports to the camera side.
     */
    private String mUserFlashMode = Camera.Parameters.FLASH_MODE_AUTO;
    /**
     * The order of this array is the cycle the flash button steps through: auto, off, on, then
     * auto again. Index 0, auto, is also the mode forced while the scanner is showing.
     */
    private final String[] mFlashModes = {
            Camera.Parameters.FLASH_MODE_AUTO,
            Camera.Parameters.FLASH_MODE_OFF,
            Camera.Parameters.FLASH_MODE_ON
    };

    private final int mSoundDoFocusID = R.raw.camera_focusing;
    private final int mSoundDoneFocusID = R.raw.camera_focus_beep;

    private float cMaxFocusAreaDimension = 200.0f;
    private Rect mMaximumTouchArea;
    private long mlngButtonFocusDownMilis = 0L;

    private boolean zoomSupported = false;
    private int zoomLevel;
    private long mlngButtonZoomDownMilis = 0L;
    private List<Integer> mZoomRatios = null;

    private int mRotationDegrees = 0;

    /**
     * Time of the last icon rotation, used so that rotations are applied at most once every 200
     * ms.
     */
    long lastImageRotationMillis = 0L;
    /**
     * Angle last applied to the flash button, either 0 or -90; it is passed as the starting angle
     * of the next rotation.
     */
    int mFlashRotation = 0;

    /**
     * Listener whose first button dismisses the dialog currently held in mDialog; its second
     * button does nothing.
     */
    private CustomDialog.DialogListener dialogDismisser = new CustomDialog.DialogListener() {
        @Override
        public void onFirstBtnClicked(CustomDialog customDialog) {
            mDialog.dismiss();
        }

        @Override
        public void onSecondBtnClicked(CustomDialog customDialog) {
        }
    };

    /**
     * Starts in scanner mode; onCreate replaces this with the mode for the user's photo set status
     * before any fragment is shown.
     */
    public CameraActivity() {
        super();
        mScreenMode = CameraMode.BarcodeEnabled;

        viewsForRotation = new ArrayList<>();
    }

    /**
     * Places the reticle at the center of the touched focus rect, scaled by 0.75. For example, a
     * rect centered on (400, 300) puts the reticle at (300, 225). The log lines only record the
     * rect and the positions of the thumbnail and flash views.
     */
    @Override
    public void moveFocusReticle(Rect currentFocusPoint) {
        Log.d(TAG, "touch rect: " + currentFocusPoint.left + ", " + currentFocusPoint.top + "" + "" +
                "  ->  " + currentFocusPoint.right + ", " + currentFocusPoint.bottom);

        Log.d(TAG, "touch rect: thumbnail: " + bounds(thumbnailLayout));
        Log.d(TAG, "touch rect: flash: " + bounds(mFlashButton));

        if (null != frameReticle) {
            final float scale = 0.75f;
            frameReticle.setX(currentFocusPoint.centerX() * scale);
            frameReticle.setY(currentFocusPoint.centerY() * scale);
        }
    }

    /**
     * Formats a view's top-left corner in window coordinates and in screen coordinates, for the
     * debug log.
     */
    private String bounds(View view) {
        int[] coordsWindow = new int[2];
        int[] coordsScreen = new int[2];
        view.getLocationInWindow(coordsWindow);
        view.getLocationOnScreen(coordsScreen);

        return VerifiedMobileApplication.formatString("Window: (%1$d, %2$d), Screen: (%3$d, %4$d)",
                coordsWindow[0], coordsWindow[1],
                coordsScreen[0], coordsScreen[1]);
    }

    /**
     * Shows or hides the reticle either at once or after mHideDelayMiliseconds_afterZoom. When the
     * reticle view is missing, this does nothing.
     */
    @Override
    public void showHideFocusReticle(boolean show, boolean animate, boolean delay) {
        if (null != frameReticle) {
            if (delay) {
                ViewUtils.delayedSetIsGone(frameReticle, !show, animate, mHideDelayMiliseconds_afterZoom);
            } else {
                ViewUtils.setIsGone(frameReticle, !show, animate);
            }
        }
    }

    /**
     * Reuses the reticle's progress display to show the current zoom value.
     */
    @Override
    public void zoomChanged(int currentZoom) {
        if (null != frameReticle) {
            frameReticle.setProgress(currentZoom);
        }
    }

    /**
     * Gives rotation relative to the device's natural orientation: the last corrected compass
     * angle minus the default orientation. For example, 180 with a default of 90 gives 90, and 0
     * with a default of -90 gives 90.
     */
    @Override
    public int getRotationDegrees() {
        return mRotationDegrees - getDeviceDefaultOrientationInDegrees();
    }

    /**
     * @return Degrees the device's native orientation is rotated, in multiples of 90.
     */
    private int getDeviceDefaultOrientationInDegrees() {
        // Maps the surface rotation constant to degrees. ROTATION_270 becomes -90 rather than 270,
        // and ROTATION_0 or any other value gives 0.
        int rotation = 0;
        switch (ViewUtils.getDeviceDefaultRotation(this)) {
            case Surface.ROTATION_90:
                rotation = 90;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            case Surface.ROTATION_270:
                rotation = -90;
                break;
            default:
                break;
        }
        return rotation;
    }

    // Flash mode the user has selected.
    @Override
    public String getCurrentFlashMode() {
        return mUserFlashMode;
    }

    /**
     * Keeps the saved record so a thumbnail tap opens it, then shows the new thumbnail. In Manual
     * mode it switches back to the scanner without forcing.
     */
    @Override
    public void photoSaved(Uri tmpLastThumbnailUri, Photo photoRecord) {
        mLastPhotoRecord = photoRecord;// Remember this photoRecord.
        setThumbnail(tmpLastThumbnailUri);
        if (mScreenMode.equals(CameraMode.Manual)) {
            setCameraMode(CameraMode.BarcodeEnabled, false);
        }
    }

    @Override
    public void photoSaveFailed() {
        Toaster.showToast(this, "photo save failed");
    }

    /**
     * Copies latitude and longitude only when the monitor has a location, but copies the compass
     * direction whenever any LocationInfo exists. Without a monitor the record is left unchanged.
     */
    @Override
    public void putLocationInfoToPhoto(Photo photoRecord) {
        if (mLocationMonitor != null) {
            LocationInfo li = mLocationMonitor.getLocationInfo();
            if (li != null) {
                Location location = li.location;
                if (location != null) {
                    photoRecord.gps_latitude = location.getLatitude();
                    photoRecord.gps_longitude = location.getLongitude();
                }
                photoRecord.compass_direction = li.dblDirectionDegrees;
            }
        }
    }

    /**
     * Hides the flash button when the camera has no flash. When it has one, the current mode is
     * applied again, so the label is filled in and the mode is checked against what the camera
     * supports.
     */
    @Override
    public void setFlashAvailable(boolean supported) {
        ViewUtils.setIsGone(mFlashButton, !supported);
        if (supported) {
            setFlashSetting(mUserFlashMode);
        }
    }

    /**
     * Shows the camera-load error title together with the reason string resource passed by the
     * caller.
     */
    @Override
    public void cameraConnectionFailed(int errorSubMessageRes) {
        showErrorDialog(DBResourceHelper.getLocaleString(R.string.error_loading_camera),
                DBResourceHelper.getLocaleString(errorSubMessageRes));
    }

    @Override
    public void onScannerStarted(ScannerLiveView scannerLiveView) {
        Log.d(TAG, "onScannerStarted");
    }

    @Override
    public void onScannerStopped(ScannerLiveView scannerLiveView) {
        Log.d(TAG, "onScannerStopped");
    }

    /**
     * Scanner errors are only logged, to both slf4j and logcat; the mode does not change.
     */
    @Override
    public void onScannerError(Throwable throwable) {
        mLogger.debug("onScannerError", throwable);
        Log.d(TAG, "onScannerError", throwable);
    }

    /**
     * A null result reapplies the status-based mode with force, so the screen is rebuilt for the
     * current photo set state. A real code first switches to the preview and then resolves the
     * code as a work order number.
     */
    @Override
    public void onCodeScanned(String result) {
        if (result == null) {
            // No code: go back to the mode matching the user's status.
            mScreenMode = getCameraModeForUserStatus();
            setCameraMode(mScreenMode, true);
        } else {
            Log.d(TAG, "Scanned code: " + result);
            // The preview is shown before the lookup, so any dialog raised by barcodeScanned opens
            // with the scanner already replaced.
            setCameraMode(CameraMode.BarcodeDisabled, true);

            barcodeScanned(result);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHideDelayMiliseconds_afterZoom = getResources().getInteger(R.integer.camera_hide_zoom_miliseconds_after_zoom);

        setContentView(R.layout.activity_camera_overlay);

        // Loads the stored context data into mContextData, which setPhotoDataPrefs never leaves
        // null; photoSetScanned relies on this. mCameraFragment is still null here, so nothing is
        // forwarded to it yet.
        fetchPhotoDataPrefs();

        // Before fragments get created... It is important we know if we're showing barcodes or preview as we start
        // up.
        mScreenMode = getCameraModeForUserStatus();

        hookElements();

        // Locks the activity to landscape, so device turns show up as icon rotation in
        // iconRotationUpcall rather than as a new layout.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * Binds the views, registers this activity as the click handler for each control, and fills
     * viewsForRotation. It must run after setContentView, because findViewById searches the
     * inflated layout.
     */
    private void hookElements() {
        frameReticle = (ProgressWheel) findViewById(R.id.camera_photo_imgFocusCrosshairs);
        btnThumbnail = (ImageButton) findViewById(R.id.camera_btnThumbnail);
        thumbnailLayout = (RelativeLayout) findViewById(R.id.camera_slThumbnail);
        mScreenModeButton = (ImageButton) findViewById(R.id.camera_btnModeSwitch);
        ImageButton btnClose = (ImageButton) findViewById(R.id.camera_btnClose);

        ImageButton btnContextData = (ImageButton) findViewById(R.id.camera_btnContextData);

        mCaptureButton = (ImageButton) findViewById(R.id.camera_btnCapture);
        mFlashButton = (LinearLayout) findViewById(R.id.camera_btnFlash);
        mFlashText = (TextView) mFlashButton.findViewById(R.id.camera_txtFlash);
        ImageButton btnUpload = (ImageButton) findViewById(R.id.camera_btnUpload);
        viewsForRotation.add(btnClose);
        // The flash button stays hidden until setFlashAvailable(true) reports a flash.
        ViewUtils.setIsGone(mFlashButton, true);
        viewsForRotation.add(thumbnailLayout);
        viewsForRotation.add(mCaptureButton);
        viewsForRotation.add(mScreenModeButton);
        viewsForRotation.add(btnUpload);
        viewsForRotation.add(btnContextData);
        mScreenModeViewSwitcher = ((FrameLayout) findViewById(R.id.camera_fragment_container));

        // The thumbnail image and its layout both get the listener, as do the flash layout and its
        // label, which is why onClick handles those ids in pairs.
        for (View v : new View[]{
                btnThumbnail, thumbnailLayout, btnClose, mCaptureButton, btnUpload, mScreenModeButton,
                btnContextData, mFlashButton, mFlashText
        }) {
            v.setOnClickListener(this);
        }
    }

    private void updateThumbnail() {
        Uri thumbNailUri = getThumbnailUri();
        setThumbnail(thumbNailUri);
    }

    /**
     * Refreshes mLastPhotoRecord from the newest photo in the database as a side effect. It
     * returns null when there is no photo or its thumbnail file can't be read, which setThumbnail
     * shows as a dimmed, empty button.
     */
    private Uri getThumbnailUri() {
        Uri thumbUri = null;
        mLastPhotoRecord = DBPhotoHelper.getMostRecentPhotoTaken();
        if (mLastPhotoRecord != null) {
            File lastfile = new File(ListPhoto.buildThumbnailPath(mLastPhotoRecord.thumbnail_name));
            if (lastfile.canRead()) {
                thumbUri = Uri.fromFile(lastfile);
            }
        }
        return thumbUri;
    }

    /**
     * Stops location updates while the screen is not in the foreground; onResume registers and
     * starts them again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        pauseGPSReceivers();
    }

    @Override
    public void onResume() {
        super.onResume();

        hideTitle();

        // Asks for the camera permission when it is missing. The answer arrives in
        // onRequestPermissionsResult, which reconnects the camera.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
        }

        // Forced, so the fragment for the mode is shown again even when the mode has not changed,
        // such as after returning from another screen.
        setCameraMode(getCameraModeForUserStatus(), true);

        // Restore the last flash setting.
        setFlashSetting(CacheManager.getInstance(this).getLastCameraFlashMode());

        // Reloads the thumbnail from the database on every resume.
        updateThumbnail();
        resumeGPSReceivers();
    }

    /**
     * Gets the shared location monitor only once; later starts reuse the same field.
     */
    @Override
    protected void onStart() {
        super.onStart();
        createGPSReceivers();
    }

    @Override
    protected void onStop() {
        super.onStop();
        destroyGPSReceivers();
    }

    /**
     * Tears down location updates and finishes; both the close button and the back key use it.
     */
    private void endActivity() {
        destroyGPSReceivers();
        finish();
    }

    /**
     * Only request code 6 with RESULT_OK is handled, and it only recomputes mScreenMode. The
     * screen itself is rebuilt by the forced setCameraMode in onResume, which runs after this.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 6:
                switch (resultCode) {
                    case RESULT_OK:
                        mScreenMode = getCameraModeForUserStatus();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Manual and BarcodeDisabled both go to the scanner, and the scanner goes to Manual, so this
     * button never selects BarcodeDisabled.
     */
    private void toggleScreenMode() {
        CameraMode newMode = (mScreenMode == CameraMode.Manual || mScreenMode == CameraMode.BarcodeDisabled) ?
                CameraMode.BarcodeEnabled : CameraMode.Manual;
        setCameraMode(newMode, false);
    }

    /**
     * Does nothing when the mode is unchanged, unless force is set. Otherwise it stores the mode,
     * reloads the context data for it, and then swaps the fragment and updates the controls.
     */
    private void setCameraMode(CameraMode mode, boolean force) {
        // Copy back to the class variable
        if (force || !mScreenMode.equals(mode)) {
            mScreenMode = mode;
            // Context data is refreshed before the screen is redrawn, so a camera fragment that
            // already exists receives the photo set for the new mode first.
            refreshPhotoSet();
            displayScreenForMode(mode);
        }
    }

    private void displayScreenForMode(CameraMode mode) {

        // BarcodeDisabled and Manual share the preview layout. The mode button then shows the
        // barcode icon, offering a way back to the scanner.
        if (mode == CameraMode.BarcodeDisabled || mode == CameraMode.Manual) {
            // Barcode scanned or manual mode: show preview.
            showCameraFragment();// Show preview display

            mScreenModeButton.setImageResource(R.drawable.ic_cam_bar_barcode);
            enableCameraButton(true);
            setFlashButtonAlpha(mFlashText, 1.0f);
            // Both branches pass true, so the keep-screen-on flag is cleared in every mode.
            allowScreenToSleep(true);
            showHideFocusReticle(true, false, false);
            mCaptureButton.setAlpha(1f);
            mCaptureButton.setEnabled(true);

        } else { // Default view is barcode screen.
            // Show barcode scanner.
            enableCameraButton(false);
            showBarcodeFragment();
            mScreenModeButton.setImageResource(R.drawable.ic_cam_bar_manual);
            setFlashButtonAlpha(mFlashText, 0.3f);

            // Preserve what flash mode state was prior to showing scanner
            int DEFAULT_FLASH_MODE_INDEX = 0;
            String sRestoreFlashMode = CacheManager.getInstance(this).getLastCameraFlashMode();
            setFlashSetting(DEFAULT_FLASH_MODE_INDEX);
            CacheManager.getInstance(this).setLastCameraFlashMode(sRestoreFlashMode);

            allowScreenToSleep(true);
            showHideFocusReticle(false, false, false);
            // Replaces the 0.25 alpha set by enableCameraButton(false) at the top of this branch.
            mCaptureButton.setAlpha(0.3f);
            mCaptureButton.setEnabled(false);
        }
    }

    /**
     * Created once and reused; this activity receives its scan results through setScanListener.
     */
    private void showBarcodeFragment() {
        if (mBarcodeFragment == null) {
            mBarcodeFragment = new BarcodeFragment();
            mBarcodeFragment.setScanListener(this);
        }
        showHideFocusReticle(false, false, false);
        showFragment(mBarcodeFragment);
    }

    /**
     * A fragment that is already added is only shown. Otherwise it replaces whatever fragment the
     * container holds, which removes the other mode's fragment.
     */
    private void showFragment(Fragment fragment) {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        if (fragment.isAdded()) {
            // Already exists, show it.
            supportFragmentManager.beginTransaction()
                    .show(fragment)
                    .commit();
        } else {
            supportFragmentManager.beginTransaction()
                    .replace(mScreenModeViewSwitcher.getId(), fragment)
                    .commit();
        }
    }

    /**
     * Created once and reused. After it is shown, the cached flash mode is applied again, which
     * undoes the auto mode forced while the scanner was showing.
     */
    private void showCameraFragment() {
        if (mCameraFragment == null) {
            mCameraFragment = new CameraFragment();
        }
        showHideFocusReticle(true, false, false);
        showFragment(mCameraFragment);

        // Reset flash mode to last value
        setFlashSetting(CacheManager.getInstance(this).getLastCameraFlashMode());
    }

    /**
     * Dims the label and each of its compound drawables together. Drawable alpha uses a 0 to 255
     * scale, so 0.3 gives (int) 76.5 = 76 and 1.0 gives 255.
     */
    private void setFlashButtonAlpha(TextView button, float alpha) {
        button.setAlpha(alpha);
        for (Drawable drawable : button.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setAlpha((int) (255 * alpha));
            }
        }
    }

    /**
     * An active photo set goes straight to the preview; without one, the scanner is shown.
     */
    private CameraMode getCameraModeForUserStatus() {
        CameraMode mode = CameraMode.BarcodeEnabled;
        if (getUserHasActivePhotoSet()) {
            mode = CameraMode.BarcodeDisabled;
        }
        return mode;
    }

    private boolean hasCameraButton() {
        return DeviceInfoHelper.cameraButtonExists();
    }

    private void enableCameraButton(boolean enabled) {
        mCaptureButton.setEnabled(enabled);
        mCaptureButton.setAlpha(enabled ? 1.0f : 0.25f);
    }

    /**
     * A null URI clears the image and dims the layout to 0.2; any other URI shows at full opacity.
     * The Bitmap overload below follows the same rule.
     */
    private void setThumbnail(Uri thumbNailUri) {
        if (null == thumbNailUri) {
            this.btnThumbnail.setImageDrawable(null);
        } else {
            btnThumbnail.setImageURI(thumbNailUri);
        }
        thumbnailLayout.setAlpha(thumbNailUri == null ? 0.2f : 1.0f);
    }

    private void setThumbnail(Bitmap bmp) {
        if (null == bmp) {
            this.btnThumbnail.setImageDrawable(null);
        } else {
            btnThumbnail.setImageBitmap(bmp);
        }
        thumbnailLayout.setAlpha(bmp == null ? 0.2f : 1.0f);
    }

    /**
     * Corrects the compass reading by 270 degrees, so 0 becomes 270 and 90 becomes 0. The stored
     * angle is updated on every call, but icons turn only when system auto-rotate is on and at
     * least 200 ms have passed since the last turn.
     */
    @Override
    public void iconRotationUpcall(int degrees) {
        // our compass system is off ninety degrees
        int correctedCompassDegrees = (degrees + 270) % 360;
        // The previous angle is kept so each view rotates from where it was to the new angle.
        int lastOrientation = mRotationDegrees;
        this.mRotationDegrees = correctedCompassDegrees;

        // Only rotate the icons when auto-rotate is on.
        int autoRotateOn = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);

        if (autoRotateOn == 1) {
            long now = System.currentTimeMillis();

            if (lastImageRotationMillis + 200 <= now) {
                lastImageRotationMillis = now;

                for (View v : viewsForRotation) {
                    ViewUtils.rotateView(v, lastOrientation, correctedCompassDegrees);
                }

                frameReticle.setRotation(correctedCompassDegrees);

                // At 90 or 270 the flash button is turned to -90; at 0 or 180 it is turned back to
                // 0. mFlashRotation records the angle used as the start of the next turn.
                if (correctedCompassDegrees % 180 == 90) {
                    ViewUtils.rotateView(mFlashButton, mFlashRotation, -90);
                    mFlashRotation = -90;
                } else {
                    ViewUtils.rotateView(mFlashButton, mFlashRotation, 0);
                    mFlashRotation = 0;
                }

                // At 90 or 180 the label is flipped by 180 and the flash icon moves to the
                // trailing side with end gravity. After the flip, the icon still appears before
                // the text; other angles restore the leading icon.
                if (correctedCompassDegrees == 90 || correctedCompassDegrees == 180) {
                    mFlashText.setRotation(180.0f);
                    mFlashText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

                    // Relative compound drawables need API 17; older versions use the absolute
                    // right or left slot instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        mFlashText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_cam_flash, 0);
                    } else {
                        mFlashText.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                ContextCompat.getDrawable(this, R.drawable.ic_cam_flash), null);
                    }

                    mFlashButton.invalidate();

                } else {
                    mFlashText.setRotation(0.0f);
                    mFlashText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        mFlashText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_cam_flash, 0, 0, 0);
                    } else {
                        mFlashText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable
                                .ic_cam_flash), null, null, null);
                    }

                    mFlashButton.invalidate();
                }
            }
        }
    }

    /**
     * Shows the generic camera-load error in the same red dialog style used for camera connection
     * failures.
     */
    private void displayFrameworkBugMessageAndExit() {
        showErrorDialog(DBResourceHelper.getLocaleString(R.string.error_loading_camera),
                DBResourceHelper.getLocaleString(R.string.error_loading_the_camera));
    }

    /**
     * Builds a red dialog with only an OK button and keeps it in mDialog. The "CAMERA" tag is
     * shared with showGreenDialog.
     */
    private void showErrorDialog(String exceptionReason, String exceptionMsg) {
        String type = "red_dialog";
        mDialog = CustomDialog.newInstance(type,
                exceptionReason,
                exceptionMsg,
                null,
                "OK",
                null);
        mDialog.show(getSupportFragmentManager(), "CAMERA");
    }

    /**
     * Works like showErrorDialog, but green and with a second message line. The listener is
     * attached after show and dismisses mDialog on OK.
     */
    private void showGreenDialog(String reason, String firstDialogMessage, String secondDialogMessage) {
        String type = "green_dialog";

        mDialog = CustomDialog.newInstance(type,
                reason,
                firstDialogMessage,
                secondDialogMessage
                , "OK", null);
        mDialog.show(getSupportFragmentManager(), "CAMERA");

        mDialog.setAllOnClickListener(new CustomDialog.DialogListener() {
            @Override
            public void onFirstBtnClicked(CustomDialog customDialog) {
                mDialog.dismiss();
            }

            @Override
            public void onSecondBtnClicked(CustomDialog customDialog) {
                // do nothing
            }
        });
    }

    /**
     * String.format with one empty argument blanks a placeholder, so "Create %1$s?" becomes
     * "Create ?". A string that is not a valid format throws, and the exception leaves the message
     * returned unchanged.
     */
    private String removeTokens(String message) {
        try { // in case of a '%'
            message = String.format(message, "");
        } catch (Exception e) {
        }
        return message;
    }

    /**
     * Hides the title bar's parent view when there is one; when findViewById returns null, the
     * resulting exception is ignored. The window is then switched to full screen.
     */
    public void hideTitle() {
        try {
            ((View) findViewById(android.R.id.title).getParent()).setVisibility(View.GONE);
        } catch (Exception e) {
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

    }

    /**
     * Reverses hideTitle: it shows the title bar's parent view if present and clears the
     * full-screen flag.
     */
    public void showTitle() {
        try {
            ((View) findViewById(android.R.id.title).getParent()).setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }

    /**
     * Logs the clicked view's resource name, then dispatches on its id. The thumbnail opens
     * playback only once a photo record is known, and capture needs the camera fragment to exist.
     */
    @Override
    public void onClick(View v) {
        mLogger.debug(getResources().getResourceEntryName(v.getId()));
        switch (v.getId()) {
            case R.id.camera_btnClose:
                endActivity();
                break;
            case R.id.camera_btnUpload:
                UploadManagerActivity.startActivity(this);
                break;
            case R.id.camera_slThumbnail:
            case R.id.camera_btnThumbnail:
                if (mLastPhotoRecord != null) {
                    long photoIdToDisplay = mLastPhotoRecord.photo_id;
                    PlaybackActivity.startActivity(this, photoIdToDisplay, PhotoGridFragment.FragmentType.Playback);
                }
                break;

            case R.id.camera_btnCapture:
                if (null != mCameraFragment) {
                    mCameraFragment.takePicture();
                }
                break;

            case R.id.camera_btnContextData:
                VerifiedMobileApplication.showPhotoData(this, ContextDataActivity.class);
                break;

            case R.id.camera_btnModeSwitch:
                toggleScreenMode();
                break;

            case R.id.camera_btnFlash:
            case R.id.camera_txtFlash:
                stepToNextFlashSetting();
                break;

            default:
                break;
        }
    }

    /**
     * Back leaves the same way as the close button, tearing down location updates before
     * finishing.
     */
    @Override
    public void onBackPressed() {
        endActivity();
    }

    @SuppressWarnings("unused")
    private boolean doesUserWantLocation() {
        return VerifiedMobileApplication.getGpsEnabled() &&
               VerifiedMobileApplication.checkGPS(this, VerifiedMobileApplication.getGpsEnabled());
    }

    private void createGPSReceivers() {
        if (null == mLocationMonitor) {
            this.mLocationMonitor = LocationMonitor.getInstance(this, getSupportFragmentManager());
        }
    }

    /**
     * Registers this activity with the GPS-allowed flag from the cache, then starts updates.
     * Nothing happens until createGPSReceivers has obtained the monitor.
     */
    private void resumeGPSReceivers() {
        if (null != mLocationMonitor) {
            CacheManager cacheManager = CacheManager.getInstance(this);
            this.mLocationMonitor.registerListener(this, cacheManager.getGPSAllowed());
            this.mLocationMonitor.start();
        }
    }

    /**
     * Unregisters and stops the monitor, logging any exception rather than letting it escape
     * onPause.
     */
    private void pauseGPSReceivers() {
        try {
            if (this.mLocationMonitor != null) {
                mLocationMonitor.unregisterListener(this);
                this.mLocationMonitor.stop();
            }
        } catch (Exception e) {
            mLogger.error("pauseGPSReceivers", e);
        }
    }

    /**
     * Works like pauseGPSReceivers but tears the monitor down; the field keeps its reference.
     */
    private void destroyGPSReceivers() {
        try {
            if (this.mLocationMonitor != null) {
                mLocationMonitor.unregisterListener(this);
                this.mLocationMonitor.teardown();
            }
        } catch (Exception e) {
            mLogger.error("destroyGPSReceivers", e);
        }
    }

    /**
     * Plays a raw sound resource and releases the player when it finishes. If create returns null,
     * the resulting exception is logged and nothing plays.
     */
    public void playWav(int soundID) {
        try {
            MediaPlayer mediaPlayer = MediaPlayer.create(this, soundID);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            // create has already prepared the player, so the prepared listener is not called.
            mediaPlayer.start();
        } catch (Exception e) {
            mLogger.error("playWav", e);
        }
    }

    /**
     * Moves to the next mode in mFlashModes, wrapping with modulo: on at index 2 gives 3 % 3 = 0,
     * which is auto. It returns false and leaves the mode unchanged when the camera does not
     * support the next one.
     */
    private boolean stepToNextFlashSetting() {
        int currentSetting = getFlashIndexForFlashSetting(mUserFlashMode);
        currentSetting++;
        currentSetting %= mFlashModes.length;
        return setFlashSetting(currentSetting);
    }

    private boolean setFlashSetting(int settingsIndex) {
        String setting = mFlashModes[settingsIndex];
        return setFlashSetting(setting);
    }

    /**
     * Linear search. An unknown mode returns mFlashModes.length, so stepping from it gives 4 % 3 =
     * 1, which is off.
     */
    private int getFlashIndexForFlashSetting(String setting) {
        int i;
        for (i = 0; i < mFlashModes.length; i++) {
            if (mFlashModes[i].equals(setting)) {
                break;
            }
        }
        return i;
    }

    /**
     * Accepts the mode only when the camera fragment exists and supports it; it then updates the
     * label, the current mode and the cached last mode. Otherwise nothing changes and false is
     * returned, which is what happens before the preview fragment has been created.
     */
    protected boolean setFlashSetting(String flashMode) {
        boolean successfull = false;
        if (mCameraFragment != null && mCameraFragment.flashSettingSupported(flashMode)) {
            mFlashText.setText("");
            mFlashText.invalidate();
            mFlashText.setText(getFlashText(flashMode));

            mUserFlashMode = flashMode;
            CacheManager.getInstance(this).setLastCameraFlashMode(flashMode);
            successfull = true;
        }
        return successfull;
    }

    /**
     * Any mode other than auto, off or on gives an empty label.
     */
    private String getFlashText(String mode) {
        String flashText = "";
        switch (mode) {
            case Camera.Parameters.FLASH_MODE_AUTO:
                flashText = DBResourceHelper.getLocaleString(R.string.auto);
                break;
            case Camera.Parameters.FLASH_MODE_OFF:
                flashText = DBResourceHelper.getLocaleString(R.string.off);
                break;
            case Camera.Parameters.FLASH_MODE_ON:
                flashText = DBResourceHelper.getLocaleString(R.string.on);
                break;
            default:
                break;
        }
        return flashText;
    }

    /**
     * Accelerometer readings are ignored on this screen.
     */
    @Override
    public void accelerometerChanged(float x, float y, float z) {

    }


    /**
     * Reloads the context data before checking, so the answer reflects the stored state each time.
     * With no stored data, the misc photo set from setPhotoDataPrefs counts as active whenever its
     * work order is found.
     */
    private boolean getUserHasActivePhotoSet() {
        fetchPhotoDataPrefs();
        return mContextData != null && mContextData.getWorkOrder() != null;
    }

    public void fetchPhotoDataPrefs() {
        setPhotoDataPrefs(ContextData.getMyContextData());
    }

    /**
     * A null argument is replaced by fresh context data pointing at the misc photo set whose id is
     * cached, so this method always leaves mContextData non-null. The result is also forwarded to
     * the camera fragment when that fragment exists.
     */
    public void setPhotoDataPrefs(ContextData prefs) {
        if (prefs == null) {
            prefs = new ContextData();
            WorkOrder miscWorkOrder = DBWorkOrderHelper.getWorkOrderById((int) CacheManager.getInstance(this)
                    .getMiscPhotosetId());
            prefs.setWorkOrder(miscWorkOrder);
        }

        mContextData = prefs;

        if (mCameraFragment != null) {
            mCameraFragment.setContextData(prefs);
        }

    }

    /**
     * Both barcode modes load the stored context data, while Manual replaces it with the misc
     * photo set, so Manual mode works on that set.
     */
    private void refreshPhotoSet() {
        switch (mScreenMode) {
            case BarcodeDisabled:
            case BarcodeEnabled:
                fetchPhotoDataPrefs();
                break;
            case Manual:
                setPhotoDataPrefs(null);
                break;
            default:
                break;
        }
    }

    /**
     * Uses an already stored work order with that number when there is one; otherwise it posts a
     * create request. On success, the dialog passed in is dismissed and the work order is loaded
     * by the returned id. On failure, an error dialog is shown.
     */
    private void createPhotoSet(String workorderNumber, final CustomDialog dialog) {

        final Response.Listener<WorkOrderModel> successCreationListener = new Response.Listener<WorkOrderModel>() {
            @Override
            public void onResponse(WorkOrderModel response) {
            }

            @Override
            public void onResponseWithStatusCode(WorkOrderModel response, int statusCode) {
                dialog.dismiss();
                photoSetScanned(DBWorkOrderHelper.getWorkOrderById(response.id));
            }
        };

        Response.ErrorListener failedListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showErrorDialog(DBResourceHelper.getLocaleString(R.string.error_creating_the_photoset),
                        DBResourceHelper.getLocaleString(R.string.error_creating_photoset));
            }
        };

        // Double check that a photoset w/ that barcode does not already exist
        WorkOrder workOrderByBarcode = DBWorkOrderHelper
                .getWorkOrderByNumber(workorderNumber);
        if (workOrderByBarcode != null) {
            photoSetScanned(workOrderByBarcode);
        } else {
            NetworkManager.getInstance(VerifiedMobileApplication.getContext()).postAlbumRequest(workorderNumber,
                    successCreationListener, failedListener);
        }

    }

    /**
     * A null code is ignored. A number already stored locally selects that set; any other number
     * goes to newBarcodeScanned.
     */
    public void barcodeScanned(String newSetName) {
        if (newSetName != null) {
            WorkOrder scannedPhotoSet = DBWorkOrderHelper.getWorkOrderByNumber(newSetName);
            if (scannedPhotoSet != null) {
                photoSetScanned(scannedPhotoSet);
            } else {
                newBarcodeScanned(newSetName);
            }
        }
    }

    /**
     * Checks in order: create permission, then network, then the offer to create. A user without
     * the permission therefore sees that message even when offline.
     */
    private void newBarcodeScanned(String newSetName) {
        if (!allowedToCreatePhotoSet()) {
            showUnauthorizedDialog();
        } else if (!NetworkManager.isConnected(this)) {
            showErrorDialog(DBResourceHelper.getLocaleString(R.string.error_server_connection_unreachable),
                    DBResourceHelper.getLocaleString(R.string.error_server_connection));
        } else {
            showDialogToCreatePhotoSet(newSetName);
        }
    }

    /**
     * The first button cancels and forces the scanner back; the second confirms and creates the
     * set. The show is posted on the capture button, so it runs in a later main-thread message
     * after the current callback has finished.
     */
    private void showDialogToCreatePhotoSet(final String newSetName) {
        String type = "red_dialog";

        mDialog = CustomDialog.newInstance(type,
                DBResourceHelper.getLocaleString(R.string.invalid_barcode),
                removeTokens(DBResourceHelper.getLocaleString(R.string.invalid_barcode_offer_create)),
                newSetName,
                DBResourceHelper.getLocaleString(R.string.cancel),
                DBResourceHelper.getLocaleString(R.string.confirm));

        mDialog.setAllOnClickListener(new CustomDialog.DialogListener() {
            @Override
            public void onFirstBtnClicked(CustomDialog customDialog) {
                mDialog.dismiss();
                setCameraMode(CameraMode.BarcodeEnabled, true);// back to the barcode scanner
            }

            @Override
            public void onSecondBtnClicked(CustomDialog customDialog) {
                mDialog.dismiss();
                createPhotoSet(newSetName, customDialog);
            }
        });

        mCaptureButton.post(new Runnable() {
            @Override
            public void run() {
                mDialog.show(getSupportFragmentManager(), CAMERA_BARCODE_ENABLED_ADMIN_INVALID_BARCODE_DIALOG);
            }
        });
    }

    /**
     * One-button error shown when the user lacks the permission to create photo sets.
     */
    private void showUnauthorizedDialog() {
        mDialog = CustomDialog.newOneButtonError(R.string.unable_create_photoset,
                DBResourceHelper.getLocaleString(R.string.unable_create_photoset_from_barcode));
        mDialog.show(getSupportFragmentManager(), "unauthorized");
    }

    private boolean allowedToCreatePhotoSet() {
        return PermissionManager.getInstance().hasPermApiPhotosetAccountCreate();
    }

    /**
     * Stores the set in the current context data, saves it, and opens the context data screen. It
     * relies on mContextData, which onCreate has already filled.
     */
    private void photoSetScanned(WorkOrder newWorkorder) {
        mContextData.setWorkOrder(newWorkorder);
        mContextData.save();// persist to the database

        // Show photo prefs screen
        VerifiedMobileApplication.showPhotoData(this, ContextDataActivity.class);
    }

    /**
     * Loads the newest photo record and logs its thumbnail name when there is one.
     */
    private Photo getLastPhotoTaken() {
        // fetch one photo from DB
        Photo pr = DBPhotoHelper.getMostRecentPhotoTaken();
        if (pr != null) {
            mLogger.debug("LATEST_PHOTO: pulled: %1$s", pr.thumbnail_name);
        }
        return pr;
    }

    /**
     * For example, "A B:C" becomes "A-B-C".
     */
    private String fileSafeString(String string) {
        // Replace whitespace and colons with hyphens.
        String safeString = string.replaceAll("\\s", "-");
        safeString = safeString.replaceAll(":", "-");

        return safeString;
    }

    /**
     * Builds a path from the photo set number, category and subcategory, using localized
     * placeholders for a missing category or subcategory. When prefs is null, the path is a single
     * misc chunk. Each chunk is made file-safe and joined with the platform separator; for
     * example, set "WO 12" and category "Roof: North" give "WO-12/Roof--North/" followed by the
     * no-subcategory text.
     */
    @SuppressWarnings("unused")
    private String createRelativePathToImage(ContextData prefs) {
        StringBuilder sbDir = new StringBuilder();
        List<String> chunks = new ArrayList<>();

        if (prefs == null) {
            chunks.add(DBResourceHelper.getLocaleString(R.string.miscellaneous));
        } else {
            String woNumstr = prefs.getWorkOrderNumber();
            chunks.add(woNumstr);// Photo set

            PhotoCategory lpcCategory = prefs.getPhotoCategory();
            if (lpcCategory == null) {
                chunks.add(DBResourceHelper.getLocaleString(R.string.no_category));// Category missing
            } else {
                chunks.add(lpcCategory.category_name);
            }

            lpcCategory = prefs.getPhotoSubCategory();
            if (lpcCategory == null) {
                chunks.add(DBResourceHelper.getLocaleString(R.string.no_subcategory));
            } else {
                chunks.add(lpcCategory.category_name);
            }
        }

        while (!chunks.isEmpty()) {
            if (sbDir.length() > 0) { // Append directory delimiter
                // between chunks
                sbDir.append(File.separator);
            }

            String chunkstr = chunks.remove(0);
            chunkstr = fileSafeString(chunkstr);
            sbDir.append(chunkstr);
        }

        return sbDir.toString().replaceAll("\\s", "-");// All on one line, no spaces
    }

    /**
     * Passing true clears FLAG_KEEP_SCREEN_ON so the screen may sleep; passing false sets it.
     */
    private void allowScreenToSleep(boolean shouldSleep) {
        Window w = getWindow();
        if (shouldSleep) {
            w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Any granted permission in the result triggers a reconnect. The work is posted so it runs
     * after this callback, and only when the camera fragment exists and is resumed; it then
     * redraws the mode, reconnects and restarts the preview.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean anyPermissionsChanged = false;
        // Each permission is paired with the grant result at the same index.
        for (int i = 0; i < permissions.length; ++ i) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                mLogger.debug("Granted permission: " + permissions[i]);
                anyPermissionsChanged = true;
            }
        }

        if (anyPermissionsChanged) {
            mScreenModeViewSwitcher.post(new Runnable() {
                @Override
                public void run() {
                    if (mCameraFragment != null && mCameraFragment.isResumed()) {
                        displayScreenForMode(getCameraModeForUserStatus());
                        mCameraFragment.connectToCamera(false);
                        mCameraFragment.restartPreview();
                    }
                }
            });
        }
    }
}
