package com.alnonor.mobile;

/**
 * Result of a barcode scan: the barcode format, the scanned text and whether the scan succeeded.
 * A failed or cancelled scan has empty format and contents.
 */
public class ScanResult {
    public final String format;
    public final String contents;
    public final boolean success;

    public ScanResult(String format, String contents, boolean success) {
        this.format = format;
        this.contents = contents;
        this.success = success;
    }
}
