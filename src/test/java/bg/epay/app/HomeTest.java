/*
 * Tests the home screen for different seeded users. It covers the counts on its cards, a card
 * swapped through a long-press dialog and kept after a restart and login, and the user's name with
 * the drawer entries the account has or lacks. It also checks that system messages show in order
 * and not again once read, and that each drawer entry opens its screen. Cards are found inside the
 * fragment container and drawer entries inside the drawer layout, both by the view id carried by
 * each Navigation value. Waits go through AppDriver.await and idle because loading and the drawer
 * animation finish on later looper turns.
 */
package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import bg.epay.app.activities.epay.phone.HomeActivity;
import bg.epay.app.utils.Constants.Navigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The home screen: its cards with their counts, the chosen cards, the drawer, the system messages. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Searches only inside the fragment container, so a drawer entry with the same id is not
     * found; returns null when no card has the id.
     */
    private static View card(Activity home, Navigation nav) {
        return home.findViewById(R.id.root_fragment_container).findViewById(nav.id);
    }

    private static String count(View card) {
        TextView value = card.findViewById(R.id.lbl_home_card_value);
        // A hidden count reads as empty, so a card whose value is not shown never equals a number.
        return value.isShown() ? value.getText().toString() : "";
    }

    private static View drawerEntry(Activity home, Navigation nav) {
        return home.findViewById(R.id.layout_toolbar_drawer).findViewById(nav.id);
    }

    @Test
    public void cardsShowCountsAndTheChoiceIsKept() {
        // elena: a bill and a request of georgi to pay, a request to georgi sent
        Activity home = AppDriver.registerAs("elena.dimitrova", "Demo-3579", "135790");
        assertEquals(HomeActivity.class, home.getClass());
        // The count alone is not enough: the loading overlay must also be gone before the card is
        // long-pressed.
        AppDriver.await(() -> "2".equals(count(card(home, Navigation.PENDING_BILLS)))
                && !home.findViewById(R.id.layout_home_loading).isShown());

        // a long press lets her put the sent requests in place of the favourites
        card(home, Navigation.FAVOURITES).findViewById(R.id.btn_home_card).performLongClick();
        AppDriver.await(() -> AppDriver.shownDialog() != null);
        AlertDialog dialog = AppDriver.shownDialog();
        Spinner second = dialog.findViewById(R.id.sel_home_custom_card_2);
        // The spinner is scanned for the item that is the SENT_REQUESTS constant itself, compared
        // by identity, and that position is selected.
        for (int i = 0; i < second.getCount(); i++) {
            if (second.getItemAtPosition(i) == Navigation.SENT_REQUESTS) second.setSelection(i);
        }
        AppDriver.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // A count of 1 shows that the new card is in place and has loaded its data.
        AppDriver.await(() -> "1".equals(count(card(home, Navigation.SENT_REQUESTS))));

        // kept: after the app is started anew and she logs in, the card is there
        AppDriver.restartProcess();
        Activity again = AppDriver.logIn("135790");
        assertEquals(HomeActivity.class, again.getClass());
        assertTrue(card(again, Navigation.SENT_REQUESTS).isShown());
        // The replaced favourites card is no longer in the container, so the lookup returns null.
        assertEquals(null, card(again, Navigation.FAVOURITES));
    }

    @Test
    public void drawerShowsTheUserAndHidesWithheldEntries() {
        Activity home = AppDriver.registerAs("elena.dimitrova", "Demo-3579", "135790");
        home.findViewById(R.id.layout_toolbar_home).performClick();
        // Gives the drawer time to open before its texts are read.
        AppDriver.idle(500);
        assertTrue(AppDriver.shownTexts(home).contains("Елена Димитрова"));
        // the page services: the one granted is shown, the ones withheld are not
        assertTrue(drawerEntry(home, Navigation.BANK_TRANS).isShown());
        java.util.List<String> shown = AppDriver.shownTexts(home);
        assertTrue(shown.contains(home.getString(Navigation.BANK_TRANS.nameRes)));
        // Entries the account is not granted must be absent from the shown texts, whether or not
        // their views exist.
        assertFalse(shown.contains(home.getString(Navigation.GSM_TOPUP.nameRes)));
        assertFalse(shown.contains(home.getString(Navigation.VIGNETTE_FORM.nameRes)));
    }

    private static String message(Dialog dialog) {
        // Null-safe: no dialog, or a dialog without the HTML view, yields null, which the waits
        // treat as no message yet.
        WebView page = dialog == null ? null : dialog.findViewById(R.id.layout_sysmsg_html);
        return page == null ? null : shadowOf(page).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void systemMessagesShowOneByOneAndOnlyOnce() {
        
        Activity home = AppDriver.registerAs("petya.koleva", "Demo-5791", "135790");
        // The messages are read in this order; the first must be dismissed before the second
        // appears.
        AppDriver.await(() -> message(AppDriver.shownDialog()) != null);
        String first = message(AppDriver.shownDialog());
        assertTrue(first, first.contains("<b>Планирана профилактика</b>"));
        AppDriver.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppDriver.await(() -> message(AppDriver.shownDialog()) != null);
        String second = message(AppDriver.shownDialog());
        assertTrue(second, second.contains("тарифата"));
        AppDriver.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(null, message(AppDriver.shownDialog()));

        // read ones are not shown again
        AppDriver.restartProcess();
        assertEquals(HomeActivity.class, AppDriver.logIn("135790").getClass());
        AppDriver.await(() -> AppDriver.shownDialog() == null);
        // Waits a further second so that a late message would still have time to show. Then every
        // dialog shown so far that is still showing must carry no message.
        AppDriver.idle(1000);
        AppDriver.await(() -> AppDriver.shownDialog() == null);
        for (Dialog d : ShadowDialog.getShownDialogs()) assertEquals(null, d.isShowing() ? message(d) : null);
    }

    @Test
    public void everyDrawerEntryOpensItsScreen() {
        // he allowed notifications and the camera when the app asked
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.POST_NOTIFICATIONS, android.Manifest.permission.CAMERA);
        Activity home = AppDriver.registerAs("ivan.petrov", "Demo-2468", "135790");
        AppDriver.await(() -> !home.findViewById(R.id.layout_home_loading).isShown() && AppDriver.shownDialog() == null);
        // A LinkedHashMap keeps insertion order, so the entries are opened in a fixed sequence
        // from HOME down to DPASS.
        java.util.Map<Navigation, String> expected = new java.util.LinkedHashMap<>();
        expected.put(Navigation.HOME, "HomeActivity");
        expected.put(Navigation.MERCHANT_TERMINAL, "MercTerminalActivity");
        expected.put(Navigation.PENDING_BILLS, "PendingBillsListActivity");
        expected.put(Navigation.FAVOURITES, "FavouritesListActivity");
        expected.put(Navigation.PAYMENT_INSTRUMENTS, "PayInsListActivity");
        expected.put(Navigation.UTILITY_BILLS, "RegBillsListActivity");
        expected.put(Navigation.VIGNETTE_FORM, "VignetteFormActivity");
        expected.put(Navigation.REQUEST, "IncasoIntActivity");
        expected.put(Navigation.SENT_REQUESTS, "IncasoListActivity");
        expected.put(Navigation.PAYMENT, "WireTransferActivity");
        for (Navigation page : new Navigation[] {Navigation.BANK_TRANS, Navigation.BANK_TRANS_EUR, Navigation.EZP_SEND,
                Navigation.MICRO_2_MICRO, Navigation.GSM_TOPUP, Navigation.PREPAID_SERVICES}) {
            // All six page services are expected to open the same web page screen.
            expected.put(page, "WebPageActivity");
        }
        expected.put(Navigation.HISTORY, "HistoryListActivity");
        expected.put(Navigation.CODE_10DIGITS, "Code10DigitsActivity");
        expected.put(Navigation.PAY5_PAY, "Pay5LoyalActivity");
        expected.put(Navigation.PROFILE, "ProfileViewActivity");
        expected.put(Navigation.DPASS, "DpassDataListActivity");
        // (the QR scanner entry needs the camera: job 20)
        for (java.util.Map.Entry<Navigation, String> e : expected.entrySet()) {
            // Reopens the drawer only when it is closed, since clicking the previous entry closes
            // it.
            if (!home.findViewById(R.id.layout_drawer).isShown()) {
                home.findViewById(R.id.layout_toolbar_home).performClick();
                AppDriver.idle(500);
            }
            View entry = drawerEntry(home, e.getKey());
            assertTrue(e.getKey() + " not in the drawer", entry.isShown());
            entry.performClick();
            // the drawer starts closing on the next frames, before the new screen comes
            AppDriver.idle(50);
            // The navigation value is the assertion message, so a failure names the drawer entry.
            assertEquals(e.getKey().toString(), e.getValue(), AppDriver.settle().getClass().getSimpleName());
            // Finishes screens until home is on top again, so each entry is opened from the same
            // starting point.
            while (AppDriver.top() != home) {
                AppDriver.top().finish();
                AppDriver.settle();
            }
        }
    }
}
