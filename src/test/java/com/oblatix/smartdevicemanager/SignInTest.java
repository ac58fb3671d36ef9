/*
 * Robolectric tests that drive MainActivity through AppRunner against the stub server and cover
 * sign in for each role, refused sign ins, remembered credentials at the next start, password
 * reset, logout and the role checks of AylaAuth. Each test takes the server in setUp, starts the
 * activity with AppRunner.signIn or launch, and waits with waitFor or settle before it asserts,
 * since sign in and the server calls finish later. The assertions read the shown fragment, the
 * drawer items' visibility, the app's SharedPreferences, AylaAuth.getCurrent() and what the
 * server's store recorded.
 */
package com.oblatix.smartdevicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.aylanetworks.aylasdk.AylaHttp;
import com.aylanetworks.aylasdk.auth.AylaAuthorization;
import com.oblatix.smartdevicemanager.ayla.AylaAuth;
import com.oblatix.smartdevicemanager.ayla.AylaUser;
import com.oblatix.smartdevicemanager.fragments.ContactFragment;
import com.oblatix.smartdevicemanager.fragments.ForgotPasswordFragment;
import com.oblatix.smartdevicemanager.fragments.LoginFragment;
import com.oblatix.smartdevicemanager.fragments.MyCustomersFragment;
import com.oblatix.smartdevicemanager.fragments.MyDevicesFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubserver.StubServer;

