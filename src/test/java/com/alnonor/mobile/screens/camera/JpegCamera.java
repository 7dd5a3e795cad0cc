package com.alnonor.mobile.screens.camera;

import android.graphics.Bitmap;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * The device camera's part under Robolectric: takePicture hands the JPEG callback a real picture
 * (Robolectric's camera shadow hands it no bytes). The picture is 320 x 240 in the colour set last;
 * the flash mode at that moment is kept for the test.
 */
@Implements(Camera.class)
public class JpegCamera extends ShadowCamera {

    private static int colour = 0xFF3366CC;
    private static String flashMode;
    private static boolean fail;

    @RealObject
    private Camera camera;

    /** What the lens sees for the next pictures. */
    public static void pointAt(int argb) {
        colour = argb;
    }

    /** The next picture comes out as Robolectric's own camera gives it: no bytes. */
    public static void failNextPicture() {
        fail = true;
    }

    /** The flash mode the camera was set to when it took the last picture. */
    public static String flashModeAtLastPicture() {
        return flashMode;
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        flashMode = camera.getParameters().getFlashMode();
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null && fail) {
            fail = false;
            jpeg.onPictureTaken(new byte[0], camera);
        } else if (jpeg != null) {
            Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            picture.eraseColor(colour);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
            jpeg.onPictureTaken(bytes.toByteArray(), camera);
        }
    }
}
