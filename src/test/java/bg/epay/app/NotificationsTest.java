/*
 * Feeds data messages straight into the app's Firebase messaging service and inspects what the
 * NotificationManager shadow then holds. deliver builds a RemoteMessage from key/value pairs and
 * hands it to a fresh service bound to the application context. tap resolves a notification's
 * saved intent and starts it from the top activity, so routing runs through RouteActivity. The
 * tests check the channel, the notification id and the uri each message type maps to, and that a
 * token received through onNewToken is sent to the backend at the next login.
 */
package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import bg.epay.app.activities.epay.RouteActivity;
import bg.epay.app.activities.epay.phone.HomeActivity;
import bg.epay.app.activities.epay.phone.PayInsListActivity;
import bg.epay.app.notifications.FCMNotificationsClient;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push messages, delivered to the app's messaging service as Firebase delivers them. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Before
    public void fresh() {
        DpassTest.freshProcess();
    }

    /**
     * The app's messaging service on the application's context, as the system binds it (Robolectric's
     * service controller can't: the build lacks play-services-cloud-messaging, which the Firebase base
     * class names).
     */
    static FCMNotificationsClient.NotificationService service() {
        // The service is built by hand and given the application as its base context, so its
        // context calls work without a service controller.
        FCMNotificationsClient.NotificationService s = new FCMNotificationsClient.NotificationService();
        try {
            java.lang.reflect.Method attach = android.content.ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
            attach.setAccessible(true);
            attach.invoke(s, RuntimeEnvironment.getApplication());
        } catch (ReflectiveOperationException e) {
            // A reflection failure becomes an AssertionError, failing the test rather than going
            // on with an unattached service.
            throw new AssertionError(e);
        }
        return s;
    }

    /** Firebase hands a data message to the service. */
    static void deliver(String... data) {
        RemoteMessage.Builder m = new RemoteMessage.Builder("1066@fcm.googleapis.com");
        // Arguments alternate key and value; an odd count would throw on data[i + 1].
        for (int i = 0; i < data.length; i += 2) m.addData(data[i], data[i + 1]);
        // Each delivery gets a new service instance, so nothing on the service object carries over
        // between messages.
        service().onMessageReceived(m.build());
        AppDriver.idle(0);
    }

    static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Taps the notification: the system opens what its intent resolves to, in the app's task. */
    static Activity tap(Notification n) {
        // The shadow keeps the PendingIntent's intent rather than firing it, so a copy of that
        // intent is started by hand.
        Intent i = new Intent(shadowOf(n.contentIntent).getSavedIntent());
        ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0);
        // Resolving and then setting the class makes the uri intent explicit, as the system would;
        // if nothing matched, r would be null and this line would throw.
        i.setClassName(r.activityInfo.packageName, r.activityInfo.name);
        // Starting it from the top activity keeps it in the app's task.
        AppDriver.top().startActivity(i);
        Activity route = AppDriver.settle();
        assertEquals(RouteActivity.class, route.getClass());
        AppDriver.idle(1000);
        // the dialog about Google Play services, which this host lacks
        AppDriver.dismissDialog();
        return AppDriver.settle();
    }

    @Test
    public void messageOpensItsScreenAndNewTokenGoesWithTheNextLogin() {
        AppDriver.register("135790");
        // The token arrives before any login that could carry it to the backend.
        service().onNewToken("fcm-token-7f41c2");

        deliver("type", "Instrument", "title", "Карта", "message", "Картата е одобрена", "params", "{\"id\":\"101\"}");
        // An Instrument message is expected under id 300, the same as its row in the table below.
        Notification n = shadowOf(manager()).getNotification(300);
        assertEquals("EpayNotifications.Service", n.getChannelId());
        assertEquals("Картата е одобрена", n.extras.getString(Notification.EXTRA_TEXT));
        // The params object's id becomes the uri's query, here id=101.
        assertEquals("epaybg://instruments?id=101", shadowOf(n.contentIntent).getSavedIntent().getDataString());
        assertEquals(PayInsListActivity.class, tap(n).getClass());

        // the token is kept: after the app's process ends, the next login sends it to the backend
        AppDriver.restartProcess();
        // The first user's backend record; the same object is read again after the login below.
        com.google.gson.JsonObject ivan = AppDriver.backendState().getAsJsonArray("users").get(0).getAsJsonObject();
        // The token has not reached the backend before this login.
        assertNull(ivan.get("ntfid"));
        Activity login = AppDriver.launchToLogin();
        login.findViewById(R.id.btn_action_login).performClick();
        AppDriver.settle();
        AppDriver.typePin(AppDriver.top(), "135790");
        AppDriver.await(() -> AppDriver.settle() instanceof HomeActivity);
        assertEquals("fcm-token-7f41c2", ivan.get("ntfid").getAsString());
    }

    /** Each type names its channel, notification id and screen; others fall back as the code says. */
    @Test
    public void notificationTypes() {
        AppDriver.grantInstallPermissions();
        // Permissions and channels are set up first, so notifications can post and the Approver
        // channel can be looked up at the end.
        bg.epay.app.notifications.EpayNotifications.initChannels(RuntimeEnvironment.getApplication());
        // For example, the history row with channel Receive and ntfid 205 posts under id 205 in
        // Receive. The profile row with the unknown channel "nope" expects Default and id 900.
        // Promo and the all-null row expect Pending and id 100.
        String[][] cases = {
            // type, target, channel, ntfid, expected id, channel, uri
            {"Pending", null, null, null, "100", "EpayNotifications.Pending", "epaybg://pending"},
            {"Vignette", null, null, null, "102", "EpayNotifications.Service", "epaybg://vignette"},
            {"History", null, null, null, "200", "EpayNotifications.Receive", "epaybg://history"},
            {"Instrument", null, null, null, "300", "EpayNotifications.Service", "epaybg://instruments"},
            {"Approver", null, null, null, "701", "EpayNotifications.Approver", "epaybg://approver"},
            {"Promo", null, null, null, "100", "EpayNotifications.Pending", "epaybg://pending"},
            {null, "history", "EpayNotifications.Receive", "205", "205", "EpayNotifications.Receive", "epaybg://history"},
            {null, "profile", "nope", null, "900", "EpayNotifications.Default", "epaybg://profile"},
            {null, null, null, null, "100", "EpayNotifications.Pending", "epaybg://pending"},
        };
        for (String[] c : cases) {
            // Several rows share id 100, so clearing before each row keeps the lookup below to
            // this row's notification.
            manager().cancelAll();
            java.util.List<String> data = new java.util.ArrayList<>(java.util.List.of("message", "Съобщение"));
            String[] keys = {"type", "target", "channel", "ntfid"};
            // Only non-null columns become data entries, so a missing key is tested rather than an
            // empty value.
            for (int k = 0; k < 4; k++) if (c[k] != null) { data.add(keys[k]); data.add(c[k]); }
            deliver(data.toArray(new String[0]));
            Notification n = shadowOf(manager()).getNotification(Integer.parseInt(c[4]));
            // The whole row is the assertion message, so a failure shows which case broke.
            assertEquals(java.util.Arrays.toString(c), c[5], n.getChannelId());
            assertEquals(c[6], shadowOf(n.contentIntent).getSavedIntent().getDataString());
        }
        // no message: nothing is shown
        manager().cancelAll();
        // This message has a type and a title but no message key.
        deliver("type", "Pending", "title", "Плащане");
        assertEquals(0, shadowOf(manager()).size());
        assertNull(shadowOf(manager()).getNotification(100));
        // The Approver channel is registered with high importance.
        assertTrue(manager().getNotificationChannel("EpayNotifications.Approver").getImportance() == NotificationManager.IMPORTANCE_HIGH);
    }
}
