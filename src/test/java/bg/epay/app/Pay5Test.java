package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import bg.epay.app.activities.epay.QRScanActivity;
import bg.epay.app.activities.epay.phone.MercTerminalActivity;
import bg.epay.app.activities.epay.phone.Pay5LoyalActivity;
import bg.epay.app.activities.epay.phone.QuickPaymentActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stub.device.CameraStandIn;

/**
 * Pay5: a customer pays the QR that a merchant's terminal shows, or shows his own identification QR
 * that the terminal scans; the merchant's terminal takes the payment and follows it until it is paid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStandIn.Lens.class, CameraStandIn.Preview.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Pay5Test {

    /** Each test starts the app anew (the stand-in keeps its state within the class). */
    @org.junit.Before
    public void freshStart() {
        AppDriver.restartProcess();
    }

    static boolean shows(Activity a, String part) {
        for (String s : AppDriver.shownTexts(a)) if (s.contains(part)) return true;
        return false;
    }

    /** What another phone's camera reads from the QR code on this screen. */
    static String readQr(ImageView view) {
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
        } catch (Exception e) {
            throw new AssertionError("no QR code on the screen", e);
        }
    }

    /** Taps the row of a list that shows this text. */
    static void tapRow(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof ViewGroup && shows((ViewGroup) row, text)) {
                row.performClick();
                AppDriver.idle(0);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    static boolean shows(ViewGroup group, String part) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof android.widget.TextView && String.valueOf(((android.widget.TextView) v).getText()).contains(part)) return true;
            if (v instanceof ViewGroup && shows((ViewGroup) v, part)) return true;
        }
        return false;
    }

    @Test
    public void customerPaysTheTerminalsQr() {
        CameraStandIn.install();
        CameraStandIn.allow();
        Activity home = AppDriver.register("135790");
        home.findViewById(R.id.nav_pay5_pay).performClick();
        Activity loyal = AppDriver.settle();
        assertEquals(Pay5LoyalActivity.class, loyal.getClass());

        // the terminal of the seed shows its open payment (12.50) as epaybg://pay5?code=REF
        loyal.findViewById(R.id.btn_pay5_loyal_identify_scan).performClick();
        QrScanTest.scan("epaybg://pay5?code=5550001112");
        // the code is checked with the server, then its payment opens
        AppDriver.await(() -> AppDriver.settle() instanceof QuickPaymentActivity);
        Activity quick = AppDriver.top();
        AppDriver.await(() -> shows(quick, "Кафе Лале") && shows(quick, "12.50"));

        tapRow(quick.findViewById(R.id.list_quick_payment_payins), "Микросметка");
        quick.findViewById(R.id.btn_quick_payment_pay).performClick();
        // processing, then the state is asked until it is paid
        AppDriver.await(() -> shows(quick, "Платено"));
        // the merchant's reward on it: 2% of 12.50
        assertTrue(shows(quick, "0.25"));
    }

    /** Taps the entry of the choice dialog on top that shows this text. */
    static void choose(String text) {
        AppDriver.idle(0);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        List<View> all = new ArrayList<>();
        all.add(dialog.getWindow().getDecorView());
        for (int i = 0; i < all.size(); i++) {
            View v = all.get(i);
            if (v instanceof android.widget.ListView) {
                android.widget.ListView list = (android.widget.ListView) v;
                for (int j = 0; j < list.getChildCount(); j++) {
                    if (list.getChildAt(j) instanceof ViewGroup && shows((ViewGroup) list.getChildAt(j), text)) {
                        list.performItemClick(list.getChildAt(j), j, list.getItemIdAtPosition(j));
                        AppDriver.idle(0);
                        return;
                    }
                }
            }
            if (v instanceof ViewGroup) for (int j = 0; j < ((ViewGroup) v).getChildCount(); j++) all.add(((ViewGroup) v).getChildAt(j));
        }
        throw new AssertionError("no choice " + text);
    }

    static void type(Activity a, int field, String text) {
        ((android.widget.EditText) a.findViewById(field)).setText(text);
        AppDriver.idle(0);
    }

    @Test
    public void terminalScansTheCustomersIdQrAndTakesThePaymentWithPoints() {
        CameraStandIn.install();
        CameraStandIn.allow();
        // the customer's phone shows his identification QR, valid for a while
        Activity home = AppDriver.register("135790");
        home.findViewById(R.id.nav_pay5_pay).performClick();
        Activity loyal = AppDriver.settle();
        loyal.findViewById(R.id.btn_pay5_loyal_identify_qr).performClick();
        AppDriver.await(() -> loyal.findViewById(R.id.img_pay5_loyal_identify_qr).isShown());
        assertTrue(loyal.findViewById(R.id.lbl_pay5_loyal_identify_expire).isShown());
        String idCode = readQr(loyal.findViewById(R.id.img_pay5_loyal_identify_qr));
        // hidden and shown again: the same code, kept until it expires (the stand-in gives a new one each time)
        loyal.findViewById(R.id.img_pay5_loyal_identify_qr).performClick();
        AppDriver.await(() -> loyal.findViewById(R.id.btn_pay5_loyal_identify_qr).isShown());
        loyal.findViewById(R.id.btn_pay5_loyal_identify_qr).performClick();
        AppDriver.await(() -> loyal.findViewById(R.id.img_pay5_loyal_identify_qr).isShown());
        assertEquals(idCode, readQr(loyal.findViewById(R.id.img_pay5_loyal_identify_qr)));

        // the merchant's phone: amount and invoice, then the customer's QR through the front camera
        AppDriver.anotherPhone();
        Activity merchant = AppDriver.registerAs("kafe.lale", "Demo-3579", "246813");
        merchant.findViewById(R.id.nav_merc_term).performClick();
        Activity term = AppDriver.settle();
        assertEquals(MercTerminalActivity.class, term.getClass());
        type(term, R.id.txf_merc_term_amount, "20.00");
        type(term, R.id.txf_merc_term_invoice, "Маса 4");
        term.findViewById(R.id.btn_merc_term_confirm_pay).performClick();
        choose(term.getString(R.string.action_pay5_scan_qr_01));
        AppDriver.await(() -> AppDriver.settle() instanceof QRScanActivity && CameraStandIn.previewing() != null);
        assertEquals(1, CameraStandIn.previewingId());
        QrScanTest.scan(idCode);

        // the customer's points (5.00) are less than the amount: a part is paid with them
        AppDriver.await(() -> AppDriver.settle() == term && org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        choose(term.getString(R.string.action_pay5_pay_partial_01));
        assertTrue(term.findViewById(R.id.txf_merc_term_voucher).isShown());
        type(term, R.id.txf_merc_term_voucher, "3.00");
        term.findViewById(R.id.btn_merc_term_confirm_pay).performClick();
        // to pay 17.00, the customer gets 2% of it back
        AppDriver.await(() -> ((android.widget.TextView) term.findViewById(R.id.lbl_merc_term_total)).getText().toString().contains("17.00")
                && term.findViewById(R.id.lbl_merc_term_reward).isShown());
        assertTrue(((android.widget.TextView) term.findViewById(R.id.lbl_merc_term_reward)).getText().toString().contains("0.34"));
        term.findViewById(R.id.btn_merc_term_confirm_pay).performClick();
        AppDriver.await(() -> shows(term, "Платено"));
    }

    /** The merchant's terminal shows a payment QR for the amount; what it encodes. */
    static String terminalShowsQr(Activity term, String amount) {
        type(term, R.id.txf_merc_term_amount, amount);
        term.findViewById(R.id.btn_merc_term_confirm_pay).performClick();
        choose(term.getString(R.string.action_pay5_show_qr_01));
        AppDriver.await(() -> term.findViewById(R.id.img_merc_term_qr).isShown());
        return readQr(term.findViewById(R.id.img_merc_term_qr));
    }

    @Test
    public void terminalsQrOpensItsPaymentForTheCustomerAndAClosedOneIsRefused() {
        CameraStandIn.install();
        CameraStandIn.allow();
        Activity merchant = AppDriver.registerAs("kafe.lale", "Demo-3579", "246813");
        merchant.findViewById(R.id.nav_merc_term).performClick();
        Activity term = AppDriver.settle();
        String closed = terminalShowsQr(term, "8.40");
        assertTrue(closed.startsWith("epaybg://pay5?code="));
        // awaited (polled) while no customer pays; the merchant cancels it
        AppDriver.await(() -> term.findViewById(R.id.layout_merc_term_status).isShown());
        term.findViewById(R.id.layout_merc_term_status).performClick();
        QrScanTest.tapInDialog(term.getString(R.string.action_ok_01));
        AppDriver.await(() -> !term.findViewById(R.id.img_merc_term_qr).isShown() && term.findViewById(R.id.btn_merc_term_confirm_pay).isShown());
        String open = terminalShowsQr(term, "8.40");

        // the customer's phone
        AppDriver.anotherPhone();
        Activity home = AppDriver.register("135790");
        home.findViewById(R.id.nav_pay5_pay).performClick();
        Activity loyal = AppDriver.settle();
        loyal.findViewById(R.id.btn_pay5_loyal_identify_scan).performClick();
        assertEquals(loyal, QrScanTest.scan(closed));
        AppDriver.await(() -> QrScanTest.dialogTexts().contains("Няма отворено плащане с този код"));
        AppDriver.dismissDialog();

        // the open one opens its payment (paid as in customerPaysTheTerminalsQr)
        loyal.findViewById(R.id.btn_pay5_loyal_identify_scan).performClick();
        QrScanTest.scan(open);
        AppDriver.await(() -> AppDriver.settle() instanceof QuickPaymentActivity && shows(AppDriver.top(), "Кафе Лале") && shows(AppDriver.top(), "8.40"));
    }
}
