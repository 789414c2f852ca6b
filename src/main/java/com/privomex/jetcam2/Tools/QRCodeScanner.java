/*
 * Scans CameraX frames for QR codes with an ML Kit client restricted to the QR format.
 * scanImageProxy turns the frame into an InputImage carrying its rotation, and processImage runs
 * detection asynchronously. Results go through a wrapper callback that forwards them to the caller
 * and then closes the ImageProxy, so the frame is released on every reported outcome.
 */
package com.privomex.jetcam2.Tools;

import android.annotation.SuppressLint;
import android.media.Image;
import android.util.Log;

import androidx.camera.core.ImageProxy;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

public class QRCodeScanner {
    private static final String TAG = "QRCodeScanner";
    private final BarcodeScanner scanner;

    public QRCodeScanner() {
        BarcodeScannerOptions options = new BarcodeScannerOptions.Builder()
                            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                            .build();
        // The client is built once per instance and reused for every frame passed to
        // scanImageProxy.
        scanner = BarcodeScanning.getClient(options);
    }

    // 扫描 ImageProxy
    public void scanImageProxy(ImageProxy imageProxy, QRCodeScanCallback callback) {
        // 将 ImageProxy 转换为 InputImage
        @SuppressLint("UnsafeExperimentalUsageError") Image mediaImage = imageProxy.getImage();
        // getImage can return null; the frame is then closed at once and reported as a failure,
        // without reaching ML Kit.
        if (mediaImage != null) {
            InputImage inputImage = InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees());
            processImage(inputImage, new QRCodeScanCallback() {
                @Override
                public void onQRCodeScanned(String code) {
                    callback.onQRCodeScanned(code);
                    // The frame is closed only after the caller's callback returns. CameraX image
                    // analysis delivers no further frames until the current one is closed.
                    imageProxy.close();
                }

                @Override
                public void onScanFailed(Exception e) {
                    callback.onScanFailed(e);
                    imageProxy.close();
                }
            });
        } else {
            imageProxy.close();
            callback.onScanFailed(new Exception("Image is null"));
        }
    }

    private void processImage(InputImage image, QRCodeScanCallback callback) {
        scanner.process(image)
            .addOnSuccessListener(barcodes -> {
                if (barcodes.isEmpty()) {
                    // A frame without any QR code is reported through onScanFailed, not as a null
                    // code.
                    callback.onScanFailed(new Exception("No QR code detected"));
                    return;
                }

                // Only the first detected code is reported
                for (Barcode barcode : barcodes) {
                    String rawValue = barcode.getRawValue();
                    Log.d(TAG, "QR Code detected: " + rawValue);
                    callback.onQRCodeScanned(rawValue);
                    break;
                }
            })
            .addOnFailureListener(callback::onScanFailed);
    }

    /**
     * Each scanImageProxy call ends in exactly one call to one of these two methods.
     */
    public interface QRCodeScanCallback {
        void onQRCodeScanned(String code);
        void onScanFailed(Exception e);
    }
}
