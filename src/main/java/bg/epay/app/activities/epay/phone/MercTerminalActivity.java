/*
 * Hosts the merchant terminal fragment and ties a TermPay5 record to the background payment check.
 * checkPaid adds the record, refreshes the check and turns on back protection. ignorePaid removes
 * the record, refreshes and turns protection off. A null payload changes nothing but is still
 * reported as handled.
 */
package bg.epay.app.activities.epay.phone;

import bg.epay.app.activities.EpayNavigationActivity;
import bg.epay.app.background.EpayBackgrounds;
import bg.epay.app.data.epay.TermPay5;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.epay.MercTerminalFragment;
import bg.epay.app.utils.Safe;

public class MercTerminalActivity extends EpayNavigationActivity{

    @Override
    protected EpayFragment initEpayFragment(int drawerItemId) {
        return new MercTerminalFragment();
    }

    @Override
    public boolean onEpayFragmentRequest(Safe.Hash request) {
        if (super.onEpayFragmentRequest(request))
            return true;
        String type = request.R("epayActivity.requestType", String.class);
        if (type == null)
            return false;
        switch (type) {
            case "mercTerminalFragment.checkPaid": {
                TermPay5 data = request.R("epayActivity.requestData", TermPay5.class);
                if (data != null) {
                    EpayBackgrounds.PAYMENT_CHECK.add(data);
                    EpayBackgrounds.PAYMENT_CHECK.refresh();
                    setEpayBackProtected(true);
                }
                return true;
            }
            case "mercTerminalFragment.ignorePaid": {
                TermPay5 data = request.R("epayActivity.requestData", TermPay5.class);
                if (data != null) {
                    EpayBackgrounds.PAYMENT_CHECK.remove(data);
                    EpayBackgrounds.PAYMENT_CHECK.refresh();
                    setEpayBackProtected(false);
                }
                return true;
            }
        }
        return false;
    }
}
