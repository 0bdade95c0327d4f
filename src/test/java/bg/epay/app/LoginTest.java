/*
 * Runs a stored user through the login screen's PIN flow, first with a wrong PIN and then with the
 * right one. The process restart in between drops the session, so login has to go through
 * AuthUserActivity.
 */
package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import bg.epay.app.activities.epay.phone.AuthUserActivity;
import bg.epay.app.activities.epay.phone.HomeActivity;
import bg.epay.app.activities.epay.phone.LoginActivity;
import bg.epay.app.data.EpayData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Logs in with the PIN: the login screen's PIN dialog; a wrong PIN is refused by the server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void storedUserLogsInWithPin() {
        AppDriver.register("135790");
        AppDriver.restartProcess();

        // launchToLogin starts from the launcher; the process restart above leaves no session.
        Activity login = AppDriver.launchToLogin();
        assertEquals(LoginActivity.class, login.getClass());
        assertTrue(login.findViewById(R.id.btn_action_login).isShown());

        // a wrong PIN decrypts to a garbled token, which the server refuses
        login.findViewById(R.id.btn_action_login).performClick();
        assertEquals(AuthUserActivity.class, AppDriver.settle().getClass());
        AppDriver.typePin(AppDriver.top(), "246802");
        // Waits until control is back on the same login instance and a dialog has been closed,
        // which means the refusal has been shown.
        AppDriver.await(() -> AppDriver.settle() == login && AppDriver.dismissDialog());
        // A refused login leaves no user data behind.
        assertNull(EpayData.User.INFO);

        // The same login instance is reused, so the refusal must leave it ready for a second
        // attempt.
        login.findViewById(R.id.btn_action_login).performClick();
        AppDriver.settle();
        AppDriver.typePin(AppDriver.top(), "135790");
        AppDriver.await(() -> AppDriver.settle() instanceof HomeActivity);
        assertNotNull(EpayData.User.INFO);
    }
}
