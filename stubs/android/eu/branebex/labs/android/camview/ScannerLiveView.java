/*
 * Stand-in for ScannerLiveView of the camview barcode-scanner view library (2.x API), which is
 * not available to this build. The real view opens the camera, shows its preview with a HUD and
 * decodes barcodes from the preview frames on a worker thread. This stand-in opens no camera: it
 * keeps the started/stopped state, reports start and stop to its listener, and hands decoded codes
 * to the listener through onCodeDecoded, which tests call in place of a camera frame. It does not
 * use the resources of eu.branebex.labs.android.camview.R.
 */
package eu.branebex.labs.android.camview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.FrameLayout;

public class ScannerLiveView extends FrameLayout {

    /**
     * The same code decoded again within this time is not reported a second time, as the real
     * view does.
     */
    private static final long SAME_CODE_RESCAN_PROTECTION_MILLIS = 5000L;

    private ScannerViewEventListener scannerViewEventListener;
    private boolean scanning;
    private String lastDecodedCode;
    private long lastDecodedCodeMillis;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    public interface ScannerViewEventListener {
        void onScannerStarted(ScannerLiveView scanner);

        void onScannerStopped(ScannerLiveView scanner);

        void onScannerError(Throwable err);

        void onCodeScanned(String data);
    }

    public ScannerLiveView(Context context) {
        super(context);
    }

    public void setScannerViewEventListener(ScannerViewEventListener scannerViewEventListener) {
        this.scannerViewEventListener = scannerViewEventListener;
    }

    /**
     * Starts scanning; a scanner that is already running is left as it is.
     */
    public void startScanner() {
        if (!scanning) {
            scanning = true;
            if (scannerViewEventListener != null) {
                scannerViewEventListener.onScannerStarted(this);
            }
        }
    }

    /**
     * Stops scanning; codes decoded afterwards are dropped.
     */
    public void stopScanner() {
        if (scanning) {
            scanning = false;
            if (scannerViewEventListener != null) {
                scannerViewEventListener.onScannerStopped(this);
            }
        }
    }

    /**
     * Delivers a decoded code as the decoder thread of the real view would. It reaches the
     * listener's onCodeScanned on the UI thread, only while the scanner is started, and not when
     * it repeats the previous code within five seconds.
     */
    public void onCodeDecoded(final String data) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliverCode(data);
        } else {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliverCode(data);
                }
            });
        }
    }

    private void deliverCode(String data) {
        if (!scanning || scannerViewEventListener == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (data != null && data.equals(lastDecodedCode)
                && now - lastDecodedCodeMillis < SAME_CODE_RESCAN_PROTECTION_MILLIS) {
            return;
        }
        lastDecodedCode = data;
        lastDecodedCodeMillis = now;
        scannerViewEventListener.onCodeScanned(data);
    }
}
