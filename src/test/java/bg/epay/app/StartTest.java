package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;

import bg.epay.app.activities.epay.StartActivity;
import bg.epay.app.activities.epay.phone.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The start job: the launcher shows the splash and, with no stored user, hands on to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherReachesLoginScreen() {
        Activity splash = AppDriver.launch();
        assertEquals(StartActivity.class, splash.getClass());
        assertNotNull(splash.findViewById(R.id.layout_splash_loading));

        AppDriver.idle(1000);
        // this host has no Google Play services: the app shows Google's dialog, the user closes it
        assertTrue(AppDriver.dismissDialog());

        Activity login = AppDriver.next(splash);
        assertNotNull(login);
        assertEquals(LoginActivity.class, login.getClass());
        assertTrue(login.findViewById(R.id.btn_action_register).isShown());
    }

    @Test
    public void leavingTheSplashEarlyOpensTheLoginScreenOnce() {
        Activity splash = AppDriver.launch();
        AppDriver.backgroundFor(300);
        AppDriver.idle(1000);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss();
        AppDriver.idle(0);

        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
