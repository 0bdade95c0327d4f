package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import bg.epay.app.activities.epay.phone.AuthUserActivity;
import bg.epay.app.activities.epay.phone.PendingBillsListActivity;
import bg.epay.app.activities.epay.phone.PendingBillsViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** One pending bill: a partial amount, its invoices, the promo voucher, reject or block a request's sender. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "h1000dp")   // a tall phone: the whole instrument list on one screen
public class PendingBillTest {

    @Test
    public void paysPartOfTheInsuranceAndTheRestStaysPending() {
        Activity list = PendingBillsTest.openPendingBills();
        AppDriver.await(() -> PendingBillsTest.rowCount(list) == 6);
        Activity bill = open(list, 4);                                   // insurance, 5000.00, partial from 10.00
        bill.findViewById(R.id.btn_payment_view_set_settings).performClick();
        Dialog partial = ShadowDialog.getLatestDialog();
        ((EditText) partial.findViewById(R.id.txf_partial_settings_input)).setText("50.00");
        AppDriver.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppDriver.describe(bill), AppDriver.shownTexts(bill).contains("50.00 лв. (25.56 €)"));

        pay(bill, "Микросметка", "50.00");
        AppDriver.await(() -> AppDriver.shownTexts(bill).contains("Платено (00)"));

