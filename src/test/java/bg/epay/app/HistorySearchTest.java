package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import bg.epay.app.activities.epay.phone.HistorySearchActivity;
import bg.epay.app.activities.epay.phone.HistoryViewActivity;
import bg.epay.app.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** History search: the stand-in filters the statement by what the form sends. */
@RunWith(RobolectricTestRunner.class)
public class HistorySearchTest {

    /** Each test starts on a phone where the app was just installed (the tests share one process). */
    @Before
    public void freshProcess() {
        AppDriver.restartProcess();
    }

    @Test
    public void searchByEveryFieldFindsTheEntry() {
        Activity search = openSearch();
        fill(search, 1, 30, 1, "30.00", "50.00", 2, "ерп", "ток");
        search.findViewById(R.id.btn_history_search_action).performClick();
        AppDriver.await(() -> AppDriver.shownTexts(search).contains("Ток 10.2026"));
        assertFalse(AppDriver.shownTexts(search).contains("Вода 10.2026"));

        Activity view = HistoryTest.tapRow(search, "Ток 10.2026");
        assertEquals(HistoryViewActivity.class, view.getClass());
        assertTrue(AppDriver.describe(view), AppDriver.shownTexts(view).contains("Абонатен номер 3000123"));
    }

    @Test
    public void formRefusesInvertedRangesAndFiltersByMovement() {

        Activity search = openSearch();
        fill(search, 30, 1, 0, "", "", 0, "", "");
        search.findViewById(R.id.btn_history_search_action).performClick();
        assertTrue(dialogShows("Невалиден период."));
        AppDriver.dismissDialog();

        fill(search, 1, 30, 0, "50.00", "30.00", 0, "", "");
        search.findViewById(R.id.btn_history_search_action).performClick();
        assertTrue(dialogShows("Невалиден интервал."));
        AppDriver.dismissDialog();

        // received money from Maria: the rent, not the dinner paid to her
        fill(search, 1, 30, 0, "", "", 1, "Мария", "");
        search.findViewById(R.id.btn_history_search_action).performClick();
        AppDriver.await(() -> AppDriver.shownTexts(search).contains("Наем ноември"));
        assertFalse(AppDriver.shownTexts(search).contains("Вечеря"));
    }

    private static Activity openSearch() {
        Activity list = AppDriver.openFromDrawer(AppDriver.register("135790"), Constants.Navigation.HISTORY);
        list.findViewById(R.id.action_search).performClick();
        Activity search = AppDriver.settle();
        assertEquals(HistorySearchActivity.class, search.getClass());
        return search;
    }

    /**
     * Fills the form for November 2026: the days of the period through the date picker, the
     * instrument (0 all, 1 the card), the amounts, the movement (0 all, 1 received, 2 sent), the
     * correspondent and the description.
     */
    private static void fill(Activity search, int fromDay, int toDay, int instrument, String min, String max, int movement, String corr, String descr) {
        pickDate(search.findViewById(R.id.txf_history_search_date_from), 2026, 11, fromDay);
        pickDate(search.findViewById(R.id.txf_history_search_date_to), 2026, 11, toDay);
        ((Spinner) search.findViewById(R.id.sel_history_search_pin)).setSelection(instrument);
        ((EditText) search.findViewById(R.id.txf_history_search_amount_from)).setText(min);
        ((EditText) search.findViewById(R.id.txf_history_search_amount_to)).setText(max);
        ((Spinner) search.findViewById(R.id.sel_history_search_amount_type)).setSelection(movement);
        ((EditText) search.findViewById(R.id.txf_history_search_corr)).setText(corr);
        ((EditText) search.findViewById(R.id.txf_history_search_descr)).setText(descr);
        AppDriver.idle(0);
    }

    /** Taps a date field and picks the date in the picker that opens. */
    static void pickDate(android.view.View field, int year, int month, int day) {
        field.performClick();
        AppDriver.idle(0);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(0);
    }

    /** Whether the dialog on top shows this text. */
    static boolean dialogShows(String text) {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && HistoryTest.contains(d.getWindow().getDecorView(), text);
    }
}
