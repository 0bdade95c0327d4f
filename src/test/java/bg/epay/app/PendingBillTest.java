package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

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
public class PendingBillTest {

    @Test
    public void paysPartOfTheInsuranceAndTheRestStaysPending() {
        Activity list = PendingBillsTest.openPendingBills();
        AppDriver.await(() -> PendingBillsTest.rowCount(list) == 6);
        Activity bill = open(list, 4);                                   // insurance, 5000.00, partial from 10.00
        bill.findViewById(R.id.btn_payment_view_set_settings).performClick();
        Dialog partial = ShadowDialog.getLatestDialog();
        ((EditText) partial.findViewById(R.id.txf_partial_settings_input)).setText("50.00");
        AppDriver.pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppDriver.describe(bill), AppDriver.shownTexts(bill).contains("50.00 лв. (25.56 €)"));

        pay(bill, "Микросметка", "50.00");
        AppDriver.await(() -> AppDriver.shownTexts(bill).contains("Платено (00)"));

        // back in the list, the 4950.00 left is a bill of its own
        bill.onBackPressed();
        AppDriver.await(() -> AppDriver.settle() == list && AppDriver.shownTexts(list).toString().contains("4`950.00"));
    }

    // ---- the user's moves

    /** Taps the row of the list: the bill's own screen. */
    static Activity open(Activity list, int row) {
        PendingBillsTest.row(list, row).findViewById(R.id.layout_payment_view).performClick();
        Activity bill = AppDriver.settle();
        assertEquals(PendingBillsViewActivity.class, bill.getClass());
        AppDriver.await(() -> bill.findViewById(R.id.btn_payment_view_act_pay).isShown());
        return bill;
    }

    /** Pay, the instrument, the fee the stand-in confirms (the total shown), pay again, the PIN. */
    static void pay(Activity bill, String instrument, String total) {
        bill.findViewById(R.id.btn_payment_view_act_pay).performClick();
        PendingBillsTest.pickInstrument(instrument);
        AppDriver.await(() -> AppDriver.shownTexts(bill).toString().contains(total));
        bill.findViewById(R.id.btn_payment_view_act_pay).performClick();
        assertEquals(AuthUserActivity.class, AppDriver.settle().getClass());
        AppDriver.typePin(AppDriver.top(), "135790");
        AppDriver.await(() -> AppDriver.settle() == bill);
    }
}