        // back in the list, the 4950.00 left is a bill of its own
        bill.onBackPressed();
        AppDriver.await(() -> AppDriver.settle() == list && AppDriver.shownTexts(list).toString().contains("4`950.00"));
    }

    @Test
    public void partialAmountsKeepToTheirRangeAndInvoicesChooseTheAmount() {
        Activity list = PendingBillsTest.openPendingBills();
        AppDriver.await(() -> PendingBillsTest.rowCount(list) == 6);
        Activity bill = open(list, 4);
        // below the minimum of 10.00: refused as the bill checks, the amount stays whole
        bill.findViewById(R.id.btn_payment_view_set_settings).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.txf_partial_settings_input)).setText("5.00");
        AppDriver.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppDriver.dialogTexts().contains(bill.getString(R.string.error_partial_set_01)));
        AppDriver.dismissDialog();
        assertTrue(AppDriver.shownTexts(bill).toString().contains("5`000.00"));
        // 30.00, then more than the whole (a part may be at most 50.00): the whole is asked
        for (String amount : new String[] {"30.00", "6000.00"}) {
            bill.findViewById(R.id.btn_payment_view_set_settings).performClick();
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.txf_partial_settings_input)).setText(amount);
            AppDriver.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        }
        assertTrue(AppDriver.describe(bill), AppDriver.shownTexts(bill).contains("5`000.00 лв. (2`556.46 €)"));
        bill.onBackPressed();
        AppDriver.settle();

        // heating: three invoices, 12.00 + 34.00 + 21.00; without the second one 33.00 is paid
        Activity heating = open(list, 3);
        RecyclerView invoices = heating.findViewById(R.id.list_payment_view_invoices);
        assertEquals(3, invoices.getAdapter().getItemCount());
        invoices.getChildAt(1).findViewById(R.id.layout_payment_invoice_select).performClick();
        assertTrue(AppDriver.shownTexts(heating).contains("33.00 лв. (16.87 €)"));
        pay(heating, "Микросметка", "33.00");
        AppDriver.await(() -> AppDriver.shownTexts(heating).contains("Платено (00)"));
        heating.onBackPressed();
        // the unpaid invoice is what stays pending
        AppDriver.await(() -> AppDriver.settle() == list && AppDriver.shownTexts(list).contains("34.00 лв. (17.38 €)"));
    }

    @Test
    public void partOfTheBillIsPaidFromThePromoVoucher() {
        Activity list = PendingBillsTest.openPendingBills();
        AppDriver.await(() -> PendingBillsTest.rowCount(list) == 6);
        Activity bill = open(list, 5);                                   // mobile, 36.00, voucher 5.00
        bill.findViewById(R.id.btn_payment_view_act_pay).performClick();
        PendingBillsTest.pickInstrument("Микросметка");
        // the voucher's question: use it, 5.00
        Dialog promo = ShadowDialog.getLatestDialog();
        ((android.widget.Switch) promo.findViewById(R.id.switch_promo_settings)).setChecked(true);
        ((EditText) promo.findViewById(R.id.txf_promo_settings_input)).setText("5.00");
        AppDriver.dismissDialog();
        assertTrue(AppDriver.shownTexts(bill).containsAll(java.util.List.of("Микросметка", "Ваучер")));
        confirm(bill);
        AppDriver.await(() -> AppDriver.shownTexts(bill).contains("Платено (00)"));
    }

    @Test
    public void aCardAsksForItsCvcAndWaitsFor3DSecure() {
        AppDriver.installBrowser();
        Activity list = PendingBillsTest.openPendingBills();
        Activity bill = open(list, 2);                                   // water, 23.10
        bill.findViewById(R.id.btn_payment_view_act_pay).performClick();
        PendingBillsTest.pickInstrument("Visa ****1234");
        // the card's fee (0.30) once the stand-in has checked it; the next tap asks for the CVC
        AppDriver.await(() -> AppDriver.shownTexts(bill).toString().contains("23.40"));
        AppDriver.await(() -> {
            bill.findViewById(R.id.btn_payment_view_act_pay).performClick();
            return AppDriver.dialogTexts().size() > 0;
        });
        PaymentChecksTest.typeCvc("12");
        assertTrue(AppDriver.dialogTexts().contains(bill.getString(R.string.error_common_invalid_cvc_01)));
        AppDriver.dismissDialog();
        bill.findViewById(R.id.btn_payment_view_act_pay).performClick();
        PaymentChecksTest.typeCvc("123");
        assertEquals(AuthUserActivity.class, AppDriver.settle().getClass());
        AppDriver.typePin(AppDriver.top(), "135790");
        // state 2 with the bank's page: the screen says so and offers to open it
        String secure = PaymentChecksTest.follow3DSecure(bill);
        assertTrue(AppDriver.shownTexts(bill).contains(bill.getString(R.string.status_payment_3dsec)));
        PaymentChecksTest.answer(secure, true);
        AppDriver.openLink("epaybg://3dsecres");
        AppDriver.await(() -> AppDriver.settle() == bill && AppDriver.shownTexts(bill).contains("Платено (00)"));
    }

    @Test
    public void rejectsMariasRequest() {
        Activity list = PendingBillsTest.openPendingBills();
        Activity request = open(list, 0);
        request.findViewById(R.id.btn_payment_view_act_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_bill_reject_pay).performClick();
        AppDriver.await(() -> AppDriver.dialogTexts().contains(request.getString(R.string.message_bill_reject_01)));
        AppDriver.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppDriver.await(() -> AppDriver.settle() == list && PendingBillsTest.rowCount(list) == 5);
        assertTrue(!AppDriver.shownTexts(list).contains("Вечеря"));
    }

    @Test
    public void blocksTheSenderOfARequest() {
        Activity list = PendingBillsTest.openPendingBills();
        Activity request = open(list, 0);
        request.findViewById(R.id.btn_payment_view_act_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_bill_reject_corr).performClick();
        AppDriver.await(() -> AppDriver.dialogTexts().contains(request.getString(R.string.message_bill_corr_block_01)));
        AppDriver.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // her requests no longer reach ivan
        AppDriver.await(() -> AppDriver.settle() == list && PendingBillsTest.rowCount(list) == 5);
        assertTrue(!AppDriver.shownTexts(list).contains("Мария Георгиева"));
    }

    @Test
    public void billLeftForTheBrowserIsReopenedAfterTheAppWasClosed() {
        AppDriver.installBrowser();
        Activity list = PendingBillsTest.openPendingBills();
        AppDriver.await(() -> PendingBillsTest.rowCount(list) == 6);
        Activity bill = open(list, 4);
        bill.findViewById(R.id.btn_payment_view_act_pay).performClick();
        PendingBillsTest.pickInstrument(bill.getString(R.string.payins_type_other));
        assertTrue(AppDriver.OUTSIDE.get(AppDriver.OUTSIDE.size() - 1).getDataString().contains("/payment?"));

        // the system closes the app while the person is in the browser; the page leads back to it
        AppDriver.restartProcess();
        // with it goes what the app held of the bills in memory
        bg.epay.app.data.EpayData.User.CACHE.clear();
        AppDriver.openLink("epaybg://3dsecres", false);
        AppDriver.typePin(AppDriver.top(), "135790");
        // the bill, no longer in memory, is loaded again by its id
        AppDriver.await(() -> AppDriver.settle() instanceof bg.epay.app.activities.epay.phone.PendingBillsViewActivity
                && AppDriver.top().findViewById(R.id.btn_payment_view_act_pay).isShown());
        assertTrue(AppDriver.describe(AppDriver.top()), AppDriver.shownTexts(AppDriver.top()).toString().contains("5`000.00"));
    }

    @Test
    public void aRequestCancelledMeanwhileIsNoLongerOffered() {
        AppDriver.installBrowser();
        Activity list = PendingBillsTest.openPendingBills();
        Activity request = open(list, 0);                                // maria's, 25.00
        request.findViewById(R.id.btn_payment_view_act_pay).performClick();
        PendingBillsTest.pickInstrument(request.getString(R.string.payins_type_other));
        // while ivan is in the browser, maria cancels it on her phone; the app is closed meanwhile
        String cancelled = AppDriver.callAs("maria.georgieva", "Demo-1357", "/payment/request/cancel", "\"id\":\"901\"");
        assertTrue(cancelled, cancelled.contains("\"OK\""));
        AppDriver.restartProcess();
        bg.epay.app.data.EpayData.User.CACHE.clear();
        AppDriver.openLink("epaybg://3dsecres", false);
        AppDriver.typePin(AppDriver.top(), "135790");
        // loaded again by its id: closed, it can be neither paid nor refused
        AppDriver.await(() -> AppDriver.settle() instanceof PendingBillsViewActivity
                && AppDriver.top().findViewById(R.id.layout_payment_view_status).isShown());
        AppDriver.idle(500);
        assertTrue(AppDriver.describe(AppDriver.top()), !AppDriver.top().findViewById(R.id.btn_payment_view_act_pay).isShown()
                && !AppDriver.top().findViewById(R.id.btn_payment_view_act_delete).isShown());
        // and it reads as cancelled by maria, not as refused by ivan
        assertEquals("Отказано от подателя",
                ((TextView) AppDriver.top().findViewById(R.id.lbl_payment_status_text)).getText().toString());
    }

    // ---- the user's moves

    /** Taps the row of the list: the bill's own screen. */
    static Activity open(Activity list, int row) {
        // a tap while the list reloads (after a bill's screen closed) is ignored, so the person taps again
        AppDriver.await(() -> {
            PendingBillsTest.row(list, row).findViewById(R.id.layout_payment_view).performClick();
            return AppDriver.settle() != list;
        });
        Activity bill = AppDriver.top();
        assertEquals(PendingBillsViewActivity.class, bill.getClass());
        AppDriver.await(() -> bill.findViewById(R.id.btn_payment_view_act_pay).isShown());
        return bill;
    }

    /** Pay, the instrument, the fee the stand-in confirms (the total shown), pay again, the PIN. */
    static void pay(Activity bill, String instrument, String total) {
        bill.findViewById(R.id.btn_payment_view_act_pay).performClick();
        PendingBillsTest.pickInstrument(instrument);
        AppDriver.await(() -> AppDriver.shownTexts(bill).toString().contains(total));
        confirm(bill);
    }

    /** Taps pay once the stand-in has confirmed the fee (taps meanwhile are ignored), then the PIN. */
    static void confirm(Activity bill) {
        AppDriver.await(() -> {
            bill.findViewById(R.id.btn_payment_view_act_pay).performClick();
            return AppDriver.settle() instanceof AuthUserActivity;
        });
        AppDriver.typePin(AppDriver.top(), "135790");
        AppDriver.await(() -> AppDriver.settle() == bill);
    }
}
