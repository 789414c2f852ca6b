/*
 * Listens for BLE beacons that advertise one fixed UUID, using the AltBeacon library. It turns the
 * major and minor identifiers of each beacon seen into a SensorDataFromBLE reading and passes it
 * to every registered Callback. start() installs a single parser layout and binds the library
 * service; the library then calls onBeaconServiceConnect, which adds the range notifier and starts
 * ranging BEACON_REGION. Each ranging pass feeds every beacon to parseSensorData, which sends the
 * result over mCallbackList. stop() undoes these steps and clears mBeaconManager so that start()
 * can bind again.
 */
package com.privomex.jetcam2.Tpms;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class TpmsMonitor implements BeaconConsumer {

    private static final String TAG = "TpmsManager";

    public static TpmsMonitor sInstance;
    public static TpmsMonitor getInstance() { return sInstance; }

    // Beacon Parser
    private static final String BEACON_PARSER_ID = "my_parser_id";
    /**
     * In AltBeacon layout syntax, bytes 2-3 must equal 0215. id1 is the 16-byte value at bytes
     * 4-19, id2 (major) is bytes 20-21, id3 (minor) is bytes 22-23, and byte 24 is the power
     * field.
     */
    private static final String BEACON_GENERAL_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
    private static final String BEACON_UUID = "3b3f23ac-cfcf-804e-8317-c6b9eefc2066";
    /**
     * Null major and minor act as wildcards, so ranging reports every beacon with this UUID,
     * whatever sensor data it carries.
     */
    private static final Region BEACON_REGION = new Region(
            "Region_ID_1", Identifier.parse(BEACON_UUID), null, null);

    private Context mContext;
    private BeaconManager mBeaconManager;
    private ArrayList<Callback> mCallbackList;
    private RangeNotifier mRangeNotifier;

    public TpmsMonitor(Context context) {
        mContext = context;
        mCallbackList = new ArrayList<Callback>();
    }

    public void start() {

        // A non-null manager marks the monitor as started, so repeated calls only log.
        if(mBeaconManager == null) {

            Log.i(TAG, "start");

            mBeaconManager = BeaconManager.getInstanceForApplication(mContext);

            List<BeaconParser> beaconParsers = mBeaconManager.getBeaconParsers();
            // The manager is the application-wide instance, and clearing its list first leaves
            // this layout as the only one parsed, so beacons in other formats are not reported.
            beaconParsers.clear();
            beaconParsers.add(new BeaconParser(BEACON_PARSER_ID).setBeaconLayout(BEACON_GENERAL_LAYOUT));

            // Binding is asynchronous; ranging begins only once onBeaconServiceConnect runs.
            mBeaconManager.bind(this);
        }
        else {
            Log.i(TAG, "start already");
        }
    }

    public void stop() {

        if(mBeaconManager != null) {

            Log.i(TAG, "stop");

            // Stop ranging
            mBeaconManager.stopRangingBeacons(BEACON_REGION);
            // The notifier is null when the service never connected, so there is nothing to
            // remove.
            if (mRangeNotifier != null) {
                mBeaconManager.removeRangeNotifier(mRangeNotifier);
                mRangeNotifier = null;
            }

            // Unbind
            mBeaconManager.unbind(this);
            // Nulling the manager lets a later start() bind again.
            mBeaconManager = null;
        }
        else {
            Log.i(TAG, "stop already");
        }
    }

    public void registerCallback(Callback callback) {

        // Duplicates are detected with equals, so a listener added twice is still notified only
        // once per reading.
        if (!mCallbackList.contains(callback)) {
            Log.i(TAG, "registerCallback new callback");
            mCallbackList.add(callback);
        }
        else {
            Log.w(TAG, "registerCallback callback is contains");
        }
    }

    /*************************************************************************************
     * BeaconConsumer
     *************************************************************************************/

    @Override
    public void onBeaconServiceConnect() {

        Log.d(TAG, "onBeaconServiceConnect");

        // A new notifier is made on each connection and kept in mRangeNotifier so that stop() can
        // remove exactly this instance.
        RangeNotifier rangeNotifier = new RangeNotifier() {

            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                Log.d(TAG, "beacons.size = " + beacons.size());
                Log.d(TAG, "region = " + region.toString());

                for(Beacon beacon : beacons) {
                    String uuid = beacon.getId1().toString();
                    // Major and minor are 16-bit identifiers, so toInt yields 0 to 65535; the
                    // padding and byte indexing in parseSensorData rely on this range.
                    int major  = beacon.getId2().toInt();
                    int minor  = beacon.getId3().toInt();
                    Log.d(TAG, "beacon = " + beacon.toString());
                    Log.d(TAG, "beacon uuid = " + uuid + ", major = " + major + ", minor = " + minor);

                    // Parse Sensor Data from major/minor parameters. (Only for proprietary format)
                    parseSensorData(major, minor);
                }
            }
        };

        mRangeNotifier = rangeNotifier;
        mBeaconManager.addRangeNotifier(rangeNotifier);
        // If starting ranging fails, the exception is only printed, and the notifier stays
        // registered without ranging.
        try {
            mBeaconManager.startRangingBeaconsInRegion(BEACON_REGION);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * These three overrides satisfy BeaconConsumer by delegating to the stored context, which the
     * library uses to bind and unbind its scanning service.
     */
    @Override
    public Context getApplicationContext() {
        return mContext;
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        mContext.unbindService(serviceConnection);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
        return mContext.bindService(intent, serviceConnection, i);
    }

    /*************************************************************************************
     * Callback
     *************************************************************************************/

    // Interfaces
    public interface Callback {
        void receivingSensorData(SensorDataFromBLE sensorData);
    }

    // Parse Sensor Data from major/minor parameters. (Only for proprietary format)
    // Sensor ID: top bit of minor byte 2, followed by major in hex padded to 4 digits.
    // Temperature: low 7 bits of minor byte 2 minus 40; a value of 87 marks a low battery.
    // Pressure: minor byte 3 multiplied by 2.5.
    private void parseSensorData(int major, int minor) {

        // The buffer is big-endian, so for a 16-bit minor, index 2 holds the high byte and index 3
        // the low byte.
        byte[] minorBytes = ByteBuffer.allocate(4).putInt(minor).array();
        String majorHex = Integer.toHexString(major);
        // Pads the major hex on the left to four digits; for example, major 0x00FF gives "ff" with
        // the prefix "00".
        String byteAHex = "0000".substring(0, (4 - majorHex.length()));
        // Example with major 0x1A2B and minor 0xC850: minorBytes[2] is (byte)0xC8, and the
        // sign-extending shift followed by the mask gives 1. The ID is therefore "1" + "1a2b",
        // shown as "11A2B".
        String sensorIdHex = String.valueOf((byte) ((minorBytes[2] >> 7) & 0x1)) + byteAHex + majorHex;
        // In the same example, 0xC8 & 0x7f is 72, so the temperature is 32; the 7-bit field spans
        // -40 to 87.
        int temp = (minorBytes[2] & 0x7f) - 40;
        float temperature;
        boolean battery;
        if (temp == 87) {
            temperature = 0.0f;
            battery = true;
        } else {
            temperature = Math.min(temp, 86);
            battery = false;
        }
        // Masking with 0xff stops sign extension; a low byte of 0x50 is 80, which gives a pressure
        // of 200.0.
        float pressure = (2.5f * (minorBytes[3] & 0xff));
        long timeStamp = System.currentTimeMillis();

        Log.d(TAG,String.format("ID: %1$s, Pressure: %2$s, Temperature: %3$s, Low Battery: %4$s", sensorIdHex.toUpperCase(), pressure, temperature, battery));

        SensorDataFromBLE sensorData = new SensorDataFromBLE(sensorIdHex.toUpperCase(), pressure, temperature, battery, timeStamp);

        // Callbacks run in registration order on the thread that delivers the ranging result.
        for (Callback callback : mCallbackList) {
            callback.receivingSensorData(sensorData);
        }
    }

}
