/*
 * Hosts the profile fragment and turns each of its profileViewFragment requests into an action:
 * navigating to other app sections, opening fingerprint, NFC, picture or web-page screens,
 * starting a PIN change, or logging out. Requests the base class handles come first, and a null or
 * unknown request type returns false. The PIN change is the only screen started for a result; its
 * outcome comes back through onEpayActivityResult under CODE_REQUEST_PIN_CHANGE. Deauthorizing
 * removes the current user before running the same logout used for changing user.
 */
package bg.epay.app.activities.epay.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import bg.epay.app.R;
import bg.epay.app.activities.EpayNavigationActivity;
import bg.epay.app.data.EpayData;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.fragments.epay.ProfileViewFragment;
import bg.epay.app.utils.Constants;
import bg.epay.app.utils.Safe;
import bg.epay.app.fragments.epay.AuthUserFragment;

public class ProfileViewActivity extends EpayNavigationActivity {
    /**
     * Request code that ties the AuthUserActivity result to the PIN-change handling in
     * onEpayActivityResult.
     */
    public static final int             CODE_REQUEST_PIN_CHANGE         = 1;

    @Override protected EpayFragment initEpayFragment() { return new ProfileViewFragment(); }

    @Override public boolean onEpayFragmentRequest(Safe.Hash request) {
        if (super.onEpayFragmentRequest(request)) {
            return true;
        }
        String requestType = request.R("epayActivity.requestType", String.class);

        if (requestType == null) {
            return false;
        }
        switch (requestType) {
            case "profileViewFragment.requestUserChange":
                this._userChange();
                return true;
            case "profileViewFragment.requestUpdateProfile":
                EpayNavigationActivity.navigate(this, Constants.Navigation.UPDATE_PROFILE);
                return true;
            case "profileViewFragment.requestOnlineIdent":
                EpayNavigationActivity.navigate(this, Constants.Navigation.ONLINE_IDENT);
                return true;
            case "profileViewFragment.requestPayIns":
                EpayNavigationActivity.navigate(this, Constants.Navigation.PAYMENT_INSTRUMENTS);
                return true;
            case "profileViewFragment.requestBlockedCorrs":
                EpayNavigationActivity.navigate(this, Constants.Navigation.BLOCKED_CORRS);
                return true;
            case "profileViewFragment.requestFpChange":
                this._changeFingerprint();
                return true;
            case "profileViewFragment.requestNfcChange":
                this._changeNFC();
                return true;
            case "profileViewFragment.requestPinChange":
                this._changePin();
                return true;
            case "profileViewFragment.requestDeauthorize":
                this._deauthorize();
                return true;
            case "profileViewFragment.requestPicAdd":
                this._changePic();
                return true;
            case "profileViewFragment.requestContact":
                this._showContactUs();
                return true;
            case "profileViewFragment.requestHelp":
                this._showHelp();
                return true;
        }
        return false;
    }

    @Override protected boolean onEpayActivityResult(int requestCode, int resultCode, Intent data) {
        if (super.onEpayActivityResult(requestCode, resultCode, data)) return true;

        switch (requestCode) {
            case CODE_REQUEST_PIN_CHANGE: {
                // Only RESULT_OK counts as success; a cancelled or any other result shows the
                // error dialog. On success bit 4 is set in the save flags, leaving the other bits
                // as they were.
                if (resultCode == Activity.RESULT_OK) {
                    EpayData.App.save |= 4;

                    EpayFragments.showSuccessDialog(this,
                            R.string.message_pin_change_success );
                } else {
                    EpayFragments.showErrorDialog(this,
                            R.string.message_pin_change_error );
                }

                return true;
            }
        }

        return false;
    }





    private void _changePic() {
        this.startActivity(new Intent(this, ProfilePicViewActivity.class));
    }

    /**
     * Opens the shared /help page titled as contact us; unlike _showHelp it also passes the
     * parameter names page and hl.
     */
    private void _showContactUs() {
        Bundle b = new Bundle();

        b.putString("webPageActivity.title",
                        getString(R.string.nav_contact_us));
        b.putString("webPageActivity.url",
                        Constants.ENV.apiMobile + "/help");
        b.putStringArray("webPageActivity.params",
                        new String[] { "page", "hl" });
        b.putBoolean("webPageActivity.hasApp", true);

        Intent i = new Intent(this, WebPageActivity.class);

        i.putExtras(b);

        this.startActivity(i);
    }

    private void _showHelp() {
        Bundle b = new Bundle();

        b.putString("webPageActivity.title",
                        getString(R.string.nav_help));
        b.putString("webPageActivity.url",
                        Constants.ENV.apiMobile + "/help");
        b.putBoolean("webPageActivity.hasApp", true);

        Intent i = new Intent(this, WebPageActivity.class);

        i.putExtras(b);

        this.startActivity(i);
    }

    private void _changePin() {
        Intent i = new Intent(this, AuthUserActivity.class);

        i.putExtra(
                "authUserFragment.authRoutine",
                AuthUserFragment.ROUTINE_CHANGE_PIN);

        // Started for a result so that onEpayActivityResult can report whether the PIN changed.
        this.startActivityForResult(i, CODE_REQUEST_PIN_CHANGE);
    }

    private void _changeFingerprint() {
        this.startActivity(new Intent(this, FingerprintsActivity.class));
    }

    private void _changeNFC() {
        this.startActivity(new Intent(this, NFCSettingsActivity.class));
    }

    /**
     * Logout goes through the String overload of onEpayFragmentRequest rather than a Safe.Hash
     * request.
     */
    private void _userChange() { this.onEpayFragmentRequest("epayActivity.logout"); }

    private void _deauthorize() {
        // The current EpayData.User.DATA is removed first, then the normal logout runs.
        EpayData.App.removeUser(EpayData.User.DATA);

        this._userChange();
    }
}
