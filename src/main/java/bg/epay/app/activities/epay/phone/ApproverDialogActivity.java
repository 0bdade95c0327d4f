/*
 * Shows the same ApproverFragment as ApproverActivity, but inside the dialog layout and with the
 * fragment's dialog flag set before it is returned. When the fragment asks for a new task home,
 * this version only finishes, going back to whatever screen opened it instead of navigating home.
 */
package bg.epay.app.activities.epay.phone;

import bg.epay.app.R;
import bg.epay.app.activities.EpayActivity;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.epay.ApproverFragment;
import bg.epay.app.utils.Safe;

public class ApproverDialogActivity extends EpayActivity {
    @Override
    protected int getEpayActivityLayout() {
        return R.layout.layout_dialog_activity;
    }

    @Override
    protected EpayFragment initEpayFragment(final int layoutResId) {
        final ApproverFragment fragment = new ApproverFragment();
        // Set on the new instance before it is handed to the base class, so the fragment has the
        // flag from the start.
        fragment.init_isDialog = true;
        return fragment;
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
            case "approverFragment.requestNewTaskHome": {
                finish();
                return true;
            }
            default:
                return false;
        }
    }
}
