// Stand-in for ML Kit's GmsBarcodeScanning. The real scanner runs in Google Play services with the
// camera, which no machine here has: a scan completes with the code that a test's own call put
// before it (putNextCode), else it is cancelled, as when the user backs out.
package com.google.mlkit.vision.codescanner;

import android.content.Context;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;

public final class GmsBarcodeScanning {
    private static String nextCode;

    private GmsBarcodeScanning() {}

    /** What the camera would see at the next scan; null means the user backs out. */
    public static synchronized void putNextCode(String code) {
        nextCode = code;
    }

    public static GmsBarcodeScanner getClient(Context context, GmsBarcodeScannerOptions options) {
        return () -> {
            String code;
            synchronized (GmsBarcodeScanning.class) {
                code = nextCode;
                nextCode = null;
            }
            if (code == null) return Tasks.forCanceled();
            return Tasks.forResult(new Barcode(code));
        };
    }
}
