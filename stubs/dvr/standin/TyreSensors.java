// Stand-in for the car's BLE tyre pressure sensors (TPMS): each sensor advertises an iBeacon frame (manufacturer data
// 0x004C, type 0x02 0x15, the sensors' UUID, major, minor, tx power) with its id, pressure and temperature in the
// major/minor layout of the app's Tpms/TpmsMonitor; it sends a new reading at once and repeats it every PERIOD_MS.
package standin;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class TyreSensors {
    public static final String UUID = "3B3F23ACCFCF804E8317C6B9EEFC2066";
    public static final long PERIOD_MS = 30000;
    private final Map<String, byte[]> frames = new LinkedHashMap<>();
    private final Map<String, Long> sent = new HashMap<>();

    /** Sensors from "<id>:<kPa>:<°C>,…"; "low" in place of °C: that sensor's battery is low. */
    public static TyreSensors parse(String spec) {
        TyreSensors sensors = new TyreSensors();
        for (String s : spec.split(",")) {
            String[] f = s.trim().split(":");
            sensors.set(f[0], Double.parseDouble(f[1]), f[2].equals("low") ? null : Integer.valueOf(f[2]));
        }
        return sensors;
    }

    /** The sensor with this id (5 hex digits, the first 0 or 1) reads kPa and °C from now on; null °C: its battery is low. */
    public synchronized void set(String id, double kPa, Integer celsius) {
        int first = Integer.parseInt(id.substring(0, 1), 16);
        if (first > 1) throw new IllegalArgumentException("a sensor id starts with 0 or 1: " + id);
        int minor = ((first << 7 | (celsius == null ? 0x7F : celsius + 40)) << 8) | (int) Math.round(kPa / 2.5);
        byte[] uuid = new BigInteger("1" + UUID, 16).toByteArray();
        frames.put(address(id), ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15})
                .put(uuid, 1, 16).putShort((short) Integer.parseInt(id.substring(1), 16)).putShort((short) minor).put((byte) 0xC5).array());
        sent.remove(address(id));
    }

    /** The frames the sensors send at this time (ms) to a scan that hears them, by the sender's Bluetooth address. */
    public synchronized Map<String, byte[]> advertisements(long now) {
        Map<String, byte[]> due = new LinkedHashMap<>();
        frames.forEach((address, frame) -> {
            Long last = sent.get(address);
            if (last == null || now - last >= PERIOD_MS) {
                sent.put(address, now);
                due.put(address, frame);
            }
        });
        return due;
    }

    private static String address(String id) {
        return ("C000000" + id.toUpperCase()).replaceAll("(..)(?!$)", "$1:");
    }
}
