/*
 * Robolectric tests of MainActivity's start, the drawer and Back, driven through AppRunner against
 * the stub server. At start the app fetches the yml bundle from the server, unpacks it into the
 * yml folder under external files, deletes the zip, stores the bundle version in preferences and
 * shows it at the end of the revision label. The tests change the server's store to get a 204, a
 * newer bundle or a 500, and they read the files, the stored version and the intents the activity
 * started.
 */
package com.oblatix.smartdevicemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oblatix.smartdevicemanager.fragments.ContactFragment;
import com.oblatix.smartdevicemanager.fragments.LoginFragment;
import com.oblatix.smartdevicemanager.fragments.MyDevicesFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/** Start and configuration update, send logs, navigation and links. */
@RunWith(RobolectricTestRunner.class)
public class StartAndMenuTest {
    /**
     * The stub server from AppRunner.server(); its store sets the bundle version and files that
     * the app receives.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = AppRunner.server();
    }

    @Test
    public void startSavesTheYmlBundleThenShowsLogin() throws IOException {
        MainActivity activity = AppRunner.launch();
        File files = activity.getExternalFilesDir(null);
        // The server's default bundle holds three files; ymlFiles sorts them, so the order is
        // fixed.
        assertArrayEquals(new String[]{"EWF-1000.yml", "EWS-3500.yml", "SH-RO200.yml"}, ymlFiles(activity));
        // The unpacked file is byte for byte the resource the server packed.
        assertArrayEquals(StubServer.class.getResourceAsStream("yml/EWS-3500.yml").readAllBytes(),
                Files.readAllBytes(new File(files, "yml/EWS-3500.yml").toPath()));
        // The downloaded zip is deleted after unpacking.
        assertFalse(new File(files, "yml_3.zip").exists());
        assertEquals("3", version(activity));
        // The label ends with " - " and the stored bundle version, 3 here.
        assertEquals(activity.getString(R.string.mm_app_revision) + " 1.0 (1) - 3", revision(activity));
        assertEquals(LoginFragment.class, AppRunner.screen(activity).getClass());
    }

    @Test
    public void startSendsTheStoredVersionAndTakesTheNewOnesFromTheFileName() {
        MainActivity first = AppRunner.launch();
        // The unpacked files are removed to show that the next start, with nothing newer on the
        // server, does not unpack again.
        for (File f : new File(first.getExternalFilesDir(null), "yml").listFiles()) {
            assertTrue(f.delete());
        }
        // The server has nothing newer than version 3 (204): nothing is unzipped, login follows.
        MainActivity same = AppRunner.launch();
        // No files came back, so the app sent version 3 and took the server's 204 as up to date.
        assertEquals(0, ymlFiles(same).length);
        assertEquals(LoginFragment.class, AppRunner.screen(same).getClass());

        // A newer bundle: its version is taken from the file name yml_12.zip.
        server.store.ymlVersion = 12;
        // The newer bundle holds only this one file.
        server.store.ymlFiles = new ArrayList<>(List.of("SH-RO200.yml"));
        MainActivity newer = AppRunner.launch();
        assertArrayEquals(new String[]{"SH-RO200.yml"}, ymlFiles(newer));
        // The version 12 comes from the zip's file name and is saved, and it shows in the revision
        // label.
        assertEquals("12", version(newer));
        assertTrue(revision(newer).endsWith(" - 12"));
    }

    @Test
    public void failedUpdateShowsTheErrorAndNoLogin() {
        // A bundle file the server cannot read makes it answer 500.
        server.store.ymlFiles.add("missing.yml");
        // Built directly with Robolectric, and this test waits itself for the error dialog that
        // the server's 500 brings.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRunner.waitFor(() -> AppRunner.dialog() != null && !AppRunner.busy());
        String text = AppRunner.dialogText();
        assertTrue(text, text.contains(activity.getString(R.string.sa_error_title)));
        assertTrue(text, text.contains("Unable to initialize configuration"));
        // No fragment was added to the container, so no login screen follows the failure.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.container)).getChildCount());
        // A failed update saves no bundle version.
        assertNull(version(activity));
    }

    @Test
    public void sendLogsStartsAnEmailToTheLogAddress() {
        MainActivity activity = AppRunner.launch();
        AppRunner.openMenu(activity);
        // Send logs has no id, so it is found by its text.
        clickText(activity, R.string.lay_send_logs);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        // The mail goes to one fixed log address.
        assertArrayEquals(new String[]{"logs@support.example"}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("OS Version: " + Build.VERSION.RELEASE));
        assertTrue(text, text.contains("SDK Version: " + Build.VERSION.SDK_INT));
        // The mail text includes the same revision string the drawer shows.
        assertTrue(text, text.contains("app version: " + revision(activity)));
    }

    @Test
    public void drawerItemsLinksAndBack() {
        MainActivity activity = AppRunner.signIn("enduser@example.com", "EndUser123");
        View menu = activity.findViewById(R.id.menu);
        // The drawer is closed after sign in; it opens, then closes again on toggle.
        assertFalse(menu.isShown());
        AppRunner.openMenu(activity);
        assertTrue(menu.isShown());
        AppRunner.toggleMenu(activity);
        AppRunner.waitFor(() -> !menu.isShown());

        AppRunner.openMenu(activity);
        AppRunner.click(activity, R.id.btn_menu_contact);
        AppRunner.settle(activity, ContactFragment.class);
        // Choosing a drawer item also closes the drawer.
        assertFalse(menu.isShown());

        AppRunner.openMenu(activity);
        clickText(activity, R.string.lay_link_wifi);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The Wi-Fi link opens the server_address string as a URL.
        assertEquals(activity.getString(R.string.server_address), link.getDataString());
        clickText(activity, R.string.lay_link_site);
        assertEquals(activity.getString(R.string.link_oblatix), shadowOf(activity).getNextStartedActivity().getDataString());

        // Back closes the open drawer first, then pops the screens; at the first screen it leaves.
        activity.onBackPressed();
        // The first Back only closes the open drawer; the Contact screen stays.
        AppRunner.waitFor(() -> !menu.isShown());
        assertEquals(ContactFragment.class, AppRunner.screen(activity).getClass());
        activity.onBackPressed();
        AppRunner.settle(activity, MyDevicesFragment.class);
        activity.onBackPressed();
        // Back on the first screen finishes the activity instead of emptying it.
        assertTrue(activity.isFinishing());
    }

    /**
     * Sorted because File.list gives no set order.
     */
    private static String[] ymlFiles(Context context) {
        String[] names = new File(context.getExternalFilesDir(null), "yml").list();
        Arrays.sort(names);
        return names;
    }

    /**
     * null when no bundle version has been saved.
     */
    private static String version(Context context) {
        return context.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)
                .getString(MainActivity.PREFS_YML_BUNDLE_VERSION, null);
    }

    private static String revision(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.lbl_app_revision)).getText().toString();
    }

    /** Clicks the drawer item showing the given text (the items without an id). */
    private static void clickText(MainActivity activity, int stringId) {
        ArrayList<View> found = new ArrayList<>();
        activity.findViewById(R.id.menu).findViewsWithText(found, activity.getString(stringId), View.FIND_VIEWS_WITH_TEXT);
        // Exactly one match is required, so an item whose text is ambiguous fails the test instead
        // of the wrong item being clicked.
        assertEquals(1, found.size());
        found.get(0).performClick();
        AppRunner.waitFor(() -> true);
    }
}
