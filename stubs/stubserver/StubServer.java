// Stand-in for the servers the app talks to: the Ayla cloud's user and device services, the app's
// own backend (WIFI_HOST / link_wifi), the push-token service (link_iot_api) and, during Wi-Fi
// setup, a new device's local web server. All answers are worked out from the request and the
// data in the Store.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.Store.Datapoint;
import stubserver.Store.Device;
import stubserver.Store.Share;
import stubserver.Store.User;

/**
 * All these services answer from one HttpServer on the loopback address and keep their data only
 * in memory. The real ones are separate hosts, and during setup the new device answers on its own
 * Wi-Fi network.
 */
public class StubServer {
    private static StubServer running;

    /** The data held; reset() replaces it with a fresh copy of the seed. */
    public Store store = Store.load();
    private final HttpServer http;
    private final List<Route> routes = new ArrayList<>();

    /** Starts a server on the loopback address, or returns the one this process already runs there. */
    public static synchronized StubServer start(int port) {
        if (running != null && running.http.getAddress().getPort() == port) return running;
        try {
            running = new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return running;
    }

    public static void main(String[] args) {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8480);
        InetSocketAddress a = server.http.getAddress();
        System.out.println("Stub server at http://" + a.getHostString() + ":" + a.getPort());
    }

    public void stop() {
        http.stop(0);
        synchronized (StubServer.class) {
            if (running == this) running = null;
        }
    }

    public synchronized void reset() {
        store = Store.load();
    }

