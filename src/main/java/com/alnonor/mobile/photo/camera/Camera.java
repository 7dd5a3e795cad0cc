package com.alnonor.mobile.photo.camera;

import android.app.Activity;
import android.content.Intent;

import com.alnonor.mobile.ScanResult;

public class Camera {

    /**
     * On RESULT_OK, data must be non-null and supplies the scanned text and format. Any other
     * code, including cancel, yields an empty unsuccessful result.
     */
    public static ScanResult onScanResult(int resultCode, Intent data){
        //read result  from Barcode scan activity - data
        ScanResult returnScan = null;
        switch(resultCode){
            case Activity.RESULT_OK:
                //we need to decode bar code and serial  info sent back by scanner

                String contents = data.getStringExtra("SCAN_RESULT");
                String format = data.getStringExtra("SCAN_RESULT_FORMAT");
                returnScan = new ScanResult(format, contents, true);
                break;
            default:
                returnScan = new ScanResult("", "", false);
                break;
        }
        return returnScan;
    }
}
