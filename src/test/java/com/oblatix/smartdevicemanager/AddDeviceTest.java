/*
 * Tests adding a device over Wi-Fi against the stub server, with the phone's scan faked in setUp.
 * Each flow grants the setup permissions, then walks the wizard: step 0 lists device access points
 * from the phone's scan, step 1 lists the device's own scan and takes the home key, step 2 may ask
 * for a display code, step 3 sets nickname and units, and step 4 sets alerts. The store is then
 * read to check the owner, metadata, properties, shares and alert settings. The helpers find the
 * current step's NewDeviceFragment inside the StepsFragment, wait on its step number, mask and
 * scan progress, and pick rows by SSID. One test checks AylaAlertSettings validation directly.
 */
package com.oblatix.smartdevicemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.aylanetworks.aylasdk.setup.AylaSetup;
import com.google.gson.JsonObject;
import com.oblatix.smartdevicemanager.ayla.AylaAlertSettings;
import com.oblatix.smartdevicemanager.ayla.AylaUser;
import com.oblatix.smartdevicemanager.controls.EWSlider;
import com.oblatix.smartdevicemanager.fragments.AccountFragment;
import com.oblatix.smartdevicemanager.fragments.MyDevicesFragment;
import com.oblatix.smartdevicemanager.fragments.NewDeviceFragment;
import com.oblatix.smartdevicemanager.fragments.StepsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;
import stubserver.Store;

