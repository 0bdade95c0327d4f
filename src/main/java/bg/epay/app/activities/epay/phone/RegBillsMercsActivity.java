/*
 * Lets the user pick a merchant on two levels, a category list and a merchant list, with mIsDeep
 * recording which level the fragment reports. At the merchant level the toolbar shows a back item,
 * and both it and the system back ask the fragment to return to categories instead of leaving;
 * mIsDeep changes only when the fragment sends catList or mercList. A selected merchant's data and
 * info strings are passed on to RegBillsViewActivity.
 */
package bg.epay.app.activities.epay.phone;

import android.content.Intent;
import android.os.Bundle;

import bg.epay.app.R;
import bg.epay.app.activities.EpayActivity;
import bg.epay.app.activities.EpayNavigationActivity;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.epay.RegBillsMercsFragment;
import bg.epay.app.utils.Safe;
import bg.epay.app.widgets.EpayToolbar;

public class RegBillsMercsActivity extends EpayNavigationActivity {

    /**
     * False at the category list, true at the merchant list; it decides both the toolbar menu and
     * back handling.
     */
    private boolean mIsDeep = false;

    @Override protected Iterable<? extends EpayToolbar.DrawerItem> getEpayOptionsMenu() {
        if (mIsDeep) return EpayNavigationActivity.ActionMenu.MENU_BACK; else return null;
    }

    @Override protected boolean onEpayOptionsMenuSelect(int id) {
        EpayActivity.FragmentBundle fragmentBundle = this.getEpayFragmentBundle();

        if (id == R.id.action_back) {
            fragmentBundle.onEpayActivityRequest(
                    new Safe.Hash(
                            "epayActivity.requestType",
                            "regBillsMercsFragment.catList"));

            return true;
        }

        // Unlike the other bill screens, ids other than back go to the base class.
        return super.onEpayOptionsMenuSelect(id);
    }

    @Override public boolean onEpayBackPressed() {
        if (mIsDeep) {
            this.onEpayOptionsMenuSelect(R.id.action_back);
            return true;
        }
        return super.onEpayBackPressed();
    }

    @Override protected EpayFragment initEpayFragment() { return new RegBillsMercsFragment(); }

    @Override public boolean onEpayFragmentRequest(Safe.Hash request) {
        if (super.onEpayFragmentRequest(request)) {
            return true;
        }

        String type = request.R("epayActivity.requestType", String.class);

        if (type == null) {
            return false;
        }
        switch (type) {
            case "regBillsMercsFragment.catList": {
                mIsDeep = false;
                this.invalidateEpayOptionsMenu();
                return true;
            }
            case "regBillsMercsFragment.mercList": {
                mIsDeep = true;
                this.invalidateEpayOptionsMenu();
                return true;
            }
            case "regBillsMercsFragment.selected": {
                // Merchant data and info are read from their own keys, not from requestData, and
                // renamed for the view screen; the opened screen stays out of recent apps.
                Bundle args = new Bundle();

                args.putString("regBillsViewFragment.mercData",
                        request.R("regBillsMercsFragment.mercData", String.class) );
                args.putString("regBillsViewFragment.mercInfo",
                        request.R("regBillsMercsFragment.mercInfo", String.class) );

                Intent i = new Intent(this, RegBillsViewActivity.class);

                i.putExtras(args);
                i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                this.startActivity(i);
                return true;
            }
        }
        return false;
    }
}
