/*
 * Shows the incaso list fragment with an add action in the options menu. Selecting add is not
 * handled directly: it is sent down into the fragment as an incasoListFragment.add request. The
 * same request type is also matched in onEpayFragmentRequest, where it starts the entry activity.
 * A view request opens the view screen for one row's data string.
 */
package bg.epay.app.activities.epay.phone;

import android.content.Intent;
import android.os.Bundle;

import bg.epay.app.R;
import bg.epay.app.activities.EpayNavigationActivity;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.epay.IncasoListFragment;
import bg.epay.app.utils.Safe;
import bg.epay.app.widgets.EpayToolbar;

public class IncasoListActivity extends EpayNavigationActivity {

    @Override
    protected Iterable<? extends EpayToolbar.DrawerItem> getEpayOptionsMenu() {
        return ActionMenu.MENU_ADD;
    }

    @Override
    protected boolean onEpayOptionsMenuSelect(int item) {
        // Any other menu id returns false, so the base class can still handle it.
        if (item == R.id.action_add) {
            getEpayFragmentBundle().onEpayActivityRequest(new Safe.Hash(
                    "epayActivity.requestType", "incasoListFragment.add"
            ));
            return true;
        }
        return false;
    }

    @Override
    protected EpayFragment initEpayFragment() {
        return new IncasoListFragment();
    }

    @Override
    public boolean onEpayFragmentRequest(Safe.Hash request) {
        if (super.onEpayFragmentRequest(request))
            return true;
        String type = request.R("epayActivity.requestType", String.class);
        if (type == null)
            return false;
        switch (type) {
            case "incasoListFragment.view": {
                Bundle args = new Bundle();
                // The row's data string is passed as-is under incasoViewFragment.data, the same
                // key IncasoIntActivity uses, so both paths open the view screen the same way. A
                // null payload is stored as null.
                args.putString("incasoViewFragment.data",
                        request.R("epayActivity.requestData", String.class));
                Intent i = new Intent(this, IncasoViewActivity.class);
                i.putExtras(args);
                i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(i);
                return true;
            }
            case "incasoListFragment.add": {
                startActivity(new Intent(this, IncasoIntActivity.class));
                return true;
            }
        }
        return false;
    }

}
