package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import bg.epay.app.activities.epay.phone.PayInsViewLimitsActivity;
import bg.epay.app.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** An EPCard's POS and ATM limits: changed values saved on the stand-in; values out of bounds refused. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class LimitsTest {

    @Test
    public void savesChangedLimit() {
        Activity limits = openLimits();
        assertEquals("1`000.00", field(limits, R.id.layout_payins_view_limits_pos, R.id.txf_payins_limits_amount));
        assertFalse(limits.findViewById(R.id.layout_payins_view_limits_actions).isShown());

        type(limits, R.id.layout_payins_view_limits_pos, R.id.txf_payins_limits_amount, "150000");
        assertEquals("1`500.00", field(limits, R.id.layout_payins_view_limits_pos, R.id.txf_payins_limits_amount));
        limits.findViewById(R.id.btn_payins_view_limits_action_save).performClick();

        // reloaded from the stand-in: the new value, the others as they were, nothing left to save
        AppDriver.await(() -> "1`500.00".equals(field(limits, R.id.layout_payins_view_limits_pos, R.id.txf_payins_limits_amount))
                && !limits.findViewById(R.id.layout_payins_view_limits_actions).isShown()
                && !limits.findViewById(R.id.layout_payins_view_limits_loading).isShown());
        assertEquals("2`000.00", field(limits, R.id.layout_payins_view_limits_pos, R.id.txf_payins_limits_amount_24h));
        limits.findViewById(R.id.btn_payins_view_limits_atm).performClick();
        AppDriver.idle(500);
        assertEquals("400.00", field(limits, R.id.layout_payins_view_limits_atm, R.id.txf_payins_limits_amount));
    }

    @Test
    public void refusesLimitsOutOfBounds() {
        Activity limits = openLimits();
        limits.findViewById(R.id.btn_payins_view_limits_atm).performClick();
        AppDriver.idle(500);
        int atm = R.id.layout_payins_view_limits_atm;

        // the field keeps 9 digits at most; the stand-in refuses more than the card's bound
        type(limits, atm, R.id.txf_payins_limits_amount_7d, "1234567890");
        assertEquals("1`234`567.89", field(limits, atm, R.id.txf_payins_limits_amount_7d));
        limits.findViewById(R.id.btn_payins_view_limits_action_save).performClick();
        AppDriver.await(() -> InstrumentsTest.dialogText() != null);
        assertTrue(InstrumentsTest.dialogText(), InstrumentsTest.dialogText().contains("5000.00"));
        AppDriver.dismissDialog();

        // within the bounds, but a single withdrawal above the 24 h limit
        type(limits, atm, R.id.txf_payins_limits_amount_7d, "200000");
        type(limits, atm, R.id.txf_payins_limits_amount, "100000");
        limits.findViewById(R.id.btn_payins_view_limits_action_save).performClick();
        AppDriver.await(() -> InstrumentsTest.dialogText() != null);
        assertTrue(InstrumentsTest.dialogText(), InstrumentsTest.dialogText().contains("24"));
        AppDriver.dismissDialog();

        // cancel puts back what the stand-in holds: nothing was saved
        limits.findViewById(R.id.btn_payins_view_limits_action_cancel).performClick();
        AppDriver.idle(500);
        assertEquals("400.00", field(limits, atm, R.id.txf_payins_limits_amount));
        assertEquals("2`000.00", field(limits, atm, R.id.txf_payins_limits_amount_7d));
        assertFalse(limits.findViewById(R.id.layout_payins_view_limits_actions).isShown());
    }

    /** From the launcher: register, the instruments, the EPCard, its limits, loaded. */
    static Activity openLimits() {
        AppDriver.restartProcess();   // each test from a fresh start of the app
        Activity list = InstrumentsTest.menu(AppDriver.register("135790"), Constants.Navigation.PAYMENT_INSTRUMENTS);
        Activity card = InstrumentViewTest.open(list, "EPCard");
        InstrumentViewTest.tapAction(card, R.string.label_epcard_limits_01);
        Activity limits = AppDriver.settle();
        assertEquals(PayInsViewLimitsActivity.class, limits.getClass());
        AppDriver.await(() -> limits.findViewById(R.id.layout_payins_view_limits_pos).isShown()
                && !field(limits, R.id.layout_payins_view_limits_pos, R.id.txf_payins_limits_amount).equals("0.00"));
        return limits;
    }

    static String field(Activity screen, int side, int id) {
        return ((EditText) screen.findViewById(side).findViewById(id)).getText().toString();
    }

    /** Replaces the field's text by typing these digits, as with its text selected on focus. */
    static void type(Activity screen, int side, int id, String digits) {
        EditText field = screen.findViewById(side).findViewById(id);
        field.requestFocus();
        field.getText().clear();
        for (char c : digits.toCharArray()) field.getText().append(c);
        AppDriver.idle(0);
    }
}
