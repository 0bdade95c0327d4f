package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import bg.epay.app.activities.epay.QRScanActivity;
import bg.epay.app.activities.epay.phone.QuickPaymentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stub.device.CameraStandIn;

/**
 * Scanning a QR code with the camera (the drawer's "scan QR", the login screen's QR button): the
 * camera's preview frames are decoded inside the scan frame and the code goes where its type says.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStandIn.Lens.class, CameraStandIn.Preview.class})
public class QrScanTest {

    /** The scanner is open: the user holds the code in front of the camera until it is read. */
    static Activity scan(String code) {
        AppDriver.await(() -> AppDriver.settle() instanceof QRScanActivity && CameraStandIn.previewing() != null);
        Activity scanner = AppDriver.top();
        AppDriver.await(() -> {
            CameraStandIn.showQr(code);
            return AppDriver.settle() != scanner;
        });
        return AppDriver.top();
    }

    /** The drawer's "scan QR" item. */
    static Activity scanFromDrawer(Activity screen, String code) {
        screen.findViewById(R.id.nav_scan_qr).performClick();
        return scan(code);
    }

    @Test
    public void drawerScanOpensPay5PaymentOfTheCode() {
        CameraStandIn.install();
        CameraStandIn.allow();
        Activity home = AppDriver.register("135790");

        Activity next = scanFromDrawer(home, "epaybg://pay5?code=5550001112");
        assertEquals(QuickPaymentActivity.class, next.getClass());
        assertEquals("5550001112", next.getIntent().getStringExtra("quickPaymentFragment.billCode"));
        // the scanner let the camera go
        assertNull(CameraStandIn.previewing());
    }
}
