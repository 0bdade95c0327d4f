/*
 * Lists Dpass data in a DpassDataListFragment, with the same login-dependent layout and
 * authorization value as DpassDataFormActivity. Its options menu always holds an add item, and
 * pressing it sends an add request to the fragment. When the fragment sends that same request
 * back, the activity opens DpassDataFormActivity.
 */
package bg.epay.app.activities.epay.phone;

import android.content.Intent;
import android.os.Bundle;

import bg.epay.app.R;
import bg.epay.app.activities.EpayActivity;
import bg.epay.app.activities.EpayNavigationActivity;
import bg.epay.app.data.EpayData;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.epay.DpassDataListFragment;
import bg.epay.app.utils.Safe;
import bg.epay.app.widgets.EpayToolbar;

public class DpassDataListActivity extends EpayNavigationActivity {
    /**
     * Chosen in onCreate: 2 when a user is logged in, 0 otherwise; before onCreate it holds the
     * default 0.
     */
    private byte mAuthType;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (EpayData.User.isLogged()) {
            mAuthType = 2;
        } else {
            mAuthType = 0;
            setEpayMenuAsUpEnabled(null);
        }
    }


    @Override
    protected byte isEpayAuthorized() {
        return mAuthType;
    }


    @Override
    protected int getEpayActivityLayout() {
        // Checks login again rather than reading mAuthType, so the layout follows the login state
        // at the moment it is asked for.
        if (EpayData.User.isLogged()) {
            return super.getEpayActivityLayout();
        } else {
            return R.layout.layout_toolbar_activity;
        }
    }


    @Override
    protected Iterable<? extends EpayToolbar.DrawerItem> getEpayOptionsMenu() {
        return ActionMenu.MENU_ADD;
    }

    @Override
    protected boolean onEpayOptionsMenuSelect(final int itemId) {
        final EpayActivity.FragmentBundle epayFragment = getEpayFragmentBundle();

        if (itemId == R.id.action_add) {
            // The fragment decides whether to add; the form opens only if the fragment sends the
            // add request back through onEpayFragmentRequest.
            epayFragment.onEpayActivityRequest(new Safe.Hash("epayActivity.requestType", "dpassDataListFragment.add"));
            return true;
        }

        return false;
    }


    @Override
    protected EpayFragment initEpayFragment() {
        return new DpassDataListFragment();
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
            case "dpassDataListFragment.add": {
                // Started with no extras or flags, unlike the other launches in this package that
                // pass data along.
                final Intent intent = new Intent(this, DpassDataFormActivity.class);
                startActivity(intent);
                return true;
            }
            default:
                return false;
        }
    }
}
