/*
 * Tests money requests between users against the backend, reading the backend's recorded requests
 * to check what the app sent. The request helper fills the form with MARIA as payer and confirms
 * the dialog, landing on the request's screen. newestRequest then takes the last request the
 * backend holds. Several tests switch phones with anotherPhone and register the other user, so
 * both the payer's and the owner's views are checked. One of these payments is made through a
 * direct backend call while the owner's screen is open. Each test starts from a restarted process.
 */
package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import bg.epay.app.activities.epay.phone.IncasoIntActivity;
import bg.epay.app.activities.epay.phone.IncasoListActivity;
import bg.epay.app.activities.epay.phone.IncasoViewActivity;
import bg.epay.app.activities.epay.phone.QuickPaymentActivity;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.Constants;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Asks another user for money, then follows the request: its code, state, cancel and share; the payer pays on her phone. */
@RunWith(RobolectricTestRunner.class)
public class RequestMoneyTest {

    /**
     * KINs of the two users; IVAN is the one register() signs in with, so he owns every request
     * made through request().
     */
    static final String IVAN = "1234567890", MARIA = "2345678901";

    @Before
    public void freshProcess() {
        // what an earlier test in this process left in memory goes, as after the app's process ends
        AppDriver.restartProcess();
    }

    @Test
    public void requestsMoneyAndShowsItsCode() {
        Activity home = AppDriver.register("135790");
        Activity view = request(home, "1850", "Кино", "F-17");

        JsonObject r = newestRequest();
        assertEquals(MARIA, r.get("PAYER_KIN").getAsString());
        assertEquals(IVAN, r.get("OWNER_KIN").getAsString());
        // A new request is expected in STATE 1; the later tests see 3 once it is paid and 4 once
        // it is cancelled.
        assertEquals(1, r.get("STATE").getAsInt());
        // Amounts are kept in hundredths: the typed 1850 is 18.50 BGN.
        assertEquals(1850, r.get("AMOUNT").getAsLong());
        assertEquals(0, r.get("ATIME").getAsLong());   // neither paid nor answered yet
        String code = r.get("CODE").getAsString();
        assertTrue(code, Common.Validation.is10DigitCode(code));
        // The screen shows the code as formatted by format10d, so that form is searched for and
        // not the raw ten digits.
        assertTrue(AppDriver.describe(view), AppDriver.shownTexts(view).contains(Common.Formatting.format10d(code)));
        assertTrue(AppDriver.shownTexts(view).contains("F-17"));
        ImageView qr = view.findViewById(R.id.img_incaso_view_qr);
        // A QR image must have been drawn; a missing or non-bitmap drawable fails here with an
        // exception.
        assertNotNull(((BitmapDrawable) qr.getDrawable()).getBitmap());
    }

