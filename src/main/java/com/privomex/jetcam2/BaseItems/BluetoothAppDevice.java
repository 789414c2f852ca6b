package com.privomex.jetcam2.BaseItems;

/**
 * A Bluetooth device as listed by BlueToothListAdapter: name, MAC address and whether it is bound.
 */
public class BluetoothAppDevice {
    private String bluetoothName;
    private String bluetoothAddr;
    private boolean bluetoothConnect;

    public BluetoothAppDevice(String bluetoothName, String bluetoothAddr, boolean bluetoothConnect) {
        this.bluetoothName = bluetoothName;
        this.bluetoothAddr = bluetoothAddr;
        this.bluetoothConnect = bluetoothConnect;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public String getBluetoothAddr() {
        return bluetoothAddr;
    }

    public boolean getBluetoothConnect() {
        return bluetoothConnect;
    }
}
