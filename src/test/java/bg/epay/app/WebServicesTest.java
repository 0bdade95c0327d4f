/*
 * Tests the drawer's web-view services under Robolectric: each one opens a WebPageActivity whose
 * WebView loads a page under apiMobile that carries the session token. The page's calls into the
 * app are made directly on the bridge object that js() takes from the WebView. The page's own HTTP
 * requests are sent with AppDriver.http to the same backend, so each test checks both the app's
 * side and the server's side.
 */
package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import bg.epay.app.activities.epay.phone.AuthUserActivity;
import bg.epay.app.activities.epay.phone.HomeActivity;
import bg.epay.app.activities.epay.phone.PayInsListActivity;
import bg.epay.app.activities.epay.phone.WebPageActivity;
import bg.epay.app.data.EpayData;
import bg.epay.app.fragments.epay.WebPageFragment;
import bg.epay.app.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The drawer's web-view services: each page with the token; a page pays after the PIN and moves on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class WebServicesTest {

    @Test
    public void topsUpGsmOnItsPage() {
        Activity home = AppDriver.register("135790");
        Activity web = InstrumentsTest.menu(home, Constants.Navigation.GSM_TOPUP);
        assertEquals(WebPageActivity.class, web.getClass());
        Uri url = Uri.parse(shadowOf((WebView) web.findViewById(R.id.web_page)).getLastLoadedUrl());
        // With the query stripped, only the page address is left; the token parameter must equal
        // the token of the signed-in user.
        assertEquals(Constants.ENV.apiMobile + "/wv/gsm/topup", url.buildUpon().clearQuery().build().toString());
        assertEquals(EpayData.User.DATA.getToken(), url.getQueryParameter("token"));
        String html = AppDriver.http(url.toString(), null);
        assertTrue(html, html.contains("name=\"RCPT\"") && html.contains("authenticate"));

        // the page asks the app for the PIN before it pays, and is called back with the result
        js(web).call("authenticate", "{\"context\":\"pay\",\"callback\":\"onAuth\"}");
        Activity pin = AppDriver.settle();
        assertEquals(AuthUserActivity.class, pin.getClass());
        AppDriver.typePin(pin, "135790");
        AppDriver.await(() -> AppDriver.settle() == web);
        // The app answers the page by evaluating JavaScript in the WebView; the last script run
        // must name onAuth and report success.
        String called = shadowOf((WebView) web.findViewById(R.id.web_page)).getLastEvaluatedJavascript();
        assertTrue(called, called.contains("\"onAuth\"") && called.contains("\"success\":true"));

        // The top-up is posted as the page's form would post it: the deviceid and token from the
        // page URL, the recipient number, AMOUNT, and the instrument's id in PINS.
        String answer = AppDriver.http(Constants.ENV.apiMobile + "/wv/gsm/topup/pay", "{\"deviceid\":\"" + url.getQueryParameter("deviceid")
                + "\",\"token\":\"" + url.getQueryParameter("token") + "\",\"RCPT\":\"0888123456\",\"AMOUNT\":\"1000\",\"PINS\":\"201\"}");
        assertTrue(answer, answer.contains("\"OK\""));
        // navigate with finish 1 opens the instruments screen in place of the web page, so the
        // instruments list is what settles.
        js(web).call("navigate", "{\"screen\":\"instruments\",\"finish\":1}");
        Activity list = AppDriver.settle();
        assertEquals(PayInsListActivity.class, list.getClass());

        // the micro account's balance, checked, is less by the top-up
        InstrumentsTest.row(list, "Микросметка").findViewById(R.id.layout_payins_select).performClick();
        list.findViewById(R.id.btn_payins_preview).performClick();
        // Selecting the row and tapping the preview button loads its balance, so the test waits
        // for the amount to appear.
        AppDriver.await(() -> InstrumentsTest.amount(InstrumentsTest.row(list, "Микросметка")).startsWith("1`490.00"));
    }

    @Test
    public void eachServiceOpensItsPageThatCanCloseOrRelog() {
        AppDriver.restartProcess();
        Activity home = AppDriver.register("135790");
        // Each pair is a Navigation constant's name and the page path that it must open; valueOf
        // throws for a name that is not a constant.
        String[][] services = {{"BANK_TRANS", "/wv/bank/trans"}, {"BANK_TRANS_EUR", "/wv/bank/trans/eur"}, {"EZP_SEND", "/wv/ezp/send"},
                {"MICRO_2_MICRO", "/wv/supply/micro"}, {"PREPAID_SERVICES", "/wv/prepaid"}};
        for (String[] s : services) {
            Activity web = InstrumentsTest.menu(AppDriver.top(), Constants.Navigation.valueOf(s[0]));
            assertEquals(s[0], WebPageActivity.class, web.getClass());
            String url = shadowOf((WebView) web.findViewById(R.id.web_page)).getLastLoadedUrl();
            assertTrue(url, url.startsWith(Constants.ENV.apiMobile + s[1] + "?") && url.contains("token="));
            assertTrue(s[0], AppDriver.http(url, null).contains("<form"));
            // the page's close button
            js(web).call("exitScreen", null);
            // exitScreen closes the page and goes back to home, from which the next service is
            // opened.
            assertTrue(AppDriver.settle() instanceof HomeActivity);
        }

        // a page that changed the user's profile has the app log in anew, then go home
        Activity web = InstrumentsTest.menu(AppDriver.top(), Constants.Navigation.BANK_TRANS);
        // INFO is compared by reference: a new login replaces the object, so the wait ends only
        // after the app has logged in again.
        Object before = EpayData.User.INFO;
        js(web).call("upgradeQuickUser", null);
        AppDriver.await(() -> AppDriver.settle() instanceof HomeActivity && EpayData.User.INFO != before);

        // with no Dpass stored, the page's Dpass button says there is none
        web = InstrumentsTest.menu(AppDriver.top(), Constants.Navigation.BANK_TRANS);
        js(web).call("openDpass", null);
        AppDriver.idle(0);
        assertEquals(web.getString(R.string.error_common_no_data_01), InstrumentsTest.dialogText());
    }

    static WebPageFragment.EpayNativeJS js(Activity web) {
        WebPageFragment.EpayNativeJS js = (WebPageFragment.EpayNativeJS) shadowOf((WebView) web.findViewById(R.id.web_page))
                .getJavascriptInterface(WebPageFragment.JS_API_NATIVE);
        assertNotNull(js);
        return js;
    }
}
