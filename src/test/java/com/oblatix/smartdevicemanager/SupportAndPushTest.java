/*
 * Robolectric tests of the Contact screen, push-token registration and the messaging service,
 * using AppRunner, the stub server and Robolectric shadows. The contact test sends a message, then
 * chooses a device through My Devices so that the dealer-access toggle appears and can remove that
 * device's share on the server. The push test answers the notification permission request by hand
 * and follows the one token record from posting to being disabled at logout. The last test calls
 * MessagingService directly and checks that only messages with both a title and a body become
 * notifications.
 */
package com.oblatix.smartdevicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;
import com.oblatix.smartdevicemanager.controls.EWToggleSwitch;
import com.oblatix.smartdevicemanager.services.MessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubserver.Store;
import stubserver.StubServer;

/** Contact support and push notifications. */
@RunWith(RobolectricTestRunner.class)
public class SupportAndPushTest {
    /**
     * The stub server whose store records support e-mails, shares and push tokens.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = AppRunner.server();
    }

    @Test
    public void contactSupportSendsAMessageAndSetsDealerAccess() {
        MainActivity activity = AppRunner.signIn("enduser@example.com", "EndUser123");
        AppRunner.click(activity, R.id.btn_menu_contact);
        // Waits until the support contact text has loaded from the server.
        AppRunner.waitFor(() -> !AppRunner.busy() && AppRunner.text(activity, R.id.lbl_contact_info).length() > 0);
        assertEquals("Customer support:\nOblatix Customer Care\n1-800-555-0199\ncare@support.example", AppRunner.text(activity, R.id.lbl_contact_info));
        // The dealer area only shows once a device has been chosen.
        assertFalse(activity.findViewById(R.id.dealer_area).isShown()); // no device chosen yet
        // The message goes into the field with id txt_email.
        AppRunner.type(activity, R.id.txt_email, "My softener beeps.");
        AppRunner.click(activity, R.id.btn_send);
        AppRunner.waitFor(() -> AppRunner.dialogText().contains("Message Sent"));
        Store.SupportEmail sent = server.store.supportEmails.get(0);
        // The server recorded the sender's e-mail and the message as typed.
        assertEquals("enduser@example.com My softener beeps.", sent.email + " " + sent.message);

        // With a device chosen (its dashboard opened), the dealer-access toggle shows too.
        AppRunner.dialog().dismiss();
        AppRunner.click(activity, R.id.btn_menu_my_devices);
        // Waits for the two devices of this account to be listed.
        AppRunner.waitFor(() -> activity.findViewById(R.id.lst_devices) != null && ((ListView) activity.findViewById(R.id.lst_devices)).getChildCount() == 2);
        // Clicking the first row opens its dashboard and makes it the chosen device.
        shadowOf((ListView) activity.findViewById(R.id.lst_devices)).performItemClick(0);
        AppRunner.waitFor(() -> activity.findViewById(R.id.lbl_conn_status) != null && !AppRunner.busy());
        AppRunner.click(activity, R.id.btn_menu_contact);
        AppRunner.waitFor(() -> !AppRunner.busy() && activity.findViewById(R.id.dealer_area).isShown());
        EWToggleSwitch toggle = activity.findViewById(R.id.tog_dealer_access);
        // The toggle starts on the left for this device.
        assertTrue(toggle.isToggledLeft());
        // A touch at three quarters of the width lands on the right half and flips the toggle.
        toggle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, toggle.getWidth() * 0.75f, 5, 0));
        // Flipping it removes the server's share for this device's DSN.
        AppRunner.waitFor(() -> !AppRunner.busy() && server.store.shares.stream().noneMatch(s -> s.dsn.equals("AC000W000000101")));
        assertEquals("Your dealer cannot view this system.", AppRunner.text(activity, R.id.lbl_dealer_access));
    }

    @Test
    public void pushTokenPostedOnceAllowedAndDisabledOnLogout() {
        MainActivity activity = AppRunner.signIn("enduser@example.com", "EndUser123");
        // Sign in asks for the notification permission, and no token is posted before the answer.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        assertTrue(server.store.pushTokens.isEmpty());

        // The grant is handed to the activity by hand, as Robolectric does not answer the request.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        AppRunner.waitFor(() -> !server.store.pushTokens.isEmpty());
        assertEquals("Notifications are on.", ShadowToast.getTextOfLatestToast());
        Store.PushToken token = server.store.pushTokens.get(0);
        // The token id that the app kept in the firebase_messaging preferences must match the one
        // posted.
        String id = activity.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE).getString("token", null);
        assertEquals("enduser@example.com " + id + " android true", token.email + " " + token.tokenId + " " + token.os + " " + token.enabled);

        AppRunner.click(activity, R.id.btn_menu_logout);
        // Logout disables this same record; the size check shows that no second token was added.
        AppRunner.waitFor(() -> !token.enabled);
        assertEquals(1, server.store.pushTokens.size());
    }

    @Test
    public void messagingServiceShowsMessagesWithTitleAndBody() {
        // The service is created on its own, without the activity.
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // A data-only message, a title without a body and a body without a title each show no
        // notification.
        service.onMessageReceived(new RemoteMessage("sender", Map.of("alert", "low_salt"), null));
        service.onMessageReceived(new RemoteMessage("sender", Map.of(), new RemoteMessage.Notification("Low salt", null)));
        service.onMessageReceived(new RemoteMessage("sender", Map.of(), new RemoteMessage.Notification(null, "Add salt")));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // Only a message with both a title and a body is shown.
        service.onMessageReceived(new RemoteMessage("sender", Map.of(), new RemoteMessage.Notification("Low salt", "Add salt soon.")));
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Low salt", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Add salt soon.", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // The notification is posted on the channel named "none".
        assertEquals("none", shown.getChannelId());
    }
}
