/*
 * Shows history in a HistoryListFragment, with a search item always in the toolbar. Pressing
 * search goes to the fragment first, and only when the fragment sends searchHist back does the
 * activity open HistorySearchActivity. A viewHist request opens HistoryViewActivity with the
 * entry's data string.
 */
package bg.epay.app.activities.epay.phone;

import android.content.Intent;
import android.os.Bundle;

import bg.epay.app.R;
import bg.epay.app.activities.EpayActivity;
import bg.epay.app.activities.EpayNavigationActivity;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.epay.HistoryListFragment;
import bg.epay.app.utils.Safe;
import bg.epay.app.widgets.EpayToolbar;

public class HistoryListActivity extends EpayNavigationActivity {

    @Override
    protected Iterable<? extends EpayToolbar.DrawerItem> getEpayOptionsMenu() {
        return ActionMenu.MENU_SEARCH;
    }

    @Override
    protected boolean onEpayOptionsMenuSelect(final int itemId) {
        // Fetched before the id check, so it is looked up even for ids this screen ignores.
        final EpayActivity.FragmentBundle epayFragment = getEpayFragmentBundle();

        if (itemId == R.id.action_search) {
            epayFragment.onEpayActivityRequest(new Safe.Hash("epayActivity.requestType", "historyListFragment.searchHist"));
            return true;
        }

        return false;
    }


    @Override
    protected EpayFragment initEpayFragment() {
        return new HistoryListFragment();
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
            case "historyListFragment.searchHist": {
                // Opened without finish, so back from search returns to this list.
                final Intent intent = new Intent(this, HistorySearchActivity.class);
                startActivity(intent);
                return true;
            }
            case "historyListFragment.viewHist": {
                final Bundle b = new Bundle();
                // The entry goes as the raw requestData string under historyViewFragment.histData;
                // if it is missing, the extra is stored as null.
                b.putString("historyViewFragment.histData", hRequest.R("epayActivity.requestData", String.class));
                final Intent intent = new Intent(this, HistoryViewActivity.class);
                intent.putExtras(b);
                // Kept out of recents; this list is not finished, so it stays beneath the view.
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
                return true;
            }
            default:
                return false;
        }
    }
}
