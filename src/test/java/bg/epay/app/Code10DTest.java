package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import bg.epay.app.activities.epay.phone.Code10DigitsActivity;
import bg.epay.app.activities.epay.phone.QuickPaymentActivity;
import bg.epay.app.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pays by a 10-digit code: the code typed, the request it names (maria's), an instrument, the paid state. */
@RunWith(RobolectricTestRunner.class)
public class Code10DTest {

    @Test
    public void paysMariasRequestByItsTypedCode() {
        Activity form = openCodeForm();
        type(form, "4829 1037 56");
        form.findViewById(R.id.btn_10digit_form_action).performClick();

        AppDriver.await(() -> AppDriver.settle() instanceof QuickPaymentActivity);
        Activity pay = AppDriver.top();
        AppDriver.await(() -> AppDriver.shownTexts(pay).containsAll(java.util.List.of("Мария Георгиева", "Вечеря", "25.00 лв. (12.78 €)")));
        instrument(pay, "Микросметка").performClick();
        pay.findViewById(R.id.btn_quick_payment_pay).performClick();
        AppDriver.await(() -> AppDriver.shownTexts(pay).contains("Платено (00)"));
    }

    @Test
    public void malformedAndUnknownCodesAreRefused() {
        Activity form = openCodeForm();
        type(form, "48291");
        form.findViewById(R.id.btn_10digit_form_action).performClick();
        assertTrue(AppDriver.dialogTexts().toString(), AppDriver.dialogTexts().contains(form.getString(R.string.error_10d_invalid_code_01)));
        AppDriver.dismissDialog();

        // ten digits, but no request has them: the stand-in's error
        type(form, "1111111111");
        form.findViewById(R.id.btn_10digit_form_action).performClick();
        AppDriver.await(() -> AppDriver.dialogTexts().contains("Непознат код за плащане"));
        assertEquals(form, AppDriver.settle());
    }

    @Test
    @org.robolectric.annotation.Config(shadows = {stub.device.CameraStandIn.Lens.class, stub.device.CameraStandIn.Preview.class})
    public void takesTheCodeFromAScannedQr() {
        Activity form = openCodeForm();
        // the phone has cameras, and the person allowed the app to use them
        stub.device.CameraStandIn.install();
        stub.device.CameraStandIn.allow();
        form.findViewById(R.id.btn_10digit_form_scan).performClick();
        // the request's QR (its link for the app) held in front of the camera
        QrScanTest.scan("paymentsapp://paymentcode?code=4829103756");
        AppDriver.await(() -> AppDriver.settle() instanceof QuickPaymentActivity);
        AppDriver.await(() -> AppDriver.shownTexts(AppDriver.top()).containsAll(java.util.List.of("Мария Георгиева", "25.00 лв. (12.78 €)")));
    }

    // ---- the user's moves

    static Activity openCodeForm() {
        AppDriver.restartProcess();
        AppDriver.freshBackend();
        Activity home = AppDriver.register("135790");
        // the drawer's entry "10-digit code"
        AppDriver.await(() -> {
            home.findViewById(Constants.Navigation.CODE_10DIGITS.id).performClick();
            return AppDriver.settle() instanceof Code10DigitsActivity;
        });
        Activity form = AppDriver.top();
        return form;
    }

    static void type(Activity form, String code) {
        EditText field = form.findViewById(R.id.txf_10digit_form_code);
        field.setText("");
        field.append(code);
        AppDriver.idle(0);
    }

    /** The row of the quick payment's instrument list with this name. */
    static View instrument(Activity pay, String name) {
        ListView rows = pay.findViewById(R.id.list_quick_payment_payins);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            android.widget.TextView label = row.findViewById(R.id.lbl_quick_payment_payins_name);
            if (label != null && name.contentEquals(label.getText())) {
                return tagged(row);
            }
        }
        throw new AssertionError("no " + name + " in " + AppDriver.describe(pay));
    }

    /** The view of the row that holds the row's data (and takes the tap). */
    private static View tagged(View v) {
        if (v.getTag() instanceof Object[]) return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View t = tagged(((android.view.ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        return null;
    }
}
