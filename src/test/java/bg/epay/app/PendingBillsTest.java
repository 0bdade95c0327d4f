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
@org.robolectric.annotation.Config(qualifiers = "h1000dp")   // a tall phone: the whole instrument list on one screen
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
        confirm(list);

        // paid at once from the micro account: the processing view shows both with a tick
        AppDriver.await(() -> AppDriver.settle() == list && rowCount(list) == 2 && statusIcon(row(list, 0)) == R.mipmap.ic_tick
                && statusIcon(row(list, 1)) == R.mipmap.ic_tick);
    }

    @Test
    public void tooLowBalanceIsRefusedWithTheStandInsError() {
        Activity list = openPendingBills();
        // a long press selects every bill shown: over 5000 leva with the insurance
        AppDriver.await(() -> rowCount(list) == 6);
        row(list, 0).findViewById(R.id.layout_payment_select).performLongClick();
        list.findViewById(R.id.btn_pending_payments_pay).performClick();
        pickInstrument("Микросметка");
        AppDriver.await(() -> AppDriver.shownTexts(list).toString().contains("5`196.33"));
        confirm(list);
        AppDriver.await(() -> AppDriver.settle() == list && AppDriver.dialogTexts().contains("Недостатъчна наличност"));
        AppDriver.dismissDialog();
        // nothing was paid: the bills are still pending
        assertEquals(6, rowCount(list));
    }

    @Test
    public void paysAnotherWayOnTheStandInsCardPageAndComesBack() {
        AppDriver.installBrowser();
        Activity list = openPendingBills();
        row(list, 1).findViewById(R.id.layout_payment_select).performClick();   // electricity
        row(list, 2).findViewById(R.id.layout_payment_select).performClick();   // water
        list.findViewById(R.id.btn_pending_payments_pay).performClick();
        pickInstrument(list.getString(R.string.payins_type_other));

        // the list hands the bills to the browser and closes
        assertTrue(list.isFinishing() || list.isDestroyed());
        android.content.Intent browser = AppDriver.OUTSIDE.get(AppDriver.OUTSIDE.size() - 1);
        String url = browser.getDataString();
        assertTrue(url, url.startsWith(Constants.ENV.apiMobile + "/payment?") && url.contains("type=pay") && url.contains("bills=3101%2C3102"));

        // the person pays on the page with a card of another bank; the page leads back to the app
        String page = AppDriver.http(url, null);
        assertTrue(page, page.contains("68.33"));
        String done = AppDriver.http(Constants.ENV.apiMobile + "/payment/card?" + url.substring(url.indexOf('?') + 1)
                + "&card_no=4111111111111111&card_exp=12%2F29&card_cvc=123", null);
        assertTrue(done, done.contains("epaybg://3dsecres"));
        Activity back = AppDriver.openLink("epaybg://3dsecres");

        // the app reopens the pending bills (the stored async result): the two are paid
        assertEquals(PendingBillsListActivity.class, back.getClass());
        AppDriver.await(() -> rowCount(back) == 4);
        assertTrue(!AppDriver.shownTexts(back).contains("ЕРП Юг") && !AppDriver.shownTexts(back).contains("Софийска вода"));
    }

    // ---- the user's moves and what the screen shows

    static Activity openPendingBills() {
        // a phone of its own: the app as freshly installed, the stand-in as seeded
        AppDriver.restartProcess();
        AppDriver.freshBackend();
        Activity home = AppDriver.register("135790");
        // the home card; taps while home still loads are ignored, so the person taps again
        AppDriver.await(() -> {
            View card = home.getWindow().getDecorView().findViewWithTag(Constants.Navigation.PENDING_BILLS);
            if (card != null) card.findViewById(R.id.btn_home_card).performClick();
            return AppDriver.settle() instanceof PendingBillsListActivity;
        });
        Activity list = AppDriver.top();
        AppDriver.await(() -> rowCount(list) > 0);
        return list;
    }

    /** Taps pay once the stand-in has confirmed the fees (taps meanwhile are ignored), then the PIN. */
    static void confirm(Activity list) {
        AppDriver.await(() -> {
            list.findViewById(R.id.btn_pending_payments_pay).performClick();
            return AppDriver.settle() instanceof AuthUserActivity;
        });
        AppDriver.typePin(AppDriver.top(), "135790");
    }

    static int rowCount(Activity list) {
        ListView rows = list.findViewById(R.id.list_pending_payments);
        return rows.isShown() ? rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() : 0;
    }

    static View row(Activity list, int i) {
        ListView rows = list.findViewById(R.id.list_pending_payments);
        int position = i + rows.getHeaderViewsCount();
        if (position < rows.getFirstVisiblePosition() || position > rows.getLastVisiblePosition()) {
            // the person scrolls the list to the row
            rows.setSelection(position);
            AppDriver.idle(100);
        }
        return rows.getChildAt(position - rows.getFirstVisiblePosition());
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