    @Test
    public void sentRequestIsPaidCancelledAndShared() {
        Activity home = AppDriver.register("135790");
        request(home, "700", "Такси", "");
        JsonObject first = newestRequest();
        // Back from the request's screen to home before the next request, since request() starts
        // from the drawer of home.
        AppDriver.pressBack();
        request(home, "900", "Пица", "");
        JsonObject second = newestRequest();
        AppDriver.pressBack();

        Activity list = AppDriver.openFromDrawer(home, Constants.Navigation.SENT_REQUESTS);
        assertEquals(IncasoListActivity.class, list.getClass());
        AppDriver.await(() -> AppDriver.shownTexts(list).contains("Пица"));

        // shared as text with the code's link
        AppDriver.installApp(Intent.ACTION_SEND, "text/plain");
        AppDriver.pickInList(list, "Пица");
        Activity view = AppDriver.settle();
        assertEquals(IncasoViewActivity.class, view.getClass());
        AppDriver.tap(view, R.id.action_share);
        AppDriver.settle();
        // The share intent is the newest one sent outside the app, so it is taken from the end of
        // OUTSIDE.
        Intent share = AppDriver.OUTSIDE.get(AppDriver.OUTSIDE.size() - 1);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text must carry the link built from the API base and the second request's
        // code.
        assertTrue(text, text.contains(Constants.ENV.apiBase + "/paymentcode?code=" + second.get("CODE").getAsString()));

        // cancelled: the stand-in closes it and the screen shows the final state
        AppDriver.tap(view, R.id.btn_incaso_view_act_cancel);
        AppDriver.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppDriver.await(() -> AppDriver.settle() == view && view.findViewById(R.id.layout_incaso_view_status).isShown());
        // second was read before the cancel, and the assertion expects it now to hold STATE 4.
        assertEquals(4, second.get("STATE").getAsInt());
        AppDriver.pressBack();

        // maria pays the first on her phone, from her pending bills; the cancelled one is no longer there
        AppDriver.anotherPhone();
        Activity hers = AppDriver.openFromDrawer(AppDriver.registerAs("maria.georgieva", "Demo-1357", "135790"), Constants.Navigation.PENDING_BILLS);
        AppDriver.await(() -> AppDriver.shownTexts(hers).contains("Такси"));
        // The cancelled request is no longer offered to the payer.
        assertTrue(!AppDriver.shownTexts(hers).contains("Пица"));
        AppDriver.tapInRow(hers, "Такси", R.id.layout_payment_view);
        Activity bill = AppDriver.settle();
        // Paid from her micro account; "7.00" is the 700 hundredths of the first request.
        PendingBillTest.pay(bill, "Микросметка", "7.00");
        AppDriver.await(() -> AppDriver.shownTexts(bill).contains("Платено (00)"));
        // The answer time, 0 when the request was made, is set once the request is paid.
        assertTrue(first.get("ATIME").getAsLong() > 0);

        // ivan, on his phone again, finds it paid
        AppDriver.anotherPhone();
        Activity sent = AppDriver.openFromDrawer(AppDriver.registerAs("ivan.petrov", "Demo-2468", "135790"), Constants.Navigation.SENT_REQUESTS);
        AppDriver.await(() -> AppDriver.shownTexts(sent).contains("Такси"));
        AppDriver.pickInList(sent, "Такси");
        Activity paid = AppDriver.settle();
        AppDriver.await(() -> AppDriver.shownTexts(paid).contains("Платено (00)"));
    }

    @Test
    public void payerMustBeAnotherUserAndAPaidRequestIsNoLongerCancelled() {
        Activity home = AppDriver.register("135790");
        Activity form = AppDriver.openFromDrawer(home, Constants.Navigation.REQUEST);
        AppDriver.type(form, R.id.txf_incaso_form_rcpt, IVAN);
        AppDriver.type(form, R.id.txf_incaso_form_amount, "1000");
        AppDriver.type(form, R.id.txf_incaso_form_reason, "Билети");
        refused(form, "Не можете да поискате пари от себе си");
        AppDriver.type(form, R.id.txf_incaso_form_rcpt, "nobody@example.org");
        // The e-mail type is chosen explicitly before the unknown address is tried.
        AppDriver.tap(form, R.id.img_incaso_form_rcpt_type);
        AppDriver.pickInDialog(form.getString(R.string.label_email_01));
        refused(form, "Няма потребител с този телефон, e-mail или ЕГН/ЛНЧ");
        // another user's phone, its type chosen (ten digits read as a KIN first): she is asked
        AppDriver.type(form, R.id.txf_incaso_form_rcpt, "0897555666");
        AppDriver.tap(form, R.id.img_incaso_form_rcpt_type);
        AppDriver.pickInDialog(form.getString(R.string.label_gsm_01));
        AppDriver.tap(form, R.id.btn_incaso_act_add);
        // 1000 hundredths are confirmed as 10.00 BGN, and the phone resolves to another user's
        // name.
        AppDriver.await(() -> AppDriver.dialogTexts().contains("Да бъдат ли поискани 10.00 BGN от Петя Колева?"));
        // Declining creates no request, and back leaves the form.
        AppDriver.tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
        AppDriver.pressBack();

        Activity view = request(home, "1000", "Билети", "");
        JsonObject r = newestRequest();
        // maria pays it on her phone while the request is on ivan's screen: cancelling it is refused
        String paid = AppDriver.callAs("maria.georgieva", "Demo-1357", "/payments/pay", "\"pins\":\"202\",\"reqs\":\"" + r.get("ID").getAsString() + "\"");
        // The reply must show the request paid, STATE 3, before the cancel is tried.
        assertTrue(paid, paid.contains("\"STATE\":3"));
        AppDriver.tap(view, R.id.btn_incaso_view_act_cancel);
        AppDriver.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppDriver.await(() -> AppDriver.dialogTexts().contains("Искането вече не е активно"));
        AppDriver.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The refused cancel leaves the request paid.
        assertEquals(3, r.get("STATE").getAsInt());
        // The screen then refreshes to the paid status.
        AppDriver.await(() -> AppDriver.shownTexts(view).contains("Платено (00)"));
    }

