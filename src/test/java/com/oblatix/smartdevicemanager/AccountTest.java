/*
 * Drives MainActivity through AppRunner against a StubServer, then reads or changes the server's
 * store directly to check what the app sent. The flows covered are the new-account wizard, sign-up
 * errors, dealer and admin customer lists with paging and search, customer details with their
 * devices, and account deletion, along with the password rule the wizard uses. The helpers at the
 * end fill a field and fire its keyboard action, walk the wizard to the name step, read and close
 * the answering dialog, and find list rows by e-mail or dsn through the adapter.
 */
package com.oblatix.smartdevicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dc.libraries.PasswordHelper;
import com.oblatix.smartdevicemanager.ayla.AylaAuth;
import com.oblatix.smartdevicemanager.ayla.AylaDevice;
import com.oblatix.smartdevicemanager.ayla.AylaUser;
import com.oblatix.smartdevicemanager.fragments.AccountFragment;
import com.oblatix.smartdevicemanager.fragments.DeviceFragment;
import com.oblatix.smartdevicemanager.fragments.LoginFragment;
import com.oblatix.smartdevicemanager.fragments.MyCustomersFragment;
import com.oblatix.smartdevicemanager.fragments.StepsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;
import stubserver.Store;

/** The account wizard, customers, account details, deletion and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Fetched again before each test, so every test works on the store AppRunner hands out.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = AppRunner.server();
    }

    @Test
    public void newAccountWizardCreatesTheUser() {
        MainActivity a = AppRunner.launch();
        AppRunner.click(a, R.id.btn_new_account);
        enter(a, R.id.txt_email, "new@example.com");
        enter(a, R.id.txt_confirm_email, "New@example.com");
        enter(a, R.id.txt_password, "weakpass");
        ((Spinner) a.findViewById(R.id.spn_language)).setSelection(1);
        // The two addresses differ only in the case of one letter, and that is enough to keep Next
        // disabled.
        assertFalse("e-mails differ", a.findViewById(R.id.steps_footer_next).isEnabled());
        enter(a, R.id.txt_confirm_email, "new@example.com");
        assertTrue(a.findViewById(R.id.steps_footer_next).isEnabled());
        AppRunner.click(a, R.id.steps_footer_next);
        // "weakpass" has no capital and no digit, so Next shows the error and the wizard stays on
        // the first step; the name field does not exist yet.
        assertTrue(AppRunner.text(a, R.id.lbl_password_error).contains(a.getString(R.string.as_error_password)));
        assertNull(a.findViewById(R.id.txt_firstname));

        enter(a, R.id.txt_password, "Weakpass1");
        AppRunner.click(a, R.id.steps_footer_next);
        enter(a, R.id.txt_firstname, "Nina");
        enter(a, R.id.txt_lastname, "New");
        enter(a, R.id.txt_address2, "Unit 9");
        enter(a, R.id.txt_postal_code, "62704");
        ((Spinner) a.findViewById(R.id.spn_country)).setSelection(15);
        AppRunner.click(a, R.id.steps_footer_next);
        // The verify step appears only once the server has taken the sign-up.
        AppRunner.waitFor(() -> a.findViewById(R.id.lbl_verify) != null);
        assertFalse("no way back from step 3", a.findViewById(R.id.steps_footer_back).isEnabled());

        Store.User u = server.store.user("new@example.com");
        assertEquals("Weakpass1", u.password);
        assertEquals("Nina", u.profile.get("firstname"));
        assertEquals("us", u.profile.get("country"));
        assertEquals("Unit 9", u.metadata.get("address2"));
        assertEquals("62704", u.metadata.get("postalCode"));
        assertEquals("en", u.metadata.get("contactLanguage"));
        // A self sign-up carries no dealer, unlike a customer a dealer creates, which gets D100.
        assertNull(u.metadata.get("dealerId"));

        // Next on the verify step leaves the wizard for the sign-in screen.
        AppRunner.click(a, R.id.steps_footer_next);
        assertEquals(LoginFragment.class, AppRunner.screen(a).getClass());
    }

    /** CreateResult status 1, 3 and other (2) each have their own message; the wizard stays on the name step. */
    @Test
    public void signUpErrorsShowTheirDialog() {
        MainActivity a = AppRunner.launch();
        AppRunner.click(a, R.id.btn_new_account);
        // Saved to show that none of the three failed sign-ups adds a user.
        int users = server.store.users.size();

        // This address is already in the store, so the server answers with the duplicate status.
        toStepTwo(a, "enduser@example.com");
        assertTrue(signUp(a).contains(a.getString(R.string.as_error_dupe)));

        // Back returns to the first step, which toStepTwo fills again.
        AppRunner.click(a, R.id.steps_footer_back);
        toStepTwo(a, "fresh@example.com");
        // the app lets no short password through, so the server's status 3 is reached with the saved one changed
        ((StepsFragment) AppRunner.screen(a)).getCurrentPage().getArguments().putString("password", "Ab1");
        assertTrue(signUp(a).contains(a.getString(R.string.as_error_password)));

        AppRunner.click(a, R.id.steps_footer_back);
        // The wizard lets this address through its first step, so only the server rejects it, with
        // the general error.
        toStepTwo(a, "not-an-email");
        assertTrue(signUp(a).contains(a.getString(R.string.as_error_info)));

        // After all three failures the name step is still showing.
        assertNotNull(a.findViewById(R.id.txt_firstname));
        assertEquals(users, server.store.users.size());
    }

    @Test
    public void dealerCreatesCustomer() {
        MainActivity a = AppRunner.signIn("dealer@example.com", "Dealer123");
        // The menu entry for a new customer is shown to a dealer.
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_menu_new_customer).getVisibility());
        AppRunner.click(a, R.id.btn_new_customer);
        toStepTwo(a, "customer3@example.com");
        // For a dealer, Next on the name step creates the customer and goes straight to the
        // customer list, with no verify step.
        AppRunner.click(a, R.id.steps_footer_next);
        AppRunner.waitFor(() -> AppRunner.screen(a) instanceof MyCustomersFragment && !AppRunner.busy());

        // The new customer is tied to the signed-in dealer's id.
        assertEquals("D100", server.store.user("customer3@example.com").metadata.get("dealerId"));
        assertTrue(customersShown(a).contains("customer3@example.com"));
    }

    /** Back to the wizard from another screen shows the step that was left, not the one after it. */
    @Test
    public void wizardComesBackAtTheStepLeft() {
        MainActivity a = AppRunner.signIn("dealer@example.com", "Dealer123");
        AppRunner.click(a, R.id.btn_new_customer);
        toStepTwo(a, "customer3@example.com");
        AppRunner.openMenu(a);
        AppRunner.click(a, R.id.btn_menu_dealer_home);
        AppRunner.settle(a, MyCustomersFragment.class);
        // Back from the customer list returns to the wizard on the name step (index 1), where it
        // was left; Next was never pressed there, so no user exists yet.
        a.onBackPressed();
        AppRunner.settle(a, StepsFragment.class);
        assertEquals(1, ((StepsFragment) AppRunner.screen(a)).getCurrentPage().getStep());
        assertNull(server.store.user("customer3@example.com"));
    }

    @Test
    public void newCustomerButtonShowsItsPlusIcon() {
        MainActivity a = AppRunner.signIn("dealer@example.com", "Dealer123");
        TextView button = a.findViewById(R.id.btn_new_customer);
        // Index 0 of the relative drawables is the start one; a positive height shows it was given
        // bounds and will draw.
        assertTrue("plus icon", button.getCompoundDrawablesRelative()[0].getBounds().height() > 0);
    }

    @Test
    public void dealerListsSearchesAndPagesCustomers() {
        // Adds 23 customers of dealer D100 with ids 2000 to 2022 and e-mails c0 to c22.
        for (int i = 0; i < 23; i++) {
            Store.User u = new Store.User();
            u.id = 2000 + i;
            u.email = "c" + i + "@example.com";
            u.role = Store.END_USER;
            u.metadata.put("dealerId", "D100");
            // Direct changes to the store are made while holding the server's lock.
            synchronized (server) {
                server.store.users.add(u);
            }
        }
        MainActivity a = AppRunner.signIn("dealer@example.com", "Dealer123");
        MyCustomersFragment screen = (MyCustomersFragment) AppRunner.screen(a);
        AppRunner.waitFor(() -> a.findViewById(R.id.lbl_share_count).isShown());
        assertEquals("2 " + a.getString(R.string.mc_customer) + " " + a.getString(R.string.mc_devices_shared),
                AppRunner.text(a, R.id.lbl_share_count));
        // A dealer gets no menu entry to delete the account.
        assertEquals(View.GONE, a.findViewById(R.id.btn_menu_delete_account).getVisibility());
        ListView list = a.findViewById(R.id.lst_customers);
        // The first page holds 20 customers.
        assertEquals(20, list.getAdapter().getCount());

        // what scrolling to the end of the list calls; a short page ends the paging
        screen.loadNewCustomerPage(false);
        AppRunner.waitFor(() -> !AppRunner.busy());
        // 20 plus a page of 5 makes 25: the 23 added above and two D100 customers the store
        // already had; 5 is fewer than 20, so this page was the last.
        assertEquals(25, list.getAdapter().getCount());
        screen.loadNewCustomerPage(false);
        // No request is started, so nothing is busy straight after the call.
        assertFalse(AppRunner.busy());

        AppRunner.type(a, R.id.txt_search, "decatur");
        AppRunner.click(a, R.id.img_search);
        AppRunner.waitFor(() -> !AppRunner.busy());
        // The search for "decatur" leaves a single row, Carl Brown's.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(customersShown(a).contains("Carl Brown"));

        AppRunner.type(a, R.id.txt_search, "jane");
        ((EditText) a.findViewById(R.id.txt_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppRunner.waitFor(() -> !AppRunner.busy());
        // For "jane" the first row is Jane Doe's account.
        assertEquals("enduser@example.com", ((AylaUser) list.getAdapter().getItem(0)).getEmail());
    }

    @Test
    public void adminListsEveryEndUserAndCannotAddOne() {
        MainActivity a = AppRunner.signIn("admin@example.com", "Admin1234");
        // An admin also lands on the customer list after signing in.
        assertEquals(MyCustomersFragment.class, AppRunner.screen(a).getClass());
        assertEquals(View.GONE, a.findViewById(R.id.btn_new_customer).getVisibility());
        String shown = customersShown(a);
        // End users of any dealer are listed, but the dealer account itself is not.
        assertTrue(shown, shown.contains("pending@example.com") && shown.contains("customer2@example.com"));
        assertFalse(shown.contains("dealer@example.com"));
    }

    /** On a phone-sized screen: on Robolectric's default 470dp one the details leave the device list no height. */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void customerDetailsAndSystems() {
        MainActivity a = AppRunner.signIn("dealer@example.com", "Dealer123");
        ListView customers = a.findViewById(R.id.lst_customers);
        // This customer has no second address line, so its field is hidden instead of shown empty.
        tap(customers, "customer2@example.com");
        AppRunner.waitFor(() -> AppRunner.screen(a) instanceof AccountFragment && !AppRunner.busy());
        assertEquals("Carl Brown", AppRunner.text(a, R.id.txt_name));
        assertEquals(View.GONE, a.findViewById(R.id.txt_address2).getVisibility());
        // Back from the details returns to the customer list.
        a.onBackPressed();
        AppRunner.waitFor(() -> AppRunner.screen(a) instanceof MyCustomersFragment && !AppRunner.busy());

        tap(a.findViewById(R.id.lst_customers), "enduser@example.com");
        AppRunner.waitFor(() -> AppRunner.screen(a) instanceof AccountFragment && !AppRunner.busy());
        assertEquals("Jane Doe", AppRunner.text(a, R.id.txt_name));
        assertEquals("12 Main St", AppRunner.text(a, R.id.txt_address1));
        assertEquals("Apt 4", AppRunner.text(a, R.id.txt_address2));
        // City, state and postal code are joined into one line.
        assertEquals("Springfield, IL 62701", AppRunner.text(a, R.id.txt_citystate));
        assertEquals("us", AppRunner.text(a, R.id.txt_country));
        ListView devices = a.findViewById(R.id.lst_devices);
        // The device rows load after the details, so the wait is for both nicknames to be drawn.
        AppRunner.waitFor(() -> AppRunner.screenText(devices).contains("Drinking Water")
                && AppRunner.screenText(devices).contains("Kitchen Softener"));

        tap(devices, "AC000W000000102");
        assertEquals("not shared with the dealer", AccountFragment.class, AppRunner.screen(a).getClass());
        // This device is shared with the dealer, so its row opens the device screen.
        tap(devices, "AC000W000000101");
        assertEquals(DeviceFragment.class, AppRunner.screen(a).getClass());
        // Lets the device screen finish loading before the test ends.
        AppRunner.waitFor(() -> !AppRunner.busy());
    }

    @Test
    public void endUserDeletesAccount() {
        MainActivity a = AppRunner.signIn("enduser@example.com", "EndUser123");
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_menu_delete_account).getVisibility());
        AppRunner.click(a, R.id.btn_menu_delete_account);
        // The confirmation asks for a word to be typed before OK can be pressed.
        AlertDialog confirm = (AlertDialog) AppRunner.dialog();
        EditText input = editText(confirm.getWindow().getDecorView());
        View ok = confirm.getButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(ok.isEnabled());
        // Text other than the da_remove string leaves OK disabled.
        input.setText("remove");
        assertFalse(ok.isEnabled());
        input.setText(a.getString(R.string.da_remove));
        assertTrue(ok.isEnabled());

        ok.performClick();
        // Success shows a dialog, signs out and returns to the sign-in screen.
        AppRunner.waitFor(() -> AppRunner.dialogText().contains(a.getString(R.string.da_success_title)));
        AppRunner.waitFor(() -> AppRunner.screen(a) instanceof LoginFragment);
        // The account is gone from the store and no session is left.
        assertNull(server.store.user("enduser@example.com"));
        assertNull(AylaAuth.getCurrent());
        assertTrue(AppRunner.dialogText().contains(a.getString(R.string.da_success_message)));
        // With nobody signed in, the delete entry is hidden again.
        assertEquals(View.GONE, a.findViewById(R.id.btn_menu_delete_account).getVisibility());
    }

    /** A refused DELETE shows the failure dialog and keeps the user signed in. */
    @Test
    public void refusedDeleteKeepsSession() {
        MainActivity a = AppRunner.signIn("enduser@example.com", "EndUser123");
        synchronized (server) {
            // With no tokens left the server no longer knows the session, so it refuses the
            // DELETE.
            server.store.tokens.clear();
        }
        AppRunner.click(a, R.id.btn_menu_delete_account);
        AlertDialog confirm = (AlertDialog) AppRunner.dialog();
        editText(confirm.getWindow().getDecorView()).setText(a.getString(R.string.da_remove));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.waitFor(() -> AppRunner.dialogText().contains(a.getString(R.string.da_failure_title)));
        // After the refusal the session, the stored user and the current screen all stay.
        assertNotNull(AylaAuth.getCurrent());
        assertNotNull(server.store.user("enduser@example.com"));
        assertFalse(AppRunner.screen(a) instanceof LoginFragment);
    }

    /** The call NewAccountFragment makes: 8 to 128 characters, upper and lower case, a digit or symbol. */
    @Test
    public void passwordStrengthRules() {
        // Passing cases: 8 characters with a digit, with a symbol and with a space, and 3 plus 125
        // makes exactly 128.
        String[] good = {"Abcdefg1", "Abcdefg!", "Abcdefg ", "Ab1" + "x".repeat(125)};
        // Failing cases: 7 characters, no capital, no lower case, no digit or symbol, and 3 plus
        // 126 makes 129.
        String[] bad = {"Abcdef1", "abcdefg1", "ABCDEFG1", "Abcdefgh", "Ab1" + "x".repeat(126)};
        for (String pw : good) {
            assertTrue(pw, PasswordHelper.CheckPasswordStrength(pw, 8, 128, true, true, false, false, true));
        }
        for (String pw : bad) {
            assertFalse(pw, PasswordHelper.CheckPasswordStrength(pw, 8, 128, true, true, false, false, true));
        }
    }

    // ---- helpers ----

    /** Types into a field and finishes it with the keyboard's action, as the user does. */
    private static void enter(MainActivity a, int id, String value) {
        EditText field = a.findViewById(id);
        // The keyboard action after the text is what runs the field's checks, such as the one that
        // enables Next.
        field.setText(value);
        field.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        AppRunner.waitFor(() -> true);
    }

    /** From the wizard's first step (reached by Back or the start), fills it and goes to the name step. */
    private static void toStepTwo(MainActivity a, String email) {
        enter(a, R.id.txt_email, email);
        enter(a, R.id.txt_confirm_email, email);
        // "Customer1" has a capital, lower case, a digit and 9 characters, so it passes the rule.
        enter(a, R.id.txt_password, "Customer1");
        AppRunner.click(a, R.id.steps_footer_next);
        enter(a, R.id.txt_firstname, "Cora");
        enter(a, R.id.txt_lastname, "Third");
    }

    /** Presses Next on the name step and returns the text of the dialog that answers, closing it. */
    private static String signUp(MainActivity a) {
        AppRunner.click(a, R.id.steps_footer_next);
        // Waits for a dialog and for the request behind it to finish.
        AppRunner.waitFor(() -> AppRunner.dialog() != null && !AppRunner.busy());
        String shown = AppRunner.dialogText();
        AppRunner.dialog().dismiss();
        return shown;
    }

    /** The e-mails and names of the customers listed (all rows, not only those on screen). */
    private static String customersShown(MainActivity a) {
        // Waits for loading to end, or the adapter may still hold an earlier page.
        AppRunner.waitFor(() -> !AppRunner.busy());
        ListView list = a.findViewById(R.id.lst_customers);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            AylaUser u = (AylaUser) list.getAdapter().getItem(i);
            out.append(u.getEmail()).append(' ').append(u.getFullName()).append('\n');
        }
        return out.toString();
    }

    /** Taps the list row of the customer with this e-mail or the device with this dsn. */
    private static void tap(ListView list, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // A row that is not an AylaUser is taken to be an AylaDevice; anything else throws
            // ClassCastException.
            String k = item instanceof AylaUser ? ((AylaUser) item).getEmail() : ((AylaDevice) item).getDsn();
            if (key.equals(k)) {
                // Passes the index as both position and id.
                list.performItemClick(list.getChildAt(i), i, i);
                AppRunner.waitFor(() -> true);
                return;
            }
        }
        // A missing row fails the test at once.
        throw new AssertionError("no row " + key);
    }

    /**
     * Depth-first search that returns the first EditText in the view tree, or null when there is
     * none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
