/*
 * Robolectric tests that drive the camera screen through AppHost against a stub server. They cover
 * capturing photos with their context data, GPS position and compass heading, tap-to-focus, the
 * focus sound, mode and flash switching, failed saves, and scanning album codes. For every test in
 * the class, the JpegCamera and TargetSdk25Toast shadows stand in for Camera and Toast. Each test
 * gets a fresh process, server and signed-in user from setUp, and tearDown stops that server
 * again.
 */
package com.alnonor.mobile.screens.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnonor.mobile.AppHost;
import com.alnonor.mobile.StubClient;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.DBUploadHelper;
import com.alnonor.mobile.db.DBWorkOrderHelper;
import com.alnonor.mobile.db.sugarorm.ContextData;
import com.alnonor.mobile.db.sugarorm.Photo;
import com.alnonor.mobile.net.LocationMonitor;
import com.alnonor.mobile.net.ScreenOrientationListener;
import com.alnonor.mobile.photo.ListPhoto;
import com.alnonor.mobile.screens.contextdata.ContextDataActivity;
import com.alnonor.mobile.screens.playback.PlaybackActivity;
import com.alnonor.mobile.tools.CacheManager;
import com.alnonor.mobile.utils.ViewUtils;
import com.fohlder.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import eu.branebex.labs.android.camview.ScannerLiveView;
import stubserver.StubServer;

import static com.alnonor.mobile.screens.contextdata.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {JpegCamera.class, TargetSdk25Toast.class})
public class CameraTest {
    private StubServer server;
    private AppHost host;

    @Before
    public void setUp() {
        // A new process comes before the server and host, so state left by an earlier test does
        // not carry into this one.
        AppHost.newProcess();
        server = AppHost.startServer();
        host = new AppHost();
        host.signInToFirstScreen("testuser01", "secret01");
    }

    @After
    public void tearDown() {
        // Stops the stub server that setUp started for this test.
        server.stop();
    }

