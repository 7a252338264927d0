// Stand-in for ML Kit barcode scanning (on-device native code with no JVM build): reads QR codes
// from the frame's pixels with ZXing.
package com.google.mlkit.vision.barcode;

/** Gives scanners. */
public class BarcodeScanning {
    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner(options);
    }
}
