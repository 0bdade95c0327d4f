/*
 * These Robolectric tests check approver confirmations from start to finish through AppDriver.
 * Each one registers a user and has the site ask for confirmations with siteAsks. It then reaches
 * the approver dialog through a link, a PIN login or a push notification, taps its buttons and
 * checks what siteResult reports. The @Before restart means no test inherits another's activities.
 */
package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import bg.epay.app.activities.epay.phone.ApproverDialogActivity;
import bg.epay.app.activities.epay.phone.HomeActivity;
import bg.epay.app.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Approver confirmations: the site asks the phone to confirm; the pending ones show one by one in the
 * approver dialog, where the user approves (with the code the site shows, where it gives a choice) or
 * denies each, and the site gets the answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ApproverTest {

    /** Each test starts the app anew (the stand-in keeps its state within the class). */
    @org.junit.Before
    public void freshStart() {
        AppDriver.restartProcess();
    }
    static final String KIN = "1234567890";

    /** The site asks the user's phone to confirm the confirmation with this id. */
    static void siteAsks(String id) {
        // The request URL joins the apiMobile base with KIN as userid and the confirmation id, so
        // every ask in this class targets the same user.
        AppDriver.http(Constants.ENV.apiMobile + "/confirmation/ask?userid=" + KIN + "&id=" + id, null);
    }

    /** What the site learns about the confirmation. */
    static String siteResult(String id) {
        return AppDriver.http(Constants.ENV.apiMobile + "/confirmation/result?userid=" + KIN + "&id=" + id, null);
    }

    /**
     * Matching is by substring, so a label that contains part counts. If no shown text contains
     * it, the result is false.
     */
    static boolean shows(Activity a, String part) {
        for (String s : AppDriver.shownTexts(a)) if (s.contains(part)) return true;
        return false;
    }

    @Test
    public void approvesWithTheSitesCodeThenDenies() {
        Activity home = AppDriver.register("135790");
        siteAsks("c-501");
        siteAsks("c-502");

        AppDriver.openLink("epaybg://approver?userid=" + KIN);
        // The dialog alone is not enough: await also needs the text "Firefox", which belongs to
        // c-501, the first confirmation asked. Without it, the checks below could run against a
        // dialog that is still loading.
        AppDriver.await(() -> AppDriver.settle() instanceof ApproverDialogActivity && shows(AppDriver.top(), "Firefox"));
        Activity dialog = AppDriver.top();
        // a challenge: one button per code, no plain approve
        assertTrue(AppDriver.viewWithText(dialog, "17") != null && AppDriver.viewWithText(dialog, "86") != null);
        assertTrue(!dialog.findViewById(R.id.btn_approver_confirm_approve).isShown());
        // Tapping 42 makes the site report c-501 as approved. In the login test, tapping 17
        // instead gets it refused.
        AppDriver.viewWithText(dialog, "42").performClick();

        // The dialog stays open and moves on to c-502, shown by "Спиди". That one offers the plain
        // approve and deny buttons rather than codes.
        AppDriver.await(() -> shows(dialog, "Спиди"));
        assertEquals("approved", siteResult("c-501"));
        assertTrue(dialog.findViewById(R.id.btn_approver_confirm_approve).isShown());
        dialog.findViewById(R.id.btn_approver_confirm_deny).performClick();

        // Denying the last pending confirmation closes the dialog. It goes back to the very
        // HomeActivity instance that register returned.
        AppDriver.await(() -> AppDriver.settle() == home);
        assertEquals("denied", siteResult("c-502"));
    }

    @Test
    public void theShownConfirmationOutlastsLeavingTheApp() {
        AppDriver.register("135790");
        siteAsks("c-501");
        siteAsks("c-502");
        AppDriver.openLink("epaybg://approver?userid=" + KIN);
        AppDriver.await(() -> AppDriver.settle() instanceof ApproverDialogActivity && shows(AppDriver.top(), "Firefox"));
        // The app stays in the background for 1000 ms, and the dialog it returns must still show
        // c-501 afterwards.
        Activity dialog = AppDriver.backgroundFor(1000);
        assertTrue(shows(dialog, "Firefox"));
        AppDriver.viewWithText(dialog, "42").performClick();
        AppDriver.await(() -> shows(dialog, "Спиди"));
        assertEquals("approved", siteResult("c-501"));
    }

    @Test
    public void pendingShowOnLoginAndAWrongCodeIsRefused() {
        AppDriver.register("135790");
        // Restarting after registration forces the next launch through login. The confirmations
        // are then asked while no screen of the app is running.
        AppDriver.restartProcess();
        siteAsks("c-501");
        siteAsks("c-502");

        Activity login = AppDriver.launchToLogin();
        login.findViewById(R.id.btn_action_login).performClick();
        AppDriver.settle();
        // The screen opened by the login button takes the same PIN that was used to register.
        AppDriver.typePin(AppDriver.top(), "135790");
        AppDriver.await(() -> AppDriver.settle() instanceof ApproverDialogActivity && shows(AppDriver.top(), "Firefox"));
        Activity dialog = AppDriver.top();
        AppDriver.viewWithText(dialog, "17").performClick();

        // the site refuses the operation; once that is read, the next one shows
        AppDriver.await(() -> QrScanTest.dialogTexts().contains("Грешен код, операцията е отказана"));
        QrScanTest.tapInDialog(dialog.getString(R.string.action_ok_01));
        AppDriver.await(() -> shows(dialog, "Спиди"));
        dialog.findViewById(R.id.btn_approver_confirm_approve).performClick();
        AppDriver.await(() -> AppDriver.settle() instanceof HomeActivity);
        assertEquals("refused", siteResult("c-501"));
        assertEquals("approved", siteResult("c-502"));
    }

    @Test
    public void pushOfTypeApproverOpensWhatTheSiteAsks() {
        Activity home = AppDriver.register("135790");
        siteAsks("c-502");
        android.os.Bundle push = new android.os.Bundle();
        push.putString("from", "ePay");
        push.putString("message", "Потвърдете плащане от сайта");
        push.putString("type", "Approver");
        push.putString("params", "{\"userid\":\"" + KIN + "\"}");
        // The push is delivered by calling onMessageReceived on a built service. Its type Approver
        // and its params JSON with userid decide what the notification opens.
        org.robolectric.Robolectric.buildService(bg.epay.app.notifications.FCMNotificationsClient.NotificationService.class).get()
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage(push));

        // the user taps the notification
        android.app.NotificationManager notifications = home.getSystemService(android.app.NotificationManager.class);
        android.app.Notification shown = org.robolectric.Shadows.shadowOf(notifications).getNotification(701);
        // Tapping the notification is played back by opening the data URI of its saved content
        // intent as a link.
        AppDriver.openLink(org.robolectric.Shadows.shadowOf(shown.contentIntent).getSavedIntent().getDataString());
        AppDriver.await(() -> AppDriver.settle() instanceof ApproverDialogActivity && shows(AppDriver.top(), "Спиди"));
        // Once the confirmation it led to is open, notification 701 is no longer posted.
        assertEquals(null, org.robolectric.Shadows.shadowOf(notifications).getNotification(701));
        AppDriver.top().findViewById(R.id.btn_approver_confirm_deny).performClick();
        AppDriver.await(() -> AppDriver.settle() == home);
        assertEquals("denied", siteResult("c-502"));
    }
}
