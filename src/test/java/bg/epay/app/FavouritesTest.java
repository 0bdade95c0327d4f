/*
 * Drives the app as a user through two favourites flows and checks both the screens and the
 * effects on the backend. One test pays a saved favourite: it goes from the list to the pay
 * screen, through instrument selection, the CVC dialog and the PIN screen, then compares account
 * balances read before and after. The other opens the help page from a favourites list with no
 * entries and checks the URL the web view loaded and the page served there. Each test begins from
 * a restarted process, so nothing carries over between them.
 */
package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.webkit.WebView;

import bg.epay.app.activities.epay.phone.AuthUserActivity;
import bg.epay.app.activities.epay.phone.FavouritePayActivity;
import bg.epay.app.activities.epay.phone.FavouritesListActivity;
import bg.epay.app.activities.epay.phone.PayInsSelectActivity;
import bg.epay.app.activities.epay.phone.WebPageActivity;
import bg.epay.app.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pays a saved favourite with the card (CVC, PIN); the help page opens from an empty list. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    /**
     * Account numbers passed to AppDriver.balance, one for the payer and one for the payee.
     */
    static final String IVAN = "1234567890", MARIA = "2345678901";

    @Before
    public void freshProcess() {
        // what an earlier test in this process left in memory goes, as after the app's process ends
        AppDriver.restartProcess();
    }

    @Test
    public void paysAFavouriteWithTheCard() {
        Activity home = AppDriver.register("135790");
        // Balances are taken before any action, so the asserts below compare differences rather
        // than absolute amounts that depend on the seeded data.
        long card = AppDriver.balance(IVAN, "101"), hers = AppDriver.balance(MARIA, "202");

        Activity list = AppDriver.openFromDrawer(home, Constants.Navigation.FAVOURITES);
        assertEquals(FavouritesListActivity.class, list.getClass());
        AppDriver.await(() -> AppDriver.shownTexts(list).contains("Наем"));
        AppDriver.pickInList(list, "Наем");
        Activity pay = AppDriver.settle();
        assertEquals(FavouritePayActivity.class, pay.getClass());
        AppDriver.tap(pay, R.id.btn_favourite_actions_pay);

        // With no instrument chosen yet, the first pay tap leads to instrument selection. The
        // second tap, back on the same pay screen instance, starts the payment.
        AppDriver.await(() -> AppDriver.settle() instanceof PayInsSelectActivity);
        AppDriver.pickInList(AppDriver.top(), "Visa ****1234");
        AppDriver.await(() -> AppDriver.settle() == pay);
        AppDriver.tap(pay, R.id.btn_favourite_actions_pay);
        // the card asks for its CVC, then the PIN
        AppDriver.typeInDialog(R.id.txf_cvc_input_field, "123");
        AppDriver.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(AuthUserActivity.class, AppDriver.settle().getClass());
        AppDriver.typePin(AppDriver.top(), "135790");

        AppDriver.await(() -> AppDriver.settle() == pay && AppDriver.shownTexts(pay).contains("Платен (00)"));
        // 450.00 and the card's fee of 1 %
        assertEquals(card - 45450, AppDriver.balance(IVAN, "101"));
        assertEquals(hers + 45000, AppDriver.balance(MARIA, "202"));
    }

    @Test
    public void helpPageOpensFromAnEmptyList() {
        Activity home = AppDriver.registerAs("maria.georgieva", "Demo-1357", "246813");
        Activity list = AppDriver.openFromDrawer(home, Constants.Navigation.FAVOURITES);
        // The help view is looked up and null-checked before isShown, since it may not exist until
        // the list has loaded empty.
        AppDriver.await(() -> list.findViewById(R.id.c_act_help) != null && list.findViewById(R.id.c_act_help).isShown());
        AppDriver.tap(list, R.id.c_act_help);

        Activity help = AppDriver.settle();
        assertEquals(WebPageActivity.class, help.getClass());
        String url = shadowOf((WebView) help.findViewById(R.id.web_page)).getLastLoadedUrl();
        // The URL is the assertion message, so a failure shows what the web view actually loaded.
        assertTrue(url, url.startsWith(Constants.ENV.apiMobile + "/help?") && url.contains("page=fav"));
        assertTrue(AppDriver.http(url, null).contains("Любими"));
    }
}
