// Stand-in for ML Kit barcode scanning (on-device native code with no JVM build): reads QR codes
// from the frame's pixels with ZXing.
package com.google.mlkit.vision.barcode;

/** Which formats to look for; 0 means all that the stand-in reads. */
public class BarcodeScannerOptions {
    private final int formats;

    private BarcodeScannerOptions(int formats) {
        this.formats = formats;
    }

    public int getFormats() {
        return formats;
    }

    public static class Builder {
        private int formats = 0;

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            formats = format;
            for (int more : moreFormats) {
                formats |= more;
            }
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(formats);
        }
    }
}
