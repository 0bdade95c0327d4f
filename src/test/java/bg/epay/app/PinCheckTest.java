/*
 * Drives the PIN prompt that payments open. askPin asks the given screen for a PIN entry through
 * its fragment-request hook and returns the prompt then on top. The test checks that the right PIN
 * returns RESULT_OK to the screen that asked, and that three wrong entries in a row end on the
 * login screen with the user data cleared.
 */
package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import bg.epay.app.activities.EpayActivity;
import bg.epay.app.activities.epay.phone.AuthUserActivity;
import bg.epay.app.activities.epay.phone.LoginActivity;
import bg.epay.app.data.EpayData;
import bg.epay.app.utils.Safe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The PIN check that payments ask for: the right PIN passes; three wrong PINs in a row log the user out. */
@RunWith(RobolectricTestRunner.class)
public class PinCheckTest {

    private static Activity askPin(Activity screen) {
        ((EpayActivity) screen).onEpayFragmentRequest(new Safe.Hash("epayActivity.requestType", EpayActivity.TYPE_REQUEST_INPUT_PIN));
        Activity pin = AppDriver.settle();
        assertEquals(AuthUserActivity.class, pin.getClass());
        return pin;
    }

    @Test
    public void threeWrongPinsLogOut() {
        Activity home = AppDriver.register("135790");

        Activity pin = askPin(home);
        AppDriver.typePin(pin, "135790");
        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        assertEquals(home, AppDriver.settle());

        pin = askPin(home);
        // The first two wrong entries each raise a dialog and keep the same prompt open; the
        // third, typed on that prompt, logs out.
        for (int i = 0; i < 2; i++) {
            AppDriver.typePin(pin, "999999");
            assertTrue(AppDriver.dismissDialog());   // wrong PIN, asked again
        }
        AppDriver.typePin(pin, "999999");
        assertEquals(LoginActivity.class, AppDriver.settle().getClass());
        assertNull(EpayData.User.INFO);
    }
}