    private StubServer(int port) throws IOException {
        // The SDK stand-in's calls
        on("POST", "/users/sign_in.json", true, this::signIn);
        on("GET", "/setup/device/status.json", true, this::setupStatus);
        on("POST", "/setup/device/wifi_scan.json", true, this::wifiScan);
        on("GET", "/setup/device/wifi_scan_results.json", true, this::wifiScanResults);
        on("POST", "/setup/device/wifi_connect.json", true, this::wifiConnect);
        on("GET", "/apiv1/devices/connected.json", false, this::confirmConnected);
        // DeviceService
        on("GET", "/apiv1/devices.json", false, q -> devices(d -> q.user.email.equalsIgnoreCase(d.owner)));
        on("GET", "/apiv1/devices/find_by_user_email.json", false, this::devicesByEmail);
        on("GET", "/apiv1/devices/find_by_role_label.json", false, this::devicesByDealer);
        on("GET", "/apiv1/devices/(\\d+)/time_zones.json", false, this::timeZone);
        on("GET", "/apiv1/dsns/([^/]+)/properties.json", false, this::properties);
        on("GET", "/apiv1/dsns/([^/]+)/properties/([^/]+)/datapoints/time_range_filter.json", false, this::timeRanges);
        on("GET", "/apiv1/dsns/([^/]+)/properties/([^/]+)/datapoints.json", false, this::datapoints);
        on("POST", "/apiv1/dsns/([^/]+)/properties/([^/]+)/datapoints.json", false, this::createDatapoint);
        on("GET", "/apiv1/dsns/([^/]+)/properties/([^/]+).json", false, q -> wrap("property", propertyJson(device(q, q.p(1)), q.p(2))));
        on("GET", "/apiv1/dsns/([^/]+)/data.json", false, this::deviceMetadata);
        on("GET", "/apiv1/dsns/([^/]+).json", false, q -> wrap("device", deviceJson(device(q, q.p(1)))));
        // UserService
        on("POST", "/users/password.json", true, this::resetPassword);
        on("GET", "/users/get_user_profile.json", false, q -> userJson(managed(q, q.q("email")), false));
        on("GET", "/api/v1/users/data.json", false, q -> datums(managed(q, q.q("user_email")).metadata, null));
        on("GET", "/api/v1/users/shares.json", false, q -> shares(s -> s.owner.equalsIgnoreCase(q.user.email)));
        on("GET", "/api/v1/users/shares/received.json", false, this::receivedShares);
        // WifiService (the app's backend)
        on("POST", "/api/shares/create/([^/]+)", false, this::createShare);
        on("POST", "/api/shares/remove/([^/]+)", false, this::removeShare);
        on("POST", "/api/devices/finalize/([^/]+)/([^/]+)", false, this::finalizeRegistration);
        on("POST", "/api/devices/register/([^/]+)/([^/]+)", false, this::register);
        on("GET", "/api/customer/list/v3", false, this::customers);
        on("GET", "/api/customer/shares", false, q -> map("shares", shareCount(q)));
        on("POST", "/api/customer/create", false, q -> create(q, dealerId(q)));
        on("POST", "/api/customer/signup", true, q -> create(q, null));
        on("GET", "/api/support/info", false, q -> store.support);
        on("POST", "/api/support/email", false, this::supportEmail);
        on("GET", "/api/dealer/info", false, this::dealerInfo);
        on("POST", "/api/metadata/flush", false, this::flushMetadata);
        on("POST", "/api/alerts/setup/([^/]+)/([^/]+)", false, this::setupAlerts);
        on("GET", "/api/yml", true, this::yml);
        // DeleteAccountService and PushNotificationService
        on("DELETE", "/api/account/?", false, this::deleteAccount);
        on("POST", "/tokens/push-notification/?", false, this::pushToken);

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    // ---- routing ----

    interface Handler {
        Object handle(Req q) throws Exception;
    }

    private static class Route {
        String method;
        Pattern path;
        boolean open;
        Handler handler;
    }

    /** A request: its path groups, decoded query, JSON body and calling user. */
    private static class Req {
        HttpExchange ex;
        Matcher path;
        List<String[]> query = new ArrayList<>();
        JsonObject body = new JsonObject();
        User user;

        String p(int group) {
            return path.group(group);
        }

        String q(String name) {
            for (String[] kv : query) {
                if (kv[0].equals(name)) return kv[1];
            }
            return null;
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }
    }

    private static class Reply {
        int status;
        Object body;
        String contentType = "application/json; charset=utf-8";
        Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    private static class Fail extends RuntimeException {
        int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void on(String method, String path, boolean open, Handler handler) {
        Route r = new Route();
        r.method = method;
        r.path = Pattern.compile(path);
        r.open = open;
        r.handler = handler;
        routes.add(r);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = dispatch(ex);
        } catch (Fail f) {
            reply = new Reply(f.status, map("error", f.getMessage()));
        } catch (Exception e) {
            reply = new Reply(500, map("error", e.toString()));
        }
        byte[] out = reply.body == null ? new byte[0] : reply.body instanceof byte[] ? (byte[]) reply.body
                : Store.GSON.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        reply.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Reply dispatch(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        for (Route r : routes) {
            Matcher m = r.path.matcher(path);
            if (!r.method.equals(ex.getRequestMethod()) || !m.matches()) continue;
            Req q = new Req();
            q.ex = ex;
            q.path = m;
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    String[] kv = pair.split("=", 2);
                    q.query.add(new String[]{decode(kv[0]), kv.length > 1 ? decode(kv[1]) : ""});
                }
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!body.isBlank()) {
                JsonElement e = JsonParser.parseString(body);
                if (e.isJsonObject()) q.body = e.getAsJsonObject();
            }
            if (!r.open) q.user = caller(q);
            Object out = r.handler.handle(q);
            return out instanceof Reply ? (Reply) out : new Reply(200, out);
        }
        throw new Fail(404, "Not found: " + ex.getRequestMethod() + " " + path);
    }

    /** The user of the token in "Authorization: auth_token <t>" (or "bearer <t>"). */
    private User caller(Req q) {
        String auth = q.header("Authorization");
        String[] parts = auth == null ? new String[0] : auth.trim().split("\\s+");
        User u = parts.length == 2 && (parts[0].equalsIgnoreCase("auth_token") || parts[0].equalsIgnoreCase("bearer"))
                ? store.user(store.tokens.get(parts[1])) : null;
        if (u == null) throw new Fail(401, "Your session is not valid, please sign in.");
        return u;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    // ---- JSON helpers ----

    /** An ordered JSON object from key/value pairs; null values are left out. */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> wrap(String name, Object value) {
        return map(name, value);
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String iso(long millis) {
        return Instant.ofEpochSecond(millis / 1000).toString();
    }

    private static Object number(double v) {
        return v == Math.rint(v) ? (Object) (long) v : (Object) v;
    }

    private static Map<String, Object> deviceJson(Device d) {
        return map("key", d.key, "dsn", d.dsn, "model", d.model, "oem_model", d.oemModel,
                "connection_status", d.connectionStatus, "connected_at", iso(d.connectedAt));
    }

    private Map<String, Object> propertyJson(Device d, String name) {
        if (!d.properties.containsKey(name)) throw new Fail(404, "No property " + name);
        List<Datapoint> h = store.history(d, name);
        int index = new ArrayList<>(d.properties.keySet()).indexOf(name);
        return map("key", d.key * 1000 + index, "name", name, "value", d.properties.get(name), "dsn", d.dsn,
                "updated_at", iso(h.isEmpty() ? d.connectedAt : h.get(h.size() - 1).at));
    }

    private static Map<String, Object> datapointJson(Datapoint p) {
        return map("value", number(p.value), "created_at", iso(p.at), "updated_at", iso(p.at));
    }

    private static List<Object> datums(Map<String, String> metadata, String dsn) {
        List<Object> out = new ArrayList<>();
        metadata.forEach((k, v) -> out.add(wrap("datum", map("key", k, "value", v, "dsn", dsn))));
        return out;
    }

    private static Map<String, Object> userJson(User u, boolean withMetadata) {
        Map<String, Object> m = map("id", u.id, "email", u.email);
        m.putAll(u.profile);
        if (withMetadata) {
            Map<String, Object> md = new LinkedHashMap<>();
            u.metadata.forEach((k, v) -> md.put(k, map("key", k, "value", v)));
            m.put("metadata", md);
        }
        return m;
    }

    private Map<String, Object> shareJson(Share s) {
        User owner = store.user(s.owner), to = store.user(s.grantee);
        return map("key", s.id, "user_email", s.grantee, "user_id", to == null ? null : to.id,
                "owner_id", owner == null ? null : owner.id, "user_profile", profile(to), "owner_profile", profile(owner),
                "resource_id", s.dsn, "resource_name", "device", "grant_id", s.id);
    }

    private static Map<String, Object> profile(User u) {
        return u == null ? null : map("firstname", u.profile.get("firstname"), "lastname", u.profile.get("lastname"), "email", u.email);
    }

    // ---- who may see what ----

    private static boolean isAdmin(User u) {
        return Store.ADMIN.equals(u.role);
    }

    /** The caller's dealer id: the X-EW-DEALER-ID header the app sends to its backend, else the role tag. */
    private static String dealerId(Req q) {
        String h = q.header("X-EW-DEALER-ID");
        return h != null ? h : q.user.dealerId;
    }

    /** The user with this e-mail (the caller when null), if the caller is that user, an admin or its dealer. */
    private User managed(Req q, String email) {
        User u = email == null ? q.user : store.user(email);
        if (u == null) throw new Fail(404, "No user " + email);
        boolean dealer = Store.DEALER.equals(q.user.role) && q.user.dealerId != null
                && q.user.dealerId.equals(u.metadata.get("dealerId"));
        if (u != q.user && !isAdmin(q.user) && !dealer) throw new Fail(403, "Not allowed");
        return u;
    }

    /** The device, if the caller owns it, is an admin, received a share of it or is its dealer. */
    private Device device(Req q, String dsn) {
        Device d = store.device(dsn);
        if (d == null) throw new Fail(404, "No device " + dsn);
        boolean shared = store.shares.stream().anyMatch(s -> s.dsn.equals(dsn) && s.grantee.equalsIgnoreCase(q.user.email));
        boolean dealer = Store.DEALER.equals(q.user.role) && q.user.dealerId != null
                && q.user.dealerId.equals(d.metadata.get("dealerId"));
        if (!q.user.email.equalsIgnoreCase(d.owner) && !isAdmin(q.user) && !shared && !dealer) {
            throw new Fail(403, "Not allowed");
        }
        return d;
    }

    // ---- sign-in and accounts ----

    private Object signIn(Req q) {
        JsonObject in = q.body.getAsJsonObject("user");
        User u = store.user(str(in, "email"));
        if (u == null || !u.password.equals(str(in, "password"))) {
            return new Reply(401, map("error", "Your email or password is incorrect."));
        }
        if (!u.confirmed) return new Reply(401, map("error", "You have to confirm your account before continuing."));
        String token = UUID.randomUUID().toString().replace("-", "");
        // The token stays valid until the account is deleted or reset() reloads the seed. So it
        // never expires here, though the reply gives expires_in 86400.
        store.tokens.put(token, u.email);
        // The refresh token is random and never stored, so it cannot be traded for a new access
        // token on this server.
        return map("access_token", token, "refresh_token", UUID.randomUUID().toString().replace("-", ""),
                "expires_in", 86400, "role", u.role,
                "role_tags", u.dealerId == null ? List.of() : List.of(map("key", "dealer_id", "value", u.dealerId)));
    }

    private Object resetPassword(Req q) {
        User u = store.user(str(q.body.getAsJsonObject("user"), "email"));
        if (u == null) return new Reply(422, map("error", map("email", "not found")));
        if (!u.confirmed) return new Reply(422, map("error", map("email", "not confirmed")));
        // A reset is only recorded in passwordResets; no e-mail is sent.
        store.passwordResets.add(u.email);
        return null;
    }

    /** Sign-up (dealerId null) or a dealer's new customer: CreateResult status 0..3. */
    private Object create(Req q, String dealerId) {
        if (q.user != null && dealerId == null) throw new Fail(403, "Only a dealer creates customers");
        JsonObject in = q.body.getAsJsonObject("user");
        String email = str(in, "email"), password = str(q.body, "password");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return map("status", "2");
        if (store.user(email) != null) return map("status", "1");
        if (password == null || password.length() < 8) return map("status", "3");
        User u = new User();
        u.id = store.users.stream().mapToInt(x -> x.id).max().orElse(1000) + 1;
        u.email = email;
        u.password = password;
        u.role = Store.END_USER;
        u.confirmed = false;
        for (String k : List.of("firstname", "lastname", "street", "city", "state", "zip", "country", "company", "phone", "phone_country_code")) {
            if (str(in, k) != null) u.profile.put(k, str(in, k));
        }
        JsonObject md = in.getAsJsonObject("metadata");
        if (md != null) md.entrySet().forEach(e -> {
            String v = str(e.getValue().getAsJsonObject(), "value");
            if (v != null) u.metadata.put(e.getKey(), v);
        });
        if (dealerId != null) u.metadata.put("dealerId", dealerId);
        store.users.add(u);
        return map("status", "0", "user", userJson(u, true));
    }

    private Object deleteAccount(Req q) {
        String email = q.user.email;
        store.users.remove(q.user);
        store.tokens.values().removeIf(email::equalsIgnoreCase);
        store.shares.removeIf(s -> s.owner.equalsIgnoreCase(email) || s.grantee.equalsIgnoreCase(email));
        return null;
    }

    private Object pushToken(Req q) {
        JsonObject in = q.body.getAsJsonObject("tokenData");
        Store.PushToken t = store.pushTokens.stream()
                .filter(p -> p.email.equalsIgnoreCase(q.user.email) && p.tokenId.equals(str(in, "tokenId")))
                .findFirst().orElse(null);
        if (t == null) {
            t = new Store.PushToken();
            t.email = q.user.email;
            t.tokenId = str(in, "tokenId");
            store.pushTokens.add(t);
        }
        t.os = str(in, "OS");
        t.enabled = in.get("enabled").getAsBoolean();
        return null;
    }

    // ---- devices ----

    private List<Object> devices(Predicate<Device> which) {
        List<Object> out = new ArrayList<>();
        for (Device d : store.devices) {
            if (d.owner != null && which.test(d)) out.add(wrap("device", deviceJson(d)));
        }
        return out;
    }

    private Object devicesByEmail(Req q) {
        User u = managed(q, q.q("email"));
        return devices(d -> u.email.equalsIgnoreCase(d.owner));
    }

    /** Devices whose dealerId metadata is the value (any dealer's for an admin asking without one). */
    private Object devicesByDealer(Req q) {
        String id = q.q("value");
        if (!isAdmin(q.user) && (id == null || !id.equals(q.user.dealerId))) throw new Fail(403, "Not allowed");
        return devices(d -> id == null ? d.metadata.containsKey("dealerId") : id.equals(d.metadata.get("dealerId")));
    }

    private Object timeZone(Req q) {
        int key = Integer.parseInt(q.p(1));
        Device d = store.devices.stream().filter(x -> x.key == key).findFirst().orElseThrow(() -> new Fail(404, "No device " + key));
        device(q, d.dsn);
        return wrap("time_zone", map("tz_id", d.tzId, "utc_offset", ZoneId.of(d.tzId).getRules().getOffset(Instant.now()).toString()));
    }

    private Object properties(Req q) {
        Device d = device(q, q.p(1));
        List<String> names = new ArrayList<>();
        q.query.stream().filter(kv -> kv[0].equals("names[]")).forEach(kv -> names.add(kv[1]));
        List<Object> out = new ArrayList<>();
        for (String name : d.properties.keySet()) {
            if (names.isEmpty() || names.contains(name)) out.add(wrap("property", propertyJson(d, name)));
        }
        return out;
    }

    private Object deviceMetadata(Req q) {
        Device d = device(q, q.p(1));
        return datums(d.metadata, d.dsn);
    }

    /** Forward paging, newest first: next is the time (ms) the previous page ended at. */
    private Object datapoints(Req q) {
        Device d = device(q, q.p(1));
        propertyJson(d, q.p(2));
        List<Datapoint> all = store.history(d, q.p(2));
        int limit = q.q("limit") != null ? Integer.parseInt(q.q("limit")) : 100;
        long before = q.q("next") != null ? Long.parseLong(q.q("next")) : Long.MAX_VALUE;
        int end = all.size();
        while (end > 0 && all.get(end - 1).at >= before) end--;
        int from = Math.max(0, end - limit);
        List<Object> page = new ArrayList<>();
        for (int i = end - 1; i >= from; i--) page.add(wrap("datapoint", datapointJson(all.get(i))));
        return map("datapoints", page, "meta", map("current_page_number", (all.size() - end) / limit + 1,
                "next_page", from > 0 ? String.valueOf(all.get(from).at) : null));
    }

    private static final Pattern RANGE_KEY = Pattern.compile("time_range_filter\\[]\\[(\\w+)]");

    /** time_range_filter[][start_time|end_time|time_range_id] triples; the datapoints between each start and end (UTC). */
    private Object timeRanges(Req q) {
        Device d = device(q, q.p(1));
        List<Datapoint> all = store.history(d, q.p(2));
        Map<String, Object> property = propertyJson(d, q.p(2));
        List<Map<String, String>> ranges = new ArrayList<>();
        Map<String, String> range = null;
        for (String[] kv : q.query) {
            Matcher m = RANGE_KEY.matcher(kv[0]);
            if (!m.matches()) continue;
            if (range == null || range.containsKey(m.group(1))) ranges.add(range = new LinkedHashMap<>());
            range.put(m.group(1), kv[1]);
        }
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        List<Object> out = new ArrayList<>();
        for (Map<String, String> r : ranges) {
            long start = LocalDateTime.parse(r.get("start_time"), f).toEpochSecond(ZoneOffset.UTC);
            long end = LocalDateTime.parse(r.get("end_time"), f).toEpochSecond(ZoneOffset.UTC);
            List<Object> points = new ArrayList<>();
            for (Datapoint p : all) {
                if (p.at / 1000 >= start && p.at / 1000 <= end) points.add(datapointJson(p));
            }
            out.add(map("time_range_id", r.get("time_range_id"), "datapoints", points));
        }
        return map("filtered_datapoints", map("time_ranges", out), "property", property);
    }

    /** Sets the property and appends to its history; an online device answers get_frequent_data=1 by resetting it. */
    private Object createDatapoint(Req q) {
        Device d = device(q, q.p(1));
        String name = q.p(2);
        propertyJson(d, name);
        Datapoint p = new Datapoint(q.body.getAsJsonObject("datapoint").get("value").getAsDouble(), System.currentTimeMillis());
        d.properties.put(name, Store.format(p.value));
        store.history(d, name).add(p);
        if (name.equals("get_frequent_data") && p.value == 1 && "online".equalsIgnoreCase(d.connectionStatus)) {
            d.properties.put(name, "0");
            store.history(d, name).add(new Datapoint(0, p.at + 1));
        }
        return wrap("datapoint", datapointJson(p));
    }

    private Object flushMetadata(Req q) {
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : q.body.entrySet()) {
            JsonObject datum = e.getValue().getAsJsonObject();
            String key = str(datum, "key") != null ? str(datum, "key") : e.getKey(), value = str(datum, "value");
            if (str(datum, "dsn") == null || value == null) continue;
            Device d = device(q, str(datum, "dsn"));
            d.metadata.put(key, value);
            out.add(map("key", key, "value", value, "dsn", d.dsn));
        }
        return out;
    }

    // ---- shares, customers, dealers ----

    private List<Object> shares(Predicate<Share> which) {
        List<Object> out = new ArrayList<>();
        for (Share s : store.shares) {
            if (which.test(s)) out.add(wrap("share", shareJson(s)));
        }
        return out;
    }

    /** Shares received by the caller, or by the user of user_id when an admin asks. */
    private Object receivedShares(Req q) {
        User to = q.user;
        if (q.q("user_id") != null && isAdmin(q.user)) {
            int id = Integer.parseInt(q.q("user_id"));
            to = store.users.stream().filter(u -> u.id == id).findFirst().orElseThrow(() -> new Fail(404, "No user " + id));
        }
        String email = to.email, dsn = q.q("resource_id");
        return shares(s -> s.grantee.equalsIgnoreCase(email) && (dsn == null || s.dsn.equals(dsn)));
    }

    /** The caller shares its device with the device's dealer. */
    private Object createShare(Req q) {
        Device d = device(q, q.p(1));
        if (!q.user.email.equalsIgnoreCase(d.owner)) throw new Fail(403, "Only the owner shares a device");
        User dealer = store.dealer(d.metadata.getOrDefault("dealerId", q.user.metadata.get("dealerId")));
        if (dealer == null) throw new Fail(422, "The device has no dealer");
        return shareJson(share(q.user.email, dealer.email, d.dsn));
    }

    /** The share of the device with the grantee, made if there is none. */
    private Share share(String owner, String grantee, String dsn) {
        for (Share s : store.shares) {
            if (s.dsn.equals(dsn) && s.grantee.equalsIgnoreCase(grantee)) return s;
        }
        Share s = new Share();
        s.id = store.shares.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
        s.owner = owner;
        s.grantee = grantee;
        s.dsn = dsn;
        store.shares.add(s);
        return s;
    }

    private Object removeShare(Req q) {
        Device d = device(q, q.p(1));
        store.shares.removeIf(s -> s.dsn.equals(d.dsn) && s.owner.equalsIgnoreCase(q.user.email));
        return null;
    }

    private int shareCount(Req q) {
        if (!Store.DEALER.equals(q.user.role) && !isAdmin(q.user)) throw new Fail(403, "Not allowed");
        return (int) store.shares.stream().filter(s -> isAdmin(q.user) || s.grantee.equalsIgnoreCase(q.user.email)).count();
    }

    /** The dealer's customers (an admin's: every end user), filtered, one page of perPage. */
    private Object customers(Req q) {
        int shares = shareCount(q);
        String id = dealerId(q), filter = q.q("filter") == null ? "" : q.q("filter").toLowerCase();
        int page = Integer.parseInt(q.q("page")), perPage = Integer.parseInt(q.q("perPage"));
        List<Object> out = new ArrayList<>();
        for (User u : store.users) {
            boolean mine = isAdmin(q.user) ? Store.END_USER.equals(u.role) : id != null && id.equals(u.metadata.get("dealerId"));
            String text = (u.email + " " + u.profile.getOrDefault("firstname", "") + " "
                    + u.profile.getOrDefault("lastname", "") + " " + u.profile.getOrDefault("city", "")).toLowerCase();
            if (mine && text.contains(filter)) out.add(userJson(u, true));
        }
        int from = Math.min(out.size(), page * perPage);
        return map("customers", out.subList(from, Math.min(out.size(), from + perPage)), "shares", shares);
    }

    private Object dealerInfo(Req q) {
        User dealer = store.dealer(managed(q, q.q("email")).metadata.get("dealerId"));
        if (dealer == null) throw new Fail(404, "No dealer");
        return userJson(dealer, true);
    }

    private Object supportEmail(Req q) {
        Store.SupportEmail m = new Store.SupportEmail();
        m.email = q.user.email;
        m.message = str(q.body, "message");
        m.at = System.currentTimeMillis();
        // The message is only kept in supportEmails; nothing is mailed.
        store.supportEmails.add(m);
        return null;
    }

    private Object setupAlerts(Req q) {
        Device d = device(q, q.p(2));
        q.body.addProperty("customer_email", q.p(1));
        store.alertSettings.put(d.dsn, q.body);
        return null;
    }

    /** The yml bundle: 204 when the app has version V, else yml_V.zip of the yml files. */
    private Object yml(Req q) throws IOException {
        if (String.valueOf(store.ymlVersion).equals(q.q("version"))) return new Reply(204, null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : store.ymlFiles) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(StubServer.class.getResourceAsStream("yml/" + name).readAllBytes());
            }
        }
        Reply r = new Reply(200, bytes.toByteArray());
        r.contentType = "application/zip";
        r.headers.put("Content-Disposition", "attachment; filename=yml_" + store.ymlVersion + ".zip");
        return r;
    }

