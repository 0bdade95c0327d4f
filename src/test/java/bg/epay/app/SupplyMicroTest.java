/*
 * Tops up the micro account from the card under Robolectric and checks both balances on the server
 * side. The test reads the balances first, then goes through the payment instruments list, the
 * micro account's screen, its top-up form and the card picker. Paying asks for the CVC and then
 * the PIN, and it ends back on the same top-up screen with a paid status. The card must lose the
 * amount plus its fee and the micro account gain the amount.
 */
package bg.epay.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;

import bg.epay.app.activities.epay.phone.AuthUserActivity;
import bg.epay.app.activities.epay.phone.PayInsSelectActivity;
import bg.epay.app.activities.epay.phone.PayInsViewActivity;
import bg.epay.app.activities.epay.phone.SupplyMicroActivity;
import bg.epay.app.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tops up the micro account from its screen with the card: amount, card, CVC, PIN. */
@RunWith(RobolectricTestRunner.class)
public class SupplyMicroTest {

    /**
     * The KIN of the registered demo user, used to read his accounts' balances.
     */
    static final String IVAN = "1234567890";

    /**
     * Clears what earlier tests in this JVM left in static state before each test.
     */
    @Before
    public void freshProcess() {
        // what an earlier test in this process left in memory goes, as after the app's process ends
        AppDriver.restartProcess();
    }

    @Test
    public void topsUpTheMicroAccountFromTheCard() {
        Activity home = AppDriver.register("135790");
        // Balances are read before paying so the checks work on differences, whatever the accounts
        // held.
        long card = AppDriver.balance(IVAN, "101"), micro = AppDriver.balance(IVAN, "201");

        Activity list = AppDriver.openFromDrawer(home, Constants.Navigation.PAYMENT_INSTRUMENTS);
        // Waits for the list to load before tapping the micro account row.
        AppDriver.await(() -> AppDriver.shownTexts(list).contains("Микросметка"));
        AppDriver.tapInRow(list, "Микросметка", R.id.layout_payins_view);
        Activity account = AppDriver.settle();
        assertEquals(PayInsViewActivity.class, account.getClass());
        String supply = account.getString(R.string.nav_supply_micro);
        AppDriver.await(() -> AppDriver.shownTexts(account).contains(supply));
        AppDriver.pickInList(account, supply);

        Activity topUp = AppDriver.settle();
        assertEquals(SupplyMicroActivity.class, topUp.getClass());
        // The amount is in hundredths: 10000 is 100.00.
        AppDriver.type(topUp, R.id.txf_supply_form_amount, "10000");
        // With no card chosen yet, the first pay press opens the card picker instead of paying.
        AppDriver.tap(topUp, R.id.btn_supply_act_pay);
        AppDriver.await(() -> AppDriver.settle() instanceof PayInsSelectActivity);
        AppDriver.pickInList(AppDriver.top(), "Visa ****1234");
        // Picking the card returns to the same top-up screen, where the second press pays.
        AppDriver.await(() -> AppDriver.settle() == topUp);
        AppDriver.tap(topUp, R.id.btn_supply_act_pay);
        AppDriver.typeInDialog(R.id.txf_cvc_input_field, "123");
        // The CVC is confirmed in a dialog before the PIN screen appears.
        AppDriver.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(AuthUserActivity.class, AppDriver.settle().getClass());
        AppDriver.typePin(AppDriver.top(), "135790");

        // Waits for the return to the same screen showing the paid status.
        AppDriver.await(() -> AppDriver.settle() == topUp && AppDriver.shownTexts(topUp).contains("Платен (00)"));
        // 100.00 and the card's fee of 1 %
        assertEquals(card - 10100, AppDriver.balance(IVAN, "101"));
        // The micro account gains exactly the 10000 typed, while the card pays 10000 + 1 % =
        // 10100.
        assertEquals(micro + 10000, AppDriver.balance(IVAN, "201"));
    }
}
