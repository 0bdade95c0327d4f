/*
 * Hosts an ApproverFragment full screen and switches on back protection as soon as the base
 * onCreate has run. Fragment requests go to the base handler first, and only those it leaves
 * unhandled reach the switch here. A new-task-home request leaves through the shared after-login
 * home navigation, and a request with an unknown or missing type returns false.
 */
package bg.epay.app.activities.epay.phone;

import android.os.Bundle;

import bg.epay.app.activities.EpayActivities;
import bg.epay.app.activities.EpayActivity;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.epay.ApproverFragment;
import bg.epay.app.utils.Safe;

@Deprecated
public class ApproverActivity extends EpayActivity {
    public ApproverActivity() {
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setEpayBackProtected(true);
    }

    @Override
    protected EpayFragment initEpayFragment(int layoutResId) {
        return new ApproverFragment();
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
                _continueToHome();
                return true;
            }
            default:
                return false;
        }
    }


    /**
     * Passes this activity to the shared helper, so the home screen is reached the same way as
     * after a normal login.
     */
    private void _continueToHome() {
        EpayActivities.navigate2HomeAfterLogin(this);
    }
}
