/*
 * Hosts the quick-payment fragment and, on its checkPaid request, queues the payment for a
 * background paid-status check and sets back protection. Code10D and TermPay5 payments go to
 * EpayBackgrounds.PAYMENT_CHECK, which is then refreshed; a null payment is logged, and any other
 * PendingPayment type is ignored.
 */
package bg.epay.app.activities.epay.phone;

import android.os.Bundle;

import bg.epay.app.activities.EpayNavigationActivity;
import bg.epay.app.background.EpayBackgrounds;
import bg.epay.app.data.epay.Code10D;
import bg.epay.app.data.epay.PendingPayment;
import bg.epay.app.data.epay.TermPay5;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.epay.QuickPaymentFragment;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;

public class QuickPaymentActivity extends EpayNavigationActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setEpayMenuAsUpEnabled(true);
    }

    @Override protected EpayFragment initEpayFragment() { return new QuickPaymentFragment(); }

    @Override public boolean onEpayFragmentRequest(Safe.Hash request) {
        if (super.onEpayFragmentRequest(request)) {
            return true;
        }
        String type = request.R("epayActivity.requestType", String.class);

        // A null type skips the switch and returns false, as does any type other than checkPaid.
        if (type != null) {
            switch (type) {
                case "quickPaymentFragment.checkPaid": {
                    this._startPayCheckService(request);
                    this.setEpayBackProtected(true);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike the pending-bills screen, there is no PENDING_CHECK branch here, so a PendingBill
     * that is neither Code10D nor TermPay5 is not queued.
     */
    private void _startPayCheckService(Safe.Hash request) {
        PendingPayment data = request.R("epayActivity.requestData", PendingPayment.class);

        if (data == null) {
            EpayLog.error(
                    EpayLog.Head.DEFAULT, "bills is null for check paid");
        } else if (data instanceof Code10D) {
            EpayBackgrounds.PAYMENT_CHECK.add(data);
            EpayBackgrounds.PAYMENT_CHECK.refresh();
        } else if (data instanceof TermPay5) {
            EpayBackgrounds.PAYMENT_CHECK.add(data);
            EpayBackgrounds.PAYMENT_CHECK.refresh();
        }
    }
}
