// Stand-in for ML Kit's BarcodeScanner (com.google.mlkit): its detectors need Play services/native code; reads QR codes with ZXing core, results on the main thread.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;
import java.util.List;

/**
 * Decodes only QR codes with ZXing, ignores the rotation and returns at most one code per image,
 * where ML Kit can return several.
 */
public class BarcodeScanner {
    private final BarcodeScannerOptions options;

    BarcodeScanner(BarcodeScannerOptions options) {
        this.options = options;
    }

    public Task<List<Barcode>> process(InputImage image) {
        if ((options.formats & Barcode.FORMAT_QR_CODE) == 0) {
            return Tasks.forResult(Collections.emptyList());
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.getLuminance(), image.getWidth(),
                image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
        try {
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            return Tasks.forResult(Collections.singletonList(new Barcode(text)));
        } catch (ReaderException e) {
            return Tasks.forResult(Collections.emptyList());
        }
    }
}
