package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import bg.epay.app.activities.epay.phone.AuthUserActivity;
import bg.epay.app.activities.epay.phone.PayInsSelectActivity;
import bg.epay.app.activities.epay.phone.PendingBillsListActivity;
import bg.epay.app.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pays several pending bills from the list: select, instrument, fee check, PIN, pay, the paid state. */
@RunWith(RobolectricTestRunner.class)
public class PendingBillsTest {

    @Test
    public void paysARequestAndABillFromTheMicroAccount() {
        Activity list = openPendingBills();
        assertTrue(AppDriver.describe(list), AppDriver.shownTexts(list).containsAll(java.util.List.of("Мария Георгиева", "Вечеря", "ЕРП Юг", "Ток")));

        row(list, 0).findViewById(R.id.layout_payment_select).performClick();   // the request from maria, 25.00
        row(list, 1).findViewById(R.id.layout_payment_select).performClick();   // the electricity bill, 45.23
        list.findViewById(R.id.btn_pending_payments_pay).performClick();
        pickInstrument("Микросметка");
        // the stand-in confirms the fee (bills_check); the next tap asks for the PIN
        AppDriver.await(() -> AppDriver.shownTexts(list).toString().contains("70.23"));
        list.findViewById(R.id.btn_pending_payments_pay).performClick();
        assertEquals(AuthUserActivity.class, AppDriver.settle().getClass());
        AppDriver.typePin(AppDriver.top(), "135790");

        // paid at once from the micro account: the processing view shows both with a tick
        AppDriver.await(() -> AppDriver.settle() == list && rowCount(list) == 2 && statusIcon(row(list, 0)) == R.mipmap.ic_tick
                && statusIcon(row(list, 1)) == R.mipmap.ic_tick);
    }

    // ---- the user's moves and what the screen shows

    static Activity openPendingBills() {
        AppDriver.freshBackend();
        Activity home = AppDriver.register("135790");
        home.findViewById(Constants.Navigation.PENDING_BILLS.id).findViewById(R.id.btn_home_card).performClick();
        Activity list = AppDriver.settle();
        assertEquals(PendingBillsListActivity.class, list.getClass());
        AppDriver.await(() -> rowCount(list) > 0);
        return list;
    }

    static int rowCount(Activity list) {
        ListView rows = list.findViewById(R.id.list_pending_payments);
        return rows.isShown() ? rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() : 0;
    }

    static View row(Activity list, int i) {
        ListView rows = list.findViewById(R.id.list_pending_payments);
        return rows.getChildAt(i + rows.getHeaderViewsCount() - rows.getFirstVisiblePosition());
    }

    /** The state icon of a row (a tick when paid), 0 when none shows. */
    static int statusIcon(View row) {
        ImageView icon = row.findViewById(R.id.img_payment_status);
        return icon.isShown() && icon.getDrawable() != null ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
    }

    /** In the instrument picker, taps the instrument with this name. */
    static void pickInstrument(String name) {
        Activity picker = AppDriver.settle();
        assertEquals(PayInsSelectActivity.class, picker.getClass());
        ListView items = picker.findViewById(R.id.list_payins_dialog);
        for (int i = 0; i < items.getChildCount(); i++) {
            View item = items.getChildAt(i);
            java.util.List<String> texts = new java.util.ArrayList<>();
            collect(item, texts);
            if (texts.contains(name)) {
                items.performItemClick(item, i, items.getItemIdAtPosition(i));
                AppDriver.settle();
                return;
            }
        }
        throw new AssertionError("no " + name + " in " + AppDriver.describe(picker));
    }

    private static void collect(View v, java.util.List<String> out) {
        if (v instanceof android.widget.TextView) out.add(((android.widget.TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), out);
    }
}
