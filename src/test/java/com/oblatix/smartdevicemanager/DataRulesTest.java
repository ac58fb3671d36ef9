/*
 * Tests the data rules under alerts, graphs and the EASE report, at three levels. The time-range
 * test puts a dynamic proxy in AylaApi's static deviceService field. The proxy records each query
 * string and answers at once with the range ids parsed from it, and tearDown puts the real service
 * back. The alert test runs the signed-in app against StubServer histories. The config test writes
 * a yml file where AylaDeviceConfig.configForModel reads it. The small helpers turn callbacks and
 * query strings into lists that can be compared.
 */
package com.oblatix.smartdevicemanager;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.AbsListView;

import com.google.gson.Gson;
import com.oblatix.smartdevicemanager.ayla.AylaAlert;
import com.oblatix.smartdevicemanager.ayla.AylaApi;
import com.oblatix.smartdevicemanager.ayla.AylaDatapoint;
import com.oblatix.smartdevicemanager.ayla.AylaDatapoint.TimeRangeResult;
import com.oblatix.smartdevicemanager.ayla.AylaDevice;
import com.oblatix.smartdevicemanager.ayla.AylaDeviceConfig;
import com.oblatix.smartdevicemanager.ayla.AylaProperty;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import stubserver.StubServer;
import stubserver.Store;

