package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.widget.TextView;

import bg.epay.app.activities.epay.phone.AuthUserActivity;
import bg.epay.app.activities.epay.phone.HomeActivity;
import bg.epay.app.activities.epay.phone.NFCSettingsActivity;
import bg.epay.app.hardware.EpayHardware;
import bg.epay.app.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

import stub.device.EpCard;

/** The ePay card over NFC: its settings, the test read, the card as the login key. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EpCard.class)
public class NfcCardTest {

    /** The card's wallet application answers with 4 bytes of header and the 8 bytes of its key. */
    static final byte[] WALLET = {0x01, 0x02, 0x03, 0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88};

    /** A phone with NFC switched on. */
    @Before
    public void phoneWithNfc() {
        DpassTest.freshProcess();
        EpayHardware.deselectNFCImpl();
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        reader().setEnabled(true);
        // NFC is a normal permission: granted on installing
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.NFC);
        EpCard.wallet(WALLET);
    }

    static ShadowNfcAdapter reader() {
        return org.robolectric.shadow.api.Shadow.extract(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication()));
    }

    /** The card is held to the phone while the app reads. */
    static void holdCard() {
        AppDriver.await(() -> reader().isInReaderMode());
        reader().dispatchTagDiscovered(EpCard.tag());
        AppDriver.idle(0);
    }

    static String status(Activity a) {
        return ((TextView) a.findViewById(R.id.lbl_settings_nfc_status)).getText().toString();
    }

    @Test
    public void cardTestAndCardLogin() {
        Activity profile = ProfileTest.openProfile(AppDriver.register("135790"));
        Activity nfc = ProfileTest.tapRow(profile, R.string.set_lbl_use_nfc);
        assertEquals(NFCSettingsActivity.class, nfc.getClass());

        nfc.findViewById(R.id.switch_settings_nfc).performClick();
        assertEquals("Android NFC", status(nfc));
        nfc.findViewById(R.id.btn_settings_nfc_test).performClick();
        assertEquals(nfc.getString(R.string.status_nfc_waiting), status(nfc));
        holdCard();
        assertEquals(nfc.getString(R.string.status_nfc_success), status(nfc));

        // card login: the PIN, then the card seals the login key
        nfc.findViewById(R.id.switch_settings_nfc_login).performClick();
        Activity auth = AppDriver.settle();
        assertEquals(AuthUserActivity.class, auth.getClass());
        AppDriver.typePin(auth, "135790");
        holdCard();
        AppDriver.await(() -> AppDriver.settle() == nfc);
        assertTrue(((android.widget.Switch) nfc.findViewById(R.id.switch_settings_nfc_login)).isChecked());
        nfc.onBackPressed();
        AppDriver.settle();

        // the next login takes the card
        AppDriver.restartProcess();
        EpayHardware.deselectNFCImpl();
        Activity login = AppDriver.launchToLogin();
        login.findViewById(R.id.btn_action_login).performClick();
        assertEquals(AuthUserActivity.class, AppDriver.settle().getClass());
        holdCard();
        AppDriver.await(() -> AppDriver.settle() instanceof HomeActivity);
    }

    /** EpayHardware takes the phone's NFC, and the USB card reader where the phone's NFC can't serve. */
    @Test
    public void providerChoice() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        assertEquals("Android NFC", EpayHardware.getNFCImpl(app).getName());

        // NFC switched off, an ACS reader on the USB port
        reader().setEnabled(false);
        android.hardware.usb.UsbDevice acs = usbReader(app);
        EpayHardware.deselectNFCImpl();
        assertEquals("ACS USB Series", EpayHardware.getNFCImpl(app).getName());

        // no NFC on the phone at all
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
        EpayHardware.deselectNFCImpl();
        assertEquals("ACS USB Series", EpayHardware.getNFCImpl(app).getName());

        // the reader unplugged: nothing serves
        ((org.robolectric.shadows.ShadowUsbManager) org.robolectric.shadow.api.Shadow.extract(app.getSystemService(android.hardware.usb.UsbManager.class))).removeUsbDevice(acs);
        EpayHardware.deselectNFCImpl();
        assertEquals(bg.epay.app.hardware.EpayNFC.Status.ECONFIG, EpayHardware.getNFCImpl(app).initialize());
    }

    /** The settings' debug section reads a card's application chosen by name. */
    @Test
    public void settingsCustomRead() {
        Constants.isDebug = true;
        try {
            Activity settings = SettingsTest.openSettings(AppDriver.register("135790"));
            assertEquals("DM.WALLET.001", ((android.widget.EditText) settings.findViewById(R.id.txf_settings_nfc_test_01)).getText().toString());
            EpCard.APPS.put("A.LOYALTY", new byte[] {0x0a, 0x0b});
            DpassTest.type(settings, R.id.txf_settings_nfc_test_01, "A.LOYALTY");
            settings.findViewById(R.id.btn_settings_nfc_test).performClick();
            holdCard();
            assertTrue(DpassTest.dialogMessage(), DpassTest.dialogMessage().contains("0a 0b 90 00"));
        } finally {
            Constants.isDebug = false;
        }
    }

    /** A phone without NFC reads the card on an ACS reader plugged into its USB port. */
    @Test
    public void usbReaderServesWithoutPhoneNfc() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
        usbReader(app);
        Activity nfc = ProfileTest.tapRow(ProfileTest.openProfile(AppDriver.register("135790")), R.string.set_lbl_use_nfc);
        nfc.findViewById(R.id.switch_settings_nfc).performClick();
        assertEquals("ACS USB Series", status(nfc));
        nfc.findViewById(R.id.btn_settings_nfc_test).performClick();
        AppDriver.idle(0);
        // the system asks the user whether the app may use the reader; the user allows it
        app.sendBroadcast(new android.content.Intent("epay.permission.nfc.usb").putExtra(android.hardware.usb.UsbManager.EXTRA_PERMISSION_GRANTED, true));
        AppDriver.idle(100);
        // the card laid on the reader
        com.acs.smartcard.Reader.setCard(EpCard::answer);
        AppDriver.await(() -> nfc.getString(R.string.status_nfc_success).equals(status(nfc)));
        com.acs.smartcard.Reader.setCard(null);
    }

    static android.hardware.usb.UsbDevice usbReader(android.content.Context app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        android.hardware.usb.UsbDevice acs = org.robolectric.shadow.api.Shadow.newInstanceOf(android.hardware.usb.UsbDevice.class);
        org.robolectric.util.ReflectionHelpers.setField(acs, "mName", "/dev/bus/usb/001/002");
        org.robolectric.util.ReflectionHelpers.setField(acs, "mVendorId", 0x072F);
        android.hardware.usb.UsbManager usb = app.getSystemService(android.hardware.usb.UsbManager.class);
        ((org.robolectric.shadows.ShadowUsbManager) org.robolectric.shadow.api.Shadow.extract(usb)).addOrUpdateUsbDevice(acs, true);
        return acs;
    }
}
