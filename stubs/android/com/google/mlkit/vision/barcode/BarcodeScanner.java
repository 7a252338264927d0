// Stand-in for ML Kit barcode scanning (on-device native code with no JVM build): reads QR codes
// from the frame's pixels with ZXing.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.List;

/** Reads the QR code of a frame, if the options allow QR codes; every value is reported as text. */
public class BarcodeScanner {
    private final BarcodeScannerOptions options;

    BarcodeScanner(BarcodeScannerOptions options) {
        this.options = options;
    }

    public Task<List<Barcode>> process(InputImage image) {
        List<Barcode> barcodes = new ArrayList<>();
        boolean readQr = options.getFormats() == 0 || (options.getFormats() & Barcode.FORMAT_QR_CODE) != 0;
        if (readQr) {
            RGBLuminanceSource source = new RGBLuminanceSource(image.getWidth(), image.getHeight(), image.getArgb());
            try {
                Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
                barcodes.add(new Barcode(Barcode.TYPE_TEXT, result.getText()));
            } catch (NotFoundException e) {
                // no code in this frame
            } catch (ReaderException e) {
                return Tasks.forException(e);
            }
        }
        return Tasks.forResult(barcodes);
    }

    /** ZXing holds nothing to release. */
    public void close() {
    }
}
