// Stand-in for the maker's cloud OTA server the app reaches through RetrofitManager: on 127.0.0.1 over HTTPS (self-signed) it
// answers api/sessions, api/packages, api/device and api/device/download (also under develop/) from its state and serves the package files.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.privomex.jetcam2.DVRServer.RetrofitManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudStandIn {
    public static final String HOST = "127.0.0.1";
    private static final String DEVELOP = "/develop";
    private static final String THAI = "RY24_Thai";

    /** One released package; its file is the source XOR the download key, as served. */
    private record Release(int id, String type, String version, boolean force, String released, String srcMd5, String encMd5) {
    }

    private final int requestedPort;
    private final String email, password;
    private final String storePassword = token();
    private final String key = token();
    private final Gson gson = new Gson();
    private final Set<String> tokens = new HashSet<>();
    private final Map<Integer, Release> releases = new HashMap<>();
    private final Map<String, Map<String, Release>> latest = new HashMap<>(), forced = new HashMap<>();
    private final Map<String, String> expiry = new HashMap<>();
    private String appVersion, forcedAppVersion;
    private boolean appForce;
    private int nextId = 1;
    private File folder, keyStore;
    private HttpsServer https;
    private ExecutorService threads;

    public CloudStandIn(int port) {
        this(port, RetrofitManager.mUser, RetrofitManager.mPw);
    }

    public CloudStandIn(int port, String email, String password) {
        this.requestedPort = port;
        this.email = email;
        this.password = password;
    }

    public synchronized CloudStandIn start() throws IOException {
        keyStore = new File(Files.createTempDirectory("cloud-standin").toFile(), "cloud.p12");
        folder = new File(keyStore.getParentFile(), "files");
        folder.mkdir();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "cloud",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=" + HOST, "-ext", "SAN=ip:" + HOST,
                "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", storePassword, "-keypass", storePassword)
                .redirectErrorStream(true).start();
        try {
            String out = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) throw new IOException("keytool: " + out);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(KeyStore.getInstance(keyStore, storePassword.toCharArray()), storePassword.toCharArray());
            // the JDK's TLS sets itself up once per JVM and fails while Robolectric's Conscrypt provider is installed
            Provider conscrypt = Security.getProvider("Conscrypt");
            int at = Arrays.asList(Security.getProviders()).indexOf(conscrypt) + 1;
            Security.removeProvider("Conscrypt");
            SSLContext ssl = SSLContext.getInstance("TLS");
            try {
                ssl.init(kmf.getKeyManagers(), null, null);
                ssl.createSSLEngine();
            } finally {
                if (conscrypt != null) Security.insertProviderAt(conscrypt, at);
            }
            https = HttpsServer.create(new InetSocketAddress(HOST, requestedPort), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        } catch (InterruptedException | GeneralSecurityException e) {
            throw new IOException(e);
        }
        threads = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-standin");
            t.setDaemon(true);
            return t;
        });
        https.createContext("/", this::handle);
        https.setExecutor(threads);
        https.start();
        return this;
    }

    public synchronized void stop() {
        if (https != null) https.stop(0);
        if (threads != null) threads.shutdownNow();
        https = null;
    }

    public int port() {
        return https.getAddress().getPort();
    }

    /** Base URL for the system property jetcam2.cloud.url. */
    public String url() {
        return "https://" + HOST + ":" + port() + "/";
    }

    /** PKCS12 store holding the server's certificate, for javax.net.ssl.trustStore / trustStorePassword. */
    public File trustStore() {
        return keyStore;
    }

    public String trustStorePassword() {
        return storePassword;
    }

    /** The newest app on the store; a forced one stays the minimum until a later forced one. */
    public synchronized void setApp(String version, boolean force) {
        appVersion = version;
        appForce = force;
        if (force) forcedAppVersion = version;
    }

    /** Releases a DVR package (type front_cgi, rear, map or interval_speed_test) for a model (RY24 or RY24_Thai). */
    public synchronized void setPackage(String model, String type, String version, boolean force) throws IOException {
        int id = nextId++;
        byte[] src = (type + " " + version + " " + model + "\n" + token() + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] enc = xor(src, key);
        Files.write(new File(folder, id + ".bin").toPath(), enc);
        Release r = new Release(id, type, version, force, LocalDate.now().toString(), md5(src), md5(enc));
        releases.put(id, r);
        latest.computeIfAbsent(model, m -> new LinkedHashMap<>()).put(type, r);
        if (force) forced.computeIfAbsent(model, m -> new LinkedHashMap<>()).put(type, r);
    }

    /** Map subscription end of a DVR, e.g. "2099-12-31T00:00:00". */
    public synchronized void setExpiry(String mac, String expiredAt) {
        expiry.put(mac, expiredAt);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith(DEVELOP + "/")) path = path.substring(DEVELOP.length());
        String call = ex.getRequestMethod() + " " + path;
        int status = 200;
        byte[] body = new byte[0];
        synchronized (this) {
            JsonObject in = call.startsWith("POST ") ? read(ex) : null, answer = null;
            File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
            if (path.startsWith("/files/")) {
                if (call.equals("GET /files/" + file.getName()) && file.isFile()) body = Files.readAllBytes(file.toPath());
                else status = 404;
            } else if (call.equals("POST /api/sessions")) {
                if (in != null && email.equals(text(in, "email")) && password.equals(text(in, "password"))) answer = session();
                else status = 401;
            } else if (!path.matches("/api/(packages|device|device/download)")) {
                status = 404;
            } else if (!authorized(ex)) {
                status = 401;
            } else {
                switch (call) {
                    case "GET /api/packages" -> answer = packages();
                    case "POST /api/device" -> answer = in == null ? null : device(in);
                    case "POST /api/device/download" -> answer = in == null ? null : download(in);
                    default -> status = 405;
                }
                if (answer == null && status == 200) status = 400;
            }
            if (answer != null) body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", path.startsWith("/files/") ? "application/octet-stream" : "application/json");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject read(HttpExchange ex) {
        try (InputStreamReader in = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonElement e = gson.fromJson(in, JsonElement.class);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private boolean authorized(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") && tokens.contains(auth.substring(7));
    }

    private JsonObject session() {
        String access = token();
        tokens.add(access);
        return obj("code", 0, "accessToken", access, "refreshToken", token());
    }

    private JsonObject packages() {
        JsonObject android = obj("forced", forcedAppVersion == null ? null : app(forcedAppVersion, true),
                "latest", appVersion == null ? null : app(appVersion, appForce));
        String dvr = forced.values().stream().flatMap(m -> m.values().stream()).map(CloudStandIn::description).collect(Collectors.joining(", "));
        JsonObject messages = obj("app", message(obj("platform", "android"), forcedAppVersion == null ? "" : "app " + forcedAppVersion),
                "dvr", message(obj("platform", "android"), dvr));
        return obj("code", 0, "ry24", latestList(latest.get("RY24")), "ry24_thai", latestList(latest.get(THAI)),
                "ry24_force", latestList(forced.get("RY24")), "ry24_thai_force", latestList(forced.get(THAI)),
                "android", android, "forced_msg", messages);
    }

    /** The model's latest packages newer than those the device reports. */
    private JsonObject device(JsonObject in) {
        String mac = text(in, "mac"), model = text(in, "model");
        if (mac == null || model == null) return null;
        Map<String, String> current = new HashMap<>();
        for (JsonElement e : in.get("packages") instanceof JsonArray a ? a : new JsonArray()) current.put(text(e.getAsJsonObject(), "type"), text(e.getAsJsonObject(), "version"));
        JsonArray list = new JsonArray();
        for (Release r : latest.getOrDefault(model, new HashMap<>()).values()) {
            if (compare(r.version(), current.get(r.type())) <= 0) continue;
            list.add(obj("id", "" + r.id(), "type", r.type(), "version", r.version(), "description", description(r), "newest_released", r.released()));
        }
        return obj("code", 0, "expired_at", expiry.get(mac), "packages", list);
    }

    /** Key and download links of the asked packages; an unknown id is a bad request. */
    private JsonObject download(JsonObject in) {
        if (text(in, "mac") == null || !(in.get("pk") instanceof JsonArray)) return null;
        JsonArray list = new JsonArray();
        for (JsonElement id : in.getAsJsonArray("pk")) {
            Release r = releases.get(id.getAsInt());
            if (r == null) return null;
            list.add(obj("bin", url() + "files/" + r.id() + ".bin", "version", r.version(), "type", r.type(), "description", description(r),
                    "checksum", r.encMd5(), "encFileMd5", r.encMd5(), "srcFileMd5", r.srcMd5()));
        }
        return obj("code", 0, "key", key, "downloads", list);
    }

    private JsonArray latestList(Map<String, Release> byType) {
        JsonArray list = new JsonArray();
        for (Release r : byType == null ? new ArrayList<Release>() : byType.values()) {
            list.add(message(obj("id", "" + r.id(), "type", r.type(), "version", r.version(), "description", description(r),
                    "released_at", r.released(), "package_id", "" + r.id(), "force_update", r.force()), description(r)));
        }
        return list;
    }

    private JsonObject app(String version, boolean force) {
        return message(obj("id", version, "version", version, "force_update", force), "app " + version);
    }

    private static JsonObject message(JsonObject o, String text) {
        o.addProperty("tw_msg", text);
        o.addProperty("en_msg", text);
        o.addProperty("cn_msg", text);
        return o;
    }

    private static String description(Release r) {
        return r.type() + " " + r.version();
    }

    /** Name/value pairs; a null value is left out of the JSON. */
    private JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) o.add((String) pairs[i], gson.toJsonTree(pairs[i + 1]));
        return o;
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** Digit groups in order; a missing group is lowest. */
    private static int compare(String a, String b) {
        long[] x = groups(a), y = groups(b);
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? x[i] : -1, q = i < y.length ? y[i] : -1;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }

    private static long[] groups(String v) {
        return v == null ? new long[0] : Arrays.stream(v.split("\\D+")).filter(s -> !s.isEmpty()).mapToLong(Long::parseLong).toArray();
    }

    /** A package file from its source, or (as the DVR reads an upload back with ota.key) the source from the file. */
    static byte[] xor(byte[] bytes, String key) {
        byte[] out = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) out[i] = (byte) (bytes[i] ^ key.charAt(i % key.length()));
        return out;
    }

    static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String token() {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        return String.format("%032x", new BigInteger(1, b));
    }
}
