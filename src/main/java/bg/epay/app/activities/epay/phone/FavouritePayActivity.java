/*
 * Pays a saved favourite in a FavouritePayFragment that switches between a form and a preview. The
 * fragment reports its view with menu requests, which set mMenuType and rebuild the toolbar. In
 * preview a cancel item appears, and both that item and the back key ask the fragment to return to
 * the form. A checkPaid request hands the payment to the PAYMENT_CHECK background and turns on
 * back protection.
 */
package bg.epay.app.activities.epay.phone;

import android.os.Bundle;

import bg.epay.app.R;
import bg.epay.app.activities.EpayActivity;
import bg.epay.app.activities.EpayNavigationActivity;
import bg.epay.app.background.EpayBackgrounds;
import bg.epay.app.data.epay.Favourite;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.epay.FavouritePayFragment;
import bg.epay.app.utils.Safe;
import bg.epay.app.widgets.EpayToolbar;

public class FavouritePayActivity extends EpayNavigationActivity {
    private static final byte MENU_FORM = 1;
    private static final byte MENU_PREVIEW = 2;
    /**
     * Starts at form; menuPreview moves it to preview, and menuForm or menuView move it back.
     */
    private byte mMenuType;

    public FavouritePayActivity() {
        mMenuType = MENU_FORM;
    }


    @Override
    protected int getEpayActivityLayout() {
        return R.layout.layout_toolbar_activity;
    }

    @Override
    protected Iterable<? extends EpayToolbar.DrawerItem> getEpayOptionsMenu() {
        switch (mMenuType) {
            case MENU_PREVIEW:
                return ActionMenu.MENU_CANCEL;
            default:
                return null;
        }
    }

    @Override
    protected boolean onEpayOptionsMenuSelect(final int itemId) {
        final EpayActivity.FragmentBundle epayFragment = getEpayFragmentBundle();

        if (itemId == R.id.action_cancel) {
            // Only sends menuForm to the fragment; mMenuType changes when the fragment answers
            // with menuForm or menuView.
            epayFragment.onEpayActivityRequest(new Safe.Hash("epayActivity.requestType", "favouritePayFragment.menuForm"));
            return true;
        }

        return false;
    }

    @Override
    public boolean onEpayBackPressed() {
        switch (mMenuType) {
            case MENU_PREVIEW:
                // In preview, back acts like cancel and returns true, so the base back handling is
                // skipped.
                onEpayOptionsMenuSelect(R.id.action_cancel);
                return true;
            default:
                return super.onEpayBackPressed();
        }
    }


    @Override
    protected EpayFragment initEpayFragment() {
        return new FavouritePayFragment();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enabled on every launch after the base onCreate, with no login check, unlike the Dpass
        // screens.
        setEpayMenuAsUpEnabled(true);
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
            case "favouritePayFragment.checkPaid":
                final Favourite.Payment data = hRequest.R("epayActivity.requestData", Favourite.Payment.class);
                // A request without a Favourite.Payment still reports handled but does nothing.
                if (null != data) {
                    // The payment is added first and then refreshed; back protection is set only
                    // when a payment was present.
                    EpayBackgrounds.PAYMENT_CHECK.add(data);
                    EpayBackgrounds.PAYMENT_CHECK.refresh();
                    setEpayBackProtected(true);
                }
                return true;
            case "favouritePayFragment.menuPreview":
                mMenuType = MENU_PREVIEW;
                invalidateEpayOptionsMenu();
                return true;
            case "favouritePayFragment.menuForm":
            case "favouritePayFragment.menuView":
                mMenuType = MENU_FORM;
                invalidateEpayOptionsMenu();
                return true;
            default:
                return false;
        }
    }
}
