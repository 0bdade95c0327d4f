/*
 * Hosts the profile-picture fragment and tracks which of its three menu modes is active, as
 * reported by the fragment through onEpayFragmentRequest. The mode is read only by back-press
 * handling: in any mode other than none, back asks the fragment to return to none and is consumed,
 * and only in none does the base class handle it. The image launcher is set up in onCreate right
 * after the base class.
 */
package bg.epay.app.activities.epay.phone;

import android.os.Bundle;

import bg.epay.app.activities.EpayNavigationActivity;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.epay.ProfilePicViewFragment;
import bg.epay.app.utils.Safe;

public class ProfilePicViewActivity extends EpayNavigationActivity {

    private static final byte MENU_NONE     = 1;
    private static final byte MENU_MAIN     = 2;
    private static final byte MENU_BOUNDS   = 3;

    private byte mMenuType = MENU_NONE;

    @Override protected EpayFragment initEpayFragment(int id) {
        return new ProfilePicViewFragment();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this._initLauncher_Image();
    }

    @Override
    public boolean onEpayFragmentRequest(Safe.Hash request) {
        if (super.onEpayFragmentRequest(request)) {
            return true;
        }

        String type = request.R("epayActivity.requestType", String.class);

        if (type == null) {
            return false;
        }
        switch (type) {
            case "profilePicViewFragment.menuMain": {
                mMenuType = MENU_MAIN;
                return true;
            }
            case "profilePicViewFragment.menuBounds": {
                mMenuType = MENU_BOUNDS;
                return true;
            }
            case "profilePicViewFragment.menuNone": {
                mMenuType = MENU_NONE;
                return true;
            }
        }
        return false;
    }

    @Override protected boolean onEpayBackPressed() {
        // mMenuType is not reset here; it becomes MENU_NONE when the fragment answers with its
        // menuNone request.
        if (mMenuType != MENU_NONE) {
            this.getEpayFragmentBundle()
                    .onEpayActivityRequest(
                            "profilePicViewFragment.menuNone");
            return true;
        }
        return super.onEpayBackPressed();
    }
}
