/*
 * Drives the signed-in app against the stub server from end to end: sign in through the login
 * screen, wait for My devices, open a dashboard, then act through clicks and synthetic touches.
 * Each test checks both the views and the server's Store (device properties, shares, alert
 * histories). setUp resets the server and the session before every test. Tests change server.store
 * directly to stand for the device changing, then wait for the app's polling to redraw. The
 * dashboard, devices and open helpers have to be called in that order, since each waits for the
 * screen the one before it leads to. Two tests hold the server object's monitor while leaving a
 * screen, so that, as their comments say, the leave comes before the answers.
 */
package com.oblatix.smartdevicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.oblatix.smartdevicemanager.ayla.AylaAuth;
import com.oblatix.smartdevicemanager.controls.EWSlider;
import com.oblatix.smartdevicemanager.controls.EWToggleSwitch;
import com.oblatix.smartdevicemanager.fragments.DeviceFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import stubserver.Store;
import stubserver.StubServer;

/** My devices, the dashboard, recharge, salt level and dealer access. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * Serial numbers of the seeded softener and Super Hero device; the end user's My devices lists
     * them as rows 0 and 1.
     */
    private static final String SOFTENER = "AC000W000000101", SHERO = "AC000W000000102";
    /**
     * 36 × 3,600,000 = 129,600,000 ms.
     */
    private static final long HOURS_36 = 36 * 3600000L;
    private StubServer server;

    @Before
    public void setUp() {
        // Every test starts from the seed data and without a session, so the edits made to
        // server.store stay within one test.
        server = AppRunner.server();
    }

    @Test
    public void endUserOpensSoftenerDashboardFromMyDevices() {
        // The map is the store's live one, so values put in before signing in are the ones the app
        // first reads.
        Map<String, String> props = props(SOFTENER);
        props.put("gallons_used_today", "40");
        props.put("avg_daily_use_gals", "85");
        MainActivity activity = AppRunner.signIn("enduser@example.com", "EndUser123");
        ListView list = devices(activity, 2);
        // screenText writes one "id: text" line for each shown TextView that has text, so this
        // pins both rows in order.
        assertEquals("lbl_device_name: Kitchen Softener\nlbl_device_model: ews3500\nlbl_device_status: Online\n"
                + "lbl_device_name: Drinking Water\nlbl_device_model: shero\nlbl_device_status: Online\n", AppRunner.screenText(list));

        open(activity, 0);
        // Waits for the alert banner's alpha to reach 1, so the checks run after it has faded in.
        AppRunner.waitFor(() -> activity.findViewById(R.id.alert_notify).getAlpha() == 1);
        assertEquals("Kitchen Softener", AppRunner.text(activity, R.id.header_title));
        assertEquals("40", AppRunner.text(activity, R.id.lbl_used_today_value));
        // With 40 gallons today against an average of 85, the value is green;
        // usageFollowsVolumeUnitsAndAverage shows red for 120 against 85.
        assertEquals(activity.getColor(R.color.oblatix_green), ((TextView) activity.findViewById(R.id.lbl_used_today_value)).getCurrentTextColor());
        assertEquals("85", AppRunner.text(activity, R.id.lbl_used_avg_value));
        assertEquals("Gallons", AppRunner.text(activity, R.id.lbl_used_today_units));
        assertEquals("Status: Online", AppRunner.text(activity, R.id.lbl_conn_status));
        // 45 tenths are 4.5 by the yml's conversion, on its step of 10 tenths
        assertEquals(5.0, ((EWSlider) activity.findViewById(R.id.slr_salt_lvl)).getValue(), 0);
        assertTrue(activity.findViewById(R.id.salt_level).isShown());
        // The expected count comes from the store's histories, not from a fixed number.
        assertEquals("New alerts: " + alertCount(SOFTENER), AppRunner.text(activity, R.id.lbl_new_alerts));
        assertTrue(activity.findViewById(R.id.alert_notify).isShown());
        assertEquals("Your dealer can view this system.", AppRunner.text(activity, R.id.lbl_dealer_access_msg));
        assertTrue(activity.findViewById(R.id.btn_recharge_now).isEnabled());
    }

    @Test
    public void dealerListsDevicesOfItsDealerIdAndOpensOne() {
        MainActivity activity = AppRunner.signIn("dealer@example.com", "Dealer123");
        // The dealer's drawer hides My devices; the activity's entry point still serves the dealer branch.
        activity.onMyDevicesClicked(null);
        // The dealer's list has three devices; the third is the offline well filter.
        ListView list = devices(activity, 3);
        assertTrue(AppRunner.screenText(list).endsWith("lbl_device_name: Well Filter\nlbl_device_model: ewf1000\nlbl_device_status: Offline\n"));
        open(activity, 2);
        assertEquals("Status: Offline", AppRunner.text(activity, R.id.lbl_conn_status));
        // The offline ewf1000 shows no salt level and no dealer area, but it does show the
        // recharge area.
        assertFalse(activity.findViewById(R.id.salt_level).isShown());
        assertFalse(activity.findViewById(R.id.dealer_area).isShown());
        assertTrue(activity.findViewById(R.id.recharge_area).isShown());
    }

    @Test
    public void rechargeNowScheduleAndCancel() {
        MainActivity activity = dashboard(0);
        TextView now = activity.findViewById(R.id.btn_recharge_now), later = activity.findViewById(R.id.btn_schedule_recharge);

        AppRunner.click(activity, R.id.btn_recharge_now);
        // Declining sends nothing, so the device's recharge state stays "0".
        answer(R.id.btn_confirm_no);
        assertEquals("0", props(SOFTENER).get("regen_status_enum"));

        AppRunner.click(activity, R.id.btn_recharge_now);
        answer(R.id.btn_confirm_yes);
        // Waits both for the mask to go and for the store to hold "1", so the command has really
        // reached the server.
        AppRunner.waitFor(() -> !AppRunner.busy() && "1".equals(props(SOFTENER).get("regen_status_enum")));
        AppRunner.waitFor(() -> "Recharging…".contentEquals(now.getText()));
        // While recharging, neither button can be used.
        assertFalse(now.isEnabled() || later.isEnabled());

        props(SOFTENER).put("regen_status_enum", "0"); // the recharge ends; polling redraws
        AppRunner.waitFor(() -> now.isEnabled());
        AppRunner.click(activity, R.id.btn_schedule_recharge);
        answer(R.id.btn_confirm_yes);
        // A scheduled recharge is stored as "2" and relabels the schedule button; only that button
        // stays enabled, so it can cancel.
        AppRunner.waitFor(() -> "2".equals(props(SOFTENER).get("regen_status_enum")) && "Cancel Schedule".contentEquals(later.getText()));
        assertTrue(later.isEnabled());
        assertFalse(now.isEnabled());

        AppRunner.click(activity, R.id.btn_schedule_recharge);
        // The same button now asks about cancelling the schedule.
        assertTrue(AppRunner.dialogText().contains("Cancel Schedule"));
        answer(R.id.btn_confirm_yes);
        AppRunner.waitFor(() -> "0".equals(props(SOFTENER).get("regen_status_enum")) && "Schedule Recharge".contentEquals(later.getText()));
        assertTrue(now.isEnabled() && later.isEnabled());

        props(SOFTENER).put("regen_enable_enum", "0"); // recharging turned off on the device
        AppRunner.waitFor(() -> !now.isEnabled() && !later.isEnabled());
    }

    @Test
    public void setSaltLevelWithTheSlider() {
        MainActivity activity = dashboard(0);
        EWSlider slider = activity.findViewById(R.id.slr_salt_lvl);

        // Half the width is 4.0 on the range 0 to 8, which the store will hold as "40" tenths.
        drag(slider, slider.getWidth() / 2f); // half of 0..8
        assertTrue(AppRunner.dialogText().contains("Set Salt Level"));
        answer(R.id.btn_confirm_no);
        // Declining puts the slider back at the shown level (45 tenths on a step of 10 is 5.0) and
        // writes nothing.
        assertEquals(5.0, slider.getValue(), 0);
        assertEquals("45", props(SOFTENER).get("salt_level_tenths"));

        drag(slider, slider.getWidth() / 2f);
        answer(R.id.btn_confirm_yes);
        AppRunner.waitFor(() -> "40".equals(props(SOFTENER).get("salt_level_tenths")) && !AppRunner.busy());

        drag(slider, slider.getWidth() * 2f); // past the end: the yml's max, 80 tenths
        answer(R.id.btn_confirm_yes);
        AppRunner.waitFor(() -> "80".equals(props(SOFTENER).get("salt_level_tenths")));
    }

    @Test
    public void denyAndAllowDealerAccess() {
        MainActivity activity = dashboard(0);
        EWToggleSwitch toggle = activity.findViewById(R.id.tog_dealer_access);
        // The dealer area shows only once its data has come, so the test waits for it before
        // reading the toggle.
        AppRunner.waitFor(() -> activity.findViewById(R.id.dealer_area).isShown());
        assertTrue(toggle.isToggledLeft());

        // A tap on the right quarter turns sharing off, which must remove the dealer's share from
        // the store.
        tap(toggle, toggle.getWidth() * 0.75f);
        AppRunner.waitFor(() -> !AppRunner.busy() && !shared(SOFTENER));
        assertEquals("Your dealer cannot view this system.", AppRunner.text(activity, R.id.lbl_dealer_access_msg));
        assertTrue(toggle.isToggledRight());

        tap(toggle, toggle.getWidth() * 0.25f);
        AppRunner.waitFor(() -> !AppRunner.busy() && shared(SOFTENER));
        assertEquals("Your dealer can view this system.", AppRunner.text(activity, R.id.lbl_dealer_access_msg));
    }

    @Test
    public void usageFollowsVolumeUnitsAndAverage() {
        Map<String, String> props = props(SOFTENER);
        // Setting "1" switches to liters: 120 gal × 3.785 is 454.2 and shows as 454, and 85 gal is
        // 321.8 and shows as 321, so the fraction is dropped.
        props.put("volume_unit_enum", "1");
        props.put("gallons_used_today", "120");
        props.put("avg_daily_use_gals", "85");
        MainActivity activity = dashboard(0);
        assertEquals("454", AppRunner.text(activity, R.id.lbl_used_today_value));
        assertEquals("321", AppRunner.text(activity, R.id.lbl_used_avg_value));
        assertEquals("Liters", AppRunner.text(activity, R.id.lbl_used_avg_units));
        assertEquals(activity.getColor(R.color.oblatix_red), ((TextView) activity.findViewById(R.id.lbl_used_today_value)).getCurrentTextColor());
    }

    @Test
    public void superHeroIsOnlineFor36HoursAfterConnecting() {
        Store.Device shero = server.store.device(SHERO);
        // Connected two minutes short of 36 hours ago, so the device is still inside its online
        // window.
        shero.connectedAt = System.currentTimeMillis() - HOURS_36 + 120000;
        MainActivity activity = dashboard(1);
        assertTrue(AppRunner.text(activity, R.id.lbl_conn_status).startsWith("Status: Online ("));
        assertEquals("2.3", AppRunner.text(activity, R.id.lbl_used_avg_value));
        assertEquals("total", AppRunner.text(activity, R.id.lbl_used_today));
        assertEquals("94", AppRunner.text(activity, R.id.shero_rejection_value));
        assertEquals("122", AppRunner.text(activity, R.id.shero_days_left_value));
        assertFalse(activity.findViewById(R.id.recharge_area).isShown() || activity.findViewById(R.id.salt_level).isShown());

        shero.connectedAt = System.currentTimeMillis() - HOURS_36; // the status still reads online
        AppRunner.click(activity, R.id.btn_menu_my_devices);
        devices(activity, 2);
        open(activity, 1);
        // Reopening reads the connection time again; by now 36 hours have fully passed, so the
        // status is Offline.
        assertEquals("Status: Offline", AppRunner.text(activity, R.id.lbl_conn_status));
    }

    @Test
    public void closedAlertsStayClosedUntilANewOne() {
        MainActivity activity = dashboard(0);
        AppRunner.waitFor(() -> activity.findViewById(R.id.alert_notify).isShown());
        // Closing the banner must hide it at once, without waiting for the server.
        AppRunner.click(activity, R.id.img_close_alerts);
        assertFalse(activity.findViewById(R.id.alert_notify).isShown());

        AppRunner.click(activity, R.id.btn_menu_my_devices);
        devices(activity, 2);
        open(activity, 0);
        // After reopening, the count reads 0 and the banner stays hidden, because no alert came
        // after the close.
        AppRunner.waitFor(() -> "New alerts: 0".equals(AppRunner.text(activity, R.id.lbl_new_alerts)));
        assertFalse(activity.findViewById(R.id.alert_notify).isShown());

        Store.Device d = server.store.device(SOFTENER);
        // A new low-salt datapoint set to 1, stamped two seconds ahead of now so it comes after
        // the close; reopening must count it and show the banner again.
        server.store.history(d, "low_salt_alert").add(new Store.Datapoint(1, System.currentTimeMillis() + 2000));
        AppRunner.click(activity, R.id.btn_menu_my_devices);
        devices(activity, 2);
        open(activity, 0);
        AppRunner.waitFor(() -> activity.findViewById(R.id.alert_notify).getAlpha() == 1);
        assertEquals("New alerts: 1", AppRunner.text(activity, R.id.lbl_new_alerts));
        assertTrue(activity.findViewById(R.id.alert_notify).isShown());
    }

    /** Back before the dashboard's first answers (its device's time zone among them) have come. */
    @Test
    public void leavingBeforeTheTimeZoneAnswers() {
        MainActivity activity = AppRunner.signIn("enduser@example.com", "EndUser123");
        ListView list = devices(activity, 2);
        // While the test holds the server's monitor, the stub's answers wait, so the back press
        // comes before the dashboard's first answers.
        synchronized (server) {
            shadowOf(list).performItemClick(0);
            // The mask showing means the dashboard has sent its requests.
            AppRunner.waitFor(AppRunner::busy);
            activity.onBackPressed();
            AppRunner.waitFor(() -> !(AppRunner.screen(activity) instanceof DeviceFragment));
        }
        // Once the lock is released, the late time zone answer still lands on the current device
        // (read from its private field), and the app goes on working.
        AppRunner.waitFor(() -> ReflectionHelpers.getField(AylaAuth.getCurrentDevice(), "timeZone") != null);
        devices(activity, 2);
    }

    /** Back before the recharge command has been answered. */
    @Test
    public void leavingBeforeTheRechargeAnswers() {
        MainActivity activity = dashboard(0);
        AppRunner.click(activity, R.id.btn_recharge_now);
        synchronized (server) {
            // The confirmation sends the recharge command, but its answer is held back until after
            // leaving.
            answer(R.id.btn_confirm_yes);
            activity.onBackPressed();
            AppRunner.waitFor(() -> !(AppRunner.screen(activity) instanceof DeviceFragment));
        }
        // The command still reaches the store after the dashboard is gone, and My devices still
        // loads.
        AppRunner.waitFor(() -> "1".equals(props(SOFTENER).get("regen_status_enum")));
        devices(activity, 2);
    }

    /** Signs the end user in and opens the dashboard of a device of My devices. */
    private static MainActivity dashboard(int row) {
        MainActivity activity = AppRunner.signIn("enduser@example.com", "EndUser123");
        devices(activity, 2);
        open(activity, row);
        return activity;
    }

    /** Waits until My devices lists count devices and returns the list. */
    private static ListView devices(Activity activity, int count) {
        // the names come with each device's metadata, loaded after the list
        AppRunner.waitFor(() -> activity.findViewById(R.id.lst_devices) != null && !AppRunner.busy()
                && ((ListView) activity.findViewById(R.id.lst_devices)).getChildCount() == count
                && !AppRunner.screenText(activity.findViewById(R.id.lst_devices)).contains("Unnamed System"));
        // Reads the list again after the wait rather than keeping a view from before it.
        return activity.findViewById(R.id.lst_devices);
    }

    /** Taps a device row and waits until its dashboard has loaded. */
    private static void open(Activity activity, int row) {
        // The dashboard counts as loaded only when both the connection status and the alert count
        // have text and the mask has gone.
        shadowOf((ListView) activity.findViewById(R.id.lst_devices)).performItemClick(row);
        AppRunner.waitFor(() -> activity.findViewById(R.id.lbl_conn_status) != null && !AppRunner.busy()
                && AppRunner.text(activity, R.id.lbl_conn_status).length() > 0 && AppRunner.text(activity, R.id.lbl_new_alerts).length() > 0);
    }

    private Map<String, String> props(String dsn) {
        // This is the store's own map, so the tests' puts and reads go straight to the server's
        // data.
        return server.store.device(dsn).properties;
    }

    private boolean shared(String dsn) {
        // True when the store holds a share of this device granted to the dealer account.
        return server.store.shares.stream().anyMatch(s -> s.dsn.equals(dsn) && s.grantee.equals("dealer@example.com"));
    }

    private long alertCount(String dsn) {
        Store.Device d = server.store.device(dsn);
        // For each alert property that has an entry in alertEveryDays, counts the datapoints in
        // its history whose value is 1, and sums the counts.
        return d.alertEveryDays.keySet().stream().mapToLong(p -> server.store.history(d, p).stream().filter(x -> x.value == 1).count()).sum();
    }

    /** Clicks a button of the confirm dialog. */
    private static void answer(int button) {
        // Uses the newest non-progress dialog, then idles the looper so the work the click starts
        // runs before the test goes on.
        AppRunner.dialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View view, float x) {
        // Idles the looper after the down and after the up, so the switch's reaction and any
        // server call it starts are handled.
        touch(view, MotionEvent.ACTION_DOWN, x);
        touch(view, MotionEvent.ACTION_UP, x);
    }

    /**
     * Drags sideways from the slider's left end to x and lets go. The looper runs only after the
     * release, so a polled salt level can't move the slider mid-drag.
     */
    private static void drag(View view, float x) {
        // Starts at x 0, the slider's left end.
        send(view, MotionEvent.ACTION_DOWN, 0);
        send(view, MotionEvent.ACTION_MOVE, x);
        touch(view, MotionEvent.ACTION_UP, x);
    }

    private static void touch(View view, int action, float x) {
        send(view, action, x);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void send(View view, int action, float x) {
        // Sends the touch at a quarter of the view's height and recycles the event once it has
        // been dispatched.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, view.getHeight() / 4f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
