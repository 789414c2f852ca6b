// Stand-in for ML Kit's BarcodeScanning (com.google.mlkit): its detectors need Play services/native code; makes a ZXing-backed scanner.
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {
    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner(options);
    }
}