/** Adding a device over Wi-Fi, with the alert settings at its last step. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
    private StubServer server;
    private Application app;

    @Before
    public void setUp() {
        server = AppRunner.server();
        app = RuntimeEnvironment.getApplication();
        // Only the SSIDs are set; CoffeeShop does not look like a device access point and must be
        // left out of the list.
        List<ScanResult> scan = new ArrayList<>();
        for (String ssid : new String[] {"CoffeeShop", "H2O-0201", "shero-0707", "H2O-0202"}) {
            ScanResult r = new ScanResult();
            r.SSID = ssid;
            scan.add(r);
        }
        // Installs the list as the scan WifiManager returns to the app.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(scan);
    }

    @Test
    public void endUserAddsAnApModeDeviceFromTheMenu() {
        // With the permissions already granted, the first step scans without asking for them.
        shadowOf(app).grantPermissions(AylaSetup.SETUP_REQUIRED_PERMISSIONS);
        Store.Device device = server.store.device("AC000W000000201");
        MainActivity a = AppRunner.signIn("enduser@example.com", "EndUser123");
        AppRunner.click(a, R.id.btn_menu_new_device);

        String found = waitForList(a, 0);
        assertTrue(found, found.contains("H2O-0201") && found.contains("H2O-0202") && found.contains("shero-0707"));
        // Device access points with either prefix are listed, and other networks are not.
        assertFalse(found, found.contains("CoffeeShop"));
        pick(a, "H2O-0201");
        // The second step lists what the device itself sees, which is where HomeNet comes from.
        assertTrue(waitForList(a, 1).contains("HomeNet"));
        pick(a, "HomeNet");
        type(a, R.id.txt_keycode, "homepass1");
        AppRunner.click(a, R.id.steps_footer_next);

        waitForStep(a, 3);
        // Connecting with the right key makes the signed-in end user the owner.
        assertEquals("enduser@example.com", device.owner);
        type(a, R.id.txt_nickname, "Basement Softener");
        ((Spinner) page(a).getView().findViewById(R.id.spn_time_format)).setSelection(1);
        AppRunner.click(a, R.id.steps_footer_next);

        waitForStep(a, 4);
        assertEquals("Basement Softener", device.metadata.get("nickname"));
        assertEquals("1", device.properties.get("time_format_enum"));
        // Turns on the low-salt e-mail alert; its forward flag stays off.
        tapRight(a, R.id.tog_low_salt);
        AppRunner.click(a, R.id.steps_footer_next);
        // An e-mail alert with no address shows the validation message and saves no settings.
        assertTrue(AppRunner.dialogText(), AppRunner.dialogText().contains(a.getString(R.string.ds_alert_validate_msg)));
        ((AlertDialog) AppRunner.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNull(server.store.alertSettings.get(device.dsn));
        type(a, R.id.txt_email, "jane@example.com");
        AppRunner.click(a, R.id.steps_footer_next);

        AppRunner.waitFor(() -> AppRunner.dialogText().contains(a.getString(R.string.ew_congrats)));
        // The closing dialog names the device by the nickname it was given.
        assertTrue(AppRunner.dialogText().contains("Basement Softener is set up"));
        JsonObject alerts = server.store.alertSettings.get(device.dsn);
        // customer_email is the owner's account, while email1 is the address typed at this step.
        assertEquals("enduser@example.com", alerts.get("customer_email").getAsString());
        assertEquals("jane@example.com", alerts.get("email1").getAsString());
        assertTrue(alerts.get("low_salt_email").getAsBoolean());
        assertFalse(alerts.get("low_salt_forward").getAsBoolean());
        // Answering no closes the wizard.
        AppRunner.dialog().findViewById(R.id.btn_confirm_no).performClick();
        AppRunner.waitFor(() -> !(AppRunner.screen(a) instanceof StepsFragment));
    }

    @Test
    public void dealerAddsADisplayDeviceForACustomer() {
        shadowOf(app).grantPermissions(AylaSetup.SETUP_REQUIRED_PERMISSIONS);
        Store.Device device = server.store.device("AC000W000000202");
        MainActivity a = AppRunner.signIn("dealer@example.com", "Dealer123");
        AbsListView customers = a.findViewById(R.id.lst_customers);
        AppRunner.waitFor(() -> customers.getCount() > 0);
        for (int i = 0; i < customers.getCount(); i++) {
            if ("customer2@example.com".equals(((AylaUser) customers.getItemAtPosition(i)).getEmail())) {
                // Passes a null view with the row position as both position and id.
                customers.performItemClick(null, i, i);
            }
        }
        AppRunner.waitFor(() -> AppRunner.screen(a) instanceof AccountFragment && !AppRunner.busy());
        AppRunner.click(a, R.id.btn_add_system);

        waitForList(a, 0);
        pick(a, "H2O-0202");
        waitForList(a, 1);
        pick(a, "HomeNet");
        type(a, R.id.txt_keycode, "homepass1");
        AppRunner.click(a, R.id.steps_footer_next);
        // This device asks for a code at step 2, and it has no owner before that code is entered.
        AppRunner.waitFor(() -> step(a) == 2 && page(a).getView().findViewById(R.id.display_mode_steps).isShown());
        assertNull(device.owner);
        type(a, R.id.txt_keycode, "482913");
        AppRunner.click(a, R.id.steps_footer_next);

        waitForStep(a, 3);
        type(a, R.id.txt_nickname, "Shop Filter");
        AppRunner.click(a, R.id.steps_footer_next);
        waitForStep(a, 4);
        // Next with no alert turned on still saves settings for the device.
        AppRunner.click(a, R.id.steps_footer_next);

        AppRunner.waitFor(() -> AppRunner.dialogText().contains("Shop Filter is set up"));
        // The device belongs to the customer and is shared with the dealer who set it up.
        assertEquals("customer2@example.com", device.owner);
        assertTrue(server.store.shares.stream().anyMatch(s -> s.dsn.equals(device.dsn) && s.grantee.equals("dealer@example.com")));
        assertEquals("customer2@example.com", server.store.alertSettings.get(device.dsn).get("customer_email").getAsString());
    }

    /**
     * The second step with a key the home network refuses (the device answers 400), then Back aborting
     * the setup; then leaving the setup from the menu while the device scans.
     */
    @Test
    public void wrongKeyStaysOnTheStepAndBackAbortsToTheFirstStep() {
        shadowOf(app).grantPermissions(AylaSetup.SETUP_REQUIRED_PERMISSIONS);
        MainActivity a = AppRunner.signIn("enduser@example.com", "EndUser123");
        toHomeNetwork(a);
        type(a, R.id.txt_keycode, "wrongpass");
        AppRunner.click(a, R.id.steps_footer_next);
        // The device answers 400 to the wrong key; the wait is for that dialog and for the request
        // to end.
        AppRunner.waitFor(() -> AppRunner.dialog() != null && !AppRunner.busy());

        assertTrue(AppRunner.dialogText(), AppRunner.dialogText().contains(a.getString(R.string.ds_ayla_device_connect_bad_key)));
        assertEquals(1, step(a));
        // The device got no connection token, so it never joined the network.
        assertNull(server.store.device("AC000W000000201").setup.connectedToken);
        AppRunner.dialog().findViewById(R.id.btn_confirm_no).performClick();

        // Back on the second step asks first whether to abort the setup; yes returns to the list
        // of the first step.
        AppRunner.click(a, R.id.steps_footer_back);
        assertTrue(AppRunner.dialogText().contains(a.getString(R.string.ds_abort_setup_msg)));
        AppRunner.dialog().findViewById(R.id.btn_confirm_yes).performClick();
        waitForList(a, 0);
        assertEquals(0, step(a));

        // Left for My devices while the device scans: its results were due 3 s after the scan started.
        Store.Setup setup = server.store.device("AC000W000000201").setup;
        // Reset so the wait below can only be met by the scan that starts next.
        setup.scannedAt = 0;
        pick(a, "H2O-0201");
        AppRunner.waitFor(() -> setup.scannedAt > 0);
        AppRunner.toggleMenu(a);
        AppRunner.click(a, R.id.btn_menu_my_devices);
        // The delayed scan results then arrive after the wizard is gone, and My devices must still
        // be showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppRunner.settle(a, MyDevicesFragment.class);
    }

    /**
     * Without location permission the scan asks for the setup permissions; a cancelled request
     * (empty answer) asks no more until Refresh, a granted one runs the scan.
     */
    @Test
    public void missingPermissionIsRequestedAndTheScanRunsOnceGranted() {
        // Only notifications are granted, so the setup permissions are missing.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity a = AppRunner.signIn("enduser@example.com", "EndUser123");
        AppRunner.click(a, R.id.btn_menu_new_device);
        AppRunner.waitFor(() -> step(a) == 0 && !scanning(a));

        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        // The scan asks for exactly the setup permissions.
        assertArrayEquals(AylaSetup.SETUP_REQUIRED_PERMISSIONS, request.requestedPermissions);
        answerPermissions(a, null);
        AppRunner.waitFor(() -> !scanning(a));
        // A cancelled answer asks again no more: the last request is still the first one, and the
        // list stays empty.
        assertSame(request, shadowOf(a).getLastRequestedPermission());
        assertEquals(0, ((ViewGroup) page(a).getView().findViewById(R.id.hotspot_list)).getChildCount());

        // Refresh makes a new request.
        AppRunner.click(a, R.id.btn_refresh);
        assertNotSame(request, shadowOf(a).getLastRequestedPermission());
        // Granted both in the shadow application and in the answer sent below.
        shadowOf(app).grantPermissions(AylaSetup.SETUP_REQUIRED_PERMISSIONS);
        // One PERMISSION_GRANTED entry for each permission requested.
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        answerPermissions(a, granted);
        assertTrue(waitForList(a, 0).contains("H2O-0201"));
    }

    /** Metric units carry hardness to ppm; stored hardness stays in whole grains (10 gpg is 171.18 ppm). */
    @Test
    public void metricUnitsAreSavedAndHardnessStaysInGrains() {
        shadowOf(app).grantPermissions(AylaSetup.SETUP_REQUIRED_PERMISSIONS);
        Store.Device device = server.store.device("AC000W000000201");
        // Stored hardness of 10 grains per gallon.
        device.properties.put("hardness_grains", "10");
        MainActivity a = toThirdStep();

        ((Spinner) page(a).getView().findViewById(R.id.spn_sys_units)).setSelection(1);
        AppRunner.waitFor(() -> AppRunner.screenText(page(a).getView()).contains("(ppm)"));
        assertEquals(1, ((Spinner) page(a).getView().findViewById(R.id.spn_hard_units)).getSelectedItemPosition());
        AppRunner.click(a, R.id.steps_footer_next);
        waitForStep(a, 4);
        assertEquals("1", device.properties.get("volume_unit_enum"));
        assertEquals("1", device.properties.get("weight_unit_enum"));
        assertEquals("1", device.properties.get("hardness_unit_enum"));
        // The units are saved as 1, while the hardness stays "10" in whole grains.
        assertEquals("10", device.properties.get("hardness_grains"));
    }

    /** A device that stores its hardness in ppm shows it in ppm at step 3 and keeps it when saved. */
    @Test
    public void ppmHardnessIsShownInPpmAndKeptWhenSaved() {
        shadowOf(app).grantPermissions(AylaSetup.SETUP_REQUIRED_PERMISSIONS);
        Store.Device device = server.store.device("AC000W000000201");
        device.properties.put("hardness_grains", "10");
        // Hardness and volume are stored in ppm and metric units.
        device.properties.put("hardness_unit_enum", "1");
        device.properties.put("volume_unit_enum", "1");
        MainActivity a = toThirdStep();

        // 10 gpg times 17.118 ppm per grain gives 171.18, checked to within 0.5.
        assertEquals(171.18, ((EWSlider) page(a).getView().findViewById(R.id.slr_hardness)).getValue(), 0.5);
        AppRunner.click(a, R.id.steps_footer_next);
        waitForStep(a, 4);
        assertEquals("10", device.properties.get("hardness_grains"));
    }

    @Test
    public void alertSettingsNeedAnEmailOnlyForEmailAlerts() throws Exception {
        AylaAlertSettings pushOnly = new AylaAlertSettings();
        pushOnly.setLowSaltPush(true);
        pushOnly.setReplaceFilterPush(true);
        // Push alerts alone need no e-mail address.
        assertTrue(pushOnly.validate());

        // Each boolean field whose name ends in "Email" is treated as an e-mail alert flag and
        // checked on its own.
        for (Field flag : AylaAlertSettings.class.getDeclaredFields()) {
            if (flag.getType() != boolean.class || !flag.getName().endsWith("Email")) {
                continue;
            }
            AylaAlertSettings s = new AylaAlertSettings();
            // Needed in case the field is private.
            flag.setAccessible(true);
            flag.setBoolean(s, true);
            assertFalse(flag.getName(), s.validate());
            // An empty address counts as no address.
            s.setEmail1("");
            assertFalse(flag.getName(), s.validate());
            s.setEmail1("jane@example.com");
            assertTrue(flag.getName(), s.validate());
        }
    }

    private static NewDeviceFragment page(MainActivity a) {
        // The step page is the child fragment in steps_content of the current screen; the cast
        // fails on any other fragment.
        return (NewDeviceFragment) AppRunner.screen(a).getChildFragmentManager().findFragmentById(R.id.steps_content);
    }

    private static int step(MainActivity a) {
        // Returns -1 while another screen shows or the page is not built yet, so the waits can
        // poll without throwing.
        return AppRunner.screen(a) instanceof StepsFragment && page(a) != null && page(a).getView() != null
                ? page(a).getStep() : -1;
    }

    private static boolean scanning(MainActivity a) {
        // A visible progress view means a scan is running.
        View progress = page(a).getView().findViewById(R.id.progress);
        return progress != null && progress.getVisibility() == View.VISIBLE;
    }

    /** Waits until the page of the step has loaded (mask gone, scan done). */
    private static void waitForStep(MainActivity a, int step) {
        AppRunner.waitFor(() -> step(a) == step && !AppRunner.busy() && !scanning(a));
    }

    /** Waits for the network list of step 0 or 1 to fill and returns its text. */
    private static String waitForList(MainActivity a, int step) {
        // The step number alone is not enough; the list must also have at least one row.
        AppRunner.waitFor(() -> step(a) == step && !scanning(a)
                && ((ViewGroup) page(a).getView().findViewById(R.id.hotspot_list)).getChildCount() > 0);
        return AppRunner.screenText(page(a).getView().findViewById(R.id.hotspot_list));
    }

    /** Taps the network row with that name; on the first step also Next. */
    private static void pick(MainActivity a, String ssid) {
        ViewGroup list = page(a).getView().findViewById(R.id.hotspot_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (ssid.contentEquals(((TextView) row.findViewById(R.id.lbl_network_ssid)).getText())) {
                row.performClick();
                // Picking on the first step needs Next to move on; on the second it only selects
                // the network.
                if (step(a) == 0) {
                    AppRunner.click(a, R.id.steps_footer_next);
                }
                return;
            }
        }
        throw new AssertionError("no network " + ssid);
    }

    /** From the menu to the second step of setting up H2O-0201, with HomeNet picked. */
    private static void toHomeNetwork(MainActivity a) {
        AppRunner.click(a, R.id.btn_menu_new_device);
        waitForList(a, 0);
        pick(a, "H2O-0201");
        waitForList(a, 1);
        pick(a, "HomeNet");
    }

    /** Signs the end user in and sets H2O-0201 up on HomeNet, up to its third step. */
    private static MainActivity toThirdStep() {
        MainActivity a = AppRunner.signIn("enduser@example.com", "EndUser123");
        toHomeNetwork(a);
        // The key the stub accepts; "wrongpass" gets 400 instead.
        type(a, R.id.txt_keycode, "homepass1");
        AppRunner.click(a, R.id.steps_footer_next);
        waitForStep(a, 3);
        return a;
    }

    /** Answers the last permission request as the system does; null: the request was interrupted. */
    private static void answerPermissions(MainActivity a, int[] results) {
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        // Null data is how an interrupted request arrives; otherwise the intent carries the names
        // and results under the platform's extras.
        Intent data = results == null ? null : new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // Delivered as the activity result of the permission request's code, which Activity routes
        // to its permission result handling.
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
    }

    /** Types into a field of the current step's page (the page it replaces may still be leaving). */
    private static void type(MainActivity a, int id, String text) {
        ((TextView) page(a).getView().findViewById(id)).setText(text);
    }

    /** Touches the right half of a toggle switch. */
    private static void tapRight(MainActivity a, int id) {
        View toggle = page(a).getView().findViewById(id);
        long now = SystemClock.uptimeMillis();
        // Sends only ACTION_DOWN, at 75% of the width plus one pixel across and one pixel down.
        toggle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, toggle.getWidth() * 0.75f + 1, 1, 0));
    }
}
