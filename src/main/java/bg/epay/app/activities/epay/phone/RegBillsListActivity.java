/*
 * Lists registered bills and always shows an add item in the toolbar. The add item does not open
 * anything directly: it sends addBill to the fragment, and the activity opens the merchant picker,
 * RegBillsMercsActivity, when the fragment sends addBill back. Viewing a bill passes its data
 * string on to RegBillsViewActivity.
 */
package bg.epay.app.activities.epay.phone;

import android.content.Intent;
import android.os.Bundle;

import bg.epay.app.R;
import bg.epay.app.activities.EpayActivity;
import bg.epay.app.activities.EpayNavigationActivity;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.epay.RegBillsListFragment;
import bg.epay.app.utils.Safe;
import bg.epay.app.widgets.EpayToolbar;

public class RegBillsListActivity extends EpayNavigationActivity {

    @Override protected Iterable<? extends EpayToolbar.DrawerItem> getEpayOptionsMenu() {
        return EpayNavigationActivity.ActionMenu.MENU_ADD;
    }

    @Override protected boolean onEpayOptionsMenuSelect(int id) {
        EpayActivity.FragmentBundle fragmentBundle = this.getEpayFragmentBundle();

        // Any other menu id returns false instead of reaching the base class.
        if (id == R.id.action_add) {
            fragmentBundle.onEpayActivityRequest(
                    new Safe.Hash(
                            "epayActivity.requestType",
                            "regBillsFragment.addBill"));

            return true;
        }

        return false;
    }

    @Override protected EpayFragment initEpayFragment() { return new RegBillsListFragment(); }

    @Override public boolean onEpayFragmentRequest(Safe.Hash request) {
        if (super.onEpayFragmentRequest(request)) {
            return true;
        }

        String type = request.R("epayActivity.requestType", String.class);

        if (type == null) {
            return false;
        }
        switch (type) {
            case "regBillsFragment.viewBill": {
                // The bill arrives as a string in requestData and is handed on under
                // regBillsViewFragment.billData; the new screen is kept out of the recent-apps
                // list.
                Bundle args = new Bundle();

                args.putString("regBillsViewFragment.billData",
                        request.R("epayActivity.requestData", String.class) );

                Intent i = new Intent(this, RegBillsViewActivity.class);

                i.putExtras(args);
                i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                this.startActivity(i);
                return true;
            }
            case "regBillsFragment.addBill": {
                this.startActivity(new Intent(this, RegBillsMercsActivity.class));
                return true;
            }
        }
        return false;
    }
}
