/*
 * Checks the ticket control of sale events for an operator account. Tickets are either typed into
 * the event screen's field and submitted by the keyboard action, or scanned through the scanner
 * activity fed with a synthetic camera frame. The check-in and check-out buttons set the mode in
 * which the next ticket is checked. The tests assert the result texts the screen shows. The camera
 * classes are replaced through Robolectric shadows, and setup installs them anew for each test.
 */
package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.annotation.Config;

import stub.device.CameraStandIn;

/** Sale events: an operator (group 105) checks tickets of an event in and out, typed or scanned. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStandIn.Lens.class, CameraStandIn.Preview.class})
public class SaleEventsTest {

    @Before
    public void freshProcess() {
        AppDriver.restartProcess();
        // The camera is installed and allowed again after each restart, so the scanner can start
        // its preview.
        CameraStandIn.install();
        CameraStandIn.allow();
    }

    @Test
    public void ticketEntersOnceLeavesAndIsScanned() {
        Activity event = openEvent("Коледен концерт");
        // The grouped form with spaces is accepted; the same digits typed without spaces are then
        // refused as already entered, so both forms name one ticket.
        typeTicket(event, "4006 3813 3393 1");
        AppDriver.await(() -> AppDriver.shownTexts(event).contains("Влизането е разрешено"));
        // The seat text is built from the app's own string resource with seat 12.
        assertTrue(AppDriver.describe(event), AppDriver.shownTexts(event).contains(event.getString(R.string.label_event_seat_01, "12")));
        typeTicket(event, "4006381333931");
        AppDriver.await(() -> AppDriver.shownTexts(event).contains("Билетът вече е използван за вход"));

        event.findViewById(R.id.btn_sale_events_view_ticket_checkout).performClick();
        // In check-out mode the ticket that entered is let out.
        typeTicket(event, "4006381333931");
        AppDriver.await(() -> AppDriver.shownTexts(event).contains("Излизането е отбелязано"));

        // the neighbour's ticket, by the barcode scanner in check-in mode
        event.findViewById(R.id.btn_sale_events_view_ticket_checkin).performClick();
        scan(event, "4006381333948");
        // The second ticket's seat, 13, shows that the scanned code reached the check-in.
        AppDriver.await(() -> AppDriver.shownTexts(event).contains(event.getString(R.string.label_event_seat_01, "13")));
    }

    @Test
    public void notEnteredUnpaidAndUnknownTicketsAreRefused() {
        Activity event = openEvent("Новогодишен бал");
        // A ticket that never entered is refused on check-out.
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
        Activity home = AppDriver.registerAs("todor.vasilev", "Demo-3579", "246813");
        Activity list = AppDriver.openFromDrawer(home, Constants.Navigation.SALE_EVENTS);
        assertEquals(SaleEventsListActivity.class, list.getClass());
        AppDriver.await(() -> AppDriver.shownTexts(list).contains(name));
        Activity event = HistoryTest.tapRow(list, name);
        assertEquals(SaleEventsViewActivity.class, event.getClass());
        // The idle gives the event screen time to load before tickets are typed.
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

    /** Taps the scan button; the scanner opens for 1-D codes, and the ticket's barcode is held in front of the camera. */
    private static void scan(Activity event, String code) {
        event.findViewById(R.id.btn_sale_events_view_ticket_scan).performClick();
        // Waits until the scanner is on top and the camera is previewing, since frames can only be
        // fed to a running preview.
        AppDriver.await(() -> AppDriver.settle() instanceof QRScanActivity && CameraStandIn.previewing() != null);
        Activity scanner = AppDriver.top();
        // The scan type extra must be 2; with the extra missing, the default 0 fails the check.
        assertEquals((byte) 2, scanner.getIntent().getByteExtra(QRScanActivity.KEY_ARG_STRING_SCAN_TYPE, (byte) 0));
        // Each retry feeds one more frame and succeeds once the scanner has closed with its
        // result, so a decode needing more than one frame still passes.
        AppDriver.await(() -> {
            showBarcode(code);
            return AppDriver.settle() != scanner;
        });
    }

    /** One preview frame of the running camera with the EAN-13 barcode of the code in its middle. */
    private static void showBarcode(String code) {
        android.hardware.Camera camera = CameraStandIn.previewing();
        // If the camera is not previewing at this retry, no frame is sent.
        if (camera == null) return;
        android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        // Requests bars three fifths of the shorter side wide and a quarter of it high: a 640×480
        // preview asks for 288×120.
        com.google.zxing.common.BitMatrix bars = new com.google.zxing.oned.EAN13Writer()
                .encode(code, com.google.zxing.BarcodeFormat.EAN_13, Math.min(w, h) * 3 / 5, Math.min(w, h) / 4);
        // NV21: the luminance plane (a light background), then the chroma (grey)
        byte[] frame = new byte[w * h * 3 / 2];
        java.util.Arrays.fill(frame, 0, w * h, (byte) 220);
        java.util.Arrays.fill(frame, w * h, frame.length, (byte) 128);
        // Centres the barcode; for 640×480 and 288×120 it starts at column 176, row 180.
        int left = (w - bars.getWidth()) / 2, top = (h - bars.getHeight()) / 2;
        for (int y = 0; y < bars.getHeight(); y++) {
            // Writes each module into the luminance plane only, at (top + y) * w + left + x, with
            // bars dark (20) and spaces light (235).
            for (int x = 0; x < bars.getWidth(); x++) frame[(top + y) * w + left + x] = bars.get(x, y) ? (byte) 20 : (byte) 235;
        }
        // The shadow passes the frame to the preview callback the scanner registered.
        shadowOf(camera).invokePreviewCallback(frame);
    }
}
