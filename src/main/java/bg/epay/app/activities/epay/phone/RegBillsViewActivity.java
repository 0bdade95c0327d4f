/*
 * Shows one registered bill with the toolbar layout and an up button; RegBillsListActivity opens
 * it with bill data and RegBillsMercsActivity opens it with a chosen merchant.
 */
package bg.epay.app.activities.epay.phone;

import android.os.Bundle;

import bg.epay.app.R;
import bg.epay.app.activities.EpayNavigationActivity;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.epay.RegBillsViewFragment;

public class RegBillsViewActivity extends EpayNavigationActivity {

    @Override protected int getEpayActivityLayout() { return R.layout.layout_toolbar_activity; }

    @Override protected EpayFragment initEpayFragment() { return new RegBillsViewFragment(); }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setEpayMenuAsUpEnabled(true);
    }
}
