// Stand-in for ML Kit's Barcode (com.google.android.gms:play-services-code-scanner): a scanned
// code's raw value. Only the members the app calls.
package com.google.mlkit.vision.barcode.common;

public final class Barcode {
    public static final int FORMAT_QR_CODE = 256;

    private final String rawValue;

    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }

    public String getRawValue() {
        return rawValue;
    }
}
