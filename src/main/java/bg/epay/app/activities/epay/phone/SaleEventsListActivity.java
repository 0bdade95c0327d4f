/*
 * Lists sale events and opens the selected one in SaleEventsViewActivity; every other request is
 * left to the base class or returns false.
 */
package bg.epay.app.activities.epay.phone;

import android.content.Intent;
import android.os.Bundle;

import bg.epay.app.activities.EpayNavigationActivity;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.epay.SaleEventsListFragment;
import bg.epay.app.utils.Safe;

public class SaleEventsListActivity extends EpayNavigationActivity {
    @Override protected EpayFragment initEpayFragment() {
        return new SaleEventsListFragment();
    }

    @Override public boolean onEpayFragmentRequest(Safe.Hash request) {
        if (super.onEpayFragmentRequest(request)) {
            return true;
        }

        String requestType = request.R("epayActivity.requestType", String.class);

        if (requestType == null) {
            return false;
        }
        switch (requestType) {
            case "saleEventsFragment.viewEvent":
                this._viewEvent(request);
                return true;
        }
        return false;
    }

    /**
     * The event arrives as a string in requestData and is passed on as
     * saleEventsViewFragment.eventData; the view screen is excluded from recent apps, and this
     * list stays open beneath it.
     */
    private void _viewEvent(Safe.Hash request) {
        Bundle args = new Bundle();

        args.putString("saleEventsViewFragment.eventData",
                request.R("epayActivity.requestData", String.class));

        Intent i = new Intent(this, SaleEventsViewActivity.class);

        i.putExtras(args);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        this.startActivity(i);
    }
}
