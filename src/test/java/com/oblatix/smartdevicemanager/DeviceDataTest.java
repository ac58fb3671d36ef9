/*
 * Drives the app as a user would: sign in, open a device from My devices, then tap footer or menu
 * buttons. It compares what the lists and graphs show with values worked out from the StubServer
 * store that the same test reads or changes. List rows are read as TextView texts joined by "|".
 * Graph values and labels are read from private fields through reflection. used() and
 * valueBefore() turn the softener's total water counter into the usage a graph or report should
 * show.
 */
package com.oblatix.smartdevicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.oblatix.smartdevicemanager.ayla.AylaDevice;
import com.oblatix.smartdevicemanager.fragments.ContactFragment;
import com.oblatix.smartdevicemanager.fragments.DeviceFragment;
import com.oblatix.smartdevicemanager.fragments.EaseFragment;
import com.oblatix.smartdevicemanager.fragments.GraphsFragment;

import de.halfbit.pinnedsection.PinnedSectionListView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;
import stubserver.Store;

/** Alerts, graphs and the EASE report, reached from a device's dashboard as the user does. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDataTest {
    /**
     * The softener's dsn in the stub store; it is also the device whose counter history used()
     * reads.
     */
    private static final String SOFTENER = "AC000W000000101";
    /**
     * Expected dates and day bounds are worked out in this zone, the zone the app's alert dates
     * use.
     */
    private static final DateTimeZone CHICAGO = DateTimeZone.forID("America/Chicago");
    private StubServer server;

    @Before
    public void setUp() {
        server = AppRunner.server();
    }

    @Test
    public void alertsListValueOneNewestFirstInTheDeviceDateFormat() {
        Store.Device device = server.store.device(SOFTENER);
        // dateFormat "1" gives day-first dates, matched by the dd/MM/yyyy pattern below.
        device.metadata.put("dateFormat", "1");
        MainActivity activity = openDevice(SOFTENER);
        AppRunner.click(activity, R.id.btn_footer_dashboard_alerts);
        AbsListView list = activity.findViewById(R.id.lst_alerts);
        AppRunner.waitFor(() -> list.getAdapter() != null && !AppRunner.busy());

        List<String[]> ones = new ArrayList<>();
        for (String prop : new String[]{"low_salt_alert", "flow_monitor_alert", "excessive_water_use_alert", "wtd_alert",
                "error_code_alert", "service_reminder_alert"}) {
            for (Store.Datapoint p : server.store.history(device, prop)) {
                // Only datapoints with value 1 are alerts; zeros are left out of the expected
                // rows.
                if (p.value == 1) {
                    String date = new DateTime(p.at, CHICAGO).toString("dd/MM/yyyy hh:mm aa");
                    // Each expected row is the property's row_ string and the date, each followed
                    // by "|" as rows() writes TextView texts.
                    ones.add(new String[]{String.valueOf(p.at), activity.getString(activity.getResources()
                            .getIdentifier("row_" + prop, "string", activity.getPackageName())) + "|" + date + "|"});
                }
            }
        }
        // Sorted newest first by the stored timestamp.
        ones.sort((a, b) -> Long.compare(Long.parseLong(b[0]), Long.parseLong(a[0])));
        StringBuilder expected = new StringBuilder();
        for (String[] one : ones) expected.append(one[1]).append('\n');
        // Confirms the stub history holds enough alerts that the comparison covers more than a
        // handful of rows.
        assertTrue(ones.size() > 20);
        assertEquals(expected.toString(), rows(list));
    }

    @Test
    public void graphsShowUsageByDayAndWeekAndLiveFlow() {
        MainActivity activity = openDevice(SOFTENER);
        AppRunner.click(activity, R.id.btn_footer_dashboard_graphs);
        LocalDate today = LocalDate.now();
        DateTime day = today.toDateTimeAtStartOfDay(CHICAGO);
        // The day graph plots 32 values of 45 minutes; their sum must equal the counter's rise
        // over those 1440 minutes.
        awaitUsage(activity, 32, used(day, day.plusMinutes(32 * 45)));
        TextView date = activity.findViewById(R.id.lbl_graph_date);
        assertEquals(today.toString("MM/dd/yyyy"), date.getText().toString());
        assertEquals(activity.getString(R.string.ew_gallons), ((TextView) activity.findViewById(R.id.lbl_water_usage_yaxis)).getText().toString());
        assertFalse(activity.findViewById(R.id.lbl_offline).isShown());
        // An online device shows values in the live-flow graph.
        assertFalse(graph(activity, R.id.grph_water_flow).isEmpty());

        AppRunner.click(activity, R.id.btn_graph_previous);
        day = day.minusDays(1);
        awaitUsage(activity, 32, used(day, day.plusMinutes(32 * 45)));
        assertEquals(today.minusDays(1).toString("MM/dd/yyyy"), date.getText().toString());

        Spinner graphBy = activity.findViewById(R.id.spn_graph_by);
        // Position 1 of the graph-by spinner gives a 7-value week graph.
        graphBy.setSelection(1);
        AppRunner.waitFor(() -> !AppRunner.busy() && graph(activity, R.id.grph_water_usage).size() == 7);
        LocalDate picked = today.minusDays(20);
        pickDate(activity, picked);
        // Joda numbers Monday 1 to Sunday 7, so % 7 is 0 on Sunday and otherwise days since
        // Sunday; a Wednesday (3) goes back 3 days.
        DateTime sunday = picked.toDateTimeAtStartOfDay(CHICAGO).minusDays(picked.getDayOfWeek() % 7);
        awaitUsage(activity, 7, used(sunday, sunday.plusMinutes(7 * 1440)));
        // The label keeps the picked day even though the graph covers its Sunday-to-Saturday week.
        assertEquals(picked.toString("MM/dd/yyyy"), date.getText().toString());

        // November 2025, whose 2nd has 25 hours in Chicago: one label a day.
        graphBy.setSelection(2);
        pickDate(activity, new LocalDate(2025, 11, 15));
        AppRunner.waitFor(() -> !AppRunner.busy() && date.getText().toString().equals("11/15/2025"));
        List<String> days = ReflectionHelpers.getField(activity.findViewById(R.id.grph_water_usage), "xLabels");
        // November has 30 days, and the 25-hour day does not push the third label past "3".
        assertEquals(30, days.size());
        assertEquals("3", days.get(2));

        // A query that fails after a drawn graph leaves no lines or y labels of the last one.
        server.store.device(SOFTENER).owner = "someone@example.com";
        AppRunner.click(activity, R.id.btn_graph_previous);
        AppRunner.waitFor(() -> !AppRunner.busy() && graph(activity, R.id.grph_water_usage).isEmpty());
        // The y labels are read from a private field and must be cleared along with the values.
        assertTrue(ReflectionHelpers.<List<?>>getField(activity.findViewById(R.id.grph_water_usage), "yLabels").isEmpty());
    }

    @Test
    public void graphsOfAnOfflineDeviceShowOfflineAndNoLiveFlow() {
        server.store.device(SOFTENER).connectionStatus = "Offline";
        MainActivity activity = openDevice(SOFTENER);
        AppRunner.click(activity, R.id.btn_footer_dashboard_graphs);
        // Waits for the usage graph view and for the app to finish loading.
        AppRunner.waitFor(() -> activity.findViewById(R.id.grph_water_usage) != null && !AppRunner.busy());
        assertTrue(activity.findViewById(R.id.lbl_offline).isShown());
        // An offline device plots no live flow.
        assertTrue(graph(activity, R.id.grph_water_flow).isEmpty());
    }

    @Test
    public void easeReportOfASoftener() {
        MainActivity activity = openDevice(SOFTENER);
        AppRunner.click(activity, R.id.btn_footer_dashboard_ease);
        String report = easeReport(activity);
        // The first row is the customer section header, a single text.
        assertTrue(report.startsWith("Customer Information|\n"));
        for (String row : new String[]{"Name|Jane Doe|", "Name|Bob Smith|", "Efficiency mode|efficiency|", "Salt level|4.5|",
                "Daily average rock removed (Pounds)|0.08|", "Regeneration time|02:00 AM|", "Valve position switch|closed|"}) {
            assertTrue(row, report.contains("\n" + row + "\n"));
        }
        DateTime start = LocalDate.now(CHICAGO).toDateTimeAtStartOfDay(CHICAGO);
        // Back to this week's Sunday, then 7 more days; from a Wednesday that is 3 + 7 = 10 days.
        start = start.minusDays(7 + start.getDayOfWeek() % 7);
        StringBuilder week = new StringBuilder("Previous week (Gallons)|");
        // Each day's counter rise, truncated to whole gallons as the report shows it.
        for (int i = 0; i < 7; i++) week.append((int) used(start.plusMinutes(i * 1440), start.plusMinutes((i + 1) * 1440))).append('|');
        assertTrue(report, report.contains("\n" + week + "\n"));
    }

    @Test
    public void easeReportOfASuperHeroFromTheMenu() {
        MainActivity activity = openDevice("AC000W000000102");
        AppRunner.toggleMenu(activity);
        // Reaches the report through the side menu rather than the footer.
        AppRunner.click(activity, R.id.btn_menu_ease);
        String report = easeReport(activity);
        assertTrue(report.startsWith("Customer Information|\n"));
        for (String row : new String[]{"System Information|", "Local network name|HomeNet|", "Supply voltage (Volts)|12.1|",
                "TDS removal|94%|", "Average daily use (Gallons)|2.3|", "Replace filter|No|"}) {
            assertTrue(row, report.contains("\n" + row + "\n"));
        }
    }

    /** Connection details with fewer than three fields (here none) leave the network name empty. */
    @Test
    public void easeReportOfASuperHeroWithoutConnectionDetails() {
        // Removes the property outright, the case of no fields at all.
        server.store.device("AC000W000000102").properties.remove("connection_details");
        MainActivity activity = openDevice("AC000W000000102");
        AppRunner.click(activity, R.id.btn_footer_dashboard_ease);
        assertTrue(easeReport(activity).contains("\nLocal network name||\n"));
    }

    /** Back from another screen shows the device's page that was left, pushing no page again. */
    @Test
    public void backToTheDeviceShowsThePageLeft() {
        MainActivity activity = openDevice(SOFTENER);
        AppRunner.click(activity, R.id.btn_footer_dashboard_graphs);
        // The device screen's child fragment manager holds its pages and their back stack.
        FragmentManager pages = AppRunner.screen(activity).getChildFragmentManager();
        AppRunner.waitFor(() -> pages.findFragmentById(R.id.device_content) instanceof GraphsFragment && !AppRunner.busy());
        int entries = pages.getBackStackEntryCount();
        AppRunner.openMenu(activity);
        AppRunner.click(activity, R.id.btn_menu_contact);
        AppRunner.settle(activity, ContactFragment.class);
        activity.onBackPressed();
        AppRunner.settle(activity, DeviceFragment.class);
        assertEquals(GraphsFragment.class, pages.findFragmentById(R.id.device_content).getClass());
        // An unchanged back-stack count shows that returning did not push the graphs page again.
        assertEquals(entries, pages.getBackStackEntryCount());
        View marker = activity.findViewById(R.id.footer_marker);
        // The footer marker moves under the graphs button once the page is shown again.
        AppRunner.waitFor(() -> marker.getTranslationX() == activity.findViewById(R.id.btn_footer_dashboard_graphs).getLeft());
    }

    /** The report's rows as the list draws them, once it has loaded; its first row is a pinned section. */
    private static String easeReport(MainActivity activity) {
        AbsListView list = activity.findViewById(R.id.lst_ease_report);
        AppRunner.waitFor(() -> list.getAdapter() != null && !AppRunner.busy());
        assertTrue(list instanceof PinnedSectionListView);
        // The adapter marks row 0 as a pinned view type.
        assertTrue(((PinnedSectionListView.PinnedSectionListAdapter) list.getAdapter()).isItemViewTypePinned(0));
        assertEquals(EaseFragment.EaseRow.ROW_TYPE_SECTION, list.getAdapter().getItemViewType(0));
        return rows(list);
    }

    /**
     * Lets the app run until the usage graph plots the given number of values with the given total
     * (the mask alone does not tell: a redraw may still be answering an earlier request), then checks it.
     */
    private static void awaitUsage(MainActivity activity, int count, double total) {
        // Graph values are read through reflection from the usage graph's private field.
        List<Number> values = graph(activity, R.id.grph_water_usage);
        try {
            AppRunner.waitFor(() -> !AppRunner.busy() && values.size() == count && Math.abs(sum(values) - total) < 0.001);
        } catch (AssertionError timedOut) {
            assertEquals(count, values.size());
            assertEquals(total, sum(values), 0.001);
        }
    }

    /** Taps the graph's date and picks that day in its date picker. */
    private static void pickDate(MainActivity activity, LocalDate day) {
        AppRunner.click(activity, R.id.lbl_graph_date);
        DatePickerDialog picker = (DatePickerDialog) AppRunner.dialog();
        // DatePicker months start at 0, Joda's at 1.
        picker.updateDate(day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The values a graph plots. */
    private static List<Number> graph(MainActivity activity, int id) {
        // Read from the view's private "values" field.
        return ReflectionHelpers.getField(activity.findViewById(id), "values");
    }

    private static double sum(List<Number> values) {
        double sum = 0;
        for (Number v : values) sum += v.doubleValue();
        return sum;
    }

    /** The rise of the softener's water counter from the last reading before start to the last before end. */
    private double used(DateTime start, DateTime end) {
        List<Store.Datapoint> total = server.store.history(server.store.device(SOFTENER), "total_outlet_water_gals");
        // Usage is the counter after minus the counter before; it is 0 when no reading precedes
        // either bound.
        return valueBefore(total, end.getMillis()) - valueBefore(total, start.getMillis());
    }

    /**
     * Keeps the value of the last datapoint in list order whose time is before t, or 0 when none
     * is.
     */
    private static double valueBefore(List<Store.Datapoint> list, long t) {
        double v = 0;
        for (Store.Datapoint p : list) {
            if (p.at < t) v = p.value;
        }
        return v;
    }

    /** Signs the end user in and taps the device on My devices; returns once its dashboard has loaded. */
    private static MainActivity openDevice(String dsn) {
        MainActivity activity = AppRunner.signIn("enduser@example.com", "EndUser123");
        AbsListView devices = activity.findViewById(R.id.lst_devices);
        AppRunner.waitFor(() -> devices.getAdapter() != null && !AppRunner.busy());
        for (int i = 0; i < devices.getAdapter().getCount(); i++) {
            if (((AylaDevice) devices.getAdapter().getItem(i)).getDsn().equals(dsn)) {
                // Clicks the row whose device has the dsn; the view argument is null.
                devices.performItemClick(null, i, i);
            }
        }
        // Waits for the dashboard footer to exist and for loading to finish.
        AppRunner.waitFor(() -> activity.findViewById(R.id.btn_footer_dashboard_home) != null && !AppRunner.busy());
        return activity;
    }

    /** The texts of every row of a list, as its adapter draws them. */
    private static String rows(AbsListView list) {
        ListAdapter adapter = list.getAdapter();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build each row afresh.
            texts(adapter.getView(i, null, list), out);
            out.append('\n');
        }
        return out.toString();
    }

    /**
     * Walks the view tree depth first, writing each TextView's text and a "|"; other views add
     * nothing.
     */
    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
