// Stand-in for the data of the clouds the app talks to: the users, devices, shares and other
// records the stub server holds. It is loaded from seed.json; the datapoint history is made by a
// rule at load time.
package stubserver;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Store {
    static final long MINUTE = 60000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
    static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    public static final String END_USER = "EndUser", DEALER = "OEM::Oblatix::Dealer", ADMIN = "OEM::Admin";

    public static class User {
        public int id;
        public String email, password, role;
        /** The dealer_id role tag (dealers only). */
        public String dealerId;
        public boolean confirmed = true;
        /** firstname, lastname, street, city, state, zip, country, company, phone, phone_country_code. */
        public Map<String, String> profile = new LinkedHashMap<>();
        /** address2, postalCode, contactLanguage, dealerId (a customer's dealer) ... */
        public Map<String, String> metadata = new LinkedHashMap<>();
    }

    /** A network a device in setup sees, with the key it takes ("" for an open one). */
    public static class Network {
        public String ssid, type, key;
        public int signal, bars;
    }

    /** What a not-yet-registered device holds for Wi-Fi setup. */
    public static class Setup {
        public String ssid, registrationType, registrationToken;
        public List<Network> networks = new ArrayList<>();
        public long scannedAt;
        /** The setup token it connected to the cloud with, null until wifi_connect succeeds. */
        public String connectedToken;
    }

    public static class Device {
        public int key;
        public String dsn, model, oemModel, connectionStatus, tzId;
        /** Owner's e-mail; null for a device not registered yet. */
        public String owner;
        public long connectedAt;
        public Map<String, String> properties = new LinkedHashMap<>();
        public Map<String, String> metadata = new LinkedHashMap<>();
        public Setup setup;
        // Seed only: minutes since it connected; the history rules (counter property -> units
        // per day, alert property -> every n days).
        public int connectedMinutesAgo;
        public Map<String, Double> usagePerDay = new HashMap<>();
        public Map<String, Integer> alertEveryDays = new HashMap<>();
    }

    public static class Datapoint {
        public double value;
        public long at;

        public Datapoint(double value, long at) {
            this.value = value;
            this.at = at;
        }
    }

    public static class Share {
        public int id;
        public String owner, grantee, dsn;
    }

    public static class PushToken {
        public String email, tokenId, os;
        public boolean enabled;
    }

    public static class SupportEmail {
        public String email, message;
        public long at;
    }

    public List<User> users = new ArrayList<>();
    public List<Device> devices = new ArrayList<>();
    public List<Share> shares = new ArrayList<>();
    /** name, phone, email. */
    public Map<String, String> support = new HashMap<>();
    public int ymlVersion;
    /** The yml resources (yml/<name>) that make the bundle. */
    public List<String> ymlFiles = new ArrayList<>();
    public int historyDays, historyStepMinutes;

    /** access token -> e-mail. */
    public Map<String, String> tokens = new HashMap<>();
    /** dsn -> property -> datapoints, oldest first. */
    public Map<String, Map<String, List<Datapoint>>> datapoints = new HashMap<>();
    public List<PushToken> pushTokens = new ArrayList<>();
    public List<SupportEmail> supportEmails = new ArrayList<>();
    /** dsn -> the alert settings as posted, plus "customer_email". */
    public Map<String, JsonObject> alertSettings = new HashMap<>();
    /** E-mails a password reset was asked for. */
    public List<String> passwordResets = new ArrayList<>();

    public static Store load() {
        Store s = GSON.fromJson(new InputStreamReader(Store.class.getResourceAsStream("seed.json"),
                StandardCharsets.UTF_8), Store.class);
        long now = System.currentTimeMillis();
        for (Device d : s.devices) {
            d.connectedAt = now - d.connectedMinutesAgo * MINUTE;
            s.makeHistory(d, now);
        }
        return s;
    }

    public User user(String email) {
        for (User u : users) {
            if (u.email.equalsIgnoreCase(email)) return u;
        }
        return null;
    }

    public User dealer(String dealerId) {
        for (User u : users) {
            if (DEALER.equals(u.role) && u.dealerId != null && u.dealerId.equals(dealerId)) return u;
        }
        return null;
    }

    public Device device(String dsn) {
        for (Device d : devices) {
            if (d.dsn.equals(dsn)) return d;
        }
        return null;
    }

    public List<Datapoint> history(Device d, String property) {
        return datapoints.computeIfAbsent(d.dsn, k -> new HashMap<>()).computeIfAbsent(property, k -> new ArrayList<>());
    }

    /**
     * Counters grow every step by their daily rate spread over the hours of the device's day;
     * alert properties turn 1 every n days and back to 0 half a day later; any other numeric
     * property gets one datapoint from when the device connected. Each property ends at its last
     * datapoint, and gallons_used_today/avg_daily_use_gals follow total_outlet_water_gals.
     */
    private void makeHistory(Device d, long now) {
        long step = historyStepMinutes * MINUTE, end = now / step * step, start = end - historyDays * DAY;
        ZoneId zone = ZoneId.of(d.tzId);
        Random rnd = new Random(d.dsn.hashCode());
        d.usagePerDay.forEach((prop, perDay) -> {
            double v = Double.parseDouble(d.properties.get(prop));
            List<Datapoint> list = history(d, prop);
            for (long t = start; t <= end; t += step) {
                int hour = Instant.ofEpochMilli(t).atZone(zone).getHour();
                double weight = hour < 6 ? 0.1 : hour < 9 ? 3 : hour < 18 ? 0.8 : hour < 22 ? 2 : 0.3;
                v += perDay * step / DAY * weight * (0.5 + rnd.nextDouble());
                list.add(new Datapoint(Math.round(v), t));
            }
        });
        d.alertEveryDays.forEach((prop, every) -> {
            List<Datapoint> list = history(d, prop);
            for (long t = start + every * DAY + rnd.nextInt(24) * HOUR; t < now; t += every * DAY) {
                list.add(new Datapoint(1, t));
                if (t + DAY / 2 < now) list.add(new Datapoint(0, t + DAY / 2));
            }
        });
        d.properties.forEach((prop, value) -> {
            List<Datapoint> list = history(d, prop);
            if (list.isEmpty() && value.matches("-?\\d+(\\.\\d+)?")) list.add(new Datapoint(Double.parseDouble(value), d.connectedAt));
            if (!list.isEmpty()) d.properties.put(prop, format(list.get(list.size() - 1).value));
        });
        List<Datapoint> total = history(d, "total_outlet_water_gals");
        if (!total.isEmpty() && d.properties.containsKey("gallons_used_today")) {
            double last = total.get(total.size() - 1).value;
            long midnight = LocalDate.now(zone).atStartOfDay(zone).toInstant().toEpochMilli();
            d.properties.put("gallons_used_today", format(last - valueAt(total, midnight)));
            d.properties.put("avg_daily_use_gals", format(Math.round((last - valueAt(total, end - 7 * DAY)) / 7)));
        }
    }

    private static double valueAt(List<Datapoint> list, long t) {
        double v = list.get(0).value;
        for (Datapoint p : list) {
            if (p.at > t) break;
            v = p.value;
        }
        return v;
    }

    /** A property value as the device reports it: whole numbers without a fraction. */
    static String format(double v) {
        return v == Math.rint(v) ? Long.toString((long) v) : Double.toString(v);
    }
}
