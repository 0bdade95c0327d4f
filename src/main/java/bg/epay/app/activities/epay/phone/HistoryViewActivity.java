/*
 * Shows a single history entry in a HistoryViewFragment inside the plain toolbar layout, and
 * enables the up option after the base onCreate. The entry data arrives as an extra set by the
 * history list and search screens.
 */
package bg.epay.app.activities.epay.phone;

import android.os.Bundle;

import bg.epay.app.R;
import bg.epay.app.activities.EpayNavigationActivity;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.epay.HistoryViewFragment;

public class HistoryViewActivity extends EpayNavigationActivity {

    @Override
    protected int getEpayActivityLayout() {
        return R.layout.layout_toolbar_activity;
    }

    @Override
    protected EpayFragment initEpayFragment() {
        return new HistoryViewFragment();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setEpayMenuAsUpEnabled(true);
    }
}
