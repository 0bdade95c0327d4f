/*
 * Drives the app under Robolectric to check session work: deauthorizing the device, changing the
 * PIN, switching language, accepting or denying new terms, managing stored users on the PIN
 * screen, and locking after time in the background. Each test starts from a registration or login
 * made through AppDriver. It reaches screens by tapping views as a user would, then checks both
 * the shown texts and the static state in EpayData and Constants. Small helpers search the view
 * tree for a visible text or a user tile, scroll lists until a row appears, and pick from the
 * language dialog. The tests that turn Constants.isDebug on switch it back off in a finally block,
 * because static fields outlive a single test.
 */
package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import bg.epay.app.activities.epay.phone.AuthUserActivity;
import bg.epay.app.activities.epay.phone.HomeActivity;
import bg.epay.app.activities.epay.phone.LoginActivity;
import bg.epay.app.activities.epay.phone.ProfileViewActivity;
import bg.epay.app.activities.epay.phone.TermsAgreementActivity;
import bg.epay.app.data.EpayData;
import bg.epay.app.utils.Constants;
import bg.epay.app.utils.Constants.Navigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The session jobs of the profile and the login screen: deauthorize, change PIN, change language. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /** Taps the row or button that shows the text. */
    static void tapText(View root, String text) {
        // Searches the visible tree first, and scrolls only when the text is not already on
        // screen.
        View v = find(root, text);
        // not in sight: scrolled to, as a user would
        for (ListView list : lists(root, new java.util.ArrayList<>())) {
            // The v == null condition stops scrolling as soon as a match appears, so later lists
            // are left as they are.
            for (int i = 0; v == null && i < list.getCount(); i++) {
                list.setSelection(i);
                // The short idle lets the list lay out the newly selected row before the tree is
                // searched again.
                AppDriver.idle(20);
                v = find(root, text);
            }
        }
        // Fails with the text in the message when no list row or visible view carries it after
        // every list has been scrolled through.
        assertNotNull(text + " not shown", v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // The matched view is usually a plain label without a listener, so the click goes to the
        // nearest ancestor that the loop above found with a click listener, such as the row or
        // button.
        v.performClick();
        // Runs the work posted by the click, such as starting an activity or showing a dialog,
        // before the caller looks at the result.
        AppDriver.idle(0);
    }

    private static java.util.List<ListView> lists(View v, java.util.List<ListView> out) {
        // Only lists that are shown are collected, so a list in a closed drawer or a hidden layout
        // is never scrolled.
        if (v instanceof ListView && v.isShown()) out.add((ListView) v);
        if (v instanceof ViewGroup) {
            // Recurses depth-first into every child and appends to the same list, so nested lists
            // come after their containing list.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) lists(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    private static View find(View v, String text) {
        // A hidden view prunes its whole subtree, so text on a closed drawer or a gone layout
        // never matches.
        if (!v.isShown()) return null;
        // contentEquals compares the text as a CharSequence, so styled or spanned labels match on
        // their characters alone.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Home, drawer, Profile. */
    static Activity openProfile(Activity home) {
        // Waits until the home screen has finished loading and no dialog is up, because a click on
        // the toolbar would not reach it behind either.
        AppDriver.await(() -> !home.findViewById(R.id.layout_home_loading).isShown() && AppDriver.shownDialog() == null);
        home.findViewById(R.id.layout_toolbar_home).performClick();
        // Gives the drawer time to open before its Profile entry is looked up.
        AppDriver.idle(500);
        home.findViewById(R.id.layout_toolbar_drawer).findViewById(Navigation.PROFILE.id).performClick();
        Activity profile = AppDriver.settle();
        assertEquals(ProfileViewActivity.class, profile.getClass());
        // Lets the profile screen finish loading its rows, which tapText then searches.
        AppDriver.idle(1000);
        return profile;
    }

    /** Picks the language in the language dialog. */
    static void chooseLanguage(String name) {
        // Relies on the dialog's custom frame holding the language list as its first child.
        ListView list = (ListView) ((ViewGroup) AppDriver.shownDialog().findViewById(android.R.id.custom)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            // Builds a fresh row from the adapter with no recycled view, so every language is
            // readable even when its row is off screen.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.lbl_language_pick_name)).getText().toString().equals(name)) {
                // Clicks with the position as both index and id, as a tap on that row would.
                list.performItemClick(row, i, i);
                AppDriver.idle(0);
                return;
            }
        }
        // Reached only when no row label equals the name exactly.
        throw new AssertionError(name + " not offered");
    }

    private static String pinLabel(Activity pin) {
        return ((TextView) pin.findViewById(R.id.lbl_auth_action)).getText().toString();
    }

    @Test
    public void deauthorizeRemovesTheUserAndInvalidatesTheToken() {
        // Registers and lands on home as a fresh user with PIN 135790.
        Activity home = AppDriver.registerAs("ivan.petrov", "Demo-2468", "135790");
        // The request body is built before deauthorizing, while the session's token and the device
        // id are still at hand, so the server can be asked about exactly that token afterwards.
        String old = "{\"token\":\"" + EpayData.User.DATA.getToken() + "\",\"userid\":\"1234567890\",\"deviceid\":\"" + EpayData.Device.ID + "\"}";
        Activity profile = openProfile(home);

        tapText(profile.getWindow().getDecorView(), profile.getString(R.string.label_deauth_device));
        // The warning must be shown before anything is removed; only the positive button goes on.
        assertTrue(AppDriver.dialogTexts().contains(profile.getString(R.string.message_deauth_warn)));
        AppDriver.tapDialogButton(DialogInterface.BUTTON_POSITIVE);

        AppDriver.await(() -> AppDriver.settle() instanceof LoginActivity);
        // The logged-in user's info is cleared in memory as well as the screen changing to login.
        assertNull(EpayData.User.INFO);
        // no stored user is left: the app, started again, offers the registration
        AppDriver.restartProcess();
        // The register button is shown on the login screen only when no user is stored.
        assertTrue(AppDriver.launchToLogin().findViewById(R.id.btn_action_register).isShown());
        // and the server refuses the old token
        assertTrue(AppDriver.http(Constants.ENV.apiBase + "/user/info", old).contains("EBADT"));
    }

    /**
     * Expects the label sequence current PIN (input_pin_03), new PIN (input_pin_05), repeat
     * (input_pin_02), with each refusal keeping the same step.
     */
    @Test
    public void changePinAsksCurrentThenNewTwice() {
        Activity home = AppDriver.registerAs("ivan.petrov", "Demo-2468", "135790");
        Activity profile = openProfile(home);
        tapText(profile.getWindow().getDecorView(), profile.getString(R.string.label_pin_change));
        Activity pin = AppDriver.settle();
        assertEquals(AuthUserActivity.class, pin.getClass());

        assertEquals(pin.getString(R.string.input_pin_03), pinLabel(pin));
        AppDriver.typePin(pin, "135790");
        assertEquals(pin.getString(R.string.input_pin_05), pinLabel(pin));
        // The literal check, beside the resource check, proves the screen shows the Bulgarian
        // strings by default.
        assertEquals("Изберете нов ПИН код", pinLabel(pin));
        // a weak PIN is refused and asked again
        AppDriver.typePin(pin, "111211");
        // The dialog texts go into the failure message so that an unexpected refusal shows what
        // was said instead.
        assertTrue(AppDriver.dialogTexts().toString(), AppDriver.dialogTexts().contains(pin.getString(R.string.error_pin_simple_01)));
        AppDriver.dismissDialog();
        // After the weak PIN is refused, the flow stays on the new-PIN step and does not go back
        // to asking for the current one.
        assertEquals(pin.getString(R.string.input_pin_05), pinLabel(pin));
        AppDriver.typePin(pin, "246813");
        // A valid new PIN, 246813, moves on to the repeat step.
        assertEquals(pin.getString(R.string.input_pin_02), pinLabel(pin));
        // a repeat that differs is refused and asked again
        AppDriver.typePin(pin, "246814");
        assertTrue(AppDriver.dialogTexts().contains(pin.getString(R.string.error_pin_wrong_01)));
        AppDriver.dismissDialog();
        // A repeat that does not match keeps the repeat step and does not restart the new-PIN
        // choice.
        assertEquals(pin.getString(R.string.input_pin_02), pinLabel(pin));
        AppDriver.typePin(pin, "246813");

        // On success the PIN screen closes and the same profile instance is on top again, with a
        // toast.
        assertEquals(profile, AppDriver.settle());
        assertEquals(profile.getString(R.string.message_pin_change_success), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // the old PIN no longer logs in, the new one does
        AppDriver.restartProcess();
        // Logging in again after a restart proves the change was stored and not only held in
        // memory.
        assertEquals(LoginActivity.class, AppDriver.logInExpectingRefusal("135790").getClass());
        AppDriver.restartProcess();
        assertEquals(HomeActivity.class, AppDriver.logIn("246813").getClass());
    }

    @Test
    public void languageChangesOnLoginScreenAndProfile() {
        AppDriver.registerAs("ivan.petrov", "Demo-2468", "135790");
        // The restart makes the next launch go through the login screen with the stored user.
        AppDriver.restartProcess();
        Activity login = AppDriver.launchToLogin();
        login.findViewById(R.id.btn_action_lang_change).performClick();
        AppDriver.idle(0);
        chooseLanguage("English");
        // the app starts anew (its launcher asks about Google Play services again)
        AppDriver.settle();
        // The relaunch after the language change brings up the Google Play services dialog again;
        // the idle lets it appear before it is closed.
        AppDriver.idle(1000);
        AppDriver.dismissDialog();
        login = AppDriver.settle();
        assertEquals(LoginActivity.class, login.getClass());
        // The login screen is checked by its English label, showing the new locale took effect on
        // the fresh start.
        assertTrue(AppDriver.shownTexts(login).contains("Log in"));

        // the server is asked in English: its refusal of a wrong PIN comes in English
        login.findViewById(R.id.btn_action_login).performClick();
        AppDriver.await(() -> AppDriver.settle() instanceof AuthUserActivity);
        // 999999 is a wrong PIN for this user, so the server refuses it.
        AppDriver.typePin(AppDriver.top(), "999999");
        // A final copy of login, because the lambda cannot capture the reassigned variable.
        Activity l = login;
        // Waits both for the return to this same login instance and for the server's refusal text
        // in English.
        AppDriver.await(() -> AppDriver.settle() == l && AppDriver.dialogTexts().contains("Invalid session"));
        AppDriver.dismissDialog();

        Activity home = AppDriver.logIn("135790");
        // After a correct login the home screen is in English too.
        assertTrue(AppDriver.shownTexts(home).contains("Pending payments"));
        Activity profile = openProfile(home);
        // In English the profile's language row shows the name of the other language, which opens
        // the same dialog.
        tapText(profile.getWindow().getDecorView(), "Български");
        chooseLanguage("Български");
        // Waits for a Bulgarian label on whatever screen is on top, since the switch rebuilds the
        // screens.
        AppDriver.await(() -> AppDriver.shownTexts(AppDriver.settle()).contains("Смяна на ПИН код"));
        // The device language is stored as the code bg.
        assertEquals("bg", EpayData.Device.LANG);
    }

    /** The terms page that the screen shows, as the server serves it. */
    private static String termsPage(Activity terms) {
        // The shadow WebView only records the URL it was asked to load and renders nothing, so the
        // page is fetched over HTTP to read its text.
        AppDriver.await(() -> org.robolectric.Shadows.shadowOf((android.webkit.WebView) terms.findViewById(R.id.layout_terms_body)).getLastLoadedUrl() != null);
        return AppDriver.http(org.robolectric.Shadows.shadowOf((android.webkit.WebView) terms.findViewById(R.id.layout_terms_body)).getLastLoadedUrl(), null);
    }

    @Test
    public void newTermsAreAcceptedInOrderAndDenyLogsOut() {
        // Installs a browser so the deny page has an activity to open in.
        AppDriver.installBrowser();
        // georgi has two new terms: the general terms, then the privacy policy
        Activity terms = AppDriver.registerAs("georgi.stoyanov", "Demo-4680", "135790");
        assertEquals(TermsAgreementActivity.class, terms.getClass());
        // The first terms shown are the general terms, as the server serves them.
        assertTrue(termsPage(terms).contains("Общи условия 2027"));

        // deny: logged out, the deny page opens in the browser
        terms.findViewById(R.id.btn_terms_deny).performClick();
        // Denying logs out at once: login on top and no user info in memory.
        assertEquals(LoginActivity.class, AppDriver.settle().getClass());
        assertNull(EpayData.User.INFO);
        // The last intent the app sent out of itself carries the deny page, with the id of the
        // terms refused.
        String deny = AppDriver.OUTSIDE.get(AppDriver.OUTSIDE.size() - 1).getDataString();
        assertTrue(deny, deny.contains("/terms/deny?id=T2027"));
        assertTrue(AppDriver.http(deny, null).contains("Отказахте новите условия"));

        // at the next login the same terms come again; accepted, the next ones follow, then home
        AppDriver.restartProcess();
        // Denied terms are asked again at the next login, which again lands on the terms screen
        // and not home.
        terms = AppDriver.logIn("135790");
        assertEquals(TermsAgreementActivity.class, terms.getClass());
        assertTrue(termsPage(terms).contains("Общи условия 2027"));
        terms.findViewById(R.id.btn_terms_accept).performClick();
        Activity first = terms;
        // Accepting the general terms replaces the screen with a new terms activity, so the test
        // waits for the top to change.
        AppDriver.await(() -> AppDriver.settle() != first);
        terms = AppDriver.top();
        assertEquals(TermsAgreementActivity.class, terms.getClass());
        assertTrue(termsPage(terms).contains("Политика за поверителност"));
        terms.findViewById(R.id.btn_terms_accept).performClick();
        AppDriver.await(() -> AppDriver.settle() instanceof HomeActivity);
        // After both are accepted, the privacy policy entry of the user's terms is marked as seen.
        assertTrue(EpayData.User.INFO.getTerms().get("P2027").areSeen());

        // accepted terms are not asked again
        AppDriver.restartProcess();
        // With all terms accepted, the login goes straight to home.
        assertEquals(HomeActivity.class, AppDriver.logIn("135790").getClass());
    }

    /** The PIN dialog's tile of the stored user with this KIN, or the "add user" tile for null. */
    private static View tile(View v, String kin) {
        // User tiles are tagged with their UserData and the add-user tile with a Long zero; other
        // views are walked through.
        Object tag = v.getTag();
        // Long.valueOf(0).equals matches only a Long tag, so an Integer zero tag would not count
        // as the add-user tile.
        if (kin == null ? Long.valueOf(0).equals(tag)
                : tag instanceof bg.epay.app.data.epay.UserData && kin.equals(((bg.epay.app.data.epay.UserData) tag).getUserKIN())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = tile(((ViewGroup) v).getChildAt(i), kin);
                if (f != null) return f;
            }
        }
        // Null means no tile for that KIN is in the tree, which the removal checks rely on.
        return null;
    }

    private static View tile(Activity pin, String kin) {
        // Searches from the decor view so tiles anywhere in the window, dialogs excepted, are
        // found.
        return tile(pin.getWindow().getDecorView(), kin);
    }

    @Test
    public void storedUsersAreAddedSelectedAndRemoved() {
        AppDriver.registerAs("ivan.petrov", "Demo-2468", "135790");
        AppDriver.restartProcess();

        // "add user" in the PIN dialog: maria registers on this phone too
        Activity login = AppDriver.launchToLogin();
        login.findViewById(R.id.btn_action_login).performClick();
        Activity pin = AppDriver.settle();
        // The tile tagged for no user starts adding another user.
        tile(pin, null).performClick();
        Activity web = AppDriver.settle();
        assertEquals(bg.epay.app.activities.epay.phone.WebPageActivity.class, web.getClass());
        // The second user signs in on the web page, then chooses a PIN and repeats it.
        AppDriver.signInOnPage(web, "maria.georgieva", "Demo-1357");
        AppDriver.await(() -> AppDriver.settle() instanceof AuthUserActivity);
        AppDriver.typePin(AppDriver.top(), "246813");
        AppDriver.typePin(AppDriver.top(), "246813");
        AppDriver.await(() -> AppDriver.settle() instanceof HomeActivity);
        // After the second registration the active user is maria, with her KIN.
        assertEquals("2345678901", EpayData.User.DATA.getUserKIN());

        // the strip shows both; ivan is selected and logs in with his PIN
        AppDriver.restartProcess();
        login = AppDriver.launchToLogin();
        login.findViewById(R.id.btn_action_login).performClick();
        pin = AppDriver.settle();
        // Both stored users have a tile on the PIN screen.
        assertNotNull(tile(pin, "2345678901"));
        tile(pin, "1234567890").performClick();
        AppDriver.idle(0);
        // Tapping a tile makes that user the active one before any PIN is typed.
        assertEquals("1234567890", EpayData.User.DATA.getUserKIN());
        // a long press on maria's tile removes her, once confirmed
        tile(pin, "2345678901").performLongClick();
        // The removal happens only after the confirm dialog's positive button.
        AppDriver.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The tile disappears on the same screen at once, while the other stays.
        assertNull(tile(pin, "2345678901"));
        assertNotNull(tile(pin, "1234567890"));
        // no one is selected after a removal: ivan taps his tile again
        tile(pin, "1234567890").performClick();
        AppDriver.idle(0);
        // Ivan's own PIN logs him in once his tile is selected again.
        AppDriver.typePin(pin, "135790");
        AppDriver.await(() -> AppDriver.settle() instanceof HomeActivity);
        assertEquals("1234567890", EpayData.User.DATA.getUserKIN());

        AppDriver.restartProcess();
        login = AppDriver.launchToLogin();
        login.findViewById(R.id.btn_action_login).performClick();
        pin = AppDriver.settle();
        // The removal is stored: after a restart the removed user's tile is still gone.
        assertNull(tile(pin, "2345678901"));
    }

    /** Home, drawer, Settings (a developer's phone): the lock delay chosen, back to home, then to the history. */
    private static Activity lockAfter5sThenOpenHistory() {
        // The drawer offers Settings only in debug mode; callers switch it back off in their
        // finally blocks.
        Constants.isDebug = true;
        Activity home = AppDriver.registerAs("ivan.petrov", "Demo-2468", "135790");
        // Waits out loading and any dialog before opening the drawer, as openProfile does.
        AppDriver.await(() -> !home.findViewById(R.id.layout_home_loading).isShown() && AppDriver.shownDialog() == null);
        home.findViewById(R.id.layout_toolbar_home).performClick();
        AppDriver.idle(500);
        home.findViewById(R.id.layout_toolbar_drawer).findViewById(Navigation.SETTINGS.id).performClick();
        Activity settings = AppDriver.settle();
        android.widget.Spinner delay = settings.findViewById(R.id.spinner_settings_lock_delay);
        // Checks that position 1 is the five-second entry before selecting it, so the index really
        // means 5 s.
        assertEquals(settings.getString(R.string.label_n_seconds_01, "5"), delay.getItemAtPosition(1));
        delay.setSelection(1);
        // Leaving settings with back must return to the same home instance.
        assertEquals(home, AppDriver.pressBack());
        // The choice is stored as milliseconds: 5 s is 5000.
        assertEquals(5000, EpayData.User.getSettings().lockDelay);
        home.findViewById(R.id.layout_toolbar_home).performClick();
        AppDriver.idle(500);
        home.findViewById(R.id.layout_toolbar_drawer).findViewById(Navigation.HISTORY.id).performClick();
        Activity history = AppDriver.settle();
        assertEquals(bg.epay.app.activities.epay.phone.HistoryListActivity.class, history.getClass());
        return history;
    }

    @Test
    public void appLocksAfterTheDelayInBackgroundAndGoesOnWhereItWas() {
        try {
            // Any background time longer than the delay (6000 ms against 5000) brings up the PIN
            // screen and drops the user info.
            Activity history = lockAfter5sThenOpenHistory();
            Activity pin = AppDriver.backgroundFor(6000);
            assertEquals(AuthUserActivity.class, pin.getClass());
            assertNull(EpayData.User.INFO);
            AppDriver.typePin(pin, "135790");
            // After the PIN, the app returns to the history screen it left, the same instance,
            // with the user info restored.
            AppDriver.await(() -> AppDriver.settle() == history);
            assertNotNull(EpayData.User.INFO);
        } finally {
            Constants.isDebug = false;
        }
    }

    @Test
    public void shorterBackgroundKeepsTheSessionAndBackOnTheLockLogsOut() {
        try {
            Activity history = lockAfter5sThenOpenHistory();
            // 4000 ms is below the 5000 ms delay, so the same history screen comes back without a
            // lock.
            assertEquals(history, AppDriver.backgroundFor(4000));
            assertNotNull(EpayData.User.INFO);
            // A background of 5000 ms, equal to the delay, already locks.
            assertEquals(AuthUserActivity.class, AppDriver.backgroundFor(5000).getClass());
            // Back on the lock screen does not return to history; it logs out to the login screen.
            assertEquals(LoginActivity.class, AppDriver.pressBack().getClass());
            assertNull(EpayData.User.INFO);
        } finally {
            Constants.isDebug = false;
        }
    }
}