/** Sign in, reset password, log out and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * The stub server from AppRunner.server(); tests read its store to see what the app sent and
     * change it to alter later answers.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = AppRunner.server();
    }

    @Test
    public void endUserSignsInToMyDevices() {
        MainActivity activity = AppRunner.signIn("enduser@example.com", "EndUser123");
        assertEquals(MyDevicesFragment.class, AppRunner.screen(activity).getClass());
        // The device list shows a device from the server's data for this account.
        assertTrue(AppRunner.screenText(activity.findViewById(R.id.container)).contains("Kitchen Softener"));
        assertMenu(activity, true, R.id.btn_menu_home, R.id.btn_menu_my_devices, R.id.btn_menu_new_device,
                R.id.btn_menu_contact, R.id.btn_menu_delete_account, R.id.btn_menu_logout);
        // Dealer and CSR items must stay hidden for an end user.
        assertMenu(activity, false, R.id.btn_menu_dealer_home, R.id.btn_menu_new_customer, R.id.btn_menu_csr_home);
        // "Remember me" was left unchecked.
        assertNull(prefs(activity).getString(MainActivity.PREFS_EMAIL, null));
    }

    @Test
    public void dealerAndAdminSignInToMyCustomers() {
        // Dealer and admin both land on MyCustomersFragment, but their drawers differ: only the
        // dealer gets the new-customer item, and only the admin gets the CSR home.
        MainActivity dealer = AppRunner.signIn("dealer@example.com", "Dealer123");
        assertEquals(MyCustomersFragment.class, AppRunner.screen(dealer).getClass());
        assertMenu(dealer, true, R.id.btn_menu_dealer_home, R.id.btn_menu_new_customer, R.id.btn_menu_logout);
        assertMenu(dealer, false, R.id.btn_menu_home, R.id.btn_menu_my_devices, R.id.btn_menu_new_device,
                R.id.btn_menu_csr_home, R.id.btn_menu_delete_account);

        // A second sign in within the same test, as the admin account.
        MainActivity admin = AppRunner.signIn("admin@example.com", "Admin1234");
        assertEquals(MyCustomersFragment.class, AppRunner.screen(admin).getClass());
        assertMenu(admin, true, R.id.btn_menu_csr_home, R.id.btn_menu_logout);
        assertMenu(admin, false, R.id.btn_menu_dealer_home, R.id.btn_menu_new_customer, R.id.btn_menu_home,
                R.id.btn_menu_my_devices, R.id.btn_menu_delete_account);
    }

    @Test
    public void refusedSignInsSayWhy() {
        // Each case is an e-mail, a password and the name of the string that must follow lv_fail
        // in the dialog: a wrong password gives lv_invalid, an unconfirmed account gives
        // lv_confirm.
        String[][] cases = {
                {"enduser@example.com", "EndUser999", "lv_invalid"},
                {"pending@example.com", "Pending123", "lv_confirm"}};
        for (String[] c : cases) {
            MainActivity activity = AppRunner.signIn(c[0], c[1]);
            String text = AppRunner.dialogText();
            assertTrue(c[0] + ": " + text, text.contains(activity.getString(R.string.lv_fail)));
            // The case table holds resource names, so getIdentifier turns each name into its id at
            // run time.
            assertTrue(c[0] + ": " + text, text.contains(activity.getString(
                    activity.getResources().getIdentifier(c[2], "string", activity.getPackageName()))));
            assertEquals(LoginFragment.class, AppRunner.screen(activity).getClass());
            // A refused sign in leaves no session behind.
            assertNull(AylaAuth.getCurrent());
            // The dialog is dismissed so that the next case reads its own dialog.
            AppRunner.dialog().dismiss();
        }
    }

    @Test
    public void rememberedUserIsSignedInAtNextStart() {
        MainActivity first = AppRunner.launch();
        signInRemembered(first);
        // With remember me checked, the password is kept under PREFS_PASSWORD for the next start.
        assertEquals("EndUser123", prefs(first).getString(MainActivity.PREFS_PASSWORD, null));

        // The next start: no session in memory, the saved credentials sign in without the login screen.
        AylaUser.logout();
        // This launch finds the saved e-mail and password and signs in with them.
        MainActivity next = AppRunner.launch();
        AppRunner.waitFor(() -> !AppRunner.busy());
        assertEquals(MyDevicesFragment.class, AppRunner.screen(next).getClass());
        assertEquals("enduser@example.com", AylaAuth.getCurrent().getEmail());

        // Saved credentials the server no longer takes: the refusal, then the login screen.
        server.store.user("enduser@example.com").password = "Changed123";
        // The session is dropped again, so the next launch has to use the saved credentials that
        // the server now refuses.
        AylaUser.logout();
        MainActivity stale = AppRunner.launch();
        AppRunner.waitFor(() -> !AppRunner.busy());
        // The refusal uses the same lv_invalid text as a wrong password typed on the login screen.
        assertTrue(AppRunner.dialogText().contains(stale.getString(R.string.lv_invalid)));
        assertEquals(LoginFragment.class, AppRunner.screen(stale).getClass());
    }

    @Test
    public void resetPasswordReturnsToLoginWithTheConfirmation() {
        MainActivity activity = AppRunner.launch();
        // The reset confirmation stays hidden until a reset has been sent.
        assertFalse(activity.findViewById(R.id.reset_confirm).isShown());
        AppRunner.click(activity, R.id.btn_forgot_password);
        AppRunner.settle(activity, ForgotPasswordFragment.class);
        AppRunner.type(activity, R.id.txt_email, "enduser@example.com");
        AppRunner.click(activity, R.id.btn_send);
        AppRunner.settle(activity, LoginFragment.class);
        // The server recorded exactly one reset, for the typed address.
        assertEquals(List.of("enduser@example.com"), server.store.passwordResets);
        assertTrue(activity.findViewById(R.id.reset_confirm).isShown());
        // The close button on the confirmation hides it again.
        AppRunner.click(activity, R.id.btn_close_reset_confirm);
        assertFalse(activity.findViewById(R.id.reset_confirm).isShown());
    }

    @Test
    public void resetPasswordRefusalsAndEmptyField() {
        MainActivity activity = AppRunner.launch();
        AppRunner.click(activity, R.id.btn_forgot_password);
        AppRunner.settle(activity, ForgotPasswordFragment.class);

        // Sending with the e-mail field empty starts no request: nothing is busy and no dialog
        // opens.
        AppRunner.click(activity, R.id.btn_send);
        assertFalse(AppRunner.busy());
        assertNull(AppRunner.dialog());

        // Unknown e-mail (422 "not found") and an unconfirmed one (any other 422).
        String[][] cases = {{"nobody@example.com", "pr_invalid"}, {"pending@example.com", "lv_confirm"}};
        for (String[] c : cases) {
            AppRunner.type(activity, R.id.txt_email, c[0]);
            AppRunner.click(activity, R.id.btn_send);
            // Waits for both the dialog and the end of the busy state, so the dialog text is
            // final.
            AppRunner.waitFor(() -> AppRunner.dialog() != null && !AppRunner.busy());
            String text = AppRunner.dialogText();
            assertTrue(text, text.contains(activity.getString(R.string.pr_fail)));
            assertTrue(text, text.contains(activity.getString(
                    activity.getResources().getIdentifier(c[1], "string", activity.getPackageName()))));
            AppRunner.dialog().dismiss();
        }
        // After both refusals the screen is still the reset form and the server recorded no reset.
        assertEquals(ForgotPasswordFragment.class, AppRunner.screen(activity).getClass());
        assertTrue(server.store.passwordResets.isEmpty());
    }

    @Test
    public void logoutClearsTheSessionAndShowsLogin() {
        // Notification permission is granted before launch, so signing in registers a push token
        // that logout can then disable.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = AppRunner.launch();
        signInRemembered(activity);
        // Waits until the server holds an enabled token for the end user.
        AppRunner.waitFor(() -> pushEnabled(true));
        AppRunner.openMenu(activity);
        AppRunner.click(activity, R.id.btn_menu_contact);
        // Opening Contact puts an entry on the back stack, which logout must clear.
        AppRunner.settle(activity, ContactFragment.class);

        AppRunner.openMenu(activity);
        AppRunner.click(activity, R.id.btn_menu_logout);
        AppRunner.settle(activity, LoginFragment.class);
        // Logout leaves nothing on the back stack, so Back cannot return to a signed-in screen.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertNull(AylaAuth.getCurrent());
        // Logout removes both remembered credentials, not only the session.
        assertNull(prefs(activity).getString(MainActivity.PREFS_EMAIL, null));
        assertNull(prefs(activity).getString(MainActivity.PREFS_PASSWORD, null));
        assertMenu(activity, false, R.id.btn_menu_logout, R.id.btn_menu_my_devices, R.id.btn_menu_delete_account);
        // The server's token for this user is switched off, not removed.
        AppRunner.waitFor(() -> pushEnabled(false));
    }

    @Test
    public void rolesMatchExactlyAndTheFirstDealerTagCounts() {
        // The auth helper fills the role and role_tags into the JSON that Gson parses into an
        // AylaAuthorization.
        AylaAuth endUser = auth("EndUser", "[]");
        assertTrue(endUser.isEndUser() && !endUser.isDealer() && !endUser.isAdmin());
        assertNull(endUser.getDealerId());

        // The region tag is skipped, and of two dealer_id tags the first one, D7, wins over D8.
        AylaAuth dealer = auth("OEM::Oblatix::Dealer", "[{\"key\":\"region\",\"value\":\"north\"},"
                + "{\"key\":\"dealer_id\",\"value\":\"D7\"},{\"key\":\"dealer_id\",\"value\":\"D8\"}]");
        assertTrue(dealer.isDealer() && !dealer.isEndUser() && !dealer.isAdmin());
        assertEquals("D7", dealer.getDealerId());

        // role_tags given as JSON null still parses, and getDealerId is then null.
        AylaAuth admin = auth("OEM::Admin", "null");
        assertTrue(admin.isAdmin() && !admin.isDealer() && !admin.isEndUser());
        assertNull(admin.getDealerId());

        // A lowercase "enduser" matches no role, so the role names are compared by exact case.
        AylaAuth other = auth("enduser", "[]");
        assertFalse(other.isEndUser() || other.isDealer() || other.isAdmin());

        // With no session every current* check is false.
        assertFalse(AylaAuth.currentIsEndUser() || AylaAuth.currentIsDealer() || AylaAuth.currentIsAdmin());
    }

    /**
     * Both arguments go into the JSON text without escaping: the role sits inside quotes, and tags
     * must be a JSON value such as "[]" or "null".
     */
    private static AylaAuth auth(String role, String tags) {
        return new AylaAuth("x@example.com", AylaHttp.GSON.fromJson(
                "{\"role\":\"" + role + "\",\"role_tags\":" + tags + "}", AylaAuthorization.class));
    }

    /**
     * True if any token stored for the end user has the given enabled flag; a test waits on it in
     * both directions.
     */
    private boolean pushEnabled(boolean enabled) {
        return server.store.pushTokens.stream()
                .anyMatch(t -> t.email.equals("enduser@example.com") && t.enabled == enabled);
    }

    /**
     * The same preferences file MainActivity writes, so tests see what it saved.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Checks that each drawer item is visible (or gone) for the signed-in role. */
    private static void assertMenu(MainActivity activity, boolean visible, int... ids) {
        // The message is the item's resource name, so a failure tells which drawer item had the
        // wrong visibility.
        for (int id : ids) {
            assertEquals(activity.getResources().getResourceEntryName(id), visible,
                    activity.findViewById(id).getVisibility() == View.VISIBLE);
        }
    }

    /** Signs the end user in on the login screen with remember me checked. */
    private static void signInRemembered(MainActivity activity) {
        // Types into the login screen's fields, so the activity must be showing the login screen
        // when this is called.
        AppRunner.type(activity, R.id.txt_email, "enduser@example.com");
        AppRunner.type(activity, R.id.txt_password, "EndUser123");
        AppRunner.click(activity, R.id.chk_remember);
        AppRunner.click(activity, R.id.btn_sign_in);
        // Returns only once MyDevicesFragment shows and nothing is busy, so callers can assert at
        // once.
        AppRunner.waitFor(() -> AppRunner.screen(activity) instanceof MyDevicesFragment && !AppRunner.busy());
    }
}
