/*
 * Hosts the Pay5 loyalty fragment. On a checkPaid request it opens the quick payment screen with
 * the bill id and billType 1, then finishes itself.
 */
package bg.epay.app.activities.epay.phone;

import android.content.Intent;

import bg.epay.app.activities.EpayNavigationActivity;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.epay.Pay5LoyalFragment;
import bg.epay.app.utils.Safe;

public class Pay5LoyalActivity extends EpayNavigationActivity{

    @Override
    protected EpayFragment initEpayFragment(int drawerItemId) {
        return new Pay5LoyalFragment();
    }

    @Override
    public boolean onEpayFragmentRequest(Safe.Hash request) {
        if (super.onEpayFragmentRequest(request))
            return true;
        String type = request.R("epayActivity.requestType", String.class);
        if (type == null)
            return false;
        switch (type) {
            case "pay5LoyalFragment.checkPaid": {
                Intent i = new Intent(this, QuickPaymentActivity.class);
                // The data is passed as billId, while HomeActivity's quick-payment redirects pass
                // billCode.
                i.putExtra("quickPaymentFragment.billId",
                        request.R("epayActivity.requestData", String.class));
                i.putExtra("quickPaymentFragment.billType", (byte) 1);
                i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(i);
                // Finishing after the start means Back from the payment screen skips this one.
                finish();
                return true;
            }
        }
        return false;
    }
}
