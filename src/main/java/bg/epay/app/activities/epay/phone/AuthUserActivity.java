/*
 * Runs an AuthUserFragment in the dialog layout and turns its four outcome requests into an
 * activity result for the caller. Done and new-user report RESULT_OK, while fail and kick report
 * RESULT_CANCELED. Kick and new-user also attach an Intent whose action string tells the caller
 * what to do next, and every handled case then finishes.
 */
package bg.epay.app.activities.epay.phone;

import android.content.Intent;

import bg.epay.app.R;
import bg.epay.app.activities.EpayActivity;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.epay.AuthUserFragment;
import bg.epay.app.utils.Safe;

public class AuthUserActivity extends EpayActivity {
    public AuthUserActivity() {
    }


    @Override
    protected int getEpayActivityLayout() {
        return R.layout.layout_dialog_activity;
    }

    @Override
    protected EpayFragment initEpayFragment(int layoutResId) {
        return new AuthUserFragment();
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
            case "authUserFragment.done": {
                setResult(RESULT_OK);
                finish();
                return true;
            }
            case "authUserFragment.fail": {
                setResult(RESULT_CANCELED);
                finish();
                return true;
            }
            case "authUserFragment.kick": {
                // A caller reading only the result code cannot tell kick from fail. It must check
                // the returned Intent's action, and for a plain fail or done that Intent is null.
                setResult(RESULT_CANCELED, new Intent("epay.action.user.logout"));
                finish();
                return true;
            }
            case "authUserFragment.newUser": {
                setResult(RESULT_OK, new Intent("epay.action.user.register"));
                finish();
                return true;
            }
            default:
                return false;
        }
    }


    @Override
    public boolean isEpayScreenSecure() {
        return true;
    }

    /**
     * Fixed at zero here, while the Dpass screens choose their value by login state in onCreate.
     */
    @Override
    protected byte isEpayAuthorized() {
        return 0;
    }
}
