// Stand-in for ML Kit barcode scanning (on-device native code with no JVM build): reads QR codes
// from the frame's pixels with ZXing.
package com.google.mlkit.vision.barcode.common;

/** One code found in a frame. */
public class Barcode {
    public static final int FORMAT_QR_CODE = 256;
    public static final int TYPE_TEXT = 7;

    private final int valueType;
    private final String rawValue;

    public Barcode(int valueType, String rawValue) {
        this.valueType = valueType;
        this.rawValue = rawValue;
    }

    public int getValueType() {
        return valueType;
    }

    public String getRawValue() {
        return rawValue;
    }
}
