package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import bg.epay.app.activities.epay.phone.PayInsListActivity;
import bg.epay.app.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The payment instruments from the login answer, and their balances checked on the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")   // a tall phone: the whole list on one screen
public class InstrumentsTest {

    @Test
    public void listsInstrumentsAndChecksBalances() {
        Activity list = menu(AppDriver.register("135790"), Constants.Navigation.PAYMENT_INSTRUMENTS);
        assertEquals(PayInsListActivity.class, list.getClass());
        assertTrue(AppDriver.shownTexts(list).containsAll(java.util.Arrays.asList("Visa ****1234", "Микросметка", "EPCard", "Онлайн пазаруване")));
        // the EPCard's balance is not in the login answer: it is its micro account's
        assertEquals("", amount(row(list, "EPCard")));

        row(list, "EPCard").findViewById(R.id.layout_payins_select).performClick();
        row(list, "Микросметка").findViewById(R.id.layout_payins_select).performClick();
        AppDriver.idle(500);
        assertTrue(AppDriver.shownTexts(list).contains(list.getString(R.string.label_num_selected, 2)));
        list.findViewById(R.id.btn_payins_preview).performClick();
        confirm();   // a card's balance is asked of its bank

        AppDriver.await(() -> amount(row(list, "EPCard")).startsWith("1`500.00"));
        assertTrue(amount(row(list, "Микросметка")).startsWith("1`500.00"));
    }

    // ---- helpers of these tests ----

    /** Opens the drawer from the toolbar and taps the entry. */
    static Activity menu(Activity screen, Constants.Navigation nav) {
        screen.findViewById(R.id.layout_toolbar_home).performClick();
        AppDriver.idle(500);
        screen.findViewById(R.id.layout_toolbar_drawer).findViewById(nav.id).performClick();
        return AppDriver.settle();
    }

    /** Taps an entry of the toolbar's action menu. */
    static Activity action(Activity screen, int id) {
        screen.findViewById(R.id.layout_activity_toolbar).findViewById(id).performClick();
        AppDriver.idle(0);
        return AppDriver.settle();
    }

    /** The row of the instrument list that shows this name. */
    static View row(Activity screen, String name) {
        ListView list = screen.findViewById(R.id.list_payins_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.lbl_payins_name);
            if (label != null && name.equals(label.getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name + " in " + AppDriver.describe(screen));
    }

    static String amount(View row) {
        TextView amount = row.findViewById(R.id.lbl_payins_amount);
        return amount.isShown() ? amount.getText().toString() : "";
    }

    /** Pulls the list down past its header and lets go, as a user refreshes it. */
    static void pullToRefresh(Activity screen) {
        ListView list = screen.findViewById(R.id.list_payins_list);
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_MOVE, 1500}, {MotionEvent.ACTION_UP, 1500}}) {
            MotionEvent ev = MotionEvent.obtain(t, t, e[0], 50, e[1], 0);
            list.dispatchTouchEvent(ev);
            ev.recycle();
        }
        AppDriver.idle(0);
    }

    /** Taps the dialog's positive button (OK, Save). */
    static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(0);
    }

    /** The message of the dialog on top, or null. */
    static String dialogText() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        TextView message = dialog.findViewById(R.id.lbl_alert_message);
        return message == null ? null : message.getText().toString();
    }
}
