/*
 * Tests a single payment instrument's screen. It renames and blocks a card and checks that a
 * reload from the backend keeps both, then unblocks the card again. It also reveals a virtual
 * card's number and CVC after the PIN, and checks that the screen survives recreation. Helpers
 * open an instrument by tapping its row in the list, tap an action row by its title, and collect
 * every text below a view. Each test restarts the process and resets the backend, so the rename
 * and block done in one test are not seen by the other.
 */
package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import bg.epay.app.activities.epay.phone.AuthUserActivity;
import bg.epay.app.activities.epay.phone.PayInsViewActivity;
import bg.epay.app.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** One instrument: rename, block and unblock an EPCard, a virtual card's number and CVC after the PIN, the screen kept on rotation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class InstrumentViewTest {

    @Before
    public void freshStart() {
        // each test from a fresh start of the app, against the stand-in's seed data
        AppDriver.restartProcess();
        // Resets the backend data after the process restart, because the first test changes a
        // card's name and blocked state there.
        AppDriver.freshBackend();
    }

    @Test
    public void renamesBlocksAndRevealsVirtualCard() {
        Activity list = InstrumentsTest.menu(AppDriver.register("135790"), Constants.Navigation.PAYMENT_INSTRUMENTS);
        Activity card = open(list, "EPCard");
        assertEquals(PayInsViewActivity.class, card.getClass());
        Switch blocked = card.findViewById(R.id.switch_payins_view_blocked);
        // The switch is read only after it becomes enabled, which the test treats as the
        // instrument having loaded.
        AppDriver.await(() -> blocked.isEnabled());
        assertFalse(blocked.isChecked());

        card.findViewById(R.id.btn_payins_view_name_edit).performClick();
        AppDriver.idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txf_dialog_input_field)).setText("Пътувания");
        InstrumentsTest.confirm();
        AppDriver.await(() -> "Пътувания".equals(((TextView) card.findViewById(R.id.lbl_payins_view_name)).getText().toString()));

        blocked.performClick();
        // After the tap, the switch is awaited both enabled and checked, so the block request has
        // finished before the test moves on.
        AppDriver.await(() -> blocked.isEnabled() && blocked.isChecked());

        // the stand-in keeps both: the list reloaded from it and the card opened anew show them
        card.finish();
        AppDriver.settle();
        // The row's tag is kept by identity; a different tag object after pull-to-refresh shows
        // that the row was rebound from reloaded data.
        Object before = InstrumentsTest.row(list, "Пътувания").findViewById(R.id.layout_payins_view).getTag();
        InstrumentsTest.pullToRefresh(list);
        AppDriver.await(() -> InstrumentsTest.row(list, "Пътувания").findViewById(R.id.layout_payins_view).getTag() != before);
        Activity again = open(list, "Пътувания");
        Switch blockedAgain = again.findViewById(R.id.switch_payins_view_blocked);
        AppDriver.await(() -> blockedAgain.isEnabled());
        assertTrue(blockedAgain.isChecked());
        // Unblocks the card again, so it ends the test unblocked as it started, still carrying the
        // new name.
        blockedAgain.performClick();
        AppDriver.await(() -> blockedAgain.isEnabled() && !blockedAgain.isChecked());
        again.finish();
        AppDriver.settle();

        Activity vcard = open(list, "Онлайн пазаруване");
        tapAction(vcard, R.string.action_virtual_card_info_01);
        Activity pin = AppDriver.settle();
        assertEquals(AuthUserActivity.class, pin.getClass());
        AppDriver.typePin(pin, "135790");
        // Waits until the PIN screen has returned to the same card screen and a dialog with the
        // view container is showing.
        AppDriver.await(() -> AppDriver.settle() == vcard && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.layout_dialog_view_container) != null);
        java.util.List<String> shown = new java.util.ArrayList<>();
        collect(ShadowDialog.getLatestDialog().findViewById(R.id.layout_dialog_view_container), shown);
        // The card number and the CVC must each appear as an exact text among the dialog's views.
        assertTrue(shown.toString(), shown.contains("4402 0000 0000 3026") && shown.contains("458"));
    }

    @Test
    public void keepsTheInstrumentOnRotation() {
        Activity list = InstrumentsTest.menu(AppDriver.register("135790"), Constants.Navigation.PAYMENT_INSTRUMENTS);
        Activity card = open(list, "EPCard");
        AppDriver.await(() -> card.findViewById(R.id.switch_payins_view_blocked).isEnabled());

        // the phone is turned: the screen is made anew and still shows the card
        card.recreate();
        AppDriver.idle(0);
        // settle is read again because recreate makes a new activity instance; isFinishing being
        // false shows the new screen was not closed.
        Activity turned = AppDriver.settle();
        assertEquals(PayInsViewActivity.class, turned.getClass());
        assertFalse(turned.isFinishing());
        AppDriver.await(() -> turned.findViewById(R.id.switch_payins_view_blocked).isEnabled());
        assertTrue(AppDriver.describe(turned), AppDriver.shownTexts(turned).contains("EPCard"));
    }

    /** Taps the instrument's row in the list: its screen opens. */
    static Activity open(Activity list, String name) {
        InstrumentsTest.row(list, name).findViewById(R.id.layout_payins_view).performClick();
        return AppDriver.settle();
    }

    /** Taps the action row with this title on the instrument's screen. */
    static void tapAction(Activity screen, int title) {
        AppDriver.await(() -> screen.findViewById(R.id.layout_payins_view_actions).isShown());
        ViewGroup actions = screen.findViewById(R.id.layout_payins_view_actions);
        for (int i = 0; i < actions.getChildCount(); i++) {
            TextView label = actions.getChildAt(i).findViewById(R.id.lbl_profile_menu_name);
            if (label != null && screen.getString(title).equals(label.getText().toString())) {
                ((View) label.getParent()).performClick();
                AppDriver.idle(0);
                return;
            }
        }
        // With no matching title, the error names the missing action and describes the screen.
        throw new AssertionError("no action " + screen.getString(title) + " in " + AppDriver.describe(screen));
    }

    static void collect(View view, java.util.List<String> out) {
        // Adds texts in pre-order, including hidden views and editable fields, since an EditText
        // is a TextView.
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }
}
