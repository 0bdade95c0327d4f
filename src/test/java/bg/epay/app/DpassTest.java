package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import bg.epay.app.activities.epay.phone.DpassDataFormActivity;
import bg.epay.app.activities.epay.phone.DpassDataListActivity;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stub.device.CameraStandIn;

/** Dpass one-time codes: profiles added by hand or by QR, codes as RFC 6238 gives them, kept encrypted. */
@RunWith(RobolectricTestRunner.class)
public class DpassTest {

    static final String SECRET = "JBSWY3DPEHPK3PXP";

    @Before
    public void freshInstall() {
        freshProcess();
    }

    @Test
    public void profileAddedByHandShowsTotpCodeAndIsKeptEncrypted() {
        AppDriver.useBackend();
        Activity login = AppDriver.launchToLogin();
        login.findViewById(R.id.btn_action_dpass).performClick();
        Activity list = AppDriver.settle();
        assertEquals(DpassDataListActivity.class, list.getClass());

        Activity form = openManualForm(list);
        type(form, R.id.txf_dpass_data_form_name, "Bank");
        // too short, then not Base32 (1, 8 and 9 are not in its alphabet): refused
        for (String bad : new String[] {"JBSWY3DP", "JBSWY3DPEHPK3P18"}) {
            type(form, R.id.txf_dpass_data_form_key, bad);
            form.findViewById(R.id.btn_dpass_data_form_add).performClick();
            assertEquals(form.getString(R.string.error_common_invalid_key_01), dialogMessage());
            dialogButton(DialogInterface.BUTTON_POSITIVE);
        }
        type(form, R.id.txf_dpass_data_form_key, "jbsw y3dp ehpk 3pxp");
        form.findViewById(R.id.btn_dpass_data_form_add).performClick();
        assertEquals(form.getString(R.string.message_dpass_profile_add_01), dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppDriver.settle() == list);

        View row = row(list, R.id.list_dpass_data_list, 0);
        assertEquals("Bank", ((TextView) row.findViewById(R.id.lbl_dpass_data_name)).getText().toString());
        row.findViewById(R.id.layout_dpass_data_view).performClick();
        assertCodeShown(SECRET);

        // kept across restarts, and not in plain text
        AppDriver.restartProcess();
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("EPayMobile", Context.MODE_PRIVATE).getString("profiles", "");
        assertFalse(stored.isEmpty() || stored.contains(SECRET) || stored.contains("Bank"));
        AppDriver.launchToLogin().findViewById(R.id.btn_action_dpass).performClick();
        list = AppDriver.settle();
        row = row(list, R.id.list_dpass_data_list, 0);
        assertEquals("Bank", ((TextView) row.findViewById(R.id.lbl_dpass_data_name)).getText().toString());

        // marked, deleted after the question
        row.findViewById(R.id.layout_dpass_data_select).performClick();
        list.findViewById(R.id.btn_dpass_data_delete).performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, ((ListView) list.findViewById(R.id.list_dpass_data_list)).getAdapter().getCount());
    }

    @Test
    @Config(shadows = {CameraStandIn.Lens.class, CameraStandIn.Preview.class})
    public void profileAddedFromQrCode() {
        AppDriver.useBackend();
        AppDriver.launchToLogin().findViewById(R.id.btn_action_dpass).performClick();
        Activity list = AppDriver.settle();
        CameraStandIn.install();
        CameraStandIn.allow();
        list.findViewById(R.id.action_add).performClick();
        AppDriver.idle(0);
        chooseInDialog(1);
        // a code without a label is refused: back to the list, told the code is invalid
        assertEquals(list, QrScanTest.scan("otpauth://totp?secret=GEZDGNBVGY3TQOJQ"));
        assertEquals(list.getString(R.string.error_common_invalid_qr_01), dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        list.findViewById(R.id.action_add).performClick();
        AppDriver.idle(0);
        chooseInDialog(1);
        // the code held in front of the camera is read: back to the list
        assertEquals(list, QrScanTest.scan("otpauth://totp/Shop:maria@shop.bg?secret=GEZDGNBVGY3TQOJQ&issuer=Shop"));
        assertEquals(list.getString(R.string.message_dpass_profile_add_warn_01, "maria@shop.bg", "Shop"), dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        View row = row(list, R.id.list_dpass_data_list, 0);
        assertEquals("Shop", ((TextView) row.findViewById(R.id.lbl_dpass_data_issuer)).getText().toString());
        row.findViewById(R.id.layout_dpass_data_view).performClick();
        assertCodeShown("GEZDGNBVGY3TQOJQ");
    }

    /** The one-time codes of RFC 6238's SHA-1 test vectors (the 6 low digits of each). */
    @Test
    public void codesFollowRfc6238() {
        String secret = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"; // "12345678901234567890"
        long[] times = {59, 1111111109, 1111111111, 1234567890, 2000000000};
        String[] codes = {"287082", "081804", "050471", "005924", "279037"};
        for (int i = 0; i < times.length; i++) {
            bg.epay.app.utils.Dpass.Code c = bg.epay.app.utils.Dpass.getCode(secret, times[i], 0);
            assertEquals(codes[i], c.toString());
            assertEquals(times[i] - times[i] % 30 + 30, c.getValidTo());
        }
    }

    static Activity openManualForm(Activity list) {
        list.findViewById(R.id.action_add).performClick();
        AppDriver.idle(0);
        chooseInDialog(0);
        Activity form = AppDriver.settle();
        assertEquals(DpassDataFormActivity.class, form.getClass());
        return form;
    }

    /** The code dialog shows the RFC 6238 code of the secret for this time and the end of its window. */
    static void assertCodeShown(String secret) {
        long before = System.currentTimeMillis() / 1000;
        Dialog d = ShadowDialog.getLatestDialog();
        String code = ((TextView) d.findViewById(R.id.lbl_dpass_dialog_code)).getText().toString();
        long after = System.currentTimeMillis() / 1000;
        assertTrue(code, code.equals(totp(secret, before)) || code.equals(totp(secret, after)));
        int progress = ((ProgressBar) d.findViewById(R.id.pgb_dpass_dialog_remaining)).getProgress();
        long left = 30 - before % 30;
        assertTrue(progress + " for " + left, Math.abs(progress - left * 100 / 30) <= 7);
    }

    /** RFC 6238: HMAC-SHA1 of the 30 s step count, dynamic truncation, 6 digits. */
    static String totp(String base32, long seconds) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        java.io.ByteArrayOutputStream key = new java.io.ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        for (char c : base32.toCharArray()) {
            buffer = (buffer << 5) | alphabet.indexOf(c);
            bits += 5;
            if (bits >= 8) {
                key.write(buffer >> (bits - 8) & 0xff);
                bits -= 8;
            }
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.toByteArray(), "HmacSHA1"));
            byte[] h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(seconds / 30).array());
            int o = h[h.length - 1] & 0xf;
            int bin = (h[o] & 0x7f) << 24 | (h[o + 1] & 0xff) << 16 | (h[o + 2] & 0xff) << 8 | (h[o + 3] & 0xff);
            return String.format("%06d", bin % 1000000);
        } catch (java.security.GeneralSecurityException e) {
            throw new AssertionError(e);
        }
    }

    // --- helpers shared by this tests ---

    /** Each test is a fresh install: what the app keeps in memory from an earlier test is dropped. */
    static void freshProcess() {
        AppDriver.dropMemory();
        // the hardware providers: those that this test's application registered (an earlier
        // test's application registered its own in the same lists)
        lastOfEach(bg.epay.app.hardware.EpayHardware.PROVIDERS_FINGERPRINT);
        lastOfEach(bg.epay.app.hardware.EpayHardware.PROVIDERS_NFC);
        lastOfEach(bg.epay.app.hardware.EpayHardware.PROVIDERS_CAMERA);
        bg.epay.app.hardware.EpayHardware.deselectFingerprintImpl();
        bg.epay.app.hardware.EpayHardware.deselectNFCImpl();
        bg.epay.app.hardware.EpayHardware.deselectCameraImpl();
    }

    private static void lastOfEach(java.util.List<?> providers) {
        java.util.Set<Class<?>> seen = new java.util.HashSet<>();
        for (int i = providers.size() - 1; i >= 0; i--) {
            if (!seen.add(providers.get(i).getClass())) providers.remove(i);
        }
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The message of the app's dialog on top. */
    static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("no dialog", d != null && d.isShowing());
        return ((TextView) d.findViewById(R.id.lbl_alert_message)).getText().toString();
    }

    /** Taps a button of the dialog on top. */
    static void dialogButton(int which) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(which).performClick();
        AppDriver.idle(0);
    }

    /** Taps an item of the choice list in the dialog on top. */
    static void chooseInDialog(int position) {
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = findList((ViewGroup) d.getWindow().getDecorView());
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        AppDriver.idle(0);
    }

    private static ListView findList(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v instanceof ListView) return (ListView) v;
            if (v instanceof ViewGroup) {
                ListView l = findList((ViewGroup) v);
                if (l != null) return l;
            }
        }
        return null;
    }

    /** The row of a screen's list at the position, laid out as on screen. */
    static View row(Activity a, int listId, int position) {
        ListView list = a.findViewById(listId);
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }
}
