/*
 * Hosts the NFC settings fragment and runs its loginNfc request as a round trip. It starts the
 * authentication screen for a result, with the change-epcard routine and the new-key flag. When
 * that result arrives under CODE_REQUEST_SET_LOGIN_EPCARD, a loginNfc request is sent back to the
 * fragment carrying the result code and the returned intent's action.
 */
package bg.epay.app.activities.epay.phone;

import android.content.Intent;

import bg.epay.app.activities.EpayNavigationActivity;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.epay.NFCSettingsFragment;
import bg.epay.app.utils.Safe;
import bg.epay.app.fragments.epay.AuthUserFragment;

public class NFCSettingsActivity extends EpayNavigationActivity {
    /**
     * Request code that links the startActivityForResult call below to its case in
     * onEpayActivityResult.
     */
    public static final int CODE_REQUEST_SET_LOGIN_EPCARD = 0x6f;

    @Override
    protected EpayFragment initEpayFragment(int drawerItemId) {
        return new NFCSettingsFragment();
    }


    @Override
    public boolean onEpayFragmentRequest(Safe.Hash request) {
        if (super.onEpayFragmentRequest(request))
            return true;
        String type = request.R("epayActivity.requestType", String.class);
        if (type == null)
            return false;
        switch (type) {
            case "nfcSettingsFragment.loginNfc": {
                Intent i = new Intent(this, AuthUserActivity.class);
                i.putExtra("authUserFragment.authRoutine", AuthUserFragment.ROUTINE_CHANGE_EPCARD);
                i.putExtra("authUserFragment.requestNewKey", true);
                startActivityForResult(i, CODE_REQUEST_SET_LOGIN_EPCARD);
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onEpayActivityResult(int requestCode, int resultCode, Intent data) {
        if (super.onEpayActivityResult(requestCode, resultCode, data))
            return true;
        FragmentBundle fb = getEpayFragmentBundle();
        switch (requestCode) {
            case CODE_REQUEST_SET_LOGIN_EPCARD: {
                Safe.Hash result = new Safe.Hash();
                result.W("epayActivity.requestType", "nfcSettingsFragment.loginNfc");
                result.W("epayActivity.requestResult", resultCode);
                // A null result intent gives a null requestData instead of failing.
                result.W("epayActivity.requestData", data != null ? data.getAction() : null);
                fb.onEpayActivityRequest(result);
                return true;
            }
        }
        return false;
    }
}
