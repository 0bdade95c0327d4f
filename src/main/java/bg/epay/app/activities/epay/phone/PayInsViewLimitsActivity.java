/*
 * Displays the limits of one payment instrument through its fragment, with the toolbar's up arrow
 * enabled; the view screen supplies the instrument id as an extra.
 */
package bg.epay.app.activities.epay.phone;

import android.os.Bundle;

import bg.epay.app.activities.EpayNavigationActivity;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.epay.PayInsViewLimitsFragment;

public class PayInsViewLimitsActivity extends EpayNavigationActivity {
	@Override
	protected EpayFragment initEpayFragment() {
		return new PayInsViewLimitsFragment();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setEpayMenuAsUpEnabled(true);
	}
}
