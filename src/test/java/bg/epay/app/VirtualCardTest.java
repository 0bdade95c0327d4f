/*
 * Tests issuing a virtual card from the payment-instruments screen under Robolectric, on a screen
 * 1000dp tall. openForm restarts the app, registers a user and returns the form once its account
 * list has loaded. fill names the card and picks its type and the account at index 1. issue
 * accepts the terms and taps Issue, which leads to the PIN screen. The first test follows the new
 * card to its view and then to the refreshed list; the second checks the single-use form and a
 * refused limit.
 */
package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import bg.epay.app.activities.epay.phone.AuthUserActivity;
import bg.epay.app.activities.epay.phone.PayInsListActivity;
import bg.epay.app.activities.epay.phone.PayInsViewActivity;
import bg.epay.app.activities.epay.phone.VirtualCardFormActivity;
import bg.epay.app.activities.epay.phone.WebPageActivity;
import bg.epay.app.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Issues a virtual card from the instruments menu: its form, its terms page, the PIN, the new card. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class VirtualCardTest {

    @Test
    public void issuesLongTermVirtualCard() {
        Activity form = openForm();
        fill(form, "Абонаменти", R.id.radio_virtual_card_longterm);
        assertEquals("500.00", limit(form, R.id.txf_payins_limits_amount));   // the account's limits, offered
        // Amounts show a backtick as thousands separator: 3`000.00 is the 7-day limit.
        assertEquals("3`000.00", limit(form, R.id.txf_payins_limits_amount_7d));

        // The terms link opens a WebPageActivity; its URL must be a help page under apiMobile, and
        // the page's content is fetched with AppDriver.http to check its title.
        form.findViewById(R.id.txf_virtual_card_terms_link).performClick();
        Activity terms = AppDriver.settle();
        assertEquals(WebPageActivity.class, terms.getClass());
        String url = shadowOf((WebView) terms.findViewById(R.id.web_page)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(Constants.ENV.apiMobile + "/help?"));
        assertTrue(AppDriver.http(url, null).contains("Условия за издаване на виртуална карта"));
        // Finishing the terms page must bring back the same form instance.
        terms.finish();
        assertEquals(form, AppDriver.settle());

        issue(form);
        Activity pin = AppDriver.settle();
        assertEquals(AuthUserActivity.class, pin.getClass());
        AppDriver.typePin(pin, "135790");
        AppDriver.await(() -> AppDriver.settle() instanceof PayInsViewActivity);
        Activity card = AppDriver.top();
        // The card's name is filled in after the view opens, so the test waits for it instead of
        // reading it at once.
        AppDriver.await(() -> "Абонаменти".equals(((TextView) card.findViewById(R.id.lbl_payins_view_name)).getText().toString()));
        assertEquals("Виртуална карта", ((TextView) card.findViewById(R.id.lbl_payins_view_name_product)).getText().toString());
        AppDriver.await(() -> AppDriver.shownTexts(card).contains(card.getString(R.string.action_virtual_card_info_01)));

        card.finish();
        Activity list = AppDriver.settle();
        assertEquals(PayInsListActivity.class, list.getClass());
        // The list shows the new card only after a pull to refresh.
        InstrumentsTest.pullToRefresh(list);
        AppDriver.await(() -> AppDriver.shownTexts(list).contains("Абонаменти"));
    }

    @Test
    public void refusesSingleUseCardOverItsLimitAndIssueNeedsTerms() {
        Activity form = openForm();
        fill(form, "Еднократна", R.id.radio_virtual_card_onetime);
        assertFalse(form.findViewById(R.id.layout_payins_limits_amount_24h).isShown());   // one limit only

        ((CheckBox) form.findViewById(R.id.chk_virtual_card_terms)).setChecked(false);
        // With the terms unchecked, Issue is disabled.
        AppDriver.idle(0);
        assertFalse(form.findViewById(R.id.btn_virtual_card_issue).isEnabled());

        // 60000 goes into the card's one amount limit; after the PIN the form stays and a dialog
        // refuses it, naming 500.00, the amount limit that the long-term test sees offered.
        LimitsTest.type(form, R.id.layout_virtual_card_limits, R.id.txf_payins_limits_amount, "60000");
        issue(form);
        AppDriver.typePin(AppDriver.settle(), "135790");
        AppDriver.await(() -> AppDriver.settle() == form && InstrumentsTest.dialogText() != null);
        assertTrue(InstrumentsTest.dialogText(), InstrumentsTest.dialogText().contains("500.00"));
    }

    static Activity openForm() {
        AppDriver.restartProcess();   // each test from a fresh start of the app
        Activity list = InstrumentsTest.menu(AppDriver.register("135790"), Constants.Navigation.PAYMENT_INSTRUMENTS);
        Activity form = InstrumentsTest.action(list, R.id.action_virtual_card_add);
        assertEquals(VirtualCardFormActivity.class, form.getClass());
        // fill selects index 1 of the account spinner, so the form is usable only once the spinner
        // holds more than one entry.
        AppDriver.await(() -> ((Spinner) form.findViewById(R.id.sel_virtual_card_account)).getCount() > 1);
        return form;
    }

    /** Types the name, picks the type and the first micro account. */
    static void fill(Activity form, String name, int type) {
        ((EditText) form.findViewById(R.id.txf_virtual_card_name)).setText(name);
        form.findViewById(type).performClick();
        ((Spinner) form.findViewById(R.id.sel_virtual_card_account)).setSelection(1);
        AppDriver.idle(500);
    }

    /** Accepts the terms and taps Issue. */
    static void issue(Activity form) {
        CheckBox terms = form.findViewById(R.id.chk_virtual_card_terms);
        // performClick toggles the box, so it is clicked only when unchecked; clicking a checked
        // box would withdraw acceptance and leave Issue disabled.
        if (!terms.isChecked()) terms.performClick();
        AppDriver.idle(0);
        assertTrue(form.findViewById(R.id.btn_virtual_card_issue).isEnabled());
        form.findViewById(R.id.btn_virtual_card_issue).performClick();
        AppDriver.idle(0);
    }

    static String limit(Activity form, int id) {
        // Looks the id up only inside layout_virtual_card_limits.
        return ((EditText) form.findViewById(R.id.layout_virtual_card_limits).findViewById(id)).getText().toString();
    }
}
