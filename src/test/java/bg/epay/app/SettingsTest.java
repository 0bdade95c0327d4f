/*
 * Checks the settings screen under Robolectric: the stored lock delay and animation choice, the
 * screenshot switch that sets or clears FLAG_SECURE on the window, and the debug section. Each
 * test starts a fresh process with debug mode on, registers, and opens settings from home's
 * drawer. The debug test also posts a test notification and runs the fiscal printer service, then
 * talks to it over a local socket with the fiscal Protocol. The static fields that the tests
 * change are set back after each test, since they live on in the JVM between tests.
 */
package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.WindowManager;
import android.widget.Spinner;
import android.widget.Switch;

import bg.epay.app.activities.epay.phone.HomeActivity;
import bg.epay.app.activities.epay.phone.SettingsActivity;
import bg.epay.app.hardware.fiscal.datecs.Protocol;
import bg.epay.app.utils.Constants;

import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings screen: lock delay, animations, screenshots; the debug section outside production. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void debugBuild() {
        // Clears what earlier tests left in memory, as after the app's process ends.
        DpassTest.freshProcess();
        // the settings entry of the drawer is there in debug builds
        Constants.isDebug = true;
    }

    @After
    public void releaseBuild() {
        // Restores the statics the debug section changes, so a later test sees release defaults.
        Constants.isDebug = false;
        Constants.testFlags = 0;
        bg.epay.app.utils.Common.Currency.DEFAULT = "BGN";
    }

    static Activity openSettings(Activity home) {
        // The drawer's settings entry is looked up on home directly; it exists only while debug
        // mode is on.
        home.findViewById(R.id.nav_settings).performClick();
        Activity settings = AppDriver.settle();
        assertEquals(SettingsActivity.class, settings.getClass());
        return settings;
    }

    @Test
    public void settingsAreKeptAndScreenshotsFollow() {
        Activity home = AppDriver.register("135790");
        Activity settings = openSettings(home);
        Spinner delay = settings.findViewById(R.id.spinner_settings_lock_delay);
        // The spinner starts at position 4, the default, before anything is chosen.
        assertEquals(4, delay.getSelectedItemPosition()); // 30 s, the default
        delay.setSelection(1); // 5 s
        settings.findViewById(R.id.switch_settings_animations).performClick();
        // Turning off the screenshot switch sets FLAG_SECURE on the screens' windows, checked once
        // back on home.
        settings.findViewById(R.id.switch_settings_screenshots).performClick();
        settings.onBackPressed();
        // Back from settings returns the same home instance, whose window is then checked.
        assertTrue(AppDriver.settle() == home);
        assertTrue((home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        settings = openSettings(home);
        settings.findViewById(R.id.switch_settings_screenshots).performClick();
        settings.onBackPressed();
        AppDriver.settle();
        // Toggling the switch again clears the flag on home's window.
        assertEquals(0, home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

        // after a restart and a login, the user's settings are as left
        AppDriver.restartProcess();
        Activity login = AppDriver.launchToLogin();
        login.findViewById(R.id.btn_action_login).performClick();
        AppDriver.settle();
        // The login after the restart uses the PIN set at registration, so the settings are read
        // back for the same user.
        AppDriver.typePin(AppDriver.top(), "135790");
        AppDriver.await(() -> AppDriver.settle() instanceof HomeActivity);
        settings = openSettings(AppDriver.top());
        // The lock delay comes back at position 1 and animations stay off, so both were stored for
        // the user.
        assertEquals(1, ((Spinner) settings.findViewById(R.id.spinner_settings_lock_delay)).getSelectedItemPosition());
        assertFalse(((Switch) settings.findViewById(R.id.switch_settings_animations)).isChecked());
    }

    @Test
    public void debugSectionOutsideProduction() throws Exception {
        Activity home = AppDriver.register("135790");
        Activity settings = openSettings(home);
        // This switch and the currency field take effect only once settings is left, as checked
        // further down.
        settings.findViewById(R.id.switch_settings_test_02).performClick();
        DpassTest.type(settings, R.id.txf_settings_test_01, "EUR");

        // a test notification, which opens the pending bills
        settings.findViewById(R.id.btn_settings_notification_display_test).performClick();
        NotificationManager nm = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test notification is looked up under id 900, the id the button posts it with.
        Notification n = shadowOf(nm).getNotification(900);
        // Its content intent opens the app's pending-payments link.
        assertEquals("epaybg://pending", shadowOf(n.contentIntent).getSavedIntent().getDataString());

        // the fiscal printer: a cash register on the network asks it for its diagnostic
        settings.findViewById(R.id.btn_settings_fiscal_messages_test).performClick();
        // The service reports its start with a toast; the test waits for it before connecting.
        AppDriver.await(() -> "fiscal onStart".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // a cash register that connects and hangs up at once: the next one is still answered
        AppDriver.await(() -> {
            // The first successful connection is closed at once, which also waits until the port
            // accepts connections.
            try { new Socket("127.0.0.1", 9999).close(); return true; } catch (java.io.IOException e) { return false; }
        });
        Object[] answer = null;
        // Tries up to 50 times, sleeping 100 ms after each refused connection, so the loop ends
        // even if the service never answers.
        for (int i = 0; answer == null && i < 50; i++) {
            try (Socket s = new Socket("127.0.0.1", 9999)) {
                // A read timeout of five seconds keeps a silent server from hanging the test.
                s.setSoTimeout(5000);
                // A diagnostic request is packed with 33 as its first field and no data.
                Protocol.writeMessage(s.getOutputStream(), Protocol.packMessage((short) 33, Protocol.CMD_DIAGNOSTIC, null, null));
                answer = Protocol.unpackMessage(Protocol.readMessage(s.getInputStream()));
            } catch (java.net.ConnectException e) {
                Thread.sleep(100);
            }
        }
        // The answer must echo the 33 sent and the diagnostic command.
        assertEquals(33, ((Number) answer[0]).intValue());
        assertEquals(Protocol.CMD_DIAGNOSTIC, answer[1]);
        // The diagnostic text must begin with EPAY and a comma; the full text goes into the
        // failure message.
        assertTrue(String.valueOf(answer[2]), String.valueOf(answer[2]).startsWith("EPAY,"));
        // the same button stops it
        settings.findViewById(R.id.btn_settings_fiscal_messages_test).performClick();
        // A second press of the same button stops the service, confirmed by its finish toast.
        AppDriver.await(() -> "fiscal onFinish".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));

        // debug turned off: the next screen's drawer offers no settings
        settings.findViewById(R.id.switch_settings_debug).performClick();
        settings.onBackPressed();
        assertTrue(AppDriver.settle() == home);
        // Leaving settings applies the test switch as testFlags 2 and the typed currency as the
        // default.
        assertEquals(2, Constants.testFlags);
        assertEquals("EUR", bg.epay.app.utils.Common.Currency.DEFAULT);
        Activity history = InstrumentsTest.menu(home, Constants.Navigation.HISTORY);
        // With debug now off, the history screen's drawer has the profile entry but no settings
        // entry.
        assertTrue(history.findViewById(R.id.nav_profile) != null && history.findViewById(R.id.nav_settings) == null);
    }
}
