/*
 * Exercises the fingerprint settings and fingerprint login against Robolectric's fingerprint,
 * keyguard and biometric shadows. Setup marks the hardware present, enrols one finger, makes the
 * keyguard secure and grants the permissions. The tests then enable fingerprints from the profile,
 * run a test scan, seal the login key through the PIN screen and log in by finger after a process
 * restart. providerChoice changes the shadows and the static Device.FLAGS step by step. Before
 * each getFingerprintImpl it calls EpayHardware.deselectFingerprintImpl, so the provider is chosen
 * again from the current state instead of reusing an earlier choice.
 */
package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.Switch;
import android.widget.TextView;

import bg.epay.app.activities.epay.phone.AuthUserActivity;
import bg.epay.app.activities.epay.phone.FingerprintsActivity;
import bg.epay.app.activities.epay.phone.HomeActivity;
import bg.epay.app.hardware.EpayHardware;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** Fingerprint settings and the fingerprint in the PIN dialog, on Robolectric's sensor. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintsTest {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static FingerprintManager sensor() {
        return app().getSystemService(FingerprintManager.class);
    }

    /**
     * Robolectric shadow of the platform FingerprintManager; the tests drive hardware presence,
     * enrolment and scan results through it.
     */
    static org.robolectric.shadows.ShadowFingerprintManager finger() {
        return org.robolectric.shadow.api.Shadow.extract(sensor());
    }

    /** A phone with a fingerprint sensor, a finger enrolled and a screen lock. */
    @Before
    public void phoneWithSensor() {
        // The process reset comes first, so the hardware and sensor settings below are applied to
        // the fresh state and not wiped by it.
        DpassTest.freshProcess();
        stub.device.AndroidKeyStore.install();
        // Drops any provider chosen by an earlier test, so the first lookup sees this sensor
        // setup.
        EpayHardware.deselectFingerprintImpl();
        finger().setIsHardwareDetected(true);
        finger().setDefaultFingerprints(1);
        shadowOf(app().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT, Manifest.permission.USE_BIOMETRIC);
    }

    /**
     * Status label of the fingerprint settings screen; the test scan below moves it from the
     * waiting text to the success text.
     */
    static String status(Activity a) {
        return ((TextView) a.findViewById(R.id.lbl_settings_fingerprints_status)).getText().toString();
    }

    @Test
    public void fingerprintForConfirmationsAndLogin() {
        Activity profile = ProfileTest.openProfile(AppDriver.register("135790"));
        Activity fp = ProfileTest.tapRow(profile, R.string.set_lbl_use_fingerprint);
        assertEquals(FingerprintsActivity.class, fp.getClass());

        // The master switch is turned on first; afterwards the status label shows the chosen
        // provider's name.
        fp.findViewById(R.id.switch_settings_fingerprints).performClick();
        assertEquals("Android Fingerprint", status(fp));
        fp.findViewById(R.id.switch_settings_fingerprints_confirm).performClick();

        // a test scan
        fp.findViewById(R.id.btn_settings_fingerprints_test).performClick();
        assertEquals(fp.getString(R.string.status_fingerprint_waiting), status(fp));
        finger().authenticationSucceeds();
        // Idling the main looper lets the scan result reach the screen before the label is read.
        AppDriver.idle(0);
        assertEquals(fp.getString(R.string.status_fingerprint_success), status(fp));

        // login with the fingerprint: the PIN, then the finger seals the login key
        fp.findViewById(R.id.switch_settings_fingerprints_login).performClick();
        Activity auth = AppDriver.settle();
        assertEquals(AuthUserActivity.class, auth.getClass());
        AppDriver.typePin(auth, "135790");
        // The scan is sent only once the PIN has been accepted and the screen prompts for the
        // finger.
        AppDriver.await(() -> ((TextView) auth.findViewById(R.id.lbl_auth_action)).getText().toString()
                .equals(auth.getString(R.string.input_fingerprint_01)));
        finger().authenticationSucceeds();
        AppDriver.await(() -> AppDriver.settle() == fp);
        // The toast confirms the login key was created; the checked switch below confirms the
        // setting was kept.
        assertEquals(fp.getString(R.string.message_fingerprint_create_success), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(((android.widget.Switch) fp.findViewById(R.id.switch_settings_fingerprints_login)).isChecked());
        fp.onBackPressed();
        AppDriver.settle();

        // the next login: the PIN dialog takes the finger
        AppDriver.restartProcess();
        // The selection is dropped again after the restart, as in setup, so the new process picks
        // its provider from the sensor shadow.
        EpayHardware.deselectFingerprintImpl();
        Activity login = AppDriver.launchToLogin();
        login.findViewById(R.id.btn_action_login).performClick();
        Activity pin = AppDriver.settle();
        assertEquals(AuthUserActivity.class, pin.getClass());
        // Lets the PIN screen start listening before the scan is delivered.
        AppDriver.idle(0);
        finger().authenticationSucceeds();
        AppDriver.await(() -> AppDriver.settle() instanceof HomeActivity);
    }

    /**
     * Cancels the login-key PIN with back and dismisses the dialog that follows, then turns the
     * master switch off. After a second in the background the settings screen is still on top and
     * the master switch is still off.
     */
    @Test
    public void masterSwitchStaysOffAfterACancelledLoginKey() {
        Activity fp = ProfileTest.tapRow(ProfileTest.openProfile(AppDriver.register("135790")), R.string.set_lbl_use_fingerprint);
        fp.findViewById(R.id.switch_settings_fingerprints).performClick();
        fp.findViewById(R.id.switch_settings_fingerprints_login).performClick();
        assertEquals(AuthUserActivity.class, AppDriver.settle().getClass());
        assertEquals(fp, AppDriver.pressBack());
        assertTrue(AppDriver.dismissDialog());
        fp.findViewById(R.id.switch_settings_fingerprints).performClick();
        assertEquals(fp, AppDriver.backgroundFor(1000));
        assertFalse(((Switch) fp.findViewById(R.id.switch_settings_fingerprints)).isChecked());
    }

    /** EpayHardware takes the first provider that is ready, in the order the application registered them. */
    @Test
    public void providerChoice() {
        // Grants the install-time permissions before any provider is asked for.
        AppDriver.grantInstallPermissions();
        // the platform biometric only when the user prefers it
        assertEquals("Android Fingerprint", EpayHardware.getFingerprintImpl(app()).getName());
        // Sets the low bit of the static Device.FLAGS, the preference described above. It is
        // cleared again with &= ~1 further down, so the later checks see it unset.
        bg.epay.app.data.EpayData.Device.FLAGS |= 1;
        EpayHardware.deselectFingerprintImpl();
        ((org.robolectric.shadows.ShadowBiometricManager) org.robolectric.shadow.api.Shadow.extract(app().getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        assertEquals("Android Biometric", EpayHardware.getFingerprintImpl(app()).getName());
        // a biometric that can't authenticate yields to the fingerprint manager
        ((org.robolectric.shadows.ShadowBiometricManager) org.robolectric.shadow.api.Shadow.extract(app().getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        EpayHardware.deselectFingerprintImpl();
        assertEquals("Android Fingerprint", EpayHardware.getFingerprintImpl(app()).getName());
        bg.epay.app.data.EpayData.Device.FLAGS &= ~1;
        // no finger enrolled: still the fingerprint manager, as the best fallback, which reports it
        finger().setDefaultFingerprints(0);
        EpayHardware.deselectFingerprintImpl();
        assertEquals("Android Fingerprint", EpayHardware.getFingerprintImpl(app()).getName());
        // With zero fingers enrolled, the fingerprint provider is still the one chosen, and its
        // initialize returns ESECURE.
        assertEquals(bg.epay.app.hardware.EpayFingerprint.Status.ESECURE, EpayHardware.getFingerprintImpl(app()).initialize());
        // no sensor of the platform: Samsung Pass where it has a finger, else nothing
        finger().setIsHardwareDetected(false);
        // Registers a finger with the SpassFingerprint library and grants its permission, so that
        // with the platform sensor gone the Spass provider is picked.
        com.samsung.android.sdk.pass.SpassFingerprint.registerFinger(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.samsung.android.providers.context.permission.WRITE_USE_APP_FEATURE_SURVEY");
        EpayHardware.deselectFingerprintImpl();
        assertEquals("Samsung S Pass", EpayHardware.getFingerprintImpl(app()).getName());
        com.samsung.android.sdk.pass.SpassFingerprint.registerFinger(false);
        EpayHardware.deselectFingerprintImpl();
        // With no platform sensor and no Spass finger, the chosen provider's initialize returns
        // EHARDWARE.
        assertEquals(bg.epay.app.hardware.EpayFingerprint.Status.EHARDWARE, EpayHardware.getFingerprintImpl(app()).initialize());
    }
}
