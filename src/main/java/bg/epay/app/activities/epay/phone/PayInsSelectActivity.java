/*
 * Hosts the instrument selection fragment in a dialog-style layout. When the fragment reports a
 * choice, the activity returns that id to its caller as a RESULT_OK extra under
 * "epayActivity.requestData" and then closes. Any other request type is left to the base class or
 * reported as unhandled.
 */
package bg.epay.app.activities.epay.phone;

import android.app.Activity;
import android.content.Intent;

import bg.epay.app.R;
import bg.epay.app.activities.EpayActivity;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.epay.PayInsSelectFragment;
import bg.epay.app.utils.Safe;

public class PayInsSelectActivity extends EpayActivity {
	@Override
	protected int getEpayActivityLayout() {
		return R.layout.layout_dialog_activity;
	}

	@Override
	protected EpayFragment initEpayFragment() {
		return new PayInsSelectFragment();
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
			case "payInsFragment.requestDone": {
				// hand the selected payment instrument back to the caller
				String pinsId = rq.R("epayActivity.requestData", String.class);
				Intent data = new Intent();
				data.putExtra("epayActivity.requestData", pinsId);
				// A null id is passed on unchanged, and the caller still receives RESULT_OK.
				setResult(Activity.RESULT_OK, data);
				finish();
				return true;
			}
		}

		return false;
	}
}
