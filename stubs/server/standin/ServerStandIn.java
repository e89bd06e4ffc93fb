/*
 * HTTPS stand-in for the three servers that the app names, which can't be had here. It listens on
 * 127.0.0.1:443 (the hosts file beside it points the names here) with the self-signed key store
 * that the build makes, picks the server by the Host header, and keeps its state in a data folder:
 * - licensing.example stands for the licence server and always refuses: register 403, me 401.
 * - sets-mobile.example reads panel.json, the web panel: "devices" keyed by device token, each with
 *   "active", pending "assignments", "messages" and "messageRemovals", and what the app sends back
 *   ("privacyDecisions", "permissionReport", "gpsPoints"); "documents" holds the privacy notice and
 *   consents. Changes are written back to the file.
 * - updates.example computes latest.json from release.json (versionCode, versionName,
 *   releaseNotes, apk: a file beside it; an "sha256" there stands for a checksum that the panel
 *   published) and serves the APK's bytes; with no release it answers 404.
 * Run on its own: java -cp <classes and android-all> standin.ServerStandIn <data folder>.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ServerStandIn {
    private final File data;
    private final HttpsServer server;

    private ServerStandIn(File data, HttpsServer server) {
        this.data = data;
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "."));
        System.out.println("Stand-in listening on 127.0.0.1:443");
        Thread.currentThread().join();
    }

    /** Starts the stand-in on 127.0.0.1:443 with the key store named by -Dstandin.keystore. */
    public static ServerStandIn start(File dataFolder) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        ServerStandIn standIn = new ServerStandIn(dataFolder, server);
        server.createContext("/", standIn::handle);
        server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String query = exchange.getRequestURI().getQuery();
            String action = query == null ? "" : query.replaceAll("(^|.*&)action=([^&]*).*", "$2");
            if (host.equals("licensing.example")) {
                JSONObject refusal = new JSONObject().put("error", "Lisans doğrulanamadı. Bu cihaz için lisans onaylanmadı.");
                send(exchange, action.equals("register") ? 403 : 401, refusal);
            } else if (host.equals("sets-mobile.example")) {
                panel(exchange, action);
            } else if (host.equals("updates.example")) {
                updates(exchange);
            } else {
                send(exchange, 404, new JSONObject().put("error", "unknown host"));
            }
        } catch (Exception error) {
            send(exchange, 500, "{\"error\":" + JSONObject.quote(String.valueOf(error)) + "}");
        } finally {
            exchange.close();
        }
    }

    private synchronized void panel(HttpExchange exchange, String action) throws Exception {
        File file = new File(data, "panel.json");
        JSONObject panel = file.isFile() ? new JSONObject(Files.readString(file.toPath())) : new JSONObject();
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String token = authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        JSONObject devices = panel.optJSONObject("devices");
        JSONObject device = devices == null || token.isEmpty() ? null : devices.optJSONObject(token);
        if (device == null) { send(exchange, 401, new JSONObject().put("error", "unauthorized")); return; }
        if (!device.optBoolean("active", true)) { send(exchange, 403, new JSONObject().put("error", "license_inactive")); return; }
        JSONObject body = exchange.getRequestMethod().equals("POST")
                ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : new JSONObject();
        JSONObject answer = new JSONObject();
        switch (action) {
            case "notifications":
                answer.put("notifications", list(device, "assignments"));
                answer.put("messages", list(device, "messages"));
                answer.put("messageRemovals", list(device, "messageRemovals"));
                break;
            case "ack-notifications":
                device.put("assignments", without(list(device, "assignments"), body.optJSONArray("assignmentIds")));
                device.put("messages", without(list(device, "messages"), body.optJSONArray("messageIds")));
                device.put("messageRemovals", without(list(device, "messageRemovals"), body.optJSONArray("clearMessageIds")));
                answer.put("ok", true);
                break;
            case "privacy-sync":
                JSONArray decisions = body.optJSONArray("decisions");
                for (int index = 0; decisions != null && index < decisions.length(); index++) {
                    list(device, "privacyDecisions").put(decisions.get(index));
                }
                if (body.optJSONObject("permissions") != null) device.put("permissionReport", body.getJSONObject("permissions"));
                JSONObject documents = panel.optJSONObject("documents");
                answer = documents == null ? new JSONObject() : documents;
                break;
            case "gps-points":
                JSONArray stored = list(device, "gpsPoints");
                Set<String> seen = new HashSet<>();
                for (int index = 0; index < stored.length(); index++) seen.add(stored.getJSONObject(index).optString("clientUuid"));
                JSONArray points = body.optJSONArray("points");
                int accepted = 0;
                for (int index = 0; points != null && index < points.length(); index++) {
                    JSONObject point = points.getJSONObject(index);
                    if (!seen.add(point.optString("clientUuid"))) continue;
                    stored.put(point);
                    accepted++;
                }
                answer.put("accepted", accepted);
                break;
            default:
                send(exchange, 404, new JSONObject().put("error", "unknown action"));
                return;
        }
        // Written aside and moved in, so a reader never sees a half-written panel.
        File next = new File(data, "panel.json.tmp");
        Files.writeString(next.toPath(), panel.toString(2));
        Files.move(next.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        send(exchange, 200, answer);
    }

    private void updates(HttpExchange exchange) throws Exception {
        File file = new File(data, "release.json");
        JSONObject release = file.isFile() ? new JSONObject(Files.readString(file.toPath())) : null;
        File apk = release == null ? null : new File(data, release.getString("apk"));
        String path = exchange.getRequestURI().getPath();
        if (apk == null || !apk.isFile()) {
            send(exchange, 404, new JSONObject().put("error", "no release"));
        } else if (path.equals("/latest.json")) {
            byte[] bytes = Files.readAllBytes(apk.toPath());
            StringBuilder sha256 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sha256.append(String.format("%02x", b & 0xff));
            send(exchange, 200, new JSONObject()
                    .put("app", "com.valmetec.sets")
                    .put("versionCode", release.getLong("versionCode"))
                    .put("versionName", release.getString("versionName"))
                    .put("releaseNotes", release.opt("releaseNotes"))
                    .put("apkUrl", "/releases/" + apk.getName())
                    .put("fileSize", bytes.length)
                    .put("sha256", release.optString("sha256", sha256.toString()))
                    .put("publishedAt", Instant.ofEpochMilli(apk.lastModified()).toString()));
        } else if (path.equals("/releases/" + apk.getName())) {
            byte[] bytes = Files.readAllBytes(apk.toPath());
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        } else {
            send(exchange, 404, new JSONObject().put("error", "not found"));
        }
    }

    /** The array under key, created empty when the device has none. */
    private static JSONArray list(JSONObject device, String key) throws Exception {
        if (device.optJSONArray(key) == null) device.put(key, new JSONArray());
        return device.getJSONArray(key);
    }

    /** The items whose id (or the item itself, for plain ids) is not among ids. */
    private static JSONArray without(JSONArray items, JSONArray ids) {
        JSONArray kept = new JSONArray();
        for (int index = 0; index < items.length(); index++) {
            Object item = items.opt(index);
            String id = item instanceof JSONObject ? ((JSONObject) item).optString("id") : String.valueOf(item);
            boolean listed = false;
            for (int other = 0; ids != null && other < ids.length(); other++) listed |= id.equals(ids.optString(other));
            if (!listed) kept.put(item);
        }
        return kept;
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