/** The rules that alerts, graphs and the EASE report rest on: time-range queries, alert paging, and the model's yml config. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {
    /**
     * Captures the digits after each range-id key in a query string, which lets the proxy echo ids
     * back and lets counts() tell how many ranges a request held.
     */
    private static final Pattern RANGE_ID = Pattern.compile("time_range_id]=(\\d+)");
    /**
     * Read when JUnit builds the test instance, which happens before any test swaps the field, so
     * it holds the service tearDown must restore.
     */
    private final AylaApi.DeviceService realService = AylaApi.getDeviceService();

    @After
    public void tearDown() {
        // Without this the proxy would stay in the static field and answer the app's queries in
        // later tests run in the same JVM.
        ReflectionHelpers.setStaticField(AylaApi.class, "deviceService", realService);
    }

    @Test
    public void timeRangeQueriesSliceTheRangeAndChainAtMost15RangesARequest() {
        // Query strings in the order they were sent; its size after each add is the 1-based number
        // of the current request.
        List<String> sent = new ArrayList<>();
        // An array, so the lambda can read a value the test changes later; 0 never matches because
        // sent already holds one entry when it is compared.
        int[] failRequest = {0};
        // Answers each request with its ranges (ids as sent, no datapoints), or fails the numbered one.
        ReflectionHelpers.setStaticField(AylaApi.class, "deviceService", Proxy.newProxyInstance(
                AylaApi.DeviceService.class.getClassLoader(), new Class<?>[]{AylaApi.DeviceService.class}, (p, method, args) -> {
                    // The proxy takes the third argument as the query string and the fourth as the
                    // callback.
                    sent.add((String) args[2]);
                    Callback<TimeRangeResult> cb = (Callback<TimeRangeResult>) args[3];
                    // The number is compared after the add, so a value of 2 fails the second
                    // request.
                    if (sent.size() == failRequest[0]) {
                        cb.failure(RetrofitError.networkError("x", new IOException("down")));
                        return null;
                    }
                    // Each range comes back with the id the request gave it and no datapoints, so
                    // the ids the query reports show how the chained answers were joined.
                    String ranges = ids((String) args[2]).stream().map(id -> "{timeRangeId: " + id + ", datapoints: []}")
                            .collect(Collectors.joining(","));
                    cb.success(new Gson().fromJson("{filteredDatapoints: {timeRanges: [" + ranges + "]}}", TimeRangeResult.class), null);
                    return null;
                }));
        // A property built from JSON with only a name and a dsn, which is all the range queries
        // are given.
        AylaProperty total = new Gson().fromJson("{name: 'total_outlet_water_gals', dsn: 'AC000W000000101'}", AylaProperty.class);
        DateTime day = new DateTime(2024, 3, 10, 0, 0, DateTimeZone.UTC);

        // A day: the history before it (id 0, from 1970) and 32 slices of 45 minutes, as 15 + 15 + 3;
        // each bound is sent one second early.
        List<String> got = query(cb -> AylaDatapoint.queryByRange(total, day, day.plusDays(1), 45, cb));
        // 24 hours of 45-minute slices give 1440 / 45 = 32 ranges, plus id 0 for the history; 33
        // ranges sent 15 at a time make 15, 15 and 3.
        assertEquals(asList(15, 15, 3), counts(sent));
        // Ids 0 to 32 in order mean the three answers are joined in the order they were sent.
        assertEquals(sequence(33), got);
        // Bounds go out URL-encoded, with a space as + and a colon as %3A, end_time before
        // start_time within each range.
        assertTrue(sent.get(0), sent.get(0).startsWith("?time_range_filter[][end_time]=2024-03-09+23%3A59%3A59"
                + "&time_range_filter[][start_time]=1969-12-31+23%3A59%3A59&time_range_filter[][time_range_id]=0"
                + "&time_range_filter[][end_time]=2024-03-10+00%3A44%3A59&time_range_filter[][start_time]=2024-03-09+23%3A59%3A59"
                + "&time_range_filter[][time_range_id]=1&"));
        // Slice 32 starts 31 × 45 = 1395 minutes (23:15) into the day and ends at the next
        // midnight, each one second early.
        assertTrue(sent.get(2).endsWith("end_time]=2024-03-10+23%3A59%3A59&time_range_filter[][start_time]=2024-03-10+23%3A14%3A59"
                + "&time_range_filter[][time_range_id]=32"));

        // A week: 7 day slices, one request; a month (February 2024): 29 day slices, 15 + 15.
        sent.clear();
        // 7 day slices plus the history make 8 ranges, under 15, so one request carries them all;
        // the last slice ends one second before March 17.
        assertEquals(sequence(8), query(cb -> AylaDatapoint.queryByWeek(total, day, cb)));
        assertEquals(asList(8), counts(sent));
        assertTrue(sent.get(0).endsWith("end_time]=2024-03-16+23%3A59%3A59&time_range_filter[][start_time]=2024-03-15+23%3A59%3A59"
                + "&time_range_filter[][time_range_id]=7"));
        sent.clear();
        // February 2024 has 29 days; with the history range that is 30 ids, split 15 + 15.
        assertEquals(sequence(30), query(cb -> AylaDatapoint.queryByMonth(total, new DateTime(2024, 2, 1, 0, 0, DateTimeZone.UTC), cb)));
        assertEquals(asList(15, 15), counts(sent));

        // A year: 12 month slices of their own lengths, one request.
        sent.clear();
        // 12 months plus the history make 13 ranges, still one request.
        assertEquals(sequence(13), query(cb -> AylaDatapoint.queryByYear(total, new DateTime(2024, 1, 1, 0, 0, DateTimeZone.UTC), cb)));
        assertEquals(asList(13), counts(sent));
        // Range 2 is February, running from the end of January 31 to the end of February 29, so
        // month slices follow month lengths, leap day included.
        assertTrue(sent.get(0).contains("end_time]=2024-02-29+23%3A59%3A59&time_range_filter[][start_time]=2024-01-31+23%3A59%3A59"
                + "&time_range_filter[][time_range_id]=2&"));

        // A failed request fails the whole query and nothing more is sent.
        sent.clear();
        // Fails the second request, once the first has already been answered.
        failRequest[0] = 2;
        // The callback's failure path is reported as null by query(), so the ranges from the first
        // answer are not handed on.
        assertNull(query(cb -> AylaDatapoint.queryByRange(total, day, day.plusDays(1), 45, cb)));
        // Only two requests went out: the third chunk is not sent after a failure.
        assertEquals(2, sent.size());
    }

    @Test
    public void alertsPageThroughValueOneDatapointsNewestFirst() {
        StubServer server = AppRunner.server();
        // Alerts are read for a device the signed-in user sees in My devices.
        MainActivity activity = AppRunner.signIn("enduser@example.com", "EndUser123");
        AbsListView devices = activity.findViewById(R.id.lst_devices);
        AppRunner.waitFor(() -> devices.getAdapter() != null);
        AylaDevice device = (AylaDevice) devices.getAdapter().getItem(0);
        Store.Device stored = server.store.device(device.getDsn());
        // Confirms the first listed device is the softener whose stored histories the test edits.
        assertEquals("AC000W000000101", stored.dsn);
        // Empties the other alert properties, so low_salt_alert alone decides which datapoints
        // count.
        for (String prop : asList("flow_monitor_alert", "excessive_water_use_alert", "wtd_alert", "error_code_alert", "service_reminder_alert")) {
            server.store.history(stored, prop).clear();
        }
        List<Store.Datapoint> lowSalt = server.store.history(stored, "low_salt_alert");
        // end is rounded down to a whole hour; datapoint i is stamped i hours before it, so a
        // smaller i is newer.
        long hour = 3600000L, end = System.currentTimeMillis() / hour * hour;

        // 250 hourly datapoints, 1 only at the 5 oldest and the 2 newest: three pages of 100 are read.
        lowSalt.clear();
        // Added oldest first (i from 249 down to 0); the value is 1 for i of 0 and 1 and for i
        // from 245 to 249.
        for (int i = 249; i >= 0; i--) lowSalt.add(new Store.Datapoint(i < 2 || i >= 245 ? 1 : 0, end - i * hour));
        List<Long> expected = new ArrayList<>();
        // Newest first: i = 0 is the newest time, i = 249 the oldest.
        for (int i : new int[]{0, 1, 245, 246, 247, 248, 249}) expected.add(end - i * hour);
        // The five oldest sit 245 to 249 places from the newest, so pages 0–99, 100–199 and
        // 200–299 must all be read.
        List<AylaAlert> found = alerts(device);
        assertEquals(expected, dates(found));
        assertEquals("low_salt_alert", found.get(0).getProp());
        // Alert dates carry the America/Chicago zone rather than UTC.
        assertEquals(DateTimeZone.forID("America/Chicago"), found.get(0).getDate().getZone());

        // More than the 30 asked for on the first page: that page's 100 and no further page.
        lowSalt.clear();
        // Every one of the 250 datapoints is an alert.
        for (int i = 249; i >= 0; i--) lowSalt.add(new Store.Datapoint(1, end - i * hour));
        List<Long> newest = dates(alerts(device));
        // The first page already holds 100 alerts, more than the 30 asked for, so the result is
        // that page alone.
        assertEquals(100, newest.size());
        // The hundredth newest datapoint is 99 hours before end.
        assertEquals(Long.valueOf(end - 99 * hour), newest.get(99));

        // At most 10 pages: alerts older than the newest 1000 datapoints are not read.
        lowSalt.clear();
        // 1050 datapoints, of which only the 50 oldest (i ≥ 1000) are 1; they lie past the tenth
        // page of 100, so no alert is found.
        for (int i = 1049; i >= 0; i--) lowSalt.add(new Store.Datapoint(i >= 1000 ? 1 : 0, end - i * hour));
        assertTrue(alerts(device).isEmpty());
    }

    @Test
    public void deviceConfigReadsTheModelsYml() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // The config is read from a yml directory under the app's external files directory,
        // created here if absent.
        File dir = new File(app.getExternalFilesDir(null), "yml");
        dir.mkdirs();
        // The file name is the model name plus .yml; configForModel below is called with that
        // model name.
        Files.write(new File(dir, "T-RULES.yml").toPath(), String.join("\n",
                "system_type: timer_filter",
                "salt_sensor: yes",
                "water_to_drain: TRUE",
                "uom:",
                "  volume: {format: '%.0f', conversion: 3.785}",
                "device_properties:",
                "  salt_level_tenths: {min: 0, max: 80, conversion: 0.1, format: '%.2f'}",
                "  hardness_grains: {min: '1', max: '160'}",
                "  gallons_used_today: {uom: volume}",
                "  avg_daily_use_gals: {uom: volume, format: '%.1f'}",
                "  regen_status_enum: {enum: [None, Regenerating, Scheduled]}",
                "  regen_time_secs: {format: time}").getBytes(StandardCharsets.UTF_8));
        AylaDeviceConfig config = AylaDeviceConfig.configForModel(app, "T-RULES");
        assertTrue(config.isValid());
        // Only true/false are booleans: "yes" stays text.
        assertTrue(config.isFilterSystem());
        assertFalse(config.hasSaltSensor());
        // "TRUE" still counts as a boolean, so the test of true is not case-sensitive.
        assertTrue(config.hasWaterToDrain());

        // The enum list becomes a name -> index map (any case), with its names and their translations.
        assertEquals(Integer.valueOf(2), config.getPropertyEnumValue("regen_status_enum", "SCHEDULED"));
        assertEquals("Regenerating", config.getPropertyEnumName("regen_status_enum", 1));
        // An index past the enum list comes back as its number in text.
        assertEquals("5", config.getPropertyEnumName("regen_status_enum", 5));
        assertEquals(asList("none", "regenerating", "scheduled"), config.getPropertyEnumLocalizedList("regen_status_enum"));
        // Displaying enum value 2 gives its translated name, not the yml spelling.
        assertEquals("scheduled", config.formatForDisplay("regen_status_enum", 2));

        // Conversion both ways, storage clamped to the raw min and max (numbers or numeric text).
        assertEquals(4.5, config.convertForDisplay("salt_level_tenths", 45), 1e-9);
        // The raw max 80 × 0.1 gives 8.0 in display units.
        assertEquals(8.0, config.getMaxValue("salt_level_tenths", 0, true), 1e-9);
        // 2.57 / 0.1 = 25.7, truncated to 25, not rounded.
        assertEquals(25, config.convertForStorage("salt_level_tenths", 2.57));
        // 9.5 / 0.1 = 95, clamped to the raw max of 80; -1 below gives -10, clamped to 0.
        assertEquals(80, config.convertForStorage("salt_level_tenths", 9.5));
        assertEquals(0, config.convertForStorage("salt_level_tenths", -1));
        // Here min and max are quoted text ('1' and '160') yet still clamp 500 and 0.
        assertEquals(160, config.convertForStorage("hardness_grains", 500));
        assertEquals(1, config.convertForStorage("hardness_grains", 0));

        // Format: the property's, an override, the default %.1f, and "time" (seconds after midnight).
        assertEquals("4.50", config.formatForDisplay("salt_level_tenths", 45));
        assertEquals("4.5", config.formatForDisplay("salt_level_tenths", 45, "%.1f"));
        // hardness_grains has no format, so %.1f applies.
        assertEquals("7.0", config.formatForDisplay("hardness_grains", 7));
        // 7200 seconds after midnight is 02:00:00; 52200 seconds below is 14.5 hours, shown as
        // 14:30 by the HH:mm override.
        assertEquals("02:00:00", config.formatForDisplay("regen_time_secs", 7200));
        assertEquals("14:30", config.formatForDisplay("regen_time_secs", 52200, "HH:mm"));

        // The named uom's keys are merged in; the property's own keys win.
        assertEquals("38", config.formatForDisplay("gallons_used_today", 10));
        // Same conversion from the uom, but the property's own %.1f replaces the uom's format.
        assertEquals("37.9", config.formatForDisplay("avg_daily_use_gals", 10));

        // No file for the model: an empty config, and every lookup gives its default.
        AylaDeviceConfig none = AylaDeviceConfig.configForModel(app, "T-NONE");
        assertFalse(none.isValid());
        // With no system_type, the config reports a softener.
        assertTrue(none.isSoftenerSystem());
        // An unknown enum name gives -1.
        assertEquals(Integer.valueOf(-1), none.getPropertyEnumValue("regen_status_enum", "none"));
        assertEquals(1.0, none.getConversion("salt_level_tenths"), 0);
        // With conversion 1.0 and no bounds, storage only truncates 33.9 to 33.
        assertEquals(33, none.convertForStorage("salt_level_tenths", 33.9));
        assertEquals("45.0", none.formatForDisplay("salt_level_tenths", 45));
    }

    /** Runs a query whose answers come at once; the range ids it reports, or null when it failed. */
    private static List<String> query(Consumer<Callback<TimeRangeResult>> run) {
        // Collects each callback outcome; more than one entry would mean the callback ran twice.
        List<List<String>> out = new ArrayList<>();
        run.accept(new Callback<TimeRangeResult>() {
            @Override
            public void success(TimeRangeResult result, Response response) {
                // The id of every range in the answer, in the answer's order.
                out.add(result.filteredDatapoints.timeRanges.stream().map(r -> r.timeRangeId).collect(Collectors.toList()));
            }

            @Override
            public void failure(RetrofitError error) {
                out.add(null);
            }
        });
        // The proxy answers inside the call, so exactly one outcome must be present when run
        // returns.
        assertEquals(1, out.size());
        return out.get(0);
    }

    private static List<String> ids(String query) {
        List<String> ids = new ArrayList<>();
        for (Matcher m = RANGE_ID.matcher(query); m.find(); ) ids.add(m.group(1));
        return ids;
    }

    /**
     * The number of ranges in each sent request, in sending order.
     */
    private static List<Integer> counts(List<String> queries) {
        return queries.stream().map(q -> ids(q).size()).collect(Collectors.toList());
    }

    /**
     * The ids "0" to "n-1" as text, in the form ids() reads them.
     */
    private static List<String> sequence(int n) {
        return IntStream.range(0, n).mapToObj(String::valueOf).collect(Collectors.toList());
    }

    /** The device's alerts as AlertsFragment asks for them (30) and orders them. */
    private static List<AylaAlert> alerts(AylaDevice device) {
        List<List<AylaAlert>> out = new ArrayList<>();
        // The result arrives later through the consumer, so the test waits for it below.
        AylaAlert.queryAlerts(device, 30, out::add);
        AppRunner.waitFor(() -> !out.isEmpty());
        // Sorted by AylaAlert's own ordering; the assertions above expect newest first.
        Collections.sort(out.get(0));
        return out.get(0);
    }

    /**
     * Each alert's time as epoch milliseconds, for comparing with the stored datapoint times.
     */
    private static List<Long> dates(List<AylaAlert> alerts) {
        return alerts.stream().map(a -> a.getDate().getMillis()).collect(Collectors.toList());
    }
}
