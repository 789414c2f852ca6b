// Stand-in for the car DVR (model R600, RY24 or the Thai RY24) the app reaches over the DVR's Wi-Fi: on 127.0.0.1 it
// answers the hex command protocol over HTTP (port 80) and serves its SD card folder over FTP (port 21), keeping what
// the app sets.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DvrStandIn {
    public enum Model { R600, RY24, RY24_THAI }

    public static final String HOST = "127.0.0.1";
    public static final int HTTP_PORT = 80;
    public static final int FTP_PORT = 21;
    public static final String FACTORY_SSID = "WIFIDVR_1234";

    private static final String R600_BASE = "/do/JET_DVR_CMD_LIST/";
    private static final String RY24_CGI = "/cgi-bin/Config.cgi";
    private static final String RY24_SET = "action=set&";
    private static final String RY24_FILES = "/mnt/mmc/";
    private static final String[] R600_DIRS = {"DCIM", "GEVENT", "MANUAL", "USERSAVE", "PHOTO", "PARKING"};
    private static final String[] RY24_DIRS = {"DCIM", "GEVENT", null, "SHARE", "PHOTO", "PARKING"};
    private static final String R600_FIRMWARE_FILE = "SPHOST.BRN";
    /** The RY24 packages in the order of 8109's MD5 list (map, front_cgi, rear), and the key they are read back with. */
    private static final List<String> RY24_PACKAGES = Arrays.asList("map.bin", "front_cam.bin", "rear_cam.bin");
    private static final String RY24_KEY_FILE = "ota.key";
    private static final Pattern VERSION = Pattern.compile("\\d\\d\\.\\d\\d\\.\\d\\d");
    private static final Pattern SEQUENCE = Pattern.compile("_(\\d+)_[A-Z]{2}\\.");
    private static final String MAC = "00:11:22:33:44:55";
    private static final long SD_BYTES = 31914983424L;

    /** What the DVR's menu holds; a factory reset makes a new one. */
    private static final class Settings {
        boolean parking = true, parkingNotify = true, bootSound = true, recordSound = true, gSensorSound = true;
        boolean calibrated = true;
        int parkingLevel = 3, parkingPeriod = 30, parkingBypass = 60, soundLevel = 3, loopMinutes = 1, gSensorLevel = 3;
        String voltage = "10.5", resolution = "00", language = "00", speedAlert = "01";
    }

    private final Model model;
    private final File root;
    private final boolean ry24;
    private final Map<String, Integer> indices = new HashMap<>();
    private int nextIndex = 1;
    private HttpServer http;
    private ExecutorService httpThreads;
    private FtpServer ftp;
    private ScheduledExecutorService timer;
    private Runnable onReboot;

    private String apSsid, apPassword;
    private String ssid, password;
    private Settings settings = new Settings();
    private String mode = "11", camera = "00", updateStatus = "00";
    private String[] updateMd5s = {};
    private String sdStatus = "00", temperatureStatus = "01", mainCamera = "00", subCamera = "00";
    private int temperature = 0x1E, sdUseCount = 300;
    private boolean needsFormat, clockNeedsUpdate, busy, wifiAllow = true;
    private long clockOffsetMillis;
    private String firmware = "01.01.16", swFront = "1.1.14.2", swRear = "1.1.14.2", swCgi = "1.0.3", map = "20240101";

    public DvrStandIn(Model model, File folder) {
        this.model = model;
        this.root = folder;
        this.ry24 = model != Model.R600;
        ssid = apSsid = FACTORY_SSID;
        password = apPassword = factoryPassword();
    }

    public static void main(String[] args) throws Exception {
        Model model = Model.valueOf(args.length > 0 ? args[0].toUpperCase() : "R600");
        File folder = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("dvr-" + model).toFile();
        DvrStandIn dvr = new DvrStandIn(model, folder).start();
        System.out.println("DVR stand-in " + model + " on " + HOST + " (http " + HTTP_PORT + ", ftp " + FTP_PORT + "), card "
                + folder + ", Wi-Fi " + dvr.ssid() + " / " + dvr.password());
        Thread.currentThread().join();
    }

    public synchronized DvrStandIn start() throws IOException {
        prepareCard();
        ThreadFactory daemons = r -> {
            Thread t = new Thread(r, "dvr-standin");
            t.setDaemon(true);
            return t;
        };
        timer = Executors.newSingleThreadScheduledExecutor(daemons);
        httpThreads = Executors.newCachedThreadPool(daemons);
        http = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 50);
        http.createContext("/", this::handle);
        http.setExecutor(httpThreads);
        http.start();
        try {
            ftp = createFtp();
            ftp.start();
        } catch (FtpException e) {
            stop();
            throw new IOException(e);
        }
        return this;
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (ftp != null) ftp.stop();
        if (httpThreads != null) httpThreads.shutdownNow();
        if (timer != null) timer.shutdownNow();
        http = null;
        ftp = null;
    }

    public Model model() {
        return model;
    }

    public File folder() {
        return root;
    }

    /** SSID of the access point as it runs now (a change the app sends takes effect at the next reboot). */
    public synchronized String ssid() {
        return apSsid;
    }

    /** Password of the access point as it runs now. */
    public synchronized String password() {
        return apPassword;
    }

    public synchronized String mode() {
        return mode;
    }

    public synchronized String firmwareVersion() {
        return ry24 ? swFront + "," + swRear : firmware;
    }

    /** RY24: false makes the DVR report wifi_allow 0, so the app refuses the connection. */
    public synchronized void setWifiAllow(boolean allow) {
        wifiAllow = allow;
    }

    /** Busy DVR: snapshots, moves and list requests are answered with the busy code. */
    public synchronized void setBusy(boolean busy) {
        this.busy = busy;
    }

    public synchronized void setClockNeedsUpdate(boolean needsUpdate) {
        clockNeedsUpdate = needsUpdate;
    }

    /** Issue codes as 8102/8103/8104 report them ("00" = none; temperature "01" normal, "02" overheat). */
    public synchronized void setIssues(String sd, String temperature, String mainCamera, String subCamera) {
        sdStatus = sd;
        temperatureStatus = temperature;
        this.mainCamera = mainCamera;
        this.subCamera = subCamera;
    }

    /** Runs (on the stand-in's timer thread) after each simulated reboot. */
    public synchronized void setOnReboot(Runnable hook) {
        onReboot = hook;
    }

    private String factoryPassword() {
        return ry24 ? "12345678" : "1234567890";
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String path = uri.getPath() == null ? "" : uri.getPath();
        String query = uri.getQuery();
        String type = "text/plain";
        byte[] body = null;
        try {
            String answer = null;
            if (!ry24 && path.startsWith(R600_BASE)) {
                answer = answer(path.substring(R600_BASE.length()));
            } else if (ry24 && path.equals(RY24_CGI) && query != null && query.startsWith(RY24_SET)) {
                answer = answer(query.substring(RY24_SET.length()));
            } else if (!ry24 && path.equals("/preview.jpg")) { // the camera SDK's live frames (R600)
                body = DvrMedia.jpeg(320, 180, camera.hashCode()); // the camera the app selected (820A)
                type = "image/jpeg";
            } else if (ry24 && path.startsWith(RY24_FILES)) {
                File f = resolve(path.substring(RY24_FILES.length()));
                if (f != null) {
                    body = Files.readAllBytes(f.toPath());
                    type = f.getName().toLowerCase().endsWith(".jpg") ? "image/jpeg"
                            : DvrMedia.isVideo(f.getName()) ? "video/mp4" : "application/octet-stream";
                }
            }
            if (answer != null) body = answer.getBytes(StandardCharsets.ISO_8859_1);
        } catch (RuntimeException e) {
            body = null;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    /** The answer body to one hex command (GG CC LL DATA), or null for a command this DVR does not know (404). */
    synchronized String answer(String hex) {
        String key = hex.substring(0, 4).toUpperCase();
        String rc = "0" + key.substring(1);
        String rest = hex.substring(4);
        String data = rest.length() >= 2 ? rest.substring(2) : "";
        Settings s = settings;
        switch (key) {
            case "8101": return frame(rc, "01" + mode + issues());
            case "8102": return frame(rc, "01" + sdStatus);
            case "8103": return frame(rc, "01" + temperatureStatus + String.format("%02X", temperature));
            case "8104": return frame(rc, "01" + mainCamera + subCamera);
            case "8105": return frame(rc, "01");
            case "8106": return frame(rc, "01" + updateStatus);
            case "8109": return startUpdate(rc, data);
            case "810B": return frame(rc, "01");
            case "810C": reboot(); return frame(rc, "01");
            case "810D": return frame(rc, "01");
            case "8201": return frame(rc, "01" + on(s.parking) + on(s.parkingNotify) + dec(s.parkingLevel)
                    + String.format("%04X%04X", s.parkingPeriod, s.parkingBypass));
            case "8202": return frame(rc, "01" + on(s.bootSound) + dec(s.soundLevel));
            case "8203": return frame(rc, "01" + s.resolution + on(s.recordSound) + dec(s.loopMinutes));
            case "8204": return frame(rc, "01" + on(s.gSensorSound) + dec(s.gSensorLevel) + on(s.calibrated));
            case "8205": return frame(rc, "01" + hexOf(firmwareVersion()));
            case "8206": return frame(rc, "0101");
            case "8207": return frame(rc, "01" + String.format("%04X", sdUseCount));
            case "8208": return frame(rc, "01" + on(needsFormat));
            case "8209": return snapshot(rc);
            case "820A": case "8305": camera = data; return frame(rc, "01");
            case "820B": return frame(rc, "01");
            case "820C": return frame(rc, "01" + camera);
            case "820D": return frame(rc, "01" + s.language);
            case "820E": return frame(rc, "01" + hexOf(ssid));
            case "820F": return frame(rc, "01" + hexOf(password));
            case "8210": return ry24 ? information() : null;
            case "8213": return ry24 ? "{\"size\":\"" + SD_BYTES + "\"}" : null;
            case "8301": ssid = ascii(data).stripTrailing(); return frame(rc, "01");
            case "8302": mode = !ry24 && "02".equals(data) ? "03" : data; return frame(rc, "01" + data);
            case "8303": case "8304": case "8306": return frame(rc, "01");
            case "8307": s.loopMinutes = Integer.parseInt(data); return frame(rc, "01");
            case "8308": setParking(data); return frame(rc, "01");
            case "8309": s.gSensorSound = data.startsWith("01"); s.gSensorLevel = Integer.parseInt(data.substring(2, 4));
                return frame(rc, "01");
            case "830A": s.calibrated = true; return frame(rc, "01");
            case "830B": format(); return frame(rc, "01");
            case "830C": s.soundLevel = Integer.parseInt(data); return frame(rc, "01");
            case "830D": s.recordSound = data.startsWith("01"); return frame(rc, "01");
            case "830E": settings = new Settings(); ssid = FACTORY_SSID; password = factoryPassword(); return frame(rc, "01");
            case "830F": return frame(rc, setClock(ascii(data)) ? "01" : "00");
            case "8310": s.language = data; return frame(rc, "01");
            case "8311": password = ascii(rest.substring(rest.length() % 2 == 0 ? 2 : 3)); return frame(rc, "01");
            case "8312": s.bootSound = data.startsWith("01"); return frame(rc, "01");
            case "8313": s.speedAlert = data; return frame(rc, "01");
            case "8314": return frame(rc, "01" + s.speedAlert);
            case "8315": return frame(rc, "01" + on(clockNeedsUpdate));
            case "8401": return fileList();
            case "8402": return frame(rc, busy ? "02" : on(sdReady()));
            case "8403": return frame(rc, delete(find(data.substring(0, 2), fileName(data.substring(2)))) ? "01" : "00");
            case "8409": return move(rc, data);
            case "840A": return snapshot(rc);
            case "840B": return udata(data);
            default: return null;
        }
    }

    private static String frame(String rc, String items) {
        return "&" + rc + String.format("%02X", items.length() / 2) + items;
    }

    private static String on(boolean b) {
        return b ? "01" : "00";
    }

    private static String dec(int n) {
        return String.format("%02d", n);
    }

    private static String hexOf(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) sb.append(String.format("%02X", (int) c));
        return sb.toString();
    }

    private static String ascii(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2) sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        return sb.toString();
    }

    /** File names come raw in the V2 commands and as hex in the V1 ones. */
    private static String fileName(String s) {
        return s.matches("([0-9a-fA-F]{2})+") ? ascii(s) : s;
    }

    private String issues() {
        int bits = ("00".equals(sdStatus) ? 0 : 1) | ("02".equals(temperatureStatus) ? 2 : 0)
                | ("00".equals(mainCamera) && "00".equals(subCamera) ? 0 : 4);
        return String.format("%02X", bits);
    }

    private boolean sdReady() {
        return !Arrays.asList("01", "02", "06").contains(sdStatus);
    }

    /** The DVR's information as 8210 gives it. */
    public synchronized String information() {
        return "{\"ssid\":\"" + apSsid.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"mac\":\"" + MAC
                + "\",\"model\":\"" + (model == Model.RY24_THAI ? "RY24_Thai" : "RY24") + "\",\"sw_front_version\":\"" + swFront
                + "\",\"sw_rear_version\":\"" + swRear
                + "\",\"sw_cgi_version\":\"" + swCgi + "\",\"map_version\":\"" + map + "\",\"public_key\":\"DVR-" + MAC.replace(":", "")
                + "\",\"wifi_allow\":" + (wifiAllow ? 1 : 0) + ",\"speed_limit_zone_version\":\"" + map + "\"}";
    }

    /** enable(1) period(2) voltage text(n) G level(1) notify(1) bypass(2). */
    private void setParking(String d) {
        Settings s = settings;
        String tail = d.substring(d.length() - 8);
        s.parking = d.startsWith("01");
        s.parkingPeriod = Integer.parseInt(d.substring(2, 6), 16);
        s.voltage = ascii(d.substring(6, d.length() - 8));
        s.parkingLevel = Integer.parseInt(tail.substring(0, 2));
        s.parkingNotify = tail.startsWith("01", 2);
        s.parkingBypass = Integer.parseInt(tail.substring(4), 16);
    }

    /** yymmddHHMMSS, zone direction (01 ahead of GMT, 02 behind), zone hours, zone minutes; R600 sends GMT. */
    private boolean setClock(String t) {
        try {
            LocalDateTime at = LocalDateTime.parse("20" + t.substring(0, 12), DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
            int zone = Integer.parseInt(t.substring(14, 16)) * 60 + Integer.parseInt(t.substring(16, 18));
            if (!ry24) at = at.plusMinutes("02".equals(t.substring(12, 14)) ? -zone : zone);
            clockOffsetMillis = Duration.between(LocalDateTime.now(), at).toMillis();
            clockNeedsUpdate = false;
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private void reboot() {
        timer.schedule(() -> {
            Runnable hook;
            synchronized (this) {
                apSsid = ssid;
                apPassword = password;
                mode = "11";
                hook = onReboot;
            }
            if (hook != null) hook.run();
        }, 300, TimeUnit.MILLISECONDS);
    }

    /** R600 takes SPHOST.BRN from the FTP root; RY24 the packages the app uploaded there, with the MD5s 8109 sends. */
    private String startUpdate(String rc, String data) {
        File[] uploads = root.listFiles(File::isFile);
        boolean ok = ry24 ? uploads != null && uploads.length > 0 : new File(root, R600_FIRMWARE_FILE).isFile();
        if (!ok) return frame(rc, ry24 ? "010001" : "000001");
        if (ry24) updateMd5s = ascii(data.substring(4)).split("_");
        updateStatus = "02";
        timer.schedule(this::finishUpdate, 2, TimeUnit.SECONDS);
        return frame(rc, "010000");
    }

    private void finishUpdate() {
        synchronized (this) {
            File[] uploads = root.listFiles(File::isFile);
            for (File f : uploads) {
                if (f.getName().equals(R600_FIRMWARE_FILE) && !ry24) {
                    try {
                        Matcher m = VERSION.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1));
                        if (m.find()) firmware = m.group();
                    } catch (IOException e) {
                        updateStatus = "03";
                    }
                } else if (ry24 && RY24_PACKAGES.contains(f.getName())) {
                    install(f);
                }
            }
            for (File f : uploads) f.delete();
            if ("02".equals(updateStatus)) updateStatus = "00";
        }
        reboot();
    }

    /** An RY24 package read back with the uploaded key: with the MD5 8109 sent for its type, its first line's version becomes the DVR's. */
    private void install(File f) {
        int type = RY24_PACKAGES.indexOf(f.getName());
        byte[] src;
        try {
            src = CloudStandIn.xor(Files.readAllBytes(f.toPath()), Files.readString(new File(root, RY24_KEY_FILE).toPath()));
        } catch (IOException e) {
            src = null;
        }
        if (src == null || type >= updateMd5s.length || !updateMd5s[type].equals(CloudStandIn.md5(src))) {
            updateStatus = "03";
            return;
        }
        String version = new String(src, StandardCharsets.UTF_8).split("\n")[0].split(" ")[1];
        if (type == 0) {
            map = version;
        } else if (type == 2) {
            swRear = version;
        } else {
            String[] frontCgi = version.split("\\+");
            swFront = frontCgi[0];
            if (frontCgi.length > 1) swCgi = frontCgi[1];
        }
    }

    // ---- SD card ----

    private void prepareCard() throws IOException {
        String[] dirs = ry24 ? RY24_DIRS : R600_DIRS;
        for (String d : dirs) {
            if (d == null) continue;
            for (String sub : subs()) new File(root, d + sub).mkdirs();
        }
        for (String sub : subs()) new File(root, (ry24 ? "THUMBNAIL" : "Thumbnail") + sub).mkdirs();
        if (mediaFiles().isEmpty()) {
            for (String rel : ry24 ? DvrMedia.RY24_SAMPLES : DvrMedia.R600_SAMPLES) DvrMedia.write(root, ry24, rel);
        }
    }

    private String[] subs() {
        return ry24 ? new String[]{"/A", "/B"} : new String[]{""};
    }

    /** Recordings and photos, relative to the card, in folder order (DCIM, GEVENT, ... PARKING; A before B). */
    private List<String> mediaFiles() {
        List<String> out = new ArrayList<>();
        for (String d : ry24 ? RY24_DIRS : R600_DIRS) {
            if (d == null) continue;
            for (String sub : subs()) {
                String[] names = new File(root, d + sub).list();
                if (names == null) continue;
                Arrays.sort(names);
                for (String n : names) {
                    if (new File(root, d + sub + "/" + n).isFile()) out.add(d + sub + "/" + n);
                }
            }
        }
        return out;
    }

    private int dirIndex(String dir) {
        return Arrays.asList(ry24 ? RY24_DIRS : R600_DIRS).indexOf(dir);
    }

    private int index(String rel) {
        return indices.computeIfAbsent(rel, k -> nextIndex++);
    }

    private String find(String flag, String name) {
        String dir = (ry24 ? RY24_DIRS : R600_DIRS)[Integer.numberOfTrailingZeros(Integer.parseInt(flag, 16))];
        for (String rel : mediaFiles()) {
            if (rel.startsWith(dir + "/") && rel.endsWith("/" + name)) return rel;
        }
        return null;
    }

    private File resolve(String rel) {
        File f = root;
        for (String part : rel.split("/")) {
            if (part.isEmpty()) continue;
            if (part.equals("..")) return null;
            File next = new File(f, part);
            if (!next.exists()) {
                next = null;
                String[] names = f.list();
                for (String n : names == null ? new String[0] : names) {
                    if (n.equalsIgnoreCase(part)) next = new File(f, n);
                }
                if (next == null) return null;
            }
            f = next;
        }
        return f.isFile() ? f : null;
    }

    private String fileList() {
        if (!sdReady()) return "&04010100";
        StringBuilder sb = new StringBuilder("&04010101");
        for (String rel : mediaFiles()) {
            String[] p = rel.split("/");
            sb.append(ry24 ? "\n" : "\r\n")
                    .append(String.format("%02X,%04X,%s", 1 << dirIndex(p[0]), index(rel), p[p.length - 1]));
            if (ry24) sb.append(',').append(p[1]);
        }
        return sb.toString();
    }

    private boolean delete(String rel) {
        if (rel == null) return false;
        String thumb = DvrMedia.thumbnailOf(ry24, rel);
        if (thumb != null) new File(root, thumb).delete();
        indices.remove(rel);
        return new File(root, rel).delete();
    }

    /** R600 names the file by its list index, RY24 by folder flag and name; it goes to USERSAVE / SHARE. */
    private String move(String rc, String data) {
        if (busy) return frame(rc, "0200");
        String rel = null;
        if (ry24) {
            rel = find(data.substring(0, 2), fileName(data.substring(2)));
        } else {
            int wanted = Integer.parseInt(data, 16);
            for (String f : mediaFiles()) {
                if (index(f) == wanted) rel = f;
            }
        }
        if (rel == null) return frame(rc, "0000");
        String target = (ry24 ? "SHARE" : "USERSAVE") + rel.substring(rel.indexOf('/'));
        if (new File(root, target).exists()) return frame(rc, "0002");
        if (!new File(root, rel).renameTo(new File(root, target))) return frame(rc, "0000");
        indices.put(target, indices.remove(rel));
        return frame(rc, "0100");
    }

    private void format() {
        for (String rel : mediaFiles()) delete(rel);
        needsFormat = false;
        sdUseCount++;
    }

    /** A photo from the camera shown (8209) or from the recording played (840A), named by the DVR's clock. */
    private String snapshot(String rc) {
        if (busy) return frame(rc, "0200");
        if (!sdReady()) return frame(rc, "0001");
        if ("04".equals(sdStatus)) return frame(rc, "0003");
        boolean rear = "01".equals(camera);
        LocalDateTime now = LocalDateTime.now().plus(Duration.ofMillis(clockOffsetMillis));
        String rel;
        if (ry24) {
            int seq = 0;
            for (String f : mediaFiles()) {
                Matcher m = SEQUENCE.matcher(f);
                if (m.find()) seq = Math.max(seq, Integer.parseInt(m.group(1)));
            }
            rel = "PHOTO/" + (rear ? "B" : "A") + "/PIC_" + now.format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmm"))
                    + "_" + (seq + 1) + (rear ? "_SS.jpg" : "_SM.jpg");
        } else {
            do {
                rel = "PHOTO/" + now.format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + (rear ? "RS" : "RM") + ".JPG";
                now = now.plusSeconds(1);
            } while (new File(root, rel).exists());
        }
        try {
            DvrMedia.write(root, ry24, rel);
        } catch (IOException e) {
            return frame(rc, "0006");
        }
        return frame(rc, "0100");
    }

    private String udata(String data) {
        String name = fileName(data.substring(2));
        if (find(data.substring(0, 2), name) == null) return "&040B0100";
        String nl = ry24 ? "\n" : "\r\n";
        return "&040B0101" + nl + String.join(nl, DvrMedia.udata(ry24, name));
    }

    // ---- FTP ----

    private FtpServer createFtp() throws FtpException {
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress(HOST);
        data.setPassiveExternalAddress(HOST);
        data.setActiveLocalAddress(HOST);
        data.setActiveIpCheck(true);
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(HOST);
        listener.setPort(FTP_PORT);
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        FtpServerFactory server = new FtpServerFactory();
        server.addListener("default", listener.createListener());
        NativeFileSystemFactory files = new NativeFileSystemFactory();
        files.setCaseInsensitive(true);
        server.setFileSystem(files);
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        for (String name : new String[]{"ftp", "anonymous"}) {
            BaseUser user = new BaseUser();
            user.setName(name);
            user.setPassword("ftp");
            user.setHomeDirectory(root.getAbsolutePath());
            user.setAuthorities(Collections.singletonList(new WritePermission()));
            users.save(user);
        }
        server.setUserManager(users);
        return server.createServer();
    }
}
