/*
 * Hosts a Code10DigitsFragment and, on its checkPaid request, hands the bill id to
 * QuickPaymentActivity. It then finishes, so the payment screen replaces this one.
 */
package bg.epay.app.activities.epay.phone;

import android.content.Intent;

import bg.epay.app.activities.EpayNavigationActivity;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.epay.Code10DigitsFragment;
import bg.epay.app.utils.Safe;

public class Code10DigitsActivity extends EpayNavigationActivity {
    public Code10DigitsActivity() {
        super();
    }

    @Override
    protected EpayFragment initEpayFragment() {
        return new Code10DigitsFragment();
    }


    @Override
    public boolean onEpayFragmentRequest(final Safe.Hash hRequest) {
        if (super.onEpayFragmentRequest(hRequest)) {
            return true;
        }

        final String requestType = hRequest.R("epayActivity.requestType", String.class);
        if (null == requestType) {
            return false;
        }

        switch (requestType) {
            case "code10DigitsFragment.checkPaid":
                final Intent intent = new Intent(this, QuickPaymentActivity.class);
                // The requestData string is passed through as the bill id; if it is missing, the
                // extra is stored as null.
                intent.putExtra("quickPaymentFragment.billId", hRequest.R("epayActivity.requestData", String.class));
                // Bill type is fixed at 0 for this screen, and the cast makes putExtra store a
                // byte, so the receiver must read it as a byte.
                intent.putExtra("quickPaymentFragment.billType", (byte) 0);
                // Keeps the launched payment screen out of the recent-apps list.
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
                finish();
                return true;
            default:
                return false;
        }
    }
}