    @Test
    public void twoPhotosGetTheirContextDataPositionAndDirection() {
        // Both sensors must be added before the camera screen registers for them, so they are set
        // up before any navigation.
        SensorManager sensors = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        LocationManager locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS fix is stored as the provider's last known location. The first photo is expected
        // to carry exactly these coordinates.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.61);
        here.setLongitude(-122.33);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // Builds the first photo's context data, leaving each selector with back. The extra back
        // presses return from the tags and users selectors and then from the context data screen
        // to the camera.
        pick(host, R.id.photo_set_row, "WO-1001");
        pick(host, R.id.category_row, "Roof");
        pick(host, R.id.tags_row, "damage");
        host.back();
        note(host, "north wall");
        pick(host, R.id.assign_users_row, "Bo Ng");
        host.back();
        host.back();
        // The phone lies flat with its top to the east.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, 9.81f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[]{-20f, 0f, -40f}).build());
        // Red 0xCC, green and blue 0x33, so the red channel tells this picture from the second
        // one, whose red is 0x33.
        JpegCamera.pointAt(0xFFCC3333);
        capture(host, 1);

        // GPS and compass switched off in the settings, other context data, the next photo.
        CacheManager.getInstance(host.app).getSharedPreferences().edit()
                .putBoolean(host.app.getString(R.string.pref_key_gps_switch), false)
                .putBoolean(host.app.getString(R.string.pref_key_compass_enabled), false).commit();
        // Reopens context data for the second photo. The category and assignee stay from the
        // first, and the later loop expects "Roof" and "Bo Ng" for both photos.
        host.click(R.id.camera_btnContextData);
        pick(host, R.id.photo_set_row, "WO-1002");
        pick(host, R.id.tags_row, "damage");
        // Tapping "before" in the open tags list is expected to leave only "before" as the second
        // photo's tag (see expected[1]).
        host.tapText("before");
        host.back();
        note(host, "south wall");
        host.back();
        JpegCamera.pointAt(0xFF3333CC);
        capture(host, 2);

        // Ordered by id, so index 0 is the first capture and index 1 the second.
        List<Photo> photos = Photo.find(Photo.class, null, null, null, "id", null);
        String[][] expected = {{"WO-1001", "damage", "north wall"}, {"WO-1002", "before", "south wall"}};
        for (int i = 0; i < 2; i++) {
            Photo photo = photos.get(i);
            ContextData data = new ContextData(photo);
            assertEquals(expected[i][0], data.getWorkOrderNumber());
            assertEquals("Roof", data.getPhotoCategoryName(null));
            assertEquals(expected[i][1], data.getCSVTags(null));
            assertEquals("Bo Ng", data.getCSVContacts(null));
            assertEquals(expected[i][2], data.getAdditionalComments());
            // Taken in landscape, the picture is stored upright.
            Bitmap full = BitmapFactory.decodeFile(ListPhoto.buildFullsizeFilePath(photo.filepath, photo.filename));
            assertEquals(240, full.getWidth());
            assertEquals(320, full.getHeight());
            // Takes the red byte of the centre pixel (x 120 of 240, y 160 of 320). The tolerance
            // of 8 allows for JPEG loss: 0xCC for the first photo, 0x33 for the second.
            assertEquals(i == 0 ? 0xCC : 0x33, (full.getPixel(120, 160) >> 16) & 0xFF, 8);
            assertTrue(new File(ListPhoto.buildThumbnailPath(photo.thumbnail_name)).length() > 0);
        }
        assertEquals(47.61, photos.get(0).gps_latitude, 1e-6);
        assertEquals(-122.33, photos.get(0).gps_longitude, 1e-6);
        // Allows 1° either side of the 90° heading traced above.
        assertEquals(90, photos.get(0).compass_direction, 1);
        // With GPS and compass switched off in the preferences, the second photo keeps zero for
        // position and direction.
        assertEquals(0, photos.get(1).gps_latitude, 0);
        assertEquals(0, photos.get(1).gps_longitude, 0);
        assertEquals(0, photos.get(1).compass_direction, 0);
        // Both captures are queued for upload.
        assertEquals(2, DBUploadHelper.getPhotosForUpload().size());

        host.click(R.id.camera_btnThumbnail);
        // The thumbnail opens playback, which is expected to show the newest photo's album.
        assertTrue(host.runUntil(() -> host.front() instanceof PlaybackActivity, 5000));
        assertTrue(host.texts().contains("WO-1002"));
    }

