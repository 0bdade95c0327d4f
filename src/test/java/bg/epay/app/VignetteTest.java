/*
 * Drives the vignette purchase screens under Robolectric, as a user would. openForm opens the form
 * from the drawer and taps the category row. fill chooses the type and the country from the
 * drop-downs, sets the plate and picks the start date. toPreview sends the form and picks an
 * instrument, and the preview then shows on the same form activity. The tests pay through the PIN
 * screen, wait for the issued vignette's line and find its row in the history. refuses checks one
 * validation message at a time.
 */
package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import bg.epay.app.activities.epay.phone.AuthUserActivity;
import bg.epay.app.activities.epay.phone.HistoryListActivity;
import bg.epay.app.activities.epay.phone.PayInsSelectActivity;
import bg.epay.app.activities.epay.phone.VignetteFormActivity;
import bg.epay.app.utils.Constants;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Vignettes: category, type, country, plate and start date; the instrument, the PIN, the state polled to paid. */
@RunWith(RobolectricTestRunner.class)
public class VignetteTest {

    /**
     * Each test starts from a new app process, so no signed-in user, form or screen carries over
     * from an earlier test.
     */
    @Before
    public void freshProcess() {
        AppDriver.restartProcess();
    }

    @Test
    public void buyVignetteWithMicroAccount() {
        // register returns the home screen of a newly registered user whose PIN is 135790; the
        // same PIN is typed later on the PIN screen.
        Activity form = openForm(AppDriver.register("135790"));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        fill(form, "Годишна", "България", "ca 1234 ab", tomorrow);
        // Once type, country, plate and date are set, the form fills in the amount itself: 97.00
        // for this type.
        assertEquals("97.00", ((EditText) form.findViewById(R.id.txf_vinetki_form_amount)).getText().toString());

        toPreview(form, "Микросметка");
        // The preview shows the plate normalised: "ca 1234 ab" comes back upper-cased and without
        // spaces, as CA1234AB.
        assertTrue(AppDriver.describe(form), AppDriver.shownTexts(form).contains("CA1234AB"));

        form.findViewById(R.id.btn_vinetki_act_pay).performClick();
        // Paying leads through the PIN screen; await polls until the activity that settles on top
        // is AuthUserActivity.
        AppDriver.await(() -> AppDriver.settle() instanceof AuthUserActivity);
        AppDriver.typePin(AppDriver.top(), "135790");
        // %1$td.%1$tm.%1$tY formats the one Calendar argument as two-digit day, two-digit month
        // and four-digit year joined by dots, the form in which the confirmation names the start
        // date.
        String issued = String.format("Винетка CA1234AB (България), Годишна, валидна от %1$td.%1$tm.%1$tY", tomorrow);
        // After the PIN the app returns to the same form instance, which then shows the issued
        // vignette's line.
        AppDriver.await(() -> AppDriver.settle() == form && AppDriver.shownTexts(form).contains(issued));

        // the payment is in the statement
        Activity history = AppDriver.openFromDrawer(form, Constants.Navigation.HISTORY);
        assertEquals(HistoryListActivity.class, history.getClass());
        AppDriver.await(() -> AppDriver.shownTexts(history).contains("Винетка CA1234AB"));
    }

    @Test
    public void formRefusesWhatIsMissingAndBackReturnsToCategories() {
        Activity form = openForm(AppDriver.register("135790"));
        // Validation goes field by field: with nothing chosen the type is refused first, and each
        // later message appears only once the fields before it are filled.
        refuses(form, "Изберете вид винетка.");
        choose((AdapterView<?>) form.findViewById(R.id.sel_vinetki_form_type), "Седмична");
        refuses(form, "Изберете държава.");
        choose((AdapterView<?>) form.findViewById(R.id.sel_vinetki_form_country), "Румъния");
        ((EditText) form.findViewById(R.id.txf_vinetki_form_idn)).setText("   ");
        refuses(form, "Невалиден регистрационен номер.");
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // fill sets every field again, with a valid plate but a start date of yesterday, so only
        // the date is left to refuse.
        fill(form, "Седмична", "Румъния", "B 123 XYZ", yesterday);
        refuses(form, "Невалидна дата.");

        // Back from the form returns to the category list, recognised here by one of its category
        // rows.
        form.findViewById(R.id.action_back).performClick();
        AppDriver.idle(400);
        assertTrue(AppDriver.describe(form), AppDriver.shownTexts(form).contains("Мотоциклети"));
    }

