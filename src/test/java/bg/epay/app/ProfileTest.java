/*
 * Walks the profile screen row by row. openProfile reaches it from the home screen's navigation
 * item, tapRow finds a row by its label text and taps it, and back uses the back key and asserts
 * that the profile is on top again, so each check leaves the profile ready for the next. The web
 * rows are followed further by fetching the address the web view loaded and checking the page. The
 * last row asks a question first and then leaves for the login screen. ProfilePicTest reuses
 * openProfile and tapRow.
 */
package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import bg.epay.app.activities.epay.phone.AuthUserActivity;
import bg.epay.app.activities.epay.phone.BlockedCorrListActivity;
import bg.epay.app.activities.epay.phone.FingerprintsActivity;
import bg.epay.app.activities.epay.phone.LoginActivity;
import bg.epay.app.activities.epay.phone.NFCSettingsActivity;
import bg.epay.app.activities.epay.phone.ProfilePicViewActivity;
import bg.epay.app.activities.epay.phone.ProfileViewActivity;
import bg.epay.app.activities.epay.phone.WebPageActivity;
import bg.epay.app.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The profile screen: each row opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Before
    public void fresh() {
        DpassTest.freshProcess();
    }

    static Activity openProfile(Activity home) {
        home.findViewById(R.id.nav_profile).performClick();
        Activity profile = AppDriver.settle();
        assertEquals(ProfileViewActivity.class, profile.getClass());
        return profile;
    }

    /** Taps the profile row with this label; returns the screen then on top. */
    static Activity tapRow(Activity profile, int labelRes) {
        ListView list = profile.findViewById(R.id.list_user_profile_menu);
        // populateItems measures and lays out the list, so the adapter's rows exist as children
        // and getChildCount and getChildAt can see them.
        shadowOf(list).populateItems();
        String text = profile.getString(labelRes);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.lbl_profile_menu_name);
            // The label must match on its whole text. The tap goes to the nearest view that has a
            // click listener, starting from the label itself, because the label need not be the
            // view that handles the tap.
            if (text.equals(label.getText().toString())) {
                // the row inside the list's item container
                View row = label;
                while (!row.hasOnClickListeners()) row = (View) row.getParent();
                row.performClick();
                AppDriver.idle(0);
                return AppDriver.settle();
            }
        }
        throw new AssertionError("no row " + text + " on " + AppDriver.describe(profile));
    }

    static void back(Activity screen, Activity to) {
        screen.onBackPressed();
        // The top activity is described in the failure message, so a wrong screen shows up in the
        // test output.
        assertTrue(AppDriver.describe(AppDriver.top()), AppDriver.settle() == to);
    }

    @Test
    public void rowsOpenTheirScreens() {
        Activity profile = openProfile(AppDriver.register("135790"));
        String base = Constants.ENV.apiMobile;

        Activity help = tapRow(profile, R.string.label_help);
        assertEquals(WebPageActivity.class, help.getClass());
        String url = shadowOf((android.webkit.WebView) help.findViewById(R.id.web_page)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(base + "/help?"));
        assertTrue(AppDriver.http(url, null).contains("<h1>Помощ</h1>"));
        back(help, profile);

        Activity contact = tapRow(profile, R.string.label_contact_us);
        url = shadowOf((android.webkit.WebView) contact.findViewById(R.id.web_page)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(base + "/help?") && url.contains("page=hl"));
        assertTrue(AppDriver.http(url, null).contains("+359 2 400 0000"));
        back(contact, profile);

        // the profile's web-view pages, each showing whose profile it is
        for (String[] wv : new String[][]{{"UPDATE_PROFILE", "/wv/upgrade/profile"}, {"ONLINE_IDENT", "/wv/online/ident"}}) {
            // The enum name gives the row's label resource, and the same string is expected as the
            // page heading.
            Activity page = tapRow(profile, Constants.Navigation.valueOf(wv[0]).nameRes);
            assertEquals(WebPageActivity.class, page.getClass());
            url = shadowOf((android.webkit.WebView) page.findViewById(R.id.web_page)).getLastLoadedUrl();
            // Both pages must carry a token parameter and must show the registered user's name.
            assertTrue(url, url.startsWith(base + wv[1] + "?") && url.contains("token="));
            String html = AppDriver.http(url, null);
            assertTrue(html, html.contains("<h1>" + profile.getString(Constants.Navigation.valueOf(wv[0]).nameRes) + "</h1>")
                    && html.contains("<p>Иван Петров</p>"));
            back(page, profile);
        }

        Object[][] screens = {
            {R.string.label_pic_change, ProfilePicViewActivity.class},
            {R.string.set_lbl_use_fingerprint, FingerprintsActivity.class},
            {R.string.set_lbl_use_nfc, NFCSettingsActivity.class},
            {R.string.nav_blocked_corrs, BlockedCorrListActivity.class},
        };
        for (Object[] s : screens) {
            Activity a = tapRow(profile, (Integer) s[0]);
            assertEquals(s[1], a.getClass());
            back(a, profile);
        }

        // PIN change: the PIN dialog, whose cancel the profile reports
        Activity pin = tapRow(profile, R.string.label_pin_change);
        assertEquals(AuthUserActivity.class, pin.getClass());
        // The PIN screen must be started with routine 1 in its extras; 0 is the fallback when the
        // extra is absent, so a missing extra fails the check as well.
        assertEquals((byte) 1, pin.getIntent().getByteExtra("authUserFragment.authRoutine", (byte) 0));
        back(pin, profile);
        // Backing out of the PIN screen counts as a cancel, which the profile answers with the PIN
        // change error dialog; the positive button closes that dialog.
        assertEquals(profile.getString(R.string.message_pin_change_error), DpassTest.dialogMessage());
        DpassTest.dialogButton(DialogInterface.BUTTON_POSITIVE);

        // change user, after the question: to the login screen, the user kept
        assertEquals(LoginActivity.class, tapRowAndConfirm(profile, R.string.label_user_change).getClass());
        // After the user change, the stored users list still holds exactly the one registered
        // user.
        assertEquals(1, bg.epay.app.data.EpayData.App.USERS.size());
    }

    static Activity tapRowAndConfirm(Activity profile, int label) {
        // The row opens a question dialog first, and its positive button is tapped before the top
        // screen is read.
        tapRow(profile, label);
        DpassTest.dialogButton(DialogInterface.BUTTON_POSITIVE);
        AppDriver.idle(0);
        return AppDriver.settle();
    }
}
