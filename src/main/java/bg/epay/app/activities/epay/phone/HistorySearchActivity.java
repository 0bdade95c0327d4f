/*
 * Runs a history search in a HistorySearchFragment that switches between a search form and a
 * result list. The fragment reports its view with menuForm or menuList, which set mMenuType and
 * rebuild the toolbar. In list view a cancel item appears, and both it and the back key ask the
 * fragment for the form again. A viewHist request opens HistoryViewActivity the same way the
 * history list does.
 */
package bg.epay.app.activities.epay.phone;

import android.content.Intent;
import android.os.Bundle;

import bg.epay.app.R;
import bg.epay.app.activities.EpayActivity;
import bg.epay.app.activities.EpayNavigationActivity;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.epay.HistorySearchFragment;
import bg.epay.app.utils.Safe;
import bg.epay.app.widgets.EpayToolbar;

public class HistorySearchActivity extends EpayNavigationActivity {
    private static final byte MENU_FORM = 1;
    private static final byte MENU_LIST = 2;
    /**
     * Starts at form; only the fragment's menu requests change it.
     */
    private byte mMenuType;

    public HistorySearchActivity() {
        mMenuType = MENU_FORM;
    }


    @Override
    protected Iterable<? extends EpayToolbar.DrawerItem> getEpayOptionsMenu() {
        switch (mMenuType) {
            case MENU_LIST:
                return ActionMenu.MENU_CANCEL;
            default:
                return null;
        }
    }

    @Override
    protected boolean onEpayOptionsMenuSelect(final int itemId) {
        final EpayActivity.FragmentBundle epayFragment = getEpayFragmentBundle();

        if (itemId == R.id.action_cancel) {
            // Only asks the fragment to return to the form; mMenuType changes when the fragment
            // answers with menuForm.
            epayFragment.onEpayActivityRequest(new Safe.Hash("epayActivity.requestType", "historySearchFragment.menuForm"));
            return true;
        }

        return false;
    }

    @Override
    public boolean onEpayBackPressed() {
        // In list view, back goes to the form and returns true, so the activity stays open; in
        // form view, the base back handling runs.
        switch (mMenuType) {
            case MENU_LIST:
                onEpayOptionsMenuSelect(R.id.action_cancel);
                return true;
            default:
                return super.onEpayBackPressed();
        }
    }


    @Override
    protected EpayFragment initEpayFragment() {
        return new HistorySearchFragment();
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
            // Both menu cases store the view and invalidate the menu, so getEpayOptionsMenu shows
            // or hides cancel to match.
            case "historySearchFragment.menuForm":
                mMenuType = MENU_FORM;
                invalidateEpayOptionsMenu();
                return true;
            case "historySearchFragment.menuList":
                mMenuType = MENU_LIST;
                invalidateEpayOptionsMenu();
                return true;
            case "historySearchFragment.viewHist": {
                final Bundle b = new Bundle();
                b.putString("historyViewFragment.histData", hRequest.R("epayActivity.requestData", String.class));
                final Intent intent = new Intent(this, HistoryViewActivity.class);
                intent.putExtras(b);
                // The search screen is not finished, so returning from the view lands back on the
                // results.
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
                return true;
            }
            default:
                return false;
        }
    }
}
