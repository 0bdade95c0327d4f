/*
 * Hosts the incaso entry fragment and, when it reports a checkPaid request, replaces itself with
 * the view screen for that data string. Other requests go to the superclass or are reported as
 * unhandled.
 */
package bg.epay.app.activities.epay.phone;

import android.content.Intent;
import android.os.Bundle;

import bg.epay.app.activities.EpayNavigationActivity;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.epay.IncasoIntFragment;
import bg.epay.app.utils.Safe;

public class IncasoIntActivity extends EpayNavigationActivity {

    @Override
    protected EpayFragment initEpayFragment() {
        return new IncasoIntFragment();
    }

    @Override
    public boolean onEpayFragmentRequest(Safe.Hash request) {
        if (super.onEpayFragmentRequest(request))
            return true;
        String type = request.R("epayActivity.requestType", String.class);
        if (type == null)
            return false;
        switch (type) {
            case "incasoIntFragment.checkPaid": {
                Bundle args = new Bundle();
                args.putString("incasoViewFragment.data",
                        request.R("epayActivity.requestData", String.class));
                Intent i = new Intent(this, IncasoViewActivity.class);
                i.putExtras(args);
                i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                // Calling finish() before startActivity takes this entry screen off the back
                // stack, so Back from the view screen does not return here. The new activity still
                // starts, because finish only schedules the teardown.
                finish();
                startActivity(i);
                return true;
            }
        }
        return false;
    }
}
