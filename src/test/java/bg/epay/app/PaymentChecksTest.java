package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import bg.epay.app.activities.epay.phone.AuthUserActivity;
import bg.epay.app.activities.epay.phone.QuickPaymentActivity;
import bg.epay.app.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The background checks as the app schedules them: a card payment waits for 3-D Secure (state 2 with
 * a redirect URL, opened in the browser as the code does), PENDING_CHECK and PAYMENT_CHECK poll until
 * the card holder's answer on the stand-in's page gives the final state.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentChecksTest {

    @Test
    public void pendingCheckFollowsACardPaymentThrough3DSecureToPaid() {
        AppDriver.installBrowser();
        Activity list = PendingBillsTest.openPendingBills();
        PendingBillsTest.row(list, 1).findViewById(R.id.layout_payment_select).performClick();   // electricity, 45.23
        list.findViewById(R.id.btn_pending_payments_pay).performClick();
        PendingBillsTest.pickInstrument("Visa ****1234");
        // the card's fee, 0.45, from the stand-in's check; then the CVC and the PIN
        AppDriver.await(() -> AppDriver.shownTexts(list).toString().contains("45.68"));
        list.findViewById(R.id.btn_pending_payments_pay).performClick();
        typeCvc("123");
        assertEquals(AuthUserActivity.class, AppDriver.settle().getClass());
        AppDriver.typePin(AppDriver.top(), "135790");

        // the check reports state 2 with the bank's page: the list asks, the page opens in the browser
        String secure = follow3DSecure(list);
        answer(secure, true);
        AppDriver.openLink("epaybg://3dsecres");
        AppDriver.await(() -> AppDriver.settle() == list && PendingBillsTest.rowCount(list) == 1
                && PendingBillsTest.statusIcon(PendingBillsTest.row(list, 0)) == R.mipmap.ic_tick);
    }

    @Test
    public void paymentCheckFollowsADeclined3DSecureBackToPayable() {
        AppDriver.installBrowser();
        Activity form = Code10DTest.openCodeForm();
        Code10DTest.type(form, "4829103756");
        form.findViewById(R.id.btn_10digit_form_action).performClick();
        AppDriver.await(() -> AppDriver.settle() instanceof QuickPaymentActivity);
        Activity pay = AppDriver.top();
        AppDriver.await(() -> pay.findViewById(R.id.list_quick_payment_payins).isShown());
        Code10DTest.instrument(pay, "Visa ****1234").performClick();
        pay.findViewById(R.id.btn_quick_payment_pay).performClick();
        typeCvc("123");

        String secure = follow3DSecure(pay);
        assertTrue(AppDriver.shownTexts(pay).contains(pay.getString(R.string.status_payment_3dsec)));
        answer(secure, false);
        AppDriver.openLink("epaybg://3dsecres");
        // declined: the money is back and the request can be paid again
        AppDriver.await(() -> AppDriver.settle() == pay && pay.findViewById(R.id.list_quick_payment_payins).isShown()
                && !pay.findViewById(R.id.layout_quick_payment_status).isShown());
    }

    // ---- the user's moves

    static void typeCvc(String cvc) {
        AppDriver.await(() -> AppDriver.dialogTexts().size() > 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.txf_cvc_input_field)).setText(cvc);
        AppDriver.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** Waits for the question about the bank's page, says yes: the URL the browser got. */
    static String follow3DSecure(Activity screen) {
        int opened = AppDriver.OUTSIDE.size();
        AppDriver.await(() -> AppDriver.settle() == screen && AppDriver.dialogTexts().contains(screen.getString(R.string.message_3dsec_redirect_01)));
        AppDriver.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppDriver.settle();
        assertEquals(opened + 1, AppDriver.OUTSIDE.size());
        Intent browser = AppDriver.OUTSIDE.get(opened);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        return browser.getDataString();
    }

    /** The card holder on the bank's page: confirms or declines; the page leads back to the app. */
    static void answer(String secure, boolean confirm) {
        assertTrue(secure, secure.startsWith(Constants.ENV.apiMobile + "/3dsecure?id="));
        assertTrue(AppDriver.http(secure, null).contains("3dsecure/answer"));
        String done = AppDriver.http(Constants.ENV.apiMobile + "/3dsecure/answer?" + secure.substring(secure.indexOf('?') + 1) + "&ok=" + (confirm ? 1 : 0), null);
        assertTrue(done, done.contains("epaybg://3dsecres"));
    }
}
