/*
 * Drives the utility-bill screens end to end on a freshly restarted process. A registered user
 * opens the bill list from the drawer, adds a bill through the merchant categories, and edits its
 * alias. The user then deletes both that bill and the seeded one, and checks that a reloaded list
 * is empty. A second test checks that the subscriber number is required and validated. The private
 * helpers wrap the shared AppDriver steps, each waiting or idling after acting so the next
 * assertion sees the screen the action led to.
 */
package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import bg.epay.app.activities.epay.phone.RegBillsListActivity;
import bg.epay.app.activities.epay.phone.RegBillsMercsActivity;
import bg.epay.app.activities.epay.phone.RegBillsViewActivity;
import bg.epay.app.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Registered utility bills: add one of a merchant, edit it, delete bills; the refusals of a subscriber number. */
@RunWith(RobolectricTestRunner.class)
public class RegBillsTest {

    @Before
    public void freshProcess() {
        AppDriver.restartProcess();
    }

    @Test
    public void addEditAndDeleteBills() {
        Activity home = AppDriver.register("135790"), list = openList(home);
        // The seeded bill must be listed before adding, so the later delete has two rows to
        // select.
        AppDriver.await(() -> AppDriver.shownTexts(list).contains("Апартамент"));
        Activity mercs = add(list);
        // Tapping a category opens its merchants on the same screen; the 400 ms idle lets that
        // list appear before the merchant row is looked up.
        HistoryTest.tapRow(mercs, "Вода");
        AppDriver.idle(400);
        Activity view = HistoryTest.tapRow(mercs, "Софийска вода");
        assertEquals(RegBillsViewActivity.class, view.getClass());
        type(view, R.id.txf_reg_bill_view_idn, "7700451");
        type(view, R.id.txf_reg_bill_view_alias, "Вода вкъщи");
        ((Switch) view.findViewById(R.id.switch_reg_bill_view_ntf)).setChecked(true);
        tapAction(view);
        AppDriver.await(() -> view.getString(R.string.message_bill_saved_01).equals(ShadowToast.getTextOfLatestToast()));
        // Clearing the toasts keeps the next wait for the same saved message from passing on this
        // old one.
        ShadowToast.reset();

        // back to the merchants, to the categories, to the list
        back();
        back();
        back();
        AppDriver.await(() -> AppDriver.shownTexts(list).contains("Вода вкъщи"));
        Activity edit = tap(list, "Вода вкъщи", R.id.layout_reg_bill_view);
        // Once a bill is saved its subscriber number can no longer be edited, so only the alias is
        // changed here.
        assertFalse(edit.findViewById(R.id.txf_reg_bill_view_idn).isEnabled());
        type(edit, R.id.txf_reg_bill_view_alias, "Вода на вилата");
        tapAction(edit);
        AppDriver.await(() -> edit.getString(R.string.message_bill_saved_01).equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        back();

        // both bills selected and deleted; the list read anew from the server has none
        tap(list, "Вода на вилата", R.id.layout_reg_bill_select);
        tap(list, "Апартамент", R.id.layout_reg_bill_select);
        list.findViewById(R.id.btn_reg_bills_delete).performClick();
        // The idle lets the confirmation dialog appear before it is fetched as the latest dialog
        // and confirmed.
        AppDriver.idle(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.await(() -> !AppDriver.shownTexts(list).contains("Апартамент"));
        back();
        Activity again = openList(home);
        // A list opened again is loaded afresh, so the empty-state layout shows that the deletion
        // was kept by the server and not only on the old screen.
        AppDriver.await(() -> again.findViewById(R.id.layout_reg_bills_list_no_data).isShown());
        assertFalse(AppDriver.shownTexts(again).contains("Вода на вилата"));
    }

    @Test
    public void subscriberNumberIsRequiredAndChecked() {
        Activity mercs = add(openList(AppDriver.register("135790")));
        ((EditText) mercs.findViewById(R.id.txf_reg_bills_mercs_search_box)).setText("ерп");
        AppDriver.idle(400);
        // The filter typed above must leave every merchant that matches it, here both regional
        // ones, and the test then opens the second.
        assertTrue(AppDriver.shownTexts(mercs).contains("ЕРП Север"));
        Activity view = HistoryTest.tapRow(mercs, "ЕРП Юг");

        // without a subscriber number there is nothing to add
        type(view, R.id.txf_reg_bill_view_alias, "Вила");
        // With the alias typed but the subscriber number still empty, the action button stays
        // hidden.
        assertFalse(view.findViewById(R.id.btn_reg_bill_view_action_01).isShown());
        // "12-34" holds four digits, under the seven required, so tapping the action brings the
        // refusal dialog checked below.
        type(view, R.id.txf_reg_bill_view_idn, "12-34");
        tapAction(view);
        AppDriver.await(() -> HistorySearchTest.dialogShows("Абонатен номер: от 7 до 10 цифри"));
    }

    private static Activity openList(Activity from) {
        Activity list = AppDriver.openFromDrawer(from, Constants.Navigation.UTILITY_BILLS);
        assertEquals(RegBillsListActivity.class, list.getClass());
        return list;
    }

    private static Activity add(Activity list) {
        // the list has loaded (the other test may have deleted the seeded bill)
        AppDriver.await(() -> list.findViewById(R.id.list_reg_bills_list).isShown() || list.findViewById(R.id.layout_reg_bills_list_no_data).isShown());
        list.findViewById(R.id.action_add).performClick();
        Activity mercs = AppDriver.settle();
        assertEquals(RegBillsMercsActivity.class, mercs.getClass());
        AppDriver.await(() -> AppDriver.shownTexts(mercs).contains("Ток"));
        return mercs;
    }

    /**
     * Sets the text straight on the field, then idles 400 ms so the screen reacts to it before the
     * next step.
     */
    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
        AppDriver.idle(400);
    }

    private static void tapAction(Activity screen) {
        View action = screen.findViewById(R.id.btn_reg_bill_view_action_01);
        // The screen's description is the assertion message, showing what was on screen when the
        // button was missing.
        assertTrue(AppDriver.describe(screen), action.isShown());
        action.performClick();
    }

    /** Taps the part (select mark or details) of the list row that shows this text. */
    private static Activity tap(Activity screen, String text, int part) {
        // The view holding the text sits in the row layout, so its parent is searched for the part
        // id; a missing row fails with the text and the screen's description.
        View row = HistoryTest.rowWith(screen.getWindow().getDecorView(), text);
        assertTrue(text + " on " + AppDriver.describe(screen), row != null);
        ((View) row.getParent()).findViewById(part).performClick();
        AppDriver.idle(400);
        // Returns the activity on top after settling, which is the details screen when that part
        // opens one, or the list itself after a selection.
        return AppDriver.settle();
    }

    private static void back() {
        // Back acts on whichever activity is on top, so each caller's count of back() steps must
        // match the screens it opened.
        AppDriver.top().onBackPressed();
        AppDriver.idle(0);
        AppDriver.settle();
    }
}
