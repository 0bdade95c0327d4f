package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import bg.epay.app.activities.epay.RouteActivity;
import bg.epay.app.activities.epay.phone.AuthUserActivity;
import bg.epay.app.activities.epay.phone.HomeActivity;
import bg.epay.app.activities.epay.phone.PayInsListActivity;
import bg.epay.app.activities.epay.phone.WebPageActivity;
import bg.epay.app.utils.Constants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Adds a card and verifies it on the stand-in's card pages: in the app's web view, or in the browser. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class CardAddTest {

    @Test
    public void addsAndVerifiesCardInAppPages() {
        AppDriver.restartProcess();
        Activity list = InstrumentsTest.menu(AppDriver.register("135790"), Constants.Navigation.PAYMENT_INSTRUMENTS);
        Activity web = InstrumentsTest.action(list, R.id.action_card_add);
        assertEquals(WebPageActivity.class, web.getClass());
        Uri page = Uri.parse(shadowOf((WebView) web.findViewById(R.id.web_page)).getLastLoadedUrl());
        assertEquals(Constants.ENV.apiMobile + "/wv/card/add", page.buildUpon().clearQuery().build().toString());

        // the page's form, posted as its script does; then it returns to the instruments
        String added = post(page, "/wv/card/add/save", "\"CARD_NO\":\"4111 1111 1111 1111\",\"EXPIRES\":\"10/2031\",\"HOLDER\":\"IVAN PETROV\"");
        WebServicesTest.js(web).call("navigate", "{\"screen\":\"instruments\",\"finish\":1}");
        list = reloaded(AppDriver.settle());
        assertTrue(InstrumentsTest.row(list, "Visa ****1111").findViewById(R.id.img_payins_status).isShown());   // not verified

        // tapping the unverified card offers to verify it, on the verify page with the card's ID
        InstrumentViewTest.open(list, "Visa ****1111");
        InstrumentsTest.confirm();
        web = AppDriver.settle();
        page = Uri.parse(shadowOf((WebView) web.findViewById(R.id.web_page)).getLastLoadedUrl());
        assertEquals(Constants.ENV.apiMobile + "/wv/card/verify", page.buildUpon().clearQuery().build().toString());
        assertTrue(AppDriver.http(page.toString(), null).contains("Visa ****1111"));
        Matcher reserved = Pattern.compile("(\\d+\\.\\d\\d)").matcher(added);
        assertTrue(added, reserved.find());
        post(page, "/wv/card/verify/save", "\"ID\":\"" + page.getQueryParameter("ID") + "\",\"AMOUNT\":\"" + reserved.group(1) + "\"");
        WebServicesTest.js(web).call("navigate", "{\"screen\":\"instruments\",\"finish\":1}");
        list = reloaded(AppDriver.settle());
        assertFalse(InstrumentsTest.row(list, "Visa ****1111").findViewById(R.id.img_payins_status).isShown());
        assertTrue(InstrumentsTest.amount(InstrumentsTest.row(list, "Visa ****1111")).startsWith("0.00"));
    }

    @Test
    public void withoutPagePermissionsAddsCardInBrowserAndShowsOnlyAllowedEntries() {
        AppDriver.restartProcess();
        AppDriver.useBackend();
        AppDriver.signInOnPage(AppDriver.openRegistration(AppDriver.launchToLogin()), "maria.georgieva", "Demo-1357");
        AppDriver.await(() -> AppDriver.settle() instanceof AuthUserActivity);
        AppDriver.typePin(AppDriver.top(), "246813");
        AppDriver.typePin(AppDriver.top(), "246813");
        AppDriver.await(() -> AppDriver.settle() instanceof HomeActivity);
        Activity home = AppDriver.top();

        // her permissions name no service pages: the drawer has none of those entries
        for (Constants.Navigation nav : new Constants.Navigation[] {Constants.Navigation.BANK_TRANS, Constants.Navigation.BANK_TRANS_EUR,
                Constants.Navigation.EZP_SEND, Constants.Navigation.MICRO_2_MICRO, Constants.Navigation.GSM_TOPUP, Constants.Navigation.PREPAID_SERVICES}) {
            assertNull(nav.name(), home.findViewById(R.id.layout_toolbar_drawer).findViewById(nav.id));
        }
        Activity list = InstrumentsTest.menu(home, Constants.Navigation.PAYMENT_INSTRUMENTS);
        assertNull(list.findViewById(R.id.layout_activity_toolbar).findViewById(R.id.action_virtual_card_add));

        // add a card: the card page opens in the browser, the instruments screen closes
        AppDriver.installBrowser();
        list.findViewById(R.id.layout_activity_toolbar).findViewById(R.id.action_card_add).performClick();
        AppDriver.settle();
        Uri page = AppDriver.OUTSIDE.get(AppDriver.OUTSIDE.size() - 1).getData();
        assertEquals(Constants.ENV.apiMobile + "/card/add", page.buildUpon().clearQuery().build().toString());
        assertTrue(list.isFinishing());
        assertTrue(AppDriver.http(page.toString(), null).contains("CARD_NO"));
        post(page, "/card/add/save", "\"CARD_NO\":\"5555555555554444\",\"EXPIRES\":\"03/2030\",\"HOLDER\":\"MARIA GEORGIEVA\"");

        // the page sends the browser back to the app, which reopens the instruments
        AppDriver.start(new Intent(Intent.ACTION_VIEW, Uri.parse("epaybg://instruments")).setClass(RuntimeEnvironment.getApplication(), RouteActivity.class));
        AppDriver.idle(1000);
        AppDriver.dismissDialog();   // Google Play services are missing here, as at the launch
        AppDriver.await(() -> AppDriver.settle() instanceof PayInsListActivity);
        list = reloaded(AppDriver.top());
        assertTrue(AppDriver.shownTexts(list).contains("Mastercard ****4444"));
    }

    /** The instruments screen, pulled down to reload them from the stand-in. */
    static Activity reloaded(Activity list) {
        assertEquals(PayInsListActivity.class, list.getClass());
        InstrumentsTest.pullToRefresh(list);
        AppDriver.await(() -> !list.findViewById(R.id.layout_payins_list_loading).isShown());
        return list;
    }

    /** Posts the fields of the page's form, with the session the page got, as its script does. */
    static String post(Uri page, String path, String fields) {
        String answer = AppDriver.http(Constants.ENV.apiMobile + path, "{\"deviceid\":\"" + page.getQueryParameter("deviceid")
                + "\",\"token\":\"" + page.getQueryParameter("token") + "\"," + fields + "}");
        assertTrue(answer, answer.contains("\"OK\""));
        return answer;
    }
}