    // ---- device setup ----

    /** A device in setup (not registered yet). */
    private Device setupDevice(String dsn) {
        Device d = store.device(dsn);
        if (d == null || d.setup == null || d.owner != null) throw new Fail(404, "No device in setup " + dsn);
        return d;
    }

    private Object setupStatus(Req q) {
        for (Device d : store.devices) {
            if (d.setup != null && d.owner == null && d.setup.ssid.equalsIgnoreCase(q.q("ssid"))) {
                return map("dsn", d.dsn, "model", d.model, "registration_type", d.setup.registrationType);
            }
        }
        throw new Fail(404, "No device with ssid " + q.q("ssid"));
    }

    private Object wifiScan(Req q) {
        // The scan finishes at once. As soon as scannedAt is set, wifi_scan_results lists every
        // seeded network, where a real device needs time to scan.
        setupDevice(q.q("dsn")).setup.scannedAt = System.currentTimeMillis();
        return new Reply(204, null);
    }

    private Object wifiScanResults(Req q) {
        Store.Setup s = setupDevice(q.q("dsn")).setup;
        List<Object> results = new ArrayList<>();
        if (s.scannedAt > 0) {
            for (Store.Network n : s.networks) results.add(map("ssid", n.ssid, "type", n.type, "signal", n.signal, "bars", n.bars));
        }
        return wrap("wifi_scan", map("mtime", s.scannedAt / 1000, "results", results));
    }

