package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import bg.epay.app.activities.epay.phone.IncasoIntActivity;
import bg.epay.app.activities.epay.phone.IncasoListActivity;
import bg.epay.app.activities.epay.phone.IncasoViewActivity;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.Constants;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Asks another user for money, then follows the request: its code, state, cancel and share. */
@RunWith(RobolectricTestRunner.class)
public class RequestMoneyTest {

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
        assertEquals(1, r.get("STATE").getAsInt());
        assertEquals(1850, r.get("AMOUNT").getAsLong());
        String code = r.get("CODE").getAsString();
        assertTrue(code, Common.Validation.is10DigitCode(code));
        assertTrue(AppDriver.describe(view), AppDriver.shownTexts(view).contains(Common.Formatting.format10d(code)));
        assertTrue(AppDriver.shownTexts(view).contains("F-17"));
        ImageView qr = view.findViewById(R.id.img_incaso_view_qr);
        assertNotNull(((BitmapDrawable) qr.getDrawable()).getBitmap());
    }

    @Test
    public void sentRequestIsPaidCancelledAndShared() {
        Activity home = AppDriver.register("135790");
        request(home, "700", "Такси", "");
        JsonObject first = newestRequest();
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
        Intent share = AppDriver.OUTSIDE.get(AppDriver.OUTSIDE.size() - 1);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(Constants.ENV.apiBase + "/paymentcode?code=" + second.get("CODE").getAsString()));

        // cancelled: the stand-in closes it and the screen shows the final state
        AppDriver.tap(view, R.id.btn_incaso_view_act_cancel);
        AppDriver.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppDriver.await(() -> AppDriver.settle() == view && view.findViewById(R.id.layout_incaso_view_status).isShown());
        assertEquals(4, second.get("STATE").getAsInt());
        AppDriver.pressBack();

        // paid by the payer meanwhile (as the payer's pending bills do): the state check shows it
        first.addProperty("STATE", 3);
        first.addProperty("STATE.TEXT", "Платено (00)");
        AppDriver.pickInList(AppDriver.settle(), "Такси");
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
        AppDriver.tap(form, R.id.img_incaso_form_rcpt_type);
        AppDriver.pickInDialog(form.getString(R.string.label_email_01));
        refused(form, "Няма потребител с този телефон, e-mail или ЕГН/ЛНЧ");
        AppDriver.pressBack();

        Activity view = request(home, "1000", "Билети", "");
        JsonObject r = newestRequest();
        // the payer pays while the request is on screen: cancelling it is refused
        r.addProperty("STATE", 3);
        r.addProperty("STATE.TEXT", "Платено (00)");
        AppDriver.tap(view, R.id.btn_incaso_view_act_cancel);
        AppDriver.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppDriver.await(() -> AppDriver.dialogTexts().contains("Искането вече не е активно"));
        AppDriver.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, r.get("STATE").getAsInt());
        AppDriver.await(() -> AppDriver.shownTexts(view).contains("Платено (00)"));
    }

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
        AppDriver.await(() -> AppDriver.dialogTexts().contains("Да бъдат ли поискани " + Common.Amount.toString(Integer.parseInt(amount)) + " BGN от Мария Георгиева?"));
        AppDriver.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppDriver.await(() -> AppDriver.settle() instanceof IncasoViewActivity);
        return AppDriver.top();
    }

    static JsonObject newestRequest() {
        JsonObject newest = null;
        for (JsonElement e : AppDriver.backendState().getAsJsonArray("requests")) newest = e.getAsJsonObject();
        return newest;
    }
}
