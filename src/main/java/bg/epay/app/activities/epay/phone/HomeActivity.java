/*
 * Hosts the home screen fragment inside the navigation activity and turns the fragment's requests
 * into launches of other phone activities. Each request is first offered to the superclass, and
 * only when that declines is the request type string read and matched here. A null or unknown type
 * returns false so the caller knows it was not handled. Payloads travel under the requestData key
 * and are copied into the target activity's intent extras.
 */
package bg.epay.app.activities.epay.phone;

import android.content.Intent;
import android.os.Bundle;

import bg.epay.app.activities.EpayNavigationActivity;
import bg.epay.app.data.epay.Paylogin;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.epay.HomeFragment;
import bg.epay.app.utils.Safe;

import java.io.Serializable;

public class HomeActivity extends EpayNavigationActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back protection is switched on right after the base setup, so it applies for the whole
        // life of this screen.
        setEpayBackProtected(true);
    }

    @Override
    protected EpayFragment initEpayFragment() {
        return new HomeFragment();
    }

    @Override
    protected Boolean initEpayFragmentRetention(int drawerItemId) {
        // Returns true whatever drawerItemId is passed; the argument is not looked at.
        return true;
    }


    @Override
    public boolean onEpayFragmentRequest(Safe.Hash request) {
        if (super.onEpayFragmentRequest(request))
            return true;
        String type = request.R("epayActivity.requestType", String.class);
        if (type == null)
            return false;
        switch (type) {
            case "homeFragment.showApproverDialog": {
                startActivity(new Intent(this, ApproverDialogActivity.class));
                return true;
            }
            case "homeFragment.redirectApprover": {
                Intent i = new Intent(this, ApproverActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(i);
                return true;
            }
            case "homeFragment.redirectPaylogin": {
                Intent i = new Intent(this, PayloginActivity.class);
                // The cast to Serializable makes putExtra use its Serializable overload for the
                // Paylogin read from requestData.
                i.putExtra("payloginFragment.paylogin",
                        (Serializable) request.R("epayActivity.requestData", Paylogin.class));
                startActivity(i);
                return true;
            }
            case "homeFragment.redirectCode10d": {
                Intent i = new Intent(this, QuickPaymentActivity.class);
                i.putExtra("quickPaymentFragment.billCode",
                        request.R("epayActivity.requestData", String.class));
                // The two quick-payment redirects differ only in billType: 0 here for the code
                // case, 1 in the TermPay5 case below. The bill code string is passed on unchanged.
                i.putExtra("quickPaymentFragment.billType", (byte) 0);
                i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(i);
                return true;
            }
            case "homeFragment.redirectTermPay5": {
                Intent i = new Intent(this, QuickPaymentActivity.class);
                i.putExtra("quickPaymentFragment.billCode",
                        request.R("epayActivity.requestData", String.class));
                i.putExtra("quickPaymentFragment.billType", (byte) 1);
                i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(i);
                return true;
            }
        }
        return false;
    }
}
