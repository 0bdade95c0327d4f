/*
 * Shows one payment instrument through its view fragment, with the toolbar's up arrow enabled, and
 * turns two fragment requests into new screens. A micro-supply request opens a screen that gets
 * the request's data string. A limits request opens a screen that gets the instrument id. Both
 * screens are launched excluded from recents, and any other request type returns false.
 */
package bg.epay.app.activities.epay.phone;

import android.content.Intent;
import android.os.Bundle;

import bg.epay.app.activities.EpayNavigationActivity;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.epay.PayInsViewFragment;
import bg.epay.app.utils.Safe;

public class PayInsViewActivity extends EpayNavigationActivity {
	@Override
	protected EpayFragment initEpayFragment() {
		return new PayInsViewFragment();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setEpayMenuAsUpEnabled(true);
	}

	@Override
	public boolean onEpayFragmentRequest(Safe.Hash rq) {
		if (super.onEpayFragmentRequest(rq)) {
			return true;
		}

		String rqType = rq.R("epayActivity.requestType", String.class);
		if (rqType == null) {
			return false;
		}

		switch (rqType) {
			case "payinsViewFragment.microSupply": {
				Intent intent = new Intent(this, SupplyMicroActivity.class);
				// The request's data string is forwarded as is, null included, under the target
				// fragment's own extra key.
				intent.putExtra("supplyMicroFragment.microData", rq.R("epayActivity.requestData", String.class));
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(intent);

				return true;
			}
			case "payinsViewFragment.epcardLimits": {
				Intent intent = new Intent(this, PayInsViewLimitsActivity.class);
				intent.putExtra("payinsViewLimitsFragment.payinsId", rq.R("epayActivity.requestData", String.class));
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(intent);

				return true;
			}
		}

		return false;
	}
}