    @Test
    public void cardPaysPriceAndFeeAfterCvc() {
        Activity form = openForm(AppDriver.register("135790"));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        fill(form, "Месечна", "България", "PB 4567 KK", tomorrow);
        toPreview(form, "Visa ****1234");
        // cancel goes back to the form, from which the instrument is chosen again
        form.findViewById(R.id.action_cancel).performClick();
        AppDriver.idle(400);
        assertTrue(form.findViewById(R.id.txf_vinetki_form_idn).isShown());
        // Sending the form again after the cancel reopens the instrument picker and leads to the
        // same preview.
        toPreview(form, "Visa ****1234");
        // A card payment carries a fee, shown in the preview as a line starting 0.50.
        assertTrue(AppDriver.describe(form), AppDriver.shownTexts(form).stream().anyMatch(t -> t.startsWith("0.50")));

        form.findViewById(R.id.btn_vinetki_act_pay).performClick();
        AppDriver.idle(0);
        // A card payment first asks for the CVC in a dialog, taken as the latest dialog
        // Robolectric has shown; its positive button submits it and leads on to the PIN screen.
        android.app.AlertDialog cvc = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) cvc.findViewById(R.id.txf_cvc_input_field)).setText("123");
        cvc.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.await(() -> AppDriver.settle() instanceof AuthUserActivity);
        AppDriver.typePin(AppDriver.top(), "135790");
        AppDriver.await(() -> AppDriver.settle() == form && AppDriver.shownTexts(form).stream().anyMatch(t -> t.startsWith("Винетка PB4567KK (България), Месечна")));

        Activity history = AppDriver.openFromDrawer(form, Constants.Navigation.HISTORY);
        AppDriver.await(() -> AppDriver.shownTexts(history).contains("Винетка PB4567KK"));
        // The statement row is the price plus the fee: -30.50 is 30.00 for the monthly vignette
        // and 0.50 of fee.
        assertTrue(AppDriver.describe(history), AppDriver.shownTexts(history).stream().anyMatch(t -> t.startsWith("-30.50")));
    }

    /** The form, sent as it is, is refused with this message. */
    private static void refuses(Activity form, String message) {
        // Sends the form as it stands and expects the refusal dialog; dismissing the dialog leaves
        // the form ready for the next send.
        form.findViewById(R.id.btn_vinetki_act_pay).performClick();
        AppDriver.idle(0);
        assertTrue(message, HistorySearchTest.dialogShows(message));
        AppDriver.dismissDialog();
    }

    /** Sends the form and picks the instrument: the preview shows. */
    private static void toPreview(Activity form, String instrument) {
        form.findViewById(R.id.btn_vinetki_act_pay).performClick();
        // The picker is an activity of its own; picking in it closes it, and the preview shows on
        // the form activity, which settle must return.
        AppDriver.await(() -> AppDriver.settle() instanceof PayInsSelectActivity);
        pick(AppDriver.top(), instrument);
        assertEquals(form, AppDriver.settle());
        AppDriver.idle(400);
    }

    static Activity openForm(Activity home) {
        Activity form = AppDriver.openFromDrawer(home, Constants.Navigation.VIGNETTE_FORM);
        assertEquals(VignetteFormActivity.class, form.getClass());
        // The category list has to load before it can be tapped; the form itself appears only
        // after the tap.
        AppDriver.await(() -> AppDriver.shownTexts(form).contains("Леки автомобили до 3,5 т"));
        HistoryTest.tapRow(form, "Леки автомобили до 3,5 т");
        AppDriver.idle(400);
        return form;
    }

    /** Fills the form: the type and the country from their lists, the plate, the start date from the picker. */
    static void fill(Activity form, String type, String country, String plate, Calendar from) {
        choose((AdapterView<?>) form.findViewById(R.id.sel_vinetki_form_type), type);
        choose((AdapterView<?>) form.findViewById(R.id.sel_vinetki_form_country), country);
        ((EditText) form.findViewById(R.id.txf_vinetki_form_idn)).setText(plate);
        // Calendar.MONTH counts from 0, so one is added to give pickDate the month counted from 1.
        HistorySearchTest.pickDate(form.findViewById(R.id.txf_vinetki_form_date),
                from.get(Calendar.YEAR), from.get(Calendar.MONTH) + 1, from.get(Calendar.DATE));
        AppDriver.idle(400);
    }

    /** Chooses the option of a drop-down list that shows this text. */
    static void choose(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView builds a new row view for option i to read its text, so options off screen
            // are searched too; the first match wins, and an unmatched text fails the test.
            if (HistoryTest.contains(list.getAdapter().getView(i, null, list), text)) {
                list.setSelection(i);
                AppDriver.idle(400);
                return;
            }
        }
        throw new AssertionError(text + " not offered");
    }

    /** Taps the instrument of this name in the instrument picker. */
    static void pick(Activity picker, String name) {
        ListView list = picker.findViewById(R.id.list_payins_dialog);
        AppDriver.idle(400);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (HistoryTest.contains(row, name)) {
                // The list's children are only the rows on screen, so the adapter position is the
                // child index plus the first visible position.
                list.performItemClick(row, list.getFirstVisiblePosition() + i, list.getItemIdAtPosition(i));
                AppDriver.idle(0);
                return;
            }
        }
        throw new AssertionError(name + " not on " + AppDriver.describe(picker));
    }
}
