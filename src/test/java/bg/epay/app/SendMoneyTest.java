package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import bg.epay.app.activities.epay.phone.AuthUserActivity;
import bg.epay.app.activities.epay.phone.PayInsSelectActivity;
import bg.epay.app.activities.epay.phone.WireTransferActivity;
import bg.epay.app.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sends money to another user: recipient, amount, reason, instrument, PIN; the status is polled. */
@RunWith(RobolectricTestRunner.class)
public class SendMoneyTest {

    static final String IVAN = "1234567890", MARIA = "2345678901";

    @Before
    public void freshProcess() {
        // what an earlier test in this process left in memory goes, as after the app's process ends
        AppDriver.restartProcess();
    }

    @Test
    public void sendsMoneyToAPhoneFromTheMicroAccount() {
        Activity home = AppDriver.register("135790");
        long mine = AppDriver.balance(IVAN, "201"), hers = AppDriver.balance(MARIA, "202");

        Activity wire = AppDriver.openFromDrawer(home, Constants.Navigation.PAYMENT);
        assertEquals(WireTransferActivity.class, wire.getClass());
        // ten digits read as a KIN first: the phone type is chosen by hand
        AppDriver.type(wire, R.id.txf_wire_form_rcpt, "0899765432");
        AppDriver.tap(wire, R.id.img_wire_form_rcpt_type);
        AppDriver.pickInDialog(wire.getString(R.string.label_gsm_01));
        fill(wire, "2500", "Обяд");
        AppDriver.tap(wire, R.id.btn_wire_act_pay);

        AppDriver.await(() -> AppDriver.settle() instanceof PayInsSelectActivity);
        AppDriver.pickInList(AppDriver.top(), "Микросметка");
        AppDriver.await(() -> AppDriver.settle() == wire);
        assertTrue(AppDriver.describe(wire), AppDriver.shownTexts(wire).contains("0899765432"));
        AppDriver.tap(wire, R.id.btn_wire_act_pay);
        assertEquals(AuthUserActivity.class, AppDriver.settle().getClass());
        AppDriver.typePin(AppDriver.top(), "135790");

        AppDriver.await(() -> AppDriver.settle() == wire && AppDriver.shownTexts(wire).contains("Изпратен (00)"));
        assertEquals(mine - 2500, AppDriver.balance(IVAN, "201"));
        assertEquals(hers + 2500, AppDriver.balance(MARIA, "202"));
        assertEquals(IVAN, AppDriver.history(MARIA).get("CORR_KIN").getAsString());
        assertEquals(2500, AppDriver.history(MARIA).get("SUM_C").getAsLong());
    }

    static void fill(Activity wire, String amount, String reason) {
        AppDriver.type(wire, R.id.txf_wire_form_amount, amount);
        AppDriver.type(wire, R.id.txf_wire_form_reason, reason);
    }
}
