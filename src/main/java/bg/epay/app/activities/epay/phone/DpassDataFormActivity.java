/*
 * Hosts a DpassDataFormFragment whose layout and authorization value depend on whether a user is
 * logged in. With a user, it keeps the base layout and returns 2 from isEpayAuthorized. Without
 * one, it uses the plain toolbar layout, returns 0 and passes null to setEpayMenuAsUpEnabled.
 */
package bg.epay.app.activities.epay.phone;

import android.os.Bundle;

import bg.epay.app.R;
import bg.epay.app.activities.EpayNavigationActivity;
import bg.epay.app.data.EpayData;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.epay.DpassDataFormFragment;

public class DpassDataFormActivity extends EpayNavigationActivity {
    /**
     * Set once in onCreate; any read before that returns 0, the field default.
     */
    private byte mAuthType;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (EpayData.User.isLogged()) {
            mAuthType = 2;
        } else {
            mAuthType = 0;
            setEpayMenuAsUpEnabled(null);
        }
    }


    @Override
    protected byte isEpayAuthorized() {
        return mAuthType;
    }


    @Override
    protected int getEpayActivityLayout() {
        if (EpayData.User.isLogged()) {
            return super.getEpayActivityLayout();
        } else {
            return R.layout.layout_toolbar_activity;
        }
    }

    @Override
    protected EpayFragment initEpayFragment() {
        return new DpassDataFormFragment();
    }
}
