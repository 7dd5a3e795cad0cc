package com.alnonor.mobile.screens.camera;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.branebex.labs.android.camview.ScannerLiveView;

/**
 * The barcode page of the camera screen. Its view is a ScannerLiveView, whose started, stopped,
 * error and scanned-code callbacks go straight to the scan listener. The scanner runs from onResume
 * to onPause, so it never holds the camera while the CameraFragment does.
 */
public class BarcodeFragment extends Fragment {
    private static final String TAG = "BarcodeFragment";

    private ScannerLiveView mScanner;
    private ScannerLiveView.ScannerViewEventListener mScanListener;

    public BarcodeFragment() {
        // Required empty public constructor
    }

    /**
     * May be called before the view exists; the listener is kept and handed to the scanner view
     * once it is created.
     */
    public void setScanListener(ScannerLiveView.ScannerViewEventListener listener) {
        mScanListener = listener;
        if (mScanner != null) {
            mScanner.setScannerViewEventListener(mScanListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        mScanner = new ScannerLiveView(getActivity());
        mScanner.setScannerViewEventListener(mScanListener);
        return mScanner;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        mScanner.startScanner();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        // Stopped on every pause, which releases the camera before the preview fragment opens it.
        mScanner.stopScanner();
        super.onPause();
    }
}
