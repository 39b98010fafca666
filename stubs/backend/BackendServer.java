/*
 * Stand-in for the operator's PHP backend, the payment gateway's REST calls and FCM's send call,
 * none of which can be had here. One small HTTP server on the loopback address, with only the
 * endpoints the app calls. Its data lives in memory, seeded at start from stubs/backend/data.json;
 * every answer is computed from that data and from what the app sends. The payment gateway part
 * never reports a payment as paid.
 *
 *   java -cp <test class path> backend.BackendServer PORT [DATA_FILE]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {
    static final long DAY = 24L * 60 * 60 * 1000;
    static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
    static final Pattern FCM_SEND = Pattern.compile("/v1/projects/([^/]+)/messages:send");
    static final String[] USER_FIELDS = {"id", "email", "username", "password", "device_id", "confirmed",
            "is_trial", "end_date", "made_in", "maximum_connections"};

    final HttpServer server;
    final ExecutorService executor = Executors.newCachedThreadPool();
    final JSONObject data;
    final long trialMillis;
    final long sessionMillis;
    final List<JSONObject> users = new ArrayList<>();
    public final List<JSONObject> purchases = new ArrayList<>();
    public final List<JSONObject> virtualAccounts = new ArrayList<>();
    public final List<JSONObject> charges = new ArrayList<>();
    public final List<JSONObject> messages = new ArrayList<>();

    public BackendServer(int port, File dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        trialMillis = data.getLong("trial_days") * DAY;
        sessionMillis = data.getLong("session_timeout_seconds") * 1000;
        long now = System.currentTimeMillis();
        JSONArray seeded = data.getJSONArray("users");
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject seed = seeded.getJSONObject(i);
            JSONObject user = new JSONObject();
            for (String field : USER_FIELDS) {
                user.put(field, seed.opt(field));
            }
            user.put("end_date", now + seed.getLong("end_in_days") * DAY);
            user.put("made_in", now - seed.getLong("made_days_ago") * DAY);
            // A seeded session_device holds the account's session, refreshed at start
            user.put("session_device", seed.optString("session_device", ""));
            user.put("last_session", now);
            users.add(user);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        BackendServer backend = new BackendServer(Integer.parseInt(args[0]),
                new File(args.length > 1 ? args[1] : "stubs/backend/data.json"));
        System.out.println("Backend stand-in on http://127.0.0.1:" + backend.getPort() + "/");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // A copy of the account whose id, email or username is key, with its active connections
    public synchronized JSONObject user(String key) throws JSONException {
        JSONObject user = find(key, "id", "email", "username");
        return user == null ? null : new JSONObject(user.toString()).put("active_connections", describe(user).get("active_connections"));
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        int status = 200;
        String answer;
        try {
            synchronized (this) {
                Matcher fcm = FCM_SEND.matcher(path);
                if (name.endsWith(".php")) {
                    answer = backend(name, form(contentType, body));
                } else if (name.startsWith("tos_") && name.endsWith(".txt")) {
                    answer = data.getJSONObject("terms").getString(name.substring(4, name.length() - 4));
                } else if (name.equals("callback_virtual_accounts") || name.equals("credit_card_charges")) {
                    if (authorization == null || !authorization.startsWith("Basic ")) {
                        status = 401;
                        answer = error("INVALID_API_KEY", "The request carries no API key");
                    } else {
                        JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                        answer = name.equals("callback_virtual_accounts") ? virtualAccount(request) : charge(request);
                    }
                } else if (fcm.find()) {
                    answer = send(fcm.group(1), new JSONObject(new String(body, StandardCharsets.UTF_8)));
                } else {
                    status = 404;
                    answer = "not found";
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            status = 400;
            answer = error("API_VALIDATION_ERROR", e.getMessage());
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer.startsWith("{") ? "application/json" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    String backend(String name, Map<String, String> form) throws JSONException {
        long now = System.currentTimeMillis();
        switch (name) {
            case "add-user.php": {
                if (find(form.get("email"), "email") != null) {
                    return "-1";
                }
                if (find(form.get("username"), "username") != null) {
                    return "-2";
                }
                JSONObject user = new JSONObject();
                for (String field : new String[]{"email", "username", "password", "device_id"}) {
                    user.put(field, required(form, field));
                }
                user.put("id", required(form, "user_id"));
                user.put("confirmed", 0);
                user.put("is_trial", 1);
                user.put("made_in", now);
                user.put("end_date", now + trialMillis);
                user.put("maximum_connections", 1);
                user.put("session_device", "");
                user.put("last_session", 0);
                users.add(user);
                return "0";
            }
            case "get-user-info.php":
                return describeOrMissing(find(form.get("user_id"), "id"));
            case "get-user-info-by-email.php":
                return describeOrMissing(find(form.get("email"), "email"));
            case "get-user-info-by-username.php":
                return describeOrMissing(find(form.get("username"), "username"));
            case "check-user-by-email.php":
                return find(form.get("email"), "email") == null ? "-1" : "1";
            case "check-user-by-username.php":
                return find(form.get("username"), "username") == null ? "-1" : "1";
            case "get-notifications.php":
                return data.getJSONArray("notifications").toString();
            case "get-json-settings.php":
                return new JSONObject().put("settings", new JSONObject().put("purchasing", data.getJSONArray("plans"))).toString();
            case "get-channels.php":
                return playlist();
        }
        JSONObject user = name.equals("check-device-session.php") ? find(form.get("email"), "email") : find(form.get("user_id"), "id");
        if (user == null) {
            return "-1";
        }
        switch (name) {
            case "check-device-session.php": {
                String device = required(form, "device_id");
                // Another device holds a session that was refreshed recently
                if (sessionActive(user, now) && !device.equals(user.getString("session_device"))) {
                    return "-1";
                }
                user.put("device_id", device);
                user.put("session_device", device);
                user.put("last_session", Long.parseLong(required(form, "last_update")));
                return "1";
            }
            case "update-device-data.php":
                user.put("device_id", required(form, "device_id"));
                user.put("session_device", form.get("device_id"));
                user.put("last_session", Long.parseLong(required(form, "last_update")));
                return "1";
            case "refresh-last-session.php":
                if (user.getString("session_device").isEmpty()) {
                    return "0";
                }
                user.put("last_session", now);
                return "1";
            case "logout.php":
                user.put("session_device", "");
                return "1";
            case "update-fcm-token.php":
                user.put("fcm_token", required(form, "token"));
                return "1";
            case "add-purchase.php":
                // Recorded unpaid; a purchase never moves end_date
                purchases.add(new JSONObject().put("user_id", user.getString("id"))
                        .put("external_id", required(form, "external_id"))
                        .put("amount", Integer.parseInt(required(form, "amount")))
                        .put("status", "UNPAID"));
                return "1";
        }
        throw new IllegalArgumentException("unknown endpoint " + name);
    }

    String virtualAccount(JSONObject request) throws JSONException {
        String bank = request.getString("bank_code");
        JSONObject prefixes = data.getJSONObject("banks");
        if (!prefixes.has(bank)) {
            throw new IllegalArgumentException("bank_code " + bank + " is not supported");
        }
        JSONObject account = new JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("external_id", request.getString("external_id"))
                .put("bank_code", bank)
                .put("name", request.getString("name"))
                .put("account_number", prefixes.getString(bank) + String.format("%08d", virtualAccounts.size() + 1))
                .put("expected_amount", Integer.parseInt(request.getString("amount")))
                .put("status", "PENDING");
        virtualAccounts.add(account);
        return account.toString();
    }

    // Payments are not taken here: every charge answers FAILED
    String charge(JSONObject request) throws JSONException {
        JSONObject charge = new JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("external_id", request.getString("external_id"))
                .put("credit_card_token_id", request.getString("token_id"))
                .put("capture_amount", request.getInt("amount"))
                .put("status", "FAILED")
                .put("failure_reason", "PROCESSOR_ERROR");
        charges.add(charge);
        return charge.toString();
    }

    String send(String project, JSONObject request) throws JSONException {
        JSONObject message = request.getJSONObject("message");
        if (message.getString("token").isEmpty()) {
            throw new IllegalArgumentException("The registration token is not valid");
        }
        messages.add(message);
        return new JSONObject().put("name", "projects/" + project + "/messages/" + messages.size()).toString();
    }

    String playlist() throws JSONException {
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        JSONArray channels = data.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.getJSONObject(i);
            m3u.append("#EXTINF:-1 tvg-name=\"").append(channel.getString("name"))
                    .append("\" tvg-logo=\"").append(channel.getString("logo"))
                    .append("\" group-title=\"").append(channel.getString("group"))
                    .append("\",").append(channel.getString("name")).append('\n')
                    .append(channel.getString("url")).append('\n');
        }
        return m3u.toString();
    }

    boolean sessionActive(JSONObject user, long now) throws JSONException {
        return !user.getString("session_device").isEmpty() && now - user.getLong("last_session") < sessionMillis;
    }

    JSONObject find(String value, String... fields) throws JSONException {
        for (JSONObject user : users) {
            for (String field : fields) {
                if (user.getString(field).equalsIgnoreCase(value)) {
                    return user;
                }
            }
        }
        return null;
    }

    String describeOrMissing(JSONObject user) throws JSONException {
        return user == null ? "-1" : describe(user).toString();
    }

    JSONObject describe(JSONObject user) throws JSONException {
        JSONObject out = new JSONObject();
        for (String field : USER_FIELDS) {
            out.put(field, user.get(field));
        }
        out.put("active_connections", sessionActive(user, System.currentTimeMillis()) ? 1 : 0);
        return out;
    }

    static String required(Map<String, String> form, String field) {
        String value = form.get(field);
        if (value == null) {
            throw new IllegalArgumentException("missing " + field);
        }
        return value;
    }

    static String error(String code, String message) {
        return "{\"error_code\":" + JSONObject.quote(code) + ",\"message\":" + JSONObject.quote(String.valueOf(message)) + "}";
    }

    // The fields of a multipart/form-data body
    static Map<String, String> form(String contentType, byte[] body) {
        Map<String, String> fields = new HashMap<>();
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return fields;
        }
        String boundary = "--" + contentType.substring(at + 9).replace("\"", "");
        for (String part : new String(body, StandardCharsets.UTF_8).split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(split < 0 ? "" : part.substring(0, split));
            if (name.find()) {
                String value = part.substring(split + 4);
                fields.put(name.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
            }
        }
        return fields;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