    @Test
    public void aListenerThatWantsNoLocationKeepsTheHeadingOnALandscapeDevice() throws Exception {
        SensorManager sensors = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        host.back();
        // The first back leaves context data, so the camera screen is in front.
        CameraActivity camera = (CameraActivity) host.front();
        // A device whose natural orientation is landscape (held upright, it is turned a quarter),
        // as a new monitor finds it.
        shadowOf(camera.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, ViewUtils.getDeviceDefaultOrientation(camera));
        // Clearing the private singleton makes getInstance build a new monitor, which reads the
        // rotation just set instead of reusing one built earlier.
        Field singleton = LocationMonitor.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        LocationMonitor monitor = LocationMonitor.getInstance(camera, camera.getSupportFragmentManager());
        // A one-element array so the anonymous listener can write the azimuth back to the test.
        float[] heading = new float[1];
        ScreenOrientationListener compass = new ScreenOrientationListener() {
            @Override
            public void iconRotationUpcall(int degrees) {
            }

            @Override
            public void accelerometerChanged(float azimuth, float pitch, float roll) {
                heading[0] = azimuth;
            }
        };
        // The compass is registered with false and the camera with true. Once the camera is
        // removed, the compass alone must still receive headings.
        monitor.registerListener(compass, false);
        monitor.registerListener(camera, true);
        monitor.unregisterListener(camera);
        // Flat with its top to the east.
        for (float[] reading : new float[][]{{0f, 0f, 9.81f}, {-20f, 0f, -40f}, {0f, 0f, 9.81f}}) {
            // The sign of z picks the sensor: 9.81 goes to the accelerometer and −40 to the
            // magnetometer. The second accelerometer event arrives after both sensors have
            // reported.
            Sensor sensor = reading[2] > 0 ? accelerometer : magnetometer;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, reading).build());
        }
        // The azimuth is in radians: east is π/2, within 0.01.
        assertEquals(Math.PI / 2, heading[0], 0.01);
        monitor.unregisterListener(compass);
    }

    @Test
    public void aTapFocusesOnThatPartOfThePicture() {
        pick(host, R.id.photo_set_row, "WO-1001");
        host.back();
        CameraFragment fragment = (CameraFragment) ((CameraActivity) host.front()).getSupportFragmentManager()
                .findFragmentById(R.id.camera_fragment_container);
        Camera.Parameters parameters = fragment.mCamera.getParameters();
        ((ShadowCamera.ShadowParameters) Shadow.extract(parameters)).setMaxNumFocusAreas(1);
        fragment.mCamera.setParameters(parameters);
        // A tap in the upper right quarter of the preview.
        View preview = fragment.getView();
        // The tap is three quarters across and a quarter down. In the camera's −1000..1000 area
        // coordinates that is x = −1000 + 0.75 × 2000 = 500 and y = −1000 + 0.25 × 2000 = −500.
        float x = preview.getWidth() * 0.75f, y = preview.getHeight() * 0.25f;
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // Parameters are read again, because the copy taken before the tap does not hold the
        // camera's later settings.
        parameters = fragment.mCamera.getParameters();
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());
        Rect area = parameters.getFocusAreas().get(0).rect;
        assertEquals(500, area.centerX(), 20);
        assertEquals(-500, area.centerY(), 20);
    }

    @Test
    public void aSoundPlaysAndIsReleased() {
        host.back();
        // Registers the beep resource with a 100 ms duration and no preparation delay, so the
        // shadow player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + host.app.getPackageName() + "/"
                + R.raw.camera_focus_beep), new ShadowMediaPlayer.MediaInfo(100, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer created, so the one playWav makes can be inspected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ((CameraActivity) host.front()).playWav(R.raw.camera_focus_beep);
        assertTrue(players.get(0).isPlaying());
        // Running 300 ms passes the 100 ms duration, so playback completes. The player is then
        // expected to be released, which is the END state.
        host.run(300);
        assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) Shadow.extract(players.get(0))).getState());
    }

    @Test
    public void modeAndFlashButtonsSwitch() {
        host.back();
        CameraActivity camera = (CameraActivity) host.front();
        TextView flash = (TextView) camera.findViewById(R.id.camera_txtFlash);
        // No album yet: the scanner shows and nothing can be captured.
        assertNotNull(scanner());
        assertFalse(camera.findViewById(R.id.camera_btnCapture).isEnabled());

        // The mode switch replaces the scanner with the preview and enables capture.
        host.click(R.id.camera_btnModeSwitch);
        assertNull(scanner());
        assertTrue(camera.findViewById(R.id.camera_btnCapture).isEnabled());
        assertEquals("Auto", flash.getText().toString());
        // The flash button cycles Auto → Off → On, and the last choice is saved in CacheManager.
        for (String mode : new String[]{"Off", "On"}) {
            host.click(R.id.camera_btnFlash);
            assertEquals(mode, flash.getText().toString());
        }
        assertEquals("on", CacheManager.getInstance(host.app).getLastCameraFlashMode());
        capture(host, 1);
        // JpegCamera recorded the camera's flash mode when the picture was taken, so the saved
        // choice reached the camera.
        assertEquals("on", JpegCamera.flashModeAtLastPicture());
        // A manual photo goes to the miscellaneous album, and the scanner comes back.
        assertEquals(DBWorkOrderHelper.getMiscRecord().workorder_id, Photo.first(Photo.class).workorder.workorder_id);
        assertNotNull(scanner());
        assertFalse(camera.findViewById(R.id.camera_btnCapture).isEnabled());
    }

    @Test
    public void aPictureThatCannotBeSavedIsReportedAndNotQueued() throws Exception {
        pick(host, R.id.photo_set_row, "WO-1001");
        host.back();
        // The next picture arrives with zero bytes.
        JpegCamera.failNextPicture();
        host.click(R.id.camera_btnCapture);
        // Waits up to 5 s for the failure toast. After that, no Photo row and no upload are
        // expected.
        assertTrue(host.runUntil(() -> "photo save failed".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(0, Photo.count(Photo.class));
        assertFalse(DBUploadHelper.hasPhotosForUpload());

        // Nor is one whose file cannot be written: a file stands where its folder goes.
        File folder = new File(ListPhoto.buildFullsizeDirectoryPath(VerifiedMobileApplication.getPhotoPath()));
        assertTrue(folder.createNewFile());
        // The count is taken before the click, so the wait notices a new toast even though its
        // text matches the earlier one.
        int toasts = ShadowToast.shownToastCount();
        host.click(R.id.camera_btnCapture);
        assertTrue(host.runUntil(() -> ShadowToast.shownToastCount() > toasts, 5000));
        assertEquals("photo save failed", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Photo.count(Photo.class));
        // Once the file is removed, a capture succeeds, so the failures left the camera usable.
        assertTrue(folder.delete());
        capture(host, 1);
    }

    /** The scanner the camera screen shows, or null while it shows the preview. */
    private ScannerLiveView scanner() {
        // The scanner, when shown, is the container's first child. Any other child means the
        // preview is shown.
        View page = ((ViewGroup) host.front().findViewById(R.id.camera_fragment_container)).getChildAt(0);
        return page instanceof ScannerLiveView ? (ScannerLiveView) page : null;
    }

    @Test
    public void aKnownCodePicksItsAlbum() {
        host.back();
        // Hands the scanner a code, as if it had read it. WO-1002 already exists, so its album
        // opens in context data.
        scanner().onCodeDecoded("WO-1002");
        assertTrue(host.runUntil(() -> host.front() instanceof ContextDataActivity, 5000));
        assertTrue(host.texts().contains("WO-1002"));
        host.back();
        assertTrue(host.front() instanceof CameraActivity);
        assertTrue(host.front().findViewById(R.id.camera_btnCapture).isEnabled());
        // The album picked by scanning is stored as the current context data and leaves capture
        // enabled.
        assertEquals("WO-1002", ContextData.getCurrentContextDataForUser(7).getWorkOrderNumber());
    }

    @Test
    public void anUnknownCodeCreatesItsAlbumOnTheServer() {
        host.back();
        // Declined: back to the scanner, nothing created.
        scanner().onCodeDecoded("WO-3001");
        // The first dialog button declines creating WO-3001.
        dialogShowing(host, "WO-3001").findViewById(R.id.custom_dialog_firstBtn).performClick();
        // Gives the dialog time to close before checking that the scanner is back.
        host.run(200);
        assertNotNull(scanner());
        assertFalse(host.front().findViewById(R.id.camera_btnCapture).isEnabled());

        scanner().onCodeDecoded("WO-3002");
        // The second button accepts, which creates WO-3002 on the server and waits up to 10 s for
        // the round trip.
        dialogShowing(host, "WO-3002").findViewById(R.id.custom_dialog_secondBtn).performClick();
        assertTrue(host.runUntil(() -> host.front() instanceof ContextDataActivity, 10000));
        assertTrue(host.texts().contains("WO-3002"));
        assertNotNull(DBWorkOrderHelper.getWorkOrderByNumber("WO-3002"));
        assertNull(DBWorkOrderHelper.getWorkOrderByNumber("WO-3001"));
        // Lists the server's albums as the same user. Only the accepted code should be there.
        String albums = new StubClient("testuser01", "secret01").get("/rest/sync/workorders?cursor=0&count=50");
        assertTrue(albums.contains("\"WO-3002\""));
        assertFalse(albums.contains("\"WO-3001\""));
    }
}
