/*
 * Registers a first user on a fresh device against the backend. The sign-in web page must point at
 * the mobile API's start view, and the signed-in user must then choose a PIN. The test ends on the
 * home screen with the user's data and a PIN-encrypted token stored.
 */
package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import bg.epay.app.activities.epay.phone.AuthUserActivity;
import bg.epay.app.activities.epay.phone.HomeActivity;
import bg.epay.app.activities.epay.phone.WebPageActivity;
import bg.epay.app.data.EpayData;
import bg.epay.app.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Registers this device with a first user: sign-in page, code, token, PIN chosen twice, home. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Test
    public void registersFirstUserAndOpensHome() throws Exception {
        AppDriver.useBackend();
        Activity login = AppDriver.launchToLogin();

        Activity web = AppDriver.openRegistration(login);
        assertEquals(WebPageActivity.class, web.getClass());
        String url = shadowOf((WebView) web.findViewById(R.id.web_page)).getLastLoadedUrl();
        // The loaded URL is the assertion message, so a wrong start page shows itself in the
        // failure.
        assertTrue(url, url.startsWith(Constants.ENV.apiMobile + "/start/view"));
        AppDriver.signInOnPage(web, "ivan.petrov", "Demo-2468");

        AppDriver.await(() -> AppDriver.settle() instanceof AuthUserActivity);
        Activity pin = AppDriver.top();
        AppDriver.typePin(pin, "123123");   // too weak: refused, asked again
        // The refusal dialog must be closed before a new PIN can be typed.
        assertTrue(AppDriver.dismissDialog());
        AppDriver.typePin(pin, "135790");
        // The same PIN is typed a second time to confirm it.
        AppDriver.typePin(pin, "135790");

        AppDriver.await(() -> AppDriver.settle() instanceof HomeActivity);
        assertNotNull(EpayData.User.INFO);
        // The stored KIN must be that of the user signed in on the page.
        assertEquals("1234567890", EpayData.User.DATA.getUserKIN());
        assertNotNull(EpayData.User.DATA.getEncryptedToken(bg.epay.app.data.epay.UserData.TokenType.PIN));
    }
}
