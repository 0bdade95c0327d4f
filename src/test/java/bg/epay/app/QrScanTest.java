/*
 * Runs the QR scanner against CameraStandIn, which replaces the camera lens and preview. scan
 * waits until the scanner is on top and previewing, then keeps showing the code until another
 * screen takes over, and returns that screen. The tests check where each code type lands, both
 * from the drawer and from the login screen, where codes that need a user wait for the PIN.
 * checkout builds a correctly or wrongly signed Paylogin link from the seed data, while
 * dialogTexts and tapInDialog read and press the dialog on top. Each test installs and allows the
 * camera before registering.
 */
package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import bg.epay.app.activities.epay.QRScanActivity;
import bg.epay.app.activities.epay.phone.ApproverDialogActivity;
import bg.epay.app.activities.epay.phone.AuthUserActivity;
import bg.epay.app.activities.epay.phone.DpassDataListActivity;
import bg.epay.app.activities.epay.phone.LoginActivity;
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

    /** Each test starts the app anew (the stand-in keeps its state within the class). */
    @org.junit.Before
    public void freshStart() {
        AppDriver.restartProcess();
    }

    /** The scanner is open: the user holds the code in front of the camera until it is read. */
    static Activity scan(String code) {
        // Two things must hold before any code is shown: the scanner is on top, and a preview is
        // running on CameraStandIn.
        AppDriver.await(() -> AppDriver.settle() instanceof QRScanActivity && CameraStandIn.previewing() != null);
        Activity scanner = AppDriver.top();
        AppDriver.await(() -> {
            // The code is shown again on every retry until settle reports a screen other than the
            // scanner. On the login screen that screen is the login itself, which is why those
            // calls compare the result with login.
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
        // The match is a substring match over every shown text, so a longer label that contains
        // the part also counts.
        for (String t : AppDriver.shownTexts(a)) if (t.contains(part)) return true;
        return false;
    }

    /** A site's checkout (the merchant Кафе Лале of the seed) as its Paylogin QR code shows it. */
    static String checkout(String invoice, long amount, boolean signed) throws Exception {
        // The seed JSON is named by the stub.backend.data system property, with the default path
        // used when the property is not set.
        com.google.gson.JsonObject seed = com.google.gson.JsonParser.parseString(java.nio.file.Files.readString(
                java.nio.file.Paths.get(System.getProperty("stub.backend.data", "stubs/backend/data.json")))).getAsJsonObject();
        // Only the third entry of users is read. Its merchant object must hold SECRET, or the
        // chain of getters throws.
        String secret = seed.getAsJsonArray("users").get(2).getAsJsonObject().getAsJsonObject("merchant").get("SECRET").getAsString();
        // The payload is four KEY=value lines joined with newlines and Base64-encoded from UTF-8
        // bytes; the encoded text, not the raw lines, is what gets signed.
        String encoded = java.util.Base64.getEncoder().encodeToString(("MIN=M-1701\nINVOICE=" + invoice + "\nAMOUNT=" + amount + "\nDESCR=Поръчка онлайн")
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
        // When signed is false, the key is the literal guess instead of the secret, so the
        // checksum cannot match; the refusal test relies on this.
        mac.init(new javax.crypto.spec.SecretKeySpec((signed ? secret : "guess").getBytes(java.nio.charset.StandardCharsets.UTF_8), "HmacSHA1"));
        StringBuilder checksum = new StringBuilder();
        // Each MAC byte becomes two lowercase hex digits, with a negative byte such as -1 giving
        // ff, so the 20-byte HMAC-SHA1 yields 40 characters.
        for (byte x : mac.doFinal(encoded.getBytes(java.nio.charset.StandardCharsets.UTF_8))) checksum.append(String.format("%02x", x));
        // The encoded payload and both return addresses are URL-encoded, because Base64 may
        // contain plus, slash and equals signs. The checksum is plain hex and goes in as it is.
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
        // Pay is pressed only once the merchant name and the pay button both show.
        AppDriver.await(() -> shows(plg, "Кафе Лале") && plg.findViewById(R.id.btn_paylogin_act_pay).isShown());
        plg.findViewById(R.id.btn_paylogin_act_pay).performClick();
        assertEquals(AuthUserActivity.class, AppDriver.settle().getClass());
        AppDriver.typePin(AppDriver.top(), "135790");

        // processing, then polled until paid
        AppDriver.await(() -> AppDriver.settle() == plg && shows(plg, "Платено"));
        // The result for this checkout is looked up by the same encoded payload that the link
        // carried, re-encoded for the query. Once the checkout is paid, the answer is the ok
        // address built in checkout.
        String encoded = android.net.Uri.parse(code).getQueryParameter("encoded");
        assertEquals("https://shop.example/ok?order=A-7731",
                AppDriver.http(Constants.ENV.apiMobile + "/plg/result?encoded=" + java.net.URLEncoder.encode(encoded, "UTF-8"), null));
    }

    /** The texts of the dialog on top, or none. */
    static java.util.List<String> dialogTexts() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        java.util.List<String> out = new java.util.ArrayList<>();
        // No dialog, or one already dismissed, gives an empty list rather than null.
        if (d == null || !d.isShowing()) return out;
        java.util.List<android.view.View> all = new java.util.ArrayList<>();
        all.add(d.getWindow().getDecorView());
        // The list grows while it is walked, so this is a breadth-first pass over the dialog's
        // views. Only shown TextViews are kept, and buttons count because they are TextViews.
        for (int i = 0; i < all.size(); i++) {
            android.view.View v = all.get(i);
            if (v.isShown() && v instanceof android.widget.TextView) out.add(String.valueOf(((android.widget.TextView) v).getText()));
            if (v instanceof android.view.ViewGroup) for (int j = 0; j < ((android.view.ViewGroup) v).getChildCount(); j++) all.add(((android.view.ViewGroup) v).getChildAt(j));
        }
        return out;
    }

    /** Taps the button of the dialog on top that shows this text. */
    static void tapInDialog(String text) {
        java.util.List<android.view.View> all = new java.util.ArrayList<>();
        all.add(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
        for (int i = 0; i < all.size(); i++) {
            android.view.View v = all.get(i);
            // The first shown TextView whose whole text equals the given text is clicked, in the
            // same breadth-first order, so a title with the same text as a button would be hit
            // first.
            if (v.isShown() && v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) {
                v.performClick();
                AppDriver.idle(0);
                return;
            }
            if (v instanceof android.view.ViewGroup) for (int j = 0; j < ((android.view.ViewGroup) v).getChildCount(); j++) all.add(((android.view.ViewGroup) v).getChildAt(j));
        }
        throw new AssertionError("no " + text + " in " + dialogTexts());
    }

    /** The user goes back to the home screen, closing what is on the way. */
    static void backHome(Activity home) {
        // Each round dismisses any dialog and presses back on the top screen if it is not home.
        // The rounds repeat until home is on top, however many screens were open.
        AppDriver.await(() -> {
            AppDriver.dismissDialog();
            Activity top = AppDriver.settle();
            if (top != home) top.onBackPressed();
            return AppDriver.settle() == home;
        });
    }

    @Test
    public void eachCodeTypeGoesToItsScreenAndOtherCodesAreInvalid() {
        CameraStandIn.install();
        CameraStandIn.allow();
        Activity home = AppDriver.register("135790");

        // a 10-digit code link: its payment
        Activity next = scanFromDrawer(home, "paymentsapp://paymentcode?code=4006001234");
        assertEquals(QuickPaymentActivity.class, next.getClass());
        assertEquals("4006001234", next.getIntent().getStringExtra("quickPaymentFragment.billCode"));
        // The payment code link must open the quick payment with bill type 0; the -1 default makes
        // a missing extra fail the check.
        assertEquals(0, next.getIntent().getByteExtra("quickPaymentFragment.billType", (byte) -1));
        backHome(home);

        // an authenticator profile: offered, then added to Dpass
        next = scanFromDrawer(home, "otpauth://totp/Shop:ivan.petrov?secret=JBFHX9CSUMMI2IFV&issuer=Shop");
        assertEquals(DpassDataListActivity.class, next.getClass());
        // The scan opens the Dpass list with a dialog offering the profile; accepting it shows the
        // added toast and stores one Dpass entry.
        tapInDialog(next.getString(R.string.action_ok_01));
        assertEquals(next.getString(R.string.message_dpass_profile_add_01), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(1, bg.epay.app.data.EpayData.App.DPASSES.size());
        backHome(home);

        // an approver link: home, which shows what the site asks to confirm
        ApproverTest.siteAsks("c-502");
        next = scanFromDrawer(home, "https://pay-portal.example/confirmation?userid=1234567890");
        AppDriver.await(() -> AppDriver.settle() instanceof ApproverDialogActivity && shows(AppDriver.top(), "Спиди"));
        // Denying the approval closes the dialog back to home.
        AppDriver.top().findViewById(R.id.btn_approver_confirm_deny).performClick();
        AppDriver.await(() -> AppDriver.settle() == home);

        // anything else
        next = scanFromDrawer(home, "https://example.org/hello");
        assertEquals(home, next);
        // An unknown link leaves home on top and shows the invalid-QR error dialog.
        assertTrue(dialogTexts().contains(home.getString(R.string.error_common_invalid_qr_01)));
    }

    @Test
    public void codeScannedOnTheLoginScreenRunsAfterTheLogin() throws Exception {
        CameraStandIn.install();
        CameraStandIn.allow();
        AppDriver.register("135790");
        // The restart after registering makes the app open at the login screen with the user still
        // stored.
        AppDriver.restartProcess();
        Activity login = AppDriver.launchToLogin();
        assertEquals(LoginActivity.class, login.getClass());

        // an authenticator profile is added at once, without logging in
        login.findViewById(R.id.btn_action_qr_scan).performClick();
        // The scanner closes back to the login screen, and the authenticator profile is offered
        // there without a PIN.
        assertEquals(login, scan("otpauth://totp/Bank:ivan?secret=KRSXG5CTMVRXEZLU"));
        tapInDialog(login.getString(R.string.action_ok_01));
        assertEquals(login.getString(R.string.message_dpass_profile_add_01), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // a Pay5 code: asked, then the login, then its payment
        login.findViewById(R.id.btn_action_qr_scan).performClick();
        assertEquals(login, scan("epaybg://pay5?code=5550001112"));
        // The warning names the scanned code through the string's format argument.
        assertTrue(dialogTexts().contains(login.getString(R.string.message_pay5_payment_warn_01, "5550001112")));
        tapInDialog(login.getString(R.string.action_ok_01));
        assertEquals(AuthUserActivity.class, AppDriver.settle().getClass());
        AppDriver.typePin(AppDriver.top(), "135790");
        AppDriver.await(() -> AppDriver.settle() instanceof QuickPaymentActivity && shows(AppDriver.top(), "Кафе Лале"));

        // a site's checkout: asked, then the login, then the checkout
        AppDriver.restartProcess();
        Activity again = AppDriver.launchToLogin();
        again.findViewById(R.id.btn_action_qr_scan).performClick();
        assertEquals(again, scan(checkout("A-7740", 1500, true)));
        tapInDialog(again.getString(R.string.action_ok_01));
        // After the OK, the PIN screen is taken to be on top without an assertion, and the right
        // PIN then leads to the checkout.
        AppDriver.settle();
        AppDriver.typePin(AppDriver.top(), "135790");
        AppDriver.await(() -> AppDriver.settle() instanceof PayloginActivity && shows(AppDriver.top(), "Кафе Лале"));
    }

    @Test
    public void payloginWhoseChecksumDoesNotMatchIsRefused() throws Exception {
        CameraStandIn.install();
        CameraStandIn.allow();
        Activity home = AppDriver.register("135790");
        Activity plg = scanFromDrawer(home, checkout("A-7732", 990, false));
        assertEquals(PayloginActivity.class, plg.getClass());
        // A mismatched checksum shows the invalid data error, and the pay button never becomes
        // visible.
        AppDriver.await(() -> dialogTexts().contains("Невалидни данни или контролна сума на плащането"));
        assertTrue(!plg.findViewById(R.id.btn_paylogin_act_pay).isShown());
    }
}
