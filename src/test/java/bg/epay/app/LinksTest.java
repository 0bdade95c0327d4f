/*
 * Opens links of the epaybg scheme through AppDriver and checks which activity ends up on top.
 * Every test first registers a user. Two of them then restart the process, so no session is held
 * and the link has to pass through the PIN screen before reaching its target. Return-style links
 * must hand back the very activity that was already showing. The last test follows a round trip
 * through the browser and checks that the stored async result is gone once it has been used.
 */
package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import bg.epay.app.activities.epay.phone.AuthUserActivity;
import bg.epay.app.activities.epay.phone.DpassDataListActivity;
import bg.epay.app.activities.epay.phone.HistoryListActivity;
import bg.epay.app.activities.epay.phone.HomeActivity;
import bg.epay.app.activities.epay.phone.PayInsListActivity;
import bg.epay.app.activities.epay.phone.PendingBillsListActivity;
import bg.epay.app.activities.epay.phone.ProfileViewActivity;
import bg.epay.app.activities.epay.phone.VignetteFormActivity;
import bg.epay.app.data.EpayData;
import bg.epay.app.utils.Constants.Navigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Links of the app's scheme: screens opened through the router, returns from the browser, stored async results. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    @Test
    public void linksOpenTheirScreens() {
        AppDriver.registerAs("ivan.petrov", "Demo-2468", "135790");
        // Each row pairs a link with the activity class expected on top; both the home and
        // approver links expect HomeActivity.
        Object[][] links = {
            {"epaybg://pending", PendingBillsListActivity.class},
            {"epaybg://instruments", PayInsListActivity.class},
            {"epaybg://history", HistoryListActivity.class},
            {"epaybg://profile", ProfileViewActivity.class},
            {"epaybg://dpass", DpassDataListActivity.class},
            {"epaybg://vignette", VignetteFormActivity.class},
            {"epaybg://home", HomeActivity.class},
            {"epaybg://approver", HomeActivity.class},
        };
        for (Object[] link : links) {
            // The link string is the assertion message, so a failing row names itself; openLink
            // gets true here, where a session is held.
            assertEquals((String) link[0], link[1], AppDriver.openLink((String) link[0], true).getClass());
        }
    }

    @Test
    public void linkWithoutSessionGoesThroughLogin() {
        AppDriver.registerAs("ivan.petrov", "Demo-2468", "135790");
        // Restarting after registering drops the session, so the link below must land on
        // AuthUserActivity first.
        AppDriver.restartProcess();
        Activity pin = AppDriver.openLink("epaybg://history", false);
        assertEquals(AuthUserActivity.class, pin.getClass());
        AppDriver.typePin(pin, "135790");
        // Login finishes asynchronously, so this polls until the settled top activity is the
        // history list.
        AppDriver.await(() -> AppDriver.settle() instanceof HistoryListActivity);
        // Checks that the PIN login also filled the user data, not only the navigation.
        assertTrue(EpayData.User.INFO != null);
    }

    @Test
    public void returnLinksCloseTheRouter() {
        Activity home = AppDriver.registerAs("ivan.petrov", "Demo-2468", "135790");
        for (String link : new String[] {"epaybg://return", "epaybg://3dsecres", "epaybg://view"}) {
            // Compared by identity: the same home instance on top means the link opened no new
            // screen.
            assertEquals(link, home, AppDriver.openLink(link, true));
        }
        // with no screen of the app behind it, the router goes on to the login screen, which asks for the PIN
        AppDriver.restartProcess();
        assertEquals(AuthUserActivity.class, AppDriver.openLink("epaybg://return", false).getClass());
        AppDriver.typePin(AppDriver.top(), "135790");
        AppDriver.await(() -> AppDriver.settle() instanceof HomeActivity);
    }

    @Test
    public void storedAsyncResultIsReopened() {
        // elena adds a card in the browser (her app has no in-app page for it)
        AppDriver.installBrowser();
        Activity home = AppDriver.registerAs("elena.dimitrova", "Demo-3579", "135790");
        // The drawer is touched only once loading is hidden and no dialog is showing; otherwise
        // the click would land under an overlay.
        AppDriver.await(() -> !home.findViewById(R.id.layout_home_loading).isShown() && AppDriver.shownDialog() == null);
        home.findViewById(R.id.layout_toolbar_home).performClick();
        AppDriver.idle(500);
        home.findViewById(R.id.layout_toolbar_drawer).findViewById(Navigation.PAYMENT_INSTRUMENTS.id).performClick();
        Activity instruments = AppDriver.settle();
        assertEquals(PayInsListActivity.class, instruments.getClass());
        instruments.findViewById(R.id.action_card_add).performClick();
        AppDriver.settle();
        // The last intent sent outside the app is taken as the browser launch for adding a card.
        Intent browser = AppDriver.OUTSIDE.get(AppDriver.OUTSIDE.size() - 1);
        assertTrue(browser.getDataString(), browser.getDataString().contains("/card/add"));

        // the browser's page ends with a link back to the app: the instruments are opened anew
        Activity back = AppDriver.openLink("epaybg://return", true);
        assertEquals(PayInsListActivity.class, back.getClass());
        // A different instance shows the list was opened again rather than the earlier one
        // resumed.
        assertTrue(back != instruments);
        // The stored async result must be cleared once the reopened screen has consumed it.
        assertNull(EpayData.App.LAST_ASYNC_DATA);
    }
}
