/*
 * Navigation screen that only supplies a BlockedCorrListFragment; its menus, requests and back
 * handling all come from EpayNavigationActivity.
 */
package bg.epay.app.activities.epay.phone;

import bg.epay.app.activities.EpayNavigationActivity;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.epay.BlockedCorrListFragment;

public class BlockedCorrListActivity extends EpayNavigationActivity {
    public BlockedCorrListActivity() {
        super();
    }

    @Override
    protected EpayFragment initEpayFragment() {
        return new BlockedCorrListFragment();
    }
}
