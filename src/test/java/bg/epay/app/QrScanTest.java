package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import bg.epay.app.activities.epay.QRScanActivity;
import bg.epay.app.activities.epay.phone.AuthUserActivity;
import bg.epay.app.activities.epay.phone.PayloginActivity;
import bg.epay.app.activities.epay.phone.QuickPaymentActivity;
import bg.epay.app.utils.Constants;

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

    static boolean shows(Activity a, String part) {
        for (String t : AppDriver.shownTexts(a)) if (t.contains(part)) return true;
        return false;
    }

    /** A site's checkout (the merchant Кафе Лале of the seed) as its Paylogin QR code shows it. */
    static String checkout(String invoice, long amount, boolean signed) throws Exception {
        com.google.gson.JsonObject seed = com.google.gson.JsonParser.parseString(java.nio.file.Files.readString(
                java.nio.file.Paths.get(System.getProperty("stub.backend.data", "stubs/backend/data.json")))).getAsJsonObject();
        String secret = seed.getAsJsonArray("users").get(2).getAsJsonObject().getAsJsonObject("merchant").get("SECRET").getAsString();
        String encoded = java.util.Base64.getEncoder().encodeToString(("MIN=M-1701\nINVOICE=" + invoice + "\nAMOUNT=" + amount + "\nDESCR=Поръчка онлайн")
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
        mac.init(new javax.crypto.spec.SecretKeySpec((signed ? secret : "guess").getBytes(java.nio.charset.StandardCharsets.UTF_8), "HmacSHA1"));
        StringBuilder checksum = new StringBuilder();
        for (byte x : mac.doFinal(encoded.getBytes(java.nio.charset.StandardCharsets.UTF_8))) checksum.append(String.format("%02x", x));
        return "epaybg://plg?encoded=" + java.net.URLEncoder.encode(encoded, "UTF-8") + "&checksum=" + checksum
                + "&url_ok=" + java.net.URLEncoder.encode("https://shop.example/ok?order=" + invoice, "UTF-8")
                + "&url_cancel=" + java.net.URLEncoder.encode("https://shop.example/cancel?order=" + invoice, "UTF-8");
    }

    @Test
    public void scannedPayloginIsPaidWithThePinAndTheSiteGoesOnToItsOkUrl() throws Exception {
        CameraStandIn.install();
        CameraStandIn.allow();
        Activity home = AppDriver.register("135790");
        String code = checkout("A-7731", 2390, true);

        Activity plg = scanFromDrawer(home, code);
        assertEquals(PayloginActivity.class, plg.getClass());
        AppDriver.await(() -> shows(plg, "Кафе Лале") && plg.findViewById(R.id.btn_paylogin_act_pay).isShown());
        plg.findViewById(R.id.btn_paylogin_act_pay).performClick();
        assertEquals(AuthUserActivity.class, AppDriver.settle().getClass());
        AppDriver.typePin(AppDriver.top(), "135790");

        // processing, then polled until paid
        AppDriver.await(() -> AppDriver.settle() == plg && shows(plg, "Платено"));
        String encoded = android.net.Uri.parse(code).getQueryParameter("encoded");
        assertEquals("https://shop.example/ok?order=A-7731",
                AppDriver.http(Constants.ENV.apiMobile + "/plg/result?encoded=" + java.net.URLEncoder.encode(encoded, "UTF-8"), null));
    }
}
