package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import bg.epay.app.activities.epay.QRScanActivity;
import bg.epay.app.activities.epay.phone.SaleEventsListActivity;
import bg.epay.app.activities.epay.phone.SaleEventsViewActivity;
import bg.epay.app.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Sale events: an operator (group 105) checks tickets of an event in and out, typed or scanned. */
@RunWith(RobolectricTestRunner.class)
public class SaleEventsTest {

    @Before
    public void freshProcess() {
        AppDriver.restartProcess();
    }

    @Test
    public void ticketEntersOnceLeavesAndIsScanned() {
        Activity event = openEvent("Коледен концерт");
        typeTicket(event, "4006 3813 3393 1");
        AppDriver.await(() -> AppDriver.shownTexts(event).contains("Влизането е разрешено"));
        assertTrue(AppDriver.describe(event), AppDriver.shownTexts(event).contains(event.getString(R.string.label_event_seat_01, "12")));
        typeTicket(event, "4006381333931");
        AppDriver.await(() -> AppDriver.shownTexts(event).contains("Билетът вече е използван за вход"));

        event.findViewById(R.id.btn_sale_events_view_ticket_checkout).performClick();
        typeTicket(event, "4006381333931");
        AppDriver.await(() -> AppDriver.shownTexts(event).contains("Излизането е отбелязано"));

        // the neighbour's ticket, by the barcode scanner in check-in mode
        event.findViewById(R.id.btn_sale_events_view_ticket_checkin).performClick();
        scan(event, "4006381333948");
        AppDriver.await(() -> AppDriver.shownTexts(event).contains(event.getString(R.string.label_event_seat_01, "13")));
    }

    @Test
    public void notEnteredUnpaidAndUnknownTicketsAreRefused() {
        Activity event = openEvent("Новогодишен бал");
        event.findViewById(R.id.btn_sale_events_view_ticket_checkout).performClick();
        typeTicket(event, "5901234123457");
        AppDriver.await(() -> AppDriver.shownTexts(event).contains("Билетът не е използван за вход"));
        event.findViewById(R.id.btn_sale_events_view_ticket_checkin).performClick();
        typeTicket(event, "5901234123464");
        AppDriver.await(() -> AppDriver.shownTexts(event).contains("Билетът не е платен"));
        // a ticket of another event
        typeTicket(event, "4006381333931");
        AppDriver.await(() -> AppDriver.shownTexts(event).contains("Няма такъв билет за това събитие"));
    }

    private static Activity openEvent(String name) {
        Activity home = AppDriver.register("georgi.stoyanov", "Demo-3579", "246813");
        Activity list = HistoryTest.openFromDrawer(home, Constants.Navigation.SALE_EVENTS);
        assertEquals(SaleEventsListActivity.class, list.getClass());
        AppDriver.await(() -> AppDriver.shownTexts(list).contains(name));
        Activity event = HistoryTest.tapRow(list, name);
        assertEquals(SaleEventsViewActivity.class, event.getClass());
        AppDriver.idle(600);
        return event;
    }

    /** Types the ticket's code and presses the keyboard's action key. */
    private static void typeTicket(Activity event, String code) {
        EditText field = event.findViewById(R.id.txf_sale_events_view_ticket_input);
        field.setText(code);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppDriver.idle(0);
    }

    /**
     * Taps the scan button; the scanner opens for 1-D codes and, as the camera would, reads the
     * code (this machine has no camera, so the scanner's result is what comes back).
     */
    private static void scan(Activity event, String code) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        event.findViewById(R.id.btn_sale_events_view_ticket_scan).performClick();
        ShadowActivity.IntentForResult scanner = shadowOf(event).getNextStartedActivityForResult();
        assertEquals(QRScanActivity.class.getName(), scanner.intent.getComponent().getClassName());
        assertEquals((byte) 2, scanner.intent.getByteExtra(QRScanActivity.KEY_ARG_STRING_SCAN_TYPE, (byte) 0));
        shadowOf(event).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra(QRScanActivity.KEY_RES_SCANNED, code));
        AppDriver.idle(0);
    }
}