    /** The device joins the home network with the key and connects to the cloud with the setup token. */
    private Object wifiConnect(Req q) {
        Device d = setupDevice(q.q("dsn"));
        Store.Network n = d.setup.networks.stream().filter(x -> x.ssid.equals(q.q("ssid"))).findFirst()
                .orElseThrow(() -> new Fail(400, "The device does not see network " + q.q("ssid")));
        if (!n.key.equals(q.q("key") == null ? "" : q.q("key"))) throw new Fail(400, "Wrong key for network " + n.ssid);
        d.setup.connectedToken = q.q("setup_token");
        // The device is online the moment the key matches. No network is joined and no cloud
        // connection is made or checked.
        d.connectionStatus = "Online";
        d.connectedAt = System.currentTimeMillis();
        return wrap("wifi_status", map("dsn", d.dsn, "connect_history", List.of(map("ssid", n.ssid, "error", 0))));
    }

    private Object confirmConnected(Req q) {
        Device d = setupDevice(q.q("dsn"));
        if (d.setup.connectedToken == null || !d.setup.connectedToken.equals(q.q("setup_token"))) {
            throw new Fail(404, "The device has not connected with that token");
        }
        return wrap("device", map("dsn", d.dsn, "registration_type", d.setup.registrationType, "connected_at", iso(d.connectedAt)));
    }

    /** Registers a connected device to the caller: the setup token, or for Display the key it shows. */
    private Object register(Req q) {
        Device d = setupDevice(q.p(1));
        String mode = q.q("mode");
        if (d.setup.connectedToken == null) throw new Fail(422, "The device is not connected");
        if (!d.setup.registrationType.equals(mode)) throw new Fail(422, "The device registers by " + d.setup.registrationType);
        String token = mode.equals("Display") ? d.setup.registrationToken : d.setup.connectedToken;
        if (!token.equals(q.p(2))) throw new Fail(422, "Wrong registration token");
        d.owner = q.user.email;
        return deviceJson(d);
    }

    /** A dealer's registration is handed to the customer, and the device is shared back with the dealer. */
    private Object finalizeRegistration(Req q) {
        Device d = device(q, q.p(1));
        User customer = store.user(q.p(2));
        if (customer == null) throw new Fail(404, "No user " + q.p(2));
        d.owner = customer.email;
        d.metadata.put("customerEmail", customer.email);
        if (dealerId(q) != null) {
            d.metadata.put("dealerId", dealerId(q));
            d.metadata.put("dealerEmail", q.user.email);
            share(customer.email, q.user.email, d.dsn);
        }
        return null;
    }
}