    @Test
    public void aMerchantsRequestPaidByItsCodeEarnsThePayerPoints() {
        // kafe lale asks ivan for 50.00; her screen shows the code
        Activity form = AppDriver.openFromDrawer(AppDriver.registerAs("kafe.lale", "Demo-3579", "246813"), Constants.Navigation.REQUEST);
        AppDriver.type(form, R.id.txf_incaso_form_rcpt, IVAN);
        AppDriver.type(form, R.id.txf_incaso_form_amount, "5000");
        AppDriver.type(form, R.id.txf_incaso_form_reason, "Кетъринг");
        AppDriver.tap(form, R.id.btn_incaso_act_add);
        AppDriver.await(() -> AppDriver.dialogTexts().contains("Да бъдат ли поискани 50.00 BGN от Иван Петров?"));
        AppDriver.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppDriver.await(() -> AppDriver.settle() instanceof IncasoViewActivity);
        // The merchant's code is read off her screen and typed on ivan's phone after the switch.
        String code = ((TextView) AppDriver.top().findViewById(R.id.lbl_incaso_view_10d)).getText().toString();

        // ivan pays it by the code on his phone: her 2 % comes back to him as points on his voucher
        AppDriver.anotherPhone();
        Activity home = AppDriver.register("135790");
        // The balance of ivan's "701" voucher before paying, so the gain can be measured.
        long points = AppDriver.balance(IVAN, "701");
        Activity codeForm = AppDriver.openFromDrawer(home, Constants.Navigation.CODE_10DIGITS);
        Code10DTest.type(codeForm, code);
        codeForm.findViewById(R.id.btn_10digit_form_action).performClick();
        AppDriver.await(() -> AppDriver.settle() instanceof QuickPaymentActivity);
        Activity pay = AppDriver.top();
        AppDriver.await(() -> AppDriver.shownTexts(pay).contains("Кетъринг"));
        Code10DTest.instrument(pay, "Микросметка").performClick();
        pay.findViewById(R.id.btn_quick_payment_pay).performClick();
        TextView got = pay.findViewById(R.id.lbl_quick_payment_status_amount_get);
        // The points received must show as 1.00: 2 % of 5000 hundredths is 100 hundredths.
        AppDriver.await(() -> AppDriver.shownTexts(pay).contains("Платено (00)") && got.isShown() && got.getText().toString().startsWith("1.00"));
        // The same 100 hundredths are added to the voucher balance read before.
        assertEquals(points + 100, AppDriver.balance(IVAN, "701"));
    }

    /**
     * Taps add, waits for the dialog carrying the message, and closes it, leaving the form open
     * for the next attempt.
     */
    static void refused(Activity form, String message) {
        AppDriver.tap(form, R.id.btn_incaso_act_add);
        AppDriver.await(() -> AppDriver.dialogTexts().contains(message));
        AppDriver.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** From the drawer: the request form filled in and confirmed; returns the request's screen. */
    static Activity request(Activity home, String amount, String reason, String invoice) {
        Activity form = AppDriver.openFromDrawer(home, Constants.Navigation.REQUEST);
        assertEquals(IncasoIntActivity.class, form.getClass());
        AppDriver.type(form, R.id.txf_incaso_form_rcpt, MARIA);
        AppDriver.type(form, R.id.txf_incaso_form_amount, amount);
        AppDriver.type(form, R.id.txf_incaso_form_reason, reason);
        AppDriver.type(form, R.id.txf_incaso_form_invoice, invoice);
        AppDriver.tap(form, R.id.btn_incaso_act_add);
        // The expected text uses the app's own amount formatter, so it matches whatever the
        // confirmation prints for the typed amount.
        AppDriver.await(() -> AppDriver.dialogTexts().contains("Да бъдат ли поискани " + Common.Amount.toString(Integer.parseInt(amount)) + " BGN от Мария Георгиева?"));
        AppDriver.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppDriver.await(() -> AppDriver.settle() instanceof IncasoViewActivity);
        return AppDriver.top();
    }

    static JsonObject newestRequest() {
        JsonObject newest = null;
        // The last element of the backend's requests array counts as the newest; with no requests
        // the result is null.
        for (JsonElement e : AppDriver.backendState().getAsJsonArray("requests")) newest = e.getAsJsonObject();
        return newest;
    }
}
