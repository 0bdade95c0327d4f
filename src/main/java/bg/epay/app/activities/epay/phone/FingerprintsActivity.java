/*
 * Hosts a FingerprintsFragment and routes its fingerprint login request through AuthUserActivity
 * and back. The loginFp request starts AuthUserActivity for a result, with the change-fingerprint
 * routine and a new-key flag. When that result arrives, it is repacked into a request of the same
 * type and sent back to the fragment.
 */
package bg.epay.app.activities.epay.phone;

import android.content.Intent;

import bg.epay.app.activities.EpayActivity;
import bg.epay.app.activities.EpayNavigationActivity;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.epay.FingerprintsFragment;
import bg.epay.app.utils.Safe;
import bg.epay.app.fragments.epay.AuthUserFragment;

public class FingerprintsActivity extends EpayNavigationActivity {
    public FingerprintsActivity() {
        super();
    }


    /**
     * Request code that ties the AuthUserActivity result to this screen. The base handler sees
     * results first, so this code must not be one the base class consumes.
     */
    public static final int CODE_REQUEST_SET_LOGIN_FP = 111;


    @Override
    protected EpayFragment initEpayFragment(int layoutResId) {
        return new FingerprintsFragment();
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
            // The reply built in onEpayActivityResult reuses this exact type string, including its
            // settingsFragment prefix.
            case "settingsFragment.loginFp": {
                final Intent intent = new Intent(this, AuthUserActivity.class);
                intent.putExtra("authUserFragment.authRoutine", AuthUserFragment.ROUTINE_CHANGE_FP);
                intent.putExtra("authUserFragment.requestNewKey", true);
                startActivityForResult(intent, CODE_REQUEST_SET_LOGIN_FP);
                return true;
            }
            default:
                return false;
        }
    }


    @Override
    protected boolean onEpayActivityResult(int requestCode, int resultCode, final Intent data) {
        if (super.onEpayActivityResult(requestCode, resultCode, data)) {
            return true;
        }

        final EpayActivity.FragmentBundle epayFragmentRequest = getEpayFragmentBundle();

        switch (requestCode) {
            case CODE_REQUEST_SET_LOGIN_FP:
                final Safe.Hash hRequest = new Safe.Hash();

                hRequest.W("epayActivity.requestType", "settingsFragment.loginFp");
                hRequest.W("epayActivity.requestResult", resultCode);
                // Passes on the returned Intent's action, or null when AuthUserActivity sent back
                // no Intent, as on its plain done or fail.
                hRequest.W("epayActivity.requestData", (null == data) ? null : data.getAction());

                epayFragmentRequest.onEpayActivityRequest(hRequest);
                return true;
            default:
                return false;
        }
    }
}
