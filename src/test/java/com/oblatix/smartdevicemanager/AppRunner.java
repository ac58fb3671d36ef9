package com.oblatix.smartdevicemanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.oblatix.smartdevicemanager.ayla.AylaUser;
import com.oblatix.smartdevicemanager.fragments.RootFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Runs the app as the user does: the stub server of stubs/ in this process, at the address of the
 * app's server_address setting, and the real MainActivity under Robolectric.
 */
public final class AppRunner {
    private static StubServer server;

    private AppRunner() {
    }

    /**
     * Starts the stub server once per JVM, or puts its data back to the seed; and ends the
     * app's session, which is static and so outlives a test.
     */
    public static StubServer server() {
        AylaUser.logout();
        if (server == null) {
            Uri address = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_address));
            server = StubServer.start(address.getPort());
        } else {
            server.reset();
        }
        return server;
    }

    /** Starts MainActivity and lets it run until its first screen has settled. */
    public static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.container) != null
                && ((ViewGroup) activity.findViewById(R.id.container)).getChildCount() > 0);
        return activity;
    }

    /** Starts the app, signs in on the login screen and waits until the first screen after it shows. */
    public static MainActivity signIn(String email, String password) {
        MainActivity activity = launch();
        type(activity, R.id.txt_email, email);
        type(activity, R.id.txt_password, password);
        click(activity, R.id.btn_sign_in);
        waitFor(() -> activity.findViewById(R.id.btn_sign_in) == null || dialog() != null);
        waitFor(() -> !busy());
        return activity;
    }

    /** True while the app's progress dialog (its mask) shows. */
    public static boolean busy() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** The fragment that the container shows. */
    public static RootFragment screen(MainActivity activity) {
        return (RootFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks a view as the user taps it, and lets the app run. */
    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id) + " on the screen");
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text a TextView of the activity shows. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the header's menu button (it has no id), which opens or closes the drawer. */
    public static void toggleMenu(MainActivity activity) {
        ((ViewGroup) activity.findViewById(R.id.header)).getChildAt(0).performClick();
    }

    /** Opens the drawer and waits until it has slid in. */
    public static void openMenu(MainActivity activity) {
        toggleMenu(activity);
        waitFor(() -> activity.findViewById(R.id.menu).getTranslationX() == 0);
    }

    /** Waits until the screen is of the given class alone (its entry animation done) and idle. */
    public static void settle(MainActivity activity, Class<?> screen) {
        waitFor(() -> screen.isInstance(screen(activity)) && !busy()
                && ((ViewGroup) activity.findViewById(R.id.container)).getChildCount() == 1);
    }

    /** The newest dialog still showing, progress dialogs left out; null when none. */
    public static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
                return dialog;
            }
        }
        return null;
    }

    /** The texts of the newest dialog (its title and message too), or "" when none shows. */
    public static String dialogText() {
        Dialog dialog = dialog();
        return dialog == null ? "" : screenText(dialog.getWindow().getDecorView());
    }

    /** Lets the main looper run (answers of the stub server come through it) until done holds. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The visible texts of a view tree, one line each, with the view ids. */
    public static String screenText(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String id = view.getId() == View.NO_ID ? "-" : view.getResources().getResourceEntryName(view.getId());
            if (text.getText().length() > 0) {
                out.append(id).append(": ").append(text.getText()).append('\n');
            } else if (text.getHint() != null) {
                out.append(id).append(": [").append(text.getHint()).append("]\n");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
